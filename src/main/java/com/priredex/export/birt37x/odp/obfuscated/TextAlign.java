/*
 * Maps each text alignment to the keyword an export format uses: ODF names for OpenDocument
 * formats, short codes for XLSX and PPTX, and CSS-style names for DOCX.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Text alignment
 */
public enum TextAlign {

    LEFT("l", "left", "start"),
    CENTER("ctr", "center", "center"),
    RIGHT("r", "right", "end"),
    JUSTIFIED("just", "both", "justify");

    private final String shortName;
    private final String cssName;
    private final String odfName;

    TextAlign(String shortName, String cssName, String odfName) {
        this.shortName = shortName;
        this.cssName = cssName;
        this.odfName = odfName;
    }

    public final String valueFor(ExportFormat type) {
        if (ExportFormat.isOpenDocument(type)) return odfName;
        switch (type) {
            case XLSX:
            case PPTX:
                return shortName;
            case DOCX:
                return cssName;
            default:
                throw new IllegalStateException("Type " + type + " is not supported here.");
        }
    }

    /**
     * Gives a keyword for when no format applies: the CSS name, except for JUSTIFIED, whose CSS
     * name "both" is replaced by "justify".
     */
    public final String fallbackValue() {
        if (this == JUSTIFIED) return odfName;
        else return cssName;
    }

}
