package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.ColumnModel;
import com.priredex.export.birt.odt.obfuscated.TableEmitter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

/**
 * <code>SheetWriter</code> will write the sheets of the spreadsheet.
 */
final class SheetWriter implements StreamStep {

	/**
	 * Construct writer to operate on specified XML writer.
	 *
	 * @param writer the writer to operate on
	 * @param document document to read information from
	 * @param shapesWriter BodyWriter for the box shapes
	 * @param rowWriter the writer for the rows
	 */
	SheetWriter(final XmlStreamHandler writer, final ExportDocument document,
			final BodyWriter shapesWriter, final TableEmitter rowWriter) {
		this.writer = writer;
		this.document = document;
		this.rowWriter = rowWriter;

		// write sheets -- spreadsheet specific
		this.bodyProcessor = new SheetBodyProcessor(writer, shapesWriter, document);
	}

	public final void run() throws XMLStreamException {
		this.writer.startElement("office", "spreadsheet");
		final List<Page> models = this.document.getPages();
		for ( final Page model : models ) {
			try {
				// Only XMLStreamException may leave a StreamStep, so the other failures are
				// wrapped.
				this.writeSheet(model);
			} catch ( final FactoryConfigurationError e ) {
				throw new XMLStreamException(e);
			} catch ( final IOException e ) {
				throw new XMLStreamException(e);
			}
		}
		this.writer.endElement();
	}

	/**
	 * Write the cells for one single sheet.
	 *
	 * @param model the element representing sheet
	 * @throws XMLStreamException
	 *             when stream fails
	 * @throws FactoryConfigurationError
	 *             when factory fails
	 * @throws IOException
	 *             when output fails
	 */
	private void writeSheet(final Page model) throws XMLStreamException,
			FactoryConfigurationError, IOException {

		// table element with its attributes
		this.writer.startElement("table", "table");
		this.writer.writeAttribute("table", "name", model.getPageName());
		this.writer.writeAttribute("table", "style-name",
				SpreadsheetContentWriter.getPageStyleName(model));

		// shapes of the sheet
		this.bodyProcessor.processEntry(model);
		// Shapes must be finished before the columns and rows, which follow the shapes inside the
		// table.
		this.bodyProcessor.finish();

		final Worksheet sheet = model.getTable();
		// An empty sheet writes only the table element with its shapes.
		if ( sheet.isEmpty() == false ) {

			// write the columns of the sheet
			this.writeColumns(sheet);

			// write the rows with the merged cells
			this.rowWriter.writeRows(sheet, collectMergedCells(sheet));
		}

		// close the table
		this.writer.endElement();
	}

	/**
	 * Write the column elements; equal neighbouring columns are written once with a repeat count.
	 *
	 * @param sheet the worksheet to read the columns from
	 * @throws XMLStreamException
	 *             when stream fails
	 * @throws IOException
	 *             when output fails
	 */
	private void writeColumns(final Worksheet sheet) throws XMLStreamException, IOException {
		final int count = sheet.getColumnCount();
		final WriterContext output = this.rowWriter.writer.handler;
		for ( int i = 0; i < count; i++ ) {
			final ColumnModel column = columnAt(sheet, i);
			// Only the first of a run of matching columns writes an element; the rest are covered
			// by its repeat count.
			if ( i <= 0 || !columnAt(sheet, i - 1).hasSameWidth(column) ) {
				// If no later column differs, the run extends to the last column.
				int end = sheet.getColumnCount();
				for ( int j = i + 1; j < sheet.getColumnCount(); j++ ) {
					if ( !column.hasSameWidth(columnAt(sheet, j)) ) {
						end = j;
						break;
					}
				}
				// With columns A, A, B the first element gets repeated = 2 and the second gets
				// none.
				final int repeated = end - i;
				final String styleName = this.rowWriter.styles.columnStyleName(column);
				output.startElement("table", "table-column");
				output.writeAttribute("table", "style-name", styleName);
				if ( repeated > 1 ) {
					output.writeAttribute("table", "number-columns-repeated", String.valueOf(repeated));
				}
				output.endElement();
			}
		}
	}

	/**
	 * Returns the column at the index, or the default column when there is none.
	 */
	private static ColumnModel columnAt(final Worksheet sheet, final int index) {
		final ColumnModel column = sheet.getColumn(index);
		// A missing column is treated as the default one, so gaps can merge into runs with default
		// columns.
		return column != null ? column : ColumnModel.NONE;
	}

	/**
	 * Maps every cell covered by a merged cell: the first cell holds the merged cell, the others
	 * hold nothing.
	 *
	 * @param sheet the worksheet to read the merged cells from
	 * @return the map of the covered cells
	 */
	private static Map<Long, CellHolder> collectMergedCells(final Worksheet sheet) {
		final Map<Long, CellHolder> cells = new HashMap<Long, CellHolder>();
		if ( sheet.hasCellRecords() ) {
			for ( final MergedCell merged : sheet.getCellRecords() ) {
				final CellFormat first = merged.getFirst();
				final int firstRow = first.getRow();
				final int firstColumn = first.getColumn();
				final CellFormat last = merged.getSecond();
				final int lastRow = last.getRow();
				final int lastColumn = last.getColumn();
				for ( int row = firstRow; row <= lastRow; row++ ) {
					for ( int column = firstColumn; column <= lastColumn; column++ ) {
						// All cells in the range are marked as covered first, including the first
						// cell.
						cells.put(TableEmitter.cellKey(column, row), new CellHolder(null));
					}
				}
				// Then the top-left cell is overwritten with the merge, so it keeps the span data.
				// Overlapping merges let later entries replace earlier ones.
				cells.put(TableEmitter.cellKey(firstColumn, firstRow), new CellHolder(merged));
			}
		}
		return cells;
	}

	/**
	 * Write the element represented by specified byte array.
	 *
	 * @param bytes the byte array to write
	 * @throws XMLStreamException
	 *             when stream fails
	 * @throws IOException
	 *             when output fails
	 */
	private void writeBytes(final byte[] bytes) throws XMLStreamException, IOException {
		if ( bytes != null && bytes.length != 0 ) {
			final WriterContext output = this.writer.handler;
			// The XML writer is flushed first so the raw bytes land after the markup already
			// buffered.
			output.writer.flush();
			output.stream.write(bytes);
		}
	}

	// ** fields ** //

	/** Writer to work on. */
	private final XmlStreamHandler writer;
	/** Body processor reference. */
	private SheetBodyProcessor bodyProcessor;
	/** Row writer reference. */
	private TableEmitter rowWriter;
	/**
	 * ExportDocument definition that this writer works on.
	 */
	private final ExportDocument document;

}
