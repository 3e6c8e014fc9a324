/*
 * Fixed outline of a stored-data flowchart shape with curved left and right sides. VML uses Bezier
 * curves for them and the enhanced path uses quarter-ellipse steps, with text confined to x
 * 3600..17997.
 */
package com.priredex.export.birt23x;

final class StoredDataShape extends PresetShape {
	@Override
	public String getVmlPath() {
		return "m3600,21597c2662,21202,1837,20075,1087,18440,487,16240,75,13590,,10770,75,8007,487,5412,1087,3045,1837,1465,2662,337,3600,l21597,v-937,337,-1687,1465,-2512,3045c18485,5412,18072,8007,17997,10770v75,2820,488,5470,1088,7670c19910,20075,20660,21202,21597,21597xe";
	}

	@Override
	public String getEnhancedPath() {
		return "M 3600 21600 X 0 10800 3600 0 L 21600 0 X 18000 10800 21600 21600 Z N";
	}

	@Override
	public String getShapeName() {
		return "flowchart-stored-data";
	}

	@Override
	public String getTextAreas() {
		return "3600,0,17997,21600";
	}
}
