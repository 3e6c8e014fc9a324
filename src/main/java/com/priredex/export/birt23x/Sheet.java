/*
 * Holds one sheet's layout elements in drawing order, its 1-based index and its Worksheet grid;
 * writers read the list and the grid, while callers add elements at the end or right after
 * another.
 */
package com.priredex.export.birt23x;

import java.util.ArrayList;
import java.util.List;

/**
 * One sheet of the document: a page, slide or worksheet, holding its shapes in drawing order.
 */
final class Sheet {

	/**
	 * 1-based position in the document; part names are built from it.
	 */
	private final int index;
	private final List<LayoutElement> cells = new ArrayList<LayoutElement>();
	/** Cells, rows and columns when the sheet is a worksheet. */
	private final Worksheet style = Worksheet.create();

	Sheet(int index) {
		this.index = index;
	}

	int getIndex() {
		return index;
	}

	Worksheet getStyle() {
		return style;
	}

	/**
	 * The live list, in the order the shapes were added.
	 */
	List<LayoutElement> getCells() {
		return cells;
	}

	void addCell(LayoutElement cell) {
		cells.add(cell);
	}

	/**
	 * Inserts cell directly after anchor; an anchor not on this sheet appends the cell.
	 */
	void insertCellAfter(LayoutElement anchor, LayoutElement cell) {
		int position = cells.indexOf(anchor);
		// indexOf matches by equals and takes the first match; e.g. [A, B] with anchor A and cell
		// C gives [A, C, B].
		cells.add(position < 0 ? cells.size() : position + 1, cell);
	}
}
