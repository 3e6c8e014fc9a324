/*
 * Builds, checks and walks length-prefixed formula token streams held in byte arrays. encodeValue
 * and decodeValue convert between Java values and single constant tokens, and isWellFormed applies
 * the same size tests as decodeValue without decoding. The three walkers share one sizing scheme:
 * each reads the tag byte at p, advances p by that token's size, and stops at end or at the first
 * tag it does not handle. With start=-1 the stream begins after a 2-byte length word, and end is
 * derived from that word. applyCellValues copies the cell values named by 3-D references from one
 * workbook into an ExternalLinkBook. relinkReferences first calls countReferences to size its
 * output, then rewrites each 14-byte named-range token as an 11-byte area token.
 */
package com.priredex.export.birt.xlsx.obfuscated;

// ── BytecodeRewriter ──────────────────────────────────────────────────────────
// Helpers for formula token streams: constant values, scanning of references
// and rewriting of named-range references.
class BytecodeRewriter {

    // Serialise a value into a constant token that starts with a 2-byte length word.
    // NUMBER: length(9) + tag(0x1F) + 8-byte double = 11 bytes.
    // STRING: length + tag(0x17) + charLen + flag(0x01) + two bytes per char.
    // Returns null for any other type.
    static byte[] encodeValue(Object value) {
        // out stays null when no case matches, which is how unsupported types yield null. A null
        // value throws NullPointerException at getClass.
        byte[] out = null;
        // Each case casts value to the class it handles (Short, Integer, Double, NumberValue,
        // String). The code returned by TypeCodes.codeOf must therefore agree with the value's
        // class, or the cast throws ClassCastException.
        switch (TypeCodes.codeOf(value.getClass())) {
            case 7: {
                short v = (Short) value;
                // Every numeric case builds the same 11-byte layout: index 0 holds 9, index 1
                // stays 0 from allocation, index 2 holds tag 31 and indexes 3 to 10 hold the
                // double. Example: Integer 5 gives 9, 0, 31 followed by the eight bytes of 5.0.
                out = new byte[11];
                out[0] = 9;
                out[2] = 31;
                // Short and Integer are widened to double so all numeric types share the 8-byte
                // form, which is why decodeValue returns a Double for any of them.
                System.arraycopy(ByteUtil.doubleBytes((double) v), 0, out, 3, 8);
                break;
            }
            case 9: {
                int v = ((Integer) value).intValue();
                out = new byte[11];
                out[0] = 9;
                out[2] = 31;
                System.arraycopy(ByteUtil.doubleBytes((double) v), 0, out, 3, 8);
                break;
            }
            case 14: {
                double v = ((Double) value).doubleValue();
                out = new byte[11];
                out[0] = 9;
                out[2] = 31;
                System.arraycopy(ByteUtil.doubleBytes(v), 0, out, 3, 8);
                break;
            }
            case 16: {
                NumberValue nv = (NumberValue) value;
                out = new byte[11];
                out[0] = 9;
                out[2] = 31;
                // A NumberValue is first turned into a double by CellAddress.toNumber with false,
                // and only that double is stored.
                System.arraycopy(ByteUtil.doubleBytes(CellAddress.toNumber(nv, false)), 0, out, 3, 8);
                break;
            }
            case 18: {
                String v = (String) value;
                // The size is 5 header bytes plus two per char, and the length word excludes
                // itself. Example: "ab" gives outLen 9, length word 7, tag 23, count 2, flag 1,
                // then four char bytes.
                int outLen = 5 + v.length() * 2;
                out = new byte[outLen];
                System.arraycopy(ByteUtil.shortBytes(outLen - 2), 0, out, 0, 2);
                out[2] = 23;
                out[3] = (byte) v.length();
                // Flag 1 marks two bytes per char, the form that decodeValue and the walkers read
                // back as wide.
                out[4] = 1;
                System.arraycopy(StringCodec.wide().encode(v), 0, out, 5, v.length() * 2);
                break;
            }
        }
        return out;
    }

    // Inverse of encodeValue: decode a constant token to a value.
    // Returns null for unrecognised types or malformed bytes.
    // Pass start=-1 to read the 2-byte length word first.
    static Object decodeValue(byte[] bs, int start) {
        // Without a length word, end is the array length, so the whole array must be exactly the
        // token. With start=-1, end is the word's value, the token size excluding the word. Either
        // way end is compared with the token sizes below.
        int end = bs.length;
        if (start == -1) {
            start = 2;
            end = (ByteUtil.readUnsignedShort(bs, 0) & 0xFFFF);
        }
        int tag = bs[start];
        switch (tag) {
            default:
                return null;
            case 31:
                // 9 is the tag byte plus the 8-byte double.
                if (end == 9) {
                    return Double.valueOf(ByteUtil.readDouble(bs, start + 1));
                }
                return null;
            case 30:
                // 3 is the tag byte plus an unsigned 16-bit integer, which is returned as an
                // Integer.
                if (end == 3) {
                    return Integer.valueOf(ByteUtil.readUnsignedShort(bs, start + 1) & 0xFFFF);
                }
                return null;
            case 23: {
                // i is the char count read unsigned, and byte start+2 is the flag, where 0 means
                // one byte per char. Example: decoding encodeValue's "ab" with start=-1 gives end
                // 7, i 2 and flag 1. Since 2*2+3 equals 7, four bytes from index 5 are decoded.
                int i = bs[start + 1] & 0xFF;
                boolean compact = bs[start + 2] == 0;
                if (compact) {
                    if (i + 3 == end)
                        return StringCodec.compact().decode(bs, start + 3, i);
                } else if (i * 2 + 3 == end) {
                    return StringCodec.wide().decode(bs, start + 3, i * 2);
                }
                return null;
            }
        }
    }

    // Returns true if bs holds a complete, structurally valid constant token.
    // Pass start=-1 to read the 2-byte length word first.
    static boolean isWellFormed(byte[] bs, int start) {
        // The tag and size tests match decodeValue's case by case, but nothing is decoded.
        int end = bs.length;
        if (start == -1) {
            start = 2;
            end = (ByteUtil.readUnsignedShort(bs, 0) & 0xFFFF);
        }
        int tag = bs[start];
        switch (tag) {
            default:
                return false;
            case 31:
                return end == 9;
            case 30:
                return end == 3;
            case 23: {
                int i = bs[start + 1] & 0xFF;
                boolean compact = bs[start + 2] == 0;
                if (compact) {
                    return i + 3 == end;
                }
                // Wide strings need 3 bytes plus two per char, so a count of 4 requires end 11.
                return i * 2 + 3 == end;
            }
        }
    }

    // Walk the tokens of bs; for every 3-D cell or area reference into sheetIndex of source,
    // copy the values of the referenced cells of obfuscated into book.
    // All other tokens are skipped by their size; an unknown token ends the walk.
    // Pass start=-1 to read the 2-byte length word first.
    static void applyCellValues(byte[] bs, int start, int end, Workbook source, Workbook obfuscated, int sheetIndex, ExternalLinkBook book, boolean directSheetIndex) {
        // p is the read cursor. When start is given, the caller's end is used as is. With
        // start=-1, end becomes 2 plus the length word, an absolute index into bs.
        int p = start;
        if (p == -1) {
            p = 2;
            end = p + (ByteUtil.readUnsignedShort(bs, 0) & 0xFFFF);
        }
        // Each case advances p past exactly one token, so a size that disagrees with the real
        // token misaligns every later tag. The walk ends at end, or returns at an unknown tag.
        while (p < end) {
            int tag = bs[p];
            switch (tag) {
                case 0x3A:
                case 0x5A:
                case 0x7A:
                    // 3-D cell reference
                    {
                        int sidx;
                        int row;
                        int col;
                        // With directSheetIndex the sheet index is taken straight from the token,
                        // with no test against sheetIndex or sheetCount. Otherwise it is resolved
                        // through source's external references.
                        if (directSheetIndex) {
                            // sheetIndex(u16) + unused(u16) + row(u16) + col(u8), 9 bytes in all
                            sidx = ByteUtil.readUnsignedShort(bs, p + 1) & 0xFFFF;
                            row = ByteUtil.readUnsignedShort(bs, p + 5) & 0xFFFF;
                            col = bs[p + 7] & 0xFF;
                        } else {
                            // externalSheetIndex(u16) + row(u16) + col(u8), 7 bytes in all
                            int ei = ByteUtil.readUnsignedShort(bs, p + 1) & 0xFFFF;
                            // Tokens pointing at other sheets are skipped by their 7-byte size.
                            // This break leaves only the switch, so the while loop goes on with
                            // the next token.
                            if (source.getExternalRefs().getRefSheetId(ei) != sheetIndex) {
                                p += 7;
                                break;
                            }
                            sidx = source.getExternalRefs().getRefSheetIndex(ei);
                            // The resolved index must lie in [0, sheetCount) of the workbook whose
                            // cells are read, or the token is skipped.
                            if (sidx < 0 || sidx >= obfuscated.sheetCount()) {
                                p += 7;
                                break;
                            }
                            row = ByteUtil.readUnsignedShort(bs, p + 3) & 0xFFFF;
                            col = bs[p + 5] & 0xFF;
                        }
                        // The cell is read at the same row and column in that workbook and written
                        // to the same sheet index, row and column in book. Empty cells write
                        // nothing.
                        MethodContext mc = obfuscated.getSheet(sidx).getContext();
                        Cell cell = mc.getCell(row, col);
                        if (cell != null)
                            book.getSheet(sidx).setValue(row, col, cell.getValue());
                        // p advances only after the copy, by the size of the layout in use, 9 or 7
                        // bytes.
                        if (directSheetIndex) {
                            p += 9;
                        } else {
                            p += 7;
                        }
                        break;
                    }
                case 0x3B:
                case 0x5B:
                case 0x7B:
                    // 3-D area reference
                    {
                        int sidx;
                        int row1;
                        int row2;
                        int col1;
                        int col2;
                        if (directSheetIndex) {
                            // sheetIndex(u16) + unused(u16) + row1(u16) + row2(u16) + col1 + col2, 13 bytes in all
                            sidx = ByteUtil.readUnsignedShort(bs, p + 1) & 0xFFFF;
                            row1 = ByteUtil.readUnsignedShort(bs, p + 5) & 0xFFFF;
                            row2 = ByteUtil.readUnsignedShort(bs, p + 7) & 0xFFFF;
                            col1 = bs[p + 9] & 0xFF;
                            col2 = bs[p + 11] & 0xFF;
                        } else {
                            // externalSheetIndex(u16) + row1(u16) + row2(u16) + col1 + col2, 11 bytes in all
                            int ei = ByteUtil.readUnsignedShort(bs, p + 1) & 0xFFFF;
                            // Same skip rule as for the cell reference, using the 11-byte size of
                            // this layout.
                            if (source.getExternalRefs().getRefSheetId(ei) != sheetIndex) {
                                p += 11;
                                break;
                            }
                            sidx = source.getExternalRefs().getRefSheetIndex(ei);
                            if (sidx < 0 || sidx >= obfuscated.sheetCount()) {
                                p += 11;
                                break;
                            }
                            row1 = ByteUtil.readUnsignedShort(bs, p + 3) & 0xFFFF;
                            row2 = ByteUtil.readUnsignedShort(bs, p + 5) & 0xFFFF;
                            col1 = bs[p + 7] & 0xFF;
                            col2 = bs[p + 9] & 0xFF;
                        }
                        MethodContext mc = obfuscated.getSheet(sidx).getContext();
                        // Both bounds are inclusive, and rows absent from the context are skipped
                        // whole. Example: rows 2 to 4 with columns 1 to 3 visit up to nine cells.
                        for (int r = row1; r <= row2; r++) {
                            RowData rd = mc.getRow(r);
                            if (rd == null) continue;
                            for (int c = col1; c <= col2; c++) {
                                Cell cell = rd.getCell(c);
                                if (cell != null)
                                    book.getSheet(sidx).setValue(r, c, cell.getValue());
                            }
                        }
                        if (directSheetIndex) {
                            p += 13;
                        } else {
                            p += 11;
                        }
                        break;
                    }
                case 0x3C:
                case 0x5C:
                case 0x7C:
                    // These tags take the same sizes as the cell reference family in each layout,
                    // but are only skipped.
                    if (directSheetIndex) {
                        p += 9;
                    } else {
                        p += 7;
                    }
                    break;
                case 0x3D:
                case 0x5D:
                case 0x7D:
                    // These take the same sizes as the area reference family in each layout, and
                    // are only skipped.
                    if (directSheetIndex) {
                        p += 13;
                    } else {
                        p += 11;
                    }
                    break;
                case 0x01:
                case 0x02:
                    // Tags 0x01 and 0x02 occupy 5 bytes.
                    p += 5;
                    break;
                case 0x1C:
                case 0x1D:
                    p += 2;
                    break;
                case 0x1E:
                case 0x21:
                case 0x41:
                case 0x61:
                    p += 3;
                    break;
                case 0x1F:
                case 0x25:
                case 0x2B:
                case 0x2D:
                case 0x45:
                case 0x4B:
                case 0x4D:
                case 0x65:
                case 0x6B:
                case 0x6D:
                    p += 9;
                    break;
                case 0x20:
                case 0x40:
                case 0x60:
                    p += 8;
                    break;
                case 0x22:
                case 0x42:
                case 0x62:
                    p += 4;
                    break;
                case 0x23:
                case 0x43:
                case 0x63:
                    p += 5;
                    break;
                case 0x24:
                case 0x44:
                case 0x64:
                    p += 5;
                    break;
                case 0x29:
                case 0x49:
                case 0x69:
                    p += 3;
                    break;
                case 0x28:
                case 0x48:
                case 0x68:
                    p += 7;
                    break;
                case 0x2A:
                case 0x4A:
                case 0x6A:
                    p += 5;
                    break;
                case 0x2C:
                case 0x4C:
                case 0x6C:
                    p += 5;
                    break;
                case 0x39:
                case 0x59:
                case 0x79:
                    p += 7;
                    break;
                case 0x19:  // extended token; sub-type 0x04 carries a 2-byte count and a jump table
                    switch (bs[p + 1]) {
                        case 0x01:
                            p += 4;
                            break;
                        case 0x02:
                            p += 4;
                            break;
                        case 0x04: {
                            // len is read unsigned, and the token spans len*2 + 6 bytes. Example:
                            // a count of 5 spans 16 bytes.
                            int len = ByteUtil.readUnsignedShort(bs, p + 2) & 0xFFFF;
                            p += len * 2 + 6;
                            break;
                        }
                        case 0x08:
                            p += 4;
                            break;
                        case 0x10:
                            p += 4;
                            break;
                        case 0x20:
                            p += 4;
                            break;
                        case 0x40:
                            p += 4;
                            break;
                        default:
                            // Every other sub-type, listed or not, is 4 bytes long.
                            p += 4;
                            break;
                    }
                    break;
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                case 0x0A:
                case 0x0B:
                case 0x0C:
                case 0x0D:
                case 0x0E:
                case 0x0F:
                case 0x10:
                case 0x11:
                case 0x12:
                case 0x13:
                case 0x14:
                case 0x15:
                case 0x16:
                    // Each of these tags is a single byte with no payload.
                    p++;
                    break;
                case 0x17:
                    // string constant: type + cch + flag + chars
                    // flag 0: 3 + cch bytes; otherwise 3 + cch*2 bytes
                    {
                        // cch is read unsigned through & 0xFF. Example: cch 5 with flag 0 advances
                        // 8 bytes, and with flag 1 it advances 13.
                        byte cch = bs[p + 1];
                        if (bs[p + 2] == 0) {
                            p += ((cch & 0xFF) + 3) & 0xFFFF;
                        } else {
                            p += ((cch & 0xFF) * 2 + 3) & 0xFFFF;
                        }
                    }
                    break;
                case 0x18:
                    // The second byte sets the size: 0x19 gives 14 bytes, 0x1D gives 6, and
                    // anything else gives 1.
                    if (bs[p + 1] == 0x19) {
                        p += 14;
                    } else if (bs[p + 1] == 0x1D) {
                        p += 6;
                    } else {
                        p++;
                    }
                    break;
                default:
                    // An unknown tag ends the walk. Values already copied into book stay there.
                    return;
            }
        }
    }

    // Count the 14-byte named-range reference tokens (0x18 0x19) in bs.
    // Pass start=-1 to read the 2-byte length word first.
    static int countReferences(byte[] bs, int start, int end) {
        // Only the 14-byte tokens are counted. Every other token is merely stepped over.
        int count = 0;
        int p = start;
        if (p == -1) {
            p = 2;
            end = p + (ByteUtil.readUnsignedShort(bs, 0) & 0xFFFF);
        }
        while (p < end) {
            int tag = bs[p];
            switch (tag) {
                // There is no directSheetIndex flag here, so reference tokens use the fixed 7- and
                // 11-byte sizes of the external-index layout.
                case 0x3A:
                case 0x5A:
                case 0x7A:
                    p += 7;
                    break;
                case 0x3B:
                case 0x5B:
                case 0x7B:
                    p += 11;
                    break;
                case 0x3C:
                case 0x5C:
                case 0x7C:
                    p += 7;
                    break;
                case 0x3D:
                case 0x5D:
                case 0x7D:
                    p += 11;
                    break;
                case 0x01:
                    p += 5;
                    break;
                case 0x1C:
                case 0x1D:
                    p += 2;
                    break;
                case 0x1E:
                case 0x21:
                case 0x41:
                case 0x61:
                    p += 3;
                    break;
                case 0x1F:
                case 0x25:
                case 0x2B:
                case 0x2D:
                case 0x45:
                case 0x4B:
                case 0x4D:
                case 0x65:
                case 0x6B:
                case 0x6D:
                    p += 9;
                    break;
                case 0x20:
                case 0x40:
                case 0x60:
                    p += 8;
                    break;
                case 0x22:
                case 0x42:
                case 0x62:
                    p += 4;
                    break;
                case 0x23:
                case 0x43:
                case 0x63:
                case 0x44:
                case 0x64:
                case 0x24:
                    p += 5;
                    break;
                case 0x29:
                case 0x49:
                case 0x69:
                    p += 3;
                    break;
                case 0x28:
                case 0x48:
                case 0x68:
                    p += 7;
                    break;
                case 0x2A:
                case 0x4A:
                case 0x6A:
                    p += 5;
                    break;
                case 0x2C:
                case 0x4C:
                case 0x6C:
                    p += 5;
                    break;
                case 0x39:
                case 0x59:
                case 0x79:
                    p += 7;
                    break;
                case 0x19:  // extended token
                    switch (bs[p + 1]) {
                        case 0x01:
                        case 0x20:
                            p += 4;
                            break;
                        case 0x04: {
                            int len = ByteUtil.readUnsignedShort(bs, p + 2) & 0xFFFF;
                            p += len * 2 + 6;
                            break;
                        }
                        default:
                            p += 4;
                            break;
                    }
                    break;
                case 0x18:
                    if (bs[p + 1] == 0x19) {
                        // relinkReferences sizes its output from this count, since each such token
                        // becomes 3 bytes shorter.
                        count++;
                        p += 14;
                    } else if (bs[p + 1] == 0x1D) {
                        p += 6;
                    } else {
                        p++;
                    }
                    break;
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                case 0x0A:
                case 0x0B:
                case 0x0C:
                case 0x0D:
                case 0x0E:
                case 0x0F:
                case 0x10:
                case 0x11:
                case 0x12:
                case 0x13:
                case 0x14:
                case 0x15:
                case 0x16:
                    p++;
                    break;
                case 0x17:
                    // string constant: type(1) + cch(1) + flag(1) + chars
                    // flag 0: 3 + cch; otherwise 3 + cch * 2
                    {
                        byte cch = bs[p + 1];
                        if (bs[p + 2] == 0) {
                            p += 3 + (cch & 0xFF);
                        } else {
                            p += 3 + (cch & 0xFF) * 2;
                        }
                    }
                    break;
                default:
                    // An unknown tag returns the count so far, and tokens after it are not
                    // counted.
                    return count;
            }
        }
        return count;
    }

    // Copy bs, replacing each 14-byte named-range reference (0x18 0x19) with an 11-byte 3-D area
    // reference on the current sheet, or with an empty 0x3D token when the range is unknown.
    // All other tokens are copied verbatim. Returns bs itself when there is nothing to replace.
    static byte[] relinkReferences(byte[] bs, int start, int end, CodeContext ctx) {
        // Counting first gives the exact output size, since each 14-byte token becomes 11 bytes.
        // Example: two references in a 40-byte array give a 34-byte dst.
        int nRefs = countReferences(bs, start, end);
        // With nothing to replace, the caller gets the very same array, not a copy.
        if (nRefs == 0) return bs;
        int p = start;
        // q is the write cursor into dst. When start is given, writing begins at index 0 whatever
        // start is.
        int q = 0;
        byte[] dst = new byte[bs.length - nRefs * 3];
        if (p == -1) {
            p = 2;
            int origLen = ByteUtil.readUnsignedShort(bs, 0) & 0xFFFF;
            end = p + origLen;
            q = 2;
            // The new length word is the old one less 3 per reference. Example: origLen 20 with
            // one reference gives 17.
            short newLen = (short) (origLen - nRefs * 3);
            System.arraycopy(ByteUtil.shortBytes((int) newLen), 0, dst, 0, 2);
            // Bytes after the token stream are placed right behind the shrunk stream at newLen +
            // 2. Example: origLen 20, one reference and 5 trailing bytes move those bytes from
            // index 22 to index 19.
            if (end <= bs.length) System.arraycopy(bs, end, dst, newLen + 2, bs.length - end);
        }
        // The sheet index is resolved once, from ctx's current sheet and current row, and is
        // reused for every replacement in this call.
        int obfSheet = ctx.getWorkbook().getExternalRefs().resolveRef(ctx.getWorkbook().getCurrentSheet(), ctx.getCurrentRow());
        // Template for a 3-D area reference to the current sheet
        byte[] listMissStar = new byte[3];
        listMissStar[0] = 0x5B;
        // Bytes 1 and 2 of the template hold that sheet index. Byte 0 is overwritten for each
        // token below.
        System.arraycopy(ByteUtil.shortBytes(obfSheet), 0, listMissStar, 1, 2);
        if (start == -1) q = 2;
        while (p < end) {
            int tag = bs[p];
            switch (tag) {
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                case 0x0A:
                case 0x0B:
                case 0x0C:
                case 0x0D:
                case 0x0E:
                case 0x0F:
                case 0x10:
                case 0x11:
                case 0x12:
                case 0x13:
                case 0x14:
                case 0x15:
                case 0x16:
                    // Single-byte tokens are copied unchanged.
                    dst[q++] = bs[p++];
                    break;
                case 0x1D:
                case 0x1C:
                    System.arraycopy(bs, p, dst, q, 2);
                    q += 2;
                    p += 2;
                    break;
                case 0x29:
                case 0x49:
                case 0x69:
                    System.arraycopy(bs, p, dst, q, 3);
                    q += 3;
                    p += 3;
                    break;
                case 0x1E:
                case 0x21:
                case 0x41:
                case 0x61:
                    System.arraycopy(bs, p, dst, q, 3);
                    q += 3;
                    p += 3;
                    break;
                case 0x17:
                    // string constant pass-through
                    {
                        byte cch = bs[p + 1];
                        if (bs[p + 2] == 0) {
                            System.arraycopy(bs, p, dst, q, (cch & 0xFF) + 3);
                            q += (cch & 0xFF) + 3;
                            p += (cch & 0xFF) + 3;
                        } else {
                            System.arraycopy(bs, p, dst, q, (cch & 0xFF) * 2 + 3);
                            q += (cch & 0xFF) * 2 + 3;
                            p += (cch & 0xFF) * 2 + 3;
                        }
                    }
                    break;
                case 0x22:
                case 0x42:
                case 0x62:
                    System.arraycopy(bs, p, dst, q, 4);
                    q += 4;
                    p += 4;
                    break;
                case 0x1F:
                case 0x2B:
                case 0x4B:
                case 0x65:
                case 0x6B:
                case 0x25:
                case 0x45:
                case 0x2D:
                case 0x4D:
                case 0x6D:
                    System.arraycopy(bs, p, dst, q, 9);
                    q += 9;
                    p += 9;
                    break;
                case 0x1A:
                case 0x1B:
                    // These tags copy their one byte and return dst at once, ending the walk.
                    dst[q++] = bs[p++];
                    return dst;
                case 0x20:
                case 0x40:
                case 0x60:
                    System.arraycopy(bs, p, dst, q, 8);
                    q += 8;
                    p += 8;
                    break;
                case 0x28:
                case 0x48:
                case 0x68:
                case 0x39:
                case 0x59:
                case 0x79:
                case 0x3A:
                case 0x5A:
                case 0x7A:
                case 0x3C:
                case 0x5C:
                case 0x7C:
                    // These tags are all copied as 7 bytes, the same sizes countReferences steps
                    // over.
                    System.arraycopy(bs, p, dst, q, 7);
                    q += 7;
                    p += 7;
                    break;
                case 0x3B:
                case 0x5B:
                case 0x7B:
                case 0x3D:
                case 0x5D:
                case 0x7D:
                    // These tags are copied as 11 bytes, matching countReferences.
                    System.arraycopy(bs, p, dst, q, 11);
                    q += 11;
                    p += 11;
                    break;
                case 0x01:
                case 0x23:
                case 0x24:
                case 0x2A:
                case 0x2C:
                case 0x43:
                case 0x44:
                case 0x4A:
                case 0x4C:
                case 0x63:
                case 0x64:
                case 0x6A:
                case 0x6C:
                    // These tags are copied as 5 bytes.
                    System.arraycopy(bs, p, dst, q, 5);
                    q += 5;
                    p += 5;
                    break;
                case 0x19:
                    // extended token; sub-type 0x04 carries a 2-byte count and a jump table
                    switch (bs[p + 1]) {
                        case 0x04:
                            {
                                // Sub-type 0x04 spans a 4-byte header plus (count + 1) two-byte
                                // offsets. Example: a count of 3 copies 12 bytes.
                                int len = ByteUtil.readUnsignedShort(bs, p + 2);
                                System.arraycopy(bs, p, dst, q, (len & 0xffff) * 2 + 6);
                                q += (len & 0xffff) * 2 + 6;
                                p += (len & 0xffff) * 2 + 6;
                                break;
                            }
                        default:
                            // Every other sub-type is copied as 4 bytes.
                            System.arraycopy(bs, p, dst, q, 4);
                            q += 4;
                            p += 4;
                            break;
                    }
                    break;
                case 0x18:
                    if (bs[p + 1] == 0x19) {
                        // The 4-byte int at p+6 is the key into ctx's named ranges. The unsigned
                        // 16-bit value at p+10 indexes that range's getRangeRef list.
                        int row = ByteUtil.readInt(bs, p + 6);
                        int rowAbsSrc = ByteUtil.readUnsignedShort(bs, p + 10) & 0xFFFF;
                        NamedRange ent = ctx.getNamedRanges().get(row);
                        if (ent == null || rowAbsSrc >= ent.getRangeRef().size()) {
                            // For a missing range or an out-of-bounds index, only tag 0x3D is
                            // written. The other 10 bytes keep the zeros of the new array.
                            dst[q] = 0x3D;
                        } else {
                            System.arraycopy(listMissStar, 0, dst, q, 3);
                            // Byte p+5 picks the output tag: bit 0x08 gives 0x7B, else bit 0x04
                            // gives 0x5B, else 0x3B. Example: 0x0C has bit 0x08 set, so 0x7B is
                            // written.
                            if (((bs[p + 5] & 255) & 0x08) != 0) {
                                dst[q] = 0x7B;
                            } else if (((bs[p + 5] & 255) & 0x04) != 0) {
                                dst[q] = 0x5B;
                            } else {
                                dst[q] = 0x3B;
                            }
                            // The column is the range's base plus the index, stored as one byte in
                            // both column slots. Example: base 2 and index 3 give column 5 at q+7
                            // and q+9, while q+8 and q+10 stay zero.
                            int src = ent.getBase() + rowAbsSrc;
                            int r1 = ent.getFirstRow();
                            // The first row moves down by one when the row offset is positive, and
                            // the last row moves up by one when the range is open-ended. Example:
                            // firstRow 0, lastRow 10, offset 1 and open-ended give rows 1 to 9.
                            if (ent.getRowOffset() > 0) r1++;
                            int r2 = ent.getLastRow();
                            if (ent.isOpenEnded()) r2--;
                            System.arraycopy(ByteUtil.shortBytes(r1), 0, dst, q + 3, 2);
                            System.arraycopy(ByteUtil.shortBytes(r2), 0, dst, q + 5, 2);
                            dst[q + 7] = (byte) src;
                            dst[q + 9] = (byte) src;
                        }
                        // Reading 14 bytes and writing 11 is the 3-byte shrink counted in advance.
                        q += 11;
                        p += 14;
                    } else if (bs[p + 1] == 0x1D) {
                        System.arraycopy(bs, p, dst, q, 6);
                        q += 6;
                        p += 6;
                    } else {
                        dst[q++] = bs[p++];
                    }
                    break;
                default:
                    // An unknown tag returns dst as written so far. Bytes not reached stay zero,
                    // apart from any trailing bytes copied earlier.
                    return dst;
            }
        }
        return dst;
    }

}
