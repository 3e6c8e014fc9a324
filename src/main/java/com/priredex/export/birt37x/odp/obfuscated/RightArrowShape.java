/*
 * Describes a right-pointing arrow whose head begins at x $0 and whose shaft is inset by $1 from
 * the top and bottom. getPath reads ?f0 to ?f2. The VML path and text rectangle read @-indexed
 * formulas, where @0 is #0 and @1 is #1.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Right Arrow
 */
public final class RightArrowShape implements PresetShape {
    public String getTypeName() {
        return "right-arrow";
    }

    public String getPath() {
        return "M 0 ?f0 L ?f1 ?f0 ?f1 0 21600 10800 ?f1 21600 ?f1 ?f2 0 ?f2 Z N";
    }

    public String[] getGuideFormulas() {
        // With a width of 21600, #0 of 16200 and #1 of 5400, @4 and @3 are both 5400, and @5 is
        // 5400 times 5400 over 10800, which is 2700. @6 is then 18900, the right edge of the text
        // rectangle.
        return new String[] { "val #0", "val #1", "sum height 0 #1",
                "sum 10800 0 #1", "sum width 0 #0", "prod @4 @3 10800",
                "sum width 0 @5" };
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
        return "m@0,l@0@1,0@1,0@2@0@2@0,21600,21600,10800xe";
    }

    public String getTextRect() {
        return "0,@1,@6,@2";
    }

    public VmlShapeStyle[] getInputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("#0,#1", "21600",
                "10800") };
    }

    public VmlShapeStyle[] getOutputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("$0 $1", "21600", "10800") };
    }
}
