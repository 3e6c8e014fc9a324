/*
 * Nine anchor positions, each with a short code and a hyphenated label, one of which is chosen by
 * output format.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

enum AnchorPosition {
    TOP_LEFT("tl", "top-left"),
    TOP("t", "top"),
    TOP_RIGHT("tr", "top-right"),
    LEFT("l", "left"),
    CENTER("ctr", "center"),
    RIGHT("r", "right"),
    BOTTOM_LEFT("bl", "bottom-left"),
    BOTTOM("b", "bottom"),
    BOTTOM_RIGHT("br", "bottom-right");

    private final String code;
    private final String label;

    private AnchorPosition(String ooxml, String odf) {
        code = ooxml;
        label = odf;
    }

    /**
     * Returns the short code when ExportFormat.isOoxml accepts the format and the label otherwise;
     * for example, TOP_RIGHT gives "tr" or "top-right".
     */
    String getName(ExportFormat format) {
        if (ExportFormat.isOoxml(format)) {
            return code;
        } else {
            return label;
        }
    }
}
