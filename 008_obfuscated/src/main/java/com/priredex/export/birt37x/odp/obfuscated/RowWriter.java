package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Writes the rows of a sheet: one table-row per row up to the sheet's row count, one cell per
 * column up to its column count. A cell a merge covers is a covered cell; the first cell of a
 * merge spans its columns and rows.
 */
final class RowWriter {

	final XmlStreamHandler writer;
	final ColumnStyleWriter columnStyles;

	RowWriter(final XmlStreamHandler writer, final ColumnStyleWriter columnStyles) {
		this.writer = writer;
		this.columnStyles = columnStyles;
	}

	/**
	 * The key of a cell in the map of merged cells, for example "3:5" for row 3, column 5.
	 */
	static String cellKey(final int row, final int column) {
		return row + ":" + column;
	}

	final void writeRows(final Worksheet sheet, final Map<String, CellHolder> mergedCells) throws XMLStreamException, IOException {
		for ( int row = 0; row < sheet.getRowCount(); row++ ) {
			this.writer.startElement("table", "table-row");
			for ( int column = 0; column < sheet.getColumnCount(); column++ ) {
				final CellHolder holder = mergedCells.get(cellKey(row, column));
				if ( holder != null && holder.getCell() == null ) {
					this.writer.writeEmptyElement("table", "covered-table-cell");
					continue;
				}
				this.writer.startElement("table", "table-cell");
				if ( holder != null ) {
					final MergedCell merged = holder.getCell();
					this.writer.writeAttribute("table", "number-columns-spanned", String.valueOf(merged.getColumnSpan()));
					this.writer.writeAttribute("table", "number-rows-spanned", String.valueOf(merged.getRowSpan()));
				}
				writeValue(sheet.getCell(column, row));
				this.writer.endElement();
			}
			this.writer.endElement();
		}
	}

	/**
	 * A number is written as a float value, any other content as a string; the text is the cell's
	 * paragraph.
	 */
	private void writeValue(final CellFormat cell) throws XMLStreamException {
		if ( cell == null || cell.getText() == null ) {
			return;
		}
		if ( cell.getValueType() == CellValueType.NUMBER && cell.hasNumericValue() ) {
			this.writer.writeAttribute("office", "value-type", "float");
			this.writer.writeAttribute("office", "value", String.valueOf(cell.getNumericValue()));
		}
		else {
			this.writer.writeAttribute("office", "value-type", "string");
		}
		this.writer.startElement("text", "p");
		this.writer.writeCharacters(cell.getText());
		this.writer.endElement();
	}
}
