/*
 * Collapses runs of consecutive identical empty cells into one node that carries
 * table:number-columns-repeated. Callers pass each cell in column order together with the index of
 * its node in the shared list. A true result means the cell repeats the previous one, so the
 * caller should not emit it. flush must be called at the end of the row, or the last run's count
 * is never written.
 */
package com.priredex.export.birt23x;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tracks repeated columns for a row
 */
final class RepeatedColumnTracker {
    private Cell previousCell = null;
    private int repeatCount = 0;
    private final List<Node> nodes;
    private int nodeIndex;

    RepeatedColumnTracker(List<Node> nodes) {
        this.nodes = nodes;
    }

    /**
     * Example: three identical empty cells, the first at node 4. The first call returns false and
     * records index 4, the next two return true, and flush writes "3" on node 4.
     */
    boolean repeatIfSame(Cell cell, int nodeIndex) {
        // cells holding text are never merged into a repeated run
        boolean hasText = cell.getRuns().size() != 0;
        if (hasText) {
            flush();
            return false;
        }
        // a repeated cell takes the first one's style name, which also names its borders
        boolean identical = previousCell != null && previousCell.hasSameContent(cell);

        if (identical) {
            repeatCount++;
        } else {
            // The finished run's count is written before the new cell becomes the start of the
            // next run.
            writeRepeatCount();
            previousCell = cell;
            this.nodeIndex = nodeIndex;
            repeatCount = 0;
        }
        return identical;
    }

    private void writeRepeatCount() {
        // A run of a single cell gets no attribute.
        if (repeatCount != 0) {
            Element elem = (Element) nodes.get(nodeIndex);
            elem.setAttribute("table:number-columns-repeated", String.valueOf(repeatCount + 1));
        }
    }

    void flush() {
        writeRepeatCount();
        // Clears the run so that the next cell, or the next row, starts a new one.
        previousCell = null;
        nodeIndex = 0;
        repeatCount = 0;
    }
}
