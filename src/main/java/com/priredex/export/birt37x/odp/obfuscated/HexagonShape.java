/*
 * Describes a hexagon whose top and bottom edges are inset from the sides by one adjustable value,
 * $0 in the guide values read by getPath and #0 in the formulas read by the VML path. With a value
 * of 5400, the top edge runs from x 5400 to 16200, and the side points sit at y 10800.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Hexagon
 */
public final class HexagonShape implements PresetShape {
    public String getTypeName() {
        return "hexagon";
    }

    public String getPath() {
        return "M ?f0 0 L ?f1 0 21600 10800 ?f1 21600 ?f0 21600 0 10800 Z N";
    }

    public String[] getGuideFormulas() {
        return new String[] { "val #0", "sum width 0 #0", "sum height 0 #0",
                "prod @0 2929 10000", "sum width 0 @3", "sum height 0 @3" };
    }

    public String[] getGuideValues() {
        return new String[] { "$0", "21600-$0", "$0 *100/234", "?f2 +1700",
                "21600-?f3" };
    }

    public String getViewBox() {
        return "0 0 21600 21600";
    }

    public String getVmlPath() {
        return "m@0,l,10800@0,21600@1,21600,21600,10800@1,xe";
    }

    public String getTextRect() {
        // Holds three rectangles separated by semicolons, each inset further toward the centre
        // than the one before.
        return "1800,1800,19800,19800;3600,3600,18000,18000;6300,6300,15300,15300";
    }

    public VmlShapeStyle[] getInputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("#0,topLeft", "10800",
                null) };
    }

    public VmlShapeStyle[] getOutputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("$0 top", "10800", null) };
    }

}
