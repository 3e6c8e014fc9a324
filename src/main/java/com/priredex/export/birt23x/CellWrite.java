/*
 * Merged range that stands at its first cell's position. Content, style and border reads and
 * writes all go to the first cell, so a change through the merge is a change to that cell, and the
 * reverse. The constructor rejects a range of one cell and a range whose last cell is above or
 * left of its first; a range in a single row or column is accepted.
 */
package com.priredex.export.birt23x;

import java.util.List;

/**
 * A range of cells shown as one, from its first (top left) to its last (bottom right) cell.
 * Content, style and borders are those of the first cell.
 */
final class CellWrite extends Cell {

    private final Cell first;
    private final Cell last;

    /**
     * @throws ExportMessageException when last is first, above it or left of it
     */
    CellWrite(Cell first, Cell last) throws ExportMessageException {
        super(first.getColumn(), first.getRow());
        // With first at column 2, row 3: last at the same spot, at row 1 or at column 0 is
        // rejected, while column 2, row 5 or column 4, row 3 is accepted.
        if (first.isSamePosition(last) || first.getRow() > last.getRow() || first.getColumn() > last.getColumn()) {
            throw new ExportMessageException("Can't merge cells " + first + ", " + last);
        }
        this.first = first;
        this.last = last;
    }

    /** @return the first cell, which holds the content */
    Cell getCell() {
        return first;
    }

    Cell getLastCell() {
        return last;
    }

    /**
     * The merge keeps no copy of its own, so the first cell and the merge can never disagree.
     */
    @Override
    public List<TextRun> getRuns() {
        return first.getRuns();
    }

    @Override
    public void setRuns(List<TextRun> runs) {
        first.setRuns(runs);
    }

    @Override
    public CellStyle2 getStyle() {
        return first.getStyle();
    }

    @Override
    public void setStyle(CellStyle2 style) {
        first.setStyle(style);
    }

    @Override
    public PatternFillMap getBorders() {
        return first.getBorders();
    }

    @Override
    public void setBorders(PatternFillMap borders) {
        first.setBorders(borders);
    }

    @Override
    public String toString() {
        return "merged " + first + " -> " + last;
    }
}
