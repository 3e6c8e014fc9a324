/*
 * Identifies image data by comparing fixed byte positions against known signatures and returns a
 * short lowercase format name. detectFormat runs the private checks in a fixed order and returns
 * on the first match, so that order decides the result when data fits more than one signature.
 * Null or empty input, and data that matches none of the checks, both end in an ExportException,
 * each with its own message.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.awt.Color;

public final class ImageFormats
{
    private static String JPEG = "jpeg";
    private static String GIF = "gif";
    private static String PNG = "png";
    private static String BMP = "bmp";
    private static String DIB = "dib";
    private static String EMF = "emf";
    private static String PICT = "pict";
    private static String WMF = "wmf";
    private static String UNKNOWN = "xxx";

    /**
     * Detects the image format from the magic bytes of the data.
     */
    public static String detectFormat( byte[] data )
        throws ExportException
    {
        // A null array and a zero-length array are treated alike and reach the "doesn't contain
        // data" exception below.
        if ( data != null && data.length != 0 )
        {
            // Each check first guards the length it reads, so short input simply fails that check;
            // a 2-byte array, for instance, can only come back as bmp or dib, because every other
            // check needs at least 3 bytes.
            if ( isJpeg( data ) )
            {
                return "jpeg";
            }
            if ( isGif( data ) )
            {
                return "gif";
            }
            if ( isPng( data ) )
            {
                return "png";
            }
            if ( isBmp( data ) )
            {
                return "bmp";
            }
            if ( isDib( data ) )
            {
                return "dib";
            }
            if ( isEmf( data ) )
            {
                return "emf";
            }
            if ( isPict( data ) )
            {
                return "pict";
            }
            if ( isWmf( data ) )
            {
                return "wmf";
            }
            throw new ExportException( "This image type is not supported." );
        }
        throw new ExportException( "The image doesn't contain data." );
    }

    private static boolean isWmf( byte[] data )
    {
        if ( data.length < 4 )
        {
            return false;
        }
        // Java bytes are signed, so negative literals here and below stand for byte values of 128
        // and above. Either of two 4-byte prefixes is accepted.
        if ( data[0] == -41 && data[1] == -51 && data[2] == -58 && data[3] == -102 )
        {
            return true;
        }
        if ( data[0] == 1 && data[1] == 0 && data[2] == 9 && data[3] == 0 )
        {
            return true;
        }
        return false;
    }

    private static boolean isEmf( byte[] data )
    {
        if ( data.length < 48 )
        {
            return false;
        }
        // The signature sits at offsets 40 to 47 rather than at the start, so at least 48 bytes
        // are required before any of them is read.
        if ( data[40] == 32 && data[41] == 69 && data[42] == 77 && data[43] == 70 && data[44] == 0 && data[45] == 0
            && data[46] == 1 && data[47] == 0 )
        {
            return true;
        }
        return false;
    }

    private static boolean isGif( byte[] data )
    {
        if ( data.length < 4 )
        {
            return false;
        }
        if ( data[0] == 71 && data[1] == 73 && data[2] == 70 && data[3] == 56 )
        {
            return true;
        }
        return false;
    }

    private static boolean isJpeg( byte[] data )
    {
        if ( data.length < 3 )
        {
            return false;
        }
        if ( data[0] == -1 && data[1] == -40 && data[2] == -1 )
        {
            return true;
        }
        return false;
    }

    private static boolean isBmp( byte[] data )
    {
        if ( data.length < 2 )
        {
            return false;
        }
        // Accepts any of six two-byte prefixes, all under the same 2-byte length guard.
        if ( data[0] == 66 && data[1] == 65 || data[0] == 66 && data[1] == 77 || data[0] == 73 && data[1] == 67
            || data[0] == 80 && data[1] == 73 || data[0] == 67 && data[1] == 73 || data[0] == 67 && data[1] == 80 )
        {
            return true;
        }
        return false;
    }

    private static boolean isDib( byte[] data )
    {
        if ( data.length < 2 )
        {
            return false;
        }
        // This runs after the jpeg, gif, png and bmp checks, so only data rejected by all of them
        // can be reported as dib.
        if ( data[0] == 40 && data[1] == 0 )
        {
            return true;
        }
        return false;
    }

    private static boolean isPict( byte[] data )
    {
        if ( data.length < 528 )
        {
            return false;
        }
        // Bytes 522 to 527 are compared, so data shorter than 528 bytes is never classed as pict.
        if ( data[522] == 0 && data[523] == 17 && data[524] == 2 && data[525] == -1 && data[526] == 12
            && data[527] == 0 )
        {
            return true;
        }
        return false;
    }

    private static boolean isPng( byte[] data )
    {
        if ( data.length < 8 )
        {
            return false;
        }
        if ( data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71 && data[4] == 13 && data[5] == 10
            && data[6] == 26 && data[7] == 10 )
        {
            return true;
        }
        return false;
    }

    private static float getLightness( Color color )
    {
        float red = color.getRed() / 255.0F;
        float green = color.getGreen() / 255.0F;
        float blue = color.getBlue() / 255.0F;
        float max = red;
        float min = red;
        if ( green > red )
        {
            max = green;
        }
        if ( blue > max )
        {
            max = blue;
        }
        if ( green < red )
        {
            min = green;
        }
        if ( blue < min )
        {
            min = blue;
        }
        return ( max + min ) / 2.0F;
    }
}
