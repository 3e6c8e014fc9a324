/*
 * Per-sheet writer for a worksheet drawing's relationships part. visitFrame names the part from
 * the sheet's number, and visitGroup appends one image relationship for each picture element on
 * that sheet; other shapes add nothing. Ids are "rId" plus the picture's sequence id, and targets
 * use Formats.imageFileName, so the drawing and the media files must be named from the same id.
 * The document-type pass and the final pass do nothing.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Relates each picture of a sheet's drawing to its media file, under the id PictureWriter embeds
 * it with ("rId" and the picture's id).
 */
final class DrawingImageRelsWriter extends PartWriterBase implements PartWriter {

	private static final String IMAGE_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";

	DrawingImageRelsWriter(ZipPackageSession session) {
		super(session);
	}

	@Override
	public void visitNode(DocumentType node) {
	}

	@Override
	public void visitFrame(Sheet sheet) {
		// Sheet 2 gives /xl/drawings/_rels/drawing2.xml.rels, matching the drawing2 override that
		// FormatPartWriter adds for that sheet.
		partName = "/xl/drawings/_rels/drawing" + sheet.getIndex() + ".xml.rels";
	}

	@Override
	public void visitGroup(Sheet sheet) {
		Node relationships = XmlUtil.findDescendant(xmlDocument, "Relationships");
		for (LayoutElement element : sheet.getCells()) {
			if (element.getType() == ShapeType.PICTURE) {
				Element relationship = xmlDocument.createElement("Relationship");
				relationship.setAttribute("Id", "rId" + element.getSequenceId());
				relationship.setAttribute("Type", IMAGE_TYPE);
				// A PNG picture with id 7 links to ../media/image7.png.
				relationship.setAttribute("Target", "../media/" + Formats.imageFileName((PictureShape) element));
				relationships.appendChild(relationship);
			}
		}
	}

	@Override
	public void visitTextBox(DocumentExporter exporter) {
	}
}
