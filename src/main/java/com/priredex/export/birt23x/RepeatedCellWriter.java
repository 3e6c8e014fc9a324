/*
 * Column writer for ODS. writeRepeated calls writeRow for each column, and only the first column
 * of a run of equal widths returns an element; that element carries the run's length as its repeat
 * count.
 */
package com.priredex.export.birt23x;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the table:table-column elements of a worksheet, one per run of columns of equal width.
 */
class RepeatedCellWriter extends OdsWriterBase
{
	private final OdsStyleWriter styleSource;

	RepeatedCellWriter(Document document, OdsStyleWriter styleSource)
	{
		super(document);
		this.styleSource = styleSource;
	}

	@Override
	Node writeRow(Node element, int columnNumber)
	{
		TableColumn column = columnAt(columnNumber);
		// A column as wide as its left neighbour was already counted by the first column of its
		// run, so returning null drops it.
		if (columnNumber > 0 && column.hasSameWidth(columnAt(columnNumber - 1)))
			return null;

		int count = 1;
		// Counts forward while the widths match. Widths 10, 10, 10, 20 give count 3 at column 0,
		// null at columns 1 and 2, and count 1 at column 3.
		while (columnNumber + count < worksheet.getColumnCount() && column.hasSameWidth(columnAt(columnNumber + count)))
			count++;
		setRepeat((Element) element, count);
		((Element) element).setAttribute("table:style-name", styleSource.columnStyleName(columnNumber));
		return element;
	}

	private TableColumn columnAt(int columnNumber)
	{
		TableColumn column = worksheet.findColumn(columnNumber);
		// Columns without a stored entry are compared as TableColumn.NONE, so a missing column is
		// never null here.
		return column != null ? column : TableColumn.NONE;
	}
}
