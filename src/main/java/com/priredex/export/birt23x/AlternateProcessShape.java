/*
 * Supplies fixed geometry for one flowchart preset on a 21600 by 21600 view box: VML and draw
 * paths, formula and guide strings, a text rectangle and no handles.
 */
package com.priredex.export.birt23x;

final class AlternateProcessShape implements ShapeGeometry {
    @Override
    public String getVmlPath() {
        return "m@0,qx0@0l0@2qy@0,21600l@1,21600qx21600@2l21600@0qy@1,xe";
    }

    @Override
    public String getPath() {
        return "M 0 ?f2 Y ?f0 0 L ?f1 0 X 21600 ?f2 L 21600 ?f3 Y ?f1 21600 L ?f0 21600 X 0 ?f3 Z N";
    }

    @Override
    public String[] getFormulas() {
        return new String[] { "val #0", "sum width 0 #0", "sum height 0 #0",
                "prod @0 2929 10000", "sum width 0 @3", "sum height 0 @3",
                "val width", "val height", "prod width 1 2", "prod height 1 2" };
    }

    @Override
    public String[] getGuideValues() {
        return new String[] { "left+2540", "right-2540", "top+2540",
                "bottom-2540", "left+800", "right-800", "top+800",
                "bottom-800" };
    }

    /**
     * Returns empty arrays rather than null, so callers can loop over the handles without a null
     * check.
     */
    @Override
    public ConnectionSite[] getAdjustHandles() {
        return new ConnectionSite[0];
    }

    @Override
    public ConnectionSite[] getPathHandles() {
        return new ConnectionSite[0];
    }

    @Override
    public String getPresetName() {
        return "flowchart-alternate-process";
    }

    @Override
    public String getTextRect() {
        return "@3,@3,@4,@5";
    }

    @Override
    public String getViewBox() {
        return "0 0 21600 21600";
    }
}
