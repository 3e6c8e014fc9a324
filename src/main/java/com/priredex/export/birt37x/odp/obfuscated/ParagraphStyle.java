/*
 * Stores paragraph properties together with a bit mask of which ones were set. Each has-method
 * tests one bit, and each getter returns the raw field, which stays 0 or false when the property
 * is unset. The fields are package-private, so only code in this package can set them, and it must
 * set the matching bit along with the value, or the has-checks will ignore it. alignment has no
 * bit; null means it is unset. equals and hashCode let two styles be compared by value, for
 * example against the document defaults.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Paragraph properties. Each optional property records in a bit of {@code present} whether it was
 * set, so writers emit only what a paragraph sets and inherit the rest from the defaults. Lengths
 * are in points.
 */
public final class ParagraphStyle {

    /**
     * Each flag is a distinct power of two, so flags combine with |; LINE_SPACING | INDENT is 1 |
     * 32 = 33.
     */
    static final int LINE_SPACING = 1;
    static final int MARGIN_LEFT = 1 << 1;
    static final int MARGIN_RIGHT = 1 << 2;
    static final int PADDING_LEFT = 1 << 3;
    static final int PADDING_RIGHT = 1 << 4;
    static final int INDENT = 1 << 5;
    static final int HANGING_PUNCT = 1 << 6;
    static final int SPACE_BEFORE = 1 << 7;
    static final int SPACE_AFTER = 1 << 8;
    static final int BREAK_BEFORE = 1 << 9;
    static final int BREAK_AFTER = 1 << 10;
    static final int RTL = 1 << 11;
    // Word paragraphs only: hanging indent, automatic spacing, mirrored indents, word wrap.
    static final int HANGING = 1 << 12;
    static final int BEFORE_AUTOSPACING = 1 << 13;
    static final int AFTER_AUTOSPACING = 1 << 14;
    static final int MIRROR_INDENTS = 1 << 15;
    static final int WORD_WRAP = 1 << 16;

    /**
     * The bit mask of set properties; 0 means nothing is set and every has-method returns false.
     */
    int present;
    /**
     * alignment is public and has no bit; writers test it against null instead.
     */
    public TextAlign alignment;
    float lineSpacing;
    float marginLeft;
    float marginRight;
    float paddingLeft;
    float paddingRight;
    float indent;
    float hangingPunct;
    float spaceBefore;
    float spaceAfter;
    boolean breakBefore;
    boolean breakAfter;
    boolean rtl;
    float hanging;
    public boolean beforeAutospacing;
    public boolean afterAutospacing;
    public boolean mirrorIndents;
    public boolean wordWrap;

    /**
     * With present = 33, has(INDENT) gives 33 & 32 = 32, which is non-zero, while has(MARGIN_LEFT)
     * gives 33 & 2 = 0.
     */
    private boolean has(int bit) {
        return (present & bit) != 0;
    }

    public final boolean hasLineSpacing() { return has(LINE_SPACING); }
    /**
     * Getters do not check the bit: an unset line spacing reads as 0, so test hasLineSpacing
     * first.
     */
    public final float getLineSpacing() { return lineSpacing; }
    public final boolean hasMarginLeft() { return has(MARGIN_LEFT); }
    public final float getMarginLeft() { return marginLeft; }
    public final boolean hasMarginRight() { return has(MARGIN_RIGHT); }
    public final float getMarginRight() { return marginRight; }
    final boolean hasPaddingLeft() { return has(PADDING_LEFT); }
    final float getPaddingLeft() { return paddingLeft; }
    final boolean hasPaddingRight() { return has(PADDING_RIGHT); }
    final float getPaddingRight() { return paddingRight; }
    public final boolean hasIndent() { return has(INDENT); }
    public final float getIndent() { return indent; }
    final boolean hasHangingPunct() { return has(HANGING_PUNCT); }
    final float getHangingPunct() { return hangingPunct; }
    public final boolean hasSpaceBefore() { return has(SPACE_BEFORE); }
    public final float getSpaceBefore() { return spaceBefore; }
    public final boolean hasSpaceAfter() { return has(SPACE_AFTER); }
    public final float getSpaceAfter() { return spaceAfter; }
    final boolean hasBreakBefore() { return has(BREAK_BEFORE); }
    final boolean hasBreakAfter() { return has(BREAK_AFTER); }
    public final boolean hasRtl() { return has(RTL); }
    public final boolean isRtl() { return rtl; }
    public final boolean hasHanging() { return has(HANGING); }
    public final float getHanging() { return hanging; }
    public final boolean hasBeforeAutospacing() { return has(BEFORE_AUTOSPACING); }
    public final boolean hasAfterAutospacing() { return has(AFTER_AUTOSPACING); }
    public final boolean hasMirrorIndents() { return has(MIRROR_INDENTS); }
    public final boolean hasWordWrap() { return has(WORD_WRAP); }

    @Override
    public final int hashCode() {
        // Hashes present, alignment and six of the lengths and leaves the other fields to equals;
        // styles that differ only in those fields share a hash but still compare unequal.
        int h = present;
        h = 31 * h + (alignment == null ? 0 : alignment.hashCode());
        h = 31 * h + Float.floatToIntBits(lineSpacing) + Float.floatToIntBits(marginLeft) + Float.floatToIntBits(marginRight);
        h = 31 * h + Float.floatToIntBits(indent) + Float.floatToIntBits(spaceBefore) + Float.floatToIntBits(spaceAfter);
        return h;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ParagraphStyle p = (ParagraphStyle) o;
        // present is compared too, so two styles with the same values but different set-flags are
        // unequal; alignment is compared by identity.
        return present == p.present && alignment == p.alignment && lineSpacing == p.lineSpacing
                && marginLeft == p.marginLeft && marginRight == p.marginRight
                && paddingLeft == p.paddingLeft && paddingRight == p.paddingRight && indent == p.indent
                && hangingPunct == p.hangingPunct && spaceBefore == p.spaceBefore
                && spaceAfter == p.spaceAfter && breakBefore == p.breakBefore
                && breakAfter == p.breakAfter && rtl == p.rtl && hanging == p.hanging
                && beforeAutospacing == p.beforeAutospacing && afterAutospacing == p.afterAutospacing
                && mirrorIndents == p.mirrorIndents && wordWrap == p.wordWrap;
    }
}
