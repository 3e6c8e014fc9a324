/*
 * Extends the template's document relationships with one entry per resource the pages need. A
 * single copier rule runs its step at the end of the Relationships element, after the template's
 * own entries, and finish then copies the rest.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.BitmapFill;
import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.Page;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Adds to word/_rels/document.xml.rels the relationships the pages' shapes refer to: each
 * picture ("rId" plus its z-order), each texture ("rId" plus its image id) and each external link
 * of a text run ("rId" plus its owner id).
 */
public final class DocumentRelsWriter extends AbstractOdpShapeWriter {

	private static final String TYPES = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

	@Override
	public final void writeBody(final ExportDocument document) throws XMLStreamException, IOException {
		ElementRef relationships = ElementLookup.forWriter(writer).elementNamed(new QualifiedName("Relationships"));
		addRule(new ElementWriter(new StreamStep() {
			@Override
			public void run() throws XMLStreamException {
				for (Page page : document.getPages()) {
					for (Shape shape : page.getItems()) {
						// The else branch means a picture shape with a texture fill adds only its
						// picture relationship, never a second image entry.
						if (shape.type == ShapeType.PICTURE) {
							PictureShape picture = (PictureShape) shape;
							writeRelationship(picture.relationId, "image", "media/" + ColorFormatter.imageFileName(picture), false);
						}
						else if (shape.fillSettings.getType() == FillType.TEXTURE) {
							BitmapFill texture = shape.fillSettings.getTexture();
							writeRelationship(texture.getImageId(), "image", "media/" + ColorFormatter.imageFileName(texture), false);
						}
						if (shape.hasExtras()) {
							for (HyperlinkTarget link : shape.getExtras().getHyperlinks()) {
								// Only external links get a relationship here; other hyperlink
								// types are skipped.
								if (link.getType() == HyperlinkType.EXTERNAL) {
									writeRelationship(link.getOwnerId(), "hyperlink", link.formatAddress(ExportFormat.DOCX), true);
								}
							}
						}
					}
				}
			}
		}, ElementRef.ALWAYS_FALSE, relationships));
		finish();
	}

	private void writeRelationship(int id, String type, String target, boolean external) throws XMLStreamException {
		writer.startElement("Relationship");
		// For example, an id of 5 gives Id="rId5", a Type made of the shared relationships prefix
		// plus "image", and a Target of "media/" followed by the image's file name.
		writer.writeAttribute("Id", "rId" + id);
		writer.writeAttribute("Type", TYPES + type);
		writer.writeAttribute("Target", target);
		// TargetMode External is added only for hyperlinks; media targets stay internal to the
		// package.
		if (external) {
			writer.writeAttribute("TargetMode", "External");
		}
		writer.endElement();
	}

	public final String getPartName() {
		return "word/_rels/document.xml.rels";
	}
}
