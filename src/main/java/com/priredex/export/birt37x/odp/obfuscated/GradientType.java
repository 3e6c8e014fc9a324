/*
 * Lists the gradient shapes, each with a short name, a DOCX name and an ODF name; NULL has none of
 * them.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public enum GradientType {
	
	/** The type of the DOM model's no-gradient marker (Gradient.NONE): it has no names. */
	NULL (null, null, null),
	LINEAR ("lin", "gradient", "linear"),
	RADIAL ("circle", "gradientCenter", "radial"),
	RECTANGULAR ("rect", "gradientRadial", "square");
	
	private final String shortName;
	private final String docxName; 
	private final String odfName;

	private GradientType(final String short_name, final String docx, final String odf) {
		this.shortName = short_name;
		this.docxName = docx;
		this.odfName = odf;
	}
	
	/**
	 * OOXML formats use docxName for DOCX and shortName otherwise, and OpenDocument formats use
	 * odfName; e.g. RADIAL gives "gradientCenter" for DOCX, "circle" for PPTX and "radial" for
	 * ODP, while NULL gives null for every format.
	 */
	public final String getName(final ExportFormat fmt) {
		return ExportFormat.isOoxml(fmt) ? (fmt == ExportFormat.DOCX ? docxName : shortName) 
										 : odfName;
	}
	
}
