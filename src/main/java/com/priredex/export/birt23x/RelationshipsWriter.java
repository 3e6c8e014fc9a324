/*
 * Fills word/_rels/document.xml.rels from the exporter's sheets. Each picture element adds an
 * image relationship keyed by its sequence id. Each external link in an element's text runs adds a
 * hyperlink relationship keyed by the link's id. Each texture gathered by a TextureCollector adds
 * one image relationship. These ids must match the rId references that the document part writes
 * for the same objects.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Adds to word/_rels/document.xml.rels one relationship per picture, per distinct fill texture
 * and per external text link, with the ids the document part refers to.
 */
final class RelationshipsWriter extends PartWriterBase implements DocumentPart {

	private static final String IMAGE_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
	private static final String HYPERLINK_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";

	RelationshipsWriter(ZipPackageSession session) {
		super(session);
	}

	@Override
	public void prepare(DocumentExporter exporter) {
		partName = "word/_rels/document.xml.rels";
	}

	@Override
	public void write(DocumentExporter exporter) {
		Node relationships = XmlUtil.findDescendant(xmlDocument, "Relationships");
		for (Sheet sheet : exporter.getSheets()) {
			for (LayoutElement element : sheet.getCells()) {
				if (element.getType() == ShapeType.PICTURE) {
					PictureShape picture = (PictureShape) element;
					// Relationship targets are resolved against the word folder, so "media/..."
					// points at word/media.
					addRelationship(relationships, picture.getSequenceId(), IMAGE_TYPE, "media/" + Formats.imageFileName(picture));
				}
				for (ParagraphStyle paragraph : element.getCellStyle().getParagraphs()) {
					for (TextRun run : paragraph.getRuns()) {
						Hyperlink link = run.getHyperlink();
						// isHyperlink is tested first, so runs without a link never reach
						// getTarget; internal links are bookmarks and get no relationship.
						if (run.isHyperlink() && link.getTarget() == LinkTarget.EXTERNAL) {
							addRelationship(relationships, link.getId(), HYPERLINK_TYPE, link.getTarget(ExportFormat.DOCX))
									.setAttribute("TargetMode", "External");
						}
					}
				}
			}
		}
		// Textures are collected over all sheets after the per-element pass, so their
		// relationships follow the picture and link ones.
		TextureCollector textures = new TextureCollector();
		textures.collectTextures(exporter);
		for (BackgroundImage texture : textures.getEntries()) {
			addRelationship(relationships, texture.getResolution(), IMAGE_TYPE, "media/" + Formats.imageFileNameOf(texture));
		}
	}

	private Element addRelationship(Node relationships, int id, String type, String target) {
		Element relationship = xmlDocument.createElement("Relationship");
		// The id is "rId" followed by the number, so 7 gives rId7.
		relationship.setAttribute("Id", "rId" + id);
		relationship.setAttribute("Type", type);
		relationship.setAttribute("Target", target);
		relationships.appendChild(relationship);
		return relationship;
	}
}
