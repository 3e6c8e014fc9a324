/*
 * Supplies the fixed geometry of the bracket-pair preset on a 21600 by 21600 view box, with one
 * adjust handle and one path handle driven by #0 / $0.
 */
package com.priredex.export.birt23x;

final class BracketPairShape implements ShapeGeometry {
    @Override
    public String getVmlPath() {
        return "m@0,nfqx0@0l0@2qy@0,21600em@1,nfqx21600@0l21600@2qy@1,21600em@0,"
                + "nsqx0@0l0@2qy@0,21600l@1,21600qx21600@2l21600@0qy@1,xe";
    }

    @Override
    public String getPath() {
        return "M ?f0 0 X 0 ?f1 L 0 ?f2 Y ?f0 21600 N M ?f3 21600 X 21600 ?f2 L "
                + "21600 ?f1 Y ?f3 0 N";
    }

    @Override
    public String[] getFormulas() {
        return new String[] { "val #0", "sum width 0 #0", "sum height 0 #0",
                "prod @0 2929 10000", "sum width 0 @3", "sum height 0 @3",
                "val width", "val height", "prod width 1 2", "prod height 1 2" };
    }

    /**
     * Entry 4 rotates the point ($0, 0) by 45 degrees about 10800. With $0 = 10800 it gives about
     * 3163.3, so ?f5 is about -7636.7 and ?f7 = -10800 + 7636.7 = -3163.3, which places "left-?f7"
     * about 3163 units inside the left edge.
     */
    @Override
    public String[] getGuideValues() {
        return new String[] {
                "left+$0",
                "top+$0",
                "bottom-$0",
                "right-$0",
                "-(sin(45*(pi/180))*($0 -10800)-cos(45*(pi/180))*"
                        + "(0-10800))+10800",
                "?f4 -10800", "-$0", "?f6 -?f5", "left-?f7",
                "top-?f7",
                "right+?f7",
                "bottom+?f7",
                "left-?f5",
                "top-?f5",
                "right+?f5",
                "bottom+?f5"
        };
    }

    @Override
    public ConnectionSite[] getAdjustHandles() {
        // The argument order differs from the brace pair: "10800" is the second argument and null
        // the third.
        ConnectionSite site = new ConnectionSite("#0,topLeft", "10800", null);
        site.setGuard("");

        return new ConnectionSite[] { site };
    }

    @Override
    public ConnectionSite[] getPathHandles() {
        ConnectionSite site = new ConnectionSite("$0 top", "10800", null);
        site.setGuard("true");

        return new ConnectionSite[] { site };
    }

    @Override
    public String getPresetName() {
        return "bracket-pair";
    }

    @Override
    public String getTextRect() {
        return "@3,@3,@4,@5";
    }

    @Override
    public String getViewBox() {
        return "0 0 21600 21600";
    }
}
