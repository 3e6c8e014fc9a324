/*
 * Describes a crescent bounded by a fixed outer curve that reaches x 0 and an inner curve whose
 * leftmost point moves with $0 (#0 in the formulas). getPath reads ?f guide values. The VML path
 * and text rectangle read @-indexed formulas, and the ellipse formula @14 sets the rectangle's
 * vertical limits.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Moon
 */
public final class MoonShape implements PresetShape {
    public String getTypeName() {
        return "moon";
    }

    public String getPath() {
        return "M 21600 0 C ?f3 ?f4 ?f0 5080 ?f0 10800 ?f0 16520 ?f3 ?f5 21600 21600 9740 21600 0 16730 0 10800 0 4870 9740 0 21600 0 Z N";
    }

    public String[] getGuideFormulas() {
        // @1 is the divisor in @2 and @3, so #0 must stay below 21600. With #0 of 10800, @1 is
        // 10800, @2 is 10800, @3 is 43200 and @5 is 75600.
        return new String[] { "val #0", "sum 21600 0 #0",
                "prod #0 #0 @1",
                "prod 21600 21600 @1",
                "prod @3 2 1",
                "sum @4 0 @2", "sum @5 0 #0", "prod @5 1 2",
                "sum @7 0 #0", "prod @8 1 2", "sum 10800 0 @9",
                "sum @9 10800 0", "prod #0 9598 32768", "sum 21600 0 @12",
                "ellipse @13 21600 10800", "sum 10800 0 @14", "sum @14 10800 0" };
    }

    public String[] getGuideValues() {
        // With $0 of 10800, ?f8 is 10800, so ?f9 is the square root of 7500 squared times 0.75,
        // about 6495. That gives ?f10 of 4305 and ?f11 of 15295.
        return new String[] { "$0", "21600-$0", "?f1 /2", "?f2 +$0",
                "$0 *1794/10000", "21600-?f4", "21600*21600", "7500*7500",
                "21600-$0", "sqrt(?f7*(1-(?f8*?f8/?f6)))", "10800-?f9",
                "10800+?f9" };
    }

    public String getViewBox() {
        return "0 0 21600 21600";
    }

    public String getVmlPath() {
        // The wa arc runs inside the box @0,@10 to @6,@11, starting at 21600,21600 and ending at
        // 21600,0.
        return "m21600,qx,10800,21600,21600wa@0@10@6@11,21600,21600,21600,xe";
    }

    public String getTextRect() {
        return "@12,@15,@0,@16";
    }

    public VmlShapeStyle[] getInputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("#0,center", "0",
                "18900", null, null) };
    }

    public VmlShapeStyle[] getOutputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("$0 10800", "0", "18900", null,
                null) };
    }
}
