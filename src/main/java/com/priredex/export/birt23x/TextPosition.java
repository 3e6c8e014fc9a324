/*
 * Vertical text positions, each with the percentage offset that the OpenDocument style writer
 * emits and an OOXML name. NORMAL has offset 0 and no name.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/** representation of a text position in docx */
enum TextPosition {
	SUPERSCRIPT(30, "superscript"), SUBSCRIPT(-25, "subscript"), NORMAL(0, null);

	private final int offset;

	/**
	 * Returns the name only for DOCX and XLSX, and any other format throws
	 * IllegalArgumentException. NORMAL yields null.
	 */
	String valueFor(ExportFormat exportType) {

		if (exportType != ExportFormat.DOCX && exportType != ExportFormat.XLSX) {
			throw new IllegalArgumentException("Export type " + exportType + " is not supported here.");
		}
		return value;
	}

	private final String value;

	private TextPosition(int offset, String value) {
		this.offset = offset;
		this.value = value;
	}

	int getOffset() {
		return offset;
	}
}
