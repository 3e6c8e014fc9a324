/*
 * Geometry of a two-headed horizontal arrow in a 21600 by 21600 box, in both VML and enhanced-path
 * form, with one handle that moves two adjust values.
 */
package com.priredex.export.birt23x;

final class LeftRightArrowShape implements ShapeGeometry {

	@Override
	public String getVmlPath() {
		return "m,10800l@0,21600@0@3@2@3@2,21600,21600,10800@2,0@2@1@0@1@0,xe";
	}

	@Override
	public String getEnhancedPath() {
		return "M 0 10800 L ?f0 0 ?f0 ?f1 ?f2 ?f1 ?f2 0 21600 10800 ?f2 21600 ?f2 ?f3 ?f0 ?f3 ?f0 21600 Z N";
	}

	@Override
	public String[] getVmlFormulas() {
		// VML formula steps: "sum a b c" is a+b−c and "prod a b c" is a*b/c, and @n refers to the
		// n-th earlier result. For #0=#1=5400, @4 is 2700, @5 is 2700 and @6 is 18900.
		return new String[] { "val #0", "val #1", "sum 21600 0 #0", "sum 21600 0 #1", "prod #0 #1 10800", "sum #0 0 @4",
				"sum 21600 0 @5" };
	}

	@Override
	public ConnectionSite[] getVmlHandles() {
		return new ConnectionSite[] { new ConnectionSite("#0,#1", "10800", "10800") };
	}

	@Override
	public String[] getEquations() {
		return new String[] { "$0", "$1", "21600-$0", "21600-$1", "10800-$1", "$0 *?f4 /10800", "21600-?f5", "10800-$0",
				"$1 *?f7 /10800", "21600-?f8" };
	}

	@Override
	public ConnectionSite[] getHandles() {
		return new ConnectionSite[] { new ConnectionSite("$0 $1", "10800", "10800") };
	}

	@Override
	public String getShapeName() {
		return "left-right-arrow";
	}

	@Override
	public String getTextAreas() {
		// Uses @5, @1, @6 and @3, so with the values above the text box is 2700,5400,18900,16200.
		return "@5,@1,@6,@3";
	}

	@Override
	public String getViewBox() {
		return "0 0 21600 21600";
	}

}
