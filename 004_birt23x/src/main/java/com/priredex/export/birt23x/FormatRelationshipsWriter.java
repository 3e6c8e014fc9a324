package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Adds to the relationships part of each sheet one relationship per picture, per texture fill and
 * per external link on it, with the ids the sheet's shapes refer to. Subclasses name the part of
 * a sheet.
 */
abstract class FormatRelationshipsWriter extends PartWriterBase implements PartWriter {

	private static final String RELATIONSHIP_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

	private final ExportFormat format;

	FormatRelationshipsWriter(ZipPackageSession session, ExportFormat format) {
		super(session);
		this.format = format;
	}

	@Override
	public void visitNode(DocumentType type) {
		// the part is the same for every document type
	}

	/**
	 * Media live beside the sheets' folder, so targets start with "../media/".
	 */
	@Override
	public void visitGroup(TableColumn2 sheet) {
		Node relationships = XmlUtil.findDescendant(xmlDocument, "Relationships");
		for (LayoutElement element : sheet.getCells()) {
			if (element.getType() == ShapeType.IMAGE) {
				PictureShape picture = (PictureShape) element;
				addRelationship(relationships, picture.getSequenceId(), "image", "../media/" + Formats.imageFileName(picture));
			}
			if (element.getFill().getFillType() == FillType.TEXTURE) {
				BackgroundImage texture = element.getFill().getTexture();
				addRelationship(relationships, texture.getResolution(), "image", "../media/" + Formats.imageFileNameOf(texture));
			}
			addLink(relationships, element.getAlignment());
			for (ParagraphStyle paragraph : element.getCellStyle().getParagraphs()) {
				for (TextRun run : paragraph.getRuns()) {
					addLink(relationships, run.getHyperlink());
				}
			}
		}
	}

	private void addLink(Node relationships, Hyperlink link) {
		if (ShapeWriter.isExternal(link)) {
			addRelationship(relationships, link.getId(), "hyperlink", link.getTarget(format)).setAttribute("TargetMode", "External");
		}
	}

	/**
	 * Equal textures share an id, and so one relationship.
	 */
	private Element addRelationship(Node relationships, int id, String type, String target) {
		Element relationship = (Element) XmlUtil.findChildNode(relationships, "Relationship", "Id", "rId" + id);
		if (relationship == null) {
			relationship = xmlDocument.createElement("Relationship");
			relationship.setAttribute("Id", "rId" + id);
			relationship.setAttribute("Type", RELATIONSHIP_TYPE + type);
			relationship.setAttribute("Target", target);
			relationships.appendChild(relationship);
		}
		return relationship;
	}
}
