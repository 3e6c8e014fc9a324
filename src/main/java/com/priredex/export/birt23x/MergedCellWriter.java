/*
 * Fills one ODS table row with cell elements through OdsWriterBase.writeRepeated, which calls
 * writeRow once per column index. Callers set the sheet and the row index (setColumnIndex) before
 * writeCells. writeRow looks up each cell and tests it against the worksheet's merged ranges. It
 * then replaces the cell with a covered cell, folds it into the repeat count kept by the tracker,
 * or gives it a style, spans and text. The node list and the tracker share state, so writeCells
 * resets both around each row.
 */
package com.priredex.export.birt23x;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the cells of one ODS table row: merged ranges span their first cell and cover the
 * others, and runs of empty cells of one style become a single repeated cell.
 */
class MergedCellWriter extends OdsWriterBase
{
	private final OdsStyleWriter styleSource;
	/** Cell elements of the current row, in column order. */
	private final List<Node> nodes = new ArrayList<Node>();
	/**
	 * Given the same list that writeRow fills, so the tracker works on this row's cell elements.
	 */
	private final RepeatedColumnTracker tracker = new RepeatedColumnTracker(nodes);
	private int rowNumber;

	MergedCellWriter(Document document, OdsStyleWriter styleSource)
	{
		super(document);
		this.styleSource = styleSource;
	}

	/**
	 * @param rowNumber index of the row whose cells are written next
	 */
	void setColumnIndex(int rowNumber)
	{
		this.rowNumber = rowNumber;
	}

	void writeCells(int count, Node parent, String name, String repeatAttribute, String before)
	{
		// Clearing and flushing first keeps state from the previous row out of this one; the
		// second flush closes whatever run is open at the row's end.
		nodes.clear();
		tracker.flush();
		writeRepeated(count, parent, name, repeatAttribute, before);
		tracker.flush();
	}

	@Override
	Node writeRow(Node element, int columnNumber)
	{
		// A column with no stored cell is treated as Cell.EMPTY_CELL, so empty columns can take
		// part in a repeated run.
		Cell cell = worksheet.findCell(columnNumber, rowNumber);
		if (cell == null)
			cell = Cell.EMPTY_CELL;

		CellWrite merge = mergeAt(columnNumber);
		// Only the top-left cell of a merged range is written in full. For example, a range from
		// column 2 row 5 to column 3 row 6 makes column 3 of row 5 and columns 2 and 3 of row 6
		// covered cells.
		if (merge != null && (merge.getRow() != rowNumber || merge.getColumn() != columnNumber))
		{
			tracker.flush();
			Node covered = document.createElement("table:covered-table-cell");
			nodes.add(covered);
			return covered;
		}
		// A merge start does not join a repeated run, so the run before it is closed. Other cells
		// return null when the tracker counts them into an earlier cell's repeat.
		if (merge != null)
			tracker.flush();
		else if (tracker.repeatIfSame(cell, nodes.size()))
			return null;

		Element cellNode = (Element) element;
		cellNode.setAttribute("table:style-name", styleSource.cellStyleName(cell));
		if (merge != null)
		{
			Cell last = merge.getLastCell();
			// Spans count both ends: a range from column 2 to column 4 gives 4 - 2 + 1 = 3
			// columns.
			cellNode.setAttribute("table:number-columns-spanned", String.valueOf(last.getColumn() - merge.getColumn() + 1));
			cellNode.setAttribute("table:number-rows-spanned", String.valueOf(last.getRow() - merge.getRow() + 1));
		}
		writeText(cellNode, cell.getRuns());
		nodes.add(cellNode);
		return cellNode;
	}

	/**
	 * A single run holding a number makes a number cell; other text a string cell.
	 */
	private void writeText(Element cellNode, List<TextRun> runs)
	{
		if (runs.isEmpty())
			return;
		// Only a lone run is tested as a number, so text made of several runs is always a string
		// cell.
		if (runs.size() == 1 && WorksheetWriter.isNumber(runs.get(0).getText()))
		{
			cellNode.setAttribute("office:value-type", "float");
			cellNode.setAttribute("office:value", runs.get(0).getText());
		}
		else
		{
			cellNode.setAttribute("office:value-type", "string");
		}
		Element paragraph = document.createElement("text:p");
		for (TextRun run : runs)
		{
			Element span = document.createElement("text:span");
			// Each run becomes its own span, so runs of different styles stay apart in the
			// paragraph.
			span.setAttribute("text:style-name", styleSource.pageLayoutName(run.getTextStyle()));
			span.setTextContent(run.getText());
			paragraph.appendChild(span);
		}
		cellNode.appendChild(paragraph);
	}

	/**
	 * @return the merged range covering the column in the current row, or null
	 */
	private CellWrite mergeAt(int columnNumber)
	{
		// Scans every merged range for each cell; the first range whose rectangle holds the
		// current row and column is returned.
		for (CellWrite merge : worksheet.getCellWrites())
		{
			Cell last = merge.getLastCell();
			if (rowNumber >= merge.getRow() && rowNumber <= last.getRow()
					&& columnNumber >= merge.getColumn() && columnNumber <= last.getColumn())
				return merge;
		}
		return null;
	}
}
