/*
 * Adds worksheet relationships to the workbook relationships part for each sheet beyond the first,
 * which the template already holds. prepare sets the part name to /xl/_rels/workbook.xml.rels;
 * write appends one Relationship element per extra sheet under the document's Relationships
 * element, each with an id from RelationshipIdGenerator, the worksheet relationship type and a
 * target of worksheets/sheetN.xml.
 */
package com.priredex.export.birt23x;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class WorksheetRelationsWriter extends PartWriterBase implements DocumentPart {

	private static final String WORKSHEET_RELATIONSHIP_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";

	WorksheetRelationsWriter(ZipPackageSession session) {
		super(session);
	}

	@Override
	public void write(DocumentExporter export) {

		List<Sheet> columns = export.getSheets();
		// With a single sheet nothing is added and the Relationships element is not even looked
		// up.
		if (columns.size() > 1) {
			Node relPart = XmlUtil.findDescendant(xmlDocument, "Relationships");

			// the first sheet is already part of the template
			for (int i = 2; i < columns.size() + 1; i++) {
				Element rel = xmlDocument.createElement("Relationship");
				rel.setAttribute("Id", RelationshipIdGenerator.getInstance().getRelationshipId(i));
				rel.setAttribute("Type", WORKSHEET_RELATIONSHIP_TYPE);
				rel.setAttribute("Target", "worksheets/sheet" + i + ".xml");
				relPart.appendChild(rel);
			}
		}
	}

	@Override
	public void prepare(DocumentExporter export) {
		partName = "/xl/_rels/workbook.xml.rels";
	}
}
