/*
 * Describes a square framed by four bevel faces that meet an inner rectangle inset by one
 * adjustable value. getPath reads ?f0 to ?f2, while getVmlPath and getTextRect read @0 to @2, so
 * the text sits inside that inner rectangle.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Quad Bevel
 */
public final class QuadBevelShape implements PresetShape {

    public String getTypeName() {
        return "quad-bevel";
    }

    public String getPath() {
        // Holds five closed sub-paths: the outer square, then the top, right, bottom and left
        // faces, each joining an outer edge to the matching inner edge.
        return "M 0 0 L 21600 0 21600 21600 0 21600 Z N M 0 0 L 21600 0 ?f1 ?f0 ?f0 ?f0 Z N M 21600 0 L 21600 21600 ?f1 ?f2 ?f1 ?f0 Z N M 21600 21600 L 0 21600 ?f0 ?f2 ?f1 ?f2 Z N M 0 21600 L 0 0 ?f0 ?f0 ?f0 ?f2 Z N";
    }

    public String[] getGuideFormulas() {
        return new String[] { "val #0", "sum width 0 #0", "sum height 0 #0",
                "prod width 1 2", "prod height 1 2", "prod #0 1 2",
                "prod #0 3 2", "sum @1 @5 0", "sum @2 @5 0" };
    }

    public String[] getGuideValues() {
        // ?f0 scales $0 by 21599/21600, which leaves it just under $0.
        return new String[] { "$0 *21599/21600", "right-?f0",
                "bottom-?f0" };
    }

    public String getViewBox() {
        return "0 0 21600 21600";
    }

    public String getVmlPath() {
        // The outer square is filled. The inner rectangle and the four corner lines carry nf, so
        // they are only stroked over it.
        return "m,l,21600r21600,l21600,xem@0@0nfl@0@2@1@2@1@0xem,nfl@0@0em,21600nfl@0@2em21600,21600nfl@1@2em21600,nfl@1@0e";
    }

    public String getTextRect() {
        return "@0,@0,@1,@2";
    }

    public VmlShapeStyle[] getInputHandles() {
        VmlShapeStyle shape = new VmlShapeStyle("#0,topLeft", "10800",
                null);
        shape.guide = "";
        return new VmlShapeStyle[] { shape };
    }

    public VmlShapeStyle[] getOutputHandles() {
        VmlShapeStyle shape = new VmlShapeStyle("$0 top", "10800", null);
        shape.guide = "true";
        return new VmlShapeStyle[] { shape };
    }
}
