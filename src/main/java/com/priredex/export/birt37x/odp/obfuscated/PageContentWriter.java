package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import javax.xml.stream.XMLStreamException;

/**
 * Writes each block's shapes and then the draw:page start element with its name, style and master
 * page.
 */
final class PageContentWriter extends AbstractXmlProcessor {

	private ShapeWriter2 styleWriter;

	/**
	 * Creates a new instance of the {@link PageContentWriter}.
	 *
	 * @param writer
	 *            the XML stream handler
	 * @param parent
	 *            the body writer
	 * @param document
	 *            the document
	 */
	PageContentWriter(XmlStreamHandler writer, BodyWriter parent,
			ExportDocument document) {
		super(writer, parent, document);
		this.styleWriter = new ShapeWriter2(writer, ExportFormat.ODP,
				document.getContext());
	}

	@Override
	protected final void handleElement(final Page block) throws XMLStreamException {
		// Shapes are written in the order the block returns them, before the content reader runs.
		for (final Shape shape : block.getItems()) {
			styleWriter.writeShape(shape);
		}

		new ContentReader(this.context.handler.writer).write();
	}

	private void reset() throws XMLStreamException {
		new ContentReader(this.context.handler.writer).write();
	}

	@Override
	protected final void finish() throws XMLStreamException {
		final XmlStartElementWriter startWriter = new XmlStartElementWriter(context.reader, context.handler.writer);
		final AttributeSet attributesAS = new AttributeSet(context.reader, context.handler.writer);

		startWriter.write();
		attributesAS.write();
	}

	@Override
	protected final void handleRoot(final Page block, final XmlStartElementWriter startWriter,
			final AttributeSet attributesAS) throws XMLStreamException {
		startWriter.writeQualifiedStart("draw", "page");

		// The style name comes from the same helper DrawPageWriter uses, so the page and its
		// drawing-page style match by name.
		attributesAS.set("draw", "name",
				block.getPageName());
		attributesAS.set("draw", "style-name",
				AbstractContentWriter.getPageStyleName(block));
		// Every page refers to the master page StylesXmlWriter names by the context key.
		attributesAS.set("draw", "master-page-name",
				body.getContext().buildKey());
	}
}
