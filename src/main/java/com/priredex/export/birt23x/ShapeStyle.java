/*
 * Each constant carries two spellings of the same text flow: a DrawingML vert value and a VML
 * style string. valueFor picks one by export format and rejects OpenDocument formats with an
 * IllegalStateException.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * Text flow of a text box: horizontal, or turned a quarter (VERTICAL) or three quarters
 * (VERTICAL_270).
 */
enum ShapeStyle {

	DEFAULT("horz", "layout-flow:horizontal"),
	VERTICAL("vert", "layout-flow:vertical"),
	/**
	 * VERTICAL_270's VML string sets two style properties, separated by a semicolon as in CSS.
	 */
	VERTICAL_270("vert270", "layout-flow:vertical;mso-layout-flow-alt:bottom-to-top");

	private final String drawingValue;
	private final String vmlValue;

	private ShapeStyle(String drawing, String vml) {
		this.drawingValue = drawing;
		this.vmlValue = vml;
	}

	/**
	 * DOCX takes the VML text box style, the other OOXML formats the DrawingML value.
	 */
	String valueFor(ExportFormat format) {
		if (ExportFormat.isOpenDocument(format)) {
			throw new IllegalStateException("Type " + format + " is not supported here.");
		}
		// For example, VERTICAL gives "layout-flow:vertical" for DOCX and "vert" for any other
		// non-OpenDocument format.
		return format == ExportFormat.DOCX ? vmlValue : drawingValue;
	}
}
