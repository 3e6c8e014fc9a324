/*
 * Describes a single right-facing brace that curves from the top-left corner to the line x 10800,
 * runs down it, bulges to a point at the right edge at height $1, and returns to the bottom-left
 * corner. $0 sets the length of the end curves. getPath reads ?f guide values, and the VML path,
 * text rectangle and handles read @ formulas by position.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Right Brace
 */
public final class RightBraceShape implements PresetShape {
    public String getTypeName() {
        return "right-brace";
    }

    public String getPath() {
        return "M 0 0 C 5400 0 10800 ?f0 10800 ?f1 L 10800 ?f2 C 10800 ?f3 16200 ?f4 21600 ?f4 16200 ?f4 10800 ?f5 10800 ?f6 L 10800 ?f7 C 10800 ?f8 5400 21600 0 21600 N";
    }

    public String[] getGuideFormulas() {
        // With #0 of 1800 and #1 of 10800, @2 is 9000 and @3 is 12600; these are where the
        // straight runs end around the point. @7 is the smaller of 10800 and 10800, and @8 halves
        // it to 5400.
        return new String[] { "val #0", "sum 21600 0 #0", "sum #1 0 #0",
                "sum #1 #0 0", "prod #0 9598 32768", "sum 21600 0 @4",
                "sum 21600 0 #1", "min #1 @6", "prod @7 1 2",
                "prod #0 2 1", "sum 21600 0 @9",
                "val #1" };
    }

    public String[] getGuideValues() {
        return new String[] { "$0 /2", "$0",
                "?f4 -$0",
                "?f4 -?f0",
                "$1",
                "?f4 +?f0",
                "?f4 +$0",
                "21600-$0",
                "21600-?f0",
                "$0 *10000/31953",
                "21600-?f9" };
    }

    public String getViewBox() {
        return "0 0 21600 21600";
    }

    public String getVmlPath() {
        return "m,qx10800@0l10800@2qy21600@11,10800@3l10800@1qy,21600e";
    }

    public String getTextRect() {
        return "0,@4,7637,@5";
    }

    public VmlShapeStyle[] getInputHandles() {
        // The handles name @8, @9 and @10, so those formulas must keep their positions in the
        // list.
        return new VmlShapeStyle[] {
                new VmlShapeStyle("center,#0", null, "@8"),
                new VmlShapeStyle("bottomRight,#1", null, null, "@9",
                        "@10") };
    }

    public VmlShapeStyle[] getOutputHandles() {
        return new VmlShapeStyle[] {
                new VmlShapeStyle("10800 $0", null, "5400"),
                new VmlShapeStyle("right $1", null, "21600") };
    }

}
