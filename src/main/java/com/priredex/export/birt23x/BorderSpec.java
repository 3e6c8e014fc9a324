/*
 * Immutable merged-cell region given by inclusive top, left, bottom and right indices, plus a flag
 * for regions that collided with earlier ones. One shared instance with every index at -1 stands
 * for no region, and isEmpty detects it by its negative top.
 */
package com.priredex.export.birt23x;

/**
 * A rectangular region of grid cells that are shown as one merged cell. Every cell of the region
 * carries it as its border; cells outside any region carry the empty one.
 */
final class BorderSpec {

    private static final BorderSpec EMPTY = new BorderSpec(-1, -1, -1, -1, false);

    private final int top;
    private final int left;
    private final int bottom;
    private final int right;
    private final boolean overlapping;

    static BorderSpec create() {
        return EMPTY;
    }

    BorderSpec(int top, int left, int bottom, int right, boolean overlapping) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.overlapping = overlapping;
    }

    boolean isEmpty() {
        return top < 0;
    }

    /**
     * A region is overlapping when some of its cells were already taken when it was added; such a
     * region is not kept by the sheet.
     */
    boolean isOverlapping() {
        return overlapping;
    }

    /**
     * Bounds are inclusive on all four sides, so a region from row 2 to row 3 covers both rows.
     */
    boolean covers(int row, int column) {
        return row >= top && row <= bottom && column >= left && column <= right;
    }

    int getStartRow() {
        return top;
    }

    int getStartColumn() {
        return left;
    }

    /** Rows after the first one, so a region of two rows has a row span of 1. */
    int getRowSpan() {
        return bottom - top;
    }

    /** Columns after the first one. */
    int getColumnSpan() {
        return right - left;
    }

    @Override
    public int hashCode() {
        // Mixes the four bounds with multiplier 31 and leaves out the overlapping flag, to match
        // equals.
        return ((top * 31 + left) * 31 + bottom) * 31 + right;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BorderSpec)) {
            return false;
        }
        BorderSpec other = (BorderSpec) obj;
        // Two regions with the same bounds are equal even when only one of them is overlapping.
        return top == other.top && left == other.left && bottom == other.bottom && right == other.right;
    }

    @Override
    public String toString() {
        return "[" + top + "," + left + " - " + bottom + "," + right + "]";
    }
}
