/*
 * Describes an octagon whose corners are cut by one adjustable inset, measured from each side of
 * the 21600 box. getPath uses ?f0 to ?f3 from getGuideValues, and getVmlPath uses @0 to @2 from
 * getGuideFormulas.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Octagon
 */
public final class OctagonShape implements PresetShape {
    public String getTypeName() {
        return "octagon";
    }

    public String getPath() {
        // With $0 of 5000, the top edge runs from x 5000 to 16600, and each side runs from y 5000
        // to 16600.
        return "M ?f0 0 L ?f2 0 21600 ?f1 21600 ?f3 ?f2 21600 ?f0 21600 0 ?f3 0 ?f1 Z N";
    }

    public String[] getGuideFormulas() {
        // The trailing comma after the last entry is legal Java and adds no element; the array
        // holds ten formulas.
        return new String[] { "val #0", "sum width 0 #0", "sum height 0 #0",
                "prod @0 2929 10000", "sum width 0 @3", "sum height 0 @3",
                "val width", "val height", "prod width 1 2", "prod height 1 2", };
    }

    public String[] getGuideValues() {
        return new String[] { "left+$0", "top+$0", "right-$0", "bottom-$0",
                "$0 /2", "left+?f4", "top+?f4", "right-?f4", "bottom-?f4" };
    }

    public String getViewBox() {
        return "0 0 21600 21600";
    }

    public String getVmlPath() {
        return "m@0,l0@0,0@2@0,21600@1,21600,21600@2,21600@0@1,xe";
    }

    public String getTextRect() {
        // Holds three rectangles separated by semicolons, each inset further toward the centre.
        return "0,0,21600,21600;2700,2700,18900,18900;5400,5400,16200,16200";
    }

    public VmlShapeStyle[] getInputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("#0,topLeft", "10800",
                null) };
    }

    public VmlShapeStyle[] getOutputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("$0 top", "10800", null) };
    }
}
