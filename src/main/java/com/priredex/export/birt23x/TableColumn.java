/*
 * Models one table column by its position and width, with equality based on both.
 */
package com.priredex.export.birt23x;

/**
 * Column which is used in table to determine its horizontal distribution.
 */
final class TableColumn {

	/**
	 * Width given to every new column until setWidth is called.
	 */
	private static final float DEFAULT_WIDTH = 48.f;

	/**
	 * Shared sentinel with index -1 for no column.
	 */
	public static final TableColumn NONE = new TableColumn(-1);

	TableColumn(final int index) {
		this.index = index;
	}

	private float width = TableColumn.DEFAULT_WIDTH;

	private int index;

	public float getWidth() {
		return this.width;
	}

	public void setWidth(final float width) {
		// Zero and negative widths are rejected, so a width of 0.5 is kept while 0 throws.
		if (width <= 0) {
			throw new IllegalArgumentException("Width of column must be positive.");
		}
		this.width = width;
	}

	public int getIndex() {
		return this.index;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.index;
		// Width is mutable and part of the hash, so changing it while the column sits in a
		// hash-based collection leaves the column under its old hash.
		result = prime * result + Float.floatToIntBits(this.width);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final TableColumn other = (TableColumn) obj;
		if (this.index != other.index) {
			return false;
		}
		if (Float.floatToIntBits(this.width) != Float.floatToIntBits(other.width)) {
			return false;
		}
		return true;
	}

	public boolean hasSameWidth(final TableColumn c) {
		// Compares only widths and ignores the index.
		return this.width == c.width;
	}

}
