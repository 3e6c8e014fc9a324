/*
 * Records, for one cell, which registered border style id applies to each side and to the
 * diagonal, plus the diagonal's direction. The fields hold ids rather than Border3 objects, so the
 * assign methods copy only the id out of a registry entry while the lines stay in BorderRegistry.
 * A null side means no border on that side. equals and hashCode cover all six fields, which lets
 * CellFormat.matchesContent treat cells with the same border ids as matching.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.DiagonalStyle;

public final class BorderSet implements Cloneable {
    /**
     * Shared instance with every field null, so isEmpty returns true for it.
     */
    public static final BorderSet DEFAULT = new BorderSet();

    private BorderStyleId left;
    private BorderStyleId right;
    private BorderStyleId top;
    private BorderStyleId bottom;
    private BorderStyleId diagonal;
    /**
     * Which way the diagonal runs; setDiagonal and assignDiagonal set it together with the
     * diagonal id.
     */
    private DiagonalStyle diagonalDirection;

    public final BorderStyleId getLeft() {
        return left;
    }

    public final void setLeft(BorderStyleId left) {
        this.left = left;
    }

    /**
     * Copies only the id out of the registry entry; a null border throws NullPointerException.
     */
    @SuppressWarnings("unused")
    private void assignLeft(Border3 border) {
        left = border.getStyleId();
    }

    public final BorderStyleId getRight() {
        return right;
    }

    public final void setRight(BorderStyleId right) {
        this.right = right;
    }

    @SuppressWarnings("unused")
    private void assignRight(Border3 border) {
        right = border.getStyleId();
    }

    public final BorderStyleId getTop() {
        return top;
    }

    public final void setTop(BorderStyleId top) {
        this.top = top;
    }

    @SuppressWarnings("unused")
    private void assignTop(Border3 border) {
        top = border.getStyleId();
    }

    public final BorderStyleId getBottom() {
        return bottom;
    }

    public final void setBottom(BorderStyleId bottom) {
        this.bottom = bottom;
    }

    @SuppressWarnings("unused")
    private void assignBottom(Border3 border) {
        bottom = border.getStyleId();
    }

    public final BorderStyleId getDiagonal() {
        return diagonal;
    }

    /**
     * Sets the direction and the id in one step so the two diagonal fields are written together.
     */
    @SuppressWarnings("unused")
    private void setDiagonal(DiagonalStyle direction,
            BorderStyleId diagonal) {
        this.diagonalDirection = direction;
        this.diagonal = diagonal;
    }

    @SuppressWarnings("unused")
    private void assignDiagonal(DiagonalStyle direction, Border3 border) {
        this.diagonalDirection = direction;
        this.diagonal = border.getStyleId();
    }

    public final DiagonalStyle getDiagonalDirection() {
        return diagonalDirection;
    }

    private void setDiagonalDirection(DiagonalStyle diagonalDirection) {
        this.diagonalDirection = diagonalDirection;
    }

    @SuppressWarnings("unused")
    private void clear() {
        this.left = null;
        this.right = null;
        this.top = null;
        this.bottom = null;
        this.diagonal = null;
        this.diagonalDirection = null;
    }

    @SuppressWarnings("unused")
    private BorderSet copy() throws CloneNotSupportedException {
        return (BorderSet) super.clone();
    }

    /**
     * Each field that is null adds 0 before the next multiply by 31, so the field order here must
     * stay in step with equals for consistent results.
     */
    @Override
    public final int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + ((bottom == null) ? 0 : bottom.hashCode());
        result = prime * result + ((diagonal == null) ? 0 : diagonal.hashCode());
        result = prime
                * result
                + ((diagonalDirection == null) ? 0 : diagonalDirection
                        .hashCode());
        result = prime * result + ((left == null) ? 0 : left.hashCode());
        result = prime * result + ((right == null) ? 0 : right.hashCode());
        result = prime * result + ((top == null) ? 0 : top.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final BorderSet other = (BorderSet) obj;
        if (bottom == null) {
            if (other.bottom != null)
                return false;
        } else if (!bottom.equals(other.bottom))
            return false;
        if (diagonal == null) {
            if (other.diagonal != null)
                return false;
        } else if (!diagonal.equals(other.diagonal))
            return false;
        // The direction is compared by identity, unlike the id fields, which use equals.
        if (diagonalDirection != other.diagonalDirection)
            return false;
        if (left == null) {
            if (other.left != null)
                return false;
        } else if (!left.equals(other.left))
            return false;
        if (right == null) {
            if (other.right != null)
                return false;
        } else if (!right.equals(other.right))
            return false;
        if (top == null) {
            if (other.top != null)
                return false;
        } else if (!top.equals(other.top))
            return false;
        return true;
    }

    /**
     * Ignores diagonalDirection: a set holding only a direction and no ids still counts as empty.
     */
    public final boolean isEmpty() {
        return (left == null && right == null && top == null && bottom == null
                && diagonal == null);
    }

    /**
     * Shallow: the clone refers to the same BorderStyleId objects and direction as the original.
     */
    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return (BorderSet) super.clone();
    }
}
