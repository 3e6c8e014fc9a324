/*
 * Describes the preset moon shape entirely through constant strings: a VML path, a second path
 * that refers to guides by ?f index, the VML formula list and the guide list those references
 * point into, one adjust handle, one path handle, a text rectangle and a 21600 by 21600 view box.
 * Each method builds a fresh array or returns a literal, so callers can change the arrays they
 * receive without affecting later calls.
 */
package com.priredex.export.birt23x;

final class MoonShape implements ShapeGeometry{

	@Override
	public String getVmlPath() {
		return "m21600,qx,10800,21600,21600wa@0@10@6@11,21600,21600,21600,xe";
	}

	@Override
	public String getPath() {
		return "M 21600 0 C ?f3 ?f4 ?f0 5080 ?f0 10800 ?f0 16520 ?f3 ?f5 21600 21600 9740 21600 0 16730 0 10800 0 4870 9740 0 21600 0 Z N";
	}

	@Override
	public String[] getFormulas() {
		// The VML path and the text rectangle refer to these entries by zero-based position (@0,
		// @12 and so on), and later entries refer to earlier ones, so inserting or reordering
		// entries changes what every reference means.
		return new String[]{
				"val #0",
				"sum 21600 0 #0",
				"prod #0 #0 @1",
				"prod 21600 21600 @1",
				"prod @3 2 1",
				"sum @4 0 @2",
				"sum @5 0 #0",
				"prod @5 1 2",
				"sum @7 0 #0",
				"prod @8 1 2",
				"sum 10800 0 @9",
				"sum @9 10800 0",
				"prod #0 9598 32768",
				"sum 21600 0 @12",
				"ellipse @13 21600 10800",
				"sum 10800 0 @14",
				"sum @14 10800 0",
    		};
	}

	@Override
	public String[] getGuideValues() {
		// Entries refer to one another by position (?f1, ?f7 and so on), as does the path from
		// getPath, so the order must be kept.
		return new String[]{
    	        "$0",
    	        "21600-$0",
    	        "?f1 /2",
    	        "?f2 +$0",
    	        "$0 *1794/10000",
    	        "21600-?f4",
    	        "21600*21600",
    	        "7500*7500",
    	        "21600-$0",
    	        "sqrt(?f7*(1-(?f8*?f8/?f6)))",
    	        "10800-?f9",
    	        "10800+?f9",
    		};
	}

	@Override
	public ConnectionSite[] getAdjustHandles() {
    	// One handle, written with the #0 adjust reference used by the VML formulas.
    	return new ConnectionSite[]{
            	new ConnectionSite("#0,center", "0", "18900", null, null)
            };
	}

	@Override
	public ConnectionSite[] getPathHandles() {
    	// The same handle in the $0 form used by the guide values, with the same two numeric
    	// arguments as the adjust handle.
    	return new ConnectionSite[]{
            	new ConnectionSite("$0 10800", "0", "18900", null, null)
            };
	}

	@Override
	public String getPresetName() {
		return "moon";
	}

	@Override
	public String getTextRect() {
		// Four formula references in the same @-index form as the VML path, so they depend on the
		// order of getFormulas.
		return "@12,@15,@0,@16";
	}

	@Override
	public String getViewBox() {
		return "0 0 21600 21600";
	}
}
