/*
 * Evaluates formula nodes for one cell. Every method takes a node and the formula cell t,
 * evaluates child nodes through evaluate2, and returns a Double, a Boolean, a reference object or
 * a CellValue error. Reference text is resolved in evaluateReference, which asks the parent node's
 * function id, from functionIds, whether to answer with a position or count, with an unevaluated
 * RangeRef, or with the evaluated cells. All methods read the workbook, its name and extern-sheet
 * tables and its date system through the shared context, and external range lookups share the
 * cache map. The methods keep no state of their own between calls, so they can be called in any
 * order once context is set.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Evaluates formula nodes for a cell. Each method evaluates child nodes through evaluate2 and, in
 * most places, returns a CellValue error coming from an argument unchanged instead of computing.
 */
class FormulaEvaluator {
    int mode;
    private int[] dimensions;
    /**
     * Passed to the external range evaluator, so lookups into other books share it.
     */
    private HashMap cache;
    private HashMap nameCache;
    /**
     * Every workbook, name-table, extern-sheet and date-system lookup below is made through this
     * object, so it must be set before any method runs.
     */
    Workbook2 context;

    /**
     * Turns the first child's result, a reference written as text, into a value or a reference
     * object. An error from the child is returned unchanged, and any non-text result gives Ref.
     * Forms are tried in this order: sheet-qualified with "!", plain cell address, range with ":",
     * workbook name. Anything else gives Ref.
     */
    private Object evaluateReference(FormulaNode fn, Cell t, boolean a1Style) {
        // Only the first child is evaluated here; any further children of the node are never read
        // by this method.
        Object o = evaluate2((FormulaNode) fn.getChildren().get(0), t);
        // An error from the argument stops resolution at once, so a failing inner expression keeps
        // its own error instead of becoming Ref.
        if (o instanceof CellValue) {
            return o;
        }
        if (o instanceof String) {
            // s is reassigned when R1C1 conversion runs, so every later test in this method sees
            // the converted A1 text.
            String s = (String) o;
            // An R1C1 reference holds an 'R' or a 'C'. It is converted to A1 relative to the
            // formula cell t, so relative offsets resolve against t's row and column.
            if (!a1Style) {
                // an R1C1 reference holds an 'R' (82) or a 'C' (67)
                if (s.indexOf(82) == -1 && s.indexOf(67) == -1) {
                    // The test is case-sensitive, so text holding only a lowercase r or c is also
                    // rejected here, before any conversion is tried.
                    return CellValue.Ref;
                }
                // The conversion runs before the sheet, address, range and name tests, so all of
                // those branches work only on A1 text.
                s = ReferenceStyleConverter.toA1(s, t.getRow(), t.getColumn());
            }
            // Everything after the sheet part must split into exactly two parts around "!" and
            // have a non-empty sheet part; otherwise the result is Ref.
            if (s.indexOf("!") != -1) {
                String[] parts = StringEscaper.split(s, '!');
                if (parts[0] != null && !"".equals(parts[0])) {
                    if (parts.length == 2) {
                        String sheetName = parts[0];
                        // A quoted sheet name loses its first and last character, so "'Q1'"
                        // (length 4) becomes substring(1, 3), which is "Q1".
                        if (sheetName.charAt(0) == '\'') {
                            sheetName = sheetName.substring(1, 1 + (sheetName.length() - 2));
                        }
                        // An unknown sheet name gives Ref rather than falling back to the current
                        // sheet.
                        int sheetIndex = context.getWorkbook().getSheetIndex(sheetName);
                        // sheetIndex is used twice: to fetch the sheet for address and range
                        // forms, and later as the scope when parts[1] is looked up as a
                        // sheet-level name.
                        if (sheetIndex == -1) {
                            return CellValue.Ref;
                        }
                        // This sheet serves the range and single-cell branches only; the name
                        // branch below finds its own target sheet through the extern-sheet table.
                        Worksheet sheet = context.getWorkbook().getSheet(sheetIndex);
                        // Uppercasing makes lowercase column letters parse the same. The name
                        // lookup further down also receives this uppercased text.
                        parts[1] = parts[1].toUpperCase();
                        if (parts[1].indexOf(":") != -1) {
                            // Only corners[0] and corners[1] are read, so any text after a second
                            // ':' is ignored.
                            String[] corners = StringEscaper.split(parts[1], ':');
                            // Single-element arrays act as out-parameters for the parser: row,
                            // column and four flags per corner.
                            int[] startRow = {0};
                            int[] startColumn = {0};
                            boolean[] startFlag1 = {false};
                            boolean[] startFlag2 = {false};
                            boolean[] startFlag3 = {false};
                            boolean[] startFlag4 = {false};
                            boolean startOk = CellRefParser.parse(corners[0], startRow, startColumn, true, startFlag1,
                                    startFlag2, startFlag3, startFlag4);
                            // The parsed values are copied out even if parsing failed, but they
                            // are used only after both corners report success.
                            int firstRow = startRow[0];
                            int firstColumn = startColumn[0];
                            boolean startNoColumn = startFlag3[0];
                            boolean startNoRow = startFlag4[0];
                            int[] endRow = {0};
                            int[] endColumn = {0};
                            boolean[] endFlag1 = {false};
                            boolean[] endFlag2 = {false};
                            boolean[] endFlag3 = {false};
                            boolean[] endFlag4 = {false};
                            boolean endOk = CellRefParser.parse(corners[1], endRow, endColumn, true, endFlag1, endFlag2,
                                    endFlag3, endFlag4);
                            int lastRow = endRow[0];
                            int lastColumn = endColumn[0];
                            boolean endNoColumn = endFlag3[0];
                            boolean endNoRow = endFlag4[0];
                            // If either corner fails to parse, control skips to the Ref return
                            // after this block.
                            if (startOk && endOk) {
                                // Both corners must agree on the third and fourth parser flags. A
                                // range that mixes the two forms yields Ref.
                                if (startNoColumn == endNoColumn && startNoRow == endNoRow) {
                                    // When the end corner sets the third flag, the range runs to
                                    // column 255. When it sets the fourth flag, it runs to row
                                    // 65535 before the clip below.
                                    if (endNoColumn) {
                                        lastColumn = 255;
                                    }
                                    if (endNoRow) {
                                        lastRow = 65535;
                                    }
                                    // Only lastRow is clipped, to the sheet's last row from
                                    // getLastRow(0). A whole-column range therefore stops at the
                                    // used rows instead of running to 65535, and firstRow is left
                                    // as parsed.
                                    if (lastRow > sheet.getCellTable().getLastRow(0)) {
                                        lastRow = sheet.getCellTable().getLastRow(0);
                                    }
                                    // With no parent node the switch is skipped and the range is
                                    // always evaluated into values.
                                    if (fn.getParent() != null) {
                                        // For these parent ids the area is handed back unevaluated
                                        // as a RangeRef, so the parent works on the reference
                                        // rather than on the cell values.
                                        switch (functionIds.get(fn.getParent().getName())) {
                                            // The ids are looked up by the parent's name, so two
                                            // parents with different names but the same id behave
                                            // the same here.
                                            case 34:
                                            case 35:
                                            case 49:
                                            case 51:
                                                {
                                                    // The RangeRef carries the clipped lastRow but the
                                                    // columns as parsed, without the 0xff mask that the
                                                    // evaluated path applies.
                                                    RangeRef ref = new RangeRef();
                                                    ref.area = new CellRange();
                                                    ref.area.firstRow = firstRow;
                                                    ref.area.lastRow = lastRow;
                                                    ref.area.firstColumn = firstColumn;
                                                    ref.area.lastColumn = lastColumn;
                                                    ref.sheetIndex = sheet.getIndex();
                                                    return ref;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    // The cast binds before the mask, so columns are taken modulo
                                    // 256 while rows keep their low 16 bits. For example, column
                                    // 300 (0x12C) becomes (byte) 44, then 44.
                                    return evaluateRangeFunction(fn, sheet, t, firstRow & 0xffff, lastRow & 0xffff,
                                            (byte) firstColumn & 0xff, (byte) lastColumn & 0xff, true);
                                }
                                return CellValue.Ref;
                            }
                            // Reached when a corner fails to parse, for example when either side
                            // of ':' is not a valid cell address.
                            return CellValue.Ref;
                        }
                        // The "$" markers are stripped before parsing, so $B$3 and B3 address the
                        // same cell.
                        if (SheetNameUtil.isCellReference(parts[1])) {
                            // The holders start at zero and are filled by CellAddress.parse, which
                            // writes the zero-based row and column.
                            int[] rowHolder = {0};
                            int[] columnHolder = {0};
                            CellAddress.parse(StringEscaper.replace(parts[1], "$", ""), rowHolder, columnHolder);
                            int row = rowHolder[0];
                            int column = columnHolder[0];
                            // With no parent the switch is skipped and the cell is read.
                            if (fn.getParent() != null) {
                                switch (functionIds.get(fn.getParent().getName())) {
                                    // For these parent ids the answer comes from the address alone
                                    // and the cell is never read. Column index 2 gives 3.0,
                                    // because positions are reported one-based.
                                    case 24:
                                        return column + 1.0;
                                    case 25:
                                        // Ids 25 and 26 both give 1.0, because a single cell spans
                                        // one column and one row, matching the
                                        // last-minus-first-plus-one count used for named areas
                                        // below.
                                        return 1.0;
                                    case 26:
                                        return 1.0;
                                    case 32:
                                        // Rows are reported one-based as well, so row index 4
                                        // gives 5.0.
                                        return row + 1.0;
                                    // Only 34 and 35 get a one-cell RangeRef here; ids 49 and 51,
                                    // which get a RangeRef for a range, fall to the default and
                                    // read the cell.
                                    case 34:
                                    case 35:
                                        {
                                            RangeRef ref = new RangeRef();
                                            ref.area = new CellRange();
                                            ref.area.firstRow = row;
                                            ref.area.lastRow = row;
                                            ref.area.firstColumn = column;
                                            ref.area.lastColumn = column;
                                            ref.sheetIndex = sheet.getIndex();
                                            return ref;
                                        }
                                    default:
                                        break;
                                }
                            }
                            // The node argument is null here, while the one-cell name path below
                            // passes fn.
                            return evalCellReference(null, sheet, t, row, column);
                        }
                        // Text that is neither an address nor a range is looked up as a name
                        // scoped to the sheet named before "!".
                        int nameIndex = context.getWorkbook().getNameTable().find(sheetIndex, parts[1]);
                        // A name that is not found falls through to the Ref return after this
                        // block.
                        if (nameIndex != -1) {
                            SharedFormula entry = context.getWorkbook().getNameTable().get(nameIndex);
                            // A name whose entry is not a reference is not evaluated as a formula;
                            // it also falls through to Ref.
                            if (entry.isReference()) {
                                // The area array holds the extern index, then first row, first
                                // column, last row and last column. The extern index is mapped
                                // through the extern sheet table to a book and a sheet.
                                int[] area = entry.getArea(0, 0, false);
                                // The area is read with arguments 0, 0 and false; isCellReference
                                // makes the same call but only tests the result for null.
                                int externIndex = area[0];
                                int firstRow = area[1];
                                int firstColumn = area[2];
                                int lastRow = area[3];
                                int lastColumn = area[4];
                                // Both indices are resolved for every reference name, even when
                                // the parent id below answers with a position and never uses them.
                                int bookIndex = context.getWorkbook().getExternSheets().getBookIndex(externIndex);
                                int targetSheet = context.getWorkbook().getExternSheets().getSheetIndex(externIndex);
                                if (fn.getParent() != null) {
                                    switch (functionIds.get(fn.getParent().getName())) {
                                        case 24:
                                            return firstColumn + 1.0;
                                        case 25:
                                            // Counts are inclusive, so columns 2 to 5 give 4.0.
                                            return (double) lastColumn - firstColumn + 1.0;
                                        // Rows 0 to 9 give 10.0, counted inclusively as for
                                        // columns.
                                        case 26:
                                            return (double) lastRow - firstRow + 1.0;
                                        case 32:
                                            return firstRow + 1.0;
                                        // Only id 35 returns a RangeRef on this path; id 34, which
                                        // gets one on the address and range paths, reads values
                                        // here instead.
                                        case 35:
                                            {
                                                RangeRef ref = new RangeRef();
                                                ref.area = new CellRange();
                                                ref.area.firstRow = firstRow;
                                                ref.area.lastRow = lastRow;
                                                ref.area.firstColumn = firstColumn;
                                                ref.area.lastColumn = lastColumn;
                                                // The RangeRef points at the sheet mapped from the
                                                // extern index, which can differ from the sheet
                                                // named before "!".
                                                ref.sheetIndex = targetSheet;
                                                return ref;
                                            }
                                        default:
                                            break;
                                    }
                                }
                                // A one-cell area is evaluated as a single cell. It is read
                                // locally only when its book index equals this workbook's;
                                // otherwise it goes to the external evaluator.
                                if (firstRow == lastRow && firstColumn == lastColumn) {
                                    // A book index equal to this workbook's own means the name
                                    // points into the current book, so the cell is read through
                                    // evalCellReference.
                                    if (bookIndex == context.getWorkbook().getBookIndex()) {
                                        return evalCellReference(fn, context.getWorkbook().getSheet(targetSheet), t,
                                                firstRow, firstColumn);
                                    }
                                    // The external single-cell path receives neither the node nor
                                    // the cache, unlike the external range path below.
                                    return ReferenceEvaluator.evaluateExternalCell(context.getWorkbook(), bookIndex,
                                            targetSheet, firstRow, firstColumn);
                                }
                                // Multi-cell areas follow the same local-or-external split, with
                                // the same masks on rows and columns as the sheet-qualified range.
                                if (bookIndex == context.getWorkbook().getBookIndex()) {
                                    return evaluateRangeFunction(fn, context.getWorkbook().getSheet(targetSheet), t,
                                            firstRow & 0xffff, lastRow & 0xffff, (byte) firstColumn & 0xff,
                                            (byte) lastColumn & 0xff, true);
                                }
                                // External ranges share this evaluator's cache.
                                return ReferenceEvaluator.evaluateExternalRange(fn, bookIndex, context.getWorkbook(),
                                        targetSheet, firstRow, firstColumn, lastRow, lastColumn, this.cache, null);
                            }
                        }
                    }
                    // Reached when the name is unknown, is not a reference, or the text did not
                    // split into exactly two parts.
                    return CellValue.Ref;
                }
                // Reached when the part before "!" is null or empty, for example text starting
                // with "!".
                return CellValue.Ref;
            }
            // An unqualified address always refers to the formula cell's own sheet.
            if (CellAddressCheck.isValid(s)) {
                // The address is parsed after removing "$" markers, so absolute and relative forms
                // resolve to the same cell.
                int[] rowHolder = {0};
                int[] columnHolder = {0};
                CellAddress.parse(StringEscaper.replace(s, "$", ""), rowHolder, columnHolder);
                int row = rowHolder[0];
                int column = columnHolder[0];
                // With no parent the cell is read directly at the return after the switch.
                if (fn.getParent() != null) {
                    // Here only ids 24, 32 and 35 are answered from the address. Every other id,
                    // and no parent, reads the cell.
                    switch (functionIds.get(fn.getParent().getName())) {
                        // Column index 0 gives 1.0, one-based as on the sheet-qualified path.
                        case 24:
                            return column + 1.0;
                        case 32:
                            return row + 1.0;
                        case 35:
                            {
                                RangeRef ref = new RangeRef();
                                ref.area = new CellRange();
                                ref.area.firstRow = row;
                                ref.area.lastRow = row;
                                ref.area.firstColumn = column;
                                ref.area.lastColumn = column;
                                // The sheet index comes from the formula cell's owner sheet, since
                                // the text named no sheet.
                                ref.sheetIndex = t.getOwner().getSheet().getIndex();
                                return ref;
                            }
                        default:
                            // Every other id reads the cell, including 25 and 26, which the
                            // sheet-qualified path answers with 1.0.
                            return evalCellReference(null, t.getOwner().getSheet(), t, row, column);
                    }
                }
                return evalCellReference(null, t.getOwner().getSheet(), t, row, column);
            }
            // An unqualified range is resolved on the formula cell's own sheet, following the same
            // corner rules as the sheet-qualified range.
            if (s.indexOf(":") != -1) {
                // The corner handling below repeats the sheet-qualified branch, with t's own sheet
                // in place of the named sheet.
                String[] corners = StringEscaper.split(s, ':');
                int[] startRow = {0};
                int[] startColumn = {0};
                boolean[] startFlag1 = {false};
                boolean[] startFlag2 = {false};
                boolean[] startFlag3 = {false};
                boolean[] startFlag4 = {false};
                boolean startOk = CellRefParser.parse(corners[0], startRow, startColumn, true, startFlag1, startFlag2,
                        startFlag3, startFlag4);
                // As before, the parsed values are read only after both corners report success.
                int firstRow = startRow[0];
                int firstColumn = startColumn[0];
                boolean startNoColumn = startFlag3[0];
                boolean startNoRow = startFlag4[0];
                int[] endRow = {0};
                int[] endColumn = {0};
                boolean[] endFlag1 = {false};
                boolean[] endFlag2 = {false};
                boolean[] endFlag3 = {false};
                boolean[] endFlag4 = {false};
                boolean endOk = CellRefParser.parse(corners[1], endRow, endColumn, true, endFlag1, endFlag2, endFlag3,
                        endFlag4);
                int lastRow = endRow[0];
                int lastColumn = endColumn[0];
                boolean endNoColumn = endFlag3[0];
                boolean endNoRow = endFlag4[0];
                if (startOk && endOk) {
                    if (startNoColumn == endNoColumn && startNoRow == endNoRow) {
                        if (endNoColumn) {
                            lastColumn = 255;
                        }
                        if (endNoRow) {
                            lastRow = 65535;
                        }
                        // The clip uses the formula cell's own sheet, so a whole-column range
                        // stops at that sheet's last used row.
                        if (lastRow > t.getOwner().getSheet().getCellTable().getLastRow(0)) {
                            lastRow = t.getOwner().getSheet().getCellTable().getLastRow(0);
                        }
                        // Ids 28 and 29 are handled only on this unqualified path; a
                        // sheet-qualified range under the same parents is evaluated by
                        // evaluateRangeFunction.
                        if (fn.getParent() != null) {
                            switch (functionIds.get(fn.getParent().getName())) {
                                // For ids 28 and 29 the cell values are gathered into a collection
                                // rather than passed to evaluateRangeFunction.
                                case 28:
                                case 29:
                                    // collectRangeValues receives the same masked bounds as
                                    // evaluateRangeFunction but not its trailing boolean argument.
                                    return collectRangeValues(fn, t.getOwner().getSheet(), t, firstRow & 0xffff,
                                            lastRow & 0xffff, (byte) firstColumn & 0xff, (byte) lastColumn & 0xff);
                                // These four ids return the RangeRef with the clipped lastRow and
                                // unmasked columns, as on the sheet-qualified path.
                                case 34:
                                case 35:
                                case 49:
                                case 51:
                                    {
                                        RangeRef ref = new RangeRef();
                                        ref.area = new CellRange();
                                        ref.area.firstRow = firstRow;
                                        ref.area.lastRow = lastRow;
                                        ref.area.firstColumn = firstColumn;
                                        ref.area.lastColumn = lastColumn;
                                        ref.sheetIndex = t.getOwner().getSheet().getIndex();
                                        return ref;
                                    }
                                default:
                                    break;
                            }
                        }
                        // Any other parent id, or no parent, evaluates the range with masked
                        // bounds.
                        return evaluateRangeFunction(fn, t.getOwner().getSheet(), t, firstRow & 0xffff, lastRow & 0xffff,
                                (byte) firstColumn & 0xff, (byte) lastColumn & 0xff, true);
                    }
                    // Reached when the corners disagree on the third or fourth parser flag.
                    return CellValue.Ref;
                }
                // Reached when either corner fails to parse.
                return CellValue.Ref;
            }
            // The workbook-level name lookup gets the text as written; it is not uppercased on
            // this path.
            NamedRange nameLookup = context.getWorkbook().findNamedRange(s);
            // A null result means no workbook-level name matches, and the method ends with Ref.
            if (nameLookup != null) {
                // singleCell stays false only for parent ids 48 to 51; every other route sets it
                // to true.
                boolean singleCell = false;
                // This branch also requires a non-null parent name before the id lookup.
                if (fn.getParent() != null && fn.getParent().getName() != null) {
                    switch (functionIds.get(fn.getParent().getName())) {
                        case 24:
                            // The first column is reported one-based, so a name starting at column
                            // index 3 gives 4.0.
                            return (double) (nameLookup.getFirstColumn() + 1);
                        case 25:
                            // Column and row counts come straight from the named range, not from
                            // last-minus-first arithmetic as on the name-table path.
                            return (double) nameLookup.getColumnCount();
                        case 26:
                            return (double) nameLookup.getRowCount();
                        case 32:
                            return (double) (nameLookup.getFirstRow() + 1);
                        // Ids 48 to 51 keep the whole named area. Any other parent id, and no
                        // parent at all, read only the name's top-left cell (0, 0).
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                            break;
                        default:
                            singleCell = true;
                            break;
                    }
                } else {
                    singleCell = true;
                }
                if (singleCell) {
                    // getCell(0, 0) is relative to the named area, and the cell that comes back
                    // supplies its own sheet, row and column for evalCellReference.
                    Cell firstCell = nameLookup.getCell(0, 0);
                    return evalCellReference(null, firstCell.getOwner().getSheet(), t, firstCell.getRow(),
                            firstCell.getColumn());
                }
                // The last row and column are inclusive, so first row 4 with a row count of 3
                // covers rows 4 to 6.
                return collectRangeValues(fn, nameLookup.getSheet(), t, nameLookup.getFirstRow(),
                        nameLookup.getFirstRow() + nameLookup.getRowCount() - 1, nameLookup.getFirstColumn(),
                        nameLookup.getFirstColumn() + nameLookup.getColumnCount() - 1);
            }
            // Text that is no sheet-qualified form, address, range or known name ends here.
            return CellValue.Ref;
        }
        // Any non-text, non-error argument result, including null, numbers and Booleans, gives
        // Ref.
        return CellValue.Ref;
    }

    /**
     * Evaluates only the first child and returns ValueCoercion.toResult of that result under the
     * workbook's date system; no error check is made here, so an error result is handed to
     * toResult like any other.
     */
    private Object evaluateUnaryValue(FormulaNode fn, Cell t) {
        return ValueCoercion.toResult(evaluate2((FormulaNode) fn.getChildren().get(0), t),
                context.getOptions().getDateSystem());
    }

    /**
     * Arguments are evaluated and coerced to numbers in order, and the first non-number result is
     * returned as is. Later arguments are not evaluated after a failure.
     */
    private Object evaluateDistribution(FormulaNode fn, Cell t) {
        // Children 0 to 3 are always read; listSize only decides whether children 4 and 5 are
        // read.
        int listSize = fn.getChildren().size();
        // A non-Double coercion result of the first argument is returned at the end of the method.
        Object o = ValueCoercion.toNumber(evaluate2((FormulaNode) fn.getChildren().get(0), t),
                context.getOptions().getDateSystem());
        if (o instanceof Double) {
            double doubleValue = (Double) o;
            Object o1 = ValueCoercion.toNumber(evaluate2((FormulaNode) fn.getChildren().get(1), t),
                    context.getOptions().getDateSystem());
            if (o1 instanceof Double) {
                double doubleValue1 = (Double) o1;
                Object o2 = ValueCoercion.toNumber(evaluate2((FormulaNode) fn.getChildren().get(2), t),
                        context.getOptions().getDateSystem());
                if (o2 instanceof Double) {
                    double doubleValue2 = (Double) o2;
                    // The second argument must be at least 1 and no greater than the third, or the
                    // result is Number. A NaN passes both tests, since each comparison is false.
                    if (!(doubleValue1 < 1.0) && !(doubleValue1 > doubleValue2)) {
                        // The fourth argument is evaluated only after the check passes; with a
                        // second argument of 2 and a third of 5 it runs, while 6 and 5 give Number
                        // without evaluating it.
                        Object o3 = ValueCoercion.toNumber(evaluate2((FormulaNode) fn.getChildren().get(3), t),
                                context.getOptions().getDateSystem());
                        if (o3 instanceof Double) {
                            double doubleValue3 = (Double) o3;
                            double fifth = 0.0;
                            double sixth = 0.0;
                            // The fifth and sixth arguments are optional and default to 0.0. A
                            // negative sixth value gives Number.
                            if (listSize > 4) {
                                Object o4 = ValueCoercion.toNumber(evaluate2((FormulaNode) fn.getChildren().get(4), t),
                                        context.getOptions().getDateSystem());
                                if (!(o4 instanceof Double)) {
                                    return o4;
                                }
                                fifth = (Double) o4;
                                if (listSize > 5) {
                                    Object o5 = ValueCoercion.toNumber(
                                            evaluate2((FormulaNode) fn.getChildren().get(5), t),
                                            context.getOptions().getDateSystem());
                                    if (!(o5 instanceof Double)) {
                                        return o5;
                                    }
                                    sixth = (Double) o5;
                                }
                            }
                            // The check runs after all arguments are coerced, and -0.0 is not less
                            // than 0.0, so a negative zero passes.
                            if (sixth < 0.0) {
                                return CellValue.Number;
                            }
                            // All six values are passed in argument order, with the defaults in
                            // place of omitted fifth and sixth arguments.
                            return DistributionFunctions.compute(doubleValue, doubleValue1, doubleValue2, doubleValue3,
                                    fifth, sixth);
                        }
                        return o3;
                    }
                    return CellValue.Number;
                }
                return o2;
            }
            return o1;
        }
        return o;
    }

    /**
     * Expects an array of rows. The first cell of the first row becomes the first argument to
     * estimate, and the samples come from the remaining data. At least two samples are needed, or
     * the result is Number.
     */
    private Object evaluateStatistic(FormulaNode fn, Cell t) {
        // Only the array form and the plain-number form of the first argument are handled; other
        // results end in Number or Value below.
        Object o = evaluate2((FormulaNode) fn.getChildren().get(0), t);
        if (ErrorUtil.isArray(o)) {
            Object[] values = (Object[]) o;
            // values holds the rows, so element 0 is the first row and its element 0 is the value
            // being estimated.
            Object firstRow = ArrayAccess.get(values, 0);
            if (ErrorUtil.isArray(firstRow)) {
                // The first cell is coerced with toNumericValue under the workbook's date system.
                Object first = ValueCoercion.toNumericValue(ArrayAccess.get((Object[]) firstRow, 0),
                        context.getOptions().getDateSystem());
                // A first cell that does not coerce to a Double has its coercion result returned
                // unchanged.
                if (first instanceof Double) {
                    double doubleValue = (Double) first;
                    ArrayList list = new ArrayList<>();
                    // With three one-cell rows {{x},{a},{b}} the samples are a and b from the
                    // later rows; with one row {{x,a,b}} they are a and b from that same row.
                    if (values.length > 1) {
                        // one value per row: the first cell of each further row
                        for (int i = 1; i < values.length; i++) {
                            Object row = ArrayAccess.get(values, i);
                            // Rows that are not arrays, and null items, are skipped. An error item
                            // aborts with that error, and types other than codes 14 and 16 are
                            // ignored.
                            if (ErrorUtil.isArray(row)) {
                                Object item = ArrayAccess.get((Object[]) row, 0);
                                if (item != null) {
                                    if (item instanceof CellValue) {
                                        return item;
                                    }
                                    switch (TypeCodes.of(item.getClass())) {
                                        case 14:
                                            {
                                                // Items with type code 14 are stored as they are,
                                                // without coercion.
                                                ListUtil.add(list, item);
                                                break;
                                            }
                                        case 16:
                                            {
                                                // Type code 16 is turned into a serial number under
                                                // the workbook's date system before being collected.
                                                ListUtil.add(list, Double.valueOf(CellAddress.toSerial((NumberValue) item,
                                                        context.getOptions().getDateSystem())));
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    } else {
                        // a single row: the further cells of that row
                        Object[] oarr2 = (Object[]) ArrayAccess.get(values, 0);
                        for (int i = 1; i < oarr2.length; i++) {
                            Object item = ArrayAccess.get(oarr2, i);
                            if (item != null) {
                                Object number = ValueCoercion.toNumericValue(item, context.getOptions().getDateSystem());
                                // In the single-row form any non-numeric cell aborts with its
                                // coercion result instead of being skipped.
                                if (!(number instanceof Double)) {
                                    return number;
                                }
                                ListUtil.add(list, number);
                            }
                        }
                    }
                    // The check runs after collection, so {{x},{a}} yields one sample and gives
                    // Number.
                    if (list.size() < 2) {
                        return CellValue.Number;
                    }
                    double[] samples = ErrorUtil.toPrimitive(ListUtil.toArray(list, double.class));
                    double tolerance = 0.1;
                    // The tolerance stays 0.1 unless the second argument evaluates to a Double.
                    // Any other second argument is ignored.
                    if (fn.getChildren().size() > 1) {
                        Object second = evaluate2((FormulaNode) fn.getChildren().get(1), t);
                        if (second instanceof Double) {
                            tolerance = (Double) second;
                        }
                    }
                    return new TrendEstimator().estimate(doubleValue, samples, tolerance);
                }
                return first;
            }
            // A first element that is not itself an array gives Number.
            return CellValue.Number;
        }
        // A scalar error in the first argument is returned unchanged.
        if (o instanceof CellValue) {
            return o;
        }
        if (o instanceof Double) {
            // A plain number with no second argument gives Number.
            if (fn.getChildren().size() <= 1) {
                return CellValue.Number;
            }
            // The second argument is evaluated only in the plain-number case.
            Object o1 = evaluate2((FormulaNode) fn.getChildren().get(1), t);
            if (o1 instanceof Double) {
                // A plain number as the first argument never yields a result. A second argument of
                // -1.0 gives 0.0, which is at most Double.MIN_VALUE and so returns Value. A second
                // argument of -0.5 gives 0.5 and returns Number.
                if ((Double) o1 + 1.0 <= Double.MIN_VALUE) {
                    return CellValue.Value;
                }
                return CellValue.Number;
            }
            // An error second argument is returned instead of the fixed results above.
            if (o1 instanceof CellValue) {
                return o1;
            }
        }
        // Reached for a first argument that is neither array, error nor Double, such as text, and
        // for a second argument that is neither Double nor error.
        return CellValue.Value;
    }

    /**
     * Only these seven error constants count. Every other result, including other CellValue
     * constants, gives false.
     */
    private Object isError(FormulaNode fn, Cell t) {
        // Only the first child is evaluated, and the result is always a Boolean, never the error
        // itself.
        Object o = evaluate2((FormulaNode) fn.getChildren().get(0), t);
        if (o instanceof CellValue) {
            switch ((CellValue) o) {
                case Div:
                case NA:
                case Name:
                case Null:
                case Number:
                case Ref:
                case Value:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Evaluates the second child only when the first result is one of the seven error constants
     * isError accepts; any other result, null included, is returned as it is, and the fallback is
     * not evaluated.
     */
    private Object evaluateIfError(FormulaNode fn, Cell t) {
        Object o = evaluate2((FormulaNode) fn.getChildren().get(0), t);
        if (o instanceof CellValue) {
            switch ((CellValue) o) {
                case Div:
                case NA:
                case Name:
                case Null:
                case Number:
                case Ref:
                case Value:
                    return evaluate2((FormulaNode) fn.getChildren().get(1), t);
                default:
                    break;
            }
        }
        return o;
    }

    /**
     * Arrays count as true here. NA is not in the list, so an NA result gives false.
     */
    private Object isErrorOrArray(FormulaNode fn, Cell t) {
        // The array test comes first, so any array result gives true without checking its
        // contents.
        Object o = evaluate2((FormulaNode) fn.getChildren().get(0), t);
        if (ErrorUtil.isArray(o)) {
            return true;
        }
        if (o instanceof CellValue) {
            switch ((CellValue) o) {
                case Div:
                case Name:
                case Null:
                case Number:
                case Ref:
                case Value:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Returns true only for NA; other errors, values and null give false.
     */
    private Object isNA(FormulaNode fn, Cell t) {
        Object o = evaluate2((FormulaNode) fn.getChildren().get(0), t);
        if (o instanceof CellValue) {
            return (CellValue) o == CellValue.NA;
        }
        return false;
    }

    /**
     * An error result is not passed through here; it is classified by its type code like any other
     * object.
     */
    private Object isNumberValue(FormulaNode fn, Cell t) {
        Object o = evaluate2((FormulaNode) fn.getChildren().get(0), t);
        // A null result is false, and arrays are decided by ArrayLogic.test. Otherwise only type
        // codes 14 and 16 give true.
        if (o == null) {
            return false;
        }
        if (ErrorUtil.isArray(o)) {
            return ArrayLogic.test(o);
        }
        switch (TypeCodes.of(o.getClass())) {
            case 14:
            case 16:
                return true;
            default:
                return false;
        }
    }

    /**
     * Decided by the argument's first token. For token 21 the child count is returned as a
     * Double, like the default 1.0.
     */
    private Object evaluateRowsOrColumns(FormulaNode fn, Cell t) {
        // Only the first child is inspected, and it is evaluated only when its first token is 17.
        FormulaNode child = (FormulaNode) fn.getChildren().get(0);
        switch (child.getTokens()[0]) {
            case 17:
                // Whatever the evaluated argument returns, errors included, is the result.
                return evaluate2(child, t);
            case 21:
                // A child node with three children gives 3.0.
                return (double) child.getChildren().size();
            default:
                // Every other first token gives 1.0 without evaluating the argument.
                return 1.0;
        }
    }

    /**
     * The argument is evaluated once, before the id is chosen, so it is evaluated even when the id
     * is not listed.
     */
    private Object evaluateTypeCheck(FormulaNode fn, Cell t) {
        Object o = evaluate2((FormulaNode) fn.getChildren().get(0), t);
        // Dispatches on this node's own function id. An id not listed here yields null.
        switch (functionIds.get(fn.getName())) {
            case 39:
                return ValueTypeChecks.classify(o);
            case 149:
                return ValueTypeChecks.inspect(o);
            case 202:
                // Some checks receive the workbook's date system and others do not; ids 202 and
                // 208 share the name examine but differ in that argument.
                return ValueTypeChecks.examine(o, context.getOptions().getDateSystem());
            case 203:
                if (o instanceof CellValue) {
                    return o;
                }
                // Errors pass through, and otherwise only a Boolean gives true.
                return o != null && o instanceof Boolean;
            case 208:
                return ValueTypeChecks.examine(o);
            case 210:
                return ValueTypeChecks.inspect(o, context.getOptions().getDateSystem());
            case 213:
                return ValueTypeChecks.test(o);
            case 239:
                return ValueTypeChecks.classify(o, context.getOptions().getDateSystem());
            default:
                return null;
        }
    }

    /**
     * Returns a Boolean saying whether the argument denotes a reference: fixed token values are
     * judged from the token stream, name tokens consult the name table, and everything else is
     * judged by the type of the evaluated result.
     */
    private Object isCellReference(FormulaNode fn, Cell t) {
        FormulaNode child = (FormulaNode) fn.getChildren().get(0);
        // Listed tokens are answered without evaluating the argument. Only the default case, or an
        // argument without tokens, is evaluated.
        if (child.getTokens() != null && child.getTokens().length != 0) {
            // decide by the first token of the argument
            switch (child.getTokens()[0]) {
                // Arguments starting with any of these tokens give false.
                case 22:
                case 23:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 64:
                case 96:
                    return false;
                // These three tokens refer to a name, so the answer depends on the name table
                // entry.
                case 35:
                case 67:
                case 99:
                    {
                        // An empty name table gives false before the index is read.
                        if (context.getWorkbook().getNameTable().count() == 0) {
                            return false;
                        }
                        // The short is read from the token bytes starting at offset 1, right after
                        // the token itself.
                        int nameIndex = ByteUtil.readShort(child.getTokens(), 1);
                        // The stored name index is one-based and read as unsigned. A stored 3
                        // selects entry 2, and a stored short of -1 reads as 65535 and selects
                        // entry 65534.
                        if (context.getWorkbook().getNameTable().get((nameIndex & 0xffff) - 1).getArea(0, 0,
                                false) != null) {
                            // The name counts as a reference only when its area comes back
                            // non-null.
                            return true;
                        }
                        return false;
                    }
                // Arguments starting with any of these tokens are references and give true.
                case 36:
                case 37:
                case 44:
                case 45:
                case 58:
                case 59:
                case 68:
                case 69:
                case 76:
                case 77:
                case 90:
                case 91:
                case 100:
                case 101:
                case 108:
                case 109:
                case 122:
                case 123:
                    return true;
                default:
                    {
                        Object o = evaluate2(child, t);
                        if (o == null) {
                            return false;
                        }
                        // Only a CellRange counts; text, numbers and errors give false.
                        if (o instanceof CellRange) {
                            return true;
                        }
                        return false;
                    }
            }
        }
        // Reached when the argument has no tokens or an empty token array.
        Object o = evaluate2(child, t);
        if (o == null) {
            return false;
        }
        // A text result counts only when the argument node is named INDEX.
        if (o instanceof String) {
            if ("INDEX".equals(child.getName())) {
                return true;
            }
            return false;
        }
        if (o instanceof CellRange) {
            return true;
        }
        // After the String and CellRange checks, any other non-null result still gives true for a
        // node named INDEX, so for that name only null gives false.
        if ("INDEX".equals(child.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Only a null result counts as blank. Any value, including an error, gives false.
     */
    private Object isBlank(FormulaNode fn, Cell t) {
        if (evaluate2((FormulaNode) fn.getChildren().get(0), t) == null) {
            return true;
        }
        return false;
    }

    /**
     * A null argument gives 0.0. Only text (type code 18) is parsed, and any other type, numbers
     * included, gives Value.
     */
    private Object evaluateIntegerFromText(FormulaNode fn, Cell t) {
        // Only the first child is evaluated; errors are returned unchanged before the type check.
        Object o = evaluate2((FormulaNode) fn.getChildren().get(0), t);
        if (o == null) {
            return 0.0;
        }
        if (o instanceof CellValue) {
            return o;
        }
        switch (TypeCodes.of(o.getClass())) {
            case 18:
                {
                    String s = (String) o;
                    try {
                        // Parsed text is floored, so "2.7" gives 2.0. A result of zero or less, or
                        // text that fails to parse, gives Value.
                        double floor = Math.floor(CellAddress.toSerial(NumberValue.parse(s),
                                context.getOptions().getDateSystem()));
                        // The test is on the floored value, so a serial of 0.5 floors to 0.0 and
                        // gives Value although it is positive.
                        if (floor <= 0.0) {
                            return CellValue.Value;
                        }
                        return floor;
                    } catch (Exception e) {
                        // Any exception from parsing the text or converting it to a serial gives
                        // Value.
                        return CellValue.Value;
                    }
                }
            default:
                return CellValue.Value;
        }
    }

    /**
     * Shares the null, error and type handling of evaluateIntegerFromText but returns the fraction
     * of the serial instead of its whole part.
     */
    private Object evaluateFractionPart(FormulaNode fn, Cell t) {
        Object o = evaluate2((FormulaNode) fn.getChildren().get(0), t);
        if (o == null) {
            return 0.0;
        }
        if (o instanceof CellValue) {
            return o;
        }
        switch (TypeCodes.of(o.getClass())) {
            case 18:
                {
                    String s = (String) o;
                    try {
                        double serial = CellAddress.toSerial(NumberValue.parse(s), context.getOptions().getDateSystem());
                        // Unlike the integer version, the test is on the unfloored serial, so 0.5
                        // passes and returns 0.5.
                        if (serial <= 0.0) {
                            return CellValue.Value;
                        }
                        // The cast truncates toward zero, which equals the fractional part here
                        // because only positive serials reach this line. For example, 45123.75
                        // gives 0.75.
                        return serial - (int) serial;
                    } catch (Exception e) {
                        return CellValue.Value;
                    }
                }
            default:
                return CellValue.Value;
        }
    }

    /**
     * Both dates are coerced to serials before the unit is read. A null or non-text unit gives
     * Number.
     */
    private Object evaluateDateDiff(FormulaNode fn, Cell t) {
        // Each date is coerced before the next argument is evaluated, so an error in the start
        // date stops evaluation of the end date and unit.
        Object o = ValueCoercion.toNumericValue(evaluate2((FormulaNode) fn.getChildren().get(0), t),
                context.getOptions().getDateSystem());
        if (o instanceof Double) {
            double start = (Double) o;
            Object o1 = ValueCoercion.toNumericValue(evaluate2((FormulaNode) fn.getChildren().get(1), t),
                    context.getOptions().getDateSystem());
            if (o1 instanceof Double) {
                double end = (Double) o1;
                // The unit is not coerced; a number here does not count as text.
                Object o2 = evaluate2((FormulaNode) fn.getChildren().get(2), t);
                if (o2 == null) {
                    return CellValue.Number;
                }
                if (o2 instanceof String) {
                    // The unit is uppercased before lookup, so lowercase units match.
                    switch (functionIds.get(((String) o2).toUpperCase())) {
                        // The three unit ids are looked up in the same functionIds map used for
                        // function names.
                        case 352:
                            {
                                // The day count is rounded up, and a negative span gives Number.
                                double ceil = Math.ceil(end - start);
                                // Start 100.2 and end 103.5 give ceil(3.3) = 4.0; swapping them
                                // gives ceil(-3.3) = -3.0, which is negative and gives Number.
                                if (ceil < 0.0) {
                                    return CellValue.Number;
                                }
                                return ceil;
                            }
                        case 353:
                            try {
                                // Both serials are converted to year, month and day under the
                                // workbook's date system before the month count.
                                NumberValue startDate = CellAddress.fromSerial(start, context.getOptions().getDateSystem());
                                NumberValue endDate = CellAddress.fromSerial(end, context.getOptions().getDateSystem());
                                // Only complete months count, so one month less when the end day
                                // is before the start day. A start in month 11 and an end in month
                                // 2 of the following year, on the same day, give 12 + 2 - 11 = 3.
                                return (double) ((endDate.getYear() - startDate.getYear()) * 12 + endDate.getMonth()
                                        - startDate.getMonth() - (endDate.getDay() < startDate.getDay() ? 1 : 0));
                            } catch (Exception e) {
                                // Any exception while converting either serial gives Value.
                                return CellValue.Value;
                            }
                        // The year count uses the same conversion as the month count.
                        case 354:
                            try {
                                NumberValue startDate = CellAddress.fromSerial(start, context.getOptions().getDateSystem());
                                NumberValue endDate = CellAddress.fromSerial(end, context.getOptions().getDateSystem());
                                // one year less while the anniversary is not yet reached
                                int adjustment = 0;
                                // One year is subtracted while the end has not reached the start's
                                // month and day.
                                if (startDate.getMonth() > endDate.getMonth()) {
                                    adjustment = -1;
                                } else if (startDate.getMonth() == endDate.getMonth()
                                        && startDate.getDay() > endDate.getDay()) {
                                    adjustment = -1;
                                }
                                // A start of month 6 day 15 and an end two years later in month 6
                                // day 10 set the adjustment to -1, so the result is 2 - 1 = 1.0.
                                return (double) (endDate.getYear() - startDate.getYear()) + adjustment;
                            } catch (Exception e) {
                                return CellValue.Value;
                            }
                        default:
                            // A unit whose id is not 352, 353 or 354 gives Number.
                            return CellValue.Number;
                    }
                }
                return CellValue.Number;
            }
            // A non-Double coercion result of the end date is returned unchanged.
            return o1;
        }
        // A non-Double coercion result of the start date is returned unchanged.
        return o;
    }

    /**
     * Hands three prepared arguments and the shared context to ArrayOperations, which produces the
     * result in either its array or its scalar form.
     */
    private Object evaluateMatrixFunction(FormulaNode fn, Cell t) {
        // Exactly three arguments are evaluated. A null argument becomes 0.0, and the first error
        // is returned without evaluating the rest.
        Object[] args = new Object[3];
        for (int i = 0; i < 3; i++) {
            args[i] = evaluate2((FormulaNode) fn.getChildren().get(i), t);
            // A null argument becomes a plain number, so it can never satisfy the two-dimensional
            // array test below and forces the scalar path.
            if (args[i] == null) {
                args[i] = 0.0;
            } else if (args[i] instanceof CellValue) {
                return args[i];
            }
        }
        // The array path is taken only in an array-formula cell with all three arguments as
        // two-dimensional arrays. Any other case is evaluated as scalars.
        if (t.isArrayFormula() && args[0] instanceof Object[][] && args[1] instanceof Object[][]
                && args[2] instanceof Object[][]) {
            return ArrayOperations.evaluateArray(args, context);
        }
        // An array-formula cell where even one argument is a scalar or a one-dimensional array
        // also takes this scalar path.
        return ArrayOperations.evaluateScalar(args, context);
    }
}
