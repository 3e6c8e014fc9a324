/*
 * Converts a binary formula token stream into formula text beginning with '='. parseFormula reads
 * the tokens in order as postfix: operand tokens append their text to the shared builder and push
 * its start offset onto a stack, and operators and functions insert their symbols, names,
 * separators and parentheses at those stored offsets rather than building a tree. Cell and area
 * references are written as bracketed references with a leading dot, with a sheet prefix for 3-D
 * tokens, and constant arrays are read from a block after the tokens located by arrayPos. The
 * builder, arrayPos and tokenLength are instance state reset by each parseFormula call, so calls
 * on one instance must not overlap.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;

class FormulaParser {

    /**
     * Output buffer shared by parseFormula and every append helper. Operands are appended at its
     * end, while operators, function names, separators and parentheses are inserted at offsets
     * kept in the exprs stack, so every helper must edit this one builder for those offsets to
     * stay meaningful.
     */
    private StringBuilder formula = new StringBuilder();
    /**
     * Source of the name records, the extern sheet table, the external book list and the sheet
     * count used to resolve name tokens and 3-D references; it is only read here.
     */
    private Workbook workbook;

    /**
     * Only a reference is kept, so each parse sees the workbook's name records and sheet tables as
     * they are at the time of that call.
     */
    FormulaParser(Workbook workbook) {

        this.workbook = workbook;
    }

    /**
     * Reads an unsigned 16-bit one-based index at pos and appends the text of the workbook name
     * record at that index minus one; a stored 3 selects getRecord(2). Called for the ptgName
     * token after its start offset has been pushed.
     */
    private void appendSheetName(byte[] sharedBuffer, int pos) {

        // The & 0xFFFF keeps stored values above 32767 positive before the one-based index is
        // shifted down to zero-based.
        int sheetNameIdx = (ByteUtil.readShort(sharedBuffer,
                pos) & 0xFFFF) - 1;
        formula.append(workbook.getNameRecords().getRecord(sheetNameIdx).getText());
    }

    /**
     * Byte length of the token array for the current call, taken either from tokenLen or from the
     * buffer's leading 4-byte count; set to zero when the tokens simply run to the end of the
     * buffer.
     */
    private int tokenLength;
    /**
     * Read cursor into the constant-array data that follows the token array. appendArray advances
     * it past each array it reads, so the array blocks are consumed in the same order as the
     * ptgArray tokens appear. Zero means no start is known yet, and the first ptgArray then sets
     * it from its own position.
     */
    private int arrayPos;

    /**
     * Returns the formula text with a leading '=', or null for tokens 1 and 2, for any code with
     * no case, or for an external name whose book has no names. arrayProfile is the offset of the
     * first token and tokenLen the token byte count, with -1 selecting the other layouts below.
     * relativeRowOffset and relativeColumnOffset are added to the relative parts of ptgRefN and
     * ptgAreaN references. The builder is emptied before parsing, so the result never carries text
     * from an earlier call.
     */
    String parseFormula(int arrayProfile, int tokenLen, byte[] tokenBuf, int relativeRowOffset, int relativeColumnOffset, boolean isSharedFormula) {
        // Default end used by the third layout, where no length is known and the tokens are taken
        // to fill the rest of the buffer.
        int tokenArrayEnd = tokenBuf.length;
        // Explicit length: the tokens occupy arrayProfile up to arrayProfile + tokenLen, and the
        // array data starts four bytes past their end. For arrayProfile 10 and tokenLen 20 the
        // tokens span bytes 10 to 29, tokenArrayEnd is 30 and arrayPos is 34.
        if (tokenLen != -1) {
            tokenLength = tokenLen;
            arrayPos = arrayProfile + tokenLen + 4;
            tokenArrayEnd = arrayProfile + tokenLen;
        } else if (arrayProfile == -1) {
            arrayProfile = 4;
            tokenLength = ByteUtil.readInt(tokenBuf, 0);
            arrayPos = arrayProfile + tokenLength + 4;
            tokenArrayEnd = arrayProfile + tokenLength;
        } else {
            tokenLength = 0;
            arrayPos = 0;
        }

        // Clear StringBuilder
        formula.delete(0, 0 + formula.length());

        // Holds the decoded text of the most recent non-empty ptgStr. It is appended only when the
        // current string's length is non-zero, so text left from an earlier string is never
        // written for an empty one.
        String referenceString = null;
        // Out-value of sheetPrefix for the latest 3-D reference; every ptgRef3d and ptgArea3d
        // overwrites it, so a bad sheet in one reference does not mark the later ones.
        boolean isSheetRefError = false;
        // Stack of start offsets in formula, one for each operand not yet consumed. Every
        // insertion is made at the start of an operand being combined, which is never below an
        // entry that survives, so deeper entries never need adjusting, and the surviving lowest
        // offset now points at the inserted text. Example: tokens 1, 2, + give "12" with [0,1];
        // '+' inserted at 1 gives "1+2" with [0].
        ArrayList exprs = new ArrayList();

        // Read position in tokenBuf. Each case advances it by its token's full size, opcode
        // included, so one wrong size would misread every later token.
        int ip = arrayProfile;
        // Only the token array is walked here; the array data after tokenArrayEnd is reached
        // through arrayPos, never through ip.
        while (ip < tokenArrayEnd) {
            // tokenBuf[ip] is a signed byte and every case label is at most 125, so codes with the
            // high bit set are negative here and reach default. Codes that differ by 0x20 or 0x40,
            // such as 36, 68 and 100, share one case and are rendered the same.
            switch (tokenBuf[ip]) {
                // Tokens 1 and 2 end the whole parse with null instead of partial text, so callers
                // must handle a null result as well as a string.
                case 1:
                case 2:
                    // ptgExp, ptgTbl
                    return null;
                // Binary operators combine the two top operands, which lie side by side at the end
                // of the builder. The operator goes in at the start of the top one and that entry
                // is popped, leaving the left operand's start as the start of the result. With
                // "[.A1]3" and offsets [0,5], '+' gives "[.A1]+3" and [0].
                case 3: { // +
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, '+');
                    exprs.remove(exprs.size() - 1);

                    // Operator tokens are a single byte, so only the opcode is skipped.
                    ip++;
                    break;
                }
                case 4: { // -
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, '-');
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                case 5: { // *
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, '*');
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                case 6: { // /
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, '/');
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                case 7: { // ^
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, '^');
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                case 8: { // &
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, '&');
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                case 9: { // <
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, '<');
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                // Two-character operators are inserted as one string, so both characters land
                // together ahead of the right operand.
                case 10: { // <=
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, "<=");
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                case 11: { // =
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, '=');
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                case 12: { // >=
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, ">=");
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                case 13: { // >
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, '>');
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                case 14: { // <>
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, "<>");
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                // Intersection is written as a single space between its two operands, using the
                // same insert-and-pop steps as the arithmetic operators.
                case 15: { // ptgIsect
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, " ");
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                // Union joins its operands with ';', the same character used between function
                // arguments in the function helpers.
                case 16: { // ptgUnion
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, ";");
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                // Range joins its two operands with ':', so two cell references become
                // "[.A1]:[.B2]".
                case 17: { // ptgRange
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, ":");
                    exprs.remove(exprs.size() - 1);

                    ip++;
                    break;
                }
                // Unary signs go before the top operand without popping it: one operand in, one
                // out, and its start offset now points at the sign.
                case 18: { // unary +
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, "+");
                    ip++;
                    break;
                }
                case 19: { // unary -
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, "-");
                    ip++;
                    break;
                }
                // The top operand always ends at the builder's end, so appending '%' makes it a
                // suffix of that operand; nothing is inserted, so no offset changes.
                case 20: { // %
                    formula.append("%");

                    ip++;
                    break;
                }
                // Parentheses wrap the top operand: '(' at its start and ')' at the builder's end,
                // which is that operand's end. The entry stays and now points at '('.
                case 21: { // ptgParen
                    int e1 = (Integer) exprs.get(exprs.size() - 1);
                    formula.insert(e1, "(");
                    formula.append(")");

                    ip++;
                    break;
                }
                // A missing argument pushes the current length with no text, giving an empty
                // operand so that a following function still finds the right number of stack
                // entries and places its separators.
                case 22: { // ptgMissArg
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));

                    ip++;
                    break;
                }
                // String constant: opcode, a 16-bit character count, then two bytes per character.
                // Each double quote in the text is doubled, so a"b becomes a""b, and the result is
                // wrapped in quotes; an empty string gives "".
                case 23: { // ptgStr, can be longer than 255
                    ip++;
                    int lenStr = ByteUtil.readShort(tokenBuf,
                            ip) & 0xFFFF;
                    if (lenStr != 0) {
                        // decode is handed the byte count 2 * lenStr starting right after the
                        // count field.
                        referenceString = StringEscaper.replace(StringCodec.getInstance().decode(tokenBuf,
                                ip + 2, 2 * lenStr), "\"", "\"\"");
                    }
                    // Skips the count field and the character bytes; for lenStr 3 the token spans
                    // 1 + 2 + 6 = 9 bytes in all.
                    ip += 2 * lenStr + 2;
                    // The start offset is pushed before the opening quote, so anything later
                    // inserted at this offset goes outside the quotes.
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    formula.append("\"");
                    if (lenStr != 0) {
                        formula.append(referenceString);
                    }
                    formula.append("\"");

                    break;
                }
                // Attribute token: how far ip must move depends on the attribute, so ip is passed
                // to appendAttr in a one-element array, updated there and copied back.
                case 25: { // ptgAttr
                    ip++;
                    int[] ap = new int[1];
                    ap[0] = ip;
                    appendAttr(tokenBuf, ap, exprs);
                    ip = ap[0];

                    break;
                }
                // Error constant: one code byte after the opcode, turned into text by
                // ErrorCodes.toText; the token is two bytes long.
                case 28: { // ptgErr
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    ip++;
                    formula.append(ErrorCodes.toText(tokenBuf[ip]));

                    ip++;
                    break;
                }
                // Boolean constant: a zero byte gives FALSE and any other value TRUE; the token is
                // two bytes long.
                case 29: { // ptgBool
                    ip++;
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    if (tokenBuf[ip] == 0) {
                        formula.append("FALSE");
                    } else {
                        formula.append("TRUE");
                    }

                    ip++;
                    break;
                }
                // Integer constant: an unsigned 16-bit value in the range 0 to 65535 right after
                // the opcode, formatted with the default format symbols; the token is three bytes
                // long.
                case 30: { // ptgInt
                    int intVal = ByteUtil.readShort(tokenBuf,
                            ip + 1) & 0xFFFF;
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));

                    formula.append(IntConverter.format(intVal,
                            FormatSymbols.getDefault()));

                    ip += 3;
                    break;
                }
                // Number constant: an 8-byte double after the opcode, formatted by DoubleFormatter
                // with the default symbols; the token is nine bytes long.
                case 31: { // ptgNum
                    double num = ByteUtil.readDouble(tokenBuf,
                            ip + 1);
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    formula.append(DoubleFormatter.format(num,
                            FormatSymbols.getDefault()));

                    ip += 9;
                    break;
                }
                // Array constant: its values are not inline but in the array block at arrayPos,
                // which appendArray reads and advances. In the token stream itself the token takes
                // eight bytes.
                case 32:
                case 64:
                case 96: { // ptgArray
                    // When the caller gave no array location, the position four bytes past this
                    // opcode is taken as the start of the array data.
                    if (arrayPos == 0) {
                        arrayPos = ip + 4;
                    }
                    // appendArray pushes the array's start offset itself, so this case does not
                    // push.
                    appendArray(tokenBuf, exprs);

                    ip += 8;
                    break;
                }
                // Fixed-argument function: a 16-bit function index follows the opcode, and
                // appendBuiltinFunc derives the argument count from that index. The token is three
                // bytes long.
                case 33:
                case 65:
                case 97: { // ptgFunc
                    ip++;
                    appendBuiltinFunc(tokenBuf, ip, exprs);

                    ip += 2;
                    break;
                }
                // Variable-argument function: an argument-count byte and a 16-bit function index
                // follow the opcode, so the token is four bytes; appendFunction uses the count to
                // find the arguments on the stack.
                case 34:
                case 66:
                case 98: { // ptgFuncVar
                    ip++;
                    // pos is the count byte here; appendFunction reads the function index at pos +
                    // 1.
                    appendFunction(tokenBuf, ip, exprs);

                    ip += 3;
                    break;
                }
                // Defined name: appendSheetName reads the first two bytes after the opcode; the
                // token is five bytes long in all.
                case 35:
                case 67:
                case 99: { // ptgName
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    ip++;
                    appendSheetName(tokenBuf, ip);

                    ip += 4;
                    break;
                }
                // Cell reference without a sheet: a 4-byte row, then a column field whose second
                // byte holds the flags, written as "[.B3]" with '$' marks as the flags require;
                // seven bytes in all.
                case 36:
                case 68:
                case 100: { // ptgRef
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    ip++;
                    formula.append("[." + singleCellReference(tokenBuf,
                            ip) + "]");

                    ip += 6;
                    break;
                }
                // Area reference without a sheet, written with rows and columns as stored, e.g.
                // "[.A1:.B2]"; the token is thirteen bytes long.
                case 37:
                case 69:
                case 101: { // ptgArea
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    ip++;
                    formula.append("[." + areaReferenceReversed(tokenBuf,
                            ip, relativeRowOffset, relativeColumnOffset) + "]");
                    ip += 12;
                    break;
                }
                // Memory-area tokens write no text and push nothing; only their bytes are skipped,
                // seven after the opcode here, so the following tokens stay aligned.
                case 38:
                case 70:
                case 102: { // ptgMemArea
                    ip += 7;
                    break;
                }
                // Also without text: three bytes are skipped and the number of operands is
                // unchanged.
                case 41:
                case 73:
                case 105: { // ptgMemFunc
                    ip += 3;
                    break;
                }
                // Invalid cell reference: written with #REF! for both sheet and cell and pushed as
                // an operand so operators still find it; seven bytes, the size of ptgRef.
                case 42:
                case 74:
                case 106: { // ptgRefErr
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    formula.append("[.#REF!#REF!]");

                    ip += 7;
                    break;
                }
                // Invalid area: the same text as the invalid cell, but thirteen bytes to match
                // ptgArea's size.
                case 43:
                case 75:
                case 107: { // ptgAreaErr
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    formula.append("[.#REF!#REF!]");

                    ip += 13;
                    break;
                }
                // Cell reference relative to the formula's own cell: cellReference applies the row
                // and column offsets; seven bytes in all.
                case 44:
                case 76:
                case 108: { // ptgRefN
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    ip++;
                    formula.append("[." + cellReference(tokenBuf,
                            ip, relativeRowOffset, relativeColumnOffset) + "]");

                    ip += 6;
                    break;
                }
                // Area relative to the formula's own cell: areaReference adds the offsets with
                // wrap-around at the last row and column; thirteen bytes in all.
                case 45:
                case 77:
                case 109: { // ptgAreaN
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    ip++;
                    formula.append("[." + areaReference(tokenBuf,
                            ip, relativeRowOffset, relativeColumnOffset) + "]");
                    ip += 12;
                    break;
                }
                // Name with a book: a 16-bit sheet-reference index selects a book through the
                // extern sheet table, then a 16-bit one-based index selects the name. Seven bytes
                // in all: opcode, sheet index, name index and two further bytes.
                case 57:
                case 89:
                case 121: { // ptgNameX
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    ip++;

                    int ixti = ByteUtil.readShort(tokenBuf,
                            ip) & 0xFFFF;
                    // getBookIndex maps the sheet-reference index to a position in the workbook's
                    // external book list.
                    int xrefIndex = workbook.getExternSheet().getBookIndex(ixti);
                    ExternalLinkBook exBook = null;

                    // A book is used only when the list exists and the position lies inside it;
                    // otherwise the name is looked up among the workbook's own name records.
                    if (workbook.getExternalBooks() != null && xrefIndex < workbook.getExternalBooks().size()) {
                        exBook = (ExternalLinkBook) workbook.getExternalBooks().get(xrefIndex);
                        // An internal entry is treated like a missing one and sent to the
                        // workbook-name branch.
                        if (exBook.isInternal()) {
                            exBook = null;
                        }
                    }
                    ip += 2;
                    int nameIndex = ByteUtil.readShort(tokenBuf,
                            ip) & 0xFFFF;

                    if (exBook == null) {
                        // Workbook-level name: entry nameIndex - 1 of the workbook name records,
                        // so a stored 1 selects record 0.
                        SharedFormula sharedFormula = workbook.getNameRecords().getRecord(nameIndex - 1);
                        formula.append(sharedFormula.getText());
                    } else {
                        // External name: taken from the book's own name list and written in upper
                        // case; a book without names makes the whole parse return null.
                        if (exBook.hasNames()) {
                            ArrayFormula af = (ArrayFormula) exBook.getNames().get(nameIndex - 1);
                            formula.append(af.getName().toUpperCase());
                        } else {
                            return null;
                        }
                    }
                    // Skips the name index and the two bytes after it, leaving ip on the next
                    // token.
                    ip += 4;
                }
                break;
                // 3-D cell reference: a 16-bit sheet-reference index, then the same six bytes as
                // ptgRef, nine bytes in all. It is written as "[Sheet.B3]", or as "[.#REF!#REF!]"
                // when the sheet cannot be resolved.
                case 58:
                case 90:
                case 122: { // ptgRef3d
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    ip++;
                    formula.append("[");
                    // sheetPrefix already returns the sheet text, so the bad-sheet result comes
                    // back through this one-element array.
                    boolean[] refError = {isSheetRefError};
                    String sheet = sheetPrefix(tokenBuf, ip, refError);
                    isSheetRefError = refError[0];
                    // On a bad sheet the cell bytes are skipped unread; both branches advance ip
                    // by the same 2 + 6 bytes, so the next token is found either way.
                    if (isSheetRefError) {
                        ip += 2;
                        formula.append(".#REF!#REF!");
                    } else {
                        formula.append(sheet);
                        formula.append('.');
                        ip += 2;
                        formula.append(singleCellReference(tokenBuf, ip));
                    }
                    formula.append(']');
                    ip += 6;
                    break;
                }
                // 3-D area: a 16-bit sheet-reference index then the twelve area bytes, fifteen
                // bytes in all; the area is written as stored, with no offsets added.
                case 59:
                case 91:
                case 123: { // ptgArea3d
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    ip++;
                    formula.append('[');
                    boolean[] refError = {isSheetRefError};
                    String sheet = sheetPrefix(tokenBuf, ip, refError);
                    isSheetRefError = refError[0];
                    if (isSheetRefError) {
                        ip += 2;
                        formula.append(".#REF!#REF!");
                    } else {
                        formula.append(sheet);
                        formula.append('.');
                        ip += 2;
                        formula.append(areaReferenceReversed(tokenBuf,
                                ip, relativeRowOffset, relativeColumnOffset));
                    }
                    formula.append(']');
                    ip += 12;
                    break;
                }
                // Invalid 3-D cell: opcode plus eight bytes, the size of ptgRef3d, with the same
                // text as the other reference errors.
                case 60:
                case 92:
                case 124: { // ptgRefErr3d
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    ip++;
                    formula.append('[');
                    formula.append(".#REF!#REF!");
                    formula.append(']');
                    ip += 8;
                    break;
                }
                // Invalid 3-D area: opcode plus fourteen bytes, the size of ptgArea3d.
                case 61:
                case 93:
                case 125: { // ptgAreaErr3d
                    ListUtil.push(exprs, Integer.valueOf(formula.length()));
                    ip++;
                    formula.append('[');
                    formula.append(".#REF!#REF!");
                    formula.append(']');
                    ip += 14;
                    break;
                }
                // Any other code, such as 24, 26 or 27, ends the parse with null; no partial text
                // is returned.
                default:
                    return null;
            }
        }

        // The '=' is added only after all tokens, because every stored offset counts from the
        // builder's start and an earlier prefix would have had to be allowed for in each of them.
        formula.insert(0, '=');

        FormulaParser fp = null;

        // The result is built from the shared builder, which the next parseFormula call empties
        // and refills.
        return ObjectConverter.asString(formula);

    }

    /**
     * Renders one array constant from the data at arrayPos: a 4-byte column count, a 4-byte row
     * count, then the values row by row, each led by a type byte. Columns are separated by ',' and
     * rows by ';', so a 2 by 2 array of 1, 2, 3, 4 becomes {1.0,2.0;3.0,4.0}, pushed as a single
     * operand.
     */
    private void appendArray(byte[] arrayBuf,
                             ArrayList exprs) {

        // The start is pushed before '{', so the whole array, braces included, counts as one
        // operand for operators and functions.
        ListUtil.push(exprs, Integer.valueOf(formula.length()));
        formula.append('{');
        // Columns are read before rows; reading them the other way would transpose the array and
        // misplace its separators.
        int c = ByteUtil.readInt(arrayBuf, arrayPos);
        arrayPos += 4;
        int r = ByteUtil.readInt(arrayBuf, arrayPos);
        arrayPos += 4;

        // A separator follows each value except the last of its row, and each row except the last,
        // so no trailing ',' or ';' is written.
        for (int i = 0; i < r; i++) {
            for (int j = 0; j < c; j++) {
                switch (arrayBuf[arrayPos]) {
                    // Number: an 8-byte double appended with StringBuilder.append(double), so
                    // whole numbers keep a decimal part, e.g. 3.0; nine bytes per value.
                    case 0: { // number
                        arrayPos++;
                        formula.append(
                                ByteUtil.readDouble(arrayBuf, arrayPos));

                        arrayPos += 8;
                        if (j != c - 1) {
                            formula.append(',');
                        }
                        break;
                    }
                    // String: a 16-bit character count, then two bytes per character, wrapped in
                    // quotes. An empty string writes nothing, not even the quotes.
                    case 1: { // string
                        arrayPos++;
                        int strLen = ByteUtil.readShort(arrayBuf,
                                arrayPos) & 0xFFFF;
                        if (strLen != 0) {
                            formula.append("\"");

                            String str = StringCodec.getInstance().decode(arrayBuf, arrayPos + 2, 2 * strLen);
                            arrayPos += 2 + 2 * strLen;

                            formula.append(str);
                            formula.append("\"");
                        } else {
                            // For an empty string only the count field remains to skip, three
                            // bytes per value with the type byte.
                            arrayPos += 2;
                        }
                        if (j != c - 1) {
                            formula.append(',');
                        }
                        break;
                    }
                    // Boolean: the byte after the type is compared with 1 and appended as true or
                    // false in lower case; two bytes per value.
                    case 2: { // bool
                        formula.append(arrayBuf[arrayPos + 1] == 1);
                        if (j != c - 1) {
                            formula.append(',');
                        }
                        arrayPos += 2;
                        break;
                    }
                    // Error: the code byte after the type is turned into text by
                    // ErrorCodes.toText; each value takes five bytes, so three bytes after the
                    // code are skipped.
                    case 4: { // error
                        formula.append(
                                ErrorCodes.toText(arrayBuf[arrayPos + 1]));
                        if (j != c - 1) {
                            formula.append(',');
                        }
                        arrayPos += 5;
                        break;
                    }
                }
            }
            if (i != r - 1) {
                formula.append(';');
            }
        }

        // The closing brace goes at the end, while the entry pushed at the start still points at
        // '{'.
        formula.append('}');

    }

    /**
     * Handles the attribute byte at p[0] and leaves p[0] on the next token; p is a one-element
     * array so the new position flows back to parseFormula.
     */
    private void appendAttr(byte[] tokenBuf, int[] p,
                            ArrayList exprs) {

        switch (tokenBuf[p[0]]) {
            // Choose: moves three bytes ahead, reads a 16-bit value there and advances by that
            // value. No text is written and the stack is not touched.
            case 4: { // tAttrChoose
                p[0] += 3;
                int choose_len = ByteUtil.readShort(tokenBuf, p[0]) & 0xFFFF;
                p[0] += choose_len;

                break;
            }
            // Sum: wraps the top operand as SUM(...) and leaves the stack as it is, since one
            // operand becomes one call; the attribute takes three bytes.
            case 16: { // tAttrSum
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "SUM(");
                formula.append(")");

                p[0] += 3;
                break;
            }
            // Any other attribute writes no text and takes three bytes: the attribute byte and two
            // more.
            default: {
                p[0] += 3;
                break;
            }
        }
    }

    /**
     * Resolves the 16-bit sheet-reference index at pos and returns the sheet text for a 3-D
     * reference. When the resolved sheet lies outside 0 to sheetCount - 1 it returns "#REF!" and
     * sets isSheetRefErr[0]; with three sheets, a resolved -1 or 3 is an error.
     */
    private String sheetPrefix(byte[] sharedBuffer, int pos,
                               boolean[] isSheetRefErr) {

        // Cleared first so the flag reflects only this reference, whatever value the caller passed
        // in.
        isSheetRefErr[0] = false;

        int sheetNameIdx = ByteUtil.readShort(sharedBuffer,
                pos) & 0xFFFF;
        int sheet = workbook.getExternSheet().getSheetIndex(sheetNameIdx);
        if (sheet < 0 || sheet >= workbook.getSheetCount()) { // #REF!
            isSheetRefErr[0] = true;
            return "#REF!";
        }
        // The text comes from CellRefCodec.sheetName, which is given the raw sheet-reference index
        // rather than the resolved sheet number.
        return CellRefCodec.sheetName(sheetNameIdx, workbook, 0, null);
    }

    /**
     * Renders a relative area as "A1:.B2" (the caller adds "[." and "]"), adding the row or column
     * offset to each part whose flag bit is set. The layout is first row and last row, four bytes
     * each, then the first and last column fields, each with its flag byte second.
     */
    private String areaReference(byte[] tokenBuf,
                                 int pos, int relativeRowOffset,
                                 int relativeColumnOffset) {

        int startRow = ByteUtil.readInt(tokenBuf, pos);
        int startCol = CellRefCodec.readColumn(tokenBuf,
                pos + 8);
        int endRow = ByteUtil.readInt(tokenBuf, pos + 4);
        int endCol = CellRefCodec.readColumn(tokenBuf,
                pos + 10);
        StringBuilder sb = new StringBuilder();
        boolean isFirstRowRelative = true, isFirstColRelative = true,
                isLastRowRelative = true, isLastColRelative = true;

        // In each column field's flag byte, 0x80 is the row bit and 0x40 the column bit. The
        // booleans start true and are cleared when their bit is set; true writes a '$', false
        // means the offset is added.
        if (((tokenBuf[pos + 9] & 0xFF) & 128) != 0) {
            isFirstRowRelative = false;
        }
        if (((tokenBuf[pos + 9] & 0xFF) & 64) != 0) {
            isFirstColRelative = false;
        }
        if (((tokenBuf[pos + 11] & 0xFF) & 128) != 0) {
            isLastRowRelative = false;
        }
        if (((tokenBuf[pos + 11] & 0xFF) & 64) != 0) {
            isLastColRelative = false;
        }

        // Rows 0 to 1048575 cover every row, so the area is written as whole columns, e.g. "E:.E"
        // or "$E:.$E"; no offset is added in this form.
        if (startRow == 0 && endRow == 1048575) {
            // Whole-column range such as E:E
            if (isFirstColRelative != false) {
                sb.append("$");
            }
            sb.append(CellAddress.columnName(startCol));
            sb.append(':');
            sb.append('.');
            if (isLastColRelative != false) {
                sb.append("$");
            }
            sb.append(CellAddress.columnName(endCol));

            return ObjectConverter.asString(sb);
        } else if (startCol == 0 && endCol == 16383) {
            // Whole-row range such as 1:2
            if (isFirstRowRelative != false) {
                sb.append("$");
            }
            // The whole-row form writes one-based row numbers, so stored rows 0 and 1 give "1:.2";
            // columns 0 to 16383 mean every column.
            sb.append(startRow + 1);
            sb.append(':');
            sb.append('.');
            if (isLastRowRelative != false) {
                sb.append("$");
            }
            sb.append(endRow + 1);
            return ObjectConverter.asString(sb);
        }

        // For a first column with its bit set the offset is added, and a sum past 16383 wraps from
        // the first column: column 16380 with offset 10 gives 16390 - 16384 = 6.
        if (isFirstColRelative != false) {
            sb.append('$');
        } else {
            if (startCol + relativeColumnOffset > 16383) {
                // wrap around past the last column
                startCol = startCol + relativeColumnOffset - 16383 - 1;
            } else {
                startCol += relativeColumnOffset;
            }
        }
        sb.append(CellAddress.columnName(startCol));

        if (isFirstRowRelative != false) {
            sb.append('$');
        } else {
            // Rows wrap the same way at 1048575: row 1048570 with offset 10 becomes 1048580 -
            // 1048576 = 4.
            if (startRow + relativeRowOffset > 1048575) {
                // wrap around past the last row
                startRow = startRow + relativeRowOffset - 1048575 - 1;
            } else {
                startRow += relativeRowOffset;
            }
        }
        sb.append(startRow + 1); // row index starts from 1
        // The second endpoint is led by '.', matching the sheet-less marker the callers place
        // before the first, so the text reads "A1:.B2".
        sb.append(':');
        sb.append('.');
        // The last column and last row follow the same flag and wrap rules as the first ones.
        if (isLastColRelative != false) {
            sb.append('$');
        } else {
            if (endCol + relativeColumnOffset > 16383) {
                endCol = endCol + relativeColumnOffset - 16383 - 1;
            } else {
                endCol += relativeColumnOffset;
            }
        }
        sb.append(CellAddress.columnName(endCol));
        if (isLastRowRelative != false) {
            sb.append('$');
        } else {
            if (endRow + relativeRowOffset > 1048575) {
                endRow = endRow + relativeRowOffset - 1048575 - 1;
            } else {
                endRow += relativeRowOffset;
            }
        }
        sb.append(endRow + 1);
        return ObjectConverter.asString(sb);
    }

    /**
     * Renders an area as stored, with the same flag bits and whole-row or whole-column forms as
     * areaReference but without ever adding relativeRowOffset or relativeColumnOffset. Used for
     * ptgArea and ptgArea3d.
     */
    private String areaReferenceReversed(byte[] tokenBuf,
                                         int pos, int relativeRowOffset, int relativeColumnOffset) {

        // Same layout as in areaReference: rows at pos and pos + 4, column fields at pos + 8 and
        // pos + 10 with flag bytes at pos + 9 and pos + 11.
        int startRow = ByteUtil.readInt(tokenBuf, pos);
        int endRow = ByteUtil.readInt(tokenBuf, pos + 4);
        int startCol = CellRefCodec.readColumn(tokenBuf,
                pos + 8);
        int endCol = CellRefCodec.readColumn(tokenBuf,
                pos + 10);

        StringBuilder sb = new StringBuilder();
        boolean isFirstRowRelative = true, isFirstColRelative = true,
                isLastRowRelative = true, isLastColRelative = true;

        if (((tokenBuf[pos + 9] & 0xFF) & 128) != 0) {
            isFirstRowRelative = false;
        }
        if (((tokenBuf[pos + 9] & 0xFF) & 64) != 0) {
            isFirstColRelative = false;
        }
        if (((tokenBuf[pos + 11] & 0xFF) & 128) != 0) {
            isLastRowRelative = false;
        }
        if (((tokenBuf[pos + 11] & 0xFF) & 64) != 0) {
            isLastColRelative = false;
        }

        if (startRow == 0 && endRow == 1048575) {
            // Whole-column range such as E:E
            if (isFirstColRelative != false) {
                sb.append("$");
            }
            sb.append(CellAddress.columnName(startCol));
            sb.append(':');
            sb.append('.');
            if (isLastColRelative != false) {
                sb.append("$");
            }
            sb.append(CellAddress.columnName(endCol));

            return ObjectConverter.asString(sb);
        } else if (startCol == 0 && endCol == 16383) {
            // Whole-row range such as 1:2
            if (isFirstRowRelative != false) {
                sb.append("$");
            }
            sb.append(startRow + 1);
            sb.append(':');
            sb.append('.');
            if (isLastRowRelative != false) {
                sb.append("$");
            }
            sb.append(endRow + 1);
            return ObjectConverter.asString(sb);
        }
        // With no flag bits set, stored rows 0 to 1 and columns 0 to 1 give "$A$1:.$B$2"; with all
        // four bits set the same area gives "A1:.B2".
        if (isFirstColRelative != false) {
            sb.append('$');
        }
        sb.append(CellAddress.columnName(startCol));
        if (isFirstRowRelative != false) {
            sb.append('$');
        }
        sb.append(startRow + 1); // row index starts from 1
        sb.append(':');
        sb.append('.');
        if (isLastColRelative != false) {
            sb.append('$');
        }
        sb.append(CellAddress.columnName(endCol));
        if (isLastRowRelative != false) {
            sb.append('$');
        }
        sb.append(endRow + 1);

        return ObjectConverter.asString(sb);
    }

    /**
     * Renders a single relative cell for ptgRefN. The row and column come from
     * CellRefCodec.readRelativeRow and readRelativeColumn, which are given the offsets and the
     * flag byte at pos + 5; '$' goes before each part whose flag bit is clear.
     */
    private String cellReference(byte[] buf, int pos,
                                 int relativeRowOffset, int relativeColumnOffset) {

        int r = CellRefCodec.readRelativeRow(buf,
                pos, relativeRowOffset, buf[pos + 5]);
        int c = CellRefCodec.readRelativeColumn(buf,
                pos + 4, relativeColumnOffset, buf[pos + 5]);
        byte flag_relative = buf[pos + 5];

        // This local builder shadows the shared formula field, so building the reference leaves
        // the formula text and its stored offsets untouched.
        StringBuilder formula = new StringBuilder();

        // 0x40 is the column bit and 0x80 the row bit, the same bits tested by the area and
        // single-cell helpers.
        if ((flag_relative & 0xFF & 0x40) == 0) {
            formula.append('$');
        }
        formula.append(CellAddress.columnName(c));
        if ((flag_relative & 0xFF & 0x80) == 0) {
            formula.append('$');
        }
        // Row and column names are built separately here, through columnName and rowName, whereas
        // singleCellReference starts from cellName.
        formula.append(CellAddress.rowName(r));

        return ObjectConverter.asString(formula);
    }

    /**
     * Renders a stored cell without offsets: cellName gives the plain name, then '$' marks are
     * inserted for each part whose flag bit is clear. With both bits clear, "B3" becomes "$B3" and
     * then "$B$3".
     */
    private String singleCellReference(byte[] formulaData, int pos) {

        // Layout: a 4-byte row at pos, then the column field at pos + 4 with its flag byte at pos
        // + 5.
        int r = ByteUtil.readInt(formulaData, pos);
        int c = CellRefCodec.readColumn(formulaData,
                pos + 4);
        boolean isFirstColRelative = true, isFirstRowRelative = true;
        byte flag = formulaData[pos + 5];

        if (((flag & 0xFF) & 64) != 0) {
            isFirstColRelative = false;
        }
        if (((flag & 0xFF) & 128) != 0) {
            isFirstRowRelative = false;
        }

        String formula;
        formula = CellAddress.cellName(r, c);
        // With both bits set no mark is needed and cellName's text is returned unchanged.
        if (isFirstRowRelative != false || isFirstColRelative != false) {
            StringBuilder sb = new StringBuilder(formula);
            // The column mark goes in first, at index 0, so the search for the row's position runs
            // over the already-shifted text.
            if (isFirstColRelative != false) {
                sb.insert(0, '$');
            }
            if (isFirstRowRelative != false) {
                // find the first digit
                int index = 1; // At least one character in the column name
                for (; index < sb.length(); index++) {
                    if (Character.isDigit(sb.charAt(index))) {
                        ;
                        break;
                    }
                }
                // With no digit in the text there is no row to mark, and null is returned in place
                // of a reference.
                if (index < sb.length()) {
                    sb.insert(index, '$');
                } else {
                    return null;
                }
            }
            formula = ObjectConverter.asString(sb);
        }

        return formula;
    }

    /**
     * Wraps the arguments of a variable-argument call with function index 255:
     * the first argument is left in front of the parenthesis and the rest are
     * joined with commas.
     */
    private void wrapFuncArgs(byte[] tokens, int pos, ArrayList exprs) {

        // The count byte includes the function-name operand, so the real argument count is one
        // less; for a count of 3 there are two arguments after the name.
        int argCnt = (tokens[pos] & 0xFF) - 1;
        // Commas go before every argument but the first, working from the top of the stack down,
        // so each insert lies above the offsets still to be read.
        for (int i = 1; i < argCnt; i++) {
            int e = (Integer) exprs.get(exprs.size() - i);
            formula.insert(e, ',');
        }
        // Entry of the first real argument, just above the name operand; '(' goes at its start,
        // leaving the name in front of the parenthesis.
        int e_begin = exprs.size() - argCnt;
        int e1 = 0;
        // With no arguments, a count of 1, this index equals the stack size, so the current end is
        // pushed and '(' lands there, giving name().
        if (e_begin < exprs.size()) {
            e1 = (Integer) exprs.get(e_begin);
        } else {
            e1 = formula.length();
            ListUtil.push(exprs, Integer.valueOf(e1));
        }
        formula.insert(e1, "(");
        // removeRange is called with start size - count + 1 and length count - 1, the entries of
        // the arguments, so the name's offset remains as the entry for the whole call.
        if ((tokens[pos] & 0xFF) - 1 > 0) {
            ListUtil.removeRange(exprs, exprs.size() - (tokens[pos] & 0xFF) + 1,
                    (tokens[pos] & 0xFF) - 1);
        }

        // Example: name N and arguments a and b with entries [n, a, b] and a count of 3: ','
        // before b, '(' before a, then this ')' gives N(a,b) with [n] left.
        formula.append(")");

    }

    /**
     * Closes a variable-argument call: the count byte at pos tells how many stack operands are its
     * arguments, and the 16-bit index at pos + 1 selects the name. Arguments are joined with ';',
     * the name and '(' go before the first, and ')' is appended. Index 255 goes to wrapFuncArgs
     * instead.
     */
    private void appendFunction(byte[] tokens, int pos,
                                ArrayList exprs) {

        int index = ByteUtil.readShort(tokens,
                pos + 1);
        // Only the low 16 bits are compared, so the sign of the value read does not affect the
        // match with 255.
        if ((index & 0xFFFF) == 0xff) {
            wrapFuncArgs(tokens, pos, exprs);
            return;
        }

        // Separators are inserted from the top argument down, highest offset first, so the offsets
        // still to be read are not moved by earlier inserts.
        for (int i = 1; i < (tokens[pos] & 0xFF); i++) {
            int e = (Integer) exprs.get(exprs.size() - i);
            formula.insert(e, ';');
        }
        // Entry of the first argument: for a count of 3 on a stack of 5 entries it is index 2.
        int e_begin = exprs.size() - (tokens[pos] & 0xFF);
        int e1 = 0;
        // A call without arguments has no entry, so the current end is pushed as its start and the
        // name is appended there, giving for example COUNT().
        if (e_begin < exprs.size()) {
            e1 = (Integer) exprs.get(e_begin);
        } else {
            e1 = formula.length();
            ListUtil.push(exprs, Integer.valueOf(e1));
        }

        // The name is inserted at the first argument's start, so that entry becomes the start of
        // the whole call.
        switch (index) {
            // The cases differ only in the name text; supporting another function means adding a
            // case with its index and name here.
            case 0: { // COUNT
                formula.insert(e1, "COUNT(");
                break;
            }
            case 1: { // IF
                formula.insert(e1, "IF(");
                break;
            }
            case 4: { // SUM
                formula.insert(e1, "SUM(");
                break;
            }
            case 5: { // AVERAGE
                formula.insert(e1, "AVERAGE(");
                break;
            }
            case 6: { // MIN
                formula.insert(e1, "MIN(");
                break;
            }
            case 7: { // MAX
                formula.insert(e1, "MAX(");
                break;
            }
            case 8: { // ROW
                formula.insert(e1, "ROW(");
                break;
            }
            case 9: { // COLUMN
                formula.insert(e1, "COLUMN(");
                break;
            }
            case 11: { // NPV
                formula.insert(e1, "NPV(");
                break;
            }
            case 12: { // STDEV
                formula.insert(e1, "STDEV(");
                break;
            }
            case 13: { // DOLLAR
                formula.insert(e1, "DOLLAR(");
                break;
            }
            case 14: { // FIXED
                formula.insert(e1, "FIXED(");
                break;
            }
            case 28: { // LOOKUP
                formula.insert(e1, "LOOKUP(");
                break;
            }
            case 29: { // INDEX
                formula.insert(e1, "INDEX(");
                break;
            }
            case 36: { // AND
                formula.insert(e1, "AND(");
                break;
            }
            case 37: { // OR
                formula.insert(e1, "OR(");
                break;
            }
            case 46: { // VAR
                formula.insert(e1, "VAR(");
                break;
            }
            case 49: { // LINEST
                formula.insert(e1, "LINEST(");
                break;
            }
            case 50: { // TREND
                formula.insert(e1, "TREND(");
                break;
            }
            case 51: { // LOGEST
                formula.insert(e1, "LOGEST(");
                break;
            }
            case 52: { // GROWTH
                formula.insert(e1, "GROWTH(");
                break;
            }

            case 56: { // PV
                formula.insert(e1, "PV(");
                break;
            }
            case 57: { // FV
                formula.insert(e1, "FV(");
                break;
            }
            case 59: { // PMT
                formula.insert(e1, "PMT(");
                break;
            }
            case 62: { // IRR
                formula.insert(e1, "IRR(");
                break;
            }
            case 64: { // MATCH
                formula.insert(e1, "MATCH(");
                break;
            }
            case 70: { // WEEKDAY
                formula.insert(e1, "WEEKDAY(");
                break;
            }
            case 78: { // OFFSET
                formula.insert(e1, "OFFSET(");
                break;
            }
            case 82: { // SEARCH
                formula.insert(e1, "SEARCH(");
                break;
            }
            case 100: { // CHOOSE
                formula.insert(e1, "CHOOSE(");
                break;
            }
            case 101: { // HLOOKUP
                formula.insert(e1, "HLOOKUP(");
                break;
            }
            case 102: { // VLOOKUP
                formula.insert(e1, "VLOOKUP(");
                break;
            }
            case 109: { // LOG
                formula.insert(e1, "LOG(");
                break;
            }
            case 115: { // LEFT
                formula.insert(e1, "LEFT(");
                break;
            }
            case 116: { // RIGHT
                formula.insert(e1, "RIGHT(");
                break;
            }

            case 120: { // SUBSTITUTE
                formula.insert(e1, "SUBSTITUTE(");
                break;
            }
            case 124: { // FIND
                formula.insert(e1, "FIND(");
                break;
            }
            case 125: { // CELL
                formula.insert(e1, "CELL(");
                break;
            }
            case 144: { // DDB
                formula.insert(e1, "DDB(");
                break;
            }
            case 148: { // INDIRECT
                formula.insert(e1, "INDIRECT(");
                break;
            }
            case 169: { // COUNTA
                formula.insert(e1, "COUNTA(");
                break;
            }
            case 183: { // PRODUCT
                formula.insert(e1, "PRODUCT(");
                break;
            }
            case 193: { // STDEVP
                formula.insert(e1, "STDEVP(");
                break;
            }
            case 194: { // VARP
                formula.insert(e1, "VARP(");
                break;
            }
            case 197: { // TRUNC
                formula.insert(e1, "TRUNC(");
                break;
            }
            // Index 204 is written with the same name as index 13.
            case 204: { // DOLLAR
                formula.insert(e1, "DOLLAR(");
                break;
            }

            case 216: { // RANK
                formula.insert(e1, "RANK(");
                break;
            }
            case 219: { // ADDRESS
                formula.insert(e1, "ADDRESS(");
                break;
            }
            case 220: { // DAYS360
                formula.insert(e1, "DAYS360(");
                break;
            }
            case 227: { // MEDIAN
                formula.insert(e1, "MEDIAN(");
                break;
            }
            case 228: { // SUMPRODUCT
                formula.insert(e1, "SUMPRODUCT(");
                break;
            }
            case 269: { // AVEDEV
                formula.insert(e1, "AVEDEV(");
                break;
            }
            case 270: { // BETADIST
                formula.insert(e1, "BETADIST(");
                break;
            }
            case 272: { // BETAINV
                formula.insert(e1, "BETAINV(");
                break;
            }
            case 317: { // PROB
                formula.insert(e1, "PROB(");
                break;
            }
            case 318: { // DEVSQ
                formula.insert(e1, "DEVSQ(");
                break;
            }
            case 319: { // GEOMEAN
                formula.insert(e1, "GEOMEAN(");
                break;
            }
            case 320: { // HARMEAN
                formula.insert(e1, "HARMEAN(");
                break;
            }
            case 321: { // SUMSQ
                formula.insert(e1, "SUMSQ(");
                break;
            }
            case 322: { // KURT
                formula.insert(e1, "KURT(");
                break;
            }
            case 323: { // SKEW
                formula.insert(e1, "SKEW(");
                break;
            }
            case 324: { // ZTEST
                formula.insert(e1, "ZTEST(");
                break;
            }
            case 329: { // PERCENTRANK
                formula.insert(e1, "PERCENTRANK(");
                break;
            }
            case 330: { // MODE
                formula.insert(e1, "MODE(");
                break;
            }
            case 336: { // CONCATENATE
                formula.insert(e1, "CONCATENATE(");
                break;
            }
            case 344: { // SUBTOTAL
                formula.insert(e1, "SUBTOTAL(");
                break;
            }
            case 345: { // SUMIF
                formula.insert(e1, "SUMIF(");
                break;
            }

            case 354: { // ROMAN
                formula.insert(e1, "ROMAN(");
                break;
            }

            // From here on the cases carry no trailing comment; the inserted text is the only
            // record of the name for each index.
            case 358: {
                formula.insert(e1, "GETPIVOTDATA(");
                break;
            }
            case 359: {
                formula.insert(e1, "HYPERLINK(");
                break;
            }
            case 361: {
                formula.insert(e1, "AVERAGEA(");
                break;
            }
            case 363: {
                formula.insert(e1, "MINA(");
                break;
            }
            case 364: {
                formula.insert(e1, "STDEVPA(");
                break;
            }
            case 366: {
                formula.insert(e1, "STDEVA(");
                break;
            }
            case 367: {
                formula.insert(e1, "VARA(");
                break;
            }
            default: {
                return;
            }
        }

        // Drops the later argument entries, starting just above the first with a count of argc -
        // 1, so for SUM of two references the entries [0,5] become [0].
        if ((tokens[pos] & 0xFF) - 1 > 0) {
            ListUtil.removeRange(exprs, exprs.size() - (tokens[pos] & 0xFF) + 1,
                    (tokens[pos] & 0xFF) - 1);
        }

        // Worked example: [.A1] and [.B1] at entries [0,5], count 2, index 4: ';' at 5 and "SUM("
        // at 0 give SUM([.A1];[.B1]) once this ')' is appended.
        formula.append(")");
    }

    /**
     * Closes a fixed-argument call whose 16-bit function index is at pos. Each case knows its own
     * argument count: one-argument functions wrap the top operand, zero-argument ones push a new
     * operand, and two-, three- and four-argument ones insert ';' separators and the name, then
     * trim the stack to one entry. The closing ')' is appended once after the switch.
     */
    private void appendBuiltinFunc(byte[] tokens, int pos,
                                   ArrayList exprs) {

        int index = ByteUtil.readShort(tokens,
                pos);

        // Cases needing two or more operands first check the stack size and return without writing
        // anything when too few are present.
        switch (index) {
            // One argument: the name and '(' go at the top operand's start and the entry stays,
            // since one operand is replaced by one; ')' comes from the shared append at the end.
            case 2: { // ISNA
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ISNA(");
                break;
            }
            case 3: { // ISERROR
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ISERROR(");
                break;
            }
            // Zero arguments: the current length is pushed and the name appended, so with the
            // final ')' the text reads NA() and counts as one new operand.
            case 10: { // NA
                ListUtil.push(exprs, Integer.valueOf(formula.length()));
                formula.append("NA(");
                break;
            }
            case 15: { // SIN
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "SIN(");
                break;
            }
            case 16: { // COS
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "COS(");
                break;
            }
            case 17: { // TAN
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "TAN(");
                break;
            }
            case 18: { // ATAN
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ATAN(");
                break;
            }
            case 19: { // PI
                ListUtil.push(exprs, Integer.valueOf(formula.length()));
                formula.append("PI(");
                break;
            }
            case 20: { // SQRT
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "SQRT(");
                break;
            }
            case 21: { // EXP
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "EXP(");
                break;
            }
            case 22: { // LN
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "LN(");
                break;
            }
            case 23: { // LOG10
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "LOG10(");
                break;
            }
            case 24: { // ABS
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ABS(");
                break;
            }
            case 25: { // INT
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "INT(");
                break;
            }
            case 26: { // SIGN
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "SIGN(");
                break;
            }
            // Two arguments: ';' goes before the second and the name before the first. With [.A1]
            // and 2 at entries [0,5] this gives ROUND([.A1];2) after the final ')'.
            case 27: { // ROUND
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                // The second entry is read after the ';' insert; the text it points at did not
                // move, because the ';' went in at a higher offset.
                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "ROUND(");

                // Popping the second argument leaves the first argument's entry on top; the set
                // below writes that same offset back, so one entry remains for the call.
                exprs.remove(exprs.size() - 1);
                if (exprs.size() > 0) {
                    // ROUND(*, *)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 30: { // REPT
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "REPT(");

                exprs.remove(exprs.size() - 1);
                if (exprs.size() > 0) {
                    // REPT(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            // Three arguments: ';' before the second and the third, and the name before the first.
            case 31: { // MID
                if (exprs.size() < 3) {
                    return;
                }
                // The top entry is handled first and the one below second, so each insert is above
                // the next offset to be read.
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "MID(");
                // removeRange starts two below the top with a length of two, the entries of the
                // second and third arguments, leaving the first argument's entry for the call.
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                break;
            }
            case 32: { // LEN
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "LEN(");
                break;
            }
            case 33: { // VALUE
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "VALUE(");
                break;
            }
            case 34: { // TRUE
                ListUtil.push(exprs, Integer.valueOf(formula.length()));
                formula.append("TRUE(");
                break;
            }
            case 35: { // FALSE
                ListUtil.push(exprs, Integer.valueOf(formula.length()));
                formula.append("FALSE(");
                break;
            }
            case 38: { // NOT
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "NOT(");
                break;
            }
            // removeRange here starts at size - 2 with a length of 1, and the set then writes the
            // first argument's offset to the top, ending in the same single entry as the other
            // two-argument cases.
            case 39: { // MOD
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "MOD(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 1);

                if (exprs.size() > 0) {
                    // MOD(*, *)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            // removeRange starts three below the top with a length of two, so the third argument's
            // entry stays and the set overwrites it with the first argument's offset; the end
            // state matches the cases that drop the top two.
            case 40: { // DCOUNT
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "DCOUNT(");

                ListUtil.removeRange(exprs, exprs.size() - 3, 2);
                if (exprs.size() > 0) {
                    // DCOUNT
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 41: { // DSUM
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "DSUM(");

                ListUtil.removeRange(exprs, exprs.size() - 3, 2);
                if (exprs.size() > 0) {
                    // DSUM
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 42: { // DAVERAGE
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "DAVERAGE(");

                ListUtil.removeRange(exprs, exprs.size() - 3, 2);
                if (exprs.size() > 0) {
                    // DAVERAGE
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            // The top two entries are dropped and the first argument's entry, left in place,
            // stands for the whole call without a set.
            case 43: { // DMIN
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "DMIN(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                break;
            }
            case 44: { // DMAX
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "DMAX(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                if (exprs.size() > 0) {
                    // DMAX(*,*)
                    exprs.set(exprs.size() - 1, e1);
                } else {
                    // DMAX()
                    ListUtil.push(exprs, Integer.valueOf(e1));
                }
                break;
            }
            case 45: { // DSTDEV
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "DSTDEV(");
                ListUtil.removeRange(exprs, exprs.size() - 3, 2);
                if (exprs.size() > 0) {
                    // DSTDEV
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 47: { // DVAR
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "DVAR(");
                ListUtil.removeRange(exprs, exprs.size() - 3, 2);
                if (exprs.size() > 0) {
                    // DVAR
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            // Two arguments with the same steps as ROUND: the value and the format operand become
            // TEXT(value;format).
            case 48: { // TEXT
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "TEXT(");

                exprs.remove(exprs.size() - 1);
                if (exprs.size() > 0) {
                    // TEXT
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 63: { // RAND
                ListUtil.push(exprs, Integer.valueOf(formula.length()));
                formula.append("RAND(");
                break;
            }
            // Three arguments with the usual steps; operands y, m and d become DATE(y;m;d).
            case 65: { // Date
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "DATE(");

                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                if (exprs.size() > 0) {
                    // DATE
                    exprs.set(exprs.size() - 1, e1);
                } else {
                    // DATE()
                    ListUtil.push(exprs, Integer.valueOf(e1));
                }
                break;
            }
            case 66: { // TIME
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "TIME(");
                ListUtil.removeRange(exprs, exprs.size() - 3, 2);
                if (exprs.size() > 0) {
                    // TIME
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 67: { // DAY
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "DAY(");
                break;
            }
            case 68: { // Month
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "MONTH(");
                break;
            }
            case 69: { // Year
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "YEAR(");
                break;
            }
            case 71: { // HOUR
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "HOUR(");
                break;
            }
            case 72: { // MINUTE
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "MINUTE(");
                break;
            }
            case 73: { // SECOND
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "SECOND(");
                break;
            }
            case 74: { // NOW
                ListUtil.push(exprs, Integer.valueOf(formula.length()));
                formula.append("NOW(");
                break;
            }
            case 75: { // AREAS
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "AREAS(");
                break;
            }
            case 76: { // ROWS
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ROWS(");
                break;
            }
            case 77: { // COLUMNS
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "COLUMNS(");
                break;
            }
            case 83: { // TRANSPOSE
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "TRANSPOSE(");
                break;
            }
            case 97: { // ATAN2
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "ATAN2(");

                exprs.remove(exprs.size() - 1);
                if (exprs.size() > 0) {
                    // ATAN2(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 98: { // ASIN
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ASIN(");
                break;
            }
            case 99: { // ACOS
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ACOS(");
                break;
            }
            case 105: { // ISREF
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ISREF(");
                break;
            }
            case 111: { // CHAR
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "CHAR(");
                break;
            }
            case 112: { // LOWER
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "LOWER(");
                break;
            }
            case 113: { // UPPER
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "UPPER(");
                break;
            }
            case 114: { // PROPER
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "PROPER(");
                break;
            }
            case 117: { // EXACT
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "EXACT(");

                exprs.remove(exprs.size() - 1);
                if (exprs.size() > 0) {
                    // EXACT(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 118: { // TRIM
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "TRIM(");
                break;
            }
            // Four arguments: ';' before the last three and the name before the first; the three
            // later entries are trimmed, leaving the first argument's offset.
            case 119: { // REPLACE
                if (exprs.size() < 4) {
                    return;
                }
                for (int i = 1; i < 4; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 4);
                formula.insert(e1, "REPLACE(");
                ListUtil.removeRange(exprs, exprs.size() - 3, 3);
                if (exprs.size() > 0) {
                    // REPLACE(*,*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 121: { // CODE
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "CODE(");
                break;
            }
            case 127: { // ISTEXT
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ISTEXT(");
                break;
            }
            case 128: { // ISNUMBER
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ISNUMBER(");
                break;
            }
            case 129: { // ISBLANK
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ISBLANK(");
                break;
            }
            case 130: { // T
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "T(");
                break;
            }
            case 131: { // N
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "N(");
                break;
            }
            case 140: { // DATEVALUE
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "DATEVALUE(");
                break;
            }
            case 141: { // TIMEVALUE
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "TIMEVALUE(");
                break;
            }
            case 142: { // SLN
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "SLN(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                if (exprs.size() > 0) {
                    // SLN(*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            // Four arguments, handled with the same steps as REPLACE.
            case 143: { // SYD
                if (exprs.size() < 4) {
                    return;
                }
                for (int i = 1; i < 4; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 4);
                formula.insert(e1, "SYD(");
                ListUtil.removeRange(exprs, exprs.size() - 3, 3);
                if (exprs.size() > 0) {
                    // SYD(*,*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 163: { // MDETERM
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "MDETERM(");
                break;
            }
            case 164: { // MINVERSE
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "MINVERSE(");
                break;
            }
            case 165: { //MMULT
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "MMULT(");

                exprs.remove(exprs.size() - 1);
                if (exprs.size() > 0) {
                    // MMULT(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 184: { // FACT
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "FACT(");
                break;
            }
            case 189: { // DPRODUCT
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "DPRODUCT(");

                ListUtil.removeRange(exprs, exprs.size() - 3, 2);
                if (exprs.size() > 0) {
                    // DPRODUCT(..)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 190: { // ISNONTEXT
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ISNONTEXT(");
                break;
            }
            case 195: { // DSTDEVP
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "DSTDEVP(");
                ListUtil.removeRange(exprs, exprs.size() - 3, 2);
                if (exprs.size() > 0) {
                    // DSTDEVP(*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 196: { // DVARP
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "DVARP(");
                ListUtil.removeRange(exprs, exprs.size() - 3, 2);
                if (exprs.size() > 0) {
                    // DVARP(*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 198: { // ISLOGICAL
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ISLOGICAL(");
                break;
            }
            case 199: { // DCOUNTA
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "DCOUNTA(");
                ListUtil.removeRange(exprs, exprs.size() - 3, 2);
                if (exprs.size() > 0) {
                    // DCOUNTA(*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 212: { // ROUNDUP
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "ROUNDUP(");

                exprs.remove(exprs.size() - 1);
                if (exprs.size() > 0) {
                    // ROUNDUP(*, *)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 213: { // ROUNDDOWN
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "ROUNDDOWN(");

                exprs.remove(exprs.size() - 1);
                if (exprs.size() > 0) {
                    // ROUNDDOWN(*, *)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 214: { // ASC
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ASC(");
                break;
            }
            case 215: { // WIDECHAR
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "WIDECHAR(");
                break;
            }
            case 221: { // TODAY
                ListUtil.push(exprs, Integer.valueOf(formula.length()));
                formula.append("TODAY(");
                break;
            }
            case 229: { // SINH
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "SINH(");
                break;
            }
            case 230: { // COSH
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "COSH(");
                break;
            }
            case 231: { // TANH
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "TANH(");
                break;
            }
            case 232: { // ASINH
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ASINH(");
                break;
            }
            case 233: { // ACOSH
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ACOSH(");
                break;
            }
            case 234: { // ATANH
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "ATANH(");
                break;
            }
            case 235: { // DGET
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "DGET(");
                ListUtil.removeRange(exprs, exprs.size() - 3, 2);
                if (exprs.size() > 0) {
                    // DGET(*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            // No set follows the pop here, with the same outcome: the first argument's offset is
            // left on top.
            case 252: { // FREQUENCY
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "FREQUENCY(");

                exprs.remove(exprs.size() - 1);
                break;
            }
            case 273: { // BINOMDIST
                if (exprs.size() < 4) {
                    return;
                }
                for (int i = 1; i < 4; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 4);
                formula.insert(e1, "BINOMDIST(");

                ListUtil.removeRange(exprs, exprs.size() - 3, 3);
                if (exprs.size() > 0) {
                    // BINOMDIST(*,*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 274: { // CHIDIST
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "CHIDIST(");

                exprs.remove(exprs.size() - 1);
                if (exprs.size() > 0) {
                    // CHIDIST(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 275: { // CHIINV
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "CHIINV(");

                exprs.remove(exprs.size() - 1);
                if (exprs.size() > 0) {
                    // CHIINV(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 276: { // COMBIN
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "COMBIN(");

                exprs.remove(exprs.size() - 1);
                if (exprs.size() > 0) {
                    // COMBIN(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 277: { // CONFIDENCE
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "CONFIDENCE(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                if (exprs.size() > 0) {
                    // CONFIDENCE(*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 278: {// CRITBINOM
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);

                formula.insert(e1, "CRITBINOM(");

                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                if (exprs.size() > 0) {
                    // CRITBINOM(*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 279: { // EVEN
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "EVEN(");
                break;
            }
            case 280: { // EXPONDIST
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "EXPONDIST(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                break;
            }
            case 281: { // FDIST
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "FDIST(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                break;
            }
            case 282: { // FINV
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "FINV(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                break;
            }
            case 283: { // FISHER
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "FISHER(");
                break;
            }
            case 284: { // FISHERINV
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, "FISHERINV(");
                break;
            }
            case 285: { // FLOOR
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "FLOOR(");

                exprs.remove(exprs.size() - 1);
                break;
            }
            // Four arguments without the set: dropping the top three leaves the first argument's
            // entry for the call.
            case 286: { // GAMMADIST
                if (exprs.size() < 4) {
                    return;
                }
                for (int i = 1; i < 4; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 4);
                formula.insert(e1, "GAMMADIST(");

                ListUtil.removeRange(exprs, exprs.size() - 3, 3);
                break;
            }
            case 287: {// GAMMAINV
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "GAMMAINV(");

                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                break;
            }
            case 288: { // CEILING
                if (exprs.size() < 2) {
                    return;
                }
                int e = (Integer) exprs.get(exprs.size() - 1);
                formula.insert(e, ';');

                e = (Integer) exprs.get(exprs.size() - 2);
                formula.insert(e, "CEILING(");

                exprs.remove(exprs.size() - 1);
                break;
            }
            case 289: { // HYPGEOMDIST
                if (exprs.size() < 4) {
                    return;
                }
                for (int i = 1; i < 4; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 4);
                formula.insert(e1, "HYPGEOMDIST(");

                ListUtil.removeRange(exprs, exprs.size() - 3, 3);
                break;
            }
            case 290: { // LOGNORMDIST
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "LOGNORMDIST(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                break;
            }
            case 291: { // LOGINV
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "LOGINV(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                break;
            }
            case 292: {// NEGBINOMDIST
                if (exprs.size() < 3) {
                    return;
                }
                for (int i = 1; i < 3; i++) {
                    int e = (Integer) exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer) exprs.get(exprs.size() - 3);
                formula.insert(e1, "NEGBINOMDIST(");

                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                break;
            }
            // Four operands here, whereas NORMSDIST and NORMINV just below take one and three.
            case 293:{ //NORMDIST
                if(exprs.size() < 4) {
                    return;
                }
                for(int i = 1 ; i < 4; i++) {
                    int e = (Integer)exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer)exprs.get(exprs.size() - 4);
                formula.insert(e1, "NORMDIST(");
                
                ListUtil.removeRange(exprs, exprs.size() - 3, 3);
                break;
            }
            // One argument, so the stack is left as it is.
            case 294: {//NORMSDIST
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, "NORMSDIST(");
                break;
            }
            case 295:{ //NORMINV
                if(exprs.size() < 3) {
                    return;
                }
                for(int i = 1 ; i < 3; i++) {
                    int e = (Integer)exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer)exprs.get(exprs.size() - 3);
                formula.insert(e1, "NORMINV(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                if(exprs.size() > 0) {
                    // NORMINV(*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 296:{ //NORMSINV
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, "NORMSINV(");
                break;
            }
            case 297:{ //STANDARDIZE
                if(exprs.size() < 3) {
                    return;
                }
                for(int i = 1 ; i < 3; i++) {
                    int e = (Integer)exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer)exprs.get(exprs.size() - 3);
                formula.insert(e1, "STANDARDIZE(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                if(exprs.size() > 0) {
                    // STANDARDIZE(*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 298:{ // ODD
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, "ODD(");
                break;
            }
            case 299:{ // PERMUT
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "PERMUT(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // PERMUT(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 300:{ // POISSON
                if(exprs.size() < 3) {
                    return;
                }
                for(int i = 1 ; i < 3; i++) {
                    int e = (Integer)exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer)exprs.get(exprs.size() - 3);
                formula.insert(e1, "POISSON(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                if(exprs.size() > 0) {
                    // POISSON(*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 301:{  // TDIST
                if(exprs.size() < 3) {
                    return;
                }
                for(int i = 1 ; i < 3; i++) {
                    int e = (Integer)exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer)exprs.get(exprs.size() - 3);
                formula.insert(e1, "TDIST(");
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                if(exprs.size() > 0) {
                    // TDIST(*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 302:{ // WEIBULL
                if(exprs.size() < 4) {
                    return;
                }
                for(int i = 1 ; i < 4; i++) {
                    int e = (Integer)exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer)exprs.get(exprs.size() - 4);
                formula.insert(e1, "WEIBULL(");
                ListUtil.removeRange(exprs, exprs.size() - 3, 3);
                if(exprs.size() > 0) {
                    // WEIBULL(*,*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 303: { // SUMXMY2
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "SUMXMY2(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // SUMXMY2(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 304: { // SUMX2MY2
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "SUMX2MY2(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // SUMX2MY2(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 305:{ //SUMX2PY2
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "SUMX2PY2(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // SUMX2PY2(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 306:{ // CHITEST
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "CHITEST(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // CHITEST(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 307:{ // CORREL
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "CORREL(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // CORREL(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 308:{ //COVAR
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "COVAR(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // COVAR(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 309:{// FORECAST
                if(exprs.size() < 3) {
                    return;
                }
                for(int i = 1 ; i < 3; i++) {
                    int e = (Integer)exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer)exprs.get(exprs.size() - 3);
                formula.insert(e1, "FORECAST(");
                
                ListUtil.removeRange(exprs, exprs.size() - 2, 2);
                
                if(exprs.size() > 0) {
                    // FORECAST(*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            case 310: { // FTEST
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "FTEST(");
                
                exprs.remove(exprs.size() - 1);
                break;
            }
            case 311: { // INTERCEPT
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "INTERCEPT(");
                
                exprs.remove(exprs.size() - 1);
                break;
            }
            case 312: { // PEARSON
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "PEARSON(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // PEARSON(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 313: { // RSQ
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "RSQ(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // RSQ(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 314: { // STEYX
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "STEYX(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // STEYX(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 315: { // SLOPE
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "SLOPE(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // SLOPE(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 316: { // TTEST
                if(exprs.size() < 4) {
                    return;
                }
                for(int i = 1 ; i < 4; i++) {
                    int e = (Integer)exprs.get(exprs.size() - i);
                    formula.insert(e, ';');
                }
                int e1 = (Integer)exprs.get(exprs.size() - 4);
                formula.insert(e1, "TTEST(");
                
                ListUtil.removeRange(exprs, exprs.size() - 3, 3);
                if(exprs.size() > 0) {
                    // TTEST(*,*,*,*)
                    exprs.set(exprs.size() - 1, e1);
                }
                break;
            }
            // Two arguments; as with FLOOR and FTEST no set follows the pop, and the first
            // argument's offset is already on top.
            case 325: { //LARGE
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "LARGE(");
                exprs.remove(exprs.size() - 1);
                break;
            }
            case 326: { // SMALL
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "SMALL(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // SMALL(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 327:{ // QUARTILE
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "QUARTILE(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // QUARTILE
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 328: { //PERCENTILE
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "PERCENTILE(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // PERCENTILE(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 331: { // TRIMMEAN
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "TRIMMEAN(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // TRIMMEAN(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            case 332: { // TINV
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "TINV(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // TINV(*,*)
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            // Written as a POWER(a;b) call even though the '^' operator token is rendered
            // separately by parseFormula.
            case 337: { // POWER
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "POWER(");
                
                exprs.remove(exprs.size() - 1);
                break;
            }
            case 342: { // RADIANS
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, "RADIANS(");
                break;
            }
            case 343: { // DEGREES
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, "DEGREES(");
                break;
            }
            // Two arguments: the range operand and the criteria operand become
            // COUNTIF(range;criteria).
            case 346: { // COUNTIF
                if(exprs.size() < 2) {
                    return;
                }
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, ';');
                
                e = (Integer)exprs.get(exprs.size() - 2);
                formula.insert(e, "COUNTIF(");
                
                exprs.remove(exprs.size() - 1);
                if(exprs.size() > 0) {
                    // COUNTIF
                    exprs.set(exprs.size() - 1, e);
                }
                break;
            }
            // COUNTBLANK wraps its single operand from the top of the stack.
            case 347: { // COUNTBLANK
                int e = (Integer)exprs.get(exprs.size() - 1);
                formula.insert(e, "COUNTBLANK(");
                break;
            }
            // Indexes with no case leave here, skipping the final append.
            default: {
                return;
            }
        }

        // Each named case ends with this single ')' at the builder's end, which is where the last
        // argument or the new zero-argument name ends.
        formula.append(")");
    }
}
