/*
 * Describes a parallelogram slanted by one adjustable offset. The top edge starts at $0 and the
 * bottom edge ends at 21600 minus $0, so both slanted sides have the same horizontal run. getPath
 * reads ?f0 and ?f1, and the VML path uses @0 and @1 by position.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Parallelogram
 */
public final class ParallelogramShape implements PresetShape {
    public String getTypeName() {
        return "parallelogram";
    }

    public String getPath() {
        return "M ?f0 0 L 21600 0 ?f1 21600 0 21600 Z N";
    }

    public String[] getGuideFormulas() {
        // Each if entry takes its second operand when @10 is positive, and its third otherwise.
        // With #0 of 5400 and a width of 21600, @10 is -5400, so @11 is 0 and @12 is the height.
        return new String[] { "val #0", "sum width 0 #0", "prod #0 1 2",
                "sum width 0 @2", "mid #0 width", "mid @1 0", "prod height width #0",
                "prod @6 1 2", "sum height 0 @7", "prod width 1 2", "sum #0 0 @9",
                "if @10 @8 0", "if @10 @7 height" };
    }

    public String[] getGuideValues() {
        return new String[] { "$0", "21600-$0", "$0 *10/24", "?f2 +1750",
                "21600-?f3", "?f0 /2", "10800+?f5", "?f0 -10800",
                "if(?f7 ,?f13 ,0)", "10800-?f5", "if(?f7 ,?f12 ,21600)",
                "21600-?f5", "21600*10800/?f0", "21600-?f12" };
    }

    public String getViewBox() {
        return "0 0 21600 21600";
    }

    public String getVmlPath() {
        return "m@0,l,21600@1,21600,21600,xe";
    }

    public String getTextRect() {
        return "1800,1800,19800,19800;8100,8100,13500,13500;10800,10800,10800,10800";
    }

    public VmlShapeStyle[] getInputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("#0,topLeft", "21600",
                null) };
    }

    public VmlShapeStyle[] getOutputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("$0 top", "21600", null) };
    }
}
