/*
 * Rewrites xl/_rels/workbook.xml.rels so that each document page gets one worksheet relationship.
 * Each Id comes from IdGenerator for pageNumber minus 1, matching the r:id that WorkbookPart
 * writes on the page's sheet element, and each Target points to that page's worksheet file. Two
 * rules are registered: one ties the generated relationships to the Relationships element, and one
 * binds the template's own worksheet relationships to a step that writes nothing.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.IdGenerator;
import com.priredex.export.birt37x.odp.obfuscated.AbstractOdpShapeWriter;
import com.priredex.export.birt37x.odp.obfuscated.Attribute;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

final class WorkbookRelsPart extends AbstractOdpShapeWriter {

	private static final String RELS_PATH = "xl/_rels/workbook.xml.rels";

	private static final String WORKSHEET_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";

	@Override
	public final void writeBody(ExportDocument context) throws XMLStreamException, IOException {
		ElementLookup doc = ElementLookup.forWriter(writer);
		ElementRef relationships = doc.elementNamed(new QualifiedName("Relationships"));
		StreamStep relsWriter = createRelsWriter(context);
		// Here Relationships is the second trigger and ALWAYS_FALSE the first, the opposite of the
		// worksheet rule below.
		addRule(new ElementWriter(relsWriter, ElementRef.ALWAYS_FALSE, relationships));
		// The template's own sheet relationships give way to the pages', as its sheets do in the workbook.
		addRule(new ElementWriter(StreamStep.NOOP, doc.attributeValue(new Attribute(new QualifiedName("Type"), WORKSHEET_REL_TYPE)), ElementRef.ALWAYS_FALSE));
		finish();
	}

	private StreamStep createRelsWriter(final ExportDocument document) {
		final ExportDocument context = document;
		return new StreamStep() {

			@Override
			public void run() throws XMLStreamException {
				for( Page page : context.getPages() ) {
					writer.startElement( "Relationship" );

					IdGenerator ids = IdGenerator.getInstance();
					// For page 3 this writes Id relationshipId(2) and Target
					// "worksheets/sheet3.xml". The target resolves against the xl folder, the
					// folder of the source workbook part, giving xl/worksheets/sheet3.xml.
					writer.writeAttribute("Id", ids.relationshipId(page.pageNumber - 1));
					writer.writeAttribute("Type", WORKSHEET_REL_TYPE);

					StringBuilder target = new StringBuilder();
					target.append("worksheets/sheet");
					target.append(page.pageNumber);
					target.append(".xml");

					writer.writeAttribute("Target", target.toString());

					writer.endElement();
				}
			}
		};
	}

	public final String getPartName() {
		return RELS_PATH;
	}

	public final String getContentType() {
		return "application/vnd.openxmlformats-package.relationships+xml";
	}
}
