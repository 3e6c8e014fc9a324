/*
 * Stores rows in a TreeMap keyed by row index and columns in a list searched by index, creating
 * either one on first request. maxRow and maxColumn hold the highest index requested so far and
 * only ever grow; getRowCount and getColumnCount are derived from them. Cell writes are kept in a
 * separate list and count toward neither emptiness nor size.
 */
package com.priredex.export.birt23x;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>Worksheet represents a two-dimensional set of cells (2D matrix) and its column settings.
 * </p>
 * <br/><br/>
 * <p>
 * Worksheet is a container object, it may contain any amount of rows, mapped by 0-based row number, and a list of columns keeping
 * 0-based column indexes.
 * </p>
 */
final class Worksheet {

    /**
     * The TreeMap returns getRows in ascending row order, whatever order the rows were created in.
     */
    private Map<Integer, Row> rowMap = new TreeMap<Integer, Row>();
    private List<TableColumn> columns = new ArrayList<TableColumn>();
    private List<CellWrite> cellWrites = new ArrayList<CellWrite>();

    private int maxRow;
    private int maxColumn;

    public static final Worksheet create() {
        return new Worksheet();
    }

    public List<TableColumn> getColumns() {
        return this.columns;
    }

    public TableColumn getColumnByName(String s) {
        int columnIndex;
        try {
            columnIndex = CellReferences.toColumnIndex(s);
        } catch (Exception e) {
            // Any failure while parsing the name surfaces as an IllegalArgumentException that
            // names the input.
            throw new IllegalArgumentException("Can't parse column name " + s);
        }
        return getColumn(columnIndex);
    }

    /**
     * Linear search. A missing index creates and appends a new column, so this lookup always
     * returns a column, unlike findColumn, which returns null.
     */
    public TableColumn getColumn(int columnIndex) {
        for (TableColumn column : this.columns) {
            if (columnIndex == column.getIndex()) {
                return column;
            }
        }
        TableColumn tableColumn = new TableColumn(columnIndex);
        this.columns.add(tableColumn);
        maxColumn = Math.max(maxColumn, columnIndex);
        return tableColumn;
    }

    public Collection<Row> getRows() {
        return this.rowMap.values();
    }

    public Row getOrCreateRow(int rowIndex) {
        Row r = this.rowMap.get(rowIndex);
        if (r == null) {
            r = new Row(rowIndex);
            this.rowMap.put(rowIndex, r);
        }

        maxRow = Math.max(maxRow, rowIndex);
        return r;
    }

    public int getRowCount() {
        // Counts reach to the highest index, not the number of populated rows: creating rows 0 and
        // 4 gives 5. Because isEmpty also looks at columns, a sheet holding only column 3 reports
        // 4 columns and 1 row.
        return isEmpty() ? 0 : maxRow + 1;
    }

    public int getColumnCount() {
        return isEmpty() ? 0 : maxColumn + 1;
    }

    public void addCellWrite(CellWrite cellWrite) {
        Cell cell = cellWrite.getCell();
        // Stamps the target row and column onto the cell before queuing the write.
        cell.setRow(cellWrite.getRow());
        cell.setColumn(cellWrite.getColumn());
        this.cellWrites.add(cellWrite);
    }

    public Cell getCellByName(String name) {
        try {
            int col = CellReferences.toColumnIndex(name);
            int row = CellReferences.toRowIndex(name);
            // Exceptions thrown while creating the cell are caught here too and reported as a
            // parse failure.
            return getOrCreateCell(col, row);
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't parse cell name " + name);
        }
    }

    public Cell getOrCreateCell(int columnIndex, int rowIndex) {
        Row r = getOrCreateRow(rowIndex);
        Cell cell = r.getOrCreateCell(columnIndex);
        maxRow = Math.max(maxRow, rowIndex);
        maxColumn = Math.max(maxColumn, columnIndex);
        return cell;
    }

    public List<CellWrite> getCellWrites() {
        return this.cellWrites;
    }

    /**
     * Cell writes alone do not make the sheet non-empty.
     */
    public boolean isEmpty() {
        return this.rowMap.isEmpty() && this.columns.isEmpty();
    }

    public Cell findCell(int column, int row) {
        Row r = rowMap.get(row);
        if (r != null) {
            return r.getCellIfPresent(column);
        } else {
            return null;
        }
    }

    public Row findRow(int row) {
        return rowMap.get(row);
    }

    public TableColumn findColumn(int column) {
        for (TableColumn tc : this.columns) {
            if (column == tc.getIndex()) {
                return tc;
            }
        }
        return null;
    }

}
