/*
 * Evaluates formula tokens for a cell. evaluateToken reads the token code in the first data byte
 * and the operand bytes that follow it, and turns constants, errors, cell references, areas, table
 * references and names into values. Every area is passed to toNumericMatrix, which reads the
 * parent node's argument type and function id to pick a result: one cell of the area, a CellRange,
 * a count or flag, or the evaluated cells through evalRange. References into another book go to
 * RangeResolver, and a name is either resolved to an area through SharedFormula.resolve or has its
 * formula text parsed and evaluated again through evaluate. The shared field context supplies the
 * workbook, rowIndex limits dependency recording to the pass at index 0, and dirty changes how
 * single references are reduced.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

// Turns reference, range and named-range tokens, and the values of function arguments,
// into results, and holds some text and lookup helpers.
class EvalContext {
    /**
     * Supplies the workbook: its sheets, extern sheet table, names, name source, formula parser
     * and own book index. Comparing a resolved book index with that own index decides whether a
     * reference is read locally or handed to RangeResolver.
     */
    WorkbookContext context;
    /**
     * Row index of the current pass. Range dependencies in toNumericMatrix and precedents in
     * calculateRange are recorded only while it is 0.
     */
    int rowIndex;
    private int depth = 0;
    private HashMap cache;
    private ArrayList pendingArgs;
    private boolean evaluating = false;
    private FunctionResolver customFunctionResolver;
    /**
     * Passed unchanged to RangeResolver whenever an external range or external name is resolved;
     * the code here never reads it directly.
     */
    private HashMap valueCache;
    private int[] bucketIndexes;
    /**
     * When set, toNumericMatrix reads the cell at the area's first corner, row and column as
     * passed, for a reference that would otherwise be intersected with the formula's cell.
     */
    boolean dirty;

    /**
     * Resolves an area to a result shaped by the calling function: a single cell when the area
     * must be reduced, a CellRange when the caller reads the area itself, a count or flag for some
     * functions, or the evaluated cells otherwise. When lastGt255 is true, the area is never
     * reduced to one cell.
     */
    private Object toNumericMatrix(FormulaNode formulaNode, CodeContext codeContext, Cell cell, int row, int toRow, int column, int toColumn, boolean lastGt255) {
        // Set when the area is to be reduced to one cell by intersecting it with the formula's cell.
        boolean singleReference = false;
        // Only token 77 with no parent, or under a parent of argument type 2 or 6, or under
        // function id 33 in argument types 3 to 5, is reduced to one cell.
        if (!lastGt255 && formulaNode.getData()[0] == 77) {
            // The decision rests on the parent's argument type first. Argument types 2 and 6
            // always reduce, 3 to 5 reduce only under function 33, and every other argument type
            // keeps the whole area.
            if (formulaNode.getParent() != null) {
                switch (formulaNode.getParent().getArgumentType()) {
                    case 2:
                    case 6:
                        singleReference = true;
                        break;

                    case 3:
                    case 4:
                    case 5:
                        // The parent's name is mapped to a function id here; any id other than 33
                        // leaves singleReference false, so the area goes on to the
                        // function-specific cases below.
                        switch (FUNCTION_NAMES.idOf(formulaNode.getParent().getName())) {
                            case 33:
                                singleReference = true;
                                break;
                        }
                        break;
                }
            } else {
                singleReference = true;
            }
        }
        // Read only by cases 31 and 41, which clear it as soon as a number or boolean is seen;
        // every other path ignores it.
        boolean noValues = true;
        // maxRow and maxCol start as the raw second corner and are replaced below only when the
        // corners arrive reversed.
        int maxRow = toRow;
        int maxCol = toColumn;
        if (singleReference) {
            // When dirty is set, the top-left corner is used directly and no intersection with the
            // formula's cell is made.
            if (dirty) {
                return evalReference(formulaNode, codeContext, cell, row, column);
            }
            // A one-row area gives the cell in the formula's column, or Ref if that column lies
            // outside the area. Example: area C5:F5 from a formula in E9 gives E5; from a formula
            // in H9 it gives Ref.
            if (row == toRow) {
                // A one-row area of width one skips the intersection. Example: area C5:C5 gives C5
                // whatever column the formula sits in.
                if (column != toColumn) {
                    // The row stays the area's row and only the column comes from the formula's
                    // cell, so a formula below or above the area still picks a cell when its
                    // column fits.
                    if (cell.getColumnIndex() >= column && cell.getColumnIndex() <= toColumn)
                        return evalReference(formulaNode, codeContext, cell, row, cell.getColumnIndex());
                    else
                        return CellValue.Ref;
                } else {
                    // Both corners name the same column here, so the area is one cell and that
                    // cell is read.
                    return evalReference(formulaNode, codeContext, cell, row, column);
                }
            }
            // A one-column area gives the cell in the formula's row, and any area of two or more
            // rows and columns gives Ref.
            if (column == toColumn && cell.getRowIndex() >= row && cell.getRowIndex() <= toRow)
                return evalReference(formulaNode, codeContext, cell, cell.getRowIndex(), column);
            else
                return CellValue.Ref;
        }
        // The single-reference path has already returned by this point, so it works with the
        // corners as given and never sees this ordering.
        int minRow = row;
        int minCol = column;
        // The corners may arrive in either order; they are swapped here so that every later step
        // can rely on min <= max. Example: rows 9 to 2 become minRow 2 and maxRow 9.
        if (row > toRow) {
            minRow = toRow;
            maxRow = row;
        }
        if (column > toColumn) {
            minCol = toColumn;
            maxCol = column;
        }
        // Range dependencies are recorded only at row index 0, the same rule calculateRange keeps,
        // so that the range is not registered again on other passes.
        if (rowIndex == 0)
            codeContext.getOwner().dependencyGraph.addRange(cell, codeContext, minCol, minRow, maxCol, maxRow);
        // A node with no parent is a whole formula result, so the area is evaluated cell by cell
        // with no function-specific shaping.
        if (formulaNode.getParent() == null)
            return evalRange(formulaNode, codeContext, cell, minRow, maxRow, minCol, maxCol);
        // The parent's name is mapped to a function id; an id with no case below falls through to
        // evalRange at the end of the method.
        switch (FUNCTION_NAMES.idOf(formulaNode.getParent().getName())) {
            case 24:
                // Returns a 1-based column number from the 0-based minCol. Example: minCol 2 gives
                // 3.
                return Double.valueOf(minCol + 1);

            case 25:
                // Both bounds are inclusive, so the width is the difference plus one. Example:
                // columns 2 to 4 give 3.
                return Double.valueOf((maxCol - minCol) + 1);

            case 26:
                // Row count by the same inclusive rule as case 25. Example: rows 4 to 9 give 6.
                return Double.valueOf((maxRow - minRow) + 1);

            case 27:
                // An area under this function gives the Value error at once, without reading any
                // cell.
                return CellValue.Value;

            case 28:
            case 29:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
                // Clamps the last row to the sheet's row height so that a whole-column area is not
                // walked past the rows in use. If the clamp falls below minRow, minRow is lowered
                // to the same row, so the range keeps at least one row.
                if (maxRow > getRowHeight(codeContext.getSheetIndex())) {
                    // Example: an area over rows 0 to 999 on a sheet whose row height is 50 is
                    // walked over rows 0 to 50 only. If minRow were 80, it would also become 50.
                    maxRow = getRowHeight(codeContext.getSheetIndex());
                    if (maxRow < minRow)
                        minRow = maxRow;
                }
                // evalRange gets the clamped bounds, so cells past the row height are not visited.
                return evalRange(formulaNode, codeContext, cell, minRow, maxRow, minCol, maxCol);

            case 30:
                // Array formulas and areas marked lastGt255 are evaluated cell by cell. Otherwise
                // an area gives a CellRange only when the parent has token 34 and the grandparent
                // is function 46 and the area is not that function's second argument; every other
                // case gives Value.
                if (lastGt255 || cell.isArrayFormula())
                    return evalRange(formulaNode, codeContext, cell, minRow, maxRow, minCol, maxCol);
                // The parent's own token byte is checked first, and the grandparent must exist
                // before its name is looked up.
                if (formulaNode.getParent().getData()[0] == 34 && formulaNode.getParent().getParent() != null) {
                    FormulaNode outerNode = formulaNode.getParent().getParent();
                    switch (FUNCTION_NAMES.idOf(outerNode.getName())) {
                        case 46:
                            // Only the second argument of function 46 is evaluated. The other
                            // arguments are passed as a CellRange capped at the last used row.
                            if (outerNode.getChildren().get(1) != formulaNode) {
                                // When getLastRow(0) is lower than maxRow, the range ends there.
                                // Example: an area over rows 0 to 65535 with getLastRow(0)
                                // returning 40 becomes rows 0 to 40.
                                int cappedRow = maxRow;
                                if (codeContext.getCells().getLastRow(0) < maxRow)
                                    cappedRow = codeContext.getCells().getLastRow(0);
                                // This CellRange carries only the area and the sheet index; its
                                // sheet and book index keep the values CellRange gives them.
                                CellRange cellRange = new CellRange();
                                cellRange.area.firstRow = minRow;
                                cellRange.area.lastRow = cappedRow;
                                cellRange.area.firstColumn = minCol;
                                cellRange.area.lastColumn = maxCol;
                                cellRange.sheetIndex = codeContext.getSheetIndex();
                                return cellRange;
                            } else {
                                return evalRange(formulaNode, codeContext, cell, minRow, maxRow, minCol, maxCol);
                            }
                    }
                }
                // Reached when the parent's token is not 34, when there is no grandparent, or when
                // the grandparent is not function 46.
                return CellValue.Value;

            case 31:
                // Returns TRUE at the first nonzero number or TRUE boolean. A zero or FALSE only
                // records that some value was seen. Empty cells and values of other types are
                // skipped. Nothing seen gives null; otherwise the result is FALSE.
                for (int r = minRow; r <= maxRow; r++) {
                    for (int col = minCol; col <= maxCol; col++) {
                        // getCell can return null for a position with no cell, and such positions
                        // are skipped like empty values.
                        Cell target = codeContext.getCells().getCell(r, col);
                        if (target != null) {
                            // resolveValue gives the cell's current value; a null value is treated
                            // as an empty cell and changes nothing.
                            Object value = resolveValue(target);
                            if (value != null) {
                                // The casts that follow show that code 14 is handled as a Double
                                // and code 3 as a Boolean; values with other codes, such as text,
                                // never clear noValues.
                                if (TypeCodes.of(value.getClass()) == 14) {
                                    // The bound is the smallest positive double, so only an exact
                                    // zero, positive or negative, counts as zero.
                                    if (Math.abs(((Double) value).doubleValue()) < 4.9406564584124654E-324D)
                                        noValues = false;
                                    else
                                        return Boolean.TRUE;
                                }
                                if (TypeCodes.of(value.getClass()) == 3) {
                                    if (((Boolean) value).booleanValue())
                                        return Boolean.TRUE;
                                    noValues = false;
                                }
                            }
                        }
                    }
                }

                // Examples: an area of text cells only gives null; an area holding just 0 gives
                // FALSE; an area holding 0 then 2 returns TRUE when it reaches 2.
                if (noValues)
                    return null;
                else
                    return Boolean.FALSE;

            case 32:
                // In an array formula, returns one 1-based row number for each row of the area, as
                // a column of one-element rows. Otherwise it returns only the number of the first
                // row.
                if (cell != null && cell.isArrayFormula()) {
                    // Example: an area over rows 3 to 5 in an array formula gives three
                    // one-element rows holding 4, 5 and 6, since rows are 0-based internally.
                    Object rows[][] = new Object[maxRow - minRow + 1][];
                    for (int i = 0; i < rows.length; i++)
                        rows[i] = (new Object[] {
                                Double.valueOf(minRow + i + 1)
                        });

                    return rows;
                } else {
                    // Example: the same area of rows 3 to 5 outside an array formula gives 4.
                    return Double.valueOf(minRow + 1);
                }

            // The full ordered area is returned with no row cap, so a whole-column area keeps
            // every row.
            case 34: {
                CellRange cellRange = new CellRange();
                cellRange.area.firstRow = minRow;
                cellRange.area.lastRow = maxRow;
                cellRange.area.firstColumn = minCol;
                cellRange.area.lastColumn = maxCol;
                cellRange.sheetIndex = codeContext.getSheetIndex();
                // Only this case sets the owning book index on the range; the other
                // range-returning cases leave it unset.
                cellRange.bookIndex = context.getWorkbook().getOwnIndex();
                return cellRange;
            }

            case 35:
            case 70:
            case 71:
            case 72: {
                // These functions get the full ordered area with no row cap and, unlike case 34,
                // the sheet object instead of the book index.
                CellRange cellRange = new CellRange();
                cellRange.area.firstRow = minRow;
                cellRange.area.lastRow = maxRow;
                cellRange.area.firstColumn = minCol;
                cellRange.area.lastColumn = maxCol;
                cellRange.sheetIndex = codeContext.getSheetIndex();
                // The range also carries the sheet object, which callers such as
                // evalCriteriaLookup read through cellRange.sheet.
                cellRange.sheet = codeContext;
                return cellRange;
            }

            case 40:
                return CellValue.Value;

            case 41:
                // This is the mirror of case 31. It returns FALSE at the first zero or FALSE
                // boolean, returns null when no number or boolean was found, and otherwise returns
                // TRUE.
                for (int r = minRow; r <= maxRow; r++) {
                    for (int col = minCol; col <= maxCol; col++) {
                        Cell target = codeContext.getCells().getCell(r, col);
                        if (target != null) {
                            Object value = resolveValue(target);
                            if (value != null) {
                                if (TypeCodes.of(value.getClass()) == 14) {
                                    // The same exact-zero test as case 31; a nonzero number only
                                    // records that a value was seen.
                                    if (Math.abs(((Double) value).doubleValue()) < 4.9406564584124654E-324D)
                                        return Boolean.FALSE;
                                    noValues = false;
                                }
                                if (TypeCodes.of(value.getClass()) == 3) {
                                    if (!((Boolean) value).booleanValue())
                                        return Boolean.FALSE;
                                    noValues = false;
                                }
                            }
                        }
                    }

                }

                // Examples: cells 1, TRUE and some text give TRUE; cells 1 then 0 return FALSE at
                // the 0; text alone gives null.
                if (noValues)
                    return null;
                else
                    return Boolean.TRUE;

            case 42:
                // Only the first argument is passed on as a range; the other arguments are
                // evaluated to values.
                if (formulaNode.getParent().getChildren().get(0) == formulaNode) {
                    CellRange cellRange = new CellRange();
                    cellRange.area.firstRow = minRow;
                    cellRange.area.lastRow = maxRow;
                    cellRange.area.firstColumn = minCol;
                    cellRange.area.lastColumn = maxCol;
                    cellRange.sheetIndex = codeContext.getSheetIndex();
                    return cellRange;
                } else {
                    return evalRange(formulaNode, codeContext, cell, minRow, maxRow, minCol, maxCol);
                }

            case 43:
            case 44:
                // Only the second argument is passed on as a range.
                if (formulaNode.getParent().getChildren().get(1) == formulaNode) {
                    CellRange cellRange = new CellRange();
                    cellRange.area.firstRow = minRow;
                    cellRange.area.lastRow = maxRow;
                    cellRange.area.firstColumn = minCol;
                    cellRange.area.lastColumn = maxCol;
                    cellRange.sheetIndex = codeContext.getSheetIndex();
                    return cellRange;
                } else {
                    return evalRange(formulaNode, codeContext, cell, minRow, maxRow, minCol, maxCol);
                }

            case 45:
                // Only an optional third argument is passed on as a range. Its last row and column
                // come from the raw toRow and toColumn, not from the ordered maxima.
                if (formulaNode.getParent().getChildren().size() > 2 && formulaNode.getParent().getChildren().get(2) == formulaNode) {
                    CellRange cellRange = new CellRange();
                    cellRange.area.firstRow = minRow;
                    cellRange.area.lastRow = toRow;
                    cellRange.area.firstColumn = minCol;
                    cellRange.area.lastColumn = toColumn;
                    cellRange.sheetIndex = codeContext.getSheetIndex();
                    return cellRange;
                } else {
                    return evalRange(formulaNode, codeContext, cell, minRow, maxRow, minCol, maxCol);
                }

            case 46:
            case 47:
            case 48:
                // Every argument but the second is passed on as a range, with its last row capped
                // at the sheet's last used row.
                if (formulaNode.getParent().getChildren().get(1) != formulaNode) {
                    int cappedRow = maxRow;
                    if (codeContext.getCells().getLastRow(0) < maxRow)
                        cappedRow = codeContext.getCells().getLastRow(0);
                    CellRange cellRange = new CellRange();
                    cellRange.area.firstRow = minRow;
                    cellRange.area.lastRow = cappedRow;
                    cellRange.area.firstColumn = minCol;
                    cellRange.area.lastColumn = maxCol;
                    cellRange.sheetIndex = codeContext.getSheetIndex();
                    return cellRange;
                } else {
                    return evalRange(formulaNode, codeContext, cell, minRow, maxRow, minCol, maxCol);
                }

            case 49:
            case 50:
            case 51:
            case 52: {
                // For these functions every argument is passed on as a range, with its last row
                // capped at the last used row.
                int cappedRow = maxRow;
                if (codeContext.getCells().getLastRow(0) < maxRow)
                    cappedRow = codeContext.getCells().getLastRow(0);
                CellRange cellRange = new CellRange();
                cellRange.area.firstRow = minRow;
                cellRange.area.lastRow = cappedRow;
                cellRange.area.firstColumn = minCol;
                cellRange.area.lastColumn = maxCol;
                cellRange.sheetIndex = codeContext.getSheetIndex();
                return cellRange;
            }

            case 53:
                // Every argument but the first is passed on as a range.
                if (formulaNode.getParent().getChildren().get(0) != formulaNode) {
                    CellRange cellRange = new CellRange();
                    cellRange.area.firstRow = minRow;
                    cellRange.area.firstColumn = minCol;
                    cellRange.area.lastRow = maxRow;
                    cellRange.area.lastColumn = maxCol;
                    cellRange.sheetIndex = codeContext.getSheetIndex();
                    return cellRange;
                } else {
                    return evalRange(formulaNode, codeContext, cell, minRow, maxRow, minCol, maxCol);
                }

            case 54:
                // Function 54 passes false as the last argument of evalRangeArgument and functions
                // 55 to 61 pass true; all of them get the ordered bounds with no row cap.
                return evalRangeArgument(formulaNode, codeContext, cell, minRow, maxRow, minCol, maxCol, false);

            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
                return evalRangeArgument(formulaNode, codeContext, cell, minRow, maxRow, minCol, maxCol, true);

            case 62:
                return toDoubleArray(formulaNode, codeContext, cell, minRow, maxRow, minCol, maxCol);
        }
        // Every parent function id without a case above evaluates the area cell by cell with the
        // ordered bounds.
        return evalRange(formulaNode, codeContext, cell, minRow, maxRow, minCol, maxCol);
    }

    /**
     * Records precedent in dependent's dependents list, but only at row index 0. A self-reference
     * and a precedent already in the list are both ignored, so the list holds no duplicates.
     */
    void calculateRange(Cell precedent, Cell dependent) {
        // Passes with any other row index return before the list is touched, so evaluating the
        // same formula for other rows adds nothing.
        if (this.rowIndex != 0)
            return;
        if (precedent != dependent) {
            // The list is created on the first precedent recorded, so a cell with no precedents
            // keeps a null list.
            if (dependent.dependents == null)
                dependent.dependents = new ArrayList();
            // The duplicate check walks the list, so recording costs time linear in the number of
            // precedents already held.
            if (dependent.dependents.contains(precedent))
                return;
            ListUtil.add(dependent.dependents, precedent);
        }
    }

    /**
     * Dispatches on the token code in data[0] and returns a constant, an error, a range, a cell
     * value, or null for an unknown code. The same token family can appear under several codes,
     * and those codes share a case.
     */
    private Object evaluateToken(FormulaNode formulaNode, Cell cell) {
        // Byte 0 of the node's data is the token code; the bytes after it are its operand, read at
        // fixed offsets that differ per token family.
        switch (formulaNode.getData()[0]) {
            case 32:
            case 64:
            case 96:
                // These codes wrap a child; the first child is returned, and a missing child gives
                // null.
                if (formulaNode.getChildren() == null || formulaNode.getChildren().size() == 0)
                    return null;
                else
                    return formulaNode.getChildren().get(0);

            case 29:
                // Byte 1 is the only operand: zero gives FALSE and any other value gives TRUE.
                if (formulaNode.getData()[1] == 0)
                    return Boolean.FALSE;
                else
                    return Boolean.TRUE;

            case 30:
                // The operand is a 16-bit value at offset 1, and masking with 0xffff keeps it
                // unsigned. Example: a stored value read as -1 becomes 65535.
                if (formulaNode.getParent() == null)
                    return Double.valueOf(ByteUtil.readShort(formulaNode.getData(), 1) & 0xffff);
                // Under function id 28, a numeric literal is taken as 1 whatever its stored value.
                switch (FUNCTION_NAMES.idOf(formulaNode.getParent().getName())) {
                    case 28:
                        return Double.valueOf(1.0D);
                }
                return Double.valueOf(ByteUtil.readShort(formulaNode.getData(), 1) & 0xffff);

            // An 8-byte double at offset 1 is the operand, and the same function-28 rule as the
            // 16-bit literal applies.
            case 31:
                if (formulaNode.getParent() == null)
                    return Double.valueOf(ByteUtil.readDouble(formulaNode.getData(), 1));
                switch (FUNCTION_NAMES.idOf(formulaNode.getParent().getName())) {
                    case 28:
                        return Double.valueOf(1.0D);
                }
                return Double.valueOf(ByteUtil.readDouble(formulaNode.getData(), 1));

            case 23: {
                // The stored length counts characters of two bytes each, so the number of bytes to
                // decode is length times two.
                int length = ByteUtil.readShort(formulaNode.getData(), 1) & 0xffff;
                // An empty text is returned without calling the decoder. Example: a length of 5
                // decodes 10 bytes starting at offset 3.
                if (length == 0)
                    return "";
                else
                    return StringCodec.getInstance().decode(formulaNode.getData(), 3, length * 2);
            }

            case 24:
                // Byte 1 picks the subtype: 25 is read as a table reference and 29 as an index
                // into the name source; any other subtype gives Ref.
                if (formulaNode.getData()[1] == 25) {
                    int offset = 0;
                    byte[] data = formulaNode.getData();
                    // The operand layout from offset 2 is the extern index, then the flags at 4,
                    // the table id at 6, and the first and last column offsets at 10 and 12.
                    int externIndex = ByteUtil.readShort(data, offset + 2) & 0xffff;
                    int flags = ByteUtil.readShort(data, offset + 4) & 0xffff;
                    int tableId = ByteUtil.readInt(data, offset + 6);
                    // The extern sheet table maps the one index to both a book index and a sheet
                    // index.
                    int bookIndex = context.getWorkbook().getExternSheets().getBookIndex(externIndex);
                    int sheetIndex = context.getWorkbook().getExternSheets().getSheetIndex(externIndex);
                    // A structured reference into another book gives Ref.
                    if (bookIndex != context.getWorkbook().getOwnIndex())
                        return CellValue.Ref;
                    // The sheet index must lie below the sheet count.
                    if (sheetIndex >= 0 && sheetIndex < context.getWorkbook().getSheetCount()) {
                        // A null table ends at the Ref below, as does a set 0x30 bit in byte 5.
                        TableDefinition table = context.getWorkbook().getSheet(sheetIndex).getTables().get(tableId);
                        // The reference is resolved only when the bits 0x30 of byte 5 are clear.
                        if (table != null && (data[offset + 5] & 0xff & 0x30) == 0) {
                            int firstColumnOffset = ByteUtil.readShort(data, offset + 10) & 0xffff;
                            int lastColumnOffset = ByteUtil.readShort(data, offset + 12) & 0xffff;
                            // Only the first column offset is checked against the table's column
                            // count.
                            if (firstColumnOffset >= table.getColumns().getCount())
                                return CellValue.Ref;
                            // Column offsets count from the table's first column. Example: a table
                            // starting at column 3 with offsets 1 and 2 covers columns 4 and 5.
                            int firstColumn = table.getFirstColumn() + firstColumnOffset;
                            int lastColumn = table.getFirstColumn() + lastColumnOffset;
                            int firstRow = table.getFirstRow();
                            int lastRow = table.getLastRow();
                            // Bits 2 to 6 of the flags pick the row set. 8 means the totals row
                            // only, which must be shown. 16 means the formula's own row. Any other
                            // value means the data rows, which excludes the header and totals rows
                            // when the table has them.
                            switch (flags >> 2 & 0x1f) {
                                case 8:
                                    if (!table.isTotalsRowShown())
                                        return CellValue.Ref;
                                    // The totals row is taken to be the table's last row, so the
                                    // result covers exactly that one row.
                                    firstRow = lastRow = table.getLastRow();
                                    break;
                                case 16:
                                    // Only the formula cell's own row of the table is used, so the
                                    // result is one row whatever the table's height.
                                    firstRow = lastRow = cell.getRowIndex();
                                    break;
                                default:
                                    // Example: a table over rows 10 to 20 with both header and
                                    // totals rows gives data rows 11 to 19.
                                    if (table.hasHeaderRow())
                                        firstRow++;
                                    if (table.hasTotalsRow())
                                        lastRow--;
                                    break;
                            }
                            // Bit 8 of byte 5 takes only the first column, with lastGt255 set, so
                            // the area is not reduced to one cell.
                            if ((data[offset + 5] & 0xff & 8) != 0)
                                return toNumericMatrix(formulaNode, context.getWorkbook().getSheet(sheetIndex), cell, firstRow, lastRow, firstColumn, firstColumn, true);
                            // A one-row result is read as a single cell in that row and in the
                            // first column; a taller scalar result is read in the formula's row.
                            if (!NodeChecks.isScalar(formulaNode) && firstRow != lastRow)
                                return toNumericMatrix(formulaNode, context.getWorkbook().getSheet(sheetIndex), cell, firstRow, lastRow, firstColumn, lastColumn, false);
                            // Example: a one-row result at row 15 reads row 15 in the first
                            // column; a scalar over rows 11 to 19 from a formula in row 14 reads
                            // row 14 in the first column.
                            return evalReference(formulaNode, context.getWorkbook().getSheet(sheetIndex), cell, firstRow == lastRow ? firstRow : cell.getRowIndex(), firstColumn);
                        }
                        return CellValue.Ref;
                    }
                    return CellValue.Ref;
                }
                if (formulaNode.getData()[1] == 29) {
                    // A 4-byte index is read at offset 2; with no name source set, the token falls
                    // through to Ref.
                    int index = ByteUtil.readInt(formulaNode.getData(), 2);
                    if (context.getWorkbook().getNameSource() != null)
                        return ((NameValueSource) context.getWorkbook().getNameSource()).getValue(index);
                }
                return CellValue.Ref;

            case 28:
                // Byte 1 is the error code, and ErrorCodes.fromCode maps it to the error value
                // returned.
                return ErrorCodes.fromCode(formulaNode.getData()[1]);

            case 44:
            case 76:
            case 108: {
                // Byte 6 holds the relative flags, and the row and column are offset from the
                // formula's cell.
                int refRow = CellRefCodec.readRelativeRow(formulaNode.getData(), 1, cell.getRowIndex(), formulaNode.getData()[6]);
                // Byte 6 is passed as the flag byte to both the row and the column read, so one
                // byte governs whether each is relative to the formula's cell.
                int refCol = CellRefCodec.readRelativeColumn(formulaNode.getData(), 5, cell.getColumnIndex(), formulaNode.getData()[6]);
                // The cell is read from the formula cell's own sheet, since these codes carry no
                // sheet operand.
                return evalReference(formulaNode, cell.getRow().getSheet(), cell, refRow, refCol);
            }

            case 45:
            case 77:
            case 109: {
                // Bytes 10 and 12 hold the relative flags for the first and last corners.
                int firstRow = CellRefCodec.readRelativeRow(formulaNode.getData(), 1, cell.getRowIndex(), formulaNode.getData()[10]);
                int lastRow = CellRefCodec.readRelativeRow(formulaNode.getData(), 5, cell.getRowIndex(), formulaNode.getData()[12]);
                int firstCol = CellRefCodec.readRelativeColumn(formulaNode.getData(), 9, cell.getColumnIndex(), formulaNode.getData()[10]);
                int lastCol = CellRefCodec.readRelativeColumn(formulaNode.getData(), 11, cell.getColumnIndex(), formulaNode.getData()[12]);
                // lastGt255 is false here, so code 77 may still be reduced to one cell in
                // toNumericMatrix while codes 45 and 109 are not.
                return toNumericMatrix(formulaNode, cell.getRow().getSheet(), cell, firstRow, lastRow, firstCol, lastCol, false);
            }

            case 36:
            case 68:
            case 100: {
                // Row and column are read as absolute values, a 4-byte row at offset 1 and the
                // column at offset 5, with no offset from the formula's cell.
                int refRow = ByteUtil.readInt(formulaNode.getData(), 1);
                int refCol = CellRefCodec.readColumn(formulaNode.getData(), 5);
                // Under functions 25 and 26 a one-cell reference counts as 1; under 34 and 35 it
                // becomes a one-cell CellRange on the formula's sheet; other parents read the
                // cell.
                if (formulaNode.getParent() != null)
                    switch (FUNCTION_NAMES.idOf(formulaNode.getParent().getName())) {
                        case 25:
                        case 26:
                            return Double.valueOf(1.0D);

                        case 34:
                        case 35:
                            CellRange cellRange = new CellRange();
                            cellRange.area.firstRow = refRow;
                            cellRange.area.lastRow = refRow;
                            cellRange.area.firstColumn = refCol;
                            cellRange.area.lastColumn = refCol;
                            cellRange.sheetIndex = cell.getRow().getSheet().getIndex();
                            return cellRange;
                    }
                return evalReference(formulaNode, cell.getRow().getSheet(), cell, refRow, refCol);
            }

            case 42:
            case 43:
            case 60:
            case 61:
            case 74:
            case 75:
            case 92:
            case 93:
            case 106:
            case 107:
            case 124:
            case 125:
                // These codes all give Ref without their operand bytes being read.
                return CellValue.Ref;

            case 59:
            case 91:
            case 123: {
                // Layout: extern index at offset 1, first and last rows as 4-byte values at 3 and
                // 7, first and last columns at 11 and 13.
                int externIndex = ByteUtil.readShort(formulaNode.getData(), 1) & 0xffff;
                int bookIndex = context.getWorkbook().getExternSheets().getBookIndex(externIndex);
                int sheetIndex = context.getWorkbook().getExternSheets().getSheetIndex(externIndex);
                int firstRow = ByteUtil.readInt(formulaNode.getData(), 3);
                int lastRow = ByteUtil.readInt(formulaNode.getData(), 7);
                int firstCol = CellRefCodec.readColumn(formulaNode.getData(), 11);
                int lastCol = CellRefCodec.readColumn(formulaNode.getData(), 13);
                // An area in another book is resolved by RangeResolver, which also receives
                // valueCache and null as its last argument.
                if (bookIndex != context.getWorkbook().getOwnIndex())
                    return RangeResolver.resolveExternalRange(formulaNode, bookIndex, context.getWorkbook(), sheetIndex, firstRow, firstCol, lastRow, lastCol, valueCache, null);
                // Unlike the single-cell form below, this rejects any negative sheet index, not
                // only -1.
                if (sheetIndex < 0 || sheetIndex >= context.getWorkbook().getSheetCount())
                    return CellValue.Ref;
                else
                    return toNumericMatrix(formulaNode, context.getWorkbook().getSheet(sheetIndex), cell, firstRow, lastRow, firstCol, lastCol, false);
            }

            case 58:
            case 90:
            case 122: {
                // Same layout as the area form, with one row at offset 3 and one column at offset
                // 7.
                int externIndex = ByteUtil.readShort(formulaNode.getData(), 1) & 0xffff;
                int bookIndex = context.getWorkbook().getExternSheets().getBookIndex(externIndex);
                int sheetIndex = context.getWorkbook().getExternSheets().getSheetIndex(externIndex);
                int refRow = ByteUtil.readInt(formulaNode.getData(), 3);
                int refCol = CellRefCodec.readColumn(formulaNode.getData(), 7);
                if (bookIndex != context.getWorkbook().getOwnIndex())
                    return RangeResolver.resolveExternalCell(context.getWorkbook(), bookIndex, sheetIndex, refRow, refCol);
                if (sheetIndex == -1 || sheetIndex >= context.getWorkbook().getSheetCount())
                    return CellValue.Ref;
                else
                    return evalReference(formulaNode, context.getWorkbook().getSheet(sheetIndex), cell, refRow, refCol);
            }

            case 35:
            case 67:
            case 99: {
                // A workbook with no names gives null.
                if (context.getWorkbook().getNames().size() == 0)
                    return null;
                // The index is read signed and masked with 0xffff where it is used, so values
                // above 32767 stay positive.
                int nameIndex = ByteUtil.readShort(formulaNode.getData(), 1);
                // Name indexes stored in the token are 1-based.
                SharedFormula sharedFormula1 = context.getWorkbook().getNames().get((nameIndex & 0xffff) - 1);
                int refs1[] = null;
                // resolve gets the formula cell's position, or 0,0 when there is no cell; the
                // array read below holds the extern index, first row, first column, last row and
                // last column in that order.
                if (cell != null)
                    refs1 = sharedFormula1.resolve(cell.getRowIndex(), cell.getColumnIndex(), false);
                else
                    refs1 = sharedFormula1.resolve(0, 0, false);
                if (refs1 != null) {
                    int refIndex = refs1[0];
                    int r1 = refs1[1];
                    int c1 = refs1[2];
                    int r2 = refs1[3];
                    int c2 = refs1[4];
                    // externSheetIndex holds the book index of the extern entry and is compared
                    // with the own index below to choose local or external reading.
                    int externSheetIndex = context.getWorkbook().getExternSheets().getBookIndex(refIndex);
                    int sheetIndex = context.getWorkbook().getExternSheets().getSheetIndex(refIndex);
                    // A sheet index below 0 or of 65535 or more gives Ref.
                    if (sheetIndex < 0 || sheetIndex >= 65535)
                        return CellValue.Ref;
                    if (externSheetIndex == context.getWorkbook().getOwnIndex()) {
                        // A one-cell name reads that cell directly, with no intersection and no
                        // call to toNumericMatrix.
                        if (r1 == r2 && c1 == c2)
                            return evalReference(formulaNode, context.getWorkbook().getSheet(sheetIndex), cell, r1, c1);
                        // Token 67 outside an array formula intersects a one-row or one-column
                        // name with the formula's cell. A name that does not intersect falls
                        // through to the area result below.
                        if (formulaNode.getData()[0] == 67 && cell != null && !cell.isArrayFormula())
                            try {
                                // Example: a name over B2:B9 used in D5 reads B5; a name over
                                // B2:F2 used in D9 reads D2.
                                if (r1 == r2) {
                                    if (cell.getColumnIndex() <= c2 && cell.getColumnIndex() >= c1)
                                        return evalReference(formulaNode, context.getWorkbook().getSheet(sheetIndex), cell, r1, cell.getColumnIndex());
                                } else
                                if (c1 == c2 && cell.getRowIndex() <= r2 && cell.getRowIndex() >= r1)
                                    return evalReference(formulaNode, context.getWorkbook().getSheet(sheetIndex), cell, cell.getRowIndex(), c1);
                            } catch (Exception exception) {
                                // Any failure during this intersection is rethrown as a
                                // FormulaException with code 5.
                                throw new FormulaException(5, exception.getMessage());
                            }
                        return toNumericMatrix(formulaNode, context.getWorkbook().getSheet(sheetIndex), cell, r1, r2, c1, c2, false);
                    } else if (r1 == r2 && c1 == c2) {
                        // A name in another book goes to RangeResolver, as one cell or as an area
                        // with valueCache.
                        return RangeResolver.resolveExternalCell(context.getWorkbook(), externSheetIndex, sheetIndex, r1, c1);
                    } else {
                        return RangeResolver.resolveExternalRange(formulaNode, externSheetIndex, context.getWorkbook(), sheetIndex, r1, c1, r2, c2, valueCache, null);
                    }
                } else
                if (sharedFormula1.getFormulaText() != null && !"".equals(sharedFormula1.getFormulaText()) && !"=".equals(sharedFormula1.getFormulaText())) {
                    // The cell passed here is null, so this evaluation is not tied to the
                    // formula's cell.
                    Object value = evaluate(context.getWorkbook().getFormulaParser().parse(sharedFormula1, cell), null);
                    // A CellRange result is handled like a resolved area, on the sheet index it
                    // carries.
                    if (value instanceof CellRange) {
                        CellRange cellRange = (CellRange) value;
                        int sheetIndex0 = cellRange.sheetIndex;
                        int r5 = cellRange.area.firstRow;
                        int c3 = cellRange.area.firstColumn;
                        int r6 = cellRange.area.lastRow;
                        int c4 = cellRange.area.lastColumn;
                        if (r5 == r6 && c3 == c4)
                            return evalReference(formulaNode, context.getWorkbook().getSheet(sheetIndex0), cell, r5, c3);
                        // The same one-row and one-column intersection as above, but without the
                        // try block that rethrows failures.
                        if (formulaNode.getData()[0] == 67 && cell != null && !cell.isArrayFormula())
                            if (r5 == r6) {
                                if (cell.getColumnIndex() <= c4 && cell.getColumnIndex() >= c3)
                                    return evalReference(formulaNode, context.getWorkbook().getSheet(sheetIndex0), cell, r5, cell.getColumnIndex());
                            } else
                            if (c3 == c4 && cell.getRowIndex() <= r6 && cell.getRowIndex() >= r5)
                                return evalReference(formulaNode, context.getWorkbook().getSheet(sheetIndex0), cell, cell.getRowIndex(), c3);
                        return toNumericMatrix(formulaNode, context.getWorkbook().getSheet(sheetIndex0), cell, r5, r6, c3, c4, false);
                    } else {
                        // Any result that is not a range, such as a number or text, is returned as
                        // the name's value.
                        return value;
                    }
                } else {
                    return CellValue.Name;
                }
            }

            case 37:
            case 69:
            case 101: {
                int minRow[] = {
                        0
                };
                int minCol[] = {
                        0
                };
                int maxRow[] = {
                        0
                };
                int maxCol[] = {
                        0
                };
                // The one-element arrays act as output parameters that readAreaBounds fills from
                // the operand starting at offset 1.
                readAreaBounds(formulaNode.getData(), 1, minRow, minCol, maxRow, maxCol);
                int firstRow = minRow[0];
                int firstCol = minCol[0];
                int lastRow = maxRow[0];
                int lastCol = maxCol[0];
                // Only code 101 passes lastGt255 as true, so that area is never reduced to one
                // cell; codes 37 and 69 pass false.
                return toNumericMatrix(formulaNode, cell.getRow().getSheet(), cell, firstRow, lastRow, firstCol, lastCol, formulaNode.getData()[0] == 101);
            }

            case 57:
            case 89:
            case 105: {
                // Layout: extern index at offset 1 and the 1-based name index at offset 3.
                int externIndex = ByteUtil.readShort(formulaNode.getData(), 1) & 0xffff;
                int nameIndex = ByteUtil.readShort(formulaNode.getData(), 3);
                int bookIndex = context.getWorkbook().getExternSheets().getBookIndex(externIndex);
                int sheetIndex = context.getWorkbook().getExternSheets().getSheetIndex(externIndex);
                // A name in another book goes to resolveExternalName with the index already made
                // 0-based.
                if (bookIndex != context.getWorkbook().getOwnIndex())
                    return RangeResolver.resolveExternalName(formulaNode, context.getWorkbook(), bookIndex, sheetIndex, (nameIndex & 0xffff) - 1, true, valueCache);
                // A sheet index of -1 gives Ref.
                if (sheetIndex == -1)
                    return CellValue.Ref;
                // The same 1-based index rule as the local name case applies.
                SharedFormula sharedFormula = context.getWorkbook().getNames().get((nameIndex & 0xffff) - 1);
                int refs[] = null;
                if (cell != null)
                    refs = sharedFormula.resolve(cell.getRowIndex(), cell.getColumnIndex(), false);
                else
                    refs = sharedFormula.resolve(0, 0, false);
                if (refs != null) {
                    int refIndex = refs[0];
                    int r1 = refs[1];
                    int c1 = refs[2];
                    int r2 = refs[3];
                    int c2 = refs[4];
                    // The target sheet comes from the extern entry the name resolves to, not from
                    // the token's own extern index.
                    int targetSheet = context.getWorkbook().getExternSheets().getSheetIndex(refIndex);
                    if (r1 == r2 && c1 == c2)
                        return evalReference(formulaNode, context.getWorkbook().getSheet(targetSheet), cell, r1, c1);
                    else
                        return toNumericMatrix(formulaNode, context.getWorkbook().getSheet(targetSheet), cell, r1, r2, c1, c2, false);
                } else
                if (sharedFormula.getFormulaText() != null && !"".equals(sharedFormula.getFormulaText()) && !"=".equals(sharedFormula.getFormulaText()))
                    try {
                        // Here the formula's cell is passed to evaluate, so the name's formula is
                        // evaluated relative to that cell.
                        return evaluate(context.getWorkbook().getFormulaParser().parse(sharedFormula, cell), cell);
                    } catch (Exception exception) {
                        // When evaluating the name's formula fails under ISERROR, the result is NA
                        // so that the test can see it; otherwise the exception is rethrown.
                        if (formulaNode.getParent() != null && "ISERROR".equals(formulaNode.getParent().getName()))
                            return CellValue.NA;
                        else
                            throw (FormulaException) exception;
                    }
                else
                    return CellValue.NA;
            }
        }

        // A token code without a case gives null.
        return null;
    }

    private Object evalFirstArgValue(FormulaNode formulaNode, Cell cell) {
        // The node must have at least one child; the first child's result is converted by
        // ValueUtil.toValue before it is returned.
        return ValueUtil.toValue(evaluate((FormulaNode) formulaNode.getChildren().get(0), cell));
    }

    /**
     * Returns the UTF-16 code of the first character as a number. Null or an empty text gives
     * Value, and an error value is passed through unchanged.
     */
    private Object evalFirstCharCode(FormulaNode formulaNode, Cell cell) {
        Object obj = evaluate((FormulaNode) formulaNode.getChildren().get(0), cell);
        if (obj == null)
            return CellValue.Value;
        if (obj instanceof CellValue)
            return obj;
        String s = ObjectConverter.toText(obj);
        // Example: the text "Apple" gives 65. A non-text value is converted to text first, and the
        // code of that text's first character is returned.
        if (s.length() == 0)
            return CellValue.Value;
        else
            return Double.valueOf(s.charAt(0));
    }

    private Object evalFirstArgConverted(FormulaNode formulaNode, Cell cell) {
       // The first child's result is handed to TextUtil.convert as is, with no check for null or
       // an error value in this method.
       return TextUtil.convert(evaluate((FormulaNode) formulaNode.getChildren().get(0), cell));
    }

    /**
     * The first argument must be non-null and the second must be a CellRange; otherwise the result
     * is Value. Every further argument is turned into text, and the first error among them is
     * returned. The lookup starts at the range's top-left cell.
     */
    private Object evalCriteriaLookup(FormulaNode formulaNode, Cell cell) {
        // The first argument is evaluated before the range, so a null first argument stops the
        // call before the range is evaluated.
        Object obj = evaluate((FormulaNode) formulaNode.getChildren().get(0), cell);
        if (obj == null)
            return CellValue.Value;
        Object rangeValue = evaluate((FormulaNode) formulaNode.getChildren().get(1), cell);
        if (!(rangeValue instanceof CellRange))
            return CellValue.Value;
        // The array holds one text per argument after the second. Example: five children give
        // three texts.
        String s[] = new String[formulaNode.getChildren().size() - 2];
        for (int i = 2; i < formulaNode.getChildren().size(); i++) {
            // Arguments are evaluated in order, so an error in the third argument is returned even
            // if the fifth also holds one.
            Object arg = evaluate((FormulaNode) formulaNode.getChildren().get(i), cell);
            if (arg == null)
                return CellValue.Value;
            if (arg instanceof CellValue)
                return arg;
            s[i - 2] = ObjectConverter.toText(arg);
        }

        // The lookup receives the range's first row and first column, the first argument as text
        // and the later texts; the range's other bounds are not passed.
        CellRange cellRange = (CellRange) rangeValue;
        // This reads cellRange.sheet, which only the range cases 35 and 70 to 72 set.
        return cellRange.sheet.getDataTables().lookup(cellRange.area.firstRow, cellRange.area.firstColumn, ObjectConverter.toText(obj), s);
    }
}
