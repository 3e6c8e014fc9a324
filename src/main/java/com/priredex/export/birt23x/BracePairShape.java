/*
 * Supplies the fixed geometry of the brace-pair preset on a 21600 by 21600 view box. Its adjust
 * handle and path handle are both driven by adjustment #0 / $0.
 */
package com.priredex.export.birt23x;

final class BracePairShape implements ShapeGeometry {
    @Override
    public String getVmlPath() {
        return "m@9,nfqx@0@0l@0@7qy0@4@0@8l@0@6qy@9,21600em@10,nfqx@5@0l@5"
                + "@7qy21600@4@5@8l@5@6qy@10,21600em@9,nsqx@0@0l@0@7qy0@4@0"
                + "@8l@0@6qy@9,21600l@10,21600qx@5@6l@5@8qy21600@4@5@7l@5"
                + "@0qy@10,xe";
    }

    @Override
    public String getPath() {
        return "M ?f4 0 X ?f0 ?f1 L ?f0 ?f6 Y 0 10800 X ?f0 ?f7 L ?f0 "
                + "?f2 Y ?f4 21600 N M ?f8 21600 X ?f3 ?f2 L ?f3 ?f7 Y 21600"
                + " 10800 X ?f3 ?f6 L ?f3 ?f1 Y ?f8 0 N";
    }

    @Override
    public String[] getFormulas() {
        return new String[] { "val #0", "val width", "val height",
                "prod width 1 2", "prod height 1 2", "sum width 0 #0",
                "sum height 0 #0", "sum @4 0 #0", "sum @4 #0 0",
                "prod #0 2 1", "sum width 0 @9", "prod #0 9598 32768",
                "sum height 0 @11", "sum @11 #0 0", "sum width 0 @13" };
    }

    /**
     * Entries refer to each other as ?fN by position. With $0 = 5400, "$0 /3" at position 9 gives
     * 1800, and "?f9 +$0" then gives 7200.
     */
    @Override
    public String[] getGuideValues() {
        return new String[] {
                "left+$0",
                "top+$0",
                "bottom-$0",
                "right-$0",
                "?f0 *2",
                "$0 *2",
                "10800-$0",
                "21600-?f6",
                "right-?f5",
                "$0 /3",
                "?f9 +$0",
                "left+?f10",
                "top+?f9",
                "right-?f10",
                "bottom-?f9"
        };
    }

    @Override
    public ConnectionSite[] getAdjustHandles() {
        // The adjust handle uses #0, with "5400" as the third argument and an empty guard, while
        // the path handle uses a "true" guard.
        ConnectionSite site = new ConnectionSite("topLeft,#0", null, "5400");
        site.setGuard("");
        return new ConnectionSite[] { site };
    }

    @Override
    public ConnectionSite[] getPathHandles() {
        ConnectionSite site = new ConnectionSite("left $0", null, "5400");
        site.setGuard("true");

        return new ConnectionSite[] { site };
    }

    @Override
    public String getPresetName() {
        return "brace-pair";
    }

    @Override
    public String getTextRect() {
        return "@13,@11,@14,@12";
    }

    @Override
    public String getViewBox() {
        return "0 0 21600 21600";
    }
}
