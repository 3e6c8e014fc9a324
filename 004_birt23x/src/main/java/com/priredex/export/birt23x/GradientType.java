package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * Gives one name per output: a short OOXML name, a DOCX VML name and an ODF name. NULL is the type
 * of the no-gradient marker and has no names.
 */
enum GradientType {

	NULL(null, null, null),
	LINEAR("lin", "gradient", "linear"),
	RADIAL("circle", "gradientCenter", "radial"),
	RECTANGULAR("rect", "gradientRadial", "square");

	private final String shortName;
	private final String docxName;
	private final String odfName;

	private GradientType(final String shortName, final String docx, final String odf) {
		this.shortName = shortName;
		this.docxName = docx;
		this.odfName = odf;
	}

	final String nameFor(final ExportFormat fmt) {
		// DOCX takes the VML name, other OOXML formats take the short name, and OpenDocument
		// formats take the ODF name.
		return ExportFormat.isOoxml(fmt) ? (fmt == ExportFormat.DOCX ? docxName : shortName)
										 : odfName;
	}
}
