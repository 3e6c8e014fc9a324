package com.priredex.export.birt37x.odp.obfuscated;

import java.util.List;

/**
 * A cell that spans from first to second. Content, spans, style and border are all read from and
 * written to the first cell only.
 */
final class MergedCell
extends CellFormat {
    private final CellFormat first;
    private final CellFormat second;

    /**
     * Position comes from first. It rejects a second cell equal to first or lying above or to the
     * left of it. A null first throws before the check.
     */
    private MergedCell(CellFormat first, CellFormat second)
    throws NullPointerException, CellMergeException {
        super(first.row, first.column);
        if (first.equals(second) ||
        	!(first.column <= second.column 
            && first.row <= second.row)) {
            throw new CellMergeException("Can't merge cells " + first + ", " + second);
        }
        this.first = first;
        this.second = second;
    }

    public final CellFormat getFirst() {
        return this.first;
    }

    public final CellFormat getSecond() {
        return this.second;
    }

    @Override
    public final List<TextSpan> getSpans() {
        return this.first.getSpans();
    }

    @Override
    public final void setSpans(List<TextSpan> spans) {
        this.first.setSpans(spans);
    }

    @Override
    public final boolean hasContent() {
        return this.first.hasContent();
    }

    @Override
    public final void addSpan(TextSpan span) {
        this.first.addSpan(span);
    }

    @Override
    public final CellStyle getStyle() {
        return this.first.getStyle();
    }

    @Override
    public final void setStyle(CellStyle style) {
        this.first.setStyle(style);
    }

    @Override
    public final void setBorder(CellBorder border) {
        this.first.setBorder(border);
    }

    @Override
    public final String toString() {
        return "Merged cell = " + this.first.toString() + " -> " + this.second.toString();
    }
}
