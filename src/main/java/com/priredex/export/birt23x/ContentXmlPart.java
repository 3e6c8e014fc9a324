/*
 * Writes the spreadsheet body as the part named content.xml. prepare sets the part name, and write
 * sends the sheets through one SheetContentWriter bound to xmlDocument and the exporter.
 */
package com.priredex.export.birt23x;

import java.util.List;

/**
 * An openOffice spreadsheet is exported in a single module named <code>content.xml</code>.
 */
final class ContentXmlPart extends PartWriterBase implements DocumentPart {

	private SheetContentWriter contentWriter;

	ContentXmlPart(ZipPackageSession session) {
		super(session);
	}

	@Override
	public void write(DocumentExporter exporter) {
		this.contentWriter = new SheetContentWriter(xmlDocument, exporter);
		List<Sheet> sheets = exporter.getSheets();
		// Sheets from index 1 onward are written first, and the exporter's first sheet is written
		// last.
		for (int i = 1; i < sheets.size(); i++) {
			Sheet sheet = sheets.get(i);
			contentWriter.writeSheet(sheet);
		}
		contentWriter.writeSheet(exporter.getFirstSheet());
	}

	@Override
	public void prepare(DocumentExporter exporter) {
		partName = "content.xml";
	}
}
