/*
 * Geometry of an octagon whose corner cut is set by one adjust value, in a 21600 by 21600 box, in
 * VML and enhanced-path form.
 */
package com.priredex.export.birt23x;

final class OctagonShape implements ShapeGeometry {

	@Override
	public String getVmlPath() {
		return "m@0,l0@0,0@2@0,21600@1,21600,21600@2,21600@0@1,xe";
	}

	@Override
	public String getEnhancedPath() {
		return "M ?f0 0 L ?f2 0 21600 ?f1 21600 ?f3 ?f2 21600 ?f0 21600 0 ?f3 0 ?f1 Z N";
	}

	@Override
	public String[] getVmlFormulas() {
		// @0 is the cut, and @1 and @2 are width and height minus that cut. For #0=5000 and width
		// 21600, the top edge runs from 5000 to 16600.
		return new String[] { "val #0", "sum width 0 #0", "sum height 0 #0", "prod @0 2929 10000", "sum width 0 @3",
				"sum height 0 @3", "val width", "val height", "prod width 1 2", "prod height 1 2" };
	}

	@Override
	public String[] getEquations() {
		// ?f0 to ?f3 inset each side by $0; ?f5 to ?f8 inset by half of $0, taken from ?f4.
		return new String[] { "left+$0", "top+$0", "right-$0", "bottom-$0", "$0 /2", "left+?f4", "top+?f4", "right-?f4",
				"bottom-?f4" };
	}

	@Override
	public ConnectionSite[] getVmlHandles() {
		// The handle moves only horizontally along the top edge, in the range 0..10800, since no
		// vertical range is given.
		return new ConnectionSite[] { new ConnectionSite("#0,topLeft", "10800", null) };
	}

	@Override
	public ConnectionSite[] getHandles() {
		return new ConnectionSite[] { new ConnectionSite("$0 top", "10800", null) };
	}

	@Override
	public String getShapeName() {
		return "octagon";
	}

	@Override
	public String getTextAreas() {
		// Three text rectangles separated by semicolons, each a further 2700 units in from every
		// side.
		return "0,0,21600,21600;2700,2700,18900,18900;5400,5400,16200,16200";
	}

	@Override
	public String getViewBox() {
		return "0 0 21600 21600";
	}

}
