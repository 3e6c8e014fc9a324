package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.CellFormat;
import com.priredex.export.birt37x.odp.obfuscated.CellHolder;
import com.priredex.export.birt37x.odp.obfuscated.ColumnStyleWriter;
import com.priredex.export.birt37x.odp.obfuscated.MergedCell;
import com.priredex.export.birt37x.odp.obfuscated.TextRun;
import com.priredex.export.birt37x.odp.obfuscated.Worksheet;
import com.priredex.export.birt37x.odp.obfuscated.Row;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.WriterContext;
import com.priredex.export.birt37x.odp.obfuscated.XmlStreamHandler;

/**
 * Writes table structure (columns, rows, cells) for ODF documents.
 * <p>
 * Merged cells are written with span attributes, the positions they cover
 * as covered cells, and text runs as paragraphs inside cells.
 * </p>
 */
public final class TableEmitter {
    /** Direct XML writer for emitting elements and text. */
    public final XmlStreamHandler writer;
    /** Style resolver for automatic style name lookup. */
    public final ColumnStyleWriter styles;

    /**
     * Canonical key encoding for a (column, row) coordinate pair.
     *
     * @param col zero-based column index
     * @param row zero-based row index
     * @return a unique long key for use in a span map
     */
    public static long cellKey(int col, int row) {
        // The column is shifted by one so column 0 still sets the high word. Example: cellKey(0,
        // 5) is (1 << 32) + 5 = 4294967301. The key stays unique only for non-negative rows, since
        // a negative row borrows from the high word.
        return ((long) (col + 1) << 32) + row;
    }

    public TableEmitter(XmlStreamHandler writer, ColumnStyleWriter styles) {
        this.writer = writer;
        this.styles = styles;
    }

    /**
     * Writes the complete table structure: columns, rows, and cells.
     * Skips empty tables.
     *
     * @param page the page containing the table
     * @throws XMLStreamException if XML writing fails
     * @throws IOException if I/O error occurs
     */
    final void writeTable(Page page) throws XMLStreamException, IOException {
        Worksheet tb = page.getTable();
        // An empty table writes no columns and no rows. getTable() creates a table on demand, so
        // this check also covers pages that never defined one.
        if (tb.isEmpty()) {
            return;
        }

        // Write <table:table-column> elements
        this.writeColumns(tb);

        // Build span map: ((col + 1) << 32) + row → CellHolder
        final Map<Long, CellHolder> spanMap = this.buildSpanMap(tb);

        this.writeRows(tb, spanMap);
    }

    /**
     * Builds the span map for merged cell lookup.
     * <p>
     * Iterates over all merged cells and registers each covered grid position
     * in a {@link HashMap} keyed by {@code ((long) (col + 1) << 32) + row}.
     * Covered cells are stored as {@code new CellHolder(null)} (not-first);
     * the first cell of each merge block is stored as
     * {@code new CellHolder(mc)} (first). This encodes first/covered
     * distinction directly in the map.
     * </p>
     *
     * @param tb the table model
     * @return map keyed by long encoding ((col + 1) << 32) + row
     */
    private Map<Long, CellHolder> buildSpanMap(Worksheet tb) {
        final Map<Long, CellHolder> spanMap = new HashMap<>();
        if (tb.hasCellRecords()) {
            for (MergedCell mc : tb.getCellRecords()) {
                CellFormat start = mc.getFirst();
                int startCol = start.getColumn();
                int startRow = start.getRow();
                CellFormat end = mc.getSecond();
                int endCol = end.getColumn();
                int endRow = end.getRow();
                for (int c = startCol; c <= endCol; c++) {
                    for (int r = startRow; r <= endRow; r++) {
                        // Every position in the block is first marked as covered, including the
                        // start position.
                        spanMap.put(cellKey(c, r), new CellHolder(null));
                    }
                }
                // This put runs after the loops so it overwrites the covered marker at the start
                // position. Swapping the order would turn every start cell into a covered cell.
                // Where two blocks overlap, the block iterated later wins.
                spanMap.put(cellKey(startCol, startRow), new CellHolder(mc));
            }
        }
        return spanMap;
    }

    /**
     * Writes all table rows with their cell contents.
     * <p>
     * Consecutive rows for which {@code row.hasSameContent(nextRow)} holds
     * are collapsed into a single {@code <table:table-row>} element with
     * {@code table:number-rows-repeated} set to the run length.
     * </p>
     *
     * @param tb the table model
     * @param spanMap merge span metadata
     * @throws XMLStreamException if XML writing fails
     */
    public void writeRows(Worksheet tb, Map<Long, CellHolder> spanMap) throws
            XMLStreamException {
        // Write rows
        final WriterContext tw = writer.handler;
        final int rowCount = tb.getRowCount();
        for (int r = 0; r < rowCount; r++) {
            // A missing row model is treated as Row.NO_ROW, so gaps in the table compare
            // equal to each other.
            final Row row = Optional.ofNullable(tb.getRow(r)).orElse(Row.NO_ROW);
            final Row prevRow = (r > 0)
                    ? Optional.ofNullable(tb.getRow(r - 1)).orElse(Row.NO_ROW)
                    : null;

            // A row that matches its predecessor was already counted by the earlier run's repeat
            // attribute, so it emits nothing.
            final boolean continuesPrevious = r > 0 && row.hasSameContent(prevRow);

            if (continuesPrevious) {
                continue;
            }

            int repeatCount = 1;

            // If the scan below never finds a different row, the run extends to the last row.
            int endRow = rowCount;
            for (int nextRow = r + 1; nextRow < tb.getRowCount(); nextRow++) {
                final Row nextModel = Optional.ofNullable(tb.getRow(nextRow))
                        .orElse(Row.NO_ROW);
                if (!row.hasSameContent(nextModel)) {
                    endRow = nextRow;
                    break;
                }
            }
            // Example: with r = 2, rows 3 and 4 the same, and row 5 different, endRow is 5 and
            // repeatCount is 3.
            repeatCount = endRow - r;

            final String rowStyleName = this.styles.rowStyleName(row);
            tw.startElement("table", "table-row");
            if (repeatCount > 1) {
                tw.writeAttribute("table", "number-rows-repeated",
                        String.valueOf(repeatCount));
            }
            tw.writeAttribute("table", "style-name", rowStyleName);
            {
                // Only the first row of a run has its cells written. The repeat attribute
                // reproduces that content for the rows that follow in the run.
                this.writeCells(tb, r, spanMap);

                tw.endElement();
            }
        }
    }

    /**
     * Writes all cells in a single row.
     * <p>
     * A single strategy handles regular cells, first-cell merge markers,
     * and covered positions uniformly:
     * <ol>
     *   <li>Look up the cell's span info via canonical key.</li>
     *   <li>If the table has no merged cells, or the position is not in the
     *       span map, call {@link #writeCell(CellFormat, int, int, Worksheet, Map, boolean)}
     *       and advance past any repetition.</li>
     *   <li>If it is the first cell of a merge, emit
     *       {@code table:table-cell} with span attributes and its content.</li>
     *   <li>Otherwise emit {@code table:covered-table-cell}.</li>
     * </ol>
     * </p>
     *
     * @param tb the table model
     * @param rowIdx zero-based row index
     * @param spanMap merge span metadata
     * @throws XMLStreamException if XML writing fails
     */
    private void writeCells(Worksheet tb, int rowIdx,
            Map<Long, CellHolder> spanMap) throws XMLStreamException {
        final WriterContext tw = writer.handler;
        final int colCount = tb.getColumnCount();
        final boolean span = tb.hasCellRecords();

        // These two values skip the columns that a regular cell's number-columns-repeated
        // attribute already covers. Example: consumedCols 3 at c = 1 skips columns 2 and 3 and
        // resumes at 4.
        boolean regularCellPending = false;
        int regularCellSkipTarget = -1;

        for (int c = 0; c < colCount; c++) {

            if (regularCellPending) {
                if (c >= regularCellSkipTarget) {
                    regularCellPending = false;
                } else {
                    continue;
                }
            }

            final CellFormat cell = Optional.ofNullable(tb.getCell(c, rowIdx))
                    .orElse(CellFormat.EMPTY);
            final CellHolder spanInfo = spanMap.get(cellKey(c, rowIdx));

            // Positions missing from the map, or any position when the table has no merged cells,
            // are written as regular cells.
            if (span && spanInfo != null) {
                final MergedCell mc = spanInfo.cell;
                if (mc != null) {
                    // writeSpannedCell opens the element first, so writeCell is passed true and
                    // only adds the style, the text and the closing tag. It returns 0, so no
                    // columns are skipped here.
                    this.writeCell(this.writeSpannedCell(mc), rowIdx, c, tb, spanMap, true);
                } else {
                    // Each covered position gets its own element, so the column count in each row
                    // stays intact.
                    tw.writeEmptyElement("table", "covered-table-cell");
                }
            } else {
                final int consumedCols = this.writeCell(cell, rowIdx, c, tb, spanMap, false);
                if (consumedCols > 1) {
                    regularCellPending = true;
                    regularCellSkipTarget = c + consumedCols;
                }
            }
        }
    }


    /**
     * Writes a single cell's complete XML structure.
     * <p>
     * When the cell element is not yet open:
     * </p>
     * <ol>
     *   <li>Opens {@code <table:table-cell>}.</li>
     *   <li>Scans forward to compute how many consecutive cells are the
     *       same; if {@code > 1}, writes the
     *       {@code table:number-columns-repeated} attribute.</li>
     * </ol>
     * <p>
     * In all cases:
     * </p>
     * <ol>
     *   <li>Writes the {@code table:style-name} attribute.</li>
     *   <li>If the cell has text, opens {@code <text:p>}, writes one
     *       {@code <text:span>} per {@link TextRun}, and closes it.</li>
     *   <li>Closes the cell element.</li>
     * </ol>
     *
     * @param cell the cell model (never null)
     * @param rowIdx zero-based row index
     * @param colIdx zero-based column index
     * @param tb the table model
     * @param spanMap merge span metadata
     * @param covered whether the cell element was already opened by the caller
     * @return the number of columns covered by repetition (0 if the element was already open)
     * @throws XMLStreamException if XML writing fails
     */
    private int writeCell(CellFormat cell, int rowIdx, int colIdx, Worksheet tb,
            Map<Long, CellHolder> spanMap, boolean covered) throws XMLStreamException {
        final WriterContext tw = writer.handler;
        // The value stays 0 when the caller has already opened the element, and the caller then
        // skips no columns.
        int repeatCount = 0;
        if (!covered) {
            tw.startElement("table", "table-cell");

            final int colCount = tb.getColumnCount();
            int endCol = colCount;
            for (int nextCol = colIdx + 1; nextCol < colCount; nextCol++) {
                final CellFormat nextCell = Optional.ofNullable(tb.getCell(nextCol, rowIdx))
                        .orElse(CellFormat.EMPTY);
                // The forward scan compares cell models and stops at any merged or covered position.
                if (!cell.matchesContent(nextCell) || spanMap.containsKey(cellKey(nextCol, rowIdx))) {
                    endCol = nextCol;
                    break;
                }
            }
            // Example: with colIdx 1 and columns 2 and 3 equal to it, endCol is 4, giving a repeat
            // of 3.
            repeatCount = endCol - colIdx;
            if (repeatCount > 1) {
                tw.writeAttribute("table", "number-columns-repeated",
                        String.valueOf(repeatCount));
            }
        }

        final String cellStyleName = this.styles.cellStyleName(cell);
        tw.writeAttribute("table", "style-name", cellStyleName);
        // A cell without text closes with no text:p child.
        if (cell.hasConditions()) {
            tw.startElement("text", "p");

            for (final TextRun run : cell.getConditions()) {
                this.writeSpan(tw, run);
            }

            tw.endElement();
        }

        tw.endElement();
        return repeatCount;
    }

    /**
     * Writes a {@code <text:p>} containing each of the cell's text runs
     * wrapped in {@code <text:span style-name="...">}.
     *
     * @param cell the cell model
     * @param tw the XML output stream
     * @throws XMLStreamException if XML writing fails
     */
    private void writeCellText(CellFormat cell, WriterContext tw) throws
            XMLStreamException {
        tw.startElement("text", "p");
        for (final TextRun run : cell.getConditions()) {
            writeSpan(tw, run);
        }
        tw.endElement();
    }

    /**
     * Writes a single {@code <text:span>} for one text run.
     *
     * @param tw the XML output stream
     * @param run the text run
     * @throws XMLStreamException if XML writing fails
     */
    private void writeSpan(WriterContext tw, TextRun run) throws
            XMLStreamException {
        tw.startElement("text", "span");
        tw.writeAttribute("text", "style-name", styles.textStyleName(run.style));
        tw.writeText(run.text);
        tw.endElement();
    }

    /**
     * Looks up the span info for a (column, row) pair.
     *
     * @param col zero-based column index
     * @param row zero-based row index
     * @param spanMap merge span metadata
     * @return the span info, or {@code null} if the position is not merged
     */
    private CellHolder lookupSpan(int col, int row,
            Map<Long, CellHolder> spanMap) {
        return spanMap.get(cellKey(col, row));
    }

    /**
     * Writes a merged cell opener with span attributes.
     *
     * @param mc the merged cell
     * @return the merged cell (for further processing)
     * @throws XMLStreamException if XML writing fails
     */
    private MergedCell writeSpannedCell(MergedCell mc) throws
            XMLStreamException {
        WriterContext tw = writer.handler;
        CellFormat start = mc.getFirst();
        CellFormat end = mc.getSecond();
        // Example: a start column of 2 and an end column of 4 give a span of 3. If the end lies
        // before the start, Math.max clamps the span to 1.
        final int colSpan = end.getColumn() - start.getColumn() + 1;

        tw.startElement("table", "table-cell");
        tw.writeAttribute("table", "number-columns-spanned",
                String.valueOf(Math.max(colSpan, 1)));
        tw.writeAttribute("table", "number-rows-spanned",
                String.valueOf(Math.max(end.getRow() - start.getRow() + 1, 1)));
        return mc;
    }

    /**
     * Returns the cell left of the given column in a row, or the empty cell.
     *
     * @param col the zero-based column index (the cell at {@code col - 1} is returned)
     * @param row the zero-based row index
     * @param tb the table model
     * @return the cell or {@link CellFormat#EMPTY} if not found
     */
    private static CellFormat cellAt(int col, int row, Worksheet tb) {
        // This reads the cell at col - 1, not the one at col. At col 0 it asks for column -1.
        CellFormat cell = tb.getCell(col - 1, row);
        return cell != null ? cell : CellFormat.EMPTY;
    }

    /**
     * Returns the row model above the given row, or the default row model.
     *
     * @param row the zero-based row index (the row at {@code row - 1} is returned)
     * @param tb the table model
     * @return the row model or {@link Row#NO_ROW} if not found
     */
    private static Row rowStyleAt(int row, Worksheet tb) {
        Row rm = tb.getRow(row - 1);
        return rm != null ? rm : Row.NO_ROW;
    }

    /**
     * Writes column definitions for all columns, collapsing consecutive
     * identical columns into a single {@code <table:table-column>} element
     * with {@code table:number-columns-repeated} set to the run length.
     *
     * @param tb the table model
     * @throws XMLStreamException if XML writing fails
     */
    private void writeColumns(Worksheet tb) throws XMLStreamException {
        final int colCount = tb.getColumnCount();
        final WriterContext tw = writer.handler;

        for (int c = 0; c < colCount; c++) {
            final ColumnModel col = Optional.ofNullable(tb.getColumn(c))
                    .orElse(ColumnModel.NONE);
            final ColumnModel prevCol = (c > 0)
                    ? Optional.ofNullable(tb.getColumn(c - 1)).orElse(ColumnModel.NONE)
                    : null;

            // A column that matches its predecessor was already covered by the earlier run's
            // repeat attribute, so it emits nothing.
            final boolean continuesPrevious = c > 0 && prevCol.hasSameWidth(col);

            if (continuesPrevious) {
                continue;
            }

            int repeatCount = 1;

            // If the scan below never finds a different column, the run extends to the last
            // column.
            int endCol = colCount;
            for (int nextCol = c + 1; nextCol < tb.getColumnCount(); nextCol++) {
                final ColumnModel nextModel = Optional.ofNullable(tb.getColumn(nextCol))
                        .orElse(ColumnModel.NONE);
                if (!col.hasSameWidth(nextModel)) {
                    endCol = nextCol;
                    break;
                }
            }
            // Example: with c = 0 and columns 1 and 2 the same as column 0, the repeat is 3.
            repeatCount = endCol - c;

            final String colStyleName = this.styles.columnStyleName(col);
            tw.startElement("table", "table-column");
            // Here the style name is written before the repeat attribute. Table rows write them in
            // the opposite order.
            tw.writeAttribute("table", "style-name", colStyleName);
            if (repeatCount > 1) {
                tw.writeAttribute("table", "number-columns-repeated",
                        String.valueOf(repeatCount));
            }

            tw.endElement();
        }
    }

    /**
     * Returns the column model left of the given column, or the default column model.
     *
     * @param col the zero-based column index (the column at {@code col - 1} is returned)
     * @param tb the table model
     * @return the column model or {@link ColumnModel#NONE} if not found
     */
    private static ColumnModel columnStyleAt(int col, Worksheet tb) {
        ColumnModel cm = tb.getColumn(col - 1);
        return cm != null ? cm : ColumnModel.NONE;
    }
}
