/*
 * Draws a face, two eyes and a mouth curve whose bend follows one adjustable value: $0 in the
 * guide values used by getPath and #0 in the formulas used by the VML path. Both handles carry the
 * same pair, 15510 and 17520.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Smiley Face
 */
public final class SmileyShape implements PresetShape {
    public String getTypeName() {
        return "smiley";
    }

    public String getPath() {
        // The three U entries are closed ellipses for the face and eyes. The mouth ends with F, so
        // it is left unfilled.
        return "U 10800 10800 10800 10800 0 360 Z N U 7305 7515 1165 1165 0 360 Z N U 14295 7515 1165 1165 0 360 Z N M 4870 ?f1 C 8680 ?f2 12920 ?f2 16730 ?f1 F N";
    }

    public String[] getGuideFormulas() {
        // With #0 of 17520, @0 is 15510 and @3 is 18190, so the mouth's controls lie below its
        // ends and it curves down. With #0 of 15510, @0 is 17520 and @3 is 14840, so it curves up.
        return new String[] { "sum 33030 0 #0", "prod #0 4 3", "prod @0 1 3",
                "sum @1 0 @2" };
    }

    public String[] getGuideValues() {
        return new String[] { "$0-15510", "17520-?f0", "15510+?f0" };
    }

    public String getViewBox() {
        return "0 0 21600 21600";
    }

    public VmlShapeStyle[] getInputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("center,#0", null, null,
                "15510", "17520") };
    }

    public VmlShapeStyle[] getOutputHandles() {
        return new VmlShapeStyle[] { new VmlShapeStyle("10800 $0", null, null,
                "15510", "17520") };
    }

    public String getVmlPath() {
        return "m10800,qx,10800,10800,21600,21600,10800,10800,xem7340,6445qx6215,7570,7340,8695,8465,7570,7340,6445xnfem14260,6445qx13135,7570,14260,8695,15385,7570,14260,6445xnfem4960@0c8853@3,12747@3,16640@0nfe";
    }

    public String getTextRect() {
        return "3163,3163,18437,18437";
    }
}
