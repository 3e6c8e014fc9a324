/*
 * writeSheet runs once per sheet against the ODS content document; tables of later sheets follow
 * one another in call order. Each is named Sheet plus the sheet index, gets one graphic style and
 * shape per layout element, and is then handed to TableXmlWriter for columns and rows.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the sheets of a document as the tables of an ODS content part: the first sheet fills the
 * template's table, each other sheet appends a table of its own. A table holds the sheet's shapes,
 * then its columns and rows.
 */
final class SheetContentWriter {

	private final Document document;
	private final DocumentExporter exporter;
	private final TableXmlWriter tableWriter;
	private final OdfShapeWriter shapeWriter;
	private final GraphicStyleWriter graphicStyles;

	SheetContentWriter(Document document, DocumentExporter exporter) {
		this.document = document;
		this.exporter = exporter;
		this.tableWriter = new TableXmlWriter(document);
		this.shapeWriter = new OdfShapeWriter(document, ExportFormat.ODS);
		this.graphicStyles = new GraphicStyleWriter(document, ExportFormat.ODS);
	}

	void writeSheet(Sheet sheet) {
		Node spreadsheet = XmlUtil.findDescendant(document, "office:spreadsheet");
		Element table;
		// The template must already hold a table under office:spreadsheet; identity with the
		// exporter's first sheet decides that this table is reused rather than a new one appended.
		if (sheet == exporter.getFirstSheet()) {
			table = (Element) XmlUtil.findNode(spreadsheet, "table:table");
		} else {
			table = document.createElement("table:table");
			spreadsheet.appendChild(table);
		}
		table.setAttribute("table:name", "Sheet" + sheet.getIndex());

		// An empty sheet gets no table:shapes; shapes are added before writeTable so they precede
		// columns and rows, as the ODF table content order requires.
		if (!sheet.getCells().isEmpty()) {
			Element shapes = document.createElement("table:shapes");
			table.appendChild(shapes);
			for (LayoutElement element : sheet.getCells()) {
				graphicStyles.writeGraphicStyles(element);
				shapeWriter.writeShape(element, shapes);
			}
		}
		tableWriter.writeTable(exporter, sheet, sheet.getStyle(), table, null);
	}
}
