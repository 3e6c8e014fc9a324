/*
 * Supplies the fixed outline of a slanted data flowchart shape in VML and enhanced-path form, with
 * text confined to x 4321..17204.
 */
package com.priredex.export.birt23x;

final class DataShape extends PresetShape {
	@Override
	public String getVmlPath() {
		return "m4321,l21600,,17204,21600,,21600xe";
	}

	@Override
	public String getEnhancedPath() {
		return "M 4230 0 L 21600 0 17370 21600 0 21600 4230 0 Z N";
	}

	@Override
	public String getShapeName() {
		return "flowchart-data";
	}

	@Override
	public String getTextAreas() {
		return "4321,0,17204,21600";
	}

}
