/*
 * Rewrites a stream of formula token bytes into a wider layout, one opcode at a time, and appends
 * the result to a RecordWriter. compressRecord picks the bounds and can split a length-prefixed
 * input into a token part and a trailing extra-data part. transcodeOpcodes walks the tokens,
 * recursing into length-prefixed nested segments and back-patching their output lengths.
 * Branch-style tokens go to transcodeShortBranch and transcodeLongBranch, and array tokens make
 * transcodeArrayData move values from the extra-data cursor into a second writer. The token cursor
 * and the extra-data cursor travel together as the int pair that transcodeOpcodes returns.
 */
package com.priredex.export.birt.xlsx.obfuscated;

class RecordCodec {
    /**
     * Inserts two zero bytes after the first two bytes of the formula's data, so a 2-byte head
     * field becomes 4 bytes wide: {a,b,c} becomes {a,b,0,0,c}. Data that is null or shorter than
     * two bytes is left as it is, and data of exactly two bytes is replaced by four zero bytes.
     */
    static void expandHeader(ArrayFormula arrayFormula) {
        byte[] byteArray = arrayFormula.getData();

        if (byteArray == null || byteArray.length < 2) {
            return;
        }
        if (byteArray.length == 2) {
            arrayFormula.setData(new byte[4]);
        } else {
            // Java zero-fills the new array, so indexes 2 and 3 stay zero.
            byte[] arrayOfByte = new byte[byteArray.length + 2];
            System.arraycopy(byteArray, 0, arrayOfByte, 0, 2);
            System.arraycopy(byteArray, 2, arrayOfByte, 4, byteArray.length - 2);
            arrayFormula.setData(arrayOfByte);
        }
    }

    /**
     * Transcodes the tokens that start at paramInt1 and returns the output bytes. With paramInt1
     * of -1 the input is read as a 2-byte length, then that many token bytes, then any extra data.
     * Otherwise tokens run from paramInt1 to the end of the array, and the bare token output is
     * returned with no size fields. paramInt2 and paramInt3 reach the branch transcoders
     * unchanged, as the offsets they add before their 65535 and 255 limit checks.
     */
    public static byte[] compressRecord(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3) {
        RecordWriter arrayData;
        int paramSize = paramArrayOfByte.length;
        int i = paramSize;
        RecordWriter branch = null;
        boolean bool = paramInt1 == -1;

        byte[] arrayInfo;

        // -1: the formula starts with its 2-byte length and may be followed by extra data
        if (bool) {
            paramInt1 = 2;
            // Example: a prefix of 5 makes i = 7, so the tokens occupy indexes 2 to 6 and anything
            // from index 7 on is extra data.
            i = paramInt1 + (ByteUtil.readShort(paramArrayOfByte, 0) & 0xFFFF);
            arrayData = new RecordWriter((i - paramInt1) * 2);

            // The second writer exists only when bytes follow the token part; transcodeArrayData
            // is what fills it.
            if (i != paramArrayOfByte.length) {
                branch = new RecordWriter(paramArrayOfByte.length - i);
            }
        } else {
            arrayData = new RecordWriter(paramSize * 2);
        }

        // The extra-data cursor and the loop end both start at i, because the tokens end where the
        // extra data begins. The returned cursor pair is not needed here, since the writers
        // already hold the output.
        transcodeOpcodes(paramArrayOfByte, paramInt1, i, i, arrayData, branch, paramInt2, paramInt3);

        if (bool) {
            // layout: [4-byte size][formula][4-byte size][extra data]
            int outputLength = 4 + arrayData.size() + 4 +
                    ((branch == null) ? 0 : branch.size());

            arrayInfo = new byte[outputLength];

            System.arraycopy(ByteUtil.toBytes(arrayData.size()), 0, arrayInfo, 0, 4);
            arrayData.writeTo(arrayInfo, 4);

            int dataSize = 4 + arrayData.size();

            // With no extra data this field is never written and stays zero from array
            // initialization, so the output ends with a zero size.
            if (branch != null) {
                System.arraycopy(ByteUtil.toBytes(branch.size()), 0, arrayInfo, dataSize, 4);
                branch.writeTo(arrayInfo, dataSize + 4);
            }
            return arrayInfo;
        }
        arrayInfo = new byte[arrayData.size()];
        arrayData.writeTo(arrayInfo, 0);
        return arrayInfo;
    }

    /**
     * Walks the opcodes from paramInt1 up to paramInt3, writes each one's rewritten form to
     * arrayData, and returns {next token offset, next extra-data offset}. The opcode byte decides
     * how many input bytes the token spans and where the output gets reserved gaps; any opcode not
     * listed is copied as a single byte. paramInt2 is the extra-data cursor. Only array tokens
     * advance it, and it is threaded through nested calls so that data consumed inside a nested
     * segment is not read again.
     */
    private static int[] transcodeOpcodes(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, RecordWriter arrayData, RecordWriter branch, int paramInt4, int paramInt5) {
        while (paramInt1 < paramInt3) {
            int i, j;
            int[] result;

            switch (paramArrayOfByte[paramInt1]) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                    // These opcodes are a single byte with no operands.
                    arrayData.writeByte(paramArrayOfByte[paramInt1]);
                    paramInt1++;
                    continue;
                case 41:
                case 73:
                case 105:
                    // Length-prefixed nested segment: the opcode is followed by a 16-bit input
                    // length. The output gets a 2-byte placeholder that is filled after the nested
                    // tokens are transcoded, because widening makes the output length differ from
                    // the input length.
                    arrayData.writeByte(paramArrayOfByte[paramInt1]);
                    i = ByteUtil.readShort(paramArrayOfByte, paramInt1 + 1) & 0xFFFF;
                    j = arrayData.size();
                    arrayData.reserve(2);
                    paramInt1 += 3;

                    // The recursion stops at paramInt1 + i, so exactly the nested input bytes are
                    // consumed. For example, an input length of 5 whose tokens widen to 9 output
                    // bytes patches 9 into the placeholder.
                    result = transcodeOpcodes(paramArrayOfByte, paramInt1, paramInt2, paramInt1 + i, arrayData, branch, paramInt4, paramInt5);

                    // back-patch the nested length
                    arrayData.patch(j, ByteUtil.toBytes(arrayData.size() - j - 2), 0, 2);
                    // Resuming from the returned cursors keeps both positions correct after the
                    // nested tokens and any extra data they read.
                    paramInt1 = result[0];
                    paramInt2 = result[1];
                    continue;
                case 57:
                case 89:
                case 121:
                    arrayData.copy(paramArrayOfByte, paramInt1, 7);
                    paramInt1 += 7;
                    continue;
                case 1:
                case 2:
                    // Three bytes are copied, a 2-byte gap is reserved, then two more bytes are
                    // copied, so 5 input bytes become 7 output bytes.
                    arrayData.copy(paramArrayOfByte, paramInt1, 3);
                    arrayData.reserve(2);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 3, 2);
                    paramInt1 += 5;
                    continue;
                case 28:
                case 29:
                    arrayData.copy(paramArrayOfByte, paramInt1, 2);
                    paramInt1 += 2;
                    continue;
                case 30:
                case 33:
                case 65:
                case 97:
                    arrayData.copy(paramArrayOfByte, paramInt1, 3);
                    paramInt1 += 3;
                    continue;
                case 31:
                    arrayData.copy(paramArrayOfByte, paramInt1, 9);
                    paramInt1 += 9;
                    continue;
                case 36:
                case 68:
                case 100:
                    arrayData.copy(paramArrayOfByte, paramInt1, 3);
                    arrayData.reserve(2);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 3, 2);

                    paramInt1 += 5;
                    continue;
                case 69:
                case 101:
                    arrayData.copy(paramArrayOfByte, paramInt1, 3);
                    arrayData.reserve(2);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 3, 2);

                    // When bytes +1 and +2 are zero and bytes +3 and +4 are 0xFF, the gap is
                    // filled with 15 and one reserved byte instead of two reserved bytes.
                    if (paramArrayOfByte[paramInt1 + 1] == 0 && paramArrayOfByte[paramInt1 + 2] == 0 && (paramArrayOfByte[paramInt1 + 3] & 0xFF) == 255 && (paramArrayOfByte[paramInt1 + 4] & 0xFF) == 255) {
                        arrayData.writeByte((byte) 15);
                        arrayData.reserve(1);
                    } else {
                        arrayData.reserve(2);
                    }

                    // When byte +5 is zero and byte +7 is 0xFF, the last byte is written with its
                    // low six bits set, so 0x80 becomes 0xBF; otherwise all four bytes are copied
                    // unchanged.
                    if (paramArrayOfByte[paramInt1 + 5] == 0 && (paramArrayOfByte[paramInt1 + 7] & 0xFF) == 255) {
                        arrayData.copy(paramArrayOfByte, paramInt1 + 5, 3);
                        arrayData.writeByte((byte) (paramArrayOfByte[paramInt1 + 8] & 0xFF | 0x3F));
                    } else {
                        arrayData.copy(paramArrayOfByte, paramInt1 + 5, 4);
                    }

                    // Nine input bytes are consumed and 3 + 2 + 2 + 2 + 4 = 13 bytes are written.
                    paramInt1 += 9;
                    continue;
                case 43:
                case 75:
                case 107:
                    arrayData.copy(paramArrayOfByte, paramInt1, 3);
                    arrayData.reserve(2);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 3, 2);
                    arrayData.reserve(2);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 5, 4);

                    paramInt1 += 9;
                    continue;
                case 92:
                    arrayData.copy(paramArrayOfByte, paramInt1, 5);
                    arrayData.reserve(2);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 5, 2);

                    paramInt1 += 7;
                    continue;
                case 59:
                case 91:
                case 123:
                    arrayData.copy(paramArrayOfByte, paramInt1, 5);
                    arrayData.reserve(2);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 5, 2);

                    // Same test and widening as the nine-byte form, shifted two bytes later
                    // because this token has a 5-byte head, so 11 input bytes become 15.
                    if (paramArrayOfByte[paramInt1 + 3] == 0 && paramArrayOfByte[paramInt1 + 4] == 0 && (paramArrayOfByte[paramInt1 + 5] & 0xFF) == 255 && (paramArrayOfByte[paramInt1 + 6] & 0xFF) == 255) {
                        arrayData.writeByte((byte) 15);
                        arrayData.reserve(1);
                    } else {
                        arrayData.reserve(2);
                    }

                    if (paramArrayOfByte[paramInt1 + 7] == 0 && (paramArrayOfByte[paramInt1 + 9] & 0xFF) == 255) {
                        arrayData.copy(paramArrayOfByte, paramInt1 + 7, 3);
                        arrayData.writeByte((byte) (paramArrayOfByte[paramInt1 + 10] & 0xFF | 0x3F));
                    } else {
                        arrayData.copy(paramArrayOfByte, paramInt1 + 7, 4);
                    }

                    paramInt1 += 11;
                    continue;
                case 61:
                case 93:
                case 125:
                    arrayData.copy(paramArrayOfByte, paramInt1, 5);
                    arrayData.reserve(2);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 5, 2);
                    arrayData.reserve(2);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 7, 4);

                    paramInt1 += 11;
                    continue;
                case 34:
                case 66:
                case 98:
                    arrayData.copy(paramArrayOfByte, paramInt1, 4);
                    paramInt1 += 4;
                    continue;
                case 35:
                case 67:
                case 99:
                    arrayData.copy(paramArrayOfByte, paramInt1, 5);
                    paramInt1 += 5;
                    continue;
                case 37:
                    arrayData.copy(paramArrayOfByte, paramInt1, 3);
                    arrayData.reserve(2);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 3, 2);

                    if (paramArrayOfByte[paramInt1 + 1] == 0 && paramArrayOfByte[paramInt1 + 2] == 0 && (paramArrayOfByte[paramInt1 + 3] & 0xFF) == 255 && (paramArrayOfByte[paramInt1 + 4] & 0xFF) == 255) {
                        arrayData.writeByte((byte) 15);
                        arrayData.reserve(1);
                    } else {
                        arrayData.reserve(2);
                    }

                    if (paramArrayOfByte[paramInt1 + 5] == 0 && (paramArrayOfByte[paramInt1 + 7] & 0xFF) == 255) {
                        arrayData.copy(paramArrayOfByte, paramInt1 + 5, 3);
                        arrayData.writeByte((byte) (paramArrayOfByte[paramInt1 + 8] & 0xFF | 0x3F));
                    } else {
                        arrayData.copy(paramArrayOfByte, paramInt1 + 5, 4);
                    }

                    paramInt1 += 9;
                    continue;
                case 38:
                case 39:
                case 40:
                case 70:
                case 71:
                case 72:
                case 102:
                case 103:
                case 104:
                    arrayData.copy(paramArrayOfByte, paramInt1, 5);
                    // Same nested-segment handling as above, but after a 5-byte head that is
                    // copied unchanged, so the 16-bit length sits at +5.
                    i = ByteUtil.readShort(paramArrayOfByte, paramInt1 + 5) & 0xFFFF;
                    j = arrayData.size();
                    arrayData.reserve(2);
                    paramInt1 += 7;

                    result = transcodeOpcodes(paramArrayOfByte, paramInt1, paramInt2, paramInt1 + i, arrayData, branch, paramInt4, paramInt5);

                    // back-patch the nested length
                    arrayData.patch(j, ByteUtil.toBytes(arrayData.size() - j - 2), 0, 2);

                    paramInt1 = result[0];
                    paramInt2 = result[1];
                    continue;
                case 42:
                case 74:
                case 106:
                    arrayData.copy(paramArrayOfByte, paramInt1, 3);
                    arrayData.reserve(2);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 3, 2);

                    paramInt1 += 5;
                    continue;
                case 44:
                case 76:
                case 108:
                    // Five input bytes: the opcode, a 16-bit value, then a byte and its flag byte.
                    transcodeShortBranch(paramArrayOfByte, paramInt1, arrayData, paramInt4, paramInt5);
                    paramInt1 += 5;
                    continue;
                case 45:
                case 77:
                case 109:
                    transcodeLongBranch(paramArrayOfByte, paramInt1, arrayData, paramInt4, paramInt5);
                    paramInt1 += 9;
                    continue;
                case 24:
                    // The byte after opcode 24 selects the span: 14 bytes when it is 25, 6 bytes
                    // when it is 29, and otherwise the opcode alone.
                    if (paramArrayOfByte[paramInt1 + 1] == 25) {
                        arrayData.copy(paramArrayOfByte, paramInt1, 14);
                        paramInt1 += 14;
                        continue;
                    }
                    if (paramArrayOfByte[paramInt1 + 1] == 29) {
                        arrayData.copy(paramArrayOfByte, paramInt1, 6);
                        paramInt1 += 6;
                        continue;
                    }
                    arrayData.writeByte(paramArrayOfByte[paramInt1]);
                    paramInt1++;
                    continue;
                case 23:
                    // Byte +1 is a character count and byte +2 a flag; an empty string becomes its
                    // two head bytes plus a zero flag.
                    if (paramArrayOfByte[paramInt1 + 1] == 0) {
                        arrayData.copy(paramArrayOfByte, paramInt1, 2);
                        arrayData.writeByte((byte) 0);
                        paramInt1 += 3;
                        continue;
                    }
                    if (paramArrayOfByte[paramInt1 + 2] == 0) {
                        // widen single-byte characters to two bytes each
                        arrayData.copy(paramArrayOfByte, paramInt1, 3);
                        // Example: a count of 4 gives 8 output bytes, each input character
                        // followed by a zero from array initialization, and the cursor moves 3 + 4
                        // = 7.
                        j = (paramArrayOfByte[paramInt1 + 1] & 0xFF) * 2;
                        byte[] data = new byte[j];
                        for (i = 0; i < (paramArrayOfByte[paramInt1 + 1] & 0xFF); i++) {
                            data[i * 2] = paramArrayOfByte[paramInt1 + 3 + i];
                        }
                        arrayData.copy(data, 0, data.length);
                        paramInt1 += 3 + (paramArrayOfByte[paramInt1 + 1] & 0xFF) & 0xFFFF;
                        continue;
                    }
                    // Otherwise the characters are already two bytes wide, so the flag is
                    // rewritten as zero and count * 2 bytes are copied.
                    arrayData.copy(paramArrayOfByte, paramInt1, 2);
                    arrayData.writeByte((byte) 0);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 3, (paramArrayOfByte[paramInt1 + 1] & 0xFF) * 2);
                    paramInt1 += 3 + (paramArrayOfByte[paramInt1 + 1] & 0xFF) * 2;
                    continue;
                case 32:
                case 64:
                case 96:
                    // The token writes its opcode and 14 reserved bytes but consumes 8 input
                    // bytes. Its values are read at the extra-data cursor and written to the
                    // second writer, which must be non-null whenever such a token occurs.
                    arrayData.writeByte(paramArrayOfByte[paramInt1]);
                    arrayData.reserve(14);
                    paramInt2 = transcodeArrayData(paramArrayOfByte, paramInt2, branch);
                    paramInt1 += 8;
                    continue;
                case 25:
                    // Opcode 25 emits output only for subtypes 1 and 16, which copy their 4 bytes.
                    // Every other subtype is dropped, and subtype 4 also skips the number of bytes
                    // given by the 16-bit field after its 4-byte head.
                    byte b = paramArrayOfByte[paramInt1 + 1];
                    i = 0;
                    switch (b) {
                        case 2:
                        case 8:
                        case 32:
                            i = 4;
                            break;
                        case 1:
                        case 16:
                            i = 4;
                            arrayData.copy(paramArrayOfByte, paramInt1, 4);
                            break;
                        case 4:
                            i = 4;
                            i += ByteUtil.readShort(paramArrayOfByte, paramInt1 + 4) & 0xFFFF;
                            break;
                        default:
                            i = 4;
                            break;
                    }
                    paramInt1 += i;
                    continue;
                case 60:
                case 124:
                    arrayData.copy(paramArrayOfByte, paramInt1, 5);
                    arrayData.reserve(2);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 5, 2);
                    paramInt1 += 7;
                    continue;
                case 58:
                case 90:
                case 122:
                    arrayData.copy(paramArrayOfByte, paramInt1, 5);
                    arrayData.reserve(2);
                    arrayData.copy(paramArrayOfByte, paramInt1 + 5, 2);
                    paramInt1 += 7;
                    continue;
            }

            arrayData.writeByte(paramArrayOfByte[paramInt1++]);
        }

        return new int[]{paramInt1, paramInt2};
    }


    /**
     * Writes a 5-byte token (opcode, 16-bit value, then a byte and its flag byte) as 7 bytes. The
     * values are copied unchanged; the checks below only choose the filler bytes and whether the
     * flag's low bits are set.
     */
    private static void transcodeShortBranch(byte[] ret, int paramInt, RecordWriter arrayData, int paramInt3, int paramInt4) {
        arrayData.writeByte(ret[paramInt]);
        paramInt++;

        // smallTraget and narrowTarget are 1 when bits 0x80 and 0x40 of the flag byte at opcode +
        // 4 are clear; a value of 1 skips the matching check.
        int smallTraget = ((ret[paramInt + 3] & 0xFF) & 0x80) == 0 ? 1 : 0;
        int narrowTarget = ((ret[paramInt + 3] & 0xFF) & 0x40) == 0 ? 1 : 0;

        int i = ByteUtil.readShort(ret, paramInt) & 0xFFFF;

        // With bit 0x80 set, a value of 65000 plus a paramInt3 of 1000 gives 66000 > 65535, so 15
        // and one reserved byte follow the copied value; otherwise two reserved bytes follow it.
        if (smallTraget == 0 && i + paramInt3 > 65535) {
            arrayData.copy(ret, paramInt, 2);
            arrayData.writeByte((byte) 15);
            arrayData.reserve(1);
        } else {
            arrayData.copy(ret, paramInt, 2);
            arrayData.reserve(2);
        }
        paramInt += 2;


        // With bit 0x40 set and the byte plus paramInt4 above 255 (for example 200 + 100 = 300),
        // the flag byte is written with its low six bits set; otherwise the byte and flag are
        // copied.
        if (narrowTarget == 0 && (ret[paramInt] & 0xFF) + paramInt4 > 255) {
            arrayData.writeByte(ret[paramInt]);
            arrayData.writeByte((byte) (ret[paramInt + 1] & 0xFF | 0x3F));
        } else {
            arrayData.copy(ret, paramInt, 2);
        }
    }

    /**
     * Writes a 9-byte token (opcode, two 16-bit values, then two byte-and-flag pairs) as 13 bytes.
     * It applies the short-branch checks to each value on its own: the flag at opcode + 6 governs
     * the first 16-bit value and the first byte, and the flag at opcode + 8 governs the second
     * ones.
     */
    private static void transcodeLongBranch(byte[] ret, int paramInt, RecordWriter arrayData, int paramInt3, int paramInt4) {
        arrayData.writeByte(ret[paramInt]);
        paramInt++;

        int smallTop = ((ret[paramInt + 5] & 0xFF) & 0x80) == 0 ? 1 : 0;
        int narrowTop = ((ret[paramInt + 5] & 0xFF) & 0x40) == 0 ? 1 : 0;

        int smallBot = ((ret[paramInt + 7] & 0xFF) & 0x80) == 0 ? 1 : 0;
        int narrowBot = ((ret[paramInt + 7] & 0xFF) & 0x40) == 0 ? 1 : 0;

        int top = ByteUtil.readShort(ret, paramInt) & 0xFFFF;

        if (smallTop == 0 && paramInt3 + top > 65535) {
            arrayData.copy(ret, paramInt, 2);
            arrayData.writeByte((byte) 15);
            arrayData.reserve(1);
        } else {
            arrayData.copy(ret, paramInt, 2);
            arrayData.reserve(2);
        }
        paramInt += 2;


        int bot = ByteUtil.readShort(ret, paramInt) & 0xFFFF;

        if (smallBot == 0 && paramInt3 + bot > 65535) {
            arrayData.copy(ret, paramInt, 2);
            arrayData.writeByte((byte) 15);
            arrayData.reserve(1);
        } else {
            arrayData.copy(ret, paramInt, 2);
            arrayData.reserve(2);
        }
        paramInt += 2;


        // Each byte check adds paramInt4 and compares the sum against 255, and it sets the low six
        // bits of the flag read for that same pair.
        if (narrowTop == 0 && (ret[paramInt] & 0xFF) + paramInt4 > 255) {
            arrayData.writeByte(ret[paramInt]);
            arrayData.writeByte((byte) (ret[paramInt + 1] & 0xFF | 0x3F));
        } else {
            arrayData.copy(ret, paramInt, 2);
        }
        paramInt += 2;


        if (narrowBot == 0 && (ret[paramInt] & 0xFF) + paramInt4 > 255) {
            arrayData.writeByte(ret[paramInt]);
            arrayData.writeByte((byte) (ret[paramInt + 1] & 0xFF | 0x3F));
        } else {
            arrayData.copy(ret, paramInt, 2);
        }
        paramInt += 2;
    }

    /**
     * Reads an array of constant values at paramInt in data, appends it to arrayData, and returns
     * the offset just past the last value. The head holds the column count minus one (1 byte) and
     * the row count minus one (16 bits), so 1 and 0 give 2 columns by 1 row; the real counts are
     * written as two 4-byte fields. Values are read row by row, and each starts with a type byte
     * that picks its input size and output form.
     */
    private static int transcodeArrayData(byte[] data, int paramInt, RecordWriter arrayData) {
        int columns = (data[paramInt] & 0xFF) + 1;

        int rows = (ByteUtil.readShort(data, paramInt + 1) & 0xFFFF) + 1;

        paramInt += 3;

        arrayData.copy(ByteUtil.toBytes(columns), 0, 4);
        arrayData.copy(ByteUtil.toBytes(rows), 0, 4);

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                switch (data[paramInt]) {
                    // Type 0 takes 9 input bytes and is written as type 1 with a 2-byte reserved
                    // field, the same form an empty string gets below.
                    case 0:
                        arrayData.writeByte((byte) 1);
                        arrayData.reserve(2);
                        paramInt += 9;
                        break;


                    // Type 1 is written as type 0 followed by its 8 bytes unchanged.
                    case 1:
                        paramInt++;
                        arrayData.writeByte((byte) 0);
                        arrayData.copy(data, paramInt, 8);
                        paramInt += 8;
                        break;


                    case 2:
                        paramInt++;

                        // A string has a 16-bit character count and a flag byte. Flag 0 means one
                        // byte per character and anything else means two, and either form is
                        // re-encoded at two bytes per character.
                        int length = ByteUtil.readShort(data, paramInt) & 0xFFFF;

                        if (length != 0) {
                            arrayData.writeByte((byte) 1);

                            String str = null;
                            if (data[paramInt + 2] == 0) {
                                str = StringCodec.singleByte().decode(data, paramInt + 3, length);
                                paramInt += 3 + length;
                            } else {
                                str = StringCodec.doubleByte().decode(data, paramInt + 3, length * 2);
                                paramInt += 3 + length * 2;
                            }

                            // The count is written as 2 bytes, then exactly count * 2 encoded
                            // bytes. For example, a 3-character single-byte string takes 6 input
                            // bytes and gives 2 + 6 output bytes after its type byte.
                            arrayData.copy(ByteUtil.toBytes(length), 0, 2);
                            arrayData.copy(StringCodec.doubleByte().encode(str), 0, length * 2);
                        } else {
                            arrayData.writeByte((byte) 1);
                            arrayData.reserve(2);
                            paramInt += 3;
                        }
                        break;


                    // Type 4 keeps only the byte after its type byte and is written as type 2; the
                    // rest of its 9 bytes is dropped.
                    case 4:
                        arrayData.writeByte((byte) 2);

                        arrayData.writeByte(data[paramInt + 1]);
                        paramInt += 9;
                        break;


                    // Type 16 keeps the byte after its type byte, padded with 3 reserved bytes,
                    // and is written as type 4.
                    case 16:
                        arrayData.writeByte((byte) 4);

                        arrayData.writeByte(data[paramInt + 1]);
                        arrayData.reserve(3);
                        paramInt += 9;
                        break;
                }
            }
        }

        return paramInt;
    }
}
