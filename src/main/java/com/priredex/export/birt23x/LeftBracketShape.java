/*
 * Describes the left-bracket preset geometry: a VML path and an enhanced path, the formulas and
 * guide equations they refer to, a text rectangle, and one adjustment handle and one path handle.
 * All coordinates lie in a 21600 by 21600 box, and a single adjustment (#0 in the formulas, $0 in
 * the guides) feeds every computed value.
 */
package com.priredex.export.birt23x;

/**
 * <p>Preset shape <i>left-bracket</i>.
 * </p>
 */
final class LeftBracketShape implements ShapeGeometry {

    @Override
    public String getVmlPath() {
        StringBuilder builder = new StringBuilder();
        builder.append("m21600,qx0@0l0@1qy21600,21600e");
        return builder.toString();
    }

    @Override
    public String getPath() {
        StringBuilder builder = new StringBuilder();
        builder.append("M 21600 0 C ");
        builder.append("10800 0 ");
        // The ?fN references name entries of getGuideValues by position, so ?f3 and ?f4 are the
        // half-adjustment control points, and ?f1 and ?f2 bound the straight vertical segment at x
        // = 0.
        builder.append("0 ?f3 ");
        builder.append("0 ?f1 ");
        builder.append("L 0 ?f2 ");
        builder.append("C 0 ?f4 ");
        builder.append("10800 21600 ");
        builder.append("21600 21600 ");
        builder.append("N");
        return builder.toString();
    }

    @Override
    public String getPresetName() {
        return "left-bracket";
    }

    @Override
    public String[] getFormulas() {
        StringBuilder builder0 = new StringBuilder();
        builder0.append("val #0");

        StringBuilder builder1 = new StringBuilder();
        builder1.append("sum 21600 0 #0");

        StringBuilder builder2 = new StringBuilder();
        builder2.append("prod #0 9598 32768");

        StringBuilder builder3 = new StringBuilder();
        builder3.append("sum 21600 0 @2");

        // Worked example with #0 = 1800: @1 = 21600 - 1800 = 19800, @2 = 1800 * 9598 / 32768,
        // about 527, and @3 = 21600 - 527 = 21073.
        String[] formulas = null;
        formulas = new String[]{
                builder0.toString(),
                builder1.toString(),
                builder2.toString(),
                builder3.toString()
        };
        return formulas;
    }

    @Override
    public String[] getGuideValues() {
        String[] values = null;
        // The first guide halves the adjustment: $0 = 1800 gives ?f0 = 900, so ?f3 = top+900 and
        // ?f4 = bottom-900, while ?f1 and ?f2 sit 1800 in from each end.
        values = new String[]{
                "$0 /2",
                "top+$0",
                "bottom-$0",
                "top+?f0",
                "bottom-?f0"
        };
        return values;
    }

    @Override
    public String getTextRect() {
        // The vertical text bounds come from formulas @2 and @3. The left edge 6326 plus the right
        // bracket's 15274 right edge adds up to 21600, so the two boxes mirror each other.
        return "6326,@2,21600,@3";
    }

    @Override
    public ConnectionSite[] getAdjustHandles() {
        ConnectionSite[] films = null;
        films = new ConnectionSite[]{
                new ConnectionSite("topLeft,#0", null, "10800")
        };
        return films;
    }

    @Override
    public String getViewBox() {
        return "0 0 21600 21600";
    }

    @Override
    public ConnectionSite[] getPathHandles() {
        ConnectionSite[] films = null;
        films = new ConnectionSite[]{
                new ConnectionSite("left $0", null, "10800")
        };
        return films;
    }

}
