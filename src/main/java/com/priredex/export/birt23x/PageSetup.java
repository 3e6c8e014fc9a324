/*
 * Converts a PaperSize to points once, at construction, and keeps the result in a Dimension that
 * setSize may later overwrite. A resolution is kept alongside it and defaults to 96 dots per inch.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.UnitConverter;

import java.awt.Dimension;

/**
 * Size of the document's pages in points, from a paper size or set directly.
 */
final class PageSetup {

	private final Dimension size = new Dimension();
	/**
	 * Dots per inch for pixel based content, such as spreadsheet column widths.
	 */
	private short resolution = 96;

	/**
	 * The A series of paper sizes is given in centimetres, the others in inches; CUSTOM has no size
	 * until setSize.
	 */
	PageSetup(PaperSize paper) {
		// The pattern needs A followed by exactly one digit, so A4 converts from centimetres,
		// while CUSTOM and every other name is read in inches.
		boolean metric = paper.name().matches("A\\d");
		double width = metric ? UnitConverter.cmToPoints(paper.getWidth()) : UnitConverter.inchToPoints(paper.getWidth());
		double height = metric ? UnitConverter.cmToPoints(paper.getHeight()) : UnitConverter.inchToPoints(paper.getHeight());
		size.setSize(width, height);
	}

	/**
	 * Width and height in points; Dimension rounds them up to whole points.
	 */
	void setSize(float width, float height) {
		size.setSize(width, height);
	}

	Dimension getPageSize() {
		// The same Dimension object is returned on every call, so a later setSize also changes the
		// value held by earlier callers.
		return size;
	}

	short getResolution() {
		return resolution;
	}

	void setResolution(short resolution) {
		this.resolution = resolution;
	}
}
