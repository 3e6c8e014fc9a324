/*
 * Describes one cell of an exported sheet at a fixed column and row: its style id, an optional
 * border set, an optional list of conditions, a text or numeric value, and merge spans. The
 * conditions and the border set are created lazily by their getters, so null means none was ever
 * asked for. matchesContent compares borders, conditions and style id but not the address, value
 * or spans, so two cells at different positions can match.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.util.ArrayList;
import java.util.List;

public class CellFormat {
    /**
     * Shared instance addressed at column -1, row -1.
     */
    public static final CellFormat EMPTY = new CellFormat(-1, -1);

    final int column;
    final int row;
    private List<TextRun> conditions = null;
    private Number numericValue = null;
    private CellValueType valueType = CellValueType.STRING;
    private String text = null;
    private CellStyleId styleId = CellStyleId.DEFAULT;
    private BorderSet borders = null;

    CellFormat(int column, int row) {
        this.row = row;
        this.column = column;
    }

    public final int getRow() {
        return row;
    }

    public final int getColumn() {
        return column;
    }

    /**
     * Creates an empty list on first call, so merely calling this makes conditions non-null;
     * matchesContent then sees an empty list, which is not equal to a null list in another cell.
     */
    public List<TextRun> getConditions() {
        if (this.conditions == null) {
            this.conditions = new ArrayList<TextRun>(1);
        }
        return conditions;
    }

    /**
     * True only when at least one condition exists; an allocated but empty list counts as none.
     */
    public boolean hasConditions() {
        if (this.conditions != null && this.conditions.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * A null argument is ignored, so this cannot clear the conditions; a non-null list is stored
     * as given, not copied.
     */
    public void setConditions(List<TextRun> spans) {
        if (spans != null) {
            this.conditions = spans;
        }
    }

    public void addCondition(TextRun span) {
        if (this.conditions == null) {
            this.conditions = new ArrayList<TextRun>(1);
        }
        this.conditions.add(span);
    }

    public CellStyleId getStyleId() {
        return styleId;
    }

    public void setStyleId(CellStyleId styleId) {
        this.styleId = styleId;
    }

    /**
     * Takes only the style id from the shared format; fill, alignment and the other settings stay
     * in CellFormat2.
     */
    public void applyFormat(CellFormat2 format) {
        this.styleId = format.getStyleId();
    }

    @Override
    public String toString() {
        // Prints the row first, then the column: row 3, column 5 gives cell[3,5].
        return new StringBuilder("cell[").append(row).append(",").append(column)
                .append("]").toString();
    }

    private boolean sameAddress(CellFormat other) {
        if (this.column == other.column && this.row == other.row) {
            return true;
        }
        return false;
    }

    public final boolean matchesContent(CellFormat other) {
        if (borders == null) {
            if (other.borders != null)
                return false;
        } else if (!borders.equals(other.borders))
            return false;
        if (conditions == null) {
            if (other.conditions != null)
                return false;
        } else if (!conditions.equals(other.conditions))
            return false;
        if (styleId == null) {
            if (other.styleId != null)
                return false;
        } else if (!styleId.equals(other.styleId))
            return false;
        return true;
    }

    void setBorders(BorderSet borders) {
        this.borders = borders;
    }

    public final BorderSet getBorders() {
        return borders;
    }

    /**
     * Same lazy pattern as getConditions: the first call stores an empty BorderSet, which
     * hasBorders still reports as false.
     */
    public final BorderSet getOrCreateBorders() {
        if (borders == null) {
            borders = new BorderSet();
        }
        return borders;
    }

    public final boolean hasBorders() {
        return (borders != null && !borders.isEmpty());
    }

    public final String getText() {
        return text;
    }

    private void setText(String text) {
        this.text = text;
    }

    public final Number getNumericValue() {
        return numericValue;
    }

    private void setNumericValue(Number numericValue) {
        this.numericValue = numericValue;
    }

    public final CellValueType getValueType() {
        return valueType;
    }

    private void setValueType(CellValueType valueType) {
        this.valueType = valueType;
    }

    /** The number format of a numeric cell, as the workbook styles name it; null when none. */
    private String numberFormat = null;

    public final String getNumberFormat() {
        return numberFormat;
    }

    public final boolean hasNumericValue() {
        return numericValue != null;
    }

    /** Columns and rows a merged cell spans, counted from this cell; 1 when not merged. */
    int columnSpan = 1;
    int rowSpan = 1;

    final void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    final void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }
}
