/*
 * Holds one spreadsheet cell's grid position, its text runs, a style and an optional border map,
 * and compares cells either by position or by content so that identical neighbours can be
 * detected. Runs start as an empty list, style starts as CellStyle2.DEFAULT, and borders start
 * null until getOrCreateBorders or setBorders fills them.
 */
package com.priredex.export.birt23x;

import java.util.ArrayList;
import java.util.List;

class Cell {
    /**
     * Shared sentinel at position (-1,-1); it is mutable, so a setter call on it changes it for
     * every holder.
     */
    public final static Cell EMPTY_CELL = new Cell(-1, -1);

    private List<TextRun> runs = new ArrayList<>(1);
    private CellStyle2 style = CellStyle2.DEFAULT;
    private PatternFillMap borders = null;
    private int row;
    private int column;

    /**
     * Takes the column before the row, while toString prints the row first.
     */
    Cell(int column, int row) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public List<TextRun> getRuns() {
        return runs;
    }

    public void setRuns(List<TextRun> runs) {
        this.runs = runs;
    }

    public CellStyle2 getStyle() {
        return style;
    }

    public void setStyle(CellStyle2 style) {
        this.style = style;
    }

    @Override
    public String toString() {
        return "cell[" + row + "," + column + "]";
    }

    public boolean isSamePosition(Cell other) {
        return getColumn() == other.getColumn() && getRow() == other.getRow();
    }

    /**
     * Compares borders, runs and style with null-aware equals and ignores position, so two cells
     * in different columns can match; two cells with no borders, empty runs and equal styles count
     * as the same.
     */
    public boolean hasSameContent(Cell other) {
        if (borders == null) {
            if (other.borders != null) {
                return false;
            }
        } else if (!borders.equals(other.borders)) {
            return false;
        }
        if (runs == null) {
            if (other.runs != null) {
                return false;
            }
        } else if (!runs.equals(other.runs)) {
            return false;
        }
        if (style == null) {
            if (other.style != null) {
                return false;
            }
        } else if (!style.equals(other.style)) {
            return false;
        }
        return true;
    }

    public void setBorders(PatternFillMap borders) {
        this.borders = borders;
    }

    public PatternFillMap getBorders() {
        return borders;
    }

    /**
     * Creates the map on the first call and returns that same instance afterwards, so callers can
     * fill it in place.
     */
    public PatternFillMap getOrCreateBorders() {
        if (this.borders == null)
            this.borders = new PatternFillMap();
        return borders;
    }
}
