/*
 * Reads and writes the byte-level reference tokens found in formula token buffers. A buffer is
 * either addressed directly at a token or, when offset -1 is passed, read as a 4-byte length
 * prefix with tokens starting at byte 4; isValidRefToken, parseRefToken and readRefInto accept
 * both forms. Single-cell tokens (0x3A/0x5A/0x7A) take 9 bytes and areas (0x3B/0x5B/0x7B) 15: a
 * 2-byte extern-sheet index after the code, then 4-byte rows, then 2-byte columns whose high byte
 * carries the flag bits. resolveRefNames turns the extern-sheet index into book and sheet names
 * for readRefInto, buildRefStrings drives readRefString across a whole stream, and the two
 * encoders build length-prefixed buffers followed by four zero bytes.
 */
package com.priredex.export.birt.xlsx.obfuscated;

// Static utility for parsing, encoding, and building formula cell/area references.
class FormulaRefCodec {

  /**
   * Checks only the token code and the total length, not the contents; with any offset other than
   * -1 the whole array length is compared, so a token that sits inside a longer stream fails the
   * check.
   */
  static boolean isValidRefToken(final byte[] rpnTokens, int ptgOffset) {
    if (rpnTokens == null) return false;

    int dataLen = rpnTokens.length;
    if (ptgOffset == -1) {
      dataLen = ByteUtil.readInt(rpnTokens, 0);
      ptgOffset = 4;
    }

    // The three codes of each group share one layout and are handled alike; a single cell must be
    // exactly 9 bytes and an area exactly 15.
    switch (rpnTokens[ptgOffset]) {
      case 0x3A:
      case 0x5A:
      case 0x7A:
        return dataLen == 9;
      case 0x3B:
      case 0x5B:
      case 0x7B:
        return dataLen == 15;
      default:
        return false;
    }
  }

  // Bits in the high byte of a column field; a clear bit means the row or column is absolute.
  private static final int REF_START_ROW_ABS    = 0x80;
  private static final int REF_START_COL_ABS    = 0x40;

  // Returns {externSheetIndex, firstRow, firstCol, lastRow, lastCol}, or null if the token is no usable reference.
  static int[] parseRefToken(final Workbook wb, final byte[] rpnTokens, int ptgOffset,
                              boolean isFormulaCell, int cellRow, int cellCol) {
    // wb is used only by the table column form, and cellRow and cellCol only when isFormulaCell is
    // set; arrays of two bytes or fewer are rejected before the code byte is read.
    if (rpnTokens == null || rpnTokens.length <= 2) return null;

    int dataLen = rpnTokens.length;
    if (ptgOffset == -1) {
      dataLen = ByteUtil.readInt(rpnTokens, 0);
      ptgOffset = 4;
    }

    switch (rpnTokens[ptgOffset]) {
      case 0x3A:
      case 0x5A:
      case 0x7A: {
        // This expects 9 bytes for a single-cell token, the same length isValidRefToken expects
        // for these codes.
        if (dataLen != 7 + 2) return null;
        final int externSheetIndex = ByteUtil.readShort(rpnTokens, ptgOffset + 1) & 0xFFFF;
        // For a formula cell the flag byte at +8, which is the high byte of the column field, is
        // passed with the formula cell's position to readRelativeRow and readRelativeColumn;
        // otherwise the stored row and column are returned as they stand.
        if (isFormulaCell) {
          final int row = CellRefCodec.readRelativeRow(rpnTokens, ptgOffset + 3, cellRow, rpnTokens[ptgOffset + 8]);
          final int col = CellRefCodec.readRelativeColumn(rpnTokens, ptgOffset + 7, cellCol, rpnTokens[ptgOffset + 8]);
          return new int[] { externSheetIndex, row, col, row, col };
        }
        final int firstRow = ByteUtil.readInt(rpnTokens, ptgOffset + 3);
        final int firstCol = CellRefCodec.readColumn(rpnTokens, ptgOffset + 7);
        // A single cell comes back as a one-cell area whose first and last row and column are
        // equal.
        return new int[] { externSheetIndex, firstRow, firstCol, firstRow, firstCol };
      }
      case 0x3B:
      case 0x5B:
      case 0x7B: {
        if (dataLen != 15) return null;
        final int externSheetIndex = ByteUtil.readShort(rpnTokens, ptgOffset + 1) & 0xFFFF;
        // Area layout after the code: extern index at +1, first row at +3, last row at +7, first
        // column at +11, last column at +13; the result puts them in the order first row, first
        // column, last row, last column.
        return new int[] {
          externSheetIndex,
          ByteUtil.readInt(rpnTokens, ptgOffset + 3),
          CellRefCodec.readColumn(rpnTokens, ptgOffset + 11),
          ByteUtil.readInt(rpnTokens, ptgOffset + 7),
          CellRefCodec.readColumn(rpnTokens, ptgOffset + 13)
        };
      }
      // Code 0x18 followed by 0x19 is the table column form; any other second byte, like any code
      // not listed, ends at the final null.
      case 0x18:
        if (rpnTokens[ptgOffset + 1] == 0x19) {
          // Column range of a table on a sheet of this workbook
          final int ixti      = ByteUtil.readShort(rpnTokens, ptgOffset + 2) & 0xFFFF;
          final int listFlags = ByteUtil.readShort(rpnTokens, ptgOffset + 4) & 0xFFFF;
          final int tableId   = ByteUtil.readInt(rpnTokens, ptgOffset + 6);

          final int bookIndex   = wb.getExternSheets().getBookIndex(ixti);
          final int sheetIndex  = wb.getExternSheets().getSheetIndex(ixti);

          // A table in another workbook, or on a sheet index outside this workbook, cannot be
          // resolved and gives null.
          if (bookIndex != wb.getCurrentBookIndex()) return null;
          if (sheetIndex < 0 || sheetIndex >= wb.getSheetCount()) return null;

          final NamedRange namedRange = wb.getSheet(sheetIndex).getNames().get(tableId);
          // The byte at +5 is the high byte of listFlags; the reference is refused when either of
          // its 0x30 bits is set.
          final int formatFlags = rpnTokens[ptgOffset + 5] & 0xFF;
          if (namedRange == null
              || (formatFlags & 0x30) != 0)
            return null;

          final int firstCol2 = ByteUtil.readShort(rpnTokens, ptgOffset + 10) & 0xFFFF;
          final int lastCol2  = ByteUtil.readShort(rpnTokens, ptgOffset + 12) & 0xFFFF;
          // Only the first column offset is checked against the table's column count; both offsets
          // count from the table's first column.
          if (firstCol2 >= namedRange.getColumns().getCount()) return null;

          final int firstRow2;
          final int lastRow2;
          final int firstCol;
          final int lastCol;

          firstCol  = namedRange.getFirstColumn() + firstCol2;
          lastCol   = namedRange.getFirstColumn() + lastCol2;
          firstRow2 = namedRange.getFirstRow();
          lastRow2  = namedRange.getLastRow();

          switch ((listFlags >> 2) & 0x1F) {
            default: {
              int firstRow = firstRow2;
              int lastRow  = lastRow2;

              // Header and totals rows are cut off: a table on rows 10..20 that has both, with
              // first column 2 and offsets 1 and 3, gives rows 11..19 and columns 3..5.
              if (namedRange.hasHeaderRow()) firstRow++;
              if (namedRange.hasTotalsRow())  lastRow--;

              // Here the first element is ixti, read at +2, in the slot where the cell and area
              // forms return the index read at +1.
              return new int[] { ixti, firstRow, firstCol, lastRow, lastCol };
            }
          }
        }
    }

    return null;
  }

  // Resolves a packed encodedRef to {bookName, sheetName}.
  // result[0] receives the book index.
  static String[] resolveRefNames(Workbook wb, int encodedRef, int[] result) {
    // One packed index yields both the book and the sheet; the book index is handed back through
    // result[0] because the return value already holds the two names.
    result[0] = wb.getExternSheets().getBookIndex(encodedRef);
    int sheetIndex = wb.getExternSheets().getSheetIndex(encodedRef);
    String refBookName = null;
    String refSheetName;

    // For the current workbook the book name stays null and only the sheet name is filled in.
    if (result[0] == wb.getCurrentBookIndex()) {
      if (sheetIndex < 0 || sheetIndex >= wb.getSheetCount()) {
        refSheetName = "#REF!";
      } else {
        refSheetName = wb.getSheet(sheetIndex).getName();
      }
    } else {
      // Any other book index is cast to ExternalLinkBook, whose name is derived from this
      // workbook's file name; a missing sheet list or an out-of-range sheet gives "#REF!".
      final ExternalLinkBook book = (ExternalLinkBook) wb.getExternalBooks().get(result[0]);
      refBookName = book.getName(wb.getFileName());
      if (book.getSheetNames() == null || sheetIndex < 0 || sheetIndex >= book.getSheetNames().length) {
        refSheetName = "#REF!";
      } else {
        refSheetName = book.getSheetNames()[sheetIndex];
      }
    }

    return new String[] { refBookName, refSheetName };
  }

  /**
   * Fills refInfo and returns true only for a cell or area on a resolvable sheet; bookName and
   * sheetName can be written even when false is returned. Name tokens are followed into the
   * defined name's own tokens, which are length-prefixed and so read again with offset -1.
   */
  static boolean readRefInto(Workbook wb, RefInfo refInfo, byte[] rpnTokens, int ptgOffset) {
    if (rpnTokens == null || rpnTokens.length <= 2) return false;

    int dataLen = rpnTokens.length;
    if (ptgOffset == -1) {
      dataLen = ByteUtil.readInt(rpnTokens, 0);
      ptgOffset = 4;
    }

    switch (rpnTokens[ptgOffset]) {
      case 0x23:
      case 0x43:
      case 0x63:
        // Defined name: read the reference stored in its formula
        if (dataLen != 1 + 4) return false;
        // Name indexes are stored one-based, so a stored 1 selects getByIndex(0).
        int nameVarIdx = (ByteUtil.readShort(rpnTokens, ptgOffset + 1) & 0xFFFF) - 1;
        return readRefInto(wb, refInfo, wb.getDefinedNames().getByIndex(nameVarIdx).getTokens(), -1);
      case 0x39:
      case 0x59:
      case 0x79: {
        if (dataLen != 1 + 6) return false;
        int externIdx = ByteUtil.readShort(rpnTokens, ptgOffset + 1) & 0xFFFF;
        final int[] bookIdxHolder = { 0 };
        String[] decoded = resolveRefNames(wb, externIdx, bookIdxHolder);
        int bookIdx = bookIdxHolder[0];
        refInfo.bookName = decoded[0];
        refInfo.sheetName = decoded[1];
        // A name on an unresolvable sheet stops here, and a name whose book is not the current
        // workbook is not followed.
        if ("#REF!".equals(decoded[1])) return false;
        int ptgIdx = (ByteUtil.readShort(rpnTokens, ptgOffset + 3) & 0xFFFF) - 1;
        if (bookIdx != wb.getCurrentBookIndex()) return false;
        return readRefInto(wb, refInfo, wb.getDefinedNames().getByIndex(ptgIdx).getTokens(), -1);
      }
      case 0x3A:
      case 0x5A:
      case 0x7A: {
        if (dataLen != 9) return false;
        int externIdx2 = ByteUtil.readShort(rpnTokens, ptgOffset + 1) & 0xFFFF;
        final int[] bookIdxHolder2 = { 0 };
        String[] decoded = resolveRefNames(wb, externIdx2, bookIdxHolder2);
        int bookIdx2 = bookIdxHolder2[0];
        refInfo.bookName = decoded[0];
        refInfo.sheetName = decoded[1];
        refInfo.firstRow = ByteUtil.readInt(rpnTokens, ptgOffset + 3);
        refInfo.firstColumn = CellRefCodec.readColumn(rpnTokens, ptgOffset + 7);
        refInfo.lastRow = refInfo.firstRow;
        refInfo.lastColumn = refInfo.firstColumn;
        // Both ends take their flags from the same byte at +8, the high byte of the column field
        // read at +7.
        refInfo.firstRowAbsolute = refInfo.lastRowAbsolute = (rpnTokens[ptgOffset + 8] & 0xFF & REF_START_ROW_ABS) == 0;
        refInfo.firstColumnAbsolute = refInfo.lastColumnAbsolute = (rpnTokens[ptgOffset + 8] & 0xFF & REF_START_COL_ABS) == 0;
        // This returns true only when the sheet resolved to a real sheet, not when it resolved to
        // "#REF!".
        return !"#REF!".equals(decoded[1]);
      }
      case 0x3B:
      case 0x5B:
      case 0x7B: {
        // The sum spells the layout: code, extern index, two 4-byte rows, two 2-byte columns, 15
        // bytes in all.
        if (dataLen != 1 + 2 + 4 + 4 + 2 + 2) return false;
        int externIdx3 = ByteUtil.readShort(rpnTokens, ptgOffset + 1) & 0xFFFF;
        final int[] bookIdxHolder3 = { 0 };
        String[] decoded = resolveRefNames(wb, externIdx3, bookIdxHolder3);
        int bookIdx3 = bookIdxHolder3[0];
        refInfo.bookName = decoded[0];
        refInfo.sheetName = decoded[1];
        refInfo.firstRow = ByteUtil.readInt(rpnTokens, ptgOffset + 3);
        refInfo.lastRow = ByteUtil.readInt(rpnTokens, ptgOffset + 7);
        refInfo.firstColumn = CellRefCodec.readColumn(rpnTokens, ptgOffset + 11);
        refInfo.lastColumn = CellRefCodec.readColumn(rpnTokens, ptgOffset + 13);
        // Each end has its own flag byte: +12 is the high byte of the first column field and +14
        // that of the last.
        refInfo.firstRowAbsolute = (rpnTokens[ptgOffset + 12] & 0xFF & REF_START_ROW_ABS) == 0;
        refInfo.firstColumnAbsolute = (rpnTokens[ptgOffset + 12] & 0xFF & REF_START_COL_ABS) == 0;
        refInfo.lastRowAbsolute = (rpnTokens[ptgOffset + 14] & 0xFF & REF_START_ROW_ABS) == 0;
        refInfo.lastColumnAbsolute = (rpnTokens[ptgOffset + 14] & 0xFF & REF_START_COL_ABS) == 0;
        return !"#REF!".equals(decoded[1]);
      }
    }

    return false;
  }

  // Reads a reference or area token directly (no sheet resolution).
  // ptgTokenType[0] tells whether a reference token was read.
  static CellRange readAreaRef(Workbook wb, byte[] rpnTokens, int ptgOffset,
                                 int cellRow, int cellCol, boolean[] ptgTokenType) {
    final CellRange result = new CellRange();
    // No length or bounds check is made, so the caller must supply a complete token. The 3D codes
    // skip a 2-byte extern index at +1, while 0x24/0x44/0x64 and 0x25/0x45/0x65 have rows right
    // after the code, so their fields start two bytes earlier.
    switch (rpnTokens[ptgOffset]) {
      case 0x3B:
      case 0x5B:
      case 0x7B: {
        result.firstRow = ByteUtil.readInt(rpnTokens, ptgOffset + 3);
        result.lastRow = ByteUtil.readInt(rpnTokens, ptgOffset + 7);
        result.firstColumn = CellRefCodec.readColumn(rpnTokens, ptgOffset + 11);
        result.lastColumn = CellRefCodec.readColumn(rpnTokens, ptgOffset + 13);
        ptgTokenType[0] = true;
        break;
      }
      case 0x3A:
      case 0x5A:
      case 0x7A:
        result.firstRow = result.lastRow = ByteUtil.readInt(rpnTokens, ptgOffset + 3);
        result.firstColumn = result.lastColumn   = CellRefCodec.readColumn(rpnTokens, ptgOffset + 7);
        ptgTokenType[0] = true;
        break;
      case 0x25:
      case 0x45:
      case 0x65:
        result.firstRow = ByteUtil.readInt(rpnTokens, ptgOffset + 1);
        result.lastRow = ByteUtil.readInt(rpnTokens, ptgOffset + 5);
        result.firstColumn = CellRefCodec.readColumn(rpnTokens, ptgOffset + 9);
        result.lastColumn   = CellRefCodec.readColumn(rpnTokens, ptgOffset + 11);
        ptgTokenType[0] = true;
        break;
      case 0x24:
      case 0x44:
      case 0x64:
        result.firstRow = result.lastRow = ByteUtil.readInt(rpnTokens, ptgOffset + 1);
        result.firstColumn = result.lastColumn   = CellRefCodec.readColumn(rpnTokens, ptgOffset + 5);
        ptgTokenType[0] = true;
        break;
      default:
        // For any other code the returned range keeps CellRange's defaults, so callers must check
        // ptgTokenType[0] before using it.
        ptgTokenType[0] = false;
        break;
    }

    return result;
  }

  // Reads a ref/area token and advances ptgOffset[0] past it.
  // Returns the formatted string and sets ptgIsRow/ptgIsCol flags.
  static String readRefString(byte[] rpnTokens, int[] ptgOffset, boolean[] ptgIsRow, boolean[] ptgIsCol) {
    ptgIsRow[0] = false;
    ptgIsCol[0] = false;
    final String result;
    // Any other code returns null and leaves ptgOffset[0] where it was, so a caller looping on the
    // offset must step past such tokens itself.
    switch (rpnTokens[ptgOffset[0]]) {
      case 0x3A:
      case 0x5A:
      case 0x7A: {
        final int row = ByteUtil.readInt(rpnTokens, ptgOffset[0] + 3);
        final int col = CellRefCodec.readColumn(rpnTokens, ptgOffset[0] + 7);
        result = CellAddress.format(row, col);
        ptgOffset[0] += 9;
        break;
      }
      case 0x3B:
      case 0x5B:
      case 0x7B: {
        final int rowFirst = ByteUtil.readInt(rpnTokens, ptgOffset[0] + 3);
        final int rowEnd   = ByteUtil.readInt(rpnTokens, ptgOffset[0] + 7);
        final int colFirst = CellRefCodec.readColumn(rpnTokens, ptgOffset[0] + 11);
        final int colEnd   = CellRefCodec.readColumn(rpnTokens, ptgOffset[0] + 13);
        // Rows are zero-based here, so rows 0..4 become "$1:$5". The whole-row test runs first, so
        // an area covering columns 0..16383 and rows 0..1048575 is written as rows and only
        // ptgIsRow is set.
        if (colFirst == 0 && colEnd == 16383) {
          // Whole rows
          result = "$" + (rowFirst + 1) + ":$" + (rowEnd + 1);
          ptgIsRow[0] = true;
        } else if (rowFirst == 0 && rowEnd == 1048575) {
          // Whole columns
          result = "$" + CellAddress.columnName(colFirst) + ":$" + CellAddress.columnName(colEnd);
          ptgIsCol[0] = true;
        } else {
          final String colRef1 = CellAddress.format(rowFirst, colFirst);
          final String colRef2 = CellAddress.format(rowEnd, colEnd);
          result = (colRef1 + ":") + colRef2;
        }
        ptgOffset[0] += 15;
        break;
      }
      default:
        result = null;
        break;
    }
    return result;
  }

  /**
   * Each output is null when its list is empty, which includes a shared formula with no tokens;
   * several references in one list are joined by commas.
   */
  static void buildRefStrings(SharedFormula sf, boolean allRefs, String[] formulaRefStr, String[] formulaRefExternal) {
    formulaRefStr[0]      = null;
    formulaRefExternal[0] = null;

    byte[] rpnTokens = sf.getTokens();
    if (rpnTokens == null) return;

    final StringBuilder internalRefs = new StringBuilder();
    final StringBuilder externalRefs = new StringBuilder();
    int ptgOffset = 4;
    int dataLen = ByteUtil.readInt(rpnTokens, 0);
    boolean ptgIsRow = false;
    boolean ptgIsCol = false;

    // Tokens without a case of their own advance one byte; 0x29 skips three and 0x3D/0x5D/0x7D
    // skip fifteen, none of them adding text.
    while (ptgOffset < dataLen) {
      switch (rpnTokens[ptgOffset]) {
        case 0x10:
          ptgOffset++;
          break;
        case 0x29:
          ptgOffset += 3;
          break;
        case 0x3A:
        case 0x5A:
        case 0x7A:
        case 0x3B:
        case 0x5B:
        case 0x7B: {
          // Ref/area token — extract string and advance
          final int[] ptgOffsetRef = new int[] { ptgOffset };
          // The previous flags are passed in, but readRefString clears both before reading, so
          // only the current token's flags come back.
          final boolean[] ptgIsRowRef = new boolean[] { ptgIsRow };
          final boolean[] ptgIsColRef = new boolean[] { ptgIsCol };
          final String refStr = readRefString(rpnTokens, ptgOffsetRef, ptgIsRowRef, ptgIsColRef);
          ptgOffset = ptgOffsetRef[0];
          ptgIsRow = ptgIsRowRef[0];
          ptgIsCol = ptgIsColRef[0];
          // Whole-column references go to the second list unless all references are wanted together
          final StringBuilder target = (allRefs || !ptgIsCol) ? internalRefs : externalRefs;
          if (target.length() > 0) target.append(',');
          target.append(refStr);
          break;
        }
        case 0x3D:
        case 0x5D:
        case 0x7D:
          ptgOffset += 15;
          break;
        default:
          ptgOffset++;
          break;
      }
    }

    formulaRefStr[0]      = internalRefs.length() == 0 ? null : ObjectConverter.asString(internalRefs);
    formulaRefExternal[0] = externalRefs.length() == 0 ? null : ObjectConverter.asString(externalRefs);
  }

  /**
   * Bytes 0..3 hold the token length, the token starts at byte 4 with its extern index at 5..6,
   * and four zero bytes follow it: 17 is 4+9+4 and 23 is 4+15+4.
   */
  static byte[] encodeAreaToken(Workbook wb, int sheetIdx, CellRange ref) {
    int encodedSheet = wb.getExternSheets().getExternSheetIndex(wb.getCurrentBookIndex(), sheetIdx);
    byte[] formulaRpn;
    // A one-cell range gets the 9-byte single-cell token; any other range gets the 15-byte area
    // token, whose rows sit at 7 and 11 and columns at 15 and 17.
    if (ref.firstRow == ref.lastRow && ref.firstColumn == ref.lastColumn) {
      formulaRpn = new byte[17];
      formulaRpn[0] = 0x09;
      formulaRpn[4] = 0x3A;
      CellRefCodec.writeRow(formulaRpn, 7, ref.firstRow, 0, true, false);
      CellRefCodec.writeColumn(formulaRpn, 11, ref.firstColumn, 0, true, false);
    } else {
      formulaRpn = new byte[23];
      formulaRpn[0] = 0x0f;
      formulaRpn[4] = 0x3B;

      CellRefCodec.writeRow(formulaRpn, 7, ref.firstRow, 0, true, false);
      CellRefCodec.writeRow(formulaRpn, 11, ref.lastRow, 0, true, false);
      CellRefCodec.writeColumn(formulaRpn, 15, ref.firstColumn, 0, true, false);
      CellRefCodec.writeColumn(formulaRpn, 17, ref.lastColumn, 0, true, false);
    }

    // Only the first two bytes of ByteUtil.toBytes(encodedSheet) are copied into the extern index
    // field.
    System.arraycopy(ByteUtil.toBytes(encodedSheet), 0, formulaRpn, 5, 2);

    return formulaRpn;
  }

  /**
   * Returns null when the encoder reports failure; otherwise wraps the tokens in a 4-byte length
   * prefix plus four trailing zero bytes, the layout encodeAreaToken also builds.
   */
  static byte[] encodeFormulaRef(Workbook wb, int refType, String formulaRef) {
    boolean success = false;
    byte[] rpnTokens;
    // Character code 44 is a comma: a comma-separated list goes through encodeList, anything else
    // through encode.
    if (formulaRef.indexOf(44) != -1) {
      final boolean[] successHolder = { false };
      rpnTokens = FormulaEncoder.encodeList(wb, refType, formulaRef, false, true, successHolder);
      success = successHolder[0];
    } else {
      final boolean[] successHolder = { false };
      rpnTokens = FormulaEncoder.encode(wb, refType, formulaRef, true, true, true, successHolder);
      success = successHolder[0];
    }

    if (!success) return null;

    // A reported success that still yields null tokens is returned as null without wrapping.
    if (rpnTokens != null) {
      final byte[] result = new byte[rpnTokens.length + 8];
      System.arraycopy(ByteUtil.toBytes(rpnTokens.length), 0, result, 0, 4);
      System.arraycopy(rpnTokens, 0, result, 4, rpnTokens.length);
      rpnTokens = result;
    }

    return rpnTokens;
  }
}
