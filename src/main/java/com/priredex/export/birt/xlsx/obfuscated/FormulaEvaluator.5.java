/*
 * Turns one operand token of a parsed formula into a value for the evaluator, reading from the
 * workbook that `context` supplies. A switch on the token's first byte selects the branch.
 * Constants are decoded straight from the token bytes. Cell, area, table and name references are
 * handed to `resolveCell` or `resolveArea` with a target sheet, or to `ExternalRefs` with the
 * shared `cache` when they point into another workbook. Defined names first try a static
 * reference. Failing that, they parse the name's formula text and pass it through `resolveValue`.
 * Problems are mostly returned as error values such as `CellValue.Ref` or `CellValue.NA`, not
 * thrown.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the workbook context and lookup caches used while evaluating the operand tokens of a
 * formula.
 */
class FormulaEvaluator
{
    /**
     * Every branch that touches sheets, names or extern sheet entries reaches the workbook through
     * this field, so it must be set before any token is evaluated.
     */
    Workbook2 context;
    private ArrayList operands;
    /**
     * Passed to `ExternalRefs` for area and name lookups in other workbooks, so those results are
     * shared across tokens.
     */
    private HashMap cache;
    private HashMap nameCache;
    private int[] dimensions;
    int mode;

    // Evaluates a single operand token (BIFF8 ptg code in the first byte).
    private Object evaluateToken(FormulaToken token, EvaluationCell cell)
    {
        // The opcode byte carries the operand class: 0x20, 0x40 and 0x60 variants of the same
        // operand share one branch. Where the class matters, it is tested on the byte again.
        switch(token.bytes()[0])
        {
        case 23: // string constant
            // The low bit of the option byte at offset 2 selects the encoding: 0 means compressed
            // 8-bit characters, 1 means UTF-16. The characters start at offset 3.
            if((token.bytes()[2] & 0xff & 1) == 0)
                return CompressedStrings.decode(token.bytes(), 3, token.bytes().length - 3);
            // The characters run to the end of the token array, so a 10-byte token yields 7 bytes
            // of character data. No stored length is consulted.
            return UnicodeStrings.getInstance().decode(token.bytes(), 3, token.bytes().length - 3);

        case 24: // table (list) reference
            // Only subtype 25 in byte 1 is resolved; every other subtype gives #REF!.
            if(token.bytes()[1] == 25)
            {
                // All field reads below are relative to this base, which stays 0 here.
                int offset = 0;
                byte[] data = token.bytes();
                // Layout: extern sheet index at offset 2, flags at 5, table id at 6, column offset
                // at 10.
                int externSheet = ByteUtil.readShort(data, offset + 2) & 0xffff;
                // The table id is a 4-byte integer read from offset 6.
                int tableId = ByteUtil.readInt(data, offset + 6);
                // The extern sheet entry maps to two things: a workbook index, compared with
                // `selfBookIndex`, and a sheet index within that workbook.
                int xti = context.getWorkbook().externSheets().bookIndex(externSheet);
                int sheet = context.getWorkbook().externSheets().sheetIndex(externSheet);
                // Table references into another workbook are not resolved.
                if(xti != context.getWorkbook().selfBookIndex())
                    return CellValue.Ref;
                // A sheet index below 0 or not below `sheetCount` gives #REF!.
                if(sheet >= 0 && sheet < context.getWorkbook().sheetCount())
                {
                    // `byId` yielding null, meaning no table with this id on the sheet, also leads
                    // to #REF!.
                    TableDefinition nr = context.getWorkbook().sheet(sheet).tables().byId(tableId);
                    // A nonzero value in bits 0x30 of the flag byte at offset 5 is not resolved
                    // and gives #REF!. Bit 8 selects the whole column as an array area.
                    if(nr != null && (data[offset + 5] & 0xff & 0x30) == 0)
                    {
                        // The column offset is read as an unsigned 16-bit value.
                        int nrefs = ByteUtil.readShort(data, offset + 10) & 0xffff;
                        // An offset at or past the table's column count gives #REF!.
                        if(nrefs >= nr.columns().size())
                            return CellValue.Ref;
                        // Column is the table's first column plus the offset. For example, first
                        // column 2 and offset 3 give column 5. The (byte) cast below keeps only
                        // the low 8 bits, so 258 would become 2.
                        int column = nr.firstColumn() + nrefs;
                        // At the call sites, rows are masked with `0xffff`, so a negative row from
                        // the table is folded into 0..65535. For example, -1 becomes 65535.
                        int firstRow = nr.firstRow();
                        int lastRow = nr.lastRow();
                        if((data[offset + 5] & 0xff & 8) != 0)
                            return resolveArea(token, context.getWorkbook().sheet(sheet), cell, firstRow & 0xffff, lastRow & 0xffff, (byte)column & 0xff, (byte)column & 0xff, true);
                        // When one value is required, the table column is intersected with the
                        // current cell's row, so cell must be non-null here.
                        if(ValueCoercion.needsSingleValue(token))
                            return resolveCell(token, context.getWorkbook().sheet(sheet), cell, cell.row() & 0xffff, column);
                        return resolveArea(token, context.getWorkbook().sheet(sheet), cell, firstRow & 0xffff, lastRow & 0xffff, (byte)column & 0xff, (byte)column & 0xff, false);
                    }
                    // Reached when the table is missing or the 0x30 flag bits are set.
                    return CellValue.Ref;
                }
                // Reached when the extern sheet entry resolves outside this workbook's sheet
                // range.
                return CellValue.Ref;
            }
            // Reached for any subtype other than 25.
            return CellValue.Ref;

        case 28: // error constant
            // Byte 1 holds the error code, which `ErrorCodes` maps to its error value.
            return ErrorCodes.fromCode(token.bytes()[1]);

        case 29: // boolean constant
            // Any nonzero byte is true.
            if(token.bytes()[1] == 0)
                return false;
            return true;

        // The literal is an unsigned 16-bit value at offset 1, returned as a `double`. All 16 bits
        // set give 65535.0.
        case 30: // integer constant
            if(token.enclosingFunction() == null)
                return (double)(ByteUtil.readShort(token.bytes(), 1) & 0xffff);
            // `indexOf` gives the function name's position in `functionIds`. An unknown name gives
            // -1 and falls to the default branch.
            switch(functionIds.indexOf(token.enclosingFunction().name()))
            {
            // Inside the function at position 28 of `functionIds`, the literal is replaced by 1.0
            // regardless of its bytes.
            case 28:
                return 1.0;
            default:
                return (double)(ByteUtil.readShort(token.bytes(), 1) & 0xffff);
            }

        // The constant is the 8-byte floating point value starting at offset 1.
        case 31: // number constant
            if(token.enclosingFunction() == null)
                return ByteUtil.readDouble(token.bytes(), 1);
            switch(functionIds.indexOf(token.enclosingFunction().name()))
            {
            // The same position-28 override as for integer constants applies here.
            case 28:
                return 1.0;
            default:
                return ByteUtil.readDouble(token.bytes(), 1);
            }

        // These tokens carry no data to decode; their value comes from the token's attached value
        // list.
        case 32: // ' '
        case 64: // '@'
        case 96: // '`'
            // This returns the first precomputed value, or null when none is attached.
            if(token.values() != null && token.values().size() != 0)
                return token.values().get(0);
            return null;

        case 35: // '#'
        case 67: // 'C'
        case 99: // 'c'
        {
            // defined name
            if(context.getWorkbook().names().size() == 0)
                return null;
            // The index is read signed and then masked with `0xffff` below, so a stored 0xFFFF
            // selects list entry 65534.
            int sfi = ByteUtil.readShort(token.bytes(), 1);
            // The name index is stored 1-based and unsigned, so 1 selects names().get(0). The size
            // check above guards only the empty list.
            DefinedName shf = context.getWorkbook().names().get((sfi & 0xffff) - 1);
            int sheet = 0;
            int dri[];
            // Relative parts of a name are evaluated against the current cell. Without one, 0,0 is
            // used as the origin.
            if(cell != null)
                dri = shf.referenceAt(cell.row(), cell.column(), false);
            else
                dri = shf.referenceAt(0, 0, false);
            // A non-null result holds, in order, the extern sheet index, first row, first column,
            // last row and last column.
            if(dri != null)
            {
                int xti = dri[0];
                int first_row = dri[1];
                int first_col = dri[2];
                int last_row = dri[3];
                int last_col = dri[4];
                // The extern sheet index is split into a workbook index and a sheet index, as for
                // tables.
                int fxti = context.getWorkbook().externSheets().bookIndex(xti);
                int tab = context.getWorkbook().externSheets().sheetIndex(xti);
                // Only sheet indexes 0..65534 are resolved; anything else gives #REF!.
                if(tab >= 0 && tab < 65535)
                {
                    // Names that point into this workbook are resolved locally; all others go
                    // through `ExternalRefs`.
                    if(fxti == context.getWorkbook().selfBookIndex())
                    {
                        // A one-cell range is always read as a single cell, whatever the operand
                        // class.
                        if(first_row == last_row && first_col == last_col)
                            return resolveCell(token, context.getWorkbook().sheet(tab), cell, first_row, first_col);
                        // implicit intersection with the current row or column
                        if(cell != null && !cell.isArrayFormula() && token.bytes()[0] == 67)
                        {
                            try
                            {
                                // Worked case: name covers row 0, columns 0 to 3, and the formula
                                // sits in column 2. The result is the cell at row 0, column 2. If
                                // the formula's column is outside 0 to 3, control falls through to
                                // the whole-area result.
                                if(first_row == last_row)
                                {
                                    if(cell.column() <= last_col && cell.column() >= first_col)
                                        return resolveCell(token, context.getWorkbook().sheet(tab), cell, first_row, cell.column());
                                } else
                                if(first_col == last_col && cell.row() <= last_row && cell.row() >= first_row)
                                {
                                    return resolveCell(token, context.getWorkbook().sheet(tab), cell, cell.row() & 0xffff, first_col);
                                }
                            }
                            catch(Exception ex1)
                            {
                                // Any failure during intersection is rethrown as FormulaException
                                // with code 5.
                                throw new FormulaException(5, ex1.getMessage());
                            }
                        }
                        // Reached for array formulas, for non-value opcodes, when the current cell
                        // is null, or when the cell lies outside the name's row or column span.
                        return resolveArea(token, context.getWorkbook().sheet(tab), cell, first_row, last_row, first_col, last_col, false);
                    }
                    // External single cells are read by position through `ExternalRefs`.
                    if(first_row == last_row && first_col == last_col)
                        return ExternalRefs.cellValue(context.getWorkbook(), fxti, tab, first_row, first_col);
                    // External areas reuse the shared `cache`.
                    return ExternalRefs.areaValue(token, fxti, context.getWorkbook(), tab, first_row, first_col, last_row, last_col, cache, null);
                }
                return CellValue.Ref;
            }
            // Used only when the name has no static reference. Empty text and a lone "=" count as
            // having no formula.
            if(shf.formulaText() != null && !"".equals(shf.formulaText()) && !"=".equals(shf.formulaText()))
            {
                try
                {
                    // The parser gets the current cell, so relative parts resolve against it.
                    // `resolveValue` is passed null instead.
                    Object value = resolveValue(context.getWorkbook().nameParser().parse(shf, cell), null);
                    // A non-range result, such as a constant or an error, is returned as is. A
                    // range goes through the same single-cell and intersection rules as above.
                    if(!(value instanceof RangeRef))
                        return value;
                    // A `RangeRef` carries a sheet index plus an area with first and last row and
                    // column.
                    RangeRef rr = (RangeRef)value;
                    int rangeSheet = rr.sheetIndex;
                    int first_row = rr.area.firstRow;
                    int first_col = rr.area.firstColumn;
                    int last_row = rr.area.lastRow;
                    int last_col = rr.area.lastColumn;
                    if(first_row == last_row && first_col == last_col)
                        return resolveCell(token, context.getWorkbook().sheet(rangeSheet), cell, first_row, first_col);
                    // Only value-class opcode 67 with a non-array current cell gets implicit
                    // intersection, matching the static-reference branch.
                    if(token.bytes()[0] == 67 && cell != null && !cell.isArrayFormula())
                    {
                        if(first_row == last_row)
                        {
                            if(cell.column() <= last_col && cell.column() >= first_col)
                                return resolveCell(token, context.getWorkbook().sheet(rangeSheet), cell, first_row, cell.column());
                        } else
                        if(first_col == last_col && cell.row() <= last_row && cell.row() >= first_row)
                        {
                            return resolveCell(token, context.getWorkbook().sheet(rangeSheet), cell, cell.row(), first_col);
                        }
                    }
                    return resolveArea(token, context.getWorkbook().sheet(rangeSheet), cell, first_row, last_row, first_col, last_col, false);
                }
                catch(Exception ex)
                {
                    // Inside ISERROR a failed name formula becomes #N/A, so the enclosing function
                    // sees an error value instead of the evaluation aborting.
                    if(token.enclosingFunction() != null && "ISERROR".equals(token.enclosingFunction().name()))
                        return CellValue.NA;
                    throw (FormulaException)ex;
                }
            }
            // sheet is always 0 at this point.
            return resolveNamedReference(shf, token, cell, sheet);
        }

        // Row is an unsigned 16-bit value at offset 1; column is the single unsigned byte at
        // offset 3, so 0..255.
        case 36: // '$'
        case 68: // 'D'
        case 100: // 'd'
        {
            // single cell reference
            int row = ByteUtil.readShort(token.bytes(), 1) & 0xffff;
            int col = token.bytes()[3] & 0xff;
            if(token.enclosingFunction() != null)
            {
                switch(functionIds.indexOf(token.enclosingFunction().name()))
                {
                // Inside the functions at positions 25 and 26 of `functionIds`, the cell is not
                // read and 1.0 is returned.
                case 25:
                case 26:
                    return 1.0;

                // Inside the functions at positions 34 and 35, the token yields a one-cell
                // `RangeRef` on the current sheet instead of the cell's value.
                case 34:
                case 35:
                {
                    RangeRef range = new RangeRef();
                    range.area.firstRow = row;
                    range.area.lastRow = row;
                    range.area.firstColumn = col;
                    range.area.lastColumn = col;
                    // cell must be non-null in this branch and below, since the current sheet is
                    // taken from it.
                    range.sheetIndex = cell.owner().sheet().index();
                    return range;
                }

                default:
                    break;
                }
            }
            // Outside those cases the cell is read from the sheet that owns the current cell.
            return resolveCell(token, cell.owner().sheet(), cell, row, col);
        }

        // Rows come from offsets 1 and 3 as unsigned 16-bit values. Columns come from single bytes
        // at offsets 5 and 7. The current cell supplies the sheet, so it must be non-null.
        case 37: // '%'
        case 69: // 'E'
        case 101: // 'e'
        {
            // area reference
            int start_row = ByteUtil.readShort(token.bytes(), 1) & 0xffff;
            int end_row = ByteUtil.readShort(token.bytes(), 3) & 0xffff;
            int start_col = token.bytes()[5] & 0xff;
            int end_col = token.bytes()[7] & 0xff;
            // Only the array-class opcode 101 asks resolveArea for array semantics.
            return resolveArea(token, cell.owner().sheet(), cell, start_row, end_row, start_col, end_col, token.bytes()[0] == 101);
        }

        case 42: // '*'
        case 43: // '+'
        case 60: // '<'
        case 61: // '='
        case 74: // 'J'
        case 75: // 'K'
        case 92: // '\\'
        case 93: // ']'
        case 106: // 'j'
        case 107: // 'k'
        case 124: // '|'
        case 125: // '}'
            // These error-reference opcodes always evaluate to #REF!.
            return CellValue.Ref;

        // Byte 4 is passed to both decoders as the flag argument, together with the current cell's
        // row or column as the base. A null current cell fails here.
        case 44: // ','
        case 76: // 'L'
        case 108: // 'l'
        {
            // cell reference relative to the current cell
            int row = RelativeRefs.decodeRow(token.bytes(), 1, cell.row(), token.bytes()[4]);
            int col = RelativeRefs.decodeColumn(token.bytes(), 3, cell.column(), token.bytes()[4]);
            return resolveCell(token, cell.owner().sheet(), cell, row, col);
        }

        // The first corner uses the flag byte at offset 6 and the second corner the one at offset
        // 8. Rows come from offsets 1 and 3 and columns from offsets 5 and 7.
        case 45: // '-'
        case 77: // 'M'
        case 109: // 'm'
        {
            // area reference relative to the current cell
            int row1 = RelativeRefs.decodeRow(token.bytes(), 1, cell.row(), token.bytes()[6]);
            int row2 = RelativeRefs.decodeRow(token.bytes(), 3, cell.row(), token.bytes()[8]);
            int col1 = RelativeRefs.decodeColumn(token.bytes(), 5, cell.column(), token.bytes()[6]);
            int col2 = RelativeRefs.decodeColumn(token.bytes(), 7, cell.column(), token.bytes()[8]);
            return resolveArea(token, cell.owner().sheet(), cell, row1, row2, col1, col2, false);
        }

        case 57: // '9'
        case 89: // 'Y'
        case 105: // 'i'
        {
            // defined name with an extern sheet index
            int etix = ByteUtil.readShort(token.bytes(), 1) & 0xffff;
            // The name index is stored 1-based, as in the plain name branch, and masked to
            // unsigned before use.
            int sfi = ByteUtil.readShort(token.bytes(), 3);
            int xti = context.getWorkbook().externSheets().bookIndex(etix);
            // The token's own sheet index is used only for the -1 check below. The sheet actually
            // read comes from the name's reference.
            int tab = context.getWorkbook().externSheets().sheetIndex(etix);
            // Names in another workbook are resolved through the external lookup using the shared
            // cache.
            if(xti != context.getWorkbook().selfBookIndex())
                return ExternalRefs.nameValue(token, context.getWorkbook(), xti, tab, (sfi & 0xffff) - 1, false, cache);
            // An extern sheet entry that maps to sheet -1 gives #REF!.
            if(tab == -1)
                return CellValue.Ref;
            if(tab >= context.getWorkbook().sheetCount())
                ;
            DefinedName shf = context.getWorkbook().names().get((sfi & 0xffff) - 1);
            // The static reference of a 3D name is always taken at origin 0,0, ignoring the
            // current cell.
            int dri[] = shf.referenceAt(0, 0, false);
            if(dri != null)
            {
                int nameXti = dri[0];
                int first_row = dri[1];
                int first_col = dri[2];
                int last_row = dri[3];
                int last_col = dri[4];
                // The target sheet is looked up from the extern index stored in the name, not from
                // the token.
                int nameTab = context.getWorkbook().externSheets().sheetIndex(nameXti);
                if(first_row == last_row && first_col == last_col)
                    return resolveCell(token, context.getWorkbook().sheet(nameTab), cell, first_row, first_col);
                // Unlike the plain name branch, no implicit intersection is tried here; multi-cell
                // names always resolve as an area.
                return resolveArea(token, context.getWorkbook().sheet(nameTab), cell, first_row, last_row, first_col, last_col, false);
            }
            if(shf.formulaText() != null && !"".equals(shf.formulaText()) && !"=".equals(shf.formulaText()))
            {
                try
                {
                    // Unlike the plain name branch, the current cell is passed here.
                    return resolveValue(context.getWorkbook().nameParser().parse(shf, cell), cell);
                }
                catch(Exception ex)
                {
                    if(token.enclosingFunction() != null && "ISERROR".equals(token.enclosingFunction().name()))
                        return CellValue.NA;
                    throw (FormulaException)ex;
                }
            }
            // Without a reference or a formula, this variant yields #N/A.
            return CellValue.NA;
        }

        // Offset 1 holds the extern sheet index, offset 3 the unsigned row and offset 5 the column
        // byte.
        case 58: // ':'
        case 90: // 'Z'
        case 122: // 'z'
        {
            // 3D cell reference
            int etix = ByteUtil.readShort(token.bytes(), 1) & 0xffff;
            int xti = context.getWorkbook().externSheets().bookIndex(etix);
            int tab = context.getWorkbook().externSheets().sheetIndex(etix);
            int row = ByteUtil.readShort(token.bytes(), 3) & 0xffff;
            int col = token.bytes()[5] & 0xff;
            // A reference into another workbook is read by position through `ExternalRefs`, with
            // no sheet range check.
            if(xti != context.getWorkbook().selfBookIndex())
                return ExternalRefs.cellValue(context.getWorkbook(), xti, tab, row, col);
            // An index of -1 or one past the last sheet gives #REF!.
            if(tab != -1 && tab < context.getWorkbook().sheetCount())
                return resolveCell(token, context.getWorkbook().sheet(tab), cell, row, col);
            return CellValue.Ref;
        }

        // The layout matches the 3D cell form, extended by a last row at offset 5 and column bytes
        // at offsets 7 and 9.
        case 59: // ';'
        case 91: // '['
        case 123: // '{'
        {
            // 3D area reference
            int etix = ByteUtil.readShort(token.bytes(), 1) & 0xffff;
            int xti = context.getWorkbook().externSheets().bookIndex(etix);
            int sheet = context.getWorkbook().externSheets().sheetIndex(etix);
            int first_row = ByteUtil.readShort(token.bytes(), 3) & 0xffff;
            int last_row = ByteUtil.readShort(token.bytes(), 5) & 0xffff;
            int first_col = token.bytes()[7] & 0xff;
            int last_col = token.bytes()[9] & 0xff;
            // External areas go through `ExternalRefs` with the shared `cache`, like external
            // names.
            if(xti != context.getWorkbook().selfBookIndex())
                return ExternalRefs.areaValue(token, xti, context.getWorkbook(), sheet, first_row, first_col, last_row, last_col, cache, null);
            // A sheet index outside 0 to `sheetCount`-1 gives #REF!.
            if(sheet >= 0 && sheet < context.getWorkbook().sheetCount())
                return resolveArea(token, context.getWorkbook().sheet(sheet), cell, first_row, last_row, first_col, last_col, false);
            return CellValue.Ref;
        }

        // The caller sees null both for unhandled opcodes and for value tokens with no attached
        // value.
        default:
            // Opcodes not handled here yield null.
            return null;
        }
    }

}
