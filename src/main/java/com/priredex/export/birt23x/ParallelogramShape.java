/*
 * Geometry of a parallelogram whose top-left corner is pushed right by one adjust value, in a
 * 21600 by 21600 box, in VML and enhanced-path form.
 */
package com.priredex.export.birt23x;

final class ParallelogramShape implements ShapeGeometry {

	@Override
	public String getVmlPath() {
		// For #0=5400, the outline runs from (5400,0) down to (0,21600), across to (16200,21600),
		// up to (21600,0) and back.
		return "m@0,l,21600@1,21600,21600,xe";
	}

	@Override
	public String getEnhancedPath() {
		return "M ?f0 0 L 21600 0 ?f1 21600 0 21600 Z N";
	}

	@Override
	public String[] getVmlFormulas() {
		// @0 is the adjust value and @1 is width minus it. The last two entries use "if @10",
		// where @10 is #0 minus half the width, to pick between @8 and 0 or between @7 and height.
		return new String[] { "val #0", "sum width 0 #0", "prod #0 1 2", "sum width 0 @2", "mid #0 width", "mid @1 0",
				"prod height width #0", "prod @6 1 2", "sum height 0 @7", "prod width 1 2", "sum #0 0 @9", "if @10 @8 0",
				"if @10 @7 height" };
	}

	@Override
	public ConnectionSite[] getVmlHandles() {
		return new ConnectionSite[] { new ConnectionSite("#0,topLeft", "21600", null) };
	}

	@Override
	public String[] getEquations() {
		// ?fN is the N-th entry of this array, so inserting or removing one shifts every later
		// reference.
		return new String[] { "$0", "21600-$0", "$0 *10/24", "?f2 +1750", "21600-?f3", "?f0 /2", "10800+?f5", "?f0 -10800",
				"if(?f7 ,?f13 ,0)", "10800-?f5", "if(?f7 ,?f12 ,21600)", "21600-?f5", "21600*10800/?f0", "21600-?f12" };
	}

	@Override
	public ConnectionSite[] getHandles() {
		// The handle slides along the top edge across the full 0..21600 range.
		return new ConnectionSite[] { new ConnectionSite("$0 top", "21600", null) };
	}

	@Override
	public String getShapeName() {
		return "parallelogram";
	}

	@Override
	public String getTextAreas() {
		return "1800,1800,19800,19800;8100,8100,13500,13500;10800,10800,10800,10800";
	}

	@Override
	public String getViewBox() {
		return "0 0 21600 21600";
	}

}
