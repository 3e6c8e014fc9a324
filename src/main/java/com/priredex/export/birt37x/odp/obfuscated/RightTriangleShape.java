/*
 * Fixed geometry for the right-triangle preset: VML and drawing paths on a 21600-unit grid, plus
 * the rectangle that holds its text.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class RightTriangleShape extends PresetShape2 {

	@Override
	public String getVmlPath() {
		return "m,l,21600r21600,xe";
	}

	@Override
	public String getPath() {
		return "M 0 0 L 21600 21600 0 21600 0 0 Z N";
	}

	@Override
	public String getTypeName() {
		return "right-triangle";
	}

	@Override
	public String getTextRect() {
		return "1800,12600,12600,19800";
	}
}
