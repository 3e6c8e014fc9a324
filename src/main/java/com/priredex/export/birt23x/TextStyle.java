/*
 * Holds the font settings of one text run. The family is set only at construction. Size, colour,
 * bold, italic and underline can be changed later through setters. The position keeps its initial
 * value. The defaults are size 10, black, not bold, not italic, not underlined and normal
 * position.
 */
package com.priredex.export.birt23x;

import java.awt.Color;

/**
 * Font of a text run: family, size in points, colour, weight and the other character attributes.
 */
final class TextStyle {

	private String family;
	private short size = 10;
	private Color color = Color.BLACK;
	private boolean bold;
	private boolean italic;
	private boolean underline;
	private TextPosition position = TextPosition.NORMAL;

	TextStyle(String family) {
		this.family = family;
	}

	TextStyle(String family, short size) {
		// Chains to the one-argument constructor first, so the size given here replaces the
		// default of 10.
		this(family);
		this.size = size;
	}

	public String getFamily() {
		return family;
	}

	public short getSize() {
		return size;
	}

	public void setSize(short size) {
		this.size = size;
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

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean isUnderline() {
		return underline;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	public TextPosition getPosition() {
		return position;
	}
}
