package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/** Definition of an image mirror [OOXML only] */
enum TextureMirror {

	NONE("none"), HORIZONTAL("x"), VERTICAL("y"), BOTH("xy");

	private final String axis;

	private TextureMirror(String axis) {
		this.axis = axis;
	}

	/**
	 * returns the supported property name of this enum
	 */
	String valueFor(ExportFormat exportType) {
		// Only OOXML formats are accepted; any other format throws.
		if (ExportFormat.isOoxml(exportType)) {
			return axis;
		} else {
			throw new IllegalStateException("TextureMirrorType not supported in " + exportType);
		}
	}
}
