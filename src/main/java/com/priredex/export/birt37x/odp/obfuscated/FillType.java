/*
 * Names the four fill kinds, each with an OOXML and an ODF attribute value; only TEXTURE differs,
 * using "texture" for OOXML and "bitmap" for ODF.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public enum FillType {
	
	NO_FILL ("none", "none"),
	SOLID ("solid", "solid"),
	GRADIENT ("gradient", "gradient"),
	TEXTURE ("texture", "bitmap");
	
	private final String ooxmlValue;
	private final String odfValue;

	private FillType(final String ooxml, final String odf) {
		this.ooxmlValue = ooxml;
		this.odfValue = odf;
	}
	
	public final String getValue(final ExportFormat format) {
		// OpenDocument formats get the ODF value and all other formats the OOXML one.
		return ExportFormat.isOpenDocument(format) ? odfValue : ooxmlValue;
	}
	
}
