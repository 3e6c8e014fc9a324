/*
 * Static converters for options whose type depends on where they came from. None of them throws on
 * bad input: they fall back to null, -1 or false.
 */
package com.priredex.export.birt23x;

/**
 * Reads option values of the emitter configuration, the render options and the design's user
 * properties, which arrive as strings or as boxed values.
 */
public final class ParamUtil
{

    private ParamUtil( )
    {
    }

    /**
     * @return the value as a string, null for null
     */
    public static String getString( Object value )
    {
        return value == null ? null : value.toString( );
    }

    /**
     * @return the value as an int, -1 when it is not a number
     */
    public static int getInt( Object value )
    {
        if ( value instanceof Number )
        {
            // Number values are truncated by intValue, so 2.9 gives 2.
            return ( (Number) value ).intValue( );
        }
        try
        {
            // Surrounding spaces are trimmed, so " 12 " gives 12; null becomes the text "null" and
            // therefore gives -1.
            return Integer.parseInt( String.valueOf( value ).trim( ) );
        }
        catch ( NumberFormatException e )
        {
            return -1;
        }
    }

    /**
     * @return the value as a boolean, true only for Boolean.TRUE or the text "true"
     */
    public static boolean getBoolean( Object value )
    {
        if ( value instanceof Boolean )
        {
            return ( (Boolean) value ).booleanValue( );
        }
        // Matching ignores case, so " TRUE " gives true; null and any text other than true give
        // false.
        return Boolean.parseBoolean( String.valueOf( value ).trim( ) );
    }
}
