/*
 * Geometry of the paper preset in a 21600-square view box. The path's ?fN references and the text
 * rectangle's @13 bottom use the numbered formula results. Those results are chained sum and prod
 * steps starting from adjust value #0. One adjust handle and one path handle expose that value,
 * and getVmlPath gives an outline in VML path syntax.
 */
package com.priredex.export.birt23x;

final class PaperShape implements ShapeGeometry {

	@Override
	public String getPath() {
		return "M 0 0 L 21600 0 21600 ?f0 ?f0 21600 0 21600 Z N M ?f0 21600 L ?f3 ?f0 " +
			    "C ?f8 ?f9 ?f10 ?f11 21600 ?f0 Z N";
	}

	@Override
	public String getPresetName() {
		return "paper";
	}

	@Override
	public String getTextRect() {
		return "0,0,21600,@13";
	}

	@Override
	public String getViewBox() {
		return "0 0 21600 21600";
	}

	@Override
	public String[] getFormulas() {
		return new String[] {"val #0", "sum 21600 0 @0", "prod @1 8481 32768",
		    "sum @2 @0 0", "prod @1 1117 32768", "sum @4 @0 0",
		    "prod @1 11764 32768", "sum @6 @0 0", "prod @1 6144 32768",
		    "sum @8 @0 0", "prod @1 20480 32768", "sum @10 @0 0",
		    "prod @1 6144 32768", "sum @12 @0 0"};
	}

	@Override
	public String[] getGuideValues() {
		return new String[] {"$0", "21600-?f0", "?f1 *8000/10800", "21600-?f2",
		    "?f1 /2", "?f1 /4", "?f1 /7", "?f1 /16", "?f3 +?f5", "?f0 +?f6",
		    "21600-?f4", "?f0 +?f7"};
	}

	@Override
	public ConnectionSite[] getAdjustHandles() {
		return new ConnectionSite[] {
		    new ConnectionSite("#0,bottomRight", "10800", "21600", null, null)};
	}

	@Override
	public ConnectionSite[] getPathHandles() {
		return new ConnectionSite[] {
		    new ConnectionSite("$0 bottom", "10800", "21600", null, null)};
	}

	@Override
	public String getVmlPath() {
		return "m,l,21600@0,21600,21600@0,21600,xem@0,21600nfl@3@5c@7@9@11@13,21600@0e";
	}
}
