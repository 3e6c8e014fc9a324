/*
 * Returns a fixed trapezoid, full width along the top and inset at the bottom, and takes its empty
 * guides and handles and its 21600 box from PresetShape2.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Flowchart: Manual Operation
 */
public final class FlowchartManualOperationShape extends PresetShape2 {
    public String getTypeName() {
        return "flowchart-manual-operation";
    }

    public String getPath() {
        return "M 0 0 L 21600 0 17250 21600 4350 21600 0 0 Z N";
    }

    public String getVmlPath() {
        // The r segment is relative: 17240 minus 12880 puts the bottom-left corner at x 4360.
        return "m,l21600,,17240,21600r-12880,xe";
    }

    public String getTextRect() {
        return "4321,0,17204,21600";
    }
}
