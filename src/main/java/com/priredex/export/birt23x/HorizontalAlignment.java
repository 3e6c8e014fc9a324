/*
 * Maps each horizontal alignment to the keyword each export format expects: a short code for XLSX
 * and PPTX, a CSS-style word for DOCX, and an ODF word.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * Horizontal alignment values.
 *
 */
enum HorizontalAlignment
{

    LEFT("l", "left", "start"),  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    CENTER("ctr", "center", "center"),  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    RIGHT("r", "right", "end"),  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
    JUSTIFIED("just", "both", "justify");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

    private final String shortValue;

    private final String cssValue;

    private final String odfValue;

    private HorizontalAlignment(String shortValue, String cssValue, String odfValue) {
        this.shortValue = shortValue;
        this.cssValue = cssValue;
        this.odfValue = odfValue;
    }

    /** Get format string value. */
     String valueFor( ExportFormat format )
    {
        // OpenDocument formats are tested first, so CENTER gives center there and ctr for XLSX or
        // PPTX. A format not named in the switch falls through to the exception.
        if ( ExportFormat.isOpenDocument( format ) )
            return odfValue;
        switch ( format )
        {
            case XLSX:
            case PPTX:
                return shortValue;
            case DOCX:
                return cssValue;
        }
        throw new IllegalStateException( "Type " + format + " is not supported here." ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Get odf alignment value. */
    String toOdfValue()
    {
        // Only JUSTIFIED returns its ODF word here; the rest return the CSS word, so LEFT gives
        // left rather than start.
        if ( this == JUSTIFIED )
            return odfValue;
        return cssValue;
    }
}
