/*
 * Maps each text alignment to the string a target export format expects. OpenDocument formats take
 * the third constructor value, XLSX and PPTX the first, DOCX the second, and any other format
 * raises IllegalStateException.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * Describes alignment of text.
 */
enum TextAlignment
{
    LEFT("l", "left", "start"), //
    CENTER("ctr", "center", "center"), //
    RIGHT("r", "right", "end"), //
    JUSTIFIED("just", "both", "justify");

    TextAlignment(final String a_shortValue, final String a_wordValue, final String a_odfValue)
    {
        shortValue = a_shortValue;
        wordValue = a_wordValue;
        odfValue = a_odfValue;
    }

    /**
     * Returns formatted associated value for specified output format.
     * @param a_outputFormat a output format (generally XLSX, PPTX)
     * @return formatted value
     */
    final String toFormatValue(final ExportFormat a_outputFormat)
    {
        // OpenDocument formats are checked before the switch, so they return here and never reach
        // the unsupported-format branch.
        if (ExportFormat.isOpenDocument(a_outputFormat)) {
            return odfValue;
        }

        switch (a_outputFormat) {
        case XLSX:
        case PPTX:
            return shortValue;

        case DOCX:
            return wordValue;

        default:
            throw new IllegalStateException("Type " + a_outputFormat + " is not supported here.");
        }
    }

    final String getDefaultValue()
    {
        // Only JUSTIFIED differs here: it yields "justify" instead of "both", while LEFT yields
        // "left".
        if (JUSTIFIED == this) {
            return odfValue;
        }
        return wordValue;
    }

    private final String shortValue;

    private final String wordValue;

    private final String odfValue;
}
