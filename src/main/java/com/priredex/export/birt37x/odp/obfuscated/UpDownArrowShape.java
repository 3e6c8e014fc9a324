/*
 * Describes a vertical arrow with heads at both ends: $0 insets the shaft from the sides, and $1
 * sets how deep each head reaches. The indices cross over, because ?f0 is $0 but @0 is #1. So @0
 * in the VML path is a height, while ?f0 in getPath is an x position.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Up-Down Arrow
 */
public final class UpDownArrowShape implements PresetShape {

    public String getTypeName() {
        return "up-down-arrow";
    }

    public String getPath() {
        return "M 0 ?f1 L 10800 0 21600 ?f1 ?f2 ?f1 ?f2 ?f3 21600 ?f3 10800 21600 0 ?f3 ?f0 ?f3 ?f0 ?f1 Z N";
    }

    public String[] getGuideFormulas() {
        // With #0 of 5400 and #1 of 4320, @4 is 2160, @5 is 2160 and @6 is 19440. The text
        // rectangle therefore spans 5400,2160 to 16200,19440.
        return new String[] { "val #1", "val #0", "sum 21600 0 #1",
                "sum 21600 0 #0", "prod #1 #0 10800", "sum #1 0 @4",
                "sum 21600 0 @5" };
    }

    public String[] getGuideValues() {
        return new String[] { "$0", "$1", "21600-$0", "21600-$1", "10800-$1",
                "$0 *?f4 /10800", "21600-?f5", "10800-$0",
                "$1 *?f7 /10800", "21600-?f8" };
    }

    public String getViewBox() {
        return "0 0 21600 21600";
    }

    public String getVmlPath() {
        return "m10800,l21600@0@3@0@3@2,21600@2,10800,21600,0@2@1@2@1@0,0@0xe";
    }

    public String getTextRect() {
        return "@1,@5,@3,@6";
    }

    public VmlShapeStyle[] getInputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("#0,#1", "10800",
                "10800") };
    }

    public VmlShapeStyle[] getOutputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("$0 $1", "10800", "10800") };
    }

}
