/*
 * Constant geometry for an isosceles triangle whose apex x-position is adjust value #0 ($0 in the
 * drawing path), with the base spanning the bottom of the 21600-unit grid.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class IsoscelesTriangleShape implements PresetShape {

    @Override
    public String getVmlPath() {
        return "m@0,l,21600r21600,xe";
    }

    @Override
    public String getPath() {
        return "M ?f0 0 L 21600 21600 0 21600 Z N";
    }

    @Override
    public String[] getGuideFormulas() {
        // @1 is half of #0 and @2 adds 10800 to that; #0 = 10800 gives 5400 and 16200.
        return new String[] { "val #0", "prod #0 1 2", "sum @1 10800 0" };
    }

    @Override
    public String[] getGuideValues() {
        // Only ?f0 appears in getPath, as the apex x. With $0 = 10800 the chain gives ?f1 5400,
        // ?f2 16200, ?f3 7200, ?f4 14400, ?f5 10800, ?f6 5400 and ?f7 16200.
        return new String[] { "$0", "$0 /2", "?f1 +10800", "$0 *2/3", "?f3 +7200", "21600-?f0", "?f5 /2",
                "21600-?f6" };
    }

    @Override
    public VmlShapeStyle[] getInputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("#0,topLeft", "21600", null) };
    }

    @Override
    public VmlShapeStyle[] getOutputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("$0 top", "21600", null) };
    }

    @Override
    public String getTypeName() {
        return "isosceles-triangle";
    }

    @Override
    public String getTextRect() {
        // Six semicolon-separated left,top,right,bottom rectangles, all constant, so none of them
        // follows the apex adjustment.
        return "0,10800,10800,18000;5400,10800,16200,18000;10800,10800,21600,18000;0,7200,7200,21600;7200,7200,14400,21600;14400,7200,21600,21600";
    }

    @Override
    public String getViewBox() {
        return "0 0 21600 21600";
    }
}
