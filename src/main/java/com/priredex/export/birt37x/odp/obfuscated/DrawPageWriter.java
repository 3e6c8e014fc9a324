/*
 * Writes the presentation body of an ODP package. writeBody2 registers rules on the shared stream
 * writer so that the template's draw:page and presentation:settings elements drive a BodyWriter
 * and a PageContentWriter. writePage emits one drawing-page style for each Page, and marks it
 * hidden when the page is not visible.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementPair;
import com.priredex.export.birt.odt.obfuscated.ElementRef;

final class DrawPageWriter extends AbstractContentWriter {

	DrawPageWriter() {
		super(ExportFormat.ODP);
	}

	@Override
	protected final void writeBody2(final ExportDocument document) throws XMLStreamException {
		final ElementLookup factory = ElementLookup.forWriter(writer);

		final ElementRef page = factory.elementNamed(new QualifiedName("draw", "page"));
		final ElementRef settings = factory.elementNamed(new QualifiedName("presentation", "settings"));
		final ElementPair pair = new ElementPair(page, settings);

		// The same element pair is passed as both pair arguments of BodyWriter.
		final BodyWriter bodyWriter = new BodyWriter(writer.reader, pair, pair);
		addRule(bodyWriter);

		final PageContentWriter pageContentWriter = new PageContentWriter(writer, bodyWriter, document);
		addRule(new ElementWriter(pageContentWriter, settings, ElementRef.ALWAYS_FALSE));
	}

	@Override
	protected final void writePage(final Page block) throws XMLStreamException {
		writer.startElement("style", "style");
		writer.writeAttribute("style", "name", getPageStyleName(block));
		writer.writeAttribute("style", "family", "drawing-page");
		writer.startElement("style", "drawing-page-properties");
		// Only VISIBLE pages leave the attribute out; any other visibility value writes hidden.
		if (block.visibility != Visibility.VISIBLE) {
			writer.writeAttribute("presentation", "visibility", "hidden");
		}
		// Closes drawing-page-properties and then style, the reverse of the two starts above.
		writer.handler.endElement();
		writer.handler.endElement();
	}
}
