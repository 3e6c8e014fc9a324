/*
 * Fixed geometry for the flowchart manual-operation preset: VML and drawing paths on a 21600-unit
 * grid, plus the text rectangle inside it.
 */
package com.priredex.export.birt23x;

final class ManualOperationShape extends PresetShape {

	@Override
	public String getVmlPath() {
		return "m,l21600,,17240,21600r-12880,xe";
	}

	@Override
	public String getPath() {
		return "M 0 0 L 21600 0 17250 21600 4350 21600 0 0 Z N";
	}

	@Override
	public String getPresetName() {
		return "flowchart-manual-operation";
	}

	@Override
	public String getTextRect() {
		return "4321,0,17204,21600";
	}
}
