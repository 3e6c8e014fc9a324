/*
 * Shared formatting for a group of cells: fill, horizontal and vertical alignment, wrapping,
 * shrink-to-fit and reading order, keyed by a CellStyleId. A CellFormat points to one of these
 * through its style id, copied in by applyFormat. equals compares all the formatting fields but
 * not the style id, so a format with the same look can be found whatever its id. hashCode uses
 * only the fill and the two alignments, which stays consistent because equal objects always share
 * those.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.VerticalAlignment;
import com.priredex.export.birt.odt.obfuscated.TextDirection;

public final class CellFormat2 implements Cloneable {
    /**
     * Built with only a style id; every other field keeps its declared default: an empty Fill,
     * left and top alignment, no wrap, no shrink and the default reading order.
     */
    public static final CellFormat2 DEFAULT = new CellFormat2(CellStyleId.DEFAULT);

    private CellStyleId styleId = CellStyleId.DEFAULT;
    private Fill fill = new Fill();
    private TextAlign horizontalAlignment = TextAlign.LEFT;
    private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;
    private boolean wrapText = false;
    private boolean shrinkToFit = false;
    private TextDirection readingOrder = TextDirection.DEFAULT;

    CellFormat2() {
    }

    private CellFormat2(CellStyleId id) {
        this.styleId = id;
    }

    /**
     * A null fill is replaced by a new Fill, so fill is non-null after construction; the other
     * arguments are stored as given, nulls included, and the style id stays DEFAULT until
     * setStyleId is called.
     */
    CellFormat2(Fill fillFormat, TextAlign horizontal,
            VerticalAlignment vertical, boolean wrapText, boolean shrinkToFit,
            TextDirection order) {
        this.fill = fillFormat == null ? new Fill() : fillFormat;
        this.horizontalAlignment = horizontal;
        this.verticalAlignment = vertical;
        this.wrapText = wrapText;
        this.shrinkToFit = shrinkToFit;
        this.readingOrder = order;
    }

    public final TextAlign getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public final void setHorizontalAlignment(TextAlign horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public final VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public final void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public final Fill getFill() {
        return fill;
    }

    /**
     * Unlike the constructor, which substitutes an empty Fill for null, this rejects null
     * outright.
     */
    public final void setFill(Fill fillFormat) {
        if (fillFormat == null) {
            throw new IllegalArgumentException(
                    "fillFormat parameter can't be null.");
        }
        this.fill = fillFormat;
    }

    public final TextDirection getReadingOrder() {
        return readingOrder;
    }

    @SuppressWarnings("unused")
    private void setReadingOrder(TextDirection readingOrder) {
        this.readingOrder = readingOrder;
    }

    /**
     * Leaves out wrapText, shrinkToFit and readingOrder: formats that differ only there share a
     * hash but are still unequal.
     */
    @Override
    public final int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + ((fill == null) ? 0 : fill.hashCode());
        result = prime
                * result
                + ((horizontalAlignment == null) ? 0 : horizontalAlignment
                        .hashCode());
        result = prime
                * result
                + ((verticalAlignment == null) ? 0 : verticalAlignment
                        .hashCode());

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
        final CellFormat2 other = (CellFormat2) obj;
        if (fill == null) {
            if (other.fill != null)
                return false;
        } else if (!fill.equals(other.fill))
            return false;
        if (horizontalAlignment == null) {
            if (other.horizontalAlignment != null)
                return false;
        } else if (!horizontalAlignment.equals(other.horizontalAlignment))
            return false;
        if (verticalAlignment == null) {
            if (other.verticalAlignment != null)
                return false;
        } else if (!verticalAlignment.equals(other.verticalAlignment))
            return false;
        if (wrapText != other.wrapText) {
            return false;
        }
        if (shrinkToFit != other.shrinkToFit) {
            return false;
        }
        if (readingOrder != other.readingOrder) {
            return false;
        }

        return true;
    }

    public final boolean isWrapText() {
        return wrapText;
    }

    @SuppressWarnings("unused")
    private void setWrapText(boolean wrapText) {
        this.wrapText = wrapText;
    }

    public final boolean isShrinkToFit() {
        return shrinkToFit;
    }

    @SuppressWarnings("unused")
    private void setShrinkToFit(boolean shrinkToFit) {
        this.shrinkToFit = shrinkToFit;
    }

    final void setStyleId(CellStyleId styleId) {
        this.styleId = styleId;
    }

    public final CellStyleId getStyleId() {
        return styleId;
    }

    /**
     * Copies the fill so changing the clone's fill leaves the original alone; the alignments and
     * reading order stay shared references. Any failure is rethrown as CloneNotSupportedException
     * with its message.
     */
    private CellFormat2 copy() throws CloneNotSupportedException {
        CellFormat2 newCopy = null;
        try {
            newCopy = (CellFormat2) super.clone();
            newCopy.fill = fill.copy();
        } catch (Exception ce) {
            throw new CloneNotSupportedException(ce.getLocalizedMessage());
        }
        return newCopy;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
