/*
 * Each routine runs the same token-by-token loop and acts only at the few codes whose operand it
 * needs. The 0x23 and 0x39 families feed index checks, marks and rewrites; the 0x24, 0x25, 0x3A
 * and 0x3B families feed ranges; and the 0x39 to 0x3D families feed mapped-key lookups. Every
 * other known code is skipped by its size, and the first unknown code stops the loop, so a result
 * covers only the tokens before it. Only the rewrite writes into the array, and it replaces two
 * bytes without changing any token's size. Steps that depend on a sheet go through the Workbook's
 * sheet table, while the rest need only the bytes.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Walks binary token streams to check, mark, collect and remap the
 * index and cell-area references held by their tokens.
 *
 * <p>Every method reads the stream from {@code offset} up to {@code limit};
 * an offset of {@code -1} means the stream starts with a 2-byte length
 * and its tokens follow from position 2.
 *
 * Responsibilities:
 * <ul>
 *   <li><b>Check:</b> {@link #refersToMapped}, {@link #refersToIndex} —
 *       does the stream reference a mapped index or a given index?</li>
 *   <li><b>Mark:</b> {@link #markReferenced}, {@link #flagReferenced} —
 *       mark the indices the stream references.</li>
 *   <li><b>Collect:</b> {@link #extractRanges} — extract the cell ranges
 *       referenced by the stream.</li>
 *   <li><b>Remap:</b> {@link #remapReferences} — rewrite referenced
 *       indices in place.</li>
 * </ul>
 *
 * <p>Package-private. All methods are stateless.
 */
class BytecodeRewriter {

    // ── Check methods ────────────────────────────────────────────────

    /**
     * Determines whether the stream references a key present in
     * {@code mappings}. Returns {@code true} as soon as the first match
     * is found, {@code false} on an unknown token.
     */
    static boolean refersToMapped(byte[] code, int offset, int limit, Workbook wb, HashMap mappings) {
        // Each walker below shares one token-length table; a token whose size is wrong here shifts
        // every later position and misreads the rest of the stream, so a change to one walker's
        // sizes must be made in all six.
        int pos;
        int end;
        if (offset == -1) {
            pos = 2;
            // With offset -1, the first two bytes give the token byte count, read unsigned; a
            // prefix of 10 gives end = 12, so tokens span positions 2 to 11 and the limit argument
            // is ignored.
            end = pos + (ByteReader.readShort(code, 0) & 0xFFFF);
        } else {
            // Without a prefix, limit is an exclusive end position in code, not a count, so tokens
            // run from offset up to limit - 1.
            pos = offset;
            end = limit;
        }

        while (pos < end) {
            // An unrecognised token byte ends the walk, because its length is unknown and no later
            // position can be trusted.
            switch (code[pos]) {
                // Token 0x01 is five bytes long here and in remapReferences; the other three
                // walkers have no case for it and stop when they meet it.
                case 0x01:
                    pos += 5;
                    break;
                // Codes 0x03 to 0x16 are one byte each and carry no operand bytes.
                case 0x03: case 0x04: case 0x05: case 0x06:
                case 0x07: case 0x08: case 0x09: case 0x0A:
                case 0x0B: case 0x0C: case 0x0D: case 0x0E:
                case 0x0F: case 0x10: case 0x11: case 0x12:
                case 0x13: case 0x14: case 0x15: case 0x16:
                    pos++;
                    break;
                case 0x17: {
                    // Token 0x17 carries a count byte at pos+1; when the byte at pos+2 is zero
                    // each unit is one byte, otherwise two. A count of 4 gives 7 bytes in the
                    // first case and 11 in the second.
                    int b = code[pos + 1] & 255;
                    int n = code[pos + 2] == 0 ? b + 3 : 3 + b * 2;
                    // The mask has no effect here, because n is at most 3 + 255 * 2 = 513.
                    pos += (n & 65535);
                    break;
                }
                case 0x19:
                    switch (code[pos + 1]) {
                        // Token 0x19 with sub-byte 0x04 carries a 2-byte count at pos+2; the token
                        // spans a 4-byte header plus (count + 1) two-byte offsets, so a count of 3
                        // moves pos by 12. Every other sub-byte is four bytes long.
                        case 0x04:
                            pos += (ByteReader.readShort(code, pos + 2) & 65535) * 2 + 6;
                            break;
                        case 0x01: case 0x02: case 0x08:
                        case 0x10: case 0x20: case 0x40:
                        // The listed sub-bytes fall through to default deliberately; they share
                        // the four-byte length with any unlisted one.
                        default:
                            pos += 4;
                            break;
                    }
                    break;
                case 0x1C: case 0x1D:
                    pos += 2;
                    break;
                case 0x1E: case 0x21: case 0x41: case 0x61:
                    pos += 3;
                    break;
                case 0x1F:
                    pos += 9;
                    break;
                // Codes that differ only by 0x20 or 0x40 share a size, so each case lists all
                // three forms.
                case 0x20: case 0x40: case 0x60:
                    pos += 8;
                    break;
                case 0x22: case 0x42: case 0x62:
                    pos += 4;
                    break;
                case 0x23: case 0x43: case 0x63:
                    pos += 5;
                    break;
                // These families are only skipped here. Only the 3D families below have an operand
                // read as a key.
                case 0x24: case 0x44: case 0x64:
                    pos += 5;
                    break;
                case 0x25: case 0x45: case 0x65:
                    pos += 9;
                    break;
                case 0x28: case 0x48: case 0x68:
                    pos += 7;
                    break;
                case 0x29: case 0x49: case 0x69:
                    pos += 3;
                    break;
                case 0x2A: case 0x4A: case 0x6A:
                    pos += 5;
                    break;
                case 0x2B: case 0x4B: case 0x6B:
                    pos += 9;
                    break;
                case 0x2C: case 0x4C: case 0x6C:
                    pos += 5;
                    break;
                case 0x2D: case 0x4D: case 0x6D:
                    pos += 9;
                    break;
                // For tokens 0x39 to 0x3D and their 0x5x and 0x7x forms, the key looked up is the
                // unsigned 2-byte value at pos+1, unlike refersToIndex, which reads pos+3. The
                // lookup uses the value as given, without the minus one applied in the other
                // methods.
                case 0x39: case 0x59: case 0x79:
                    // The value is autoboxed to an Integer, so mappings must be keyed by Integer
                    // for a match; a key of any other type never matches.
                    if (mappings.get(ByteReader.readShort(code, pos + 1) & 65535) != null) return true;
                    // A match ends the walk at once, so later tokens are never read, even
                    // malformed ones.
                    pos += 7;
                    break;
                case 0x3A: case 0x5A: case 0x7A:
                    if (mappings.get(ByteReader.readShort(code, pos + 1) & 65535) != null) return true;
                    pos += 7;
                    break;
                case 0x3B: case 0x5B: case 0x7B:
                    if (mappings.get(ByteReader.readShort(code, pos + 1) & 65535) != null) return true;
                    // The 11-byte form keeps its key in the same field at pos + 1 as the 7-byte
                    // forms.
                    pos += 11;
                    break;
                case 0x3C: case 0x5C: case 0x7C:
                    if (mappings.get(ByteReader.readShort(code, pos + 1) & 65535) != null) return true;
                    pos += 7;
                    break;
                case 0x3D: case 0x5D: case 0x7D:
                    if (mappings.get(ByteReader.readShort(code, pos + 1) & 65535) != null) return true;
                    pos += 11;
                    break;
                default:
                    // An unknown token yields false as if no reference were found, so a stream
                    // that ends early in a reference-bearing token is reported as unreferenced.
                    return false;
            }
        }
        return false;
    }

    /**
     * Determines whether the stream references a specific 0-based index.
     */
    static boolean refersToIndex(byte[] code, int offset, int limit, int targetIdx) {
        int pos;
        int end;
        if (offset == -1) {
            pos = 2;
            end = pos + (ByteReader.readShort(code, 0) & 0xFFFF);
        } else {
            pos = offset;
            end = limit;
        }

        // Only the 0x23 and 0x39 families are compared, and the first match returns true at once.
        while (pos < end) {
            switch (code[pos]) {
                case 0x03: case 0x04: case 0x05: case 0x06:
                case 0x07: case 0x08: case 0x09: case 0x0A:
                case 0x0B: case 0x0C: case 0x0D: case 0x0E:
                case 0x0F: case 0x10: case 0x11: case 0x12:
                case 0x13: case 0x14: case 0x15: case 0x16:
                    pos++;
                    break;
                case 0x17: {
                    int b = code[pos + 1] & 255;
                    int n = code[pos + 2] == 0 ? b + 3 : 3 + b * 2;
                    pos += (n & 65535);
                    break;
                }
                case 0x19:
                    switch (code[pos + 1]) {
                        case 0x04:
                            pos += (ByteReader.readShort(code, pos + 2) & 65535) * 2 + 6;
                            break;
                        case 0x01: case 0x02: case 0x08:
                        case 0x10: case 0x20: case 0x40:
                        default:
                            pos += 4;
                            break;
                    }
                    break;
                case 0x1C: case 0x1D:
                    pos += 2;
                    break;
                case 0x1E: case 0x21: case 0x41: case 0x61:
                    pos += 3;
                    break;
                case 0x1F:
                    pos += 9;
                    break;
                case 0x20: case 0x40: case 0x60:
                    pos += 8;
                    break;
                case 0x22: case 0x42: case 0x62:
                    pos += 4;
                    break;
                case 0x23: case 0x43: case 0x63: {
                    // Token 0x23 holds its index at pos+1.
                    int sstIdx = (ByteReader.readShort(code, pos + 1) & 65535) - 1;
                    // targetIdx is compared with the 0-based value. A stored 1 matches a targetIdx
                    // of 0, and a stored 0 gives -1, which matches only a targetIdx of -1.
                    if (sstIdx == targetIdx) return true;
                    pos += 5;
                    break;
                }
                case 0x24: case 0x44: case 0x64:
                    pos += 5;
                    break;
                // Codes 0x25, 0x2B and 0x2D all span 9 bytes, so here they share one case.
                case 0x25: case 0x2B: case 0x2D:
                case 0x45: case 0x4B: case 0x4D:
                case 0x65: case 0x6B: case 0x6D:
                    pos += 9;
                    break;
                case 0x28: case 0x48: case 0x68:
                    pos += 7;
                    break;
                case 0x29: case 0x49: case 0x69:
                    pos += 3;
                    break;
                case 0x2A: case 0x2C: case 0x4A:
                case 0x4C: case 0x6A: case 0x6C:
                    pos += 5;
                    break;
                case 0x39: case 0x59: case 0x79: {
                    // Token 0x39 holds a 2-byte sheet reference at pos+1 and its index at pos+3;
                    // the sheet is not consulted here, so a match on any sheet counts.
                    int sstIdx = (ByteReader.readShort(code, pos + 3) & 65535) - 1;
                    if (sstIdx == targetIdx) return true;
                    pos += 7;
                    break;
                }
                // The remaining 3D codes are sized but never checked for an index.
                case 0x3A: case 0x3C: case 0x5A:
                case 0x5C: case 0x7A: case 0x7C:
                    pos += 7;
                    break;
                case 0x3B: case 0x3D: case 0x5B:
                case 0x5D: case 0x7B: case 0x7D:
                    pos += 11;
                    break;
                default:
                    return false;
            }
        }
        // A stream with no matching 0x23 or 0x39 token gives false, the same as a walk that
        // stopped at an unknown code.
        return false;
    }

    // ── Mark methods ─────────────────────────────────────────────────

    /**
     * Marks the indices referenced by the stream.
     * Indices are stored 1-based in the stream and 0-based in the marker array.
     */
    static void markReferenced(byte[] code, int offset, int limit, boolean[] sstIndices) {
        int pos;
        int end;
        if (offset == -1) {
            pos = 2;
            end = pos + (ByteReader.readShort(code, 0) & 0xFFFF);
        } else {
            pos = offset;
            end = limit;
        }

        // Entries are only ever set to true and nothing is cleared, so one array can gather marks
        // across several streams.
        while (pos < end) {
            switch (code[pos]) {
                case 0x03: case 0x04: case 0x05: case 0x06:
                case 0x07: case 0x08: case 0x09: case 0x0A:
                case 0x0B: case 0x0C: case 0x0D: case 0x0E:
                case 0x0F: case 0x10: case 0x11: case 0x12:
                case 0x13: case 0x14: case 0x15: case 0x16:
                    pos++;
                    break;
                case 0x17: {
                    int b = code[pos + 1] & 255;
                    int n = code[pos + 2] == 0 ? b + 3 : 3 + b * 2;
                    pos += (n & 65535);
                    break;
                }
                case 0x19:
                    switch (code[pos + 1]) {
                        case 0x04:
                            pos += (ByteReader.readShort(code, pos + 2) & 65535) * 2 + 6;
                            break;
                        case 0x01: case 0x02: case 0x08:
                        case 0x10: case 0x20: case 0x40:
                        default:
                            pos += 4;
                            break;
                    }
                    break;
                case 0x1C: case 0x1D:
                    pos += 2;
                    break;
                case 0x1E: case 0x21: case 0x41: case 0x61:
                    pos += 3;
                    break;
                case 0x1F:
                    pos += 9;
                    break;
                case 0x20: case 0x40: case 0x60:
                    pos += 8;
                    break;
                case 0x22: case 0x42: case 0x62:
                    pos += 4;
                    break;
                case 0x23: case 0x43: case 0x63: {
                    // A stored 0, or a value past the array length, is skipped rather than
                    // throwing, so out-of-range references are silently left unmarked.
                    int idx = (ByteReader.readShort(code, pos + 1) & 65535) - 1;
                    if (idx >= 0 && idx < sstIndices.length) {
                        // A stored 1 sets sstIndices[0]. With an array of length 3, a stored 4
                        // gives index 3 and is skipped.
                        sstIndices[idx] = true;
                    }
                    pos += 5;
                    break;
                }
                case 0x24: case 0x44: case 0x64:
                    pos += 5;
                    break;
                case 0x25: case 0x2B: case 0x2D:
                case 0x45: case 0x4B: case 0x4D:
                case 0x65: case 0x6B: case 0x6D:
                    pos += 9;
                    break;
                case 0x28: case 0x48: case 0x68:
                    pos += 7;
                    break;
                case 0x29: case 0x49: case 0x69:
                    pos += 3;
                    break;
                case 0x2A: case 0x2C: case 0x4A:
                case 0x4C: case 0x6A: case 0x6C:
                    pos += 5;
                    break;
                case 0x39: case 0x59: case 0x79: {
                    // The same bounds rule applies, using the index at pos + 3. The sheet
                    // reference at pos + 1 is not checked, so the mark is made whatever sheet the
                    // token names.
                    int idx = (ByteReader.readShort(code, pos + 3) & 65535) - 1;
                    if (idx >= 0 && idx < sstIndices.length) {
                        sstIndices[idx] = true;
                    }
                    pos += 7;
                    break;
                }
                case 0x3A: case 0x3C: case 0x5A:
                case 0x5C: case 0x7A: case 0x7C:
                    pos += 7;
                    break;
                case 0x3B: case 0x3D: case 0x5B:
                case 0x5D: case 0x7B: case 0x7D:
                    pos += 11;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Marks the referenced indices in a {@link FlagMap} instead of a
     * boolean array; only indices already present in the map are flagged.
     */
    static void flagReferenced(byte[] code, int offset, int limit, FlagMap map) {
        int pos;
        int end;
        if (offset == -1) {
            pos = 2;
            end = pos + (ByteReader.readShort(code, 0) & 0xFFFF);
        } else {
            pos = offset;
            end = limit;
        }

        while (pos < end) {
            switch (code[pos]) {
                case 0x03: case 0x04: case 0x05: case 0x06:
                case 0x07: case 0x08: case 0x09: case 0x0A:
                case 0x0B: case 0x0C: case 0x0D: case 0x0E:
                case 0x0F: case 0x10: case 0x11: case 0x12:
                case 0x13: case 0x14: case 0x15: case 0x16:
                    pos++;
                    break;
                case 0x17: {
                    int b = code[pos + 1] & 255;
                    int n = code[pos + 2] == 0 ? b + 3 : 3 + b * 2;
                    pos += (n & 65535);
                    break;
                }
                case 0x19:
                    switch (code[pos + 1]) {
                        case 0x04:
                            pos += (ByteReader.readShort(code, pos + 2) & 65535) * 2 + 6;
                            break;
                        case 0x01: case 0x02: case 0x08:
                        case 0x10: case 0x20: case 0x40:
                        default:
                            pos += 4;
                            break;
                    }
                    break;
                case 0x1C: case 0x1D:
                    pos += 2;
                    break;
                case 0x1E: case 0x21: case 0x41: case 0x61:
                    pos += 3;
                    break;
                case 0x1F:
                    pos += 9;
                    break;
                case 0x20: case 0x40: case 0x60:
                    pos += 8;
                    break;
                case 0x22: case 0x42: case 0x62:
                    pos += 4;
                    break;
                case 0x23: case 0x43: case 0x63: {
                    // Here idx may be -1 when the stored value is 0. It is passed to the map
                    // unchanged, so a -1 entry in the map would be flagged.
                    int idx = (ByteReader.readShort(code, pos + 1) & 65535) - 1;
                    if (map.get(idx) != null) {
                        // put only replaces the value of a key that get has already found, so the
                        // map never gains keys. A key mapped to null counts as absent and is left
                        // alone.
                        map.put(idx, true);
                    }
                    pos += 5;
                    break;
                }
                case 0x24: case 0x44: case 0x64:
                    pos += 5;
                    break;
                case 0x25: case 0x2B: case 0x2D:
                case 0x45: case 0x4B: case 0x4D:
                case 0x65: case 0x6B: case 0x6D:
                    pos += 9;
                    break;
                case 0x28: case 0x48: case 0x68:
                    pos += 7;
                    break;
                case 0x29: case 0x49: case 0x69:
                    pos += 3;
                    break;
                case 0x2A: case 0x2C: case 0x4A:
                case 0x4C: case 0x6A: case 0x6C:
                    pos += 5;
                    break;
                case 0x39: case 0x59: case 0x79: {
                    // The 0x39 family uses the index at pos + 3 with the same test and does not
                    // consult the sheet field at pos + 1.
                    int idx = (ByteReader.readShort(code, pos + 3) & 65535) - 1;
                    if (map.get(idx) != null) {
                        map.put(idx, true);
                    }
                    pos += 7;
                    break;
                }
                case 0x3A: case 0x3C: case 0x5A:
                case 0x5C: case 0x7A: case 0x7C:
                    pos += 7;
                    break;
                case 0x3B: case 0x3D: case 0x5B:
                case 0x5D: case 0x7B: case 0x7D:
                    pos += 11;
                    break;
                default:
                    return;
            }
        }
    }

    // ── Collect ──────────────────────────────────────────────────────

    /**
     * Extracts the cell ranges referenced by the stream. Local references
     * use {@code ctx}; external ones are resolved through the workbook's
     * sheet table and skipped when the sheet cannot be found.
     */
    static ArrayList extractRanges(byte[] code, int offset, int limit, Workbook wb, ParseContext ctx) {
        int pos;
        int end;
        if (offset == -1) {
            pos = 2;
            end = pos + (ByteReader.readShort(code, 0) & 0xFFFF);
        } else {
            pos = offset;
            end = limit;
        }

        // A new list is built on every call. On an unknown code, the ranges found so far are
        // returned rather than discarded.
        ArrayList result = new ArrayList();

        while (pos < end) {
            switch (code[pos]) {
                case 0x03: case 0x04: case 0x05: case 0x06:
                case 0x07: case 0x08: case 0x09: case 0x0A:
                case 0x0B: case 0x0C: case 0x0D: case 0x0E:
                case 0x0F: case 0x10: case 0x11: case 0x12:
                case 0x13: case 0x14: case 0x15: case 0x16:
                    pos++;
                    break;
                case 0x17: {
                    int b = code[pos + 1] & 255;
                    int n = code[pos + 2] == 0 ? b + 3 : 3 + b * 2;
                    pos += (n & 65535);
                    break;
                }
                case 0x19:
                    switch (code[pos + 1]) {
                        case 0x04:
                            pos += (ByteReader.readShort(code, pos + 2) & 65535) * 2 + 6;
                            break;
                        case 0x01: case 0x02: case 0x08:
                        case 0x10: case 0x20: case 0x40:
                        default:
                            pos += 4;
                            break;
                    }
                    break;
                case 0x1C: case 0x1D:
                    pos += 2;
                    break;
                case 0x1E: case 0x21: case 0x41: case 0x61:
                    pos += 3;
                    break;
                case 0x1F:
                    pos += 9;
                    break;
                case 0x20: case 0x40: case 0x60:
                    pos += 8;
                    break;
                case 0x22: case 0x42: case 0x62:
                    pos += 4;
                    break;
                case 0x23: case 0x43: case 0x63:
                    pos += 5;
                    break;
                case 0x24: case 0x44: case 0x64: {
                    // The row is an unsigned 2-byte value and the column a single byte at pos+3;
                    // the byte at pos+4 is skipped by the 5-byte advance. Single-cell tokens give
                    // a 1 by 1 range.
                    int row = ByteReader.readShort(code, pos + 1) & 65535;
                    int col = code[pos + 3] & 255;
                    ListAdder.add(result, new CellRange2(row, col, 1, 1, ctx));
                    pos += 5;
                    break;
                }
                // Area tokens store the first row, last row, first column and last column; each
                // extent is last minus first plus 1, so rows 2 to 4 give a height of 3. A last
                // value below the first is passed on unchecked as a zero or negative size.
                case 0x25: case 0x45: case 0x65: {
                    int startRow = ByteReader.readShort(code, pos + 1) & 65535;
                    int endRow = ByteReader.readShort(code, pos + 3) & 65535;
                    int startCol = code[pos + 5] & 255;
                    int endCol = code[pos + 7] & 255;
                    ListAdder.add(result, new CellRange2(
                            startRow, startCol,
                            endRow - startRow + 1,
                            endCol - startCol + 1,
                            ctx));
                    pos += 9;
                    break;
                }
                case 0x28: case 0x48: case 0x68:
                    pos += 7;
                    break;
                case 0x29: case 0x49: case 0x69:
                    pos += 3;
                    break;
                case 0x2A: case 0x4A: case 0x6A:
                    pos += 5;
                    break;
                case 0x2B: case 0x4B: case 0x6B:
                    pos += 9;
                    break;
                case 0x2C: case 0x4C: case 0x6C:
                    pos += 5;
                    break;
                case 0x2D: case 0x4D: case 0x6D:
                    pos += 9;
                    break;
                // The 0x39 family is passed over. Only the 0x3A and 0x3B 3D forms yield ranges,
                // and the 0x3C and 0x3D forms below are skipped.
                case 0x39: case 0x59: case 0x79:
                    pos += 7;
                    break;
                case 0x3A: case 0x5A: case 0x7A: {
                    int firstIdx = ByteReader.readShort(code, pos + 1) & 65535;
                    // The 2-byte value at pos+1 is resolved to a sheet through the workbook's
                    // sheet table; a result of -1 drops the reference but still advances past it,
                    // so the walk continues.
                    int sheetIdx = wb.getSheetTable().findSheet(wb, firstIdx);
                    if (sheetIdx != -1) {
                        int row = ByteReader.readShort(code, pos + 3) & 65535;
                        int col = code[pos + 5] & 255;
                        // A resolved external reference takes that sheet's context rather than
                        // ctx, so ranges in one result list can belong to different sheets.
                        ListAdder.add(result, new CellRange2(row, col, 1, 1,
                                wb.getSheet(sheetIdx).getContext()));
                    }
                    pos += 7;
                    break;
                }
                case 0x3B: case 0x5B: case 0x7B: {
                    // The 11-byte area form resolves its sheet the same way, then reads rows at
                    // pos + 3 and pos + 5 and columns at pos + 7 and pos + 9. For example, rows 10
                    // to 10 and columns 0 to 3 give a 1 by 4 range.
                    int firstIdx = ByteReader.readShort(code, pos + 1) & 65535;
                    int sheetIdx = wb.getSheetTable().findSheet(wb, firstIdx);
                    if (sheetIdx != -1) {
                        int startRow = ByteReader.readShort(code, pos + 3) & 65535;
                        int endRow = ByteReader.readShort(code, pos + 5) & 65535;
                        int startCol = code[pos + 7] & 255;
                        int endCol = code[pos + 9] & 255;
                        ListAdder.add(result, new CellRange2(
                                startRow, startCol,
                                endRow - startRow + 1,
                                endCol - startCol + 1,
                                wb.getSheet(sheetIdx).getContext()));
                    }
                    pos += 11;
                    break;
                }
                case 0x3C: case 0x5C: case 0x7C:
                    pos += 7;
                    break;
                case 0x3D: case 0x5D: case 0x7D:
                    pos += 11;
                    break;
                default:
                    return result;
            }
        }
        // Ranges appear in the list in the order their tokens occur in the stream.
        return result;
    }

    // ── Remap ────────────────────────────────────────────────────────

    /**
     * Rewrites referenced indices in place, using {@code mappings} from
     * old 0-based index to new 0-based index. Does nothing when the
     * mappings are null or empty.
     */
    static void remapReferences(byte[] code, int offset, int limit,
                                 HashMap mappings, Workbook workbook) {
        int pos;
        int end;
        // An empty or null mappings returns before the stream is read, so even a malformed stream
        // is untouched.
        if (mappings == null || mappings.size() == 0) {
            return;
        }
        if (offset == -1) {
            pos = 2;
            end = pos + (ByteReader.readShort(code, 0) & 0xFFFF);
        } else {
            pos = offset;
            end = limit;
        }

        while (pos < end) {
            // sstIdx is shared by both rewriting cases and holds the 0-based index read from the
            // current token.
            int sstIdx;
            switch (code[pos]) {
                // Tokens 0x01 and 0x02 are five bytes long here; only this walker also accepts
                // 0x02.
                case 0x01:
                case 0x02:
                    pos += 5;
                    break;
                case 0x03: case 0x04: case 0x05: case 0x06:
                case 0x07: case 0x08: case 0x09: case 0x0A:
                case 0x0B: case 0x0C: case 0x0D: case 0x0E:
                case 0x0F: case 0x10: case 0x11: case 0x12:
                case 0x13: case 0x14: case 0x15: case 0x16:
                    pos++;
                    break;
                case 0x17: {
                    int b = code[pos + 1] & 255;
                    int n = code[pos + 2] == 0 ? b + 3 : 3 + b * 2;
                    pos += (n & 65535);
                    break;
                }
                case 0x19:
                    switch (code[pos + 1]) {
                        case 0x04:
                            pos += (ByteReader.readShort(code, pos + 2) & 65535) * 2 + 6;
                            break;
                        case 0x01: case 0x02: case 0x08:
                        case 0x10: case 0x20: case 0x40:
                        default:
                            pos += 4;
                            break;
                    }
                    break;
                case 0x1C: case 0x1D:
                    pos += 2;
                    break;
                case 0x1E: case 0x21: case 0x41: case 0x61:
                    pos += 3;
                    break;
                case 0x1F:
                    pos += 9;
                    break;
                case 0x20: case 0x40: case 0x60:
                    pos += 8;
                    break;
                case 0x22: case 0x42: case 0x62:
                    pos += 4;
                    break;
                // Only the 0x23 and 0x39 families are rewritten, and every other known code is
                // passed over by its size.
                case 0x23: case 0x43: case 0x63: {
                    sstIdx = (ByteReader.readShort(code, pos + 1) & 65535) - 1;
                    // mappings.get is called twice, once to test and once to read; the value is
                    // cast to Integer, so values of any other type throw a ClassCastException.
                    if (mappings.get(sstIdx) != null) {
                        int newIdx = ((Integer) mappings.get(sstIdx)).intValue();
                        // The bytes are rewritten only when the index actually changes; negative
                        // targets are ignored. A mapping of 4 to 9 writes 10 in place of the
                        // stored 5. The token length never changes, so pos and end stay valid
                        // after the write.
                        if (newIdx != sstIdx && newIdx >= 0) {
                            // toShortBytes must give two bytes in the byte order readShort
                            // expects, or the value read back later will differ. A new index above
                            // 65534 does not fit in the 2-byte field.
                            System.arraycopy(ByteReader.toShortBytes(newIdx + 1), 0, code, pos + 1, 2);
                        }
                    }
                    pos += 5;
                    break;
                }
                case 0x24: case 0x44: case 0x64:
                    pos += 5;
                    break;
                case 0x25: case 0x2B: case 0x2D:
                case 0x45: case 0x4B: case 0x4D:
                case 0x65: case 0x6B: case 0x6D:
                    pos += 9;
                    break;
                case 0x28: case 0x48: case 0x68:
                    pos += 7;
                    break;
                case 0x29: case 0x49: case 0x69:
                    pos += 3;
                    break;
                case 0x2A: case 0x2C: case 0x4A:
                case 0x4C: case 0x6A: case 0x6C:
                    pos += 5;
                    break;
                case 0x39: case 0x59: case 0x79: {
                    sstIdx = (ByteReader.readShort(code, pos + 3) & 65535) - 1;
                    // The sheet reference is read even when the index has no mapping; it only
                    // matters for the sheet test below.
                    int sheetRef = ByteReader.readShort(code, pos + 1) & 65535;
                    // only references that resolve to the current sheet are rewritten
                    if (mappings.get(sstIdx) != null && workbook.getSheetTable().getSheetIndex(sheetRef) == workbook.getCurrentSheet()) {
                        // Both conditions must hold, so a mapped index on a token that names
                        // another sheet is left as it was.
                        int newIdx = ((Integer) mappings.get(sstIdx)).intValue();
                        if (newIdx != sstIdx && newIdx >= 0) {
                            // The new value goes to pos + 3, and the sheet reference at pos + 1 is
                            // left untouched.
                            System.arraycopy(ByteReader.toShortBytes(newIdx + 1), 0, code, pos + 3, 2);
                        }
                    }
                    pos += 7;
                    break;
                }
                case 0x3A: case 0x3C: case 0x5A:
                case 0x5C: case 0x7A: case 0x7C:
                    pos += 7;
                    break;
                case 0x3B: case 0x3D: case 0x5B:
                case 0x5D: case 0x7B: case 0x7D:
                    pos += 11;
                    break;
                default:
                    // An unknown code leaves every later token unmapped, even one that holds a
                    // mapped index.
                    return;
            }
        }
    }
}
