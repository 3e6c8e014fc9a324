/*
 * Describes the four-headed arrow preset: a VML path built on formulas @0 to @9, an enhanced path
 * built on guides ?f0 to ?f5, two text rectangles, and two adjustment handles and two path
 * handles. Three adjustments drive the geometry. The arrow tips are fixed at the midpoints of the
 * four sides of a 21600 by 21600 box.
 */
package com.priredex.export.birt23x;

/**
 * <p>Preset shape <b>quad arrow</b>.
 * </p>
 */
final class QuadArrowShape implements ShapeGeometry {

    @Override
    public String getVmlPath() {
        StringBuilder builder = new StringBuilder();
        builder.append("m10800,l@0@2@1@2@1@1@2@1@2@0,,10800@2@3@2@4@1@4@1@5");
        builder.append("@0@5,10800,21600@3@5@4@5@4@4@5@4@5@3,21600,10800@5@0");
        builder.append("@5@1@4@1@4@2@3@2xe");
        return builder.toString();
    }

    @Override
    public String getPath() {
        StringBuilder builder = new StringBuilder();
        // The path starts at the left tip (0,10800) and passes the tips at (10800,0),
        // (21600,10800) and (10800,21600) in turn before closing with Z.
        builder.append("M 0 10800 ");
        builder.append("L ?f0 ?f1 ");
        builder.append("?f0 ?f2 ");
        builder.append("?f2 ?f2 ");
        builder.append("?f2 ?f0 ");
        builder.append("?f1 ?f0 ");
        builder.append("10800 0 ");
        builder.append("?f3 ?f0 ");
        builder.append("?f4 ?f0 ");
        builder.append("?f4 ?f2 ");
        builder.append("?f5 ?f2 ");
        builder.append("?f5 ?f1 ");
        builder.append("21600 10800 ");
        builder.append("?f5 ?f3 ");
        builder.append("?f5 ?f4 ");
        builder.append("?f4 ?f4 ");
        builder.append("?f4 ?f5 ");
        builder.append("?f3 ?f5 ");
        builder.append("10800 21600 ");
        builder.append("?f1 ?f5 ");
        builder.append("?f2 ?f5 ");
        builder.append("?f2 ?f4 ");
        builder.append("?f0 ?f4 ");
        builder.append("?f0 ?f3 ");
        builder.append("Z N");
        return builder.toString();
    }

    @Override
    public String getPresetName() {
        return "quad-arrow";
    }

    @Override
    public String[] getFormulas() {
        StringBuilder builder0 = new StringBuilder();
        builder0.append("val #0");
        
        StringBuilder builder1 = new StringBuilder();
        builder1.append("val #1");
        
        StringBuilder builder2 = new StringBuilder();
        builder2.append("val #2");
        
        StringBuilder builder3 = new StringBuilder();
        builder3.append("sum 21600 0 #0");
        
        StringBuilder builder4 = new StringBuilder();
        builder4.append("sum 21600 0 #1");
        
        StringBuilder builder5 = new StringBuilder();
        builder5.append("sum 21600 0 #2");
        
        StringBuilder builder6 = new StringBuilder();
        builder6.append("sum #0 0 10800");
        
        StringBuilder builder7 = new StringBuilder();
        builder7.append("sum #1 0 10800");
        
        StringBuilder builder8 = new StringBuilder();
        builder8.append("prod @7 #2 @6");
        
        StringBuilder builder9 = new StringBuilder();
        builder9.append("sum 21600 0 @8");
        
        // Formulas @3 to @5 mirror the three adjustments across 21600, and @8 = @7 * #2 / @6. For
        // example, #0 = 5400, #1 = 8100 and #2 = 2700 give @6 = -5400 and @7 = -2700. Then @8 =
        // -2700 * 2700 / -5400 = 1350 and @9 = 21600 - 1350 = 20250.
        String[] formulas = null;
        formulas = new String[] {
            builder0.toString(),
            builder1.toString(),
            builder2.toString(),
            builder3.toString(),
            builder4.toString(),
            builder5.toString(),
            builder6.toString(),
            builder7.toString(),
            builder8.toString(),
            builder9.toString()
        };
        return formulas;
    }

    @Override
    public String[] getGuideValues() {
        // The guide order differs from the formulas: ?f0 is $2 and ?f1 is $0, while ?f3 to ?f5 are
        // 21600 minus $0, $1 and $2.
        String[] values = null;
        values = new String[] {
            "$2",
            "$0",
            "$1",
            "21600-$0",
            "21600-$1",
            "21600-$2"
        };
        return values;
    }

    @Override
    public String getTextRect() {
        // Two rectangles, the second with x and y swapped. With the example values above they are
        // 1350,8100,20250,13500 and 8100,1350,13500,20250, a horizontal and a vertical band
        // through the centre.
        return "@8,@1,@9,@4;@1,@8,@4,@9";
    }

    @Override
    public ConnectionSite[] getAdjustHandles() {
        ConnectionSite[] films = null;
        // Only two handles are listed for the three adjustments: the second one pairs #1 with #2.
        films = new ConnectionSite[] {
            new ConnectionSite("#0,topLeft", "@2", "@1", null, null),
            new ConnectionSite("#1,#2", "@0", "10800", "0", "@0")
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
        films = new ConnectionSite[] {
            new ConnectionSite("$1 $2", "$0", "10800", "0", "$0"),
            new ConnectionSite("$0 top", "$2", "$1", null, null)
        };
        return films;
    }

}
