/*
 * A sparse sheet model. Rows sit in a TreeMap keyed by index, so getRows iterates in ascending
 * order. Columns sit in a list searched by getKind, and merged ranges in a list created on first
 * use. Creating a row, column or cell raises maxRow or maxColumn, and the row and column counts
 * come from those highest indexes rather than from how many entries exist. The get methods return
 * null for absent entries, while the getOrCreate methods add them.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ColumnModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Worksheet {

	// TreeMap keeps rows in natural order of their indexes
	private Map<Integer, Row> rows = new TreeMap<Integer, Row>();
	/**
	 * Public and mutable, and getColumns returns this same list, so callers can change it
	 * directly.
	 */
	public List<ColumnModel> columns = new ArrayList<ColumnModel>();
	private List<MergedCell> cellRecords = null;
	/**
	 * The highest indexes created so far; only the getOrCreate methods raise them and nothing here
	 * lowers them.
	 */
	private int maxRow;
	private int maxColumn;

	public static final Worksheet create() {
		final Worksheet worksheet;

		worksheet = new Worksheet();
		return worksheet;
	}

	public final List<ColumnModel> getColumns() {
		return columns;
	}

	/**
	 * Gets or creates a column by its column name.
	 */
	private ColumnModel getColumnByName(String name) {
		final int index;
		try {
			// Any parse failure becomes IllegalArgumentException naming the column.
			index = CellReference.toColumnIndex(name);
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't parse column name " + name);
		}
		return getOrCreateColumn(index);
	}

	private ColumnModel getOrCreateColumn(int index) {
		// The scan returns an existing column with the same index, so this method never adds a
		// second one for that index.
		for (ColumnModel col : columns) {
			if (index == col.getKind()) {
				return col;
			}
		}
		final ColumnModel col;
		col = new ColumnModel(index);
		columns.add(col);
		maxColumn = Math.max(maxColumn, index);
		return col;
	}

	public final Collection<Row> getRows() {
		return rows.values();
	}

	/**
	 * Gets or creates a row by index.
	 */
	private Row getOrCreateRow(int index) {
		Row row;
		if ((row = rows.get(new Integer(index))) == null) {
			row = new Row(index);
			rows.put(new Integer(index), row);
		}
		maxRow = Math.max(maxRow, index);
		return row;
	}

	/**
	 * Derived from the highest index: a sheet holding only row 4 reports 5 rows. A sheet with
	 * columns but no rows is not empty, so maxRow stays 0 and it reports 1.
	 */
	public final int getRowCount() {
		if (isEmpty()) {
			return 0;
		} else {
			return maxRow + 1;
		}
	}

	public final int getColumnCount() {
		if (isEmpty()) {
			return 0;
		} else {
			return maxColumn + 1;
		}
	}

	/**
	 * The merge's span is copied onto its first cell before the record is stored, so that cell
	 * carries its own row and column span.
	 */
	private void addCellRecord(MergedCell cellRecord) {
		if (cellRecords == null) {
			cellRecords = new ArrayList<MergedCell>();
		}
		final CellFormat first;
		(first = cellRecord.getFirst()).setColumnSpan(cellRecord.getColumnSpan());
		first.setRowSpan(cellRecord.getRowSpan());
		cellRecords.add(cellRecord);
	}

	/**
	 * Gets or creates a cell by its cell name.
	 */
	private CellFormat getCellByName(String name) {
		try {
			return getOrCreateCell(CellReference.toColumnIndex(name), CellReference.toRowIndex(name));
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't parse cell name " + name);
		}
	}

	/**
	 * The row is created if missing and then asked for the cell; both highest indexes are raised
	 * even when the cell already existed.
	 */
	public final CellFormat getOrCreateCell(int columnIndex, int rowIndex) {
		final Worksheet worksheet;
		worksheet = this;

		Row row;
		if ((row = worksheet.rows.get(rowIndex)) == null) {
			row = new Row(rowIndex);
			worksheet.rows.put(rowIndex, row);
		}
		worksheet.maxRow = Math.max(worksheet.maxRow, rowIndex);
		CellFormat cell;
		cell = row.getOrCreateCell(columnIndex);
		maxRow = Math.max(maxRow, rowIndex);
		maxColumn = Math.max(maxColumn, columnIndex);
		return cell;
	}

	/**
	 * The list is created on first call, so callers always get a read-only view that is never
	 * null; records are added only through addCellRecord.
	 */
	public final List<MergedCell> getCellRecords() {
		if (cellRecords == null)
			cellRecords = new ArrayList<MergedCell>();

		return Collections.unmodifiableList(cellRecords);
	}

	/**
	 * Unlike getCellRecords, this creates nothing and treats a missing list as having no records.
	 */
	public final boolean hasCellRecords() {
		return cellRecords != null && cellRecords.size() > 0;
	}

	/**
	 * True only when there are neither rows nor columns.
	 */
	public final boolean isEmpty() {
		return rows.isEmpty() && columns.isEmpty();
	}

	/**
	 * Creates nothing; returns null when the row is absent, and otherwise whatever the row's
	 * getExistingCell gives for the column.
	 */
	public final CellFormat getCell(int column, int row) {

		Row itsRow;
		if ((itsRow = (rows.get(row))) != null) {
			return itsRow.getExistingCell(column);
		} else {
			return null;
		}
	}

	public final Row getRow(int index) {

		Row row;
		row = (rows.get(index));
		return row;
	}

	public final ColumnModel getColumn(int index) {

		for (ColumnModel col : columns) {
			if (index == col.getKind()) {
				return col;
			}
		}
		return null;
	}
}
