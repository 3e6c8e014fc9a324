/*
 * Holds two final fields that are set once in the constructor and read through package-private
 * getters; hashCode and equals are written by hand so instances can serve as hash-map or hash-set
 * keys, and two null targets count as equal.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.HyperlinkTarget;

/**
 * Value key pairing an anchor (a shape's hyperlink target) with an index; equality and hash use
 * both, and the anchor may be null.
 */
final class AnchorIndex
{
    final HyperlinkTarget key;
    final int index;

    AnchorIndex( HyperlinkTarget key, int index )
    {
        this.key = key;
        this.index = index;
    }

    final HyperlinkTarget getKey()
    {
        return key;
    }

    final int getIndex()
    {
        return index;
    }

    @Override
    public final int hashCode()
    {
        // The index is mixed in first and a null key adds 0; for example, index 2 with a null key
        // hashes to (31 + 2) * 31 + 0 = 1023.
        return ( 31 + index ) * 31 + ( key == null ? 0 : key.hashCode() );
    }

    @Override
    public final boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( o == null )
        {
            return false;
        }
        if ( getClass() != o.getClass() )
        {
            return false;
        }
        AnchorIndex other = (AnchorIndex) o;
        if ( index != other.index )
        {
            return false;
        }
        if ( key == null )
        {
            if ( other.key != null )
            {
                return false;
            }
        }
        else if ( !key.equals( other.key ) )
        {
            return false;
        }
        return true;
    }
}
