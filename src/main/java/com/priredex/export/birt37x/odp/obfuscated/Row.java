/*
 * Stores one row's height and its cell formats in an array indexed by column, where cells are
 * created on first use; NO_ROW is a shared instance with index -1.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.util.Arrays;

public final class Row {
	
	public static final Row NO_ROW = new Row(-1);

	private static final float DEFAULT_HEIGHT = 0.25f*60;

	private int index;

	/*
	 * Height of the row (15 by default).
	 */
	private float height;

	private CellFormat[] cells;

	Row(final int index) {
		this.height = DEFAULT_HEIGHT;
		this.index = index;
		// Starts with room for 20 columns, and getOrCreateCell enlarges it when a later column is
		// asked for.
		this.cells = new CellFormat[20];
	}

	private int getIndex() {
		return index;
	}

	public final float getHeight() {
		return height;
	}

	private void setHeight(float height) {
		if (height <= 0) {
			throw new IllegalArgumentException("Height of a row must be positive.");
		}
		this.height = height;
	}

	/**
	 * @return true if and only if the contents of these rows are exactly the same.
	 */
	public final boolean hasSameContent(final Row aRow) {
		// Arrays.equals compares slot by slot with equals, so both arrays need the same length and
		// nulls in the same slots; the row index is not compared.
		if (!Arrays.equals(cells, aRow.cells)) {
			return false;
		}

		if (Float.floatToIntBits(this.height) != Float.floatToIntBits(aRow.height)) {
			return false;
		}

		return true;
	}

	final CellFormat getOrCreateCell(final int col) {
		if (col >= cells.length) {
			// Doubles the length, or uses exactly col + 1 when doubling is too small: with 20
			// slots and col 50, doubling gives 40, below 51, so 51 slots.
			int newLength = cells.length << 1;
			if (newLength < col + 1) newLength = col + 1;
			final CellFormat[] newArray = new CellFormat[newLength];
			System.arraycopy(cells, 0, newArray, 0, cells.length);
			cells = newArray;
		}
		
		CellFormat cell = cells[col];
		if (null == cell) {
			cell = new CellFormat(col, index);
			cells[col] = cell;
		}
		return cell;
	}

	public final CellFormat[] getCells() {
		return cells;
	}

	final CellFormat getExistingCell(final int col) {
		if (col < cells.length) {
			final CellFormat result = cells[col];
			return result;
		} else {
			return null;
		}
	}
}
