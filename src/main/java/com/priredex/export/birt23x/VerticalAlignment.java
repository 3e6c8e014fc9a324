/*
 * Maps each vertical alignment to the keyword each export format expects: a short code for XLSX
 * and PPTX, a CSS-style word for DOCX, and an ODF word available through getOdfValue.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 *
 * Vertical alignment values.
 *
 */
enum VerticalAlignment
{

    TOP( "t", "top", "top" ),  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    CENTER( "ctr", "middle", "center" ),  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    BOTTOM( "b", "bottom", "bottom" ),  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    JUSTIFIED( "just", "justify", "justify" );  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

    /** Short value */
    private final String shortValue;

    /** Css value. */
    private final String cssValue;

    private final String odfValue;

    private VerticalAlignment(String shortValue, String cssValue, String odfValue) {
        this.shortValue = shortValue;
        this.cssValue = cssValue;
        this.odfValue = odfValue;
    }

    /** Get format string value. */
    String valueFor( ExportFormat format )
    {
        // OpenDocument formats receive the CSS word here, so CENTER gives middle while getOdfValue
        // gives center. Formats not named in the switch throw.
        if ( ExportFormat.isOpenDocument( format ))
            return cssValue;
        switch ( format )
        {
            case XLSX:
            case PPTX:
                return shortValue;
            case DOCX:
                return cssValue;
            default:
                throw new IllegalStateException( "Type " + format + " is not supported here." ); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public String getOdfValue() {
        return odfValue;
    }
}
