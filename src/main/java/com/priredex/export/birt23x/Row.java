/*
 * Holds one row's height and a growable array of cells indexed by column, starting with 20 empty
 * slots. getOrCreateCell creates cells on demand. getCellIfPresent never creates or grows
 * anything. getCells exposes the backing array, null slots included.
 */
package com.priredex.export.birt23x;

import java.util.Arrays;

final class Row {
    /**
     * Used until setHeight is called.
     */
    private static final float DEFAULT_HEIGHT = 15f;
    /**
     * Shared sentinel with index -1.
     */
    public static final Row DEFAULT_ROW = new Row(-1);

    private float height = DEFAULT_HEIGHT;
    private int index;
    private Cell[] cells;

    Row(int index) {
        this.index = index;
        cells = new Cell[20];
    }

    public int getIndex() {
        return index;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        if (height <= 0) {
            throw new IllegalArgumentException("Height of row must be positive.");
        }
        this.height = height;
    }

    public boolean isSameLayout(Row other) {
        // Cell does not override equals, so Arrays.equals matches only rows that hold the very
        // same Cell objects in arrays of equal length. Heights are compared by bit pattern, which
        // means exact equality.
        if (!Arrays.equals(cells, other.cells))
            return false;
        if (Float.floatToIntBits(height) != Float.floatToIntBits(other.height))
            return false;
        return true;
    }

    Cell getOrCreateCell(int column) {
        // Grows by doubling, or straight to column+1 when doubling is not enough. With length 20,
        // column 25 gives 40 and column 50 gives 51; a negative column throws
        // ArrayIndexOutOfBoundsException.
        if (column >= cells.length) {
            Cell[] old = cells;
            int newSize = old.length * 2;
            if (newSize < (column + 1))
                newSize = column + 1;
            cells = new Cell[newSize];
            System.arraycopy(old, 0, cells, 0, old.length);
        }

        Cell cell = cells[column];
        if (cell == null) {
            // The Cell constructor takes the column first.
            cell = new Cell(column, index);
            cells[column] = cell;
        }
        return cell;
    }

    public Cell[] getCells() {
        return cells;
    }

    Cell getCellIfPresent(int column) {
        // Returns null past the end of the array; a negative column throws.
        return column < cells.length ? cells[column] : null;
    }
}
