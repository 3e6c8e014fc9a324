/*
 * Constant geometry for a smiley preset: a round face, two round eyes and a mouth curve whose bend
 * follows adjust value #0. The VML path and the drawing path describe the same figure. The
 * formulas feed the VML path through @n references, and the guide values feed getPath through ?fn
 * references.
 */
package com.priredex.export.birt23x;

final class SmileyShape implements ShapeGeometry {

    @Override
    public String getVmlPath() {
        return "m10800,qx,10800,10800,21600,21600,10800,10800,xem7340,6445qx6215,7570,7340,8695,8465,7570,7340,6445xnfem14260,6445qx13135,7570,14260,8695,15385,7570,14260,6445xnfem4960@0c8853@3,12747@3,16640@0nfe";
    }

    @Override
    public String getPath() {
        // Each U segment sweeps 0 to 360 degrees, drawing the face (radius 10800) and two eyes
        // (radius 1165). The final curve is the mouth, with endpoints at height ?f1 and control
        // points at ?f2.
        return "U 10800 10800 10800 10800 0 360 Z N U 7305 7515 1165 1165 0 360 Z N U 14295 7515 1165 1165 0 360 Z N M 4870 ?f1 C 8680 ?f2 12920 ?f2 16730 ?f1 F N";
    }

    @Override
    public String[] getFormulas() {
        // @0 = 33030 - #0, @1 = #0*4/3, @2 = @0/3 and @3 = @1 - @2. With #0 = 17520 these give
        // 15510, 23360, 5170 and 18190, so the mouth runs from y 15510 with control points at
        // 18190.
        return new String[] { "sum 33030 0 #0", "prod #0 4 3", "prod @0 1 3", "sum @1 0 @2" };
    }

    @Override
    public String[] getGuideValues() {
        // With $0 = 17520: ?f0 = 2010, ?f1 = 15510 and ?f2 = 17520, so the mouth bends down into a
        // smile. With $0 = 15510: ?f0 = 0, ?f1 = 17520 and ?f2 = 15510, so it bends up.
        return new String[] { "$0-15510", "17520-?f0", "15510+?f0" };
    }

    @Override
    public ConnectionSite[] getAdjustHandles() {
        return new ConnectionSite[] { new ConnectionSite("center,#0", null, null, "15510", "17520") };
    }

    @Override
    public ConnectionSite[] getPathHandles() {
        return new ConnectionSite[] { new ConnectionSite("10800 $0", null, null, "15510", "17520") };
    }

    @Override
    public String getPresetName() {
        return "smiley";
    }

    @Override
    public String getTextRect() {
        return "3163,3163,18437,18437";
    }

    @Override
    public String getViewBox() {
        return "0 0 21600 21600";
    }
}
