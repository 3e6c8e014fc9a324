/*
 * Immutable value for how a cell shows its content, used as a key so that equal appearances become
 * one registered style. Equality compares the enum alignments by identity, the background with its
 * own equals, and the two flags. hashCode mixes the same fields, so objects that are equal here
 * always hash alike. Neither method checks the alignments or the background for null, so all three
 * must be set.
 */
package com.priredex.export.birt23x;

/**
 * How a cell shows its content: alignments, background, wrapping and shrinking. Equal appearances
 * are one cell style.
 */
final class CellAppearance {

    private final HorizontalAlignment horizontalAlignment;
    private final VerticalAlignment verticalAlignment;
    private final Fill background;
    private final boolean wrapText;
    private final boolean shrinkToFit;

    CellAppearance(HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment,
            Fill background, boolean wrapText, boolean shrinkToFit) {
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
        this.background = background;
        this.wrapText = wrapText;
        this.shrinkToFit = shrinkToFit;
    }

    HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    Fill getBackground() {
        return background;
    }

    boolean isWrapText() {
        return wrapText;
    }

    boolean isShrinkToFit() {
        return shrinkToFit;
    }

    @Override
    public int hashCode() {
        // The flags get different bits (1 and 2), so a wrap-only appearance and a shrink-only
        // appearance that are otherwise equal hash differently.
        return horizontalAlignment.hashCode() ^ verticalAlignment.hashCode() ^ background.hashCode()
                ^ (wrapText ? 1 : 0) ^ (shrinkToFit ? 2 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CellAppearance)) {
            return false;
        }
        CellAppearance other = (CellAppearance) obj;
        return horizontalAlignment == other.horizontalAlignment && verticalAlignment == other.verticalAlignment
                && background.equals(other.background) && wrapText == other.wrapText
                && shrinkToFit == other.shrinkToFit;
    }
}
