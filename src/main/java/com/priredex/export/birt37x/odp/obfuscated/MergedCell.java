/*
 * A cell format covering the rectangle from one cell to another. Every formatting read and write
 * is passed to the top-left cell.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.util.List;

public final class MergedCell
extends CellFormat {
    private final CellFormat first;
    private final CellFormat second;

    /**
     * The top-left cell's row and column become this cell's own. The pair is rejected when the
     * cells are equal or the second lies above or left of the first. A null first fails at
     * first.row before the check.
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
    public final List<TextRun> getConditions() {
        return this.first.getConditions();
    }

    @Override
    public final void setConditions(List<TextRun> spans) {
        this.first.setConditions(spans);
    }

    @Override
    public final boolean hasConditions() {
        return this.first.hasConditions();
    }

    @Override
    public final void addCondition(TextRun span) {
        this.first.addCondition(span);
    }

    @Override
    public final CellStyleId getStyleId() {
        return this.first.getStyleId();
    }

    @Override
    public final void setStyleId(CellStyleId style) {
        this.first.setStyleId(style);
    }

    @Override
    public final void setBorders(BorderSet border) {
        this.first.setBorders(border);
    }

    /**
     * The span is inclusive: columns 3 to 5 give 5 - 3 + 1 = 3, and a merge within one column
     * gives 1.
     */
    public final int getColumnSpan() {
        return this.second.column - this.first.column + 1;
    }

    /**
     * Rows 2 to 2 give 1, and rows 2 to 6 give 5.
     */
    public final int getRowSpan() {
        return this.second.row - this.first.row + 1;
    }

    @Override
    public final String toString() {
        return "Merged cell = " + this.first.toString() + " -> " + this.second.toString();
    }
}
