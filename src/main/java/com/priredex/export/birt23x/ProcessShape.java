/*
 * Fixed outline of a plain rectangle process flowchart shape covering the whole 21600 box, with
 * text allowed over the full area.
 */
package com.priredex.export.birt23x;

final class ProcessShape extends PresetShape {
	@Override
	public String getVmlPath() {
		return "m,l,21600r21600,l21600,xe";
	}

	@Override
	public String getEnhancedPath() {
		return "M 0 0 L 21600 0 21600 21600 0 21600 0 0 Z N";
	}

	@Override
	public String getShapeName() {
		return "flowchart-process";
	}

	@Override
	public String getTextAreas() {
		return "0,0,21600,21600";
	}

}
