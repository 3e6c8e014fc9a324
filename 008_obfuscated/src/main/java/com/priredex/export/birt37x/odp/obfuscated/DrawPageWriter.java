package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import javax.xml.stream.XMLStreamException;

/**
 * Content writer for ODP output, where every block becomes one draw:page with its own drawing-page
 * style.
 */
final class DrawPageWriter extends AbstractContentWriter {

	DrawPageWriter() {
		super(ExportFormat.ODP);
	}

	@Override
	final void writeBody2(final ExportDocument document) throws XMLStreamException {
		final XmlFactory factory = XmlFactory.forWriter(writer);

		final XmlElement page = factory.create(new QualifiedName("draw", "page"));
		final XmlElement settings = factory.create(new QualifiedName("presentation", "settings"));
		final ElementPair pair = new ElementPair(page, settings);

		final BodyWriter bodyWriter = new BodyWriter(writer.reader, pair, pair);
		writeBodyElement(bodyWriter);

		final PageContentWriter pageContentWriter = new PageContentWriter(writer, bodyWriter, document);
		// The page content is nested under presentation:settings, which is the second element of
		// the pair passed to the body writer.
		writeNode(new BodyNodeWriter(pageContentWriter, settings, XmlElement.EMPTY));
	}

	@Override
	final void writePage(final Page block) throws XMLStreamException {
		// Opens style:style and drawing-page-properties; the two closeStep calls below close them
		// in reverse order.
		writer.startElement("style", "style");
		writer.writeStartElementInNamespace("style", "name", getPageStyleName(block));
		writer.writeStartElementInNamespace("style", "family", "drawing-page");
		writer.startElement("style", "drawing-page-properties");
		// Any visibility other than VISIBLE marks the page as hidden; VISIBLE pages carry no
		// attribute.
		if (block.visibility != Visibility.VISIBLE) {
			writer.writeStartElementInNamespace("presentation", "visibility", "hidden");
		}
		writer.handler.closeStep.run();
		writer.handler.closeStep.run();
	}
}
