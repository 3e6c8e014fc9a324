/*
 * Returns constant paths, a type name and a text rectangle for a flowchart delay shape: a straight
 * left half and a rounded right half on a 21600-unit grid.
 */
package com.priredex.export.birt23x;

final class FlowchartDelayShape extends PresetShape {

    @Override
    public String getVmlPath() {
        return "m10800,qx21600,10800,10800,21600l,21600,,xe";
    }

    @Override
    public String getPath() {
        return "M 10800 0 X 21600 10800 10800 21600 L 0 21600 0 0 Z N";
    }

    @Override
    public String getTypeName() {
        return "flowchart-delay";
    }

    @Override
    public String getTextRect() {
        return "0,3163,18437,18437";
    }
}
