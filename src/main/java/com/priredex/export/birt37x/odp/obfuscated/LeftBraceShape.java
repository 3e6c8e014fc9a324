/*
 * Describes a single left-facing brace that curves from the top-right corner to the line x 10800,
 * runs down it, curves out to a point at x 0 and height $1, and returns to the bottom-right
 * corner. $0 sets the length of the end curves. getPath reads ?f guide values, and the VML path,
 * text rectangle and handles read @ formulas by position.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Left Brace.
 */
public final class LeftBraceShape implements PresetShape {
    public String getTypeName() {
        return "left-brace";
    }

    public String getPath() {
        return "M 21600 0 C 16200 0 10800 ?f0 10800 ?f1 L 10800 ?f2 C 10800 ?f3 5400 ?f4 0 ?f4 5400 ?f4 10800 ?f5 10800 ?f6 L 10800 ?f7 C 10800 ?f8 16200 21600 21600 21600 N";
    }

    public String[] getGuideFormulas() {
        return new String[] { "val #0", "sum 21600 0 #0", "sum #1 0 #0",
                "sum #1 #0 0", "prod #0 9598 32768", "sum 21600 0 @4",
                "sum 21600 0 #1", "min #1 @6", "prod @7 1 2",
                "prod #0 2 1", "sum 21600 0 @9",
                "val #1" };
    }

    public String[] getGuideValues() {
        // With $0 of 1800 and $1 of 10800, ?f0 is 900, ?f2 is 9000, ?f6 is 12600 and ?f7 is 19800.
        // The straight runs therefore span y 1800 to 9000 and 12600 to 19800.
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
        return "m21600,qx10800@0l10800@2qy0@11,10800@3l10800@1qy21600,21600e";
    }

    public String getTextRect() {
        return "13963,@4,21600,@5";
    }

    public VmlShapeStyle[] getInputHandles() {
        // The handles name @8, @9 and @10, so those formulas must keep their places. @11 repeats
        // #1 so that the VML path can place the point at that height.
        return new VmlShapeStyle[] {
                new VmlShapeStyle("center,#0", null, "@8"),
                new VmlShapeStyle("topLeft,#1", null, null, "@9",
                        "@10") };
    }

    public VmlShapeStyle[] getOutputHandles() {
        return new VmlShapeStyle[] {
                new VmlShapeStyle("10800 $0", null, "5400"),
                new VmlShapeStyle("left $1", null, "21600") };
    }
}
