/*
 * Adds an entry to the workbook part's sheets element for every sheet after the first, once
 * prepare has named the part.
 */
package com.priredex.export.birt23x;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Lists the sheets in xl/workbook.xml: the template names the first one, the others are added
 * with the relationship ids WorksheetRelationsWriter gives them.
 */
final class WorkbookPartWriter extends PartWriterBase implements DocumentPart {

	WorkbookPartWriter(ZipPackageSession session) {
		super(session);
	}

	@Override
	public void prepare(DocumentExporter exporter) {
		partName = "/xl/workbook.xml";
	}

	@Override
	public void write(DocumentExporter exporter) {
		Node sheets = XmlUtil.findDescendant(xmlDocument, "sheets");
		List<Sheet> columns = exporter.getSheets();
		// Starts at 2 because the template already lists sheet 1; with 3 sheets this adds Sheet2
		// and Sheet3 with sheetId 2 and 3, with one sheet nothing.
		for (int i = 2; i <= columns.size(); i++) {
			Element sheet = xmlDocument.createElement("sheet");
			sheet.setAttribute("name", "Sheet" + i);
			sheet.setAttribute("sheetId", String.valueOf(i));
			sheet.setAttribute("r:id", RelationshipIdGenerator.getInstance().getRelationshipId(i));
			sheets.appendChild(sheet);
		}
	}
}
