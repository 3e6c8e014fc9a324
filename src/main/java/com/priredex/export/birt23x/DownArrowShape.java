/*
 * Supplies fixed geometry for a down-arrow preset: a VML path, an equivalent drawing path with its
 * formulas and guide values, handle descriptions, a text rectangle and a square 21600-unit view
 * box. Each array getter builds a new array on every call, so a caller that changes one does not
 * affect later calls.
 */
package com.priredex.export.birt23x;

final class DownArrowShape implements ShapeGeometry {

    @Override
    public String getVmlPath() {
        return "m0@0l@1@0@1,0@2,0@2@0,21600@0,10800,21600xe";
    }

    @Override
    public String getPath() {
        return "M ?f0 0 L ?f0 ?f1 0 ?f1 10800 21600 21600 ?f1 ?f2 ?f1 ?f2 0 Z N";
    }

    @Override
    public String[] getFormulas() {
        // The VML path and text rectangle refer to these formulas by position as @0, @1 and so on,
        // so their order must stay fixed.
        return new String[] { "val #0", "val #1", "sum height 0 #1", "sum 10800 0 #1", "sum width 0 #0",
                "prod @4 @3 10800", "sum width 0 @5" };
    }

    @Override
    public String[] getGuideValues() {
        // getPath refers to these by position as ?f0, ?f1 and so on, so reordering breaks the
        // path; for example ?f0 is $1 and ?f1 is $0.
        return new String[] { "$1", "$0", "21600-$1", "21600-?f1", "?f3 *?f0 /10800", "?f1 +?f4", "?f1 *?f0 /10800",
                "?f1 -?f6" };
    }

    @Override
    public ConnectionSite[] getAdjustHandles() {
        return new ConnectionSite[] { new ConnectionSite("#1,#0", "10800", "21600") };
    }

    @Override
    public ConnectionSite[] getPathHandles() {
        return new ConnectionSite[] { new ConnectionSite("$1 $0", "10800", "21600") };
    }

    @Override
    public String getPresetName() {
        return "down-arrow";
    }

    @Override
    public String getTextRect() {
        // Uses formula results @1, @2 and @6 as the left, right and bottom edges, with the top at
        // 0.
        return "@1,0,@2,@6";
    }

    @Override
    public String getViewBox() {
        return "0 0 21600 21600";
    }
}
