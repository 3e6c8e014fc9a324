/*
 * Mirror image of the left bracket, with the same formulas, guide equations and view box. The x
 * coordinates are flipped, so the straight side lies at x = 21600 and the curved ends reach back
 * to x = 0. The adjustment handle is anchored at bottomRight instead of topLeft.
 */
package com.priredex.export.birt23x;

/**
 * <p>Preset shape 'right-bracket'.
 * </p>
 */
final class RightBracketShape implements ShapeGeometry {

    @Override
    public String getVmlPath() {
        StringBuilder builder = new StringBuilder();
        builder.append("m,qx21600@0l21600@1qy,21600e");
        return builder.toString();
    }

    @Override
    public String getPath() {
        StringBuilder builder = new StringBuilder();
        builder.append("M 0 0 C ");
        builder.append("10800 0 ");
        // The upper curve ends at guide ?f1, which is top+$0, and the line then runs down to ?f2,
        // which is bottom-$0, before the lower curve starts.
        builder.append("21600 ?f3 ");
        builder.append("21600 ?f1 ");
        builder.append("L 21600 ?f2 ");
        builder.append("C 21600 ?f4 ");
        builder.append("10800 21600 ");
        builder.append("0 21600 N");
        return builder.toString();
    }

    @Override
    public String getPresetName() {
        return "right-bracket";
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

        // With #0 = 2700: @1 = 18900, @2 = 2700 * 9598 / 32768, about 791, and @3 is about 20809.
        // The text box then spans y from about 791 to 20809.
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
        // "$0 /2" halves the adjustment: $0 = 2700 gives ?f0 = 1350, ?f3 = top+1350 and ?f4 =
        // bottom-1350.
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
        // The right text edge stops at 15274, keeping text clear of the bracket drawn along the
        // right side. That figure is 21600 minus the 6326 left inset used by the left bracket.
        return "0,@2,15274,@3";
    }

    @Override
    public ConnectionSite[] getAdjustHandles() {
        ConnectionSite[] films = null;
        films = new ConnectionSite[]{
                new ConnectionSite("bottomRight,#0", null, "10800")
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
                new ConnectionSite("right $0", null, "10800")
        };
        return films;
    }
}
