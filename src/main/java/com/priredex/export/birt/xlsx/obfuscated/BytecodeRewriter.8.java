/*
 * Rewrites and inspects formula token streams for a worksheet. shiftFormulaRefs moves references
 * when a block of cells is moved, remapSheetRefs grows areas that end on a given row or column,
 * and containsArrayRef reports whether any token from one group of opcodes is present. Each walker
 * advances by the size its case assigns, and the two rewriters change bytes in place without
 * changing any token's size, so the length prefix stays valid. Sheet-qualified tokens are only
 * changed when the extern sheet table returns the same sheet object as ctx.getSheet(). The shift
 * helpers at the end take one-element int arrays so that a caller gets the clamped value back
 * along with a boolean result, and shiftBoundedFlagged uses isRowRelative to decide which ends
 * move.
 */
package com.priredex.export.birt.xlsx.obfuscated;

/**
 * Walks BIFF formula token streams by token, using each token's fixed or encoded size to find the
 * next one. Reference tokens come in three class variants (base, +0x20 and +0x40), which share a
 * size and a layout, so the cases list them together. Parsing stops at the first token byte no
 * case handles, so anything after it is left alone.
 */
class BytecodeRewriter {

    /**
     * Rewrites cell-reference operands inside a binary formula token stream after a block of cells is moved.
     * References into the source area move along with it; references into the destination area that are
     * not moved are turned into error tokens.
     *
     * @param area source area of the move
     * @param rowOffset row that the first row of {@code area} is moved to
     * @param colOffset column that the first column of {@code area} is moved to
     * @param ctx sheet context used to resolve 3D references
     * @param b whether same-sheet reference tokens are rewritten
     * @param tokens BIFF formula token stream
     * @param tokenStart start offset of tokens to process, or {@code -1} to start at 2 and take the
     *            length from the first two bytes of {@code tokens}
     * @param length end offset (exclusive) when {@code tokenStart} is explicit
     */
    static void shiftFormulaRefs(Area area, int rowOffset, int colOffset, ConstantPool ctx, boolean b, byte[] tokens, int tokenStart, int length) {
        // With -1 the stream starts with a 2-byte unsigned length. For example, a prefix of 7
        // gives tokens at offsets 2 through 8 and an end offset of 9.
        if (tokenStart == -1) {
            tokenStart = 2;
            length = (ByteReader.readShort(tokens, 0) & 0xFFFF) + tokenStart;
        }
        // pasteRowInt and pasteColInt are computed once, before the walk, and used by every
        // destination test below.
        int pasteRowInt;
        int pasteColInt;

        // The destination block has the same size as the source area. With source rows 2..4 and
        // rowOffset 10, the span here is 2.
        pasteRowInt = area.lastRow - area.firstRow;
        pasteColInt = area.lastCol - area.firstCol;

        // After adding the offset, pasteRowInt and pasteColInt are the inclusive last row and
        // column of the destination. In the example that is row 12, so the destination covers rows
        // 10..12.
        pasteRowInt += rowOffset;
        pasteColInt += colOffset;
        // Each case must advance tokenStart by exactly the size of its token. One wrong size would
        // misread every later token as an opcode.
        while (tokenStart < length) {
            byte tk;
            tk = tokens[tokenStart];
            // The opcode is masked to 0..255 before the switch, so a byte of 0x80 or above is
            // compared as its unsigned value and, having no case, ends the walk.
            switch ((tk & 0xFF)) {
                case 0x01 :
                    tokenStart += 5;
                    break;
                // 0x02 has its own case but the same 5-byte step as 0x01.
                case 0x02 :
                    tokenStart += 5;
                    break;
                case 0x03 :
                case 0x04 :
                case 0x05 :
                case 0x06 :
                case 0x07 :
                case 0x08 :
                case 0x09 :
                case 0x0A :
                case 0x0B :
                case 0x0C :
                case 0x0D :
                case 0x0E :
                case 0x0F :
                case 0x10 :
                case 0x11 :
                case 0x12 :
                case 0x13 :
                case 0x14 :
                case 0x15 :
                case 0x16 : {
                    // Opcodes 0x03 to 0x16 carry no operands here and advance by the opcode byte
                    // alone.
                    ++tokenStart;
                    break;
                }

                case 0x17 : {
                    // string constant: character count, then a flag byte telling 8-bit or 16-bit characters
                    byte k;
                    k = tokens[tokenStart + 1];
                    if (tokens[tokenStart + 2] == 0) {
                        // The + binds before the &, so the step is the character count plus 3
                        // header bytes, kept to 16 bits. For example, 5 single-byte characters
                        // advance 8 bytes.
                        tokenStart += (k & 0xFF) + 3 & 0xFFFF;
                    } else {
                        // Two-byte characters double the payload. For example, 5 characters
                        // advance 5*2+3 = 13 bytes.
                        tokenStart += (k & 0xFF) * 2 + 3 & 0xFFFF;
                    }
                    break;
                }

                // The fixed-size cases from here on only advance tokenStart. None of them reads or
                // writes operand bytes.
                case 0x1E :
                case 0x21 :
                case 0x41 :
                case 0x61 :
                    tokenStart += 3;
                    break;
                case 0x22 :
                case 0x42 :
                case 0x62 :
                    tokenStart += 4;
                    break;
                case 0x23 :
                case 0x43 :
                case 0x63 :
                    tokenStart += 5;
                    break;
                case 0x1F :
                    tokenStart += 9;
                    break;
                case 0x20 :
                case 0x40 :
                case 0x60 :
                    tokenStart += 8;
                    break;
                case 0x28 :
                case 0x48 :
                case 0x68 :
                    tokenStart += 7;
                    break;
                case 0x2A :
                case 0x4A :
                case 0x6A :
                case 0x2C :
                case 0x4C :
                case 0x6C :
                    tokenStart += 5;
                    break;
                case 0x29 :
                case 0x49 :
                case 0x69 :
                    tokenStart += 3;
                    break;
                case 0x2B :
                case 0x4B :
                case 0x6B :
                    tokenStart += 9;
                    break;
                case 0x2D :
                case 0x4D :
                case 0x6D : {
                    tokenStart += 9;
                    break;
                }

                // 0x1C and 0x1D take two bytes, the opcode and one operand byte.
                case 0x1C :
                case 0x1D : {
                    tokenStart += 2;
                    break;
                }

                // The step for 0x19 depends on the sub-kind byte at +1, which is read before
                // anything else.
                case 0x19 : {
                    byte k;
                    k = tokens[tokenStart + 1];
                    // The sub-kind byte is compared as a signed byte, which makes no difference
                    // for the listed values, all below 0x80.
                    switch (k) {
                        case 0x04 : {
                            // For this sub-kind, the 2-byte unsigned count at +2 is followed by
                            // count + 1 two-byte offsets, so the step is 6 plus twice that count.
                            // Every other sub-kind is a fixed 4 bytes.
                            tokenStart += 6 + (ByteReader.readShort(tokens, tokenStart + 2) & 0xFFFF) * 2;
                            break;
                        }
                        case 0x01 :
                        case 0x02 :
                        case 0x08 :
                        case 0x10 :
                        case 0x20 :
                        case 0x40 :
                        default :
                            // Sub-kinds with no case of their own fall to default and still
                            // advance 4 bytes, so an unknown sub-kind does not end the walk.
                            tokenStart += 4;

                    }
                    break;
                }
                // Opcodes 0x39, 0x3C and 0x3D with their variants are only skipped. Among the
                // sheet-qualified tokens, only 0x3A and 0x3B with their variants are rewritten
                // below.
                case 0x39 :
                case 0x59 :
                case 0x79 :
                    tokenStart += 7;
                    break;
                case 0x3C :
                case 0x5C :
                case 0x7C :
                    tokenStart += 7;
                    break;
                case 0x3D :
                case 0x5D :
                case 0x7D : {
                    tokenStart += 11;
                    break;
                }

                case 0x24 :
                case 0x44 :
                case 0x64 : {
                    // b gates only the plain reference and area cases. The sheet-qualified cases
                    // below are rewritten whenever their sheet matches ctx, whatever b is.
                    if (b) {
                        int r0;
                        int pasteRowMax;
                        byte shiftedCol;
                        int colMax0;

                        // This token holds the row as an unsigned 16-bit value at +1 and the
                        // column byte at +3. It is only rewritten when b is true, but it is always
                        // skipped by 5 bytes.
                        r0 = (ByteReader.readShort(tokens, tokenStart + 1) & 0xFFFF);
                        colMax0 = (tokens[(tokenStart + 3)] & 0xFF);
                        // The source area is checked first, so a cell in both the source and the
                        // destination moves with the block instead of turning into an error.
                        if (r0 >= area.firstRow && r0 <= area.lastRow && colMax0 >= area.firstCol && colMax0 <= area.lastCol) {
                            // A cell moves by the same distance as the block's first row and
                            // column. With source rows 2..4 and rowOffset 10, row 3 becomes 10+3-2
                            // = 11.
                            pasteRowMax = ((rowOffset + r0) - area.firstRow);
                            // The whole column byte is taken as the column, unmasked. The new
                            // column is cast back to a byte, which keeps its low 8 bits.
                            shiftedCol = ((byte) ((colOffset + colMax0) - area.firstCol));
                            System.arraycopy(ByteReader.toShortBytes(pasteRowMax), 0, tokens, tokenStart + 1, 2);
                            tokens[(tokenStart + 3)] = shiftedCol;
                        } else if (r0 >= rowOffset && r0 <= pasteRowInt && colMax0 >= colOffset && colMax0 <= pasteColInt) {
                            // reference into the overwritten destination becomes an error reference
                            tokens[tokenStart] = (byte) ((tokens[tokenStart] & 0xFF) + 6);
                        }
                    }
                    // The 5-byte step is taken on every path, so the token after it is read at the
                    // right offset whether or not this one was rewritten.
                    tokenStart += 5;
                    break;
                }

                // Only these three area opcodes are examined. 0x2B, 0x4B and 0x6B, also 9 bytes
                // long, are skipped by their own case and never change.
                case 0x25 :
                case 0x45 :
                case 0x65 : {
                    if (b) {
                        int nodeRow;
                        int nodeRowMax;
                        int nodeColMax;
                        byte nodeCol;

                        // The area token holds the first row at +1, the last row at +3, the first
                        // column at +5 and the last column at +7.
                        nodeRow = (ByteReader.readShort(tokens, tokenStart + 1) & 0xFFFF);
                        // The first column is kept as a signed byte and masked at each comparison,
                        // while the last column is masked when read, so both tests see 0..255.
                        nodeCol = tokens[tokenStart + 5];
                        nodeRowMax = (ByteReader.readShort(tokens, tokenStart + 3) & 0xFFFF);
                        nodeColMax = (tokens[tokenStart + 7] & 0xFF);
                        // The area must lie wholly inside the source to be moved. An area that
                        // only partly overlaps is neither moved nor turned into an error.
                        if (nodeRow >= area.firstRow && nodeRowMax <= area.lastRow && (nodeCol & 0xFF) >= area.firstCol && nodeColMax <= area.lastCol) {
                            int pasteRowMax;
                            byte shiftedCol;
                            int r0;
                            int pasteColMax;

                            // Both corners shift by the same distance, so the area keeps its size.
                            // For example, rows 3..4 of source 2..4 with rowOffset 10 become
                            // 11..12.
                            pasteRowMax = (rowOffset + nodeRow) - area.firstRow;
                            // Both new columns go through a byte cast, so only the low 8 bits are
                            // stored.
                            shiftedCol = (byte) ((colOffset + (nodeCol & 0xFF)) - area.firstCol);
                            System.arraycopy(ByteReader.toShortBytes(pasteRowMax), 0, tokens, tokenStart + 1, 2);
                            tokens[(tokenStart + 5)] = shiftedCol;
                            r0 = (rowOffset + nodeRowMax) - area.firstRow;
                            // pasteColMax is masked back to 0..255 after the byte cast, then cast
                            // again when it is stored at +7.
                            pasteColMax = (byte) ((colOffset + nodeColMax) - area.firstCol) & 0xFF;
                            System.arraycopy(ByteReader.toShortBytes(r0), 0, tokens, tokenStart + 3, 2);
                            tokens[(tokenStart + 7)] = (byte) pasteColMax;
                        } else if (nodeRow >= rowOffset && nodeRowMax <= pasteRowInt && (nodeCol & 0xFF) >= colOffset && nodeColMax <= pasteColInt) {
                            // Adding 6 to the opcode gives the matching error-area opcode in the
                            // same class. The 9-byte size is unchanged, so the stream stays
                            // aligned.
                            tokens[tokenStart] = (byte) ((tokens[tokenStart] & 255) + 6);
                        }
                    }
                    tokenStart += 9;
                    break;
                }

                case 0x3A :
                case 0x5A :
                case 0x7A : {
                    int z;

                    // The 2-byte index at +1 selects an entry in the workbook's extern sheet
                    // table. The row and column follow at +3 and +5.
                    z = ByteReader.readShort(tokens, tokenStart + 1) & 0xFFFF;
                    // only 3D references that resolve to this sheet are rewritten
                    if (ctx.getWorkbook().getExternSheets().getSheet(z) != ctx.getSheet()) {
                        tokenStart += 7;
                        break;
                    }

                    int nodeRow;
                    byte nodeCol;

                    // The row and column of a sheet-qualified reference sit two bytes later than
                    // in the plain reference, after the sheet index.
                    nodeRow = (ByteReader.readShort(tokens, tokenStart + 3) & 0xFFFF);
                    nodeCol = (tokens[tokenStart + 5]);
                    // Inside the source, the cell moves by the block's offset. With source columns
                    // 1..3 and colOffset 6, column 2 becomes 7.
                    if (nodeRow >= area.firstRow && nodeRow <= area.lastRow && (nodeCol & 0xFF) >= area.firstCol && (nodeCol & 0xFF) <= area.lastCol) {
                        int pasteRowMax;
                        byte shiftedCol;

                        pasteRowMax = (rowOffset + nodeRow) - area.firstRow;
                        shiftedCol = (byte) ((colOffset + (nodeCol & 0xFF)) - area.firstCol);

                        System.arraycopy(ByteReader.toShortBytes(pasteRowMax), 0, tokens, tokenStart + 3, 2);
                        tokens[(tokenStart + 5)] = shiftedCol;
                    }
                    else if (nodeRow >= rowOffset && nodeRow <= pasteRowInt && (nodeCol & 0xFF) >= colOffset && (nodeCol & 0xFF) <= pasteColInt)
                    tokens[tokenStart] = (byte) ((tokens[tokenStart] & 255) + 2);
                    tokenStart += 7;
                    break;
                }
                case 0x3B :
                case 0x5B :
                case 0x7B : {
                    int z;

                    // This case reads the sheet index the same way as the single 3D reference and
                    // skips all 11 bytes on a mismatch.
                    z = ByteReader.readShort(tokens, tokenStart + 1) & 0xFFFF;
                    if (ctx.getWorkbook().getExternSheets().getSheet(z) != ctx.getSheet()) {
                        tokenStart += 11;
                        break;
                    }

                    int nodeRow;
                    int nodeRowMax;
                    int nodeColMax0;
                    byte nodeCol;

                    // The 3D area layout is sheet index at +1, first row +3, last row +5, first
                    // column +7 and last column +9.
                    nodeRow = (ByteReader.readShort(tokens, tokenStart + 3) & 0xFFFF);
                    nodeCol = (tokens[tokenStart + 7]);
                    nodeRowMax = (ByteReader.readShort(tokens, tokenStart + 5) & 0xFFFF);
                    nodeColMax0 = (tokens[tokenStart + 9] & 0xFF);
                    // As with the plain area, the whole area must lie inside the source to move. A
                    // partial overlap with either block leaves the token unchanged.
                    if (nodeRow >= area.firstRow && nodeRowMax <= area.lastRow && (nodeCol & 0xFF) >= area.firstCol && nodeColMax0 <= area.lastCol) {
                        int pasteColMax0;
                        byte nodeColMax;
                        int shiftedRowMax;
                        int shiftedColMax;

                        // pasteColMax0 and nodeColMax are the new first row and first column,
                        // written at +3 and +7.
                        pasteColMax0 = (rowOffset + nodeRow) - area.firstRow;
                        nodeColMax = (byte) ((colOffset + (nodeCol & 0xFF)) - area.firstCol);
                        System.arraycopy(ByteReader.toShortBytes(pasteColMax0), 0, tokens, tokenStart + 3, 2);
                        tokens[(tokenStart + 7)] = nodeColMax;
                        // The last corner moves by the same offset. With source rows 2..4,
                        // rowOffset 10 and a last row of 4, shiftedRowMax is 12.
                        shiftedRowMax = (rowOffset + nodeRowMax) - area.firstRow;
                        shiftedColMax = (byte) ((colOffset + nodeColMax0) - area.firstCol) & 0xFF;
                        System.arraycopy(ByteReader.toShortBytes(shiftedRowMax), 0, tokens, tokenStart + 5, 2);
                        tokens[(tokenStart + 9)] = (byte) shiftedColMax;
                    }
                    else if (nodeRow >= rowOffset && nodeRowMax <= pasteRowInt && (nodeCol & 0xFF) >= colOffset && nodeColMax0 <= pasteColInt)
                    tokens[tokenStart] = (byte) ((tokens[tokenStart] & 255) + 2);
                    // Every path of this case ends with the 11-byte step, even after the error
                    // switch.
                    tokenStart += 11;
                    break;
                }

                default :
                    // An opcode this method does not list ends the walk. Tokens after it are not
                    // rewritten.
                    return;
            }
        }
    }

    /**
     * Tests whether an encoded formula token stream contains relative (shared-formula) reference tokens.
     *
     * @param tokens BIFF formula token stream
     * @param tokenStart start offset of tokens to process, or {@code -1} to derive from {@code tokens}
     * @param length end offset (exclusive) when {@code tokenStart} is explicit
     *
     * @return {@code true} if the sequence contains such reference tokens
     */
    static boolean containsArrayRef(byte[] tokens, int tokenStart, int length) {
        // The -1 convention is the same as in shiftFormulaRefs, with a 2-byte unsigned length
        // prefix.
        if (tokenStart == -1) {
            tokenStart = 2;
            length = (ByteReader.readShort(tokens, 0) & 0xFFFF) + tokenStart;
        }

        // The stream is only read here, and no byte of tokens is ever written.
        while (tokenStart < length) {
            byte tk;
            tk = tokens[tokenStart];
            // The opcode is masked before the switch, as in shiftFormulaRefs.
            switch ((tk & 0xFF)) {
                case 0x01 :
                    tokenStart += 5;
                    break;
                case 0x02 :
                    tokenStart += 5;
                    break;
                case 0x03 :
                case 0x04 :
                case 0x05 :
                case 0x06 :
                case 0x07 :
                case 0x08 :
                case 0x09 :
                case 0x0A :
                case 0x0B :
                case 0x0C :
                case 0x0D :
                case 0x0E :
                case 0x0F :
                case 0x10 :
                case 0x11 :
                case 0x12 :
                case 0x13 :
                case 0x14 :
                case 0x15 :
                case 0x16 : {
                    ++tokenStart;
                    break;
                }

                case 0x17 : {
                    byte k;
                    k = tokens[tokenStart + 1];
                    if (tokens[tokenStart + 2] == 0) {
                        // String constants are sized exactly as in shiftFormulaRefs: the count
                        // plus 3 bytes, or twice the count plus 3.
                        tokenStart += (k & 0xFF) + 3 & 0xFFFF;
                    } else {
                        tokenStart += (k & 0xFF) * 2 + 3 & 0xFFFF;
                    }
                    break;
                }

                case 0x1E :
                case 0x21 :
                case 0x41 :
                case 0x61 :
                    tokenStart += 3;
                    break;
                case 0x22 :
                case 0x42 :
                case 0x62 :
                    tokenStart += 4;
                    break;
                case 0x23 :
                case 0x43 :
                case 0x63 :
                    tokenStart += 5;
                    break;
                // Plain references and areas are skipped by size without reading their operands.
                case 0x24 :
                case 0x44 :
                case 0x64 :
                    tokenStart += 5;
                    break;
                case 0x25 :
                case 0x45 :
                case 0x65 :
                case 0x2B :
                case 0x4B :
                case 0x6B :
                    tokenStart += 9;
                    break;
                case 0x1F :
                    tokenStart += 9;
                    break;
                case 0x28 :
                case 0x48 :
                case 0x68 :
                    tokenStart += 7;
                    break;
                case 0x29 :
                case 0x49 :
                case 0x69 :
                    tokenStart += 3;
                    break;
                case 0x2A :
                case 0x4A :
                case 0x6A :
                    tokenStart += 5;
                    break;
                case 0x2C :
                case 0x4C :
                case 0x6C :
                case 0x2D :
                case 0x4D :
                case 0x6D :
                    // The first token with any of these opcodes ends the scan with true, before
                    // its operands or any later token are read.
                    return true;
                case 0x1C :
                case 0x1D : {
                    tokenStart += 2;
                    break;
                }

                case 0x19 : {
                    switch (tokens[tokenStart + 1]) {
                        case 0x04 :
                            // This sub-kind reads its length from +4 and advances 4 plus that
                            // value. That equals the 6 plus twice the count at +2 used in the
                            // other two walkers.
                            tokenStart += 4 + (ByteReader.readShort(tokens, tokenStart + 4) & 0xFFFF);
                            break;
                        case 0x01 :
                        case 0x02 :
                        case 0x08 :
                        case 0x10 :
                        case 0x20 :
                        case 0x40 :
                        default :
                            tokenStart += 4;
                            break;
                    }
                    break;
                }
                // Sheet-qualified references and areas are skipped at 7 and 11 bytes with no sheet
                // lookup, since this method has no ctx to resolve sheets against.
                case 0x39 :
                case 0x59 :
                case 0x79 :
                case 0x3A :
                case 0x5A :
                case 0x7A :
                    tokenStart += 7;
                    break;
                case 0x3B :
                case 0x5B :
                case 0x7B :
                    tokenStart += 11;
                    break;
                case 0x3C :
                case 0x5C :
                case 0x7C :
                    tokenStart += 7;
                    break;
                case 0x3D :
                case 0x5D :
                case 0x7D :
                    tokenStart += 11;
                    break;
                case 0x20 :
                case 0x40 :
                case 0x60 :
                    tokenStart += 8;
                    break;
                default :
                    // An unknown opcode ends the scan and returns false, even if a matching token
                    // follows it.
                    return false;
            }
        }
        // Reaching the end without a match returns false. So does an empty stream: a length prefix
        // of 0 gives a length of 2, and the loop never runs.
        return false;
    }

    /**
     * Grows area references whose last row or last column lies on a given index, for rows or
     * columns inserted at the edge of the area.
     *
     * @param ctx sheet context used to resolve 3D references
     * @param b whether same-sheet area tokens are rewritten
     * @param lastRow row index an area must end on to be extended
     * @param lastCol column index an area must end on to be extended
     * @param byRow whether rows ({@code true}) or columns ({@code false}) are extended
     * @param delta amount added to the matching last row or column
     * @param tokenStart start offset of tokens to process, or {@code -1} to derive from {@code tokens}
     * @param length end offset (exclusive) when {@code tokenStart} is explicit
     * @param tokens BIFF formula token stream
     */
    static void remapSheetRefs(ConstantPool ctx, boolean b, int lastRow, int lastCol, boolean byRow, int delta, int tokenStart, int length, byte[] tokens) {
        // z is reused. It first holds the sheet index of a 3D area and then, on a matching sheet,
        // the last row read from the token.
        int tk;
        int z;

        if (tokenStart == -1) {
            tokenStart = 2;
            // The -1 convention is the same as in the other walkers: the first 2 bytes give the
            // stream length.
            length = tokenStart + (ByteReader.readShort(tokens, 0) & 0xFFFF);
        }
        // Only area tokens can change here, and every other case advances by its size.
        while (tokenStart < length) {
            int b2;
            // tk takes the sign-extended byte, and the mask in the switch brings it back to
            // 0..255.
            tk = tokens[tokenStart];
            switch ((tk & 0xFF)) {
                case 0x01 :
                    tokenStart += 5;
                    break;
                case 0x03 :
                case 0x04 :
                case 0x05 :
                case 0x06 :
                case 0x07 :
                case 0x08 :
                case 0x09 :
                case 0x0A :
                case 0x0B :
                case 0x0C :
                case 0x0D :
                case 0x0E :
                case 0x0F :
                case 0x10 :
                case 0x11 :
                case 0x12 :
                case 0x13 :
                case 0x14 :
                case 0x15 :
                case 0x16 : {
                    ++tokenStart;
                    break;
                }

                case 0x17 : {
                    byte k;
                    k = tokens[tokenStart + 1];
                    if (tokens[tokenStart + 2] == 0) {
                        tokenStart += (k & 0xFF) + 3 & 0xFFFF;
                    } else {
                        tokenStart += (k & 0xFF) * 2 + 3 & 0xFFFF;
                    }
                    break;
                }

                case 0x1E :
                case 0x21 :
                case 0x41 :
                case 0x61 :
                    tokenStart += 3;
                    break;
                case 0x1F :
                    tokenStart += 9;
                    break;
                case 0x20 :
                case 0x40 :
                case 0x60 :
                    tokenStart += 8;
                    break;
                case 0x22 :
                case 0x42 :
                case 0x62 :
                    tokenStart += 4;
                    break;
                case 0x23 :
                case 0x43 :
                case 0x63 :
                    tokenStart += 5;
                    break;
                // Single-cell references are skipped unchanged, since only an area has a last row
                // or column to extend.
                case 0x24 :
                case 0x44 :
                case 0x64 :
                    tokenStart += 5;
                    break;
                case 0x28 :
                case 0x48 :
                case 0x68 :
                    tokenStart += 7;
                    break;
                case 0x2A :
                case 0x4A :
                case 0x6A :
                case 0x2C :
                case 0x4C :
                case 0x6C :
                    tokenStart += 5;
                    break;
                case 0x29 :
                case 0x49 :
                case 0x69 :
                    tokenStart += 3;
                    break;
                case 0x25 :
                case 0x45 :
                case 0x65 : {
                    // b gates only the plain area case. A 3D area is extended whenever its sheet
                    // matches ctx, whatever b is.
                    if ((b)) {
                        // byRow picks which end is compared. The first row and first column are
                        // never touched, so an area only grows at its tail, and an area whose last
                        // bound differs is left alone.
                        if ((byRow)) {
                            // The last row of a 2D area is at +3. For example, an area ending on
                            // row 7 with lastRow 7 and delta 2 now ends on row 9.
                            if ((z = (ByteReader.readShort(tokens, tokenStart + 3) & 0xFFFF)) == lastRow) {
                                System.arraycopy(ByteReader.toShortBytes(z + delta), 0, tokens, tokenStart + 3, 2);
                            }
                        }
                        else if ((b2 = tokens[(tokenStart + 7)] & 0xFF) == lastCol)
                        tokens[(tokenStart + 7)] = (byte) (b2 + delta);
                    }
                    // The 9-byte step is taken whether or not an end was extended.
                    tokenStart += 9;
                    break;
                }

                // Other area opcodes are skipped at the same 9 bytes and never extended.
                case 0x2B :
                case 0x4B :
                case 0x6B : {
                    tokenStart += 9;
                    break;
                }

                case 0x2D :
                case 0x4D :
                case 0x6D : {
                    tokenStart += 9;
                    break;
                }

                case 0x1C :
                case 0x1D : {
                    tokenStart += 2;
                    break;
                }

                case 0x19 : {
                    byte k;

                    k = tokens[tokenStart + 1];
                    switch (k) {
                        case 0x04 : {
                            // Sub-kind 0x04 advances 6 plus twice its count, so a count of 3
                            // advances 12 bytes.
                            tokenStart += 6 + (ByteReader.readShort(tokens, tokenStart + 2) & 0xFFFF) * 2;
                            break;
                        }
                        case 0x01 :
                        case 0x02 :
                        case 0x08 :
                        case 0x10 :
                        case 0x20 :
                        case 0x40 :
                        default :
                            tokenStart += 4;

                    }
                    break;
                }
                case 0x39 :
                case 0x59 :
                case 0x79 :
                    tokenStart += 7;
                    break;
                // Sheet-qualified single references are skipped without a sheet lookup, since only
                // areas are extended.
                case 0x3A :
                case 0x5A :
                case 0x7A :
                    tokenStart += 7;
                    break;
                case 0x3B :
                case 0x5B :
                case 0x7B : {
                    // For 3D areas the last row is at +5 and the last column at +9, after the
                    // 2-byte sheet index.
                    z = ByteReader.readShort(tokens, tokenStart + 1) & 0xFFFF;
                    // only 3D areas that resolve to this sheet are extended
                    if (ctx.getWorkbook().getExternSheets().getSheet(z) != ctx.getSheet()) {
                        tokenStart += 11;
                        break;
                    }
                    // The same rule as the plain area applies at the later offsets. A 3D area
                    // ending on row 7 with lastRow 7 and delta 2 now ends on row 9.
                    if ((byRow)) {
                        if ((z = (ByteReader.readShort(tokens, tokenStart + 5) & 0xFFFF)) == lastRow) {
                            System.arraycopy(ByteReader.toShortBytes(z + delta), 0, tokens, tokenStart + 5, 2);
                        }
                    }
                    else if ((b2 = tokens[(tokenStart + 9)] & 0xFF) == lastCol)
                    tokens[(tokenStart + 9)] = (byte) (b2 + delta);
                    tokenStart += 11;
                    break;
                }
                case 0x3C :
                case 0x5C :
                case 0x7C :
                    tokenStart += 7;
                    break;
                case 0x3D :
                case 0x5D :
                case 0x7D :
                    tokenStart += 11;
                    break;

                default :
                    // An opcode this method does not list ends the walk, including 0x02, which has
                    // no case here.
                    return;
            }
        }
    }

    /**
     * Tests whether bit 0x80 of a flags byte is set (row reference is relative).
     *
     * @param rowByte encoded row/column flags byte
     *
     * @return {@code true} if the row reference is relative
     */
    static boolean isRowRelative(byte rowByte) {
        // Masking with 0xFF first keeps the sign bit of a negative byte from mattering. Only bit
        // 0x80 decides the result.
        return (rowByte & 0xFF & 0x80) != 0;
    }

    /**
     * Tests whether bit 0x40 of a flags byte is set (column reference is relative).
     *
     * @param colByte encoded row/column flags byte
     *
     * @return {@code true} if the column reference is relative
     */
    static boolean isColRelative(byte colByte) {
        // For example, a flags byte of 0xC0 has both bits set, so isRowRelative and isColRelative
        // both return true. 0x40 alone makes only this method true.
        return (colByte & 0xFF & 0x40) != 0;
    }

    /**
     * Shifts {@code rowRef[0]} by {@code rowDelta} when it is at or after {@code start}, clamps it to
     * {@code limit}, and returns {@code true} if the shifted value falls before {@code start}.
     */
    static boolean shiftBounded(int start, int rowDelta, int[] rowRef, int limit) {
        // Values before start are left as they are. A shifted value that is still at or after
        // start is capped at limit.
        if (rowRef[0] >= start) {
            // rowRef is a one-element array so that the caller sees the shifted value as well as
            // the boolean result.
            rowRef[0] += rowDelta;
            // True means the shifted value passed before start. For example, start 5, delta -3 and
            // value 6 give 3, so it returns true and rowRef[0] stays 3.
            if (rowRef[0] < start) return true;
            // A positive delta is capped at limit. For example, start 5, limit 100, value 98 and
            // delta 5 leave rowRef[0] at 100 and return false.
            if (rowRef[0] > limit) rowRef[0] = limit;
        }
        // Values before start, and shifted values that stay at or after it, give false.
        return false;
    }

    /**
     * Shifts both ends of a range by {@code rowDelta} when they are at or after {@code start}; the first end
     * clamps to {@code start}, the second to {@code start - 1}, both to {@code limit}. Returns true if the
     * range has become empty.
     */
    static boolean shiftBoundedPair(int start, int rowDelta, int[] rowRef1, int[] rowRef2, int limit) {
        // Each end is shifted on its own, and only when it is at or after start, so an end before
        // start stays fixed while the other moves.
        if (rowRef1[0] >= start) {
            rowRef1[0] += rowDelta;
            // The first end is clamped up to start when it is moved back past it.
            if (rowRef1[0] < start) {
                // For example, start 5, delta -3 and value 6 give 3, which is raised to 5.
                rowRef1[0] = start;
            } else if (rowRef1[0] > limit) {
                // For example, start 5, limit 100, value 97 and delta 5 clamp the first end to
                // 100.
                rowRef1[0] = limit;
            }
        }
        if (rowRef2[0] >= start) {
            rowRef2[0] += rowDelta;
            if (rowRef2[0] < start) {
                // Clamping the second end to start - 1, one less than the first end's floor, lets
                // an area whose rows were all removed come out empty. For example, rows 5..8 with
                // start 5 and delta -10 become 5..4, and the method returns true.
                rowRef2[0] = start - 1;
            } else if (rowRef2[0] > limit) {
                rowRef2[0] = limit;
            }
        }
        // The result is true only when the second end lies before the first. An area that shrank
        // to one row still gives false.
        return rowRef2[0] < rowRef1[0];
    }

    /** As shiftBoundedPair, but each end is only shifted when its flags byte marks it relative. */
    static boolean shiftBoundedFlagged(
        int start, int rowDelta, int[] rowRef1, byte byteRowFlag1, int[] rowRef2, byte byteRowFlag2, int limit) {
        // Ends whose flags byte lacks bit 0x80 stay fixed. In that case only the relative end
        // moves, and the empty check may then compare a moved value with an unmoved one.
        if (isRowRelative(byteRowFlag1) && rowRef1[0] >= start) {
            rowRef1[0] += rowDelta;
            if (rowRef1[0] < start) {
                // An end moved back past start is clamped to start, as in shiftBoundedPair.
                rowRef1[0] = start;
            } else if (rowRef1[0] > limit) {
                rowRef1[0] = limit;
            }
        }
        // Both ends are tested with isRowRelative, and isColRelative is not consulted here.
        if (isRowRelative(byteRowFlag2) && rowRef2[0] >= start) {
            rowRef2[0] += rowDelta;
            if (rowRef2[0] < start) {
                // The second end's floor of start - 1 lets two relative ends report an empty
                // range. Rows 6..7 with start 5 and delta -4 become 5..4, and the method returns
                // true.
                rowRef2[0] = start - 1;
            } else if (rowRef2[0] > limit) {
                rowRef2[0] = limit;
            }
        }
        // For example, with both ends relative, rows 6..9, start 5 and delta -2, the first end
        // goes to 4 and is clamped to 5. The second becomes 7, and the method returns false.
        return rowRef2[0] < rowRef1[0];
    }

}
