package com.priredex.export.birt23x;

/**
 *
 * Scale utility methods.
 *
 */
class ScaleUtil
{

    private ScaleUtil( )
    {
    }

    private final static double scale = 100.d;

    /**
     * Scale point values to integer strings
     *
     * @param value value.
     *
     * @return value in string format.
     */
    static final String scaleToString( int value )
    {
        // Multiplies by 100 and truncates; 12 becomes "1200".
        return String.valueOf( (int) ( value * scale ) );
    }
}
