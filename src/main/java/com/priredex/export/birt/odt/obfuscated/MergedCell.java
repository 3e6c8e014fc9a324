/*
 * Represents a cell spanning from a first cell to a second one. It takes its position from the
 * first cell and forwards every content, style and format call to that first cell. The second cell
 * only records where the merged range ends.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.TextRun;

import java.util.List;

/**
 * Represents group of cell being merged
 */
final class MergedCell extends Cell
{
    private final Cell first;
    private final Cell second;

    /**
     * The cells must be distinct and the second must not lie above or left of the first. For
     * example, first (column 2, row 3) with second (column 1, row 5) fails because 2 > 1. A null
     * first throws NullPointerException at the super call.
     */
    private MergedCell(Cell first, Cell second) throws MergeException, NullPointerException
    {
        super(first.column, first.row);
        this.first = first;
        this.second = second;
        // The check runs after super because Java requires the super call to come first; a
        // rejected pair never yields an instance.
        if (first.equals(second) || first.row > second.row || first.column > second.column)
            throw new MergeException(
                            new StringBuilder("Can't merge cells ").append(first).append(", ").append(second).toString());
    }

    public Cell getFirst()
    {
        return first;
    }

    public Cell getSecond()
    {
        return second;
    }

    // Delegating methods
    @Override
    public List<TextRun> getContents()
    {
        return first.getContents();
    }

    @Override
    public void setContents(List<TextRun> contents)
    {
        first.setContents(contents);
    }

    @Override
    public boolean isBlank()
    {
        return first.isBlank();
    }

    @Override
    public void addContent(TextRun content)
    {
        first.addContent(content);
    }

    @Override
    public CellStyle getStyle()
    {
        return first.getStyle();
    }

    @Override
    public void setStyle(CellStyle style)
    {
        first.setStyle(style);
    }

    @Override
    public void setFormat(CellFormat format)
    {
        first.setFormat(format);
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder("Merged cell = "); //$NON-NLS-1$
        builder.append(first.toString()).append(" -> ").append(second.toString()); //$NON-NLS-1$
        return builder.toString();
    }
}
