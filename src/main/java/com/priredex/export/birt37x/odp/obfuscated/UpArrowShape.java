/*
 * Describes an upward arrow whose shaft runs between x $1 and 21600 minus $1 and whose head base
 * sits at y $0. getPath reads ?f0 to ?f2, and the VML path and text rectangle read formulas in
 * which @0 is #0 and @1 is #1.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Up Arrow
 */
public final class UpArrowShape implements PresetShape {
    public String getTypeName() {
        return "up-arrow";
    }

    public String getPath() {
        return "M ?f0 21600 L ?f0 ?f1 0 ?f1 10800 0 21600 ?f1 ?f2 ?f1 ?f2 21600 Z N";
    }

    public String[] getGuideFormulas() {
        // With #0 and #1 both 5400, @3 and @4 are each 2700. @4 becomes the top of the text
        // rectangle, whose sides are @1 at 5400 and @2 at 16200.
        return new String[] { "val #0", "val #1", "sum 21600 0 #1",
                "prod #0 #1 10800", "sum #0 0 @3" };
    }

    public String[] getGuideValues() {
        return new String[] { "$1", "$0", "21600-$1", "21600-?f1",
                "?f3 *?f0 /10800", "?f1 +?f4", "?f1 *?f0 /10800",
                "?f1 -?f6" };
    }

    public String getViewBox() {
        return "0 0 21600 21600";
    }

    public String getVmlPath() {
        return "m0@0l@1@0@1,21600@2,21600@2@0,21600@0,10800,xe";
    }

    public String getTextRect() {
        return "@1,@4,@2,21600";
    }

    public VmlShapeStyle[] getInputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("#1,#0", "10800",
                "21600") };
    }

    public VmlShapeStyle[] getOutputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("$1 $0", "10800", "21600") };
    }
}
