/*
 * Lists six output formats and splits them into two families: ODS, ODT and ODP are OpenDocument,
 * and every other format counts as OOXML.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public enum ExportFormat {
	
	PPTX, ODP, DOCX, ODT, XLSX, ODS;
	
	public static boolean isOpenDocument(final ExportFormat format) {
		switch (format) {
		case ODS:
		case ODT:
		case ODP:
			return true;
		
		default:
			return false;
		}
	}
	
	public static boolean isOoxml(final ExportFormat format) {
		return !isOpenDocument(format);
	}
	
}
