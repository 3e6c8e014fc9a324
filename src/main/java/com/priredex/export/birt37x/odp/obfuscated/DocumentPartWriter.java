/*
 * Fills the body of word/document.xml from the template with two copier rules, then copies the
 * rest through finish.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes word/document.xml: a paragraph per page (the paragraph of the template's body, or a new
 * one) holding the page's shapes as runs, written by SectionWriter before the body's section
 * properties.
 */
public final class DocumentPartWriter extends AbstractOdpShapeWriter {

	@Override
	public final void writeBody(ExportDocument document) throws XMLStreamException, IOException {
		ElementLookup lookup = ElementLookup.forWriter(writer);
		ElementRef paragraph = lookup.elementNamed(new QualifiedName("w", "p"));
		// The start and end conditions are both w:p, so the first template paragraph is captured
		// as the prototype instead of being copied into the part.
		BodyWriter prototype = new BodyWriter(writer.reader, paragraph, paragraph);
		addRule(prototype);
		ElementRef section = lookup.elementNamed(new QualifiedName("w", "sectPr"));
		// This rule is registered after the prototype. The template paragraph comes before
		// w:sectPr, so the capture is complete when this rule fires at the section's start.
		addRule(new ElementWriter(new SectionWriter(writer, prototype, document), section, ElementRef.ALWAYS_FALSE));
		finish();
	}

	public final String getPartName() {
		return "word/document.xml";
	}
}
