/*
 * Supplies the sun preset geometry in a 21600 by 21600 box in two syntaxes: a path over ?f guide
 * names backed by getGuideValues, and a VML path over @ formula indexes backed by
 * getGuideFormulas. Both are driven by one adjustment, written $0 or #0, which is the inset of the
 * disc from the box edge and which the single handle moves.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Sun: a disc of radius 10800-$0 at the centre and eight triangular rays, their tips on the box
 * at every 45 degrees and their bases 22.5 degrees wide at radius 10800-3/4*$0.
 */
public final class SunShape implements PresetShape {
    public String getTypeName() {
        return "sun";
    }

    /**
     * The disc, then one closed triangle per ray from the right one clockwise; ?f6 to ?f13 are the
     * ray bases at 10800 plus or minus the base radius times cos 11.25, 33.75, 56.25 and 78.75.
     */
    public String getPath() {
        return "U 10800 10800 ?f14 ?f14 0 360 Z N"
                + " M 21600 10800 L ?f6 ?f13 ?f6 ?f12 Z N"
                + " M 18437 18437 L ?f8 ?f10 ?f10 ?f8 Z N"
                + " M 10800 21600 L ?f12 ?f6 ?f13 ?f6 Z N"
                + " M 3163 18437 L ?f11 ?f8 ?f9 ?f10 Z N"
                + " M 0 10800 L ?f7 ?f12 ?f7 ?f13 Z N"
                + " M 3163 3163 L ?f9 ?f11 ?f11 ?f9 Z N"
                + " M 10800 0 L ?f13 ?f7 ?f12 ?f7 Z N"
                + " M 18437 3163 L ?f10 ?f9 ?f8 ?f11 Z N";
    }

    public String[] getGuideFormulas() {
        return new String[] { "prod #0 3 4", "sum 10800 0 @0", "prod @1 98079 100000",
                "prod @1 83147 100000", "prod @1 55557 100000", "prod @1 19509 100000",
                "sum 10800 @2 0", "sum 10800 0 @2", "sum 10800 @3 0", "sum 10800 0 @3",
                "sum 10800 @4 0", "sum 10800 0 @4", "sum 10800 @5 0", "sum 10800 0 @5",
                "sum 10800 0 #0", "sum 21600 0 #0" };
    }

    public String[] getGuideValues() {
        return new String[] { "$0*3/4", "10800-?f0", "?f1*0.98079", "?f1*0.83147", "?f1*0.55557",
                "?f1*0.19509", "10800+?f2", "10800-?f2", "10800+?f3", "10800-?f3", "10800+?f4",
                "10800-?f4", "10800+?f5", "10800-?f5", "10800-$0" };
    }

    public String getViewBox() {
        return "0 0 21600 21600";
    }

    /**
     * The handle moves the disc's edge along the horizontal centre line, 2700 to 10125 from the
     * left.
     */
    public VmlShapeStyle[] getInputHandles() {
        // Within this range the disc radius runs from 8100 at 2700 down to 675 at 10125.
        return new VmlShapeStyle[] { new VmlShapeStyle("#0,center", "2700", "10125", null, null) };
    }

    public VmlShapeStyle[] getOutputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("$0 10800", "2700", "10125", null, null) };
    }

    public String getVmlPath() {
        // The arc spans the square from #0 to @15 and starts and ends at the same point, so it
        // draws the whole disc around 10800; each ray after it is its own subpath closed with x
        // and ended with e.
        return "ar#0,#0,@15,@15,#0,10800,#0,10800xe"
                + "m21600,10800l@6@13@6@12xe"
                + "m18437,18437l@8@10@10@8xe"
                + "m10800,21600l@12@6@13@6xe"
                + "m3163,18437l@11@8@9@10xe"
                + "m,10800l@7@12@7@13xe"
                + "m3163,3163l@9@11@11@9xe"
                + "m10800,l@13@7@12@7xe"
                + "m18437,3163l@10@9@8@11xe";
    }

    /**
     * The text box is the square bounding the disc, so with #0=5400 text sits between 5400 and
     * 16200 on both axes.
     */
    public String getTextRect() {
        return "#0,#0,@15,@15";
    }
}
