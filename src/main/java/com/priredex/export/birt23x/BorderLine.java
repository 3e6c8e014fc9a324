/*
 * Mutable outline settings; a new instance is a solid black line one point wide until its setters
 * change it.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.DashStyle;

import java.awt.Color;

/**
 * Outline of a shape or a line: style, colour and width in points.
 */
final class BorderLine {

	private DashStyle style = DashStyle.SOLID;
	private Color color = Color.BLACK;
	private float width = 1f;

	public DashStyle getStyle() {
		return style;
	}

	public void setStyle(DashStyle style) {
		this.style = style;
	}

	public Color getColor() {
		return color;
	}

	/**
	 * A null colour keeps the current one.
	 */
	public void setColor(Color color) {
		if (color != null) {
			this.color = color;
		}
	}

	public float getWidth() {
		return width;
	}

	/**
	 * Stored as given with no range check, so zero or negative widths pass through.
	 */
	public void setWidth(float width) {
		this.width = width;
	}
}
