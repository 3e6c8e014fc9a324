/*
 * Returns constant geometry for a flowchart extract shape: a triangle with its apex at top centre
 * (10800,0) and its base along the bottom of the 21600-unit grid.
 */
package com.priredex.export.birt23x;

final class FlowchartExtractShape extends PresetShape {

    @Override
    public String getVmlPath() {
        return "m10800,l21600,21600,,21600xe";
    }

    @Override
    public String getPath() {
        return "M 10800 0 L 21600 21600 0 21600 10800 0 Z N";
    }

    @Override
    public String getTypeName() {
        return "flowchart-extract";
    }

    @Override
    public String getTextRect() {
        return "5400,10800,16200,21600";
    }
}
