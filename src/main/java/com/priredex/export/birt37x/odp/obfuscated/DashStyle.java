/*
 * Maps each dash style to the keyword each export format uses. One column serves XLSX and PPTX
 * drawings, one DOCX, one every OpenDocument format and one XLSX cell borders. A null entry, as
 * for NO_LINE and SOLID in some columns, is returned as null.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public enum DashStyle {

	NO_LINE(null, null, "none", null),
	SOLID(null, null, "solid", "thin"),
	DASH("dash", "dash", "Fine_20_Dashed", "hair"),
	DOT("sysDot", "1 1", "Fine_20_Dotted", "dotted"),
	DASH_DOT("dashDot", "dashDot", "Ultrafine_20_2_20_Dots_20_3_20_Dashes", "dashDot"),
	LONG_DASH("lgDash", "longDash", "Fine_20_Dashed", "mediumDashed"),
	LONG_DASH_DOT("lgDashDot", "longDashDot", "_32__20_Dots_20_1_20_Dash", "mediumDashDot"),
	LONG_DASH_DOT_DOT("lgDashDotDot", "longDashDotDot", "_32__20_Dots_20_1_20_Dash", "mediumDashDotDot");

	private final String spreadsheetStyle;
	private final String wordStyle;
	private final String odfStyle;
	private final String cellBorderStyle;

	DashStyle(String forSpreadsheetStyle, String forWordStyle, String forODFStyle, String forCellBorderStyle) {
		spreadsheetStyle = forSpreadsheetStyle;
		wordStyle = forWordStyle;
		odfStyle = forODFStyle;
		cellBorderStyle = forCellBorderStyle;
	}

	/**
	 * OpenDocument is tested first, so the switch sees only the remaining formats; DOT gives
	 * "sysDot" for PPTX and "1 1" for DOCX, and any other format throws IllegalStateException.
	 */
	public final String forFormat(ExportFormat format) {
		if (ExportFormat.isOpenDocument(format)) {
			return odfStyle;
		}
		switch (format) {
			case XLSX:
			case PPTX:
				return spreadsheetStyle;
			case DOCX:
				return wordStyle;
			default:
				throw new IllegalStateException("Type " + format + " is not supported here.");
		}
	}

	public final String forCellBorder(ExportFormat format) {

		// Only XLSX has cell border names: DASH gives "hair" and NO_LINE gives null; every other
		// format throws.
		if (format == ExportFormat.XLSX) {
			return cellBorderStyle;
		}
		throw new IllegalStateException("Type " + format + " is not supported toStringCellBorder.");
	}
}
