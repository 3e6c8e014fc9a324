package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Processor for the content of the body for spreadsheet.
 */
final class SheetBodyProcessor extends AbstractXmlProcessor {

	/**
	 * Pass-Through constructor.
	 *
	 * @param xml the current xml handler
	 * @param pair the body writer
	 * @param document the entire document reference
	 */
	SheetBodyProcessor(final XmlStreamHandler xml, final BodyWriter pair, final ExportDocument document) {
		super(xml, pair, document);

		// create a new shape writer
		this.shapeWriter = new ShapeWriter2(xml, ExportFormat.ODS, document.getContext());
	}

	/** {@inheritDoc}. */
	@Override
	protected final void finish() throws XMLStreamException {
		// Runs after each sheet's shapes were written, through the same XML writer.
		new ContentReader(this.context.handler.writer).write();
	}

	/**
	 * Writes the shapes of the sheet.
	 */
	@Override
	protected final void handleElement(final Page element) throws XMLStreamException {
		final List<Shape> shapes = element.getItems();
		for ( final Shape shape : shapes ) {
			this.shapeWriter.writeShape(shape);
		}
	}

	@Override
	protected final void onEmpty() throws XMLStreamException {
		// Opens the shapes element even when the sheet has no shapes.
		this.context.startElement("table", "shapes");
	}

	// ** fields ** //
	private ShapeWriter2 shapeWriter;

}
