/*
 * Stores a sheet's cells sparsely in a map keyed by row and column packed into one long, with row
 * heights, column widths and merged regions beside it. Every stored cell goes through the sheet's
 * own BorderCache. maxRow and maxColumn grow with every stored cell, height and width and never
 * shrink, giving writers the extent to loop over.
 */
package com.priredex.export.birt23x;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.report.engine.content.IStyle;

/**
 * A sparse grid of styled values with row heights, column widths and merged regions, as laid out
 * by BorderBuilder. Cells never set hold the one default cell, which has an empty style.
 */
final class StyleSheet extends StyledItem {

    private String name;
    private final BorderCache cache = new BorderCache();
    private final StyledValue defaultCell;
    private final Map<Long, StyledValue> cells = new HashMap<Long, StyledValue>();
    private final List<BorderSpec> regions = new ArrayList<BorderSpec>();
    private final Map<Integer, Integer> rowHeights = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> columnWidths = new HashMap<Integer, Integer>();
    private int maxRow = -1;
    private int maxColumn = -1;

    static StyleSheet create(String name, IStyle style) {
        return new StyleSheet(name, style);
    }

    private StyleSheet(String name, IStyle style) {
        super(style);
        this.name = name;
        // One default instance per sheet; addRegion tells free positions from taken ones by
        // comparing with it by identity.
        this.defaultCell = cache.intern(StyledValue.of(null, PropertyStyle.create()));
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    StyledValue getDefaultCell() {
        return defaultCell;
    }

    /**
     * @return the value at the position, or the default cell when none was set; with create, the
     *         default cell is stored there, which extends the sheet to the position
     */
    StyledValue cellAt(int row, int column, boolean create) {
        StyledValue cell = cells.get(key(row, column));
        if (cell == null) {
            cell = defaultCell;
            if (create) {
                // Storing the default cell changes no content but raises maxRow and maxColumn to
                // cover the position.
                put(row, column, cell);
            }
        }
        return cell;
    }

    /**
     * Gives the cell the value and style; a merged region it belongs to stays.
     */
    void setCell(int row, int column, Object value, IStyle style) {
        // The style is applied to the current cell first and the value set on the result, so a
        // region the cell already carries is kept.
        StyledValue cell = cache.internWithStyle(cellAt(row, column, false), style);
        put(row, column, cache.internWithValue(cell, value));
    }

    void updateCellValue(int row, int column, Object value) {
        put(row, column, cache.internWithValue(cellAt(row, column, false), value));
    }

    /**
     * Adds the region of the cells from top, left to bottom, right (included). When one of them is
     * already taken, the region is returned as overlapping and not added.
     */
    BorderSpec addRegion(int top, int left, int bottom, int right) {
        boolean overlapping = false;
        // break leaves only the column loop; the row loop's !overlapping test then stops the scan
        // at the first taken cell.
        for (int row = top; row <= bottom && !overlapping; row++) {
            for (int column = left; column <= right; column++) {
                // A position is free only when it holds nothing or the default cell itself, so
                // after addRegion(0, 0, 1, 1) a call to addRegion(1, 1, 2, 2) overlaps at row 1,
                // column 1.
                if (cellAt(row, column, false) != defaultCell) {
                    overlapping = true;
                    break;
                }
            }
        }
        BorderSpec region = new BorderSpec(top, left, bottom, right, overlapping);
        if (!overlapping) {
            regions.add(region);
            for (int row = top; row <= bottom; row++) {
                for (int column = left; column <= right; column++) {
                    // Each covered cell becomes the default cell carrying the region, which marks
                    // it taken for later regions.
                    put(row, column, cache.internWithBorder(defaultCell, region));
                }
            }
        }
        return region;
    }

    Iterator<BorderSpec> regionIterator() {
        return regions.iterator();
    }

    void setRowHeight(int row, int height) {
        rowHeights.put(row, height);
        maxRow = Math.max(maxRow, row);
    }

    int getRowHeight(int row) {
        Integer height = rowHeights.get(row);
        // An unset row or column reads as 0.
        return height != null ? height : 0;
    }

    void setColumnWidth(int column, int width) {
        columnWidths.put(column, width);
        maxColumn = Math.max(maxColumn, column);
    }

    int getColumnWidth(int column) {
        Integer width = columnWidths.get(column);
        return width != null ? width : 0;
    }

    /** @return the highest row index with a cell or a height, -1 for an empty sheet */
    int maxRow() {
        return maxRow;
    }

    /** @return the highest column index with a cell or a width, -1 for an empty sheet */
    int maxColumn() {
        return maxColumn;
    }

    private void put(int row, int column, StyledValue cell) {
        cells.put(key(row, column), cell);
        maxRow = Math.max(maxRow, row);
        maxColumn = Math.max(maxColumn, column);
    }

    private static Long key(int row, int column) {
        // Row in the high 32 bits, column in the low; the mask keeps a negative column from
        // filling the row bits. E.g. row 2, column 3 gives 8589934595.
        return Long.valueOf(((long) row << 32) | (column & 0xffffffffL));
    }
}
