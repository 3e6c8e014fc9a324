/*
 * Base for per-sheet relationship writers. The subclass picks the part for a sheet, and visitGroup
 * appends an image relationship for every picture element on it, with id "rId" plus the picture's
 * sequence id and a target under ../media/ named by Formats.imageFileName. Non-picture elements
 * add nothing, and the document-type pass is ignored.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Adds to the relationships part of each sheet one relationship per picture on it, with the id
 * the picture refers to. Subclasses name the part of a sheet.
 */
abstract class FormatRelationshipsWriter extends PartWriterBase implements PartWriter {

	private static final String IMAGE_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";

	/**
	 * The picture relationships are the same in every format.
	 */
	FormatRelationshipsWriter(ZipPackageSession session, ExportFormat format) {
		super(session);
	}

	@Override
	public void visitNode(DocumentType type) {
		// the part is the same for every document type
	}

	/**
	 * Media live beside the sheets' folder, so targets start with "../media/".
	 */
	@Override
	public void visitGroup(Sheet sheet) {
		Node relationships = XmlUtil.findDescendant(xmlDocument, "Relationships");
		for (LayoutElement element : sheet.getCells()) {
			if (element.getType() == ShapeType.PICTURE) {
				PictureShape picture = (PictureShape) element;
				Element relationship = xmlDocument.createElement("Relationship");
				// A JPG picture with sequence id 3 gets id rId3 and target ../media/image3.jpg.
				relationship.setAttribute("Id", "rId" + picture.getSequenceId());
				relationship.setAttribute("Type", IMAGE_TYPE);
				relationship.setAttribute("Target", "../media/" + Formats.imageFileName(picture));
				relationships.appendChild(relationship);
			}
		}
	}
}
