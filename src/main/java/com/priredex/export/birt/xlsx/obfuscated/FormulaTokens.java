package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Formula token encoding, column-shift rewriting, and dependency tracking.
 */
class FormulaTokens {
    /**
     * Builds a size-prefixed token array for one constant: a 4-byte body size, the token body,
     * then 4 trailing zero bytes. Numeric inputs (the Short, Integer, Double and NumberValue
     * branches chosen by TypeCodes.codeOf) become a code-31 token holding an 8-byte double, and
     * strings become a code-23 token with a 16-bit char count and two bytes per char. Any other
     * type code leaves data null, so the caller gets null back; a null value throws
     * NullPointerException at getClass before any branch runs.
     */
    static byte[] encodeValue(Object value) {
        byte[] data = null;

        // TypeCodes.codeOf receives the runtime class, and each handled code matches the cast in
        // its branch, so a code paired with the wrong class would throw ClassCastException.
        switch (TypeCodes.codeOf(value.getClass())) {
            case 7:
                // 17 bytes are the 4 size bytes, a 9-byte body (code at 4, double at 5..12) and 4
                // trailing bytes; byte 0 set to 9 gives the size prefix that decodeValue and
                // isValueToken require for code 31.
                data = new byte[17];
                data[0] = 9;
                data[4] = 31;
                // The short is widened to a double, so 7 is stored as 7.0 and decodeValue later
                // returns a double value, not a Short.
                System.arraycopy(ByteUtil.doubleToBytes((double) ((Short) value).shortValue()),
                        0, data, 5, 8);
                break;

            // Integer uses the same 9-byte body; every int fits a double exactly, so 123456789
            // reads back as 1.23456789E8 without loss.
            case 9:
                data = new byte[17];
                data[0] = 9;
                data[4] = 31;
                System.arraycopy(ByteUtil.doubleToBytes((double) ((Integer) value).intValue()),
                        0, data, 5, 8);
                break;

            case 14:
                data = new byte[17];
                data[0] = 9;
                data[4] = 31;
                System.arraycopy(ByteUtil.doubleToBytes(((Double) value).doubleValue()),
                        0, data, 5, 8);
                break;

            case 16:
                data = new byte[17];
                data[0] = 9;
                data[4] = 31;
                System.arraycopy(ByteUtil.doubleToBytes(
                        CellAddress.toDouble((NumberValue) value, false)),
                        0, data, 5, 8);
                break;

            case 18: {
                String str = (String) value;
                // Length is 7 + 2n + 4: size prefix, code byte, 16-bit char count, 2n bytes of
                // text, then 4 trailing bytes. For "ab" (n = 2) that is 15 bytes with a body size
                // of 7.
                data = new byte[7 + str.length() * 2 + 4];
                // Body size 3 + 2n counts the code byte, the 2-byte count and the text, which is
                // exactly the size decodeValue checks before it decodes a code-23 token.
                System.arraycopy(ByteUtil.intToBytes(3 + str.length() * 2),
                        0, data, 0, 4);
                data[4] = 23;
                // Two of the four bytes produced by intToBytes are copied into offsets 5 and 6,
                // where decodeValue reads the char count back with readShort.
                System.arraycopy(ByteUtil.intToBytes(str.length()),
                        0, data, 5, 2);
                // The encoded text must be at least 2n bytes long; System.arraycopy throws
                // IndexOutOfBoundsException if the codec returns fewer.
                System.arraycopy(StringCodec.getInstance().encode(str),
                        0, data, 7, str.length() * 2);
                break;
            }

            default:
                break;
        }

        return data;
    }

    /**
     * Reads back one constant token: code 23 gives a String, 30 an unsigned 16-bit int and 31 a
     * double. With valueOffset -1 the body size comes from the int at byte 0 and the code sits at
     * byte 4; with any other offset the size compared is the whole array length. Each branch
     * decodes only when that size equals what its code needs (2n + 3, 3 or 9); a mismatch or any
     * other code returns Boolean.FALSE, so callers tell a decoded value from a failure by that
     * object. Example: the 17-byte array from encodeValue(2.5) has size 9 and code 31 and yields
     * 2.5.
     */
    static Object decodeValue(byte[] data, int valueOffset) {
        int valueSize = data.length;

        // In the prefix form the body size is read first and then replaces the array length in
        // every size test below.
        if (valueOffset == -1) {
            valueSize = ByteUtil.readInt(data, 0);
            valueOffset = 4;
        }

        switch (data[valueOffset]) {
            case 23: {
                // The char count is read unsigned; a count of 2 needs a body size of exactly 7 for
                // the text to be decoded.
                int strLen = ByteUtil.readShort(data, valueOffset + 1) & 0xffff;

                if (strLen * 2 + 3 == valueSize) {
                    return StringCodec.getInstance().decode(data,
                            valueOffset + 3,
                            strLen * 2);
                }
                break;
            }

            case 30:
                // Code 30 needs a 3-byte body: the code plus two bytes of value.
                if (valueSize == 3) {
                    // The & 0xffff keeps the result in 0..65535 whatever sign readShort gives the
                    // two bytes.
                    return ByteUtil.readShort(data, valueOffset + 1) & 0xffff;
                }
                break;

            case 31:
                // Code 31 needs a 9-byte body, the code plus the 8 bytes of double written by
                // encodeValue.
                if (valueSize == 9) {
                    return ByteUtil.readDouble(data, valueOffset + 1);
                }
                break;

            default:
                break;
        }

        return Boolean.FALSE;
    }

    /**
     * Applies the same size and code tests as decodeValue without building the value, so
     * isValueToken(d, o) is true exactly when decodeValue(d, o) would not fall through to
     * Boolean.FALSE. The offset -1 form reads the body size from byte 0 in the same way.
     */
    static boolean isValueToken(byte[] data, int valueOffset) {
        int size = data.length;
        if (valueOffset == -1) {
            size = ByteUtil.readInt(data, 0);
            valueOffset = 4;
        }

        switch (data[valueOffset]) {
            case 23:
                // The count is masked to unsigned before doubling, so a count above 32767 still
                // gives a positive expected size.
                return (ByteUtil.readShort(data, valueOffset + 1) & 0xffff) * 2 + 3 == size;
            case 30:
                return size == 3;
            case 31:
                return size == 9;
            default:
                return false;
        }
    }

    /**
     * Copies cached values for the 3D references of a formula from oldWb into linkBook, one
     * link-book sheet per referenced sheet index. Only codes 58/90/122 (single cells) and
     * 59/91/123 (areas) read cells; every other listed code is stepped over by its length, and an
     * unlisted code ends the walk. With widePtg false, the extern sheet index at +1 is resolved
     * through wb.getExternSheets(), and references whose book is not bookIndex, or whose sheet
     * lies outside oldWb, are skipped. With widePtg true the positions are read as 16-bit rows and
     * 8-bit columns.
     */
    static void copyCellValues(byte[] tokens,
                               int offset,
                               int arrayEnd,
                               Workbook wb,
                               Workbook oldWb,
                               int bookIndex,
                               ExternalLinkBook linkBook,
                               boolean widePtg) {
        int pos = offset;
        int end = arrayEnd;
        // The prefix form: for a body size of 9 the walk covers bytes 4 to 12 and stops when pos
        // reaches 13.
        if (pos == -1) {
            pos = 4;
            end = pos + ByteUtil.readInt(tokens, 0);
        }

        // Every case must move pos exactly onto the next code byte; a wrong length here would make
        // every later token be read from the wrong place.
        while (pos < end) {
            switch (tokens[pos]) {
                // Codes 1 and 2 take 7 bytes, the code plus a 32-bit row and a 2-byte column, the
                // layout the code-1 branches of other walkers read.
                case 1: case 2:
                    pos += 7;
                    continue;
                // Codes 3 through 22 are one-byte tokens with no operand and are stepped over one
                // at a time.
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    // String token: code, 16-bit char count, then two bytes per char, so a count
                    // of 5 advances 13 bytes.
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3 & 0xffff;
                    continue;
                case 24:
                    // Code 24 carries a sub-code at +1: 25 marks a 14-byte table reference, 29 a
                    // 6-byte form, and any other sub-code leaves code 24 as a lone byte.
                    if (tokens[pos + 1] == 25) {
                        pos += 14;
                        continue;
                    }
                    if (tokens[pos + 1] == 29) {
                        pos += 6;
                        continue;
                    }
                    pos++;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            // Code 25 with sub-code 4 carries a 16-bit count at +2 and a table of
                            // count + 1 two-byte offsets. The total is count * 2 + 6. Every other
                            // sub-code is 4 bytes.
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                // The 3-byte group (30, 33, 65, 97) is a code plus two operand bytes, none of
                // which hold cell positions this walk needs.
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                // Codes 35/67/99 are name tokens whose one-based name index sits at +1; they take
                // 5 bytes and no value is copied for them.
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    pos += 13;
                    continue;
                case 38: case 39: case 40: case 70: case 71: case 72:
                case 102: case 103: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 44: case 76: case 108:
                    pos += 7;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                // Codes 57/89/121 carry an extern index at +1 and a name index at +3 in 7 bytes;
                // names are not followed when copying values.
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                case 58: case 90: case 122: {
                    int refRow;
                    int refCol;
                    int sheetIdx;
                    // Wide layout: index at +1, 16-bit row at +5 and 8-bit column at +7, with the
                    // token still taking 9 bytes. The index field is used directly as the sheet
                    // index of oldWb and linkBook.
                    if (widePtg) {
                        int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                        refRow = ByteUtil.readShort(tokens, pos + 5) & 0xffff;
                        refCol = tokens[pos + 7] & 0xff;
                        sheetIdx = externalIndex;
                    } else {
                        int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                        // A reference whose extern entry belongs to a book other than bookIndex is
                        // left for another link book, so it is stepped over without copying.
                        if (wb.getExternSheets().bookOf(externalIndex) != bookIndex) {
                            pos += 9;
                            continue;
                        }
                        sheetIdx = wb.getExternSheets().sheetOf(externalIndex);
                        // The range check keeps oldWb.getSheet from being called with an index
                        // outside the old workbook's sheets.
                        if (sheetIdx < 0 || sheetIdx >= oldWb.getSheetCount()) {
                            pos += 9;
                            continue;
                        }
                        // Normal layout: a 32-bit row at +3 and a column read by CellRefCodec from
                        // +7, the same fields the shift methods rewrite.
                        refRow = ByteUtil.readInt(tokens, pos + 3);
                        refCol = CellRefCodec.readColumn(tokens, pos + 7);
                    }
                    // Only existing cells are copied; an empty position leaves the link book's
                    // sheet unchanged for that row and column.
                    Cell cell = oldWb.getSheet(sheetIdx).getCells().getCell(refRow, refCol);
                    if (cell != null) {
                        linkBook.getSheet(sheetIdx).setValue(refRow, refCol, cell.getValue());
                    }
                    pos += 9;
                    continue;
                }
                case 59: case 91: case 123: {
                    int areaStartRow;
                    int areaEndRow;
                    int areaStartCol;
                    int areaEndCol;
                    int mappedSheet;
                    // The wide area layout reads two 16-bit rows at +5 and +7 and two 8-bit
                    // columns at +9 and +11 inside a 13-byte token.
                    if (widePtg) {
                        int extIdx = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                        areaStartRow = ByteUtil.readShort(tokens, pos + 5) & 0xffff;
                        areaEndRow = ByteUtil.readShort(tokens, pos + 7) & 0xffff;
                        areaStartCol = tokens[pos + 9] & 0xff;
                        areaEndCol = tokens[pos + 11] & 0xff;
                        mappedSheet = extIdx;
                    } else {
                        int extIdx = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                        if (wb.getExternSheets().bookOf(extIdx) != bookIndex) {
                            pos += 15;
                            continue;
                        }
                        mappedSheet = wb.getExternSheets().sheetOf(extIdx);
                        if (mappedSheet < 0 || mappedSheet >= oldWb.getSheetCount()) {
                            pos += 15;
                            continue;
                        }
                        areaStartRow = ByteUtil.readInt(tokens, pos + 3);
                        areaEndRow = ByteUtil.readInt(tokens, pos + 7);
                        areaStartCol = CellRefCodec.readColumn(tokens, pos + 11);
                        areaEndCol = CellRefCodec.readColumn(tokens, pos + 13);
                    }
                    ParseContext rc = oldWb.getSheet(mappedSheet).getCells();
                    // Rows and columns are inclusive on both ends, so an area from (2, 1) to (3,
                    // 2) visits four positions; a missing row is skipped whole without probing its
                    // columns.
                    for (int r = areaStartRow; r <= areaEndRow; r++) {
                        RowData row = rc.getRow(r);
                        if (row != null) {
                            for (int c = areaStartCol; c <= areaEndCol; c++) {
                                Cell cell = row.getCell(c);
                                if (cell != null) {
                                    linkBook.getSheet(mappedSheet).setValue(r, c, cell.getValue());
                                }
                            }
                        }
                    }
                    // The wide area token is 13 bytes and the normal one 15, so the step depends
                    // on widePtg although both layouts start with the same index field.
                    if (widePtg) {
                        pos += 13;
                        continue;
                    }
                    pos += 15;
                    continue;
                }
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    // Codes 61/93/125 follow the same 13/15 split as the 59 family but carry no
                    // cells to copy.
                    if (widePtg) {
                        pos += 13;
                        continue;
                    }
                    pos += 15;
                    continue;
                // An unlisted code ends the copy; references after it are not visited.
                default:
                    return;
            }
        }
    }

    /**
     * Counts the table references (0x18 0x19) in the tokens.
     */
    static int countNameRefs(byte[] tokens, int offset, int arrayEnd) {
        // Uses the step table shared by the walkers and counts the code-24 tokens whose sub-code
        // is 25. rebindTokens uses that count as the number of extra bytes it needs, since each
        // such 14-byte token grows to 15. An unlisted code stops the walk and returns the count
        // found so far, and an empty body returns 0. Example: a body holding two table references
        // and a string returns 2.
        int tableRefs = 0;
        int pos = offset;
        int end = arrayEnd;
        if (pos == -1) {
            pos = 4;
            end = pos + ByteUtil.readInt(tokens, 0);
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    // Same string length rule as the other walkers: 2 bytes per char plus the code
                    // and the 2-byte count.
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3 & 0xffff;
                    continue;
                case 24:
                    // Only the 25 sub-code is counted; sub-code 29 and lone code-24 bytes are
                    // stepped over without changing the count.
                    if (tokens[pos + 1] == 25) {
                        tableRefs++;
                        pos += 14;
                        continue;
                    }
                    if (tokens[pos + 1] == 29) {
                        pos += 6;
                        continue;
                    }
                    pos++;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 44: case 76: case 108:
                    pos += 7;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                // 3D tokens need no workbook lookup here and are stepped over, so the count can be
                // taken without any context.
                case 58: case 90: case 122:
                    pos += 9;
                    continue;
                case 59: case 91: case 123:
                    pos += 15;
                    continue;
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                // When an unlisted code ends the walk early, the partial count is what
                // rebindTokens sizes its buffer on.
                default:
                    return tableRefs;
            }
        }
        return tableRefs;
    }

    /**
     * Replaces each code-24, sub-code-25 table reference with a 15-byte 3D area token over one
     * table column, producing a copy one byte longer per replacement. When countNameRefs finds
     * none the original array is returned itself, not a copy, so callers must not assume a fresh
     * array. Tokens other than table references are copied byte for byte with the lengths of the
     * step table, and codes 26 and 27 copy one byte and return at once. context supplies the
     * workbook, the owning sheet index and the table list searched by id.
     */
    static byte[] rebindTokens(byte[] tokens,
                               int offset,
                               int arrayEnd,
                               CodeContext context) {
        // Growth per table reference is exactly one byte, so the count of references is also the
        // number of bytes to add.
        int extraBytes = countNameRefs(tokens, offset, arrayEnd);

        if (extraBytes == 0) {
            return tokens;
        }

        int pos = offset;
        int end = arrayEnd;
        // The new buffer is the old length plus the growth; positions not written by the walk stay
        // zero.
        byte[] buf = new byte[tokens.length + extraBytes];
        int writePos = 0;

        // In the prefix form the new body size is written first and any bytes after the body are
        // copied to their shifted place before the walk. Example: a body of 20 bytes with one
        // table reference and 4 trailing bytes gives a 29-byte buffer with size 21 and the tail at
        // bytes 25..28.
        if (pos == -1) {
            pos = 4;
            int arraySize = ByteUtil.readInt(tokens, 0);

            end = pos + arraySize;
            writePos = 4;
            int newSize = arraySize + extraBytes * 1;
            System.arraycopy(ByteUtil.intToBytes(newSize), 0, buf, 0, 4);
            if (end <= tokens.length) {
                System.arraycopy(tokens, end,
                        buf, newSize + writePos,
                        tokens.length - end);
            }
        }

        // Extern sheet index of the sheet that owns the formula; its first two bytes become the
        // sheet field of every rewritten table reference.
        int currentSheetIdx = context.getWorkbook().getExternSheets()
                .indexOf(context.getWorkbook().getBookIndex(), context.getSheetIndex());
        byte[] prefix = new byte[3];

        // The prefix starts with code 91, but the code byte is overwritten after the copy, so only
        // its two sheet bytes decide the output.
        prefix[0] = 91;
        System.arraycopy(
                ByteUtil.intToBytes(currentSheetIdx), 0, prefix, 1, 2);

        while (pos < end) {
            switch (tokens[pos]) {
                // 7-byte codes are copied whole: code 1, the plain references 36/68/100, the codes
                // 42/74/76/44/106/108 of the same length, and so on as listed.
                case 1: case 36: case 42: case 44: case 68: case 74: case 76:
                case 100: case 106: case 108:
                    System.arraycopy(tokens, pos, buf, writePos, 7);
                    writePos += 7;
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    buf[writePos++] = tokens[pos++];
                    continue;
                case 23: {
                    // The char count is read unsigned at +1 and the full 3 + 2n bytes are copied,
                    // so a 4-char string moves 11 bytes.
                    int stringLength = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    System.arraycopy(tokens, pos, buf, writePos,
                            stringLength * 2 + 3);
                    writePos += stringLength * 2 + 3;
                    pos += stringLength * 2 + 3;
                    continue;
                }
                case 24:
                    if (tokens[pos + 1] == 25) {
                        // Table reference: rewritten as a 3D area over the table column.
                        int tableId = ByteUtil.readInt(tokens, pos + 6);
                        // The table id sits at +6 and the column index within the table at +10; a
                        // missing table or an index at or beyond the table's column count writes a
                        // 61 code instead.
                        int columnIdx = ByteUtil.readShort(tokens, pos + 10) & 0xffff;
                        TableDefinition table = context.getTables().findById(tableId);
                        if (table != null && columnIdx < table.getColumns().count()) {
                            System.arraycopy(prefix, 0, buf, writePos, 3);
                            // Flag byte +5 picks the output code: bit 8 gives 123, otherwise bit 4
                            // gives 91, otherwise 59; all three are 15-byte codes that the walkers
                            // step over alike.
                            if ((tokens[pos + 5] & 0xff & 8) != 0) {
                                buf[writePos] = 123;
                            } else if ((tokens[pos + 5] & 0xff & 4) != 0) {
                                buf[writePos] = 91;
                            } else {
                                buf[writePos] = 59;
                            }
                            // Worked example: a table at rows 2..10 starting at column 4, with a
                            // header row and a totals row, and column index 2 yields rows 3..9 in
                            // column 6.
                            int column = table.getFirstColumn() + columnIdx;
                            int firstRow = table.getFirstRow();
                            if (table.getHeaderRowCount() > 0) {
                                firstRow++;
                            }
                            int lastRow = table.getLastRow();
                            if (table.hasTotalsRow()) {
                                lastRow--;
                            }
                            // Row fields at +3 and +7 and both column fields at +11 and +13 follow
                            // the 15-byte 3D area layout read by the other walkers, so the new
                            // token can be shifted and collected like any other 3D area.
                            CellRefCodec.writeRow(buf, writePos + 3, firstRow, 0, true, false);
                            CellRefCodec.writeRow(buf, writePos + 7, lastRow, 0, true, false);
                            CellRefCodec.writeColumnBits(buf, writePos + 11, column, 0, true, false);
                            CellRefCodec.writeColumnBits(buf, writePos + 13, column, 0, true, false);
                        } else {
                            // The fallback keeps the 15-byte size with code 61 and leaves the
                            // other 14 bytes as the zeros of the fresh buffer, so the output
                            // length still matches extraBytes.
                            buf[writePos] = 61;
                        }
                        // The output advances 15 while the input advances 14; this one-byte drift
                        // per reference is what extraBytes reserved.
                        writePos += 15;
                        pos += 14;
                        continue;
                    }
                    // Sub-code 29 keeps its 6 bytes as they are; only sub-code 25 is rewritten.
                    if (tokens[pos + 1] == 29) {
                        System.arraycopy(tokens, pos, buf, writePos, 6);
                        writePos += 6;
                        pos += 6;
                        continue;
                    }
                    buf[writePos++] = tokens[pos++];
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4: {
                            // count is read signed and masked at each use, which gives the same
                            // unsigned length as the other walkers: a count of 3 copies 12 bytes.
                            int count = ByteUtil.readShort(tokens, pos + 2);
                            System.arraycopy(tokens, pos, buf, writePos,
                                    (count & 0xffff) * 2 + 6);
                            writePos += (count & 0xffff) * 2 + 6;
                            pos += (count & 0xffff) * 2 + 6;
                            continue;
                        }
                        default:
                            System.arraycopy(tokens, pos, buf, writePos, 4);
                            writePos += 4;
                            pos += 4;
                            continue;
                    }
                // Codes 26 and 27 end the rewrite: the byte is copied and the buffer returned
                // straight away.
                case 26: case 27:
                    buf[writePos++] = tokens[pos++];
                    return buf;
                case 28: case 29:
                    System.arraycopy(tokens, pos, buf, writePos, 2);
                    writePos += 2;
                    pos += 2;
                    continue;
                case 30: case 33: case 41: case 65: case 73: case 97: case 105:
                    System.arraycopy(tokens, pos, buf, writePos, 3);
                    writePos += 3;
                    pos += 3;
                    continue;
                case 31:
                    System.arraycopy(tokens, pos, buf, writePos, 9);
                    writePos += 9;
                    pos += 9;
                    continue;
                case 37: case 43: case 45: case 69: case 75: case 77:
                case 101: case 107: case 109:
                    System.arraycopy(tokens, pos, buf, writePos, 13);
                    writePos += 13;
                    pos += 13;
                    continue;
                case 32: case 64: case 96:
                    System.arraycopy(tokens, pos, buf, writePos, 15);
                    writePos += 15;
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    System.arraycopy(tokens, pos, buf, writePos, 4);
                    writePos += 4;
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    System.arraycopy(tokens, pos, buf, writePos, 5);
                    writePos += 5;
                    pos += 5;
                    continue;
                case 40: case 57: case 72: case 89: case 104: case 121:
                    System.arraycopy(tokens, pos, buf, writePos, 7);
                    writePos += 7;
                    pos += 7;
                    continue;
                // 3D single references and the same-length codes beside them keep their 9 bytes
                // and their own sheet index; only table references receive the current sheet's
                // index.
                case 58: case 60: case 90: case 92: case 122: case 124:
                    System.arraycopy(tokens, pos, buf, writePos, 9);
                    writePos += 9;
                    pos += 9;
                    continue;
                case 59: case 61: case 91: case 93: case 123: case 125:
                    System.arraycopy(tokens, pos, buf, writePos, 15);
                    writePos += 15;
                    pos += 15;
                    continue;
                // An unlisted code returns the buffer as filled so far.
                default:
                    return buf;
            }
        }

        return buf;
    }

    /**
     * Removes cell from the dependents collection of each cell its formula points at directly, on
     * the cell's own sheet (codes 36/68/100) or on a sheet of the same workbook (58/90/122). Name
     * tokens (the 35 family and, for the own book, the 57 family) are followed by recursing into
     * the name's size-prefixed tokens, so a cell reached through a defined name is unlinked too.
     * Referenced cells that do not exist or have a null dependents field are skipped.
     */
    static void unlinkDependents(byte[] tokens,
                                 int offset,
                                 int arrayEnd,
                                 Cell cell) {
        int pos = offset;
        int end = arrayEnd;
        if (pos == -1) {
            pos = 4;
            end = pos + ByteUtil.readInt(tokens, 0);
        }
        // rc is the cell's own sheet context; plain references are looked up on it, while 3D
        // references go through wb's sheets.
        ParseContext rc = cell.getContext();
        Workbook wb = rc.getWorkbook();

        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99: {
                    // Name indexes are stored one-based: a stored 3 selects wb.getNames().get(2),
                    // and a stored 0 gives -1, which the range check rejects.
                    int nameIdx = (ByteUtil.readShort(tokens, pos + 1) & 0xffff) - 1;
                    if (nameIdx < wb.getNames().count() && nameIdx >= 0) {
                        SharedFormula ff = wb.getNames().get(nameIdx);
                        if (ff.getTokens() != null) {
                            // -1, -1 makes the recursive walk read the body size from the name's
                            // own token array.
                            unlinkDependents(ff.getTokens(), -1, -1, cell);
                        }
                    }
                    pos += 5;
                    continue;
                }
                case 36: case 68: case 100: {
                    Cell dependent = rc.getCell(ByteUtil.readInt(tokens, pos + 1),
                            CellRefCodec.readColumn(tokens, pos + 5));
                    // A null dependents field means nothing is tracked for that cell, so there is
                    // nothing to remove.
                    if (dependent != null && dependent.dependents != null) {
                        dependent.dependents.remove(cell);
                    }
                    pos += 7;
                    continue;
                }
                case 37: case 69: case 101:
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 44: case 76: case 108:
                    pos += 7;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                case 57: case 89: case 121: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    // External name tokens are followed only when their extern index maps to this
                    // workbook; the name index then sits at +3, after the 2-byte extern index.
                    if (wb.getExternSheets().bookOf(externalIndex) == wb.getBookIndex()) {
                        int nameIdx = (ByteUtil.readShort(tokens, pos + 3) & 0xffff) - 1;
                        if (nameIdx < wb.getNames().count() && nameIdx >= 0) {
                            SharedFormula ff = wb.getNames().get(nameIdx);
                            if (ff.getTokens() != null) {
                                unlinkDependents(ff.getTokens(), -1, -1, cell);
                            }
                        }
                    }
                    pos += 7;
                    continue;
                }
                case 58: case 90: case 122: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    // The range check skips 3D references whose sheetOf result lies outside
                    // 0..sheetCount-1, negative values included.
                    int sheetIndex = wb.getExternSheets().sheetOf(externalIndex);
                    if (sheetIndex >= 0 && sheetIndex < wb.getSheetCount()) {
                        int referencedRow = ByteUtil.readInt(tokens, pos + 3);
                        int referencedCol = CellRefCodec.readColumn(tokens, pos + 7);
                        // The referenced cell is looked up on the sheet the 3D token names, not on
                        // rc, because that sheet may differ from the formula's own.
                        Cell dependent = wb.getSheet(sheetIndex).getCells()
                                .getCell(referencedRow, referencedCol);
                        if (dependent != null && dependent.dependents != null) {
                            dependent.dependents.remove(cell);
                        }
                        pos += 9;
                        continue;
                    }
                    pos += 9;
                    continue;
                }
                // Area tokens of both kinds are stepped over; single-cell links are the ones
                // removed here.
                case 59: case 91: case 123:
                    pos += 15;
                    continue;
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                // An unlisted code ends the walk; links after it stay in place.
                default:
                    return;
            }
        }
    }

    /**
     * Adjust relative row/col references in tokens by the given offsets.
     */
    static void adjustRelativeRefs(int refRow, int offsetRows,
            int minRow, int refCol, int offsetCols, int minCol,
            byte[] tokens, int offset, int arrayEnd) {
        // Shifts references by offsetRows and offsetCols in place. Code-1 tokens move
        // unconditionally and are clamped into 0..1048575 rows and 0..16383 columns. Reference and
        // area tokens move only the row or column parts whose flag bits (0x80 for rows, 0x40 for
        // columns) mark them relative; a plain single reference pushed below 0 is turned into its
        // same-length 42-family code instead of being clamped. minRow and minCol act only on the
        // 59-family 3D areas when the offset is negative.
        int pos = offset;
        if (pos == -1) {
            pos = 4;
            arrayEnd = pos + ByteUtil.readInt(tokens, 0);
        }
        while (pos < arrayEnd) {
            switch (tokens[pos]) {
                case 1:
                    // Example: row 5 with offsetRows -8 gives -3 and is written as 0; row 1048570
                    // with +10 is written as 1048575.
                    if (offsetRows != 0) {
                        int row = ByteUtil.readInt(tokens, pos + 1) + offsetRows;
                        if (row < 0) {
                            row = 0;
                        } else if (row > 1048575) {
                            row = 1048575;
                        }
                        CellRefCodec.writeRow(tokens, pos + 1, row, 0, true, false);
                    }
                    // Columns of code-1 tokens are clamped into 0..16383 and written with the same
                    // trailing arguments as the row.
                    if (offsetCols != 0) {
                        int col = CellRefCodec.readColumn(tokens, pos + 5) + offsetCols;
                        if (col < 0) {
                            col = 0;
                        } else if (col > 16383) {
                            col = 16383;
                        }
                        CellRefCodec.writeColumn(tokens, pos + 5, col, 0, true, false);
                    }
                    pos += 7;
                    continue;
                // Code 2 has the same 7-byte length as code 1 but is stepped over without a shift.
                case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100: {
                    // The top two bits of byte +6 (mask 0xc0) hold the row and column relative
                    // flags next to the column field; they are saved here and ORed back after the
                    // writes.
                    byte flags = (byte) (tokens[pos + 6] & 0xff & 0xc0);
                    if (offsetRows != 0 && isRowRelative(flags)) {
                        int row = ByteUtil.readInt(tokens, pos + 1) + offsetRows;
                        // Rows beyond the limit are left unchanged.
                        if (row <= 1048575) {
                            if (row < 0) {
                                // A row pushed above 0 turns 36 into 42 (68 into 74, 100 into
                                // 106), a code of the same 7-byte length; the column shift is then
                                // skipped for this token.
                                tokens[pos] = (byte) ((tokens[pos] & 0xff) + 6);
                                pos += 7;
                                continue;
                            }
                            CellRefCodec.writeRow(tokens, pos + 1, row, 0, false, false);
                        }
                    }
                    // Column shift for a plain reference: a column below 0 changes the code the
                    // same way, while a column above 16383 is capped.
                    if (offsetCols != 0 && isColRelative(flags)) {
                        int col = CellRefCodec.readColumn(tokens, pos + 5) + offsetCols;
                        if (col < 0) {
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) + 6);
                            pos += 7;
                            continue;
                        }
                        if (col > 16383) {
                            col = 16383;
                        }
                        CellRefCodec.writeColumnBits(tokens, pos + 5, col, 0, false, false);
                    }
                    // ORs the saved flag bits back into byte +6, so the relative markers stay set
                    // after the row and column writes.
                    tokens[pos + 6] |= flags;
                    pos += 7;
                    continue;
                }
                case 37: case 69: case 101:
                    // Area corners carry separate flag bytes, +10 for the first and +12 for the
                    // second, so each corner moves on its own; both are clamped into range and the
                    // token code never changes here.
                    if (offsetRows != 0) {
                        if (isRowRelative(tokens[pos + 10])) {
                            int row = ByteUtil.readInt(tokens, pos + 1) + offsetRows;
                            if (row > 1048575) {
                                row = 1048575;
                            } else if (row < 0) {
                                row = 0;
                            }
                            CellRefCodec.writeRow(tokens, pos + 1, row, 0, false, false);
                        }
                        if (isRowRelative(tokens[pos + 12])) {
                            int row = ByteUtil.readInt(tokens, pos + 5) + offsetRows;
                            if (row > 1048575) {
                                row = 1048575;
                            } else if (row < 0) {
                                row = 0;
                            }
                            CellRefCodec.writeRow(tokens, pos + 5, row, 0, false, false);
                        }
                    }
                    // Example: a first column of 3 with offsetCols -5 is written as 0; with +16390
                    // it is capped at 16383.
                    if (offsetCols != 0) {
                        byte flags = (byte) (tokens[pos + 10] & 0xff & 0xc0);
                        if (isColRelative(flags)) {
                            int col = CellRefCodec.readColumn(tokens, pos + 9) + offsetCols;
                            if (col < 0) {
                                col = 0;
                            } else if (col > 16383) {
                                col = 16383;
                            }
                            CellRefCodec.writeColumnBits(tokens, pos + 9, col, 0, false, false);
                            tokens[pos + 10] |= flags;
                        }
                        byte flags2 = tokens[pos + 12];
                        if (isColRelative(flags2)) {
                            int col = CellRefCodec.readColumn(tokens, pos + 11) + offsetCols;
                            if (col < 0) {
                                col = 0;
                            } else if (col > 16383) {
                                col = 16383;
                            }
                            CellRefCodec.writeColumnBits(tokens, pos + 11, col, 0, false, false);
                            tokens[pos + 12] |= flags2;
                        }
                    }
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 44: case 74: case 76: case 106: case 108:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                case 58: case 90: case 122:
                    // 3D single reference: row at +3, column at +7 and flags in byte +8; rows and
                    // columns are clamped rather than turned into another code.
                    if (offsetRows != 0 && isRowRelative((byte) (tokens[pos + 8] & 0xff & 0xc0))) {
                        int row = ByteUtil.readInt(tokens, pos + 3) + offsetRows;
                        if (row > 1048575) {
                            row = 1048575;
                        } else if (row < 0) {
                            row = 0;
                        }
                        CellRefCodec.writeRow(tokens, pos + 3, row, 0, false, false);
                    }
                    if (offsetCols != 0) {
                        byte flags = (byte) (tokens[pos + 8] & 0xff & 0xc0);
                        if (isColRelative(flags)) {
                            int col = CellRefCodec.readColumn(tokens, pos + 7) + offsetCols;
                            if (col > 16383) {
                                col = 16383;
                            } else if (col < 0) {
                                col = 0;
                            }
                            CellRefCodec.writeColumnBits(tokens, pos + 7, col, 0, false, false);
                            tokens[pos + 8] |= flags;
                        }
                    }
                    pos += 9;
                    continue;
                case 59: case 91: case 123:
                    if (offsetRows != 0) {
                        if (isRowRelative((byte) (tokens[pos + 12] & 0xff & 0xc0))) {
                            int row = ByteUtil.readInt(tokens, pos + 3) + offsetRows;
                            if (row > 1048575) {
                                row = 1048575;
                            } else if (row < 0) {
                                row = 0;
                            } else if ((row < minRow) & (offsetRows < 0)) {
                                row = minRow;
                            }
                            CellRefCodec.writeRow(tokens, pos + 3, row, 0, false, false);
                        }
                        if (isRowRelative((byte) (tokens[pos + 14] & 0xff & 0xc0))) {
                            int row = ByteUtil.readInt(tokens, pos + 7) + offsetRows;
                            if (row > 1048575) {
                                row = 1048575;
                            } else if (row < 0) {
                                row = 0;
                            } else if ((row < minRow) & (offsetRows < 0)) {
                                row = minRow;
                            }
                            CellRefCodec.writeRow(tokens, pos + 7, row, 0, false, false);
                        }
                    }
                    // 3D area columns: first corner at +11 with flags +12, second corner at +13
                    // with flags +14, each moved only when its column flag is set.
                    if (offsetCols != 0) {
                        byte flags = (byte) (tokens[pos + 12] & 0xff & 0xc0);
                        if (isColRelative(flags)) {
                            int col = CellRefCodec.readColumn(tokens, pos + 11) + offsetCols;
                            if (col > 16383) {
                                col = 16383;
                            } else if (col < 0) {
                                col = 0;
                            }
                            // For columns the minCol floor is a separate check after clamping:
                            // with minCol 3, column 1 shifted by -2 becomes -1, then 0, then 3.
                            if (col < minCol && offsetCols < 0) {
                                col = minCol;
                            }
                            CellRefCodec.writeColumnBits(tokens, pos + 11, col, 0, false, false);
                            tokens[pos + 12] |= flags;
                        }
                        byte flags2 = (byte) (tokens[pos + 14] & 0xff & 0xc0);
                        if (isColRelative(flags2)) {
                            int col = CellRefCodec.readColumn(tokens, pos + 13) + offsetCols;
                            if (col > 16383) {
                                col = 16383;
                            } else if (col < 0) {
                                col = 0;
                            }
                            if (col < minCol && offsetCols < 0) {
                                col = minCol;
                            }
                            CellRefCodec.writeColumnBits(tokens, pos + 13, col, 0, false, false);
                            tokens[pos + 14] |= flags2;
                        }
                    }
                    pos += 15;
                    continue;
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                // An unlisted code ends the walk, leaving later tokens unshifted.
                default:
                    return;
            }
        }
    }

    /**
     * Rewrites the external sheet index of 3D references through the given map.
     */
    static void remapExternSheets(HashMap map, boolean keepUnmapped, int defaultIndex,
            int offset, int end, byte[] tokens) {
        // Rewrites the 2-byte extern sheet index at +1 of 3D single references (58 family) and 3D
        // areas (59 family) through map; lookups box the index, so keys and values must be
        // Integers. An index with no entry is left as is when keepUnmapped is true and overwritten
        // with defaultIndex otherwise. Other tokens keep their bytes. Example: with map {3 -> 7},
        // index 3 becomes 7, and index 4 with keepUnmapped false and defaultIndex 0 becomes 0.
        int pos = offset;
        if (pos == -1) {
            pos = 4;
            end = pos + ByteUtil.readInt(tokens, 0);
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 44: case 76: case 108:
                    pos += 7;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                // In a 3D single reference the index occupies bytes +1 and +2; the row and column
                // fields are untouched.
                case 58: case 90: case 122: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (map.get(externalIndex) == null) {
                        if (!keepUnmapped) {
                            // The first 2 of the 4 bytes from intToBytes fill the 2-byte index
                            // field.
                            System.arraycopy(ByteUtil.intToBytes(defaultIndex), 0, tokens, pos + 1, 2);
                        }
                    } else {
                        System.arraycopy(ByteUtil.intToBytes(
                                ((Integer) map.get(Integer.valueOf(externalIndex))).intValue()),
                                0, tokens, pos + 1, 2);
                    }
                    pos += 9;
                    continue;
                }
                // 3D areas are remapped the same way and then stepped over by 15 bytes.
                case 59: case 91: case 123: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (map.get(externalIndex) == null) {
                        if (!keepUnmapped) {
                            System.arraycopy(ByteUtil.intToBytes(defaultIndex), 0, tokens, pos + 1, 2);
                        }
                    } else {
                        System.arraycopy(ByteUtil.intToBytes(
                                ((Integer) map.get(Integer.valueOf(externalIndex))).intValue()),
                                0, tokens, pos + 1, 2);
                    }
                    pos += 15;
                    continue;
                }
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                // An unlisted code ends the remap, leaving later 3D tokens with their old indexes.
                default:
                    return;
            }
        }
    }

    /**
     * Shift refs by a row delta (for insert/delete row operations).
     * Adjusts row references that are >= fromRow, clamping to cap.
     */
    static void applyRowOffsets(CodeContext context,
            boolean moving,
            int fromRow,
            int deltaRow, int baseRow, int targetRow,
            int offset, int end,
            byte[] tokens) {
        // Shifts row numbers at or past fromRow by deltaRow, a positive delta for inserted rows
        // and a negative one for removed rows. With moving false only the 3D tokens (58 and 59
        // families) on the context's sheet change; with moving true the plain, relative-offset and
        // code-1 tokens change as well. Indexes that fall below fromRow after the shift are marked
        // by changing the token code to another code of the same length (+6 for plain, -2 for
        // relative-offset, +2 for 3D tokens), while areas are narrowed through clampIndexPair and
        // marked only when they collapse.
        int pos = offset;
        if (pos == -1) {
            pos = 4;
            end = pos + ByteUtil.readInt(tokens, 0);
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    // Code-1 and code-2 tokens at or past fromRow are shifted but never marked;
                    // only the upper bound 1048575 is enforced.
                    if (moving) {
                        int refRow = ByteUtil.readInt(tokens, pos + 1);
                        if (refRow >= fromRow) {
                            int newRow = refRow + deltaRow;
                            if (newRow > 1048575) {
                                newRow = 1048575;
                            }
                            CellRefCodec.writeRow(tokens, pos + 1, newRow, 0, false, false);
                        }
                    }
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    if (moving) {
                        int[] rowRef = {ByteUtil.readInt(tokens, pos + 1)};
                        // Example with fromRow 10 and deltaRow -3: row 8 is below fromRow and
                        // untouched, row 15 becomes 12, and row 11 becomes 8, falls below fromRow
                        // and marks the token.
                        boolean removed = clampIndex(fromRow, deltaRow, rowRef, 1048575);
                        if (removed) {
                            // Adding 6 turns 36 into 42, 68 into 74 and 100 into 106; every walker
                            // here steps over the new code by the same 7 bytes.
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) + 6);
                        } else {
                            CellRefCodec.writeRow(tokens, pos + 1, rowRef[0], 0, false, false);
                        }
                    }
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    if (moving) {
                        int row1 = ByteUtil.readInt(tokens, pos + 1);
                        int row2 = ByteUtil.readInt(tokens, pos + 5);
                        // Areas covering every row from 0 to 1048575 are left alone, so a
                        // full-height range keeps its extent.
                        if (row1 == 0 && row2 == 1048575) {
                            pos += 13;
                            continue;
                        }
                        int[] row1Arr = {row1};
                        int[] row2Arr = {row2};
                        // Example with fromRow 10 and deltaRow -3: area 8..12 keeps its start and
                        // its end 9 becomes from - 1 = 9, giving 8..9; area 10..11 gets ends 10
                        // and 9, which collapses it.
                        boolean collapsed = clampIndexPair(fromRow, deltaRow, row1Arr, row2Arr, 1048575);
                        if (collapsed) {
                            // 37 becomes 43 (69 to 75, 101 to 107), keeping the 13-byte length.
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) + 6);
                        } else {
                            CellRefCodec.writeRow(tokens, pos + 1, row1Arr[0], 0, false, false);
                            CellRefCodec.writeRow(tokens, pos + 5, row2Arr[0], 0, false, false);
                        }
                    }
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 44: case 76: case 108:
                    if (moving) {
                        boolean rowRelative = isRowRelative(tokens[pos + 6]);
                        // Relative-offset tokens are resolved to absolute rows against baseRow,
                        // adjusted, then written back against targetRow, with !rowRelative telling
                        // writeRow whether the row is absolute.
                        int[] rowRef = {CellRefCodec.resolveRow(tokens, pos + 1, baseRow, tokens[pos + 6])};
                        boolean removed = clampIndex(fromRow, deltaRow, rowRef, 1048575);
                        if (removed) {
                            // Marking relative-offset tokens subtracts 2 (44 to 42, 45 to 43),
                            // again landing on a code of the same length.
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) - 2);
                        } else {
                            CellRefCodec.writeRow(tokens, pos + 1, rowRef[0], targetRow, !rowRelative, true);
                        }
                    }
                    pos += 7;
                    continue;
                case 45: case 77: case 109:
                    if (moving) {
                        boolean row1Relative = isRowRelative(tokens[pos + 10]);
                        boolean row2Relative = isRowRelative(tokens[pos + 12]);
                        int[] row1Arr = {CellRefCodec.resolveRow(tokens, pos + 1, baseRow, tokens[pos + 10])};
                        int[] row2Arr = {CellRefCodec.resolveRow(tokens, pos + 5, baseRow, tokens[pos + 12])};
                        boolean collapsed = clampIndexPair(fromRow, deltaRow, row1Arr, row2Arr, 1048575);
                        if (collapsed) {
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) - 2);
                        } else {
                            CellRefCodec.writeRow(tokens, pos + 1, row1Arr[0], targetRow, !row1Relative, true);
                            CellRefCodec.writeRow(tokens, pos + 5, row2Arr[0], targetRow, !row2Relative, true);
                        }
                    }
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                case 58: case 90: case 122: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    // 3D references on other sheets are stepped over; the shift applies only to
                    // the context's sheet, and there it happens whether or not moving is set.
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 9;
                        continue;
                    }
                    int[] rowRef = {ByteUtil.readInt(tokens, pos + 3)};
                    boolean removed = clampIndex(fromRow, deltaRow, rowRef, 1048575);
                    if (removed) {
                        // 58 becomes 60, a 9-byte code the walkers step over, so the reference
                        // keeps its bytes but is marked.
                        tokens[pos] = (byte) ((tokens[pos] & 0xff) + 2);
                    } else {
                        CellRefCodec.writeRow(tokens, pos + 3, rowRef[0], 0, false, false);
                    }
                    pos += 9;
                    continue;
                }
                case 59: case 91: case 123: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 15;
                        continue;
                    }
                    int areaRow1 = ByteUtil.readInt(tokens, pos + 3);
                    int areaRow2 = ByteUtil.readInt(tokens, pos + 7);
                    // Full-height 3D areas (rows 0 to 1048575) keep their rows, like their plain
                    // counterparts.
                    if (areaRow1 == 0 && areaRow2 == 1048575) {
                        pos += 15;
                        continue;
                    }
                    int[] row1Arr = {areaRow1};
                    int[] row2Arr = {areaRow2};
                    boolean collapsed = clampIndexPair(fromRow, deltaRow, row1Arr, row2Arr, 1048575);
                    if (collapsed) {
                        // 59 becomes 61, both 15 bytes long.
                        tokens[pos] = (byte) ((tokens[pos] & 0xff) + 2);
                    } else {
                        CellRefCodec.writeRow(tokens, pos + 3, row1Arr[0], 0, false, false);
                        CellRefCodec.writeRow(tokens, pos + 7, row2Arr[0], 0, false, false);
                    }
                    pos += 15;
                    continue;
                }
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Shift relative row references in tokens[0] by a row delta.
     */
    static void applyRelativeRowOffsets(CodeContext context,
            boolean moving,
            int fromRow,
            int deltaRow, int baseRow, int targetRow,
            int offset, int end,
            byte[][] tokens) {
        // Variant of applyRowOffsets that edits tokens[0] in place. Plain references (36 family)
        // and 3D single references (58 family) move only when their row-relative flag is set, and
        // the ends of the 37 and 59 families move one by one through clampIndexPairFlagged.
        // Relative-offset tokens (44 and 45 families) are resolved and rewritten against fromRow.
        // Out-of-range results change the token code exactly as in applyRowOffsets.
        int pos = offset;
        if (pos == -1) {
            pos = 4;
            end = pos + ByteUtil.readInt(tokens[0], 0);
        }
        while (pos < end) {
            switch (tokens[0][pos]) {
                case 1: case 2:
                    // Code-1 and code-2 tokens shift when moving is set, whatever their flags,
                    // capped at 1048575.
                    if (moving) {
                        int refRow = ByteUtil.readInt(tokens[0], pos + 1);
                        if (refRow >= fromRow) {
                            int newRow = refRow + deltaRow;
                            if (newRow > 1048575) {
                                newRow = 1048575;
                            }
                            CellRefCodec.writeRow(tokens[0], pos + 1, newRow, 0, false, false);
                        }
                    }
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens[0], pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[0][pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens[0], pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    // & on two booleans evaluates both sides; the row is shifted only when moving
                    // is true and byte +6 has the row-relative bit.
                    if (moving & isRowRelative(tokens[0][pos + 6])) {
                        int[] rowRef = {ByteUtil.readInt(tokens[0], pos + 1)};
                        boolean removed = clampIndex(fromRow, deltaRow, rowRef, 1048575);
                        if (removed) {
                            tokens[0][pos] = (byte) ((tokens[0][pos] & 0xff) + 6);
                        } else {
                            CellRefCodec.writeRow(tokens[0], pos + 1, rowRef[0], 0, false, false);
                        }
                    }
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    if (moving) {
                        int[] row1Arr = {ByteUtil.readInt(tokens[0], pos + 1)};
                        int[] row2Arr = {ByteUtil.readInt(tokens[0], pos + 5)};
                        // Example: fromRow 10, deltaRow 5, area 4..12 with only the second end
                        // relative: the start stays 4 and the end becomes 17.
                        boolean collapsed = clampIndexPairFlagged(fromRow, deltaRow,
                                row1Arr, tokens[0][pos + 10], row2Arr, tokens[0][pos + 12], 1048575);
                        if (collapsed) {
                            tokens[0][pos] = (byte) ((tokens[0][pos] & 0xff) + 6);
                        } else {
                            CellRefCodec.writeRow(tokens[0], pos + 1, row1Arr[0], 0, false, false);
                            CellRefCodec.writeRow(tokens[0], pos + 5, row2Arr[0], 0, false, false);
                        }
                    }
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 44: case 76: case 108:
                    if (moving) {
                        boolean rowRelative = isRowRelative(tokens[0][pos + 6]);
                        // In this variant both the resolve base and the write base are fromRow.
                        int[] rowRef = {CellRefCodec.resolveRow(tokens[0], pos + 1, fromRow, tokens[0][pos + 6])};
                        boolean removed = clampIndex(fromRow, deltaRow, rowRef, 1048575);
                        if (removed) {
                            tokens[0][pos] = (byte) ((tokens[0][pos] & 0xff) - 2);
                        } else {
                            CellRefCodec.writeRow(tokens[0], pos + 1, rowRef[0], fromRow, !rowRelative, true);
                        }
                    }
                    pos += 7;
                    continue;
                case 45: case 77: case 109:
                    if (moving) {
                        boolean row1Relative = isRowRelative(tokens[0][pos + 10]);
                        boolean row2Relative = isRowRelative(tokens[0][pos + 12]);
                        int[] row1Arr = {CellRefCodec.resolveRow(tokens[0], pos + 1, fromRow, tokens[0][pos + 10])};
                        int[] row2Arr = {CellRefCodec.resolveRow(tokens[0], pos + 5, fromRow, tokens[0][pos + 12])};
                        boolean collapsed = clampIndexPair(fromRow, deltaRow, row1Arr, row2Arr, 1048575);
                        if (collapsed) {
                            tokens[0][pos] = (byte) ((tokens[0][pos] & 0xff) - 2);
                        } else {
                            CellRefCodec.writeRow(tokens[0], pos + 1, row1Arr[0], fromRow, !row1Relative, true);
                            CellRefCodec.writeRow(tokens[0], pos + 5, row2Arr[0], fromRow, !row2Relative, true);
                        }
                    }
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                case 58: case 90: case 122: {
                    int externalIndex = ByteUtil.readShort(tokens[0], pos + 1) & 0xffff;
                    // A 3D single reference moves only if it is on the context sheet and its flag
                    // byte +8 marks the row relative; failing either test steps over its 9 bytes
                    // unchanged.
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) == context.getSheetIndex()
                            && isRowRelative(tokens[0][pos + 8])) {
                        int[] rowRef = {ByteUtil.readInt(tokens[0], pos + 3)};
                        boolean removed = clampIndex(fromRow, deltaRow, rowRef, 1048575);
                        if (removed) {
                            tokens[0][pos] = (byte) ((tokens[0][pos] & 0xff) + 2);
                        } else {
                            CellRefCodec.writeRow(tokens[0], pos + 3, rowRef[0], 0, false, false);
                        }
                        pos += 9;
                        continue;
                    }
                    pos += 9;
                    continue;
                }
                case 59: case 91: case 123: {
                    int externalIndex = ByteUtil.readShort(tokens[0], pos + 1) & 0xffff;
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 15;
                        continue;
                    }
                    int[] row1Arr = {ByteUtil.readInt(tokens[0], pos + 3)};
                    int[] row2Arr = {ByteUtil.readInt(tokens[0], pos + 7)};
                    // 3D area ends take their relative flags from bytes +12 and +14.
                    boolean collapsed = clampIndexPairFlagged(fromRow, deltaRow,
                            row1Arr, tokens[0][pos + 12], row2Arr, tokens[0][pos + 14], 1048575);
                    if (collapsed) {
                        tokens[0][pos] = (byte) ((tokens[0][pos] & 0xff) + 2);
                    } else {
                        CellRefCodec.writeRow(tokens[0], pos + 3, row1Arr[0], 0, false, false);
                        CellRefCodec.writeRow(tokens[0], pos + 7, row2Arr[0], 0, false, false);
                    }
                    pos += 15;
                    continue;
                }
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Shift refs by a column delta (for insert/delete column operations).
     */
    static void applyColumnOffsets(CodeContext context,
            boolean moving,
            int fromCol,
            int deltaCol, int baseCol, int targetCol,
            int offset, int end,
            byte[] tokens) {
        // Column counterpart of applyRowOffsets: columns at or past fromCol shift by deltaCol,
        // those pushed below fromCol mark their token with a same-length code, and reference
        // columns are capped at 16383. It also rewrites table references (code 24, sub-code 25) on
        // sheets of the own workbook, whose column span is stored relative to the table's first
        // column. As with rows, 3D tokens on the context sheet change regardless of moving, and
        // the rest only when moving is set.
        int pos = offset;
        if (pos == -1) {
            pos = 4;
            end = pos + ByteUtil.readInt(tokens, 0);
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    if (moving) {
                        int refCol = CellRefCodec.readColumn(tokens, pos + 5);
                        if (refCol >= fromCol) {
                            int newCol = refCol + deltaCol;
                            if (newCol > 1048575) {
                                newCol = 1048575;
                            }
                            CellRefCodec.writeColumn(tokens, pos + 5, newCol, 0, false, false);
                        }
                    }
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                // Table reference layout as read here: extern index at +2, flag byte +5, table id
                // at +6, first and last table-column indexes at +10 and +12, 14 bytes in all.
                case 24:
                    switch (tokens[pos + 1]) {
                        case 25: {
                            int externalIndex = ByteUtil.readShort(tokens, pos + 2) & 0xffff;
                            ByteUtil.readShort(tokens, pos + 4);
                            int tableId = ByteUtil.readInt(tokens, pos + 6);
                            int book = context.getWorkbook().getExternSheets().bookOf(externalIndex);
                            int sheet = context.getWorkbook().getExternSheets().sheetOf(externalIndex);
                            // References into other books are skipped before the sheet range test.
                            if (book != context.getWorkbook().getBookIndex()) {
                                pos += 14;
                                continue;
                            }
                            if (sheet >= 0 && sheet < context.getWorkbook().getSheetCount()) {
                                TableDefinition table = context.getWorkbook().getSheet(sheet)
                                        .getTables().findById(tableId);
                                // Only references whose flag bits 0x30 in byte +5 are clear are
                                // adjusted; the same bits are set below when the span is removed,
                                // so an already removed span is not shifted again.
                                if (table != null && (tokens[pos + 5] & 0xff & 0x30) == 0) {
                                    int firstColumn = ByteUtil.readShort(tokens, pos + 10) & 0xffff;
                                    int lastColumn = ByteUtil.readShort(tokens, pos + 12) & 0xffff;
                                    if (firstColumn >= table.getColumns().count()) {
                                        pos += 14;
                                        continue;
                                    }
                                    // A last index beyond the table narrows the span to the first
                                    // column alone.
                                    if (lastColumn >= table.getColumns().count()) {
                                        lastColumn = firstColumn;
                                    }
                                    // Example: a table starting at column 3 with span 1..2 covers
                                    // sheet columns 4..5; with fromCol 2 and deltaCol 1 that
                                    // becomes 5..6, stored back as 2..3.
                                    int[] firstRef = {firstColumn + table.getFirstColumn()};
                                    int[] lastRef = {lastColumn + table.getFirstColumn()};
                                    boolean removed = clampIndexPair(fromCol, deltaCol, firstRef, lastRef, 16383);
                                    if (removed) {
                                        // A collapsed span sets the 0x30 bits and fills the four
                                        // table-id bytes at +6..+9 with 0xFF.
                                        tokens[pos + 5] |= 0x30;
                                        tokens[pos + 6] = -1;
                                        tokens[pos + 7] = -1;
                                        tokens[pos + 8] = -1;
                                        tokens[pos + 9] = -1;
                                    } else {
                                        // Subtracting the table's first column turns the adjusted
                                        // sheet columns back into table-relative indexes for the
                                        // 2-byte fields at +10 and +12.
                                        int newFirst = firstRef[0] - table.getFirstColumn();
                                        int newLast = lastRef[0] - table.getFirstColumn();
                                        System.arraycopy(ByteUtil.intToBytes(newFirst), 0, tokens, pos + 10, 2);
                                        System.arraycopy(ByteUtil.intToBytes(newLast), 0, tokens, pos + 12, 2);
                                    }
                                    pos += 14;
                                    continue;
                                }
                                pos += 14;
                                continue;
                            }
                            pos += 14;
                            continue;
                        }
                        case 29:
                            pos += 6;
                            continue;
                        default:
                            pos++;
                            continue;
                    }
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    // Example with fromCol 5 and deltaCol -2: column 4 is untouched, column 9
                    // becomes 7, and column 6 becomes 4 and marks the token with 42.
                    if (moving) {
                        int[] colRef = {CellRefCodec.readColumn(tokens, pos + 5)};
                        boolean removed = clampIndex(fromCol, deltaCol, colRef, 16383);
                        if (removed) {
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) + 6);
                        } else {
                            CellRefCodec.writeColumn(tokens, pos + 5, colRef[0], 0, false, false);
                        }
                    }
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    if (moving) {
                        int col1 = CellRefCodec.readColumn(tokens, pos + 9);
                        int col2 = CellRefCodec.readColumn(tokens, pos + 11);
                        // Areas spanning columns 0..16383 keep their columns.
                        if (col1 == 0 && col2 == 16383) {
                            pos += 13;
                            continue;
                        }
                        int[] col1Arr = {col1};
                        int[] col2Arr = {col2};
                        boolean collapsed = clampIndexPair(fromCol, deltaCol, col1Arr, col2Arr, 16383);
                        if (collapsed) {
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) + 6);
                        } else {
                            CellRefCodec.writeColumn(tokens, pos + 9, col1Arr[0], fromCol, false, false);
                            CellRefCodec.writeColumn(tokens, pos + 11, col2Arr[0], fromCol, false, false);
                        }
                    }
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 44: case 76: case 108:
                    if (moving) {
                        boolean colRelative = isColRelative(tokens[pos + 6]);
                        // Relative-offset columns resolve against fromCol, and each end's
                        // relativity comes from its own flag byte, +6 here and +10 and +12 for
                        // areas.
                        int[] colRef = {CellRefCodec.resolveColumn(tokens, pos + 5, fromCol, tokens[pos + 6])};
                        boolean removed = clampIndex(fromCol, deltaCol, colRef, 16383);
                        if (removed) {
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) - 2);
                        } else {
                            CellRefCodec.writeColumn(tokens, pos + 5, colRef[0], fromCol, !colRelative, true);
                        }
                    }
                    pos += 7;
                    continue;
                case 45: case 77: case 109:
                    if (moving) {
                        boolean col1Relative = isColRelative(tokens[pos + 10]);
                        boolean col2Relative = isColRelative(tokens[pos + 12]);
                        int[] col1Arr = {CellRefCodec.resolveColumn(tokens, pos + 9, fromCol, tokens[pos + 10])};
                        int[] col2Arr = {CellRefCodec.resolveColumn(tokens, pos + 11, fromCol, tokens[pos + 12])};
                        boolean collapsed = clampIndexPair(fromCol, deltaCol, col1Arr, col2Arr, 16383);
                        if (collapsed) {
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) - 2);
                        } else {
                            CellRefCodec.writeColumn(tokens, pos + 9, col1Arr[0], fromCol, !col1Relative, true);
                            CellRefCodec.writeColumn(tokens, pos + 11, col2Arr[0], fromCol, !col2Relative, true);
                        }
                    }
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                case 58: case 90: case 122: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 9;
                        continue;
                    }
                    // 3D single references on the context sheet shift whether or not moving is
                    // set, reading the column at +7.
                    int[] colRef = {CellRefCodec.readColumn(tokens, pos + 7)};
                    boolean removed = clampIndex(fromCol, deltaCol, colRef, 16383);
                    if (removed) {
                        tokens[pos] = (byte) ((tokens[pos] & 0xff) + 2);
                    } else {
                        CellRefCodec.writeColumn(tokens, pos + 7, colRef[0], 0, false, false);
                    }
                    pos += 9;
                    continue;
                }
                case 59: case 91: case 123: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 15;
                        continue;
                    }
                    int col1 = CellRefCodec.readColumn(tokens, pos + 11);
                    int col2 = CellRefCodec.readColumn(tokens, pos + 13);
                    // Full-width 3D areas (columns 0 to 16383) are stepped over unchanged.
                    if (col1 == 0 && col2 == 16383) {
                        pos += 15;
                        continue;
                    }
                    int[] col1Arr = {col1};
                    int[] col2Arr = {col2};
                    boolean collapsed = clampIndexPair(fromCol, deltaCol, col1Arr, col2Arr, 16383);
                    if (collapsed) {
                        tokens[pos] = (byte) ((tokens[pos] & 0xff) + 2);
                    } else {
                        CellRefCodec.writeColumn(tokens, pos + 11, col1Arr[0], 0, false, false);
                        CellRefCodec.writeColumn(tokens, pos + 13, col2Arr[0], 0, false, false);
                    }
                    pos += 15;
                    continue;
                }
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Collects the cell and range references of the tokens into {@code refs},
     * following defined names and referenced formulas.
     */
    static boolean collectReferences(byte[] tokens, int offset, int arrayEnd,
            int baseRow, int baseCol, Workbook wb, ParseContext cells,
            ReferenceList refs, boolean external, String bookName, String sheetName) {
        // Appends a ReferenceInfo to refs for each cell or area the formula names, with positions
        // as stored for plain tokens and resolved against (baseRow, baseCol) for relative-offset
        // tokens. Defined names are expanded by recursion when external is false, and external
        // names switch the recursion to external mode with the link book's file name. A code-1
        // token resolves to its cell on cells, and the walk continues in that cell's formula
        // instead of the current one. The result is false on every path, so the findings live only
        // in refs.
        int pos = offset;
        if (pos == -1) {
            pos = 4;
            arrayEnd = ByteUtil.readInt(tokens, 0) + pos;
        }
        while (pos < arrayEnd) {
            switch (tokens[pos]) {
                // Code 1: the row at +1 and the column at +5 locate a cell in cells; a missing
                // cell is stepped over.
                case 1: {
                    Cell cell = cells.getCell(ByteUtil.readInt(tokens, pos + 1),
                            CellRefCodec.readColumn(tokens, pos + 5));
                    if (cell != null) {
                        // Returning the recursive call ends this walk, so tokens after the code-1
                        // token are not visited.
                        return collectReferences(cell.getFormula().getTokens(), -1, -1, baseRow, baseCol,
                                wb, cells, refs, external, bookName, sheetName);
                    }
                    pos += 7;
                    continue;
                }
                case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 24:
                    if (tokens[pos + 1] == 25) {
                        pos += 14;
                        continue;
                    }
                    if (tokens[pos + 1] == 29) {
                        pos += 6;
                        continue;
                    }
                    pos++;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    // In external mode names are not expanded; otherwise the stored one-based
                    // index must name an existing defined name of wb.
                    if (!external) {
                        int nameIdx = (ByteUtil.readShort(tokens, pos + 1) & 0xffff) - 1;
                        byte[] nameTokens = wb.getNames().get(nameIdx).getTokens();
                        if (nameTokens != null) {
                            collectReferences(nameTokens, -1, -1, baseRow, baseCol, wb, cells, refs,
                                    external, bookName, sheetName);
                        }
                    }
                    pos += 5;
                    continue;
                case 36: case 68: case 100: {
                    // Plain reference: the stored row and column are reported as they are, tagged
                    // with the current external flag, book name and sheet name.
                    int row = ByteUtil.readInt(tokens, pos + 1);
                    int col = CellRefCodec.readColumn(tokens, pos + 5);
                    refs.add(new ReferenceInfo(external, bookName, sheetName, row, col));
                    pos += 7;
                    continue;
                }
                case 37: case 69: case 101: {
                    int row1 = ByteUtil.readInt(tokens, pos + 1);
                    int row2 = ByteUtil.readInt(tokens, pos + 5);
                    int col1 = CellRefCodec.readColumn(tokens, pos + 9);
                    int col2 = CellRefCodec.readColumn(tokens, pos + 11);
                    refs.add(new ReferenceInfo(external, bookName, sheetName, row1, col1, row2, col2));
                    pos += 13;
                    continue;
                }
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 44: case 76: case 108: {
                    // Relative-offset reference: resolveRow and resolveColumn combine the stored
                    // values with baseRow and baseCol, guided by flag byte +6.
                    int row = CellRefCodec.resolveRow(tokens, pos + 1, baseRow, tokens[pos + 6]);
                    int col = CellRefCodec.resolveColumn(tokens, pos + 5, baseCol, tokens[pos + 6]);
                    refs.add(new ReferenceInfo(external, bookName, sheetName, row, col));
                    pos += 7;
                    continue;
                }
                case 45: case 77: case 109: {
                    int row1 = CellRefCodec.resolveRow(tokens, pos + 1, baseRow, tokens[pos + 10]);
                    int row2 = CellRefCodec.resolveRow(tokens, pos + 5, baseRow, tokens[pos + 12]);
                    int col1 = CellRefCodec.resolveColumn(tokens, pos + 9, baseCol, tokens[pos + 10]);
                    int col2 = CellRefCodec.resolveColumn(tokens, pos + 11, baseCol, tokens[pos + 12]);
                    refs.add(new ReferenceInfo(external, bookName, sheetName, row1, col1, row2, col2));
                    pos += 13;
                    continue;
                }
                case 57: case 89: case 121: {
                    // In external mode external names are not followed further.
                    if (external) {
                        pos += 7;
                        continue;
                    }
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    int book = wb.getExternSheets().bookOf(externalIndex);
                    wb.getExternSheets().sheetOf(externalIndex);
                    int nameIdx = (ByteUtil.readShort(tokens, pos + 3) & 0xffff) - 1;
                    // The link book is chosen by the book number of the extern index, and its name
                    // list is indexed one-based like the own names.
                    ExternalLinkBook linkBook = (ExternalLinkBook) wb.getExternalBooks().get(book);
                    collectReferences(((ExternalName) linkBook.getNames().get(nameIdx)).getTokens(), -1, -1,
                            baseRow, baseCol, wb, cells, refs, true, linkBook.getFileName(), sheetName);
                    pos += 7;
                    continue;
                }
                case 58: case 90: case 122: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    int book = wb.getExternSheets().bookOf(externalIndex);
                    int sheet = wb.getExternSheets().sheetOf(externalIndex);
                    int row = ByteUtil.readInt(tokens, pos + 3);
                    int col = CellRefCodec.readColumn(tokens, pos + 7);
                    // Own-book references outside external mode take the sheet name from wb; every
                    // other case, including 3D tokens met while following an external name, is
                    // looked up among the link book's sheet names.
                    if (!external && book == wb.getBookIndex()) {
                        if (sheet < 0 || sheet >= wb.getSheetCount()) {
                            pos += 9;
                            continue;
                        }
                        String refSheetName = wb.getSheet(sheet).getName();
                        refs.add(new ReferenceInfo(false, bookName, refSheetName, row, col));
                    } else {
                        ExternalLinkBook linkBook = (ExternalLinkBook) wb.getExternalBooks().get(book);
                        String[] sheetNames = linkBook.getSheetNames();
                        // A link book without sheet names, or a sheet index outside them, drops
                        // the reference without adding anything.
                        if (sheetNames == null || sheet < 0 || sheet >= sheetNames.length) {
                            pos += 9;
                            continue;
                        }
                        String refSheetName = sheetNames[sheet];
                        refs.add(new ReferenceInfo(true, linkBook.getFileName(), refSheetName, row, col));
                    }
                    pos += 9;
                    continue;
                }
                case 59: case 91: case 123: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    int book = wb.getExternSheets().bookOf(externalIndex);
                    int sheet = wb.getExternSheets().sheetOf(externalIndex);
                    int row1 = ByteUtil.readInt(tokens, pos + 3);
                    int row2 = ByteUtil.readInt(tokens, pos + 7);
                    int col1 = CellRefCodec.readColumn(tokens, pos + 11);
                    int col2 = CellRefCodec.readColumn(tokens, pos + 13);
                    // Areas follow the same own-book and link-book split as single references,
                    // with corners read from +3/+7 (rows) and +11/+13 (columns).
                    if (!external && book == wb.getBookIndex()) {
                        if (sheet < 0 || sheet >= wb.getSheetCount()) {
                            pos += 15;
                            continue;
                        }
                        String refSheetName = wb.getSheet(sheet).getName();
                        refs.add(new ReferenceInfo(false, bookName, refSheetName, row1, col1, row2, col2));
                    } else {
                        ExternalLinkBook linkBook = (ExternalLinkBook) wb.getExternalBooks().get(book);
                        String[] sheetNames = ((ExternalLinkBook) wb.getExternalBooks().get(book)).getSheetNames();
                        if (sheetNames == null || sheet < 0 || sheet >= sheetNames.length) {
                            pos += 15;
                            continue;
                        }
                        String refSheetName = sheetNames[sheet];
                        refs.add(new ReferenceInfo(true, linkBook.getFileName(), refSheetName, row1, col1, row2, col2));
                    }
                    pos += 15;
                    continue;
                }
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                // An unlisted code ends the walk with the references gathered so far.
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Returns true if a 3D or external name token points into another workbook.
     */
    static boolean hasExternalReference(byte[] tokens, int offset, int arrayEnd, Workbook wb) {
        // Returns true at the first name, 3D reference or 3D area token (57 to 61 families) whose
        // extern index maps to a book other than wb's own; plain tokens are stepped over. It
        // returns false at the end of the body or at an unlisted code.
        int pos = offset;
        if (pos == -1) {
            pos = 4;
            arrayEnd = ByteUtil.readInt(tokens, 0) + pos;
        }
        while (pos < arrayEnd) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 44: case 76: case 108:
                    pos += 7;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                case 57: case 89: case 121: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    // External names are tested by the book of their extern index, not by the name
                    // itself.
                    if (wb.getExternSheets().bookOf(externalIndex) != wb.getBookIndex()) {
                        return true;
                    }
                    pos += 7;
                    continue;
                }
                case 58: case 90: case 122: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (wb.getExternSheets().bookOf(externalIndex) != wb.getBookIndex()) {
                        return true;
                    }
                    pos += 9;
                    continue;
                }
                case 59: case 91: case 123: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (wb.getExternSheets().bookOf(externalIndex) != wb.getBookIndex()) {
                        return true;
                    }
                    pos += 15;
                    continue;
                }
                // Codes 60 and 61 and their families, the same-length forms other methods produce
                // by adding 2, are still tested by their extern index.
                case 60: case 92: case 124: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (wb.getExternSheets().bookOf(externalIndex) != wb.getBookIndex()) {
                        return true;
                    }
                    pos += 9;
                    continue;
                }
                case 61: case 93: case 125: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (wb.getExternSheets().bookOf(externalIndex) != wb.getBookIndex()) {
                        return true;
                    }
                    pos += 15;
                    continue;
                }
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Returns true if a 3D or external name token uses an external sheet index found in the map.
     */
    static boolean referencesMappedSheet(byte[] tokens, int offset, int arrayEnd, Workbook wb, HashMap map) {
        // Like hasExternalReference, but the test is whether the 2-byte extern index at +1 of any
        // 57 to 61 family token is a key of map. The int is boxed to an Integer for the lookup, so
        // keys of other types never match.
        int pos = offset;
        if (pos == -1) {
            pos = 4;
            arrayEnd = ByteUtil.readInt(tokens, 0) + pos;
        }
        while (pos < arrayEnd) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 44: case 76: case 108:
                    pos += 7;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    // The first match returns at once; later tokens are not read.
                    if (map.get(ByteUtil.readShort(tokens, pos + 1) & 0xffff) != null) {
                        return true;
                    }
                    pos += 7;
                    continue;
                case 58: case 90: case 122:
                    if (map.get(ByteUtil.readShort(tokens, pos + 1) & 0xffff) != null) {
                        return true;
                    }
                    pos += 9;
                    continue;
                case 59: case 91: case 123:
                    if (map.get(ByteUtil.readShort(tokens, pos + 1) & 0xffff) != null) {
                        return true;
                    }
                    pos += 15;
                    continue;
                case 60: case 92: case 124:
                    if (map.get(ByteUtil.readShort(tokens, pos + 1) & 0xffff) != null) {
                        return true;
                    }
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    if (map.get(ByteUtil.readShort(tokens, pos + 1) & 0xffff) != null) {
                        return true;
                    }
                    pos += 15;
                    continue;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Returns true if the tokens use the defined name with the given index.
     */
    static boolean referencesName(byte[] tokens, int pos, int end, int nameIndex) {
        // Answers whether nameIndex (zero-based) is used. Name tokens store the index one-based at
        // +1 and external-name tokens at +3, so a stored 5 matches nameIndex 4. External-name
        // tokens match whatever book their extern index points at.
        if (pos == -1) {
            pos = 4;
            end = ByteUtil.readInt(tokens, 0) + pos;
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    // Subtracting 1 converts the stored one-based value; a stored 0 gives -1 and
                    // matches only a nameIndex of -1.
                    if ((ByteUtil.readShort(tokens, pos + 1) & 0xffff) - 1 == nameIndex) {
                        return true;
                    }
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    pos += 7;
                    continue;
                case 37: case 43: case 45: case 69: case 75: case 77:
                case 101: case 107: case 109:
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 44: case 76: case 108:
                    pos += 7;
                    continue;
                case 57: case 89: case 121:
                    // External-name tokens keep the name index two bytes further in, after the
                    // extern index.
                    if ((ByteUtil.readShort(tokens, pos + 3) & 0xffff) - 1 == nameIndex) {
                        return true;
                    }
                    pos += 7;
                    continue;
                case 58: case 60: case 90: case 92: case 122: case 124:
                    pos += 9;
                    continue;
                case 59: case 61: case 91: case 93: case 123: case 125:
                    pos += 15;
                    continue;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Marks in {@code used} every defined name index the tokens refer to.
     */
    static void markUsedNames(byte[] tokens, int pos, int end, boolean[] used) {
        // Sets used[i] for each zero-based name index met in name (35 family) or external-name (57
        // family) tokens. Precondition: used must have a slot for each index present, and no
        // stored index may be 0, since that gives -1 and an ArrayIndexOutOfBoundsException.
        if (pos == -1) {
            pos = 4;
            end = ByteUtil.readInt(tokens, 0) + pos;
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    // Example: a stored index of 4 sets used[3].
                    used[(ByteUtil.readShort(tokens, pos + 1) & 0xffff) - 1] = true;
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    pos += 7;
                    continue;
                case 37: case 43: case 45: case 69: case 75: case 77:
                case 101: case 107: case 109:
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 44: case 74: case 76: case 106: case 108:
                    pos += 7;
                    continue;
                case 57: case 89: case 121:
                    // External-name indexes mark the same array as own names, whatever book the
                    // token points at.
                    used[(ByteUtil.readShort(tokens, pos + 3) & 0xffff) - 1] = true;
                    pos += 7;
                    continue;
                case 58: case 60: case 90: case 92: case 122: case 124:
                    pos += 9;
                    continue;
                case 59: case 61: case 91: case 93: case 123: case 125:
                    pos += 15;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Sets the entry of every referenced defined name present in {@code usage} to true.
     */
    static void flagUsedNames(byte[] tokens, int pos, int end, IndexedMap usage) {
        // Sets to TRUE only the entries of usage whose get already returns non-null, so the caller
        // chooses which names are tracked by seeding usage beforehand; other name indexes are
        // ignored.
        if (pos == -1) {
            pos = 4;
            end = ByteUtil.readInt(tokens, 0) + pos;
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99: {
                    int nameIdx = (ByteUtil.readShort(tokens, pos + 1) & 0xffff) - 1;
                    // Example: with usage seeded as {2 -> FALSE}, a stored index of 3 sets entry 2
                    // to TRUE and a stored 6 changes nothing.
                    if (usage.get(Integer.valueOf(nameIdx)) != null) {
                        usage.put(Integer.valueOf(nameIdx), Boolean.valueOf(true));
                    }
                    pos += 5;
                    continue;
                }
                case 36: case 68: case 100:
                    pos += 7;
                    continue;
                case 37: case 43: case 45: case 69: case 75: case 77:
                case 101: case 107: case 109:
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 44: case 74: case 76: case 106: case 108:
                    pos += 7;
                    continue;
                case 57: case 89: case 121: {
                    // External-name indexes at +3 update the same map.
                    int nameIdx = (ByteUtil.readShort(tokens, pos + 3) & 0xffff) - 1;
                    if (usage.get(Integer.valueOf(nameIdx)) != null) {
                        usage.put(Integer.valueOf(nameIdx), Boolean.valueOf(true));
                    }
                    pos += 7;
                    continue;
                }
                case 58: case 60: case 90: case 92: case 122: case 124:
                    pos += 9;
                    continue;
                case 59: case 61: case 91: case 93: case 123: case 125:
                    pos += 15;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Returns the cell ranges referenced by the tokens.
     */
    static ArrayList collectRanges(byte[] tokens, int pos, int end, Workbook wb, ParseContext cells) {
        // Builds a list of CellRange objects for the plain and 3D cells and areas in the tokens;
        // relative-offset tokens and names are stepped over. A plain reference uses the supplied
        // cells context and a 3D one the sheet that resolveSheet returns. Each CellRange gets a
        // height and width of last minus first plus one. Entries go in through ListUtil.addRange
        // rather than list.add.
        if (pos == -1) {
            pos = 4;
            end = ByteUtil.readInt(tokens, 0) + pos;
        }
        ArrayList list = new ArrayList<>();
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100: {
                    int row = ByteUtil.readInt(tokens, pos + 1);
                    int col = CellRefCodec.readColumn(tokens, pos + 5);
                    // A single cell becomes a 1 by 1 range anchored at its row and column.
                    ListUtil.addRange(list, new CellRange(row, col, 1, 1, cells));
                    pos += 7;
                    continue;
                }
                case 37: case 69: case 101: {
                    int row1 = ByteUtil.readInt(tokens, pos + 1);
                    int row2 = ByteUtil.readInt(tokens, pos + 5);
                    int col1 = CellRefCodec.readColumn(tokens, pos + 9);
                    int col2 = CellRefCodec.readColumn(tokens, pos + 11);
                    // Example: rows 2..5 by columns 1..1 give a range of height 4 and width 1.
                    ListUtil.addRange(list, new CellRange(row1, col1, row2 - row1 + 1, col2 - col1 + 1, cells));
                    pos += 13;
                    continue;
                }
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 44: case 76: case 108:
                    pos += 7;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                case 58: case 90: case 122: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    // A resolveSheet result of -1 drops the token; any other value selects the
                    // sheet whose cells back the range.
                    int sheet = wb.getExternSheets().resolveSheet(wb, externalIndex);
                    if (sheet != -1) {
                        int row = ByteUtil.readInt(tokens, pos + 3);
                        int col = CellRefCodec.readColumn(tokens, pos + 7);
                        ListUtil.addRange(list, new CellRange(row, col, 1, 1, wb.getSheet(sheet).getCells()));
                    }
                    pos += 9;
                    continue;
                }
                case 59: case 91: case 123: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    int sheet = wb.getExternSheets().resolveSheet(wb, externalIndex);
                    if (sheet != -1) {
                        int row1 = ByteUtil.readInt(tokens, pos + 3);
                        int row2 = ByteUtil.readInt(tokens, pos + 7);
                        int col1 = CellRefCodec.readColumn(tokens, pos + 11);
                        int col2 = CellRefCodec.readColumn(tokens, pos + 13);
                        ListUtil.addRange(list, new CellRange(row1, col1, row2 - row1 + 1, col2 - col1 + 1,
                                wb.getSheet(sheet).getCells()));
                    }
                    pos += 15;
                    continue;
                }
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                default:
                    return list;
            }
        }
        return list;
    }

    /**
     * Rewrites defined name indices through the given old-to-new index map.
     */
    static void remapNameIndices(byte[] tokens, int pos, int end, HashMap map, Workbook wb) {
        // Returns before walking when map is null or empty, leaving tokens untouched. The map is
        // keyed by zero-based old indexes and gives zero-based new ones, while tokens store
        // one-based values. Identity mappings and negative targets are not written, and
        // external-name tokens are remapped only when their extern index points at the own book.
        if (map == null || map.size() == 0) {
            return;
        }
        // The prefix check comes after the map check, so an empty map never reads the size field.
        if (pos == -1) {
            pos = 4;
            end = ByteUtil.readInt(tokens, 0) + pos;
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99: {
                    int nameIdx = (ByteUtil.readShort(tokens, pos + 1) & 0xffff) - 1;
                    if (map.get(nameIdx) != null) {
                        // Unboxing needs an Integer value; a value of another type throws
                        // ClassCastException here.
                        int newIdx = (Integer) map.get(nameIdx);
                        // Example: stored 4 (index 3) with map {3 -> 1} is written as 2.
                        if (newIdx != nameIdx && newIdx >= 0) {
                            System.arraycopy(ByteUtil.intToBytes(newIdx + 1), 0, tokens, pos + 1, 2);
                        }
                    }
                    pos += 5;
                    continue;
                }
                case 36: case 68: case 100:
                    pos += 7;
                    continue;
                case 37: case 43: case 45: case 69: case 75: case 77:
                case 101: case 107: case 109:
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 44: case 74: case 76: case 106: case 108:
                    pos += 7;
                    continue;
                case 57: case 89: case 121: {
                    int nameIdx = (ByteUtil.readShort(tokens, pos + 3) & 0xffff) - 1;
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    // The name index of an external-name token is at +3 and is rewritten only for
                    // the own book.
                    if (map.get(nameIdx) != null && wb.getExternSheets().bookOf(externalIndex) == wb.getBookIndex()) {
                        int newIdx = (Integer) map.get(nameIdx);
                        if (newIdx != nameIdx && newIdx >= 0) {
                            System.arraycopy(ByteUtil.intToBytes(newIdx + 1), 0, tokens, pos + 3, 2);
                        }
                    }
                    pos += 7;
                    continue;
                }
                case 58: case 60: case 90: case 92: case 122: case 124:
                    pos += 9;
                    continue;
                case 59: case 61: case 91: case 93: case 123: case 125:
                    pos += 15;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Converts relative-offset references to plain references against the given base cell.
     */
    static void resolveRelativeRefs(byte[] tokens, int pos, int end, int baseRow, int baseCol) {
        // Converts relative-offset tokens into plain ones in place against (baseRow, baseCol).
        // Clearing bit 0x08 of the code turns 44 into 36, 76 into 68 and 108 into 100, and
        // likewise 45, 77, 109 into 37, 69, 101, each of the same length. Every part whose flag
        // marks it relative is then rewritten as its resolved value, and parts without the flag
        // keep their bytes.
        if (pos == -1) {
            pos = 4;
            end = (ByteUtil.readShort(tokens, 0) & 0xffff) + pos;
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    pos += 7;
                    continue;
                // Codes 43, 75 and 107 share the 13-byte length of the plain area codes and are
                // stepped over with them.
                case 37: case 43: case 69: case 75: case 101: case 107:
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 44: case 76: case 108: {
                    // The code byte changes first; the flag bytes read next are separate bytes and
                    // are not affected by it.
                    tokens[pos] &= 0xf7;
                    byte flags = tokens[pos + 6];
                    // Row and column are resolved and written separately, so a token with only the
                    // column relative keeps its stored row.
                    if (isRowRelative(flags)) {
                        CellRefCodec.writeRow(tokens, pos + 1,
                                CellRefCodec.resolveRow(tokens, pos + 1, baseRow, flags), baseRow, false, false);
                    }
                    if (isColRelative(flags)) {
                        CellRefCodec.writeColumn(tokens, pos + 5,
                                CellRefCodec.resolveColumn(tokens, pos + 5, baseCol, flags), baseCol, false, false);
                    }
                    pos += 7;
                    continue;
                }
                case 45: case 77: case 109: {
                    tokens[pos] &= 0xf7;
                    // First corner: flags +10, row +1, column +9. Second corner: flags +12, row
                    // +5, column +11.
                    byte flags = tokens[pos + 10];
                    if (isRowRelative(flags)) {
                        CellRefCodec.writeRow(tokens, pos + 1,
                                CellRefCodec.resolveRow(tokens, pos + 1, baseRow, flags), baseRow, false, false);
                    }
                    if (isColRelative(flags)) {
                        CellRefCodec.writeColumn(tokens, pos + 9,
                                CellRefCodec.resolveColumn(tokens, pos + 9, baseCol, flags), baseCol, false, false);
                    }
                    byte flags2 = tokens[pos + 12];
                    if (isRowRelative(flags2)) {
                        CellRefCodec.writeRow(tokens, pos + 5,
                                CellRefCodec.resolveRow(tokens, pos + 5, baseRow, flags2), baseRow, false, false);
                    }
                    if (isColRelative(flags2)) {
                        CellRefCodec.writeColumn(tokens, pos + 11,
                                CellRefCodec.resolveColumn(tokens, pos + 11, baseCol, flags2), baseCol, false, false);
                    }
                    pos += 13;
                    continue;
                }
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                case 58: case 60: case 90: case 92: case 122: case 124:
                    pos += 9;
                    continue;
                case 59: case 61: case 91: case 93: case 123: case 125:
                    pos += 15;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Moves row references down by {@code count} after rows were inserted at bounds.firstRow.
     */
    static void insertRows(RangeBounds bounds, int count, CodeContext context, boolean moving,
            byte[] tokens, int pos, int end) {
        // A count of 0 returns at once. Rows at or past bounds.firstRow move down by count for
        // single references whose column lies in bounds.firstCol..bounds.lastCol. Areas move only
        // when their whole column span lies inside those columns, and then each end at or past
        // bounds.firstRow moves on its own. Code-1 tokens and the context sheet's 3D tokens move
        // whether or not moving is set; plain tokens need moving.
        if (count == 0) {
            return;
        }
        if (pos == -1) {
            pos = 4;
            end = ByteUtil.readInt(tokens, 0) + pos;
        }
        while (pos < end) {
            switch (tokens[pos]) {
                // Code-1 tokens use the same row and column test as plain references.
                case 1: {
                    int row = ByteUtil.readInt(tokens, pos + 1);
                    int col = CellRefCodec.readColumn(tokens, pos + 5);
                    if (row >= bounds.firstRow && col >= bounds.firstCol && col <= bounds.lastCol) {
                        CellRefCodec.writeRow(tokens, pos + 1, row + count, 0, false, false);
                    }
                    pos += 7;
                    continue;
                }
                case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    // Plain single references move only when moving is set.
                    if (moving) {
                        int row = ByteUtil.readInt(tokens, pos + 1);
                        int col = CellRefCodec.readColumn(tokens, pos + 5);
                        if (row >= bounds.firstRow && col >= bounds.firstCol && col <= bounds.lastCol) {
                            CellRefCodec.writeRow(tokens, pos + 1, row + count, 0, false, false);
                        }
                    }
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    if (moving) {
                        int col1 = CellRefCodec.readColumn(tokens, pos + 9);
                        int col2 = CellRefCodec.readColumn(tokens, pos + 11);
                        // Example: bounds from row 5 over columns 0..3 with count 2: an area at
                        // rows 3..6 in columns 1..2 becomes 3..8, while an area in columns 2..5 is
                        // left alone.
                        if (bounds.firstCol <= col1 && bounds.lastCol >= col2) {
                            int row1 = ByteUtil.readInt(tokens, pos + 1);
                            if (row1 >= bounds.firstRow) {
                                CellRefCodec.writeRow(tokens, pos + 1, row1 + count, 0, false, false);
                            }
                            int row2 = ByteUtil.readInt(tokens, pos + 5);
                            if (row2 >= bounds.firstRow) {
                                CellRefCodec.writeRow(tokens, pos + 5, row2 + count, 0, false, false);
                            }
                        }
                    }
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 44: case 74: case 76: case 106: case 108:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                case 58: case 90: case 122: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    // 3D single references are moved only when they are on the context sheet.
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 9;
                        continue;
                    }
                    int row = ByteUtil.readInt(tokens, pos + 3);
                    int col = CellRefCodec.readColumn(tokens, pos + 7);
                    if (row >= bounds.firstRow && col >= bounds.firstCol && col <= bounds.lastCol) {
                        CellRefCodec.writeRow(tokens, pos + 3, row + count, 0, false, false);
                    }
                    pos += 9;
                    continue;
                }
                case 59: case 91: case 123: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 15;
                        continue;
                    }
                    int col1 = CellRefCodec.readColumn(tokens, pos + 11);
                    int col2 = CellRefCodec.readColumn(tokens, pos + 13);
                    // 3D areas move only when their column span lies inside the bounds columns;
                    // each end at or past bounds.firstRow moves.
                    if (bounds.firstCol <= col1 && bounds.lastCol >= col2) {
                        int row1 = ByteUtil.readInt(tokens, pos + 3);
                        if (row1 >= bounds.firstRow) {
                            CellRefCodec.writeRow(tokens, pos + 3, row1 + count, 0, false, false);
                        }
                        int row2 = ByteUtil.readInt(tokens, pos + 7);
                        if (row2 >= bounds.firstRow) {
                            CellRefCodec.writeRow(tokens, pos + 7, row2 + count, 0, false, false);
                        }
                    }
                    pos += 15;
                    continue;
                }
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Updates row references after the rows of {@code bounds} were deleted.
     */
    static void deleteRows(RangeBounds bounds, int count, CodeContext context, boolean moving,
            byte[] tokens, int pos, int end) {
        // After rows bounds.firstRow..bounds.lastRow (count of them) were removed within columns
        // bounds.firstCol..bounds.lastCol, single references below the block move up by count and
        // those inside it change code; areas are reshaped by clipForRowDeletion. Plain tokens need
        // moving; 3D tokens on the context sheet are processed regardless. A count of 0 returns at
        // once.
        if (count == 0) {
            return;
        }
        if (pos == -1) {
            pos = 4;
            end = ByteUtil.readInt(tokens, 0) + pos;
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    if (moving) {
                        int row = ByteUtil.readInt(tokens, pos + 1);
                        int col = CellRefCodec.readColumn(tokens, pos + 5);
                        if (col >= bounds.firstCol && col <= bounds.lastCol) {
                            // Example: block rows 4..6 with count 3: row 9 becomes 6, row 5 turns
                            // 36 into 42, and row 2 is kept.
                            if (row > bounds.lastRow) {
                                CellRefCodec.writeRow(tokens, pos + 1, row - count, 0, false, false);
                            } else if (row >= bounds.firstRow) {
                                tokens[pos] = (byte) ((tokens[pos] & 0xff) + 6);
                            }
                        }
                    }
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    if (moving) {
                        int firstRow = ByteUtil.readInt(tokens, pos + 1);
                        int firstCol = CellRefCodec.readColumn(tokens, pos + 9);
                        int lastRow = ByteUtil.readInt(tokens, pos + 5);
                        int lastCol = CellRefCodec.readColumn(tokens, pos + 11);
                        boolean[] changed = {false};
                        boolean[] removed = {false};
                        // changed and removed are one-element arrays used as out-parameters;
                        // result is read only when changed is set.
                        RangeBounds result = clipForRowDeletion(bounds, count, firstRow, firstCol, lastRow, lastCol,
                                changed, removed);
                        boolean isChanged = changed[0];
                        if (removed[0]) {
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) + 6);
                        } else if (isChanged) {
                            if (result.firstRow != firstRow) {
                                CellRefCodec.writeRow(tokens, pos + 1, result.firstRow, 0, false, false);
                            }
                            if (result.lastRow != lastRow) {
                                CellRefCodec.writeRow(tokens, pos + 5, result.lastRow, 0, false, false);
                            }
                            // Columns are rewritten on every change, rows only where they differ
                            // from the old values.
                            CellRefCodec.writeColumn(tokens, pos + 9, result.firstCol, 0, false, false);
                            CellRefCodec.writeColumn(tokens, pos + 11, result.lastCol, 0, false, false);
                        }
                    }
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 44: case 74: case 76: case 106: case 108:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                case 58: case 90: case 122: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 9;
                        continue;
                    }
                    int row = ByteUtil.readInt(tokens, pos + 3);
                    int col = CellRefCodec.readColumn(tokens, pos + 7);
                    // 3D single references on the context sheet follow the plain rule, except that
                    // marking adds 2 (58 to 60, 90 to 92, 122 to 124).
                    if (col >= bounds.firstCol && col <= bounds.lastCol) {
                        if (row > bounds.lastRow) {
                            CellRefCodec.writeRow(tokens, pos + 3, row - count, 0, false, false);
                        } else if (row >= bounds.firstRow) {
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) + 2);
                        }
                    }
                    pos += 9;
                    continue;
                }
                case 59: case 91: case 123: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 15;
                        continue;
                    }
                    int firstRow = ByteUtil.readInt(tokens, pos + 3);
                    int firstCol = CellRefCodec.readColumn(tokens, pos + 11);
                    int lastRow = ByteUtil.readInt(tokens, pos + 7);
                    int lastCol = CellRefCodec.readColumn(tokens, pos + 13);
                    boolean[] changed = {false};
                    boolean[] removed = {false};
                    // Same clip as the plain area, on the 3D field positions: rows at +3 and +7,
                    // columns at +11 and +13.
                    RangeBounds result = clipForRowDeletion(bounds, count, firstRow, firstCol, lastRow, lastCol,
                            changed, removed);
                    boolean isChanged = changed[0];
                    if (removed[0]) {
                        // This 3D area path adds 2, like the single 3D cell path.
                        tokens[pos] = (byte) ((tokens[pos] & 0xff) + 2);
                    } else if (isChanged) {
                        if (result.firstRow != firstRow) {
                            CellRefCodec.writeRow(tokens, pos + 3, result.firstRow, 0, false, false);
                        }
                        if (result.lastRow != lastRow) {
                            CellRefCodec.writeRow(tokens, pos + 7, result.lastRow, 0, false, false);
                        }
                        CellRefCodec.writeColumn(tokens, pos + 11, result.firstCol, 0, false, false);
                        CellRefCodec.writeColumn(tokens, pos + 13, result.lastCol, 0, false, false);
                    }
                    pos += 15;
                    continue;
                }
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Moves column references right by {@code count} after columns were inserted at bounds.firstCol.
     */
    static void insertColumns(RangeBounds bounds, int count, CodeContext context, boolean moving,
            byte[] tokens, int pos, int end,
            int ignoredStartRow, int ignoredEndRow, int ignoredStartCol, int ignoredEndCol) {
        // Column counterpart of insertRows: columns at or past bounds.firstCol move right by count
        // for single references whose row lies in bounds.firstRow..bounds.lastRow. Plain areas
        // move when their first row lies in the bounds rows; 3D areas when their first row is at
        // or after bounds.firstRow and their last row at or before bounds.lastRow. Area columns
        // are capped at 16383.
        if (pos == -1) {
            pos = 4;
            end = ByteUtil.readInt(tokens, 0) + pos;
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    if (moving) {
                        int row = ByteUtil.readInt(tokens, pos + 1);
                        int col = CellRefCodec.readColumn(tokens, pos + 5);
                        // Example: bounds rows 0..10 from column 2 with count 3: a reference at
                        // row 4, column 2 becomes column 5, and one at row 12 is kept.
                        if (row >= bounds.firstRow && row <= bounds.lastRow && col >= bounds.firstCol) {
                            CellRefCodec.writeColumn(tokens, pos + 5, col + count, 0, false, false);
                        }
                    }
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    if (moving) {
                        int row = ByteUtil.readInt(tokens, pos + 1);
                        ByteUtil.readInt(tokens, pos + 5);
                        // Only the first row of a plain area is tested against the bounds rows,
                        // and each end at or past bounds.firstCol moves on its own.
                        if (bounds.firstRow <= row && bounds.lastRow >= row) {
                            int col1 = CellRefCodec.readColumn(tokens, pos + 9);
                            if (col1 >= bounds.firstCol) {
                                int newCol = col1 + count;
                                if (newCol > 16383) {
                                    newCol = 16383;
                                }
                                CellRefCodec.writeColumn(tokens, pos + 9, newCol, 0, false, false);
                            }
                            int col2 = CellRefCodec.readColumn(tokens, pos + 11);
                            if (col2 >= bounds.firstCol) {
                                int newCol = col2 + count;
                                if (newCol > 16383) {
                                    newCol = 16383;
                                }
                                CellRefCodec.writeColumn(tokens, pos + 11, newCol, 0, false, false);
                            }
                        }
                    }
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 44: case 74: case 76: case 106: case 108:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                case 58: case 90: case 122: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 9;
                        continue;
                    }
                    int row = ByteUtil.readInt(tokens, pos + 3);
                    int col = CellRefCodec.readColumn(tokens, pos + 7);
                    if (row >= bounds.firstRow && row <= bounds.lastRow && col >= bounds.firstCol) {
                        CellRefCodec.writeColumn(tokens, pos + 7, col + count, 0, false, false);
                    }
                    pos += 9;
                    continue;
                }
                case 59: case 91: case 123: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 15;
                        continue;
                    }
                    int row = ByteUtil.readInt(tokens, pos + 3);
                    int lastRow = ByteUtil.readShort(tokens, pos + 7) & 0xffff;
                    // 3D areas are tested on both rows, the last one read with readShort at +7.
                    if (bounds.firstRow <= row && bounds.lastRow >= lastRow) {
                        int col1 = CellRefCodec.readColumn(tokens, pos + 11);
                        if (col1 >= bounds.firstCol) {
                            int newCol = col1 + count;
                            if (newCol > 16383) {
                                newCol = 16383;
                            }
                            CellRefCodec.writeColumn(tokens, pos + 11, newCol, 0, false, false);
                        }
                        int col2 = CellRefCodec.readColumn(tokens, pos + 13);
                        if (col2 >= bounds.firstCol) {
                            int newCol = col2 + count;
                            if (newCol > 16383) {
                                newCol = 16383;
                            }
                            CellRefCodec.writeColumn(tokens, pos + 13, newCol, 0, false, false);
                        }
                    }
                    pos += 15;
                    continue;
                }
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Clips an area against deleted rows; {@code changed[0]} reports a new area,
     * {@code removed[0]} an area that vanished completely.
     */
    static RangeBounds clipForRowDeletion(RangeBounds bounds, int count, int firstRow, int firstCol,
            int lastRow, int lastCol, boolean[] changed, boolean[] removed) {
        // Both flags start false, and the returned bounds matter only when changed[0] is true. The
        // case split first compares columns, then where the deleted rows lie against the area's
        // rows.
        RangeBounds result = new RangeBounds();
        changed[0] = false;
        removed[0] = false;
        // The block lies wholly right of the area, so nothing changes.
        if (bounds.firstCol > lastCol) {
            return result;
        }
        // The deletion starts right of the area's first column. If it reaches the area's right
        // edge and covers all of its rows, the area keeps only its columns left of the block. This branch is reached from row
        // deletion, so the row span is kept as is.
        if (bounds.firstCol > firstCol) {
            if (bounds.lastCol >= lastCol && bounds.firstRow <= firstRow && bounds.lastRow >= lastRow) {
                changed[0] = true;
                result.firstRow = firstRow;
                result.lastRow = lastRow;
                result.firstCol = firstCol;
                result.lastCol = bounds.firstCol - 1;
                return result;
            }
        } else {
            // The block lies wholly left of the area, so nothing changes.
            if (bounds.lastCol < firstCol) {
                return result;
            }
            // The block covers the area's left columns but not its right ones; only a block that
            // also spans all of the area's rows trims it, keeping the columns right of the block.
            // Example: area columns 2..8 against block columns 0..4 become 5..8.
            if (bounds.lastCol < lastCol) {
                if (bounds.firstRow <= firstRow && bounds.lastRow >= lastRow) {
                    changed[0] = true;
                    result.firstRow = firstRow;
                    result.lastRow = lastRow;
                    result.firstCol = bounds.lastCol + 1;
                    result.lastCol = lastCol;
                    return result;
                }
            } else {
                // From here the block covers every column of the area. A block wholly above moves
                // the area up by count: rows 10..15 with count 3 become 7..12.
                if (bounds.lastRow < firstRow) {
                    changed[0] = true;
                    result.firstRow = firstRow - count;
                    result.lastRow = lastRow - count;
                    result.firstCol = firstCol;
                    result.lastCol = lastCol;
                    return result;
                }
                // A block ending inside the area: area 5..20 against block 3..8 with count 6 gives
                // 3..14, and against block 10..12 with count 3 gives 5..17.
                if (bounds.lastRow < lastRow) {
                    changed[0] = true;
                    if (bounds.firstRow <= firstRow) {
                        result.firstRow = bounds.lastRow + 1 - count;
                    } else {
                        result.firstRow = firstRow;
                    }
                    result.lastRow = lastRow - count;
                    result.firstCol = firstCol;
                    result.lastCol = lastCol;
                    return result;
                }
                // A block covering to or past the last row and starting at or above the first
                // removes the area.
                if (bounds.firstRow <= firstRow) {
                    removed[0] = true;
                    return result;
                }
                // A block starting inside the area and running past its end keeps the rows above
                // the block: 5..20 against 15..25 gives 5..14.
                if (bounds.firstRow <= lastRow) {
                    changed[0] = true;
                    result.firstRow = firstRow;
                    result.lastRow = bounds.firstRow - 1;
                    result.firstCol = firstCol;
                    result.lastCol = lastCol;
                    return result;
                }
            }
        }
        // Reached when the block starts below the area, or only partly covers its columns or rows;
        // the area is unchanged.
        return result;
    }

    /**
     * Clips an area against deleted columns; {@code changed[0]} reports a new area,
     * {@code removed[0]} an area that vanished completely.
     */
    static RangeBounds clipForColumnDeletion(RangeBounds bounds, int count, int firstRow, int firstCol,
            int lastRow, int lastCol, boolean[] changed, boolean[] removed) {
        // Mirror of clipForRowDeletion with rows and columns swapped. Both flags start false and
        // the returned bounds matter only when changed[0] is true.
        RangeBounds result = new RangeBounds();
        changed[0] = false;
        removed[0] = false;
        // The block lies wholly below the area, so nothing changes.
        if (bounds.firstRow > lastRow) {
            return result;
        }
        // A block starting below the area's first row that reaches its last row and spans all its
        // columns keeps the rows above it: rows 2..9 against block rows 6..12 become 2..5.
        if (bounds.firstRow > firstRow) {
            if (bounds.lastRow >= lastRow && bounds.firstCol <= firstCol && bounds.lastCol >= lastCol) {
                changed[0] = true;
                result.firstRow = firstRow;
                result.lastRow = bounds.firstRow - 1;
                result.firstCol = firstCol;
                result.lastCol = lastCol;
                return result;
            }
        } else {
            // The block lies wholly above the area, so nothing changes.
            if (bounds.lastRow < firstRow) {
                return result;
            }
            // A block starting at or above the area and ending inside it, spanning all columns,
            // keeps the rows below it: rows 2..9 against block rows 0..4 become 5..9.
            if (bounds.lastRow < lastRow) {
                if (bounds.firstCol <= firstCol && bounds.lastCol >= lastCol) {
                    changed[0] = true;
                    result.firstRow = bounds.lastRow + 1;
                    result.lastRow = lastRow;
                    result.firstCol = firstCol;
                    result.lastCol = lastCol;
                    return result;
                }
            } else {
                // From here the block covers every row of the area. A block wholly left moves the
                // area left by count: columns 10..12 with count 2 become 8..10.
                if (bounds.lastCol < firstCol) {
                    changed[0] = true;
                    result.firstRow = firstRow;
                    result.lastRow = lastRow;
                    result.firstCol = firstCol - count;
                    result.lastCol = lastCol - count;
                    return result;
                }
                // A block ending inside the columns: area 5..20 against block 3..8 with count 6
                // gives 3..14, and against block 10..12 with count 3 gives 5..17.
                if (bounds.lastCol < lastCol) {
                    changed[0] = true;
                    result.firstRow = firstRow;
                    result.lastRow = lastRow;
                    if (bounds.firstCol <= firstCol) {
                        result.firstCol = bounds.lastCol + 1 - count;
                    } else {
                        result.firstCol = firstCol;
                    }
                    result.lastCol = lastCol - count;
                    return result;
                }
                // A block covering to or past the last column and starting at or before the first
                // removes the area.
                if (bounds.firstCol <= firstCol) {
                    removed[0] = true;
                    return result;
                }
                // A block starting inside the columns and running past their end keeps the columns
                // left of it: 5..20 against 15..25 gives 5..14.
                if (bounds.firstCol <= lastCol) {
                    changed[0] = true;
                    result.firstRow = firstRow;
                    result.lastRow = lastRow;
                    result.firstCol = firstCol;
                    result.lastCol = bounds.firstCol - 1;
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Updates column references after the columns of {@code bounds} were deleted.
     */
    static void deleteColumns(RangeBounds bounds, int count, CodeContext context, boolean moving,
            byte[] tokens, int pos, int end) {
        // Column counterpart of deleteRows for references whose row lies in
        // bounds.firstRow..bounds.lastRow: single references right of the block move left by
        // count, those inside it change code, and areas are reshaped by clipForColumnDeletion.
        // Plain tokens need moving; 3D tokens on the context sheet are processed regardless.
        if (pos == -1) {
            pos = 4;
            end = ByteUtil.readInt(tokens, 0) + pos;
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    if (moving) {
                        int row = ByteUtil.readInt(tokens, pos + 1);
                        int col = CellRefCodec.readColumn(tokens, pos + 5);
                        if (row >= bounds.firstRow && row <= bounds.lastRow) {
                            // Example: block columns 2..3 with count 2: column 7 becomes 5 and
                            // column 3 turns 36 into 42.
                            if (col > bounds.lastCol) {
                                CellRefCodec.writeColumn(tokens, pos + 5, col - count, 0, false, false);
                            } else if (col >= bounds.firstCol) {
                                tokens[pos] = (byte) ((tokens[pos] & 0xff) + 6);
                            }
                        }
                    }
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    if (moving) {
                        int firstRow = ByteUtil.readInt(tokens, pos + 1);
                        int firstCol = CellRefCodec.readColumn(tokens, pos + 9);
                        int lastRow = ByteUtil.readInt(tokens, pos + 5);
                        int lastCol = CellRefCodec.readColumn(tokens, pos + 11);
                        boolean[] changed = {false};
                        boolean[] removed = {false};
                        // The clip result is written back exactly as in deleteRows: changed rows
                        // only where they differ, columns on every change.
                        RangeBounds result = clipForColumnDeletion(bounds, count, firstRow, firstCol, lastRow,
                                lastCol, changed, removed);
                        boolean isChanged = changed[0];
                        if (removed[0]) {
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) + 6);
                        } else if (isChanged) {
                            if (firstRow != result.firstRow) {
                                CellRefCodec.writeRow(tokens, pos + 1, result.firstRow, 0, false, false);
                            }
                            if (lastRow != result.lastRow) {
                                CellRefCodec.writeRow(tokens, pos + 5, result.lastRow, 0, false, false);
                            }
                            CellRefCodec.writeColumn(tokens, pos + 9, result.firstCol, 0, false, false);
                            CellRefCodec.writeColumn(tokens, pos + 11, result.lastCol, 0, false, false);
                        }
                    }
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 44: case 74: case 76: case 106: case 108:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                case 58: case 90: case 122: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 9;
                        continue;
                    }
                    int row = ByteUtil.readInt(tokens, pos + 3);
                    int col = CellRefCodec.readColumn(tokens, pos + 7);
                    // 3D single references on the context sheet follow the plain rule, with
                    // marking adding 2 (58 to 60).
                    if (row >= bounds.firstRow && row <= bounds.lastRow && col >= bounds.firstCol) {
                        if (col > bounds.lastCol) {
                            CellRefCodec.writeColumn(tokens, pos + 7, col - count, 0, false, false);
                        } else if (col >= bounds.firstCol) {
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) + 2);
                        }
                    }
                    pos += 9;
                    continue;
                }
                case 59: case 91: case 123: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 15;
                        continue;
                    }
                    int firstRow = ByteUtil.readInt(tokens, pos + 3);
                    int firstCol = CellRefCodec.readColumn(tokens, pos + 11);
                    int lastRow = ByteUtil.readInt(tokens, pos + 7);
                    int lastCol = CellRefCodec.readColumn(tokens, pos + 13);
                    boolean[] changed = {false};
                    boolean[] removed = {false};
                    // Same column clip for 3D areas, on the fields at +3/+7 (rows) and +11/+13
                    // (columns).
                    RangeBounds result = clipForColumnDeletion(bounds, count, firstRow, firstCol, lastRow, lastCol,
                            changed, removed);
                    boolean isChanged = changed[0];
                    if (removed[0]) {
                        tokens[pos] = (byte) ((tokens[pos] & 0xff) + 2);
                    } else if (isChanged) {
                        if (firstRow != result.firstRow) {
                            CellRefCodec.writeRow(tokens, pos + 3, result.firstRow, 0, false, false);
                        }
                        if (lastRow != result.lastRow) {
                            CellRefCodec.writeRow(tokens, pos + 7, result.lastRow, 0, false, false);
                        }
                        CellRefCodec.writeColumn(tokens, pos + 11, result.firstCol, 0, false, false);
                        CellRefCodec.writeColumn(tokens, pos + 13, result.lastCol, 0, false, false);
                    }
                    pos += 15;
                    continue;
                }
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Rewrites references into {@code source} to point at the block moved to
     * (destRow, destCol); references into the overwritten target become invalid.
     */
    static void moveRange(RangeBounds source, int destRow, int destCol, CodeContext context, boolean moving,
            byte[] tokens, int pos, int end) {
        // Rewrites references for a block moved from source to the block whose top-left is
        // (destRow, destCol). A single reference inside source is translated by the block's
        // offset, and one inside the destination but not in source changes code, since that
        // content is overwritten. An area moves only when it lies wholly in source and changes
        // code only when it lies wholly in the destination; partly overlapping areas keep their
        // bytes. Plain tokens need moving, while 3D tokens on the context sheet are processed
        // regardless.
        if (pos == -1) {
            pos = 4;
            end = ByteUtil.readInt(tokens, 0) + pos;
        }
        // Example: source rows 2..4, column 1 moved to (10, 3) gives a destination of rows 10..12,
        // column 3; a reference to (3, 1) becomes (11, 3) and a reference to (11, 3) turns 36 into
        // 42.
        int destLastRow = destRow + source.lastRow - source.firstRow;
        int destLastCol = destCol + source.lastCol - source.firstCol;
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    if (moving) {
                        int row = ByteUtil.readInt(tokens, pos + 1);
                        int col = CellRefCodec.readColumn(tokens, pos + 5);
                        // The source test comes first, so a reference inside both source and
                        // destination is translated rather than marked.
                        if (row >= source.firstRow && row <= source.lastRow
                                && col >= source.firstCol && col <= source.lastCol) {
                            int newRow = destRow + row - source.firstRow;
                            int newCol = destCol + col - source.firstCol;
                            CellRefCodec.writeRow(tokens, pos + 1, newRow, 0, false, false);
                            CellRefCodec.writeColumn(tokens, pos + 5, newCol, 0, false, false);
                        } else if (row >= destRow && row <= destLastRow && col >= destCol && col <= destLastCol) {
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) + 6);
                        }
                    }
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    if (moving) {
                        int row1 = ByteUtil.readInt(tokens, pos + 1);
                        int col1 = CellRefCodec.readColumn(tokens, pos + 9);
                        int row2 = ByteUtil.readInt(tokens, pos + 5);
                        int col2 = CellRefCodec.readColumn(tokens, pos + 11);
                        // An area is translated only when both corners lie in source; both corners
                        // shift by the same row and column offset.
                        if (row1 >= source.firstRow && row2 <= source.lastRow
                                && col1 >= source.firstCol && col2 <= source.lastCol) {
                            int newRow1 = destRow + row1 - source.firstRow;
                            int newCol1 = destCol + col1 - source.firstCol;
                            CellRefCodec.writeRow(tokens, pos + 1, newRow1, 0, false, false);
                            CellRefCodec.writeColumn(tokens, pos + 9, newCol1, 0, false, false);
                            int newRow2 = destRow + row2 - source.firstRow;
                            int newCol2 = destCol + col2 - source.firstCol;
                            CellRefCodec.writeRow(tokens, pos + 5, newRow2, 0, false, false);
                            CellRefCodec.writeColumn(tokens, pos + 11, newCol2, 0, false, false);
                        } else if (row1 >= destRow && row2 <= destLastRow && col1 >= destCol && col2 <= destLastCol) {
                            tokens[pos] = (byte) ((tokens[pos] & 0xff) + 6);
                        }
                    }
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 44: case 74: case 76: case 106: case 108:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                // 3D tokens on other sheets are stepped over, since the move happens on the
                // context sheet.
                case 58: case 90: case 122: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 9;
                        continue;
                    }
                    int row = ByteUtil.readInt(tokens, pos + 3);
                    int col = CellRefCodec.readColumn(tokens, pos + 7);
                    if (row >= source.firstRow && row <= source.lastRow
                            && col >= source.firstCol && col <= source.lastCol) {
                        int newRow = destRow + row - source.firstRow;
                        int newCol = destCol + col - source.firstCol;
                        CellRefCodec.writeRow(tokens, pos + 3, newRow, 0, false, false);
                        CellRefCodec.writeColumn(tokens, pos + 7, newCol, 0, false, false);
                    } else if (row >= destRow && row <= destLastRow && col >= destCol && col <= destLastCol) {
                        // Marking a 3D single reference adds 2, keeping its 9-byte length.
                        tokens[pos] = (byte) ((tokens[pos] & 0xff) + 2);
                    }
                    pos += 9;
                    continue;
                }
                case 59: case 91: case 123: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 15;
                        continue;
                    }
                    int row1 = ByteUtil.readInt(tokens, pos + 3);
                    int col1 = CellRefCodec.readColumn(tokens, pos + 11);
                    int row2 = ByteUtil.readInt(tokens, pos + 7);
                    int col2 = CellRefCodec.readColumn(tokens, pos + 13);
                    if (row1 >= source.firstRow && row2 <= source.lastRow
                            && col1 >= source.firstCol && col2 <= source.lastCol) {
                        int newRow1 = destRow + row1 - source.firstRow;
                        int newCol1 = destCol + col1 - source.firstCol;
                        CellRefCodec.writeRow(tokens, pos + 3, newRow1, 0, false, false);
                        CellRefCodec.writeColumn(tokens, pos + 11, newCol1, 0, false, false);
                        int newRow2 = destRow + row2 - source.firstRow;
                        int newCol2 = destCol + col2 - source.firstCol;
                        CellRefCodec.writeRow(tokens, pos + 7, newRow2, 0, false, false);
                        CellRefCodec.writeColumn(tokens, pos + 13, newCol2, 0, false, false);
                    } else if (row1 >= destRow && row2 <= destLastRow && col1 >= destCol && col2 <= destLastCol) {
                        tokens[pos] = (byte) ((tokens[pos] & 0xff) + 2);
                    }
                    pos += 15;
                    continue;
                }
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Returns true if the tokens contain a relative-offset reference (ref or area).
     */
    static boolean hasRelativeReference(byte[] tokens, int pos, int end) {
        // Returns true at the first 44 or 45 family token and false at the end of the body or at
        // an unlisted code, so tokens after such a code are not examined.
        if (pos == -1) {
            pos = 4;
            end = ByteUtil.readInt(tokens, 0) + pos;
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    pos += 7;
                    continue;
                case 37: case 43: case 69: case 75: case 101: case 107:
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                // Any relative-offset token answers at once, without reading its flags.
                case 44: case 45: case 76: case 77: case 108: case 109:
                    return true;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                case 58: case 90: case 122:
                    pos += 9;
                    continue;
                case 59: case 91: case 123:
                    pos += 15;
                    continue;
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                // An unlisted code returns false even if relative tokens follow it.
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Extends areas whose last row (or last column) equals the given edge by {@code amount}.
     */
    static void extendRangeEdges(CodeContext context, boolean moving, int edgeRow, int edgeCol,
            boolean byRow, int amount, int pos, int end, byte[] tokens) {
        // Grows areas whose last row equals edgeRow (byRow true) or whose last column equals
        // edgeCol (byRow false) by amount, keeping their first corner. Plain areas need moving, 3D
        // areas count only on the context sheet, and single references and relative-offset areas
        // are left alone. Example: an area ending at row 9 with edgeRow 9 and amount 3 ends at row
        // 12.
        if (pos == -1) {
            pos = 4;
            end = pos + ByteUtil.readInt(tokens, 0);
        }
        while (pos < end) {
            switch (tokens[pos]) {
                case 1: case 2:
                    pos += 7;
                    continue;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13: case 14: case 15: case 16:
                case 17: case 18: case 19: case 20: case 21: case 22:
                    pos++;
                    continue;
                case 23:
                    pos += (ByteUtil.readShort(tokens, pos + 1) & 0xffff) * 2 + 3;
                    continue;
                case 25:
                    switch (tokens[pos + 1]) {
                        case 4:
                            pos += (ByteUtil.readShort(tokens, pos + 2) & 0xffff) * 2 + 6;
                            continue;
                        case 1: case 2: case 8: case 16: case 32: case 64:
                        default:
                            pos += 4;
                            continue;
                    }
                case 28: case 29:
                    pos += 2;
                    continue;
                case 30: case 33: case 65: case 97:
                    pos += 3;
                    continue;
                case 31:
                    pos += 9;
                    continue;
                case 32: case 64: case 96:
                    pos += 15;
                    continue;
                case 34: case 66: case 98:
                    pos += 4;
                    continue;
                case 35: case 67: case 99:
                    pos += 5;
                    continue;
                case 36: case 68: case 100:
                    pos += 7;
                    continue;
                case 37: case 69: case 101:
                    if (moving) {
                        if (byRow) {
                            // The last row is read with readShort at +5 and compared to edgeRow;
                            // the column variant reads the last column at +11.
                            int lastRow = ByteUtil.readShort(tokens, pos + 5) & 0xffff;
                            if (lastRow == edgeRow) {
                                CellRefCodec.writeRow(tokens, pos + 5, lastRow + amount, 0, false, false);
                            }
                        } else {
                            int lastCol = CellRefCodec.readColumn(tokens, pos + 11);
                            if (lastCol == edgeCol) {
                                CellRefCodec.writeColumn(tokens, pos + 11, lastCol + amount, 0, false, false);
                            }
                        }
                    }
                    pos += 13;
                    continue;
                case 40: case 72: case 104:
                    pos += 7;
                    continue;
                case 41: case 73: case 105:
                    pos += 3;
                    continue;
                case 42: case 74: case 106:
                    pos += 7;
                    continue;
                case 43: case 75: case 107:
                    pos += 13;
                    continue;
                case 44: case 76: case 108:
                    pos += 7;
                    continue;
                case 45: case 77: case 109:
                    pos += 13;
                    continue;
                case 57: case 89: case 121:
                    pos += 7;
                    continue;
                case 58: case 90: case 122:
                    pos += 9;
                    continue;
                case 59: case 91: case 123: {
                    int externalIndex = ByteUtil.readShort(tokens, pos + 1) & 0xffff;
                    // 3D areas on other sheets are stepped over whatever their edges.
                    if (context.getWorkbook().getExternSheets().sheetOf(externalIndex) != context.getSheetIndex()) {
                        pos += 15;
                        continue;
                    }
                    if (byRow) {
                        int lastRow = ByteUtil.readShort(tokens, pos + 7) & 0xffff;
                        if (lastRow == edgeRow) {
                            CellRefCodec.writeRow(tokens, pos + 7, lastRow + amount, 0, false, false);
                        }
                    } else {
                        int lastCol = CellRefCodec.readColumn(tokens, pos + 13);
                        if (lastCol == edgeCol) {
                            CellRefCodec.writeColumn(tokens, pos + 13, lastCol + amount, 0, false, false);
                        }
                    }
                    pos += 15;
                    continue;
                }
                case 60: case 92: case 124:
                    pos += 9;
                    continue;
                case 61: case 93: case 125:
                    pos += 15;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Decode flags: returns true if row is relative (no $).
     */
    static boolean isRowRelative(byte flags) {
        // Masks the top bit 0x80 of the flag byte: flags 0xC0 are row-relative, 0x40 are not.
        return (flags & 0xFF & 0x80) != 0;
    }

    /**
     * Tests bit 0x40 of the same flag byte isRowRelative reads, so flags 0xC0 make both row and
     * column relative and 0x80 only the row.
     */
    static boolean isColRelative(byte flags) {
        return (flags & 0xFF & 0x40) != 0;
    }

    /**
     * Shifts a single index that is >= from; returns true if it falls below from.
     */
    static boolean clampIndex(int from, int delta, int[] val, int maxVal) {
        // Values below from are untouched and never reported. Example with from 10, delta -3: 9
        // stays 9, 15 becomes 12, and 11 becomes 8 and returns true with val left at 8; with delta
        // +5 and maxVal 16383, 16380 becomes 16383.
        if (val[0] >= from) {
            val[0] += delta;
            if (val[0] < from) return true;
            if (val[0] > maxVal) val[0] = maxVal;
        }
        return false;
    }

    /**
     * Adjust a (from, to) index pair; returns true if the range collapsed.
     */
    static boolean clampIndexPair(int from, int delta, int[] fromVal, int[] toVal, int maxVal) {
        // Each end shifts only if at or past from; a start pushed below from is pulled to from and
        // an end to from - 1, so an area lying wholly in the removed span ends with end below
        // start. Example with from 10, delta -3: 10..11 becomes 10..9 and returns true, while
        // 8..12 becomes 8..9 and returns false.
        if (fromVal[0] >= from) {
            fromVal[0] += delta;
            if (fromVal[0] < from) fromVal[0] = from;
            else if (fromVal[0] > maxVal) fromVal[0] = maxVal;
        }
        if (toVal[0] >= from) {
            toVal[0] += delta;
            if (toVal[0] < from) toVal[0] = from - 1;
            else if (toVal[0] > maxVal) toVal[0] = maxVal;
        }
        return toVal[0] < fromVal[0];
    }

    /**
     * Like clampIndexPair, but only shifts ends whose flags mark the row as relative.
     */
    static boolean clampIndexPairFlagged(int from, int delta,
            int[] fromVal, byte fromFlags,
            int[] toVal, byte toFlags, int maxVal) {
        // Same as clampIndexPair, but an end whose flag byte lacks bit 0x80 keeps its value.
        // Example with from 10, delta -5, an absolute start of 12 and a relative end of 14: the
        // start stays 12, the end becomes 9, and 9 below 12 reports a collapse.
        if (isRowRelative(fromFlags) && fromVal[0] >= from) {
            fromVal[0] += delta;
            if (fromVal[0] < from) fromVal[0] = from;
            else if (fromVal[0] > maxVal) fromVal[0] = maxVal;
        }
        if (isRowRelative(toFlags) && toVal[0] >= from) {
            toVal[0] += delta;
            if (toVal[0] < from) toVal[0] = from - 1;
            else if (toVal[0] > maxVal) toVal[0] = maxVal;
        }
        // Return true if range collapsed
        return toVal[0] < fromVal[0];
    }
}
