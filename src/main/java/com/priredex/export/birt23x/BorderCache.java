package com.priredex.export.birt23x;

import java.util.HashMap;

import org.eclipse.birt.report.engine.content.IStyle;

/**
 * Interning cache for StyledValue objects.
 */
class BorderCache
{
    private HashMap<StyledValue,StyledValue> cache = new HashMap<StyledValue,StyledValue>();

    /**
     * Creates a new BorderCache
     */
    public BorderCache()
    {
        /* NOP */
    }

    /**
     * Interns the given StyledValue. If an equivalent value does
     * not exist in the cache, the value is interned and added to the
     * cache. If the cache contains an equivalent value, that value is returned.
     *  
     * @param c the StyledValue to be interned
     * @return the interned StyledValue
     */
    public StyledValue intern( StyledValue c )
    {
        // The first instance stored for an equal value becomes the canonical one.
        StyledValue c2 = cache.get(c);
        if (c2 == null)
            cache.put(c, c);
        else
            c = c2;
        return c;
    }

    /**
     * Interns a copy of the given StyledValue after updating its style value.
     *  
     * @param c the StyledValue to be interned
     * @param style any IStyle
     * 
     * @return the interned StyledValue
     */
    public StyledValue internWithStyle( StyledValue c, IStyle style )
    {
        // A copy is changed rather than the argument, so cached instances keep their hash and
        // equality.
        StyledValue sv = StyledValue.copyOf(c);
        sv.setStyle(style);
        return intern(sv);
    }

    /**
     * Interns a copy of the given StyledValue after updating its border value.
     *  
     * @param value the StyledValue to be interned
     * @param border any BorderSpec
     * 
     * @return the interned StyledValue
     */
    public StyledValue internWithBorder( StyledValue value, BorderSpec border)
    {
        // When both the style and the border are empty, the original object is returned as is,
        // without interning.
        if( value.isStyleEmpty() && border.isEmpty() )
            return value;
        StyledValue sv = StyledValue.copyOf(value);
        sv.setBorder(border);
        return intern(sv);
    }

    /**
     * Interns a copy of this StyledValue after updating its "value". Used for
     * elements that contain styles values masquerading as text.
     * 
     * @param value the StyledValue to update
     * @param newValue the new value
     * 
     * @return the given StyledValue if the value is unchanged, otherwise the interned copy
     */
    public StyledValue internWithValue( StyledValue value, Object newValue )
    {
        // Null-safe comparison: null to null counts as unchanged, and null to a value counts as
        // changed.
        boolean hasNewValue = false;
        Object oldValue = value.getValue();
        if( oldValue == null )
        {
            if( newValue != null )
                hasNewValue = true;
        }
        else
            hasNewValue = !oldValue.equals(newValue);
        if( hasNewValue )
        {
            // Only a changed value produces a new interned copy; otherwise the caller gets back
            // its own instance.
            StyledValue sv = StyledValue.copyOf(value);
            sv.setValue(newValue);
            value = intern(sv);
        }
        return value;
    }
}
