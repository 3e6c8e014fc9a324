package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementPair;
import com.priredex.export.birt.odt.obfuscated.ElementRef;
import com.priredex.export.birt.odt.obfuscated.TableEmitter;

/**
 * Writes the ODS content entry: sheets with their shapes, rows and column styles.
 */
final class SpreadsheetContentWriter extends AbstractContentWriter {

	/**
	 * Create new Spreadsheet Content writer.
	 */
	SpreadsheetContentWriter() {
		super(ExportFormat.ODS);
	}

	@Override
	public final void writeBody(final ExportDocument document) throws XMLStreamException, IOException {

		// create the writers that we need
		this.columnStyles = new ColumnStyleWriter(this.writer, document);
		// The row writer needs the column style writer, so both are rebuilt for every document
		// before the base class writes the body.
		this.rowWriter = new TableEmitter(this.writer, this.columnStyles);

		super.writeBody(document);
	}

	@Override
	protected final void writeBody2(final ExportDocument document) throws XMLStreamException {

		final ElementLookup xml = ElementLookup.forWriter(this.writer);

		// add new repeater for shapes
		final ElementRef shapes = xml.elementNamed(new QualifiedName("table", "shapes"));
		// Shapes are written inside table:shapes, and the pair marks where that block starts and
		// ends.
		final ElementRef shape = xml.elementNamed(new QualifiedName("table", "table-column"));
		final ElementPair shapesPair = new ElementPair(shapes, shape);
		final BodyWriter shapesWriter = new BodyWriter(this.writer.reader, shapesPair, shapesPair);

		// register the shapes writer
		addRule(shapesWriter);

		final ElementRef spreadsheet = xml.elementNamed(new QualifiedName("office", "spreadsheet"));
		final SheetWriter spreadsheetWriter =
				new SheetWriter(this.writer, document, shapesWriter, this.rowWriter);

		final ElementWriter spreadsheetNode =
				new ElementWriter(spreadsheetWriter, ElementRef.ALWAYS_FALSE, spreadsheet);

		// register the sheets writer
		addRule(spreadsheetNode);

		// create final pair with empty handling
		final ElementPair finalPair = new ElementPair(spreadsheet, spreadsheet);
		// The second spreadsheet node writes nothing and only closes the pair left open by the
		// sheet writer.
		final ElementWriter finalNode = new ElementWriter(StreamStep.NOOP, finalPair, finalPair);

		// register the final writer
		addRule(finalNode);
	}

	/**
	 * Writes one table style per sheet; its name must match the table:style-name that SheetWriter
	 * writes for the same sheet.
	 */
	@Override
	protected final void writePage(final Page model) throws XMLStreamException, IOException {

		// write the style information
		this.writer.startElement("style", "style");

		// set the name and families
		this.writer.writeAttribute("style", "name", getPageStyleName(model));
		this.writer.writeAttribute("style", "family", "table");
		this.writer.writeAttribute("style", "master-page-name", "Default");

		// // begin table properties
		this.writer.startElement("style", "table-properties");

		// // _this_ is for hiding worksheets
		final boolean displayMe = (model.visibility == Visibility.VISIBLE);
		// Any visibility other than VISIBLE writes "false" and hides the sheet.
		this.writer.writeAttribute("table", "display", String.valueOf(displayMe));

		// writing-mode
		this.writer.writeAttribute("style", "writing-mode", "lr-tb");

		// // end table properties
		this.writer.endElement();

		// // </style>
		this.writer.endElement();

		// column styles of this sheet
		this.columnStyles.addColumns(model);
	}

	/**
	 * Writes the column styles, then finishes in the super class.
	 *
	 * @throws XMLStreamException
	 *             when stream fails
	 * @throws IOException
	 *             when output fails
	 */
	@Override
	public final void finish() throws XMLStreamException, IOException {
		// Column styles are collected page by page in writePage, so they can only be written out
		// once all pages are done, before the base class finishes.
		this.columnStyles.writeStyles();
		super.finish();
	}

	// ** fields ** //

	/** The writer to write all the columns information. */
	private ColumnStyleWriter columnStyles;
	/** Row writer for the spreadsheet. */
	private TableEmitter rowWriter;

}
