/*
 * Maps each border side to its XLSX or ODS name, which callers look up through nameFor with the
 * target format.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * Sides of a cell that carry a border, with their XLSX element and ODS attribute names.
 */
enum BorderSide {

    LEFT("left", "fo:border-left"),
    RIGHT("right", "fo:border-right"),
    TOP("top", "fo:border-top"),
    BOTTOM("bottom", "fo:border-bottom"),
    /**
     * All three diagonal sides share the same XLSX name, so that name alone does not say which
     * direction is meant.
     */
    DIAGONAL_UP("diagonal", "style:diagonal-bl-tr"),
    DIAGONAL_DOWN("diagonal", "style:diagonal-tl-br"),
    /** Both diagonals; ODS writes it as the two single ones. */
    DIAGONAL_CROSS("diagonal", null),
    NULL(null, null);

    private final String xlsxName;
    private final String odsName;

    private BorderSide(String xlsxName, String odsName) {
        this.xlsxName = xlsxName;
        this.odsName = odsName;
    }

    /**
     * Returns null for NULL in either format and for DIAGONAL_CROSS in ODS; any other format,
     * including null, falls through to the exception.
     */
    String nameFor(ExportFormat format) {
        if (format == ExportFormat.XLSX) {
            return xlsxName;
        }
        if (format == ExportFormat.ODS) {
            return odsName;
        }
        throw new IllegalStateException("Type " + format + " is not supported here.");
    }
}
