package com.priredex.export.birt37x.odp.obfuscated;

public enum BaselineType {

	/**
	 * Raised text.
	 */
	SUPERSCRIPT(30, "superscript"),
	/**
	 * Lowered text.
	 */
	SUBSCRIPT(-25, "subscript"),
	/**
	 * Text on the baseline.
	 */
	NORMAL(0, "baseline");

	/**
	 * Offset is the ODF text-position percentage; value is the name used only for DOCX and XLSX.
	 */
	BaselineType(final int offset, final String value) {
		this.offset = offset;
		this.value = value;
	}

	public final int getOffset() {
		return this.offset;
	}

	/**
	 * Only DOCX and XLSX have a name for this setting; any other format, null included, throws.
	 */
	public final String getValue(final ExportFormat type) {
		if ( type != ExportFormat.DOCX && type != ExportFormat.XLSX ) {
			throw new IllegalArgumentException(
					"Export type " + type + " is not supported here.");
		}
		return this.value;
	}

	/** Text-position value percentage specified in ODF standard. */
	private final int offset;
	/** Name of the baseline setting used for DOCX and XLSX. */
	private final String value;

}
