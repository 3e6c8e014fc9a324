/*
 * Three static walks over a formula's token bytes that share one length table. Each reads the id
 * byte at the cursor, advances by that token's fixed or encoded length, and acts only on the
 * tokens it handles. removeDependencies only reads: it unhooks a cell from the cells its
 * references name and recurses into defined names. shiftReferences and remapExternSheets write
 * into the array in place, so the caller's formula changes. All three accept a start of -1 for a
 * formula whose first two bytes give its length. The length tables must stay identical, since one
 * wrong length misaligns every later token, and an unknown id ends the walk.
 */
package com.priredex.export.birt.xlsx.obfuscated;
import java.util.HashMap;

/**
 * Has no fields and only static methods; all state lives in the byte array and the workbook
 * objects passed in.
 */
class BytecodeRewriter
{
  // Walks the formula tokens and detaches the cell from the dependents of every cell it references,
  // following defined names recursively. A start of -1 means the formula carries its length in its first two bytes.
  static void removeDependencies(byte[] bytes, int start, int end, Cell cell)
  {
    // ptg is the cursor and end is exclusive; a token is handled when its first byte lies before
    // end.
    int ptg = start;
    if (ptg == -1)
    {
      ptg = 2;
      // With a start of -1, the first two bytes give the token length and the tokens begin at
      // offset 2, e.g. a prefix of 10 gives end = 12. The end passed in is then ignored.
      end = ptg + (ByteUtil.readShort(bytes, 0) & 0xFFFF);
    }
    int tokenCount = 0;
    Object result = null;
    // The cell's table resolves plain references, and its workbook resolves names, extern sheets
    // and other worksheets.
    CellTable table = cell.getCellTable();
    Workbook workbook = table.getWorkbook();
    while (ptg < end)
    {
      // The 0xFF mask reads the id as 0 to 255; without it, ids from 128 up would be negative and
      // fall to default.
      switch (0xFF & bytes[ptg])
      {
      // Token 1 is 5 bytes and holds no reference this walk follows, so it is only skipped.
      case 1:
        ptg += 5;
        break;
      // Ids 3 through 22 are single bytes with no operand.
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
        ptg++;
        break;
      case 23:
        {
          // A string token holds a length byte, then a flag byte, then the characters. A flag of 0
          // means one byte per character, anything else means two, e.g. length 5 gives 8 bytes or
          // 13 bytes.
          byte length = bytes[(ptg + 1)];
          if (bytes[(ptg + 2)] == 0) {
            ptg += ((length & 0xFF) + 3 & 0xFFFF);
          } else {
            ptg += ((length & 0xFF) * 2 + 3 & 0xFFFF);
          }
        }
        break;
      // The subtype byte is compared as a signed byte. Every listed subtype is below 128, and any
      // other value takes the default 4 bytes, like most of the listed ones.
      case 25:
        switch (bytes[(ptg + 1)])
        {
        case 1:
          ptg += 4;
          break;
        case 2:
          ptg += 4;
          break;
        case 4:
          // This subtype carries a 16-bit count at ptg+2 and is skipped as count * 2 + 6 bytes, e.g.
          // a count of 3 advances by 12. Every other subtype is a fixed 4 bytes.
          ptg += ((ByteUtil.readShort(bytes, ptg + 2) & 0xFFFF) * 2 + 6);
          break;
        case 8:
          ptg += 4;
          break;
        case 16:
          ptg += 4;
          break;
        case 32:
          ptg += 4;
          break;
        case 64:
          ptg += 4;
          break;
        default:
          ptg += 4;
        }
        break;
      case 28:
      case 29:
        ptg += 2;
        break;
      // Ids that differ by 32 share a case and a length, as 34, 66 and 98 are all 4 bytes; the
      // same pattern holds for the reference groups below.
      case 30:
      case 33:
      case 65:
      case 97:
        ptg += 3;
        break;
      case 31:
        ptg += 9;
        break;
      case 32:
      case 64:
      case 96:
        ptg += 8;
        break;
      case 34:
      case 66:
      case 98:
        ptg += 4;
        break;
      case 35:
      case 67:
      case 99:
        {
          // The stored name index is 1-based; 0 and indexes beyond the name list are skipped.
          int nameIndex = (ByteUtil.readShort(bytes, ptg + 1) & 0xFFFF) - 1;
          if ((nameIndex < workbook.getNames().getCount()) && (nameIndex >= 0))
          {
            // get receives an index already checked against getCount, so only existing names are
            // read.
            DefinedName name = workbook.getNames().get(nameIndex);
            if (name.getFormula() != null) {
              // The name's formula has its own length prefix, hence the -1 start. Cells referenced
              // through the name are detached from this same cell.
              removeDependencies(name.getFormula(), -1, -1, cell);
            }
          }
        }
        // The name token is 5 bytes whether or not its name was followed.
        ptg += 5;
        break;
      case 36:
      case 68:
      case 100:
        {
          // The row is a 16-bit value at ptg+1 and the column is one byte at ptg+3.
          Cell referenced = table.getCell(ByteUtil.readShort(bytes, ptg + 1) & 0xFFFF, bytes[(ptg + 3)] & 0xFF);
          if ((referenced != null) && (referenced.dependents != null)) {
            // This cell is taken out of the referenced cell's dependents; the other dependents are
            // left.
            referenced.dependents.remove(cell);
          }
        }
        ptg += 5;
        break;
      // Area tokens are skipped as a whole, so no cell inside an area is unhooked by this walk.
      case 37:
      case 69:
      case 101:
        ptg += 9;
        break;
      // From here to the 45 group, the tokens are only skipped, with lengths 7, 3, 5, 9, 5 and 9.
      case 40:
      case 72:
      case 104:
        ptg += 7;
        break;
      case 41:
      case 73:
      case 105:
        ptg += 3;
        break;
      case 42:
      case 74:
      case 106:
        ptg += 5;
        break;
      case 43:
      case 75:
      case 107:
        ptg += 9;
        break;
      case 44:
      case 76:
      case 108:
        ptg += 5;
        break;
      case 45:
      case 77:
      case 109:
        ptg += 9;
        break;
      case 57:
      case 89:
      case 121:
        {
          int externIndex = ByteUtil.readShort(bytes, ptg + 1) & 0xFFFF;
          // Names are followed only when the extern sheet resolves to the local sup book; names
          // from other workbooks are not walked.
          if (workbook.getExternSheets().getSupBookIndex(externIndex) == workbook.getLocalSupBookIndex())
          {
            // The name index of this token sits at ptg+3, after the 2-byte extern index.
            int nameIndex = (ByteUtil.readShort(bytes, ptg + 3) & 0xFFFF) - 1;
            if ((nameIndex < workbook.getNames().getCount()) && (nameIndex >= 0))
            {
              DefinedName name = workbook.getNames().get(nameIndex);
              if (name.getFormula() != null) {
                removeDependencies(name.getFormula(), -1, -1, cell);
              }
            }
          }
        }
        // The token is 7 bytes whichever branch ran.
        ptg += 7;
        break;
      case 58:
      case 90:
      case 122:
        {
          int externIndex = ByteUtil.readShort(bytes, ptg + 1) & 0xFFFF;
          // The sheet index returned here is checked against 0 and the sheet count before
          // getWorksheet is called.
          int sheetIndex = workbook.getExternSheets().getFirstSheetIndex(externIndex);
          // An extern sheet that maps outside this workbook's sheets is skipped. The token is
          // still 7 bytes, so both branches advance the same amount.
          if ((sheetIndex >= 0) && (sheetIndex < workbook.getSheetCount()))
          {
            int row = ByteUtil.readShort(bytes, ptg + 3) & 0xFFFF;
            int column = bytes[(ptg + 5)] & 0xFF;
            // The referenced cell is looked up in the target sheet's table, not in the table of
            // the formula's own cell.
            Cell referenced = workbook.getWorksheet(sheetIndex).getCellTable().getCell(row, column);
            if ((referenced != null) && (referenced.dependents != null)) {
              referenced.dependents.remove(cell);
            }
            ptg += 7;
          }
          else
          {
            ptg += 7;
          }
        }
        break;
      // 3D area tokens are 11 bytes and are skipped, so cells in a 3D area are not unhooked.
      case 59:
      case 91:
      case 123:
        ptg += 11;
        break;
      // The ids 2 above each 3D group, with lengths 7 and 11, are the error forms that
      // shiftReferences produces; they name no cell and are skipped.
      case 60:
      case 92:
      case 124:
        ptg += 7;
        break;
      case 61:
      case 93:
      case 125:
        ptg += 11;
        break;
      default:
        // An unknown token id ends the walk, because its length cannot be known. Any tokens after
        // it keep their dependents.
        return;
      }
    }
  }
  
  // Shifts the relative row and column references of the formula tokens by the given offsets.
  // A reference pushed below zero turns its token into the matching #REF! token.
  static void shiftReferences(int firstRow, int rowOffset, int minRow, int firstColumn, int columnOffset, int minColumn, byte[] bytes, int start, int end)
  {
    // The array is edited in place and the cursor rules match removeDependencies; minRow and
    // minColumn are read only by the 3D area case.
    int ptg = start;
    if (ptg == -1)
    {
      ptg = 2;
      // The length prefix works as in removeDependencies: a prefix of 10 scans offsets 2 through
      // 11.
      end = ptg + (ByteUtil.readShort(bytes, 0) & 0xFFFF);
    }
    int tokenCount = 0;
    while (ptg < end)
    {
      switch (0xFF & bytes[ptg])
      {
      // Token 1 keeps its row as 2 bytes at ptg+1 and its column as 1 byte at ptg+3, and it is
      // shifted without any relative flag check.
      case 1:
        if (rowOffset != 0)
        {
          // Rows are clamped to 0..65535 and columns to 0..255, e.g. row 3 with offset -5 becomes
          // 0.
          int row = (ByteUtil.readShort(bytes, ptg + 1) & 0xFFFF) + rowOffset;
          if (row < 0) {
            row = 0;
          } else if (row > 65535) {
            row = 65535;
          }
          // The new row is written over the same two bytes that readShort read, so the token
          // length does not change.
          System.arraycopy(ByteUtil.toShortBytes(row), 0, bytes, ptg + 1, 2);
        }
        if (columnOffset != 0)
        {
          // Example: column 250 with offset 10 gives 260, which is clamped to 255.
          int column = (bytes[(ptg + 3)] & 0xFF) + columnOffset;
          if (column < 0) {
            column = 0;
          } else if (column > 255) {
            column = 255;
          }
          bytes[(ptg + 3)] = ((byte)column);
        }
        ptg += 5;
        break;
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
        ptg++;
        break;
      case 23:
        {
          // Strings are skipped exactly as in removeDependencies and are never edited.
          byte length = bytes[(ptg + 1)];
          if (bytes[(ptg + 2)] == 0) {
            ptg += ((length & 0xFF) + 3 & 0xFFFF);
          } else {
            ptg += ((length & 0xFF) * 2 + 3 & 0xFFFF);
          }
        }
        break;
      case 25:
        switch (bytes[(ptg + 1)])
        {
        case 1:
          ptg += 4;
          break;
        case 2:
          ptg += 4;
          break;
        case 4:
          // Subtype 4 is again count * 2 + 6 bytes, so a count of 0 still advances by 6.
          ptg += ((ByteUtil.readShort(bytes, ptg + 2) & 0xFFFF) * 2 + 6);
          break;
        case 8:
          ptg += 4;
          break;
        case 16:
          ptg += 4;
          break;
        case 32:
          ptg += 4;
          break;
        case 64:
          ptg += 4;
          break;
        default:
          ptg += 4;
        }
        break;
      case 28:
      case 29:
        ptg += 2;
        break;
      case 30:
      case 33:
      case 65:
      case 97:
        ptg += 3;
        break;
      case 31:
        ptg += 9;
        break;
      case 32:
      case 64:
      case 96:
        ptg += 8;
        break;
      case 34:
      case 66:
      case 98:
        ptg += 4;
        break;
      // Name tokens carry no row or column and are only skipped.
      case 35:
      case 67:
      case 99:
        ptg += 5;
        break;
      case 36:
      case 68:
      case 100:
        {
          // Bit 0x80 of the flags byte marks the row as relative and 0x40 marks the column.
          // Absolute parts are never shifted.
          byte flags = bytes[(ptg + 4)];
          if ((rowOffset != 0) && ((flags & 0xFF & 0x80) != 0))
          {
            int row = (ByteUtil.readShort(bytes, ptg + 1) & 0xFFFF) + rowOffset;
            if (row > 65535)
            {
              int clamped = 65535;
            }
            else
            {
              // A row pushed above zero-based range invalidates the whole token instead of
              // clamping it to row 0.
              if (row < 0)
              {
                // Adding 6 moves a reference token to its error form in the same class, e.g. 36
                // becomes 42, 68 becomes 74 and 100 becomes 106. The token stays 5 bytes, so the
                // cursor still advances by 5, and `continue` skips the column shift for a token
                // that now has no valid reference.
                bytes[ptg] = ((byte)((bytes[ptg] & 0xFF) + 6));
                ptg += 5;
                continue;
              }
              // A row within range is written back, and the column is handled next under its own
              // flag.
              System.arraycopy(ByteUtil.toShortBytes(row), 0, bytes, ptg + 1, 2);
            }
          }
          if ((columnOffset != 0) && ((flags & 0xFF & 0x40) != 0))
          {
            // The column is one unsigned byte at ptg+3: column 254 with offset 3 clamps to 255,
            // while column 1 with offset -2 turns the token into its error form.
            int column = (bytes[(ptg + 3)] & 0xFF) + columnOffset;
            if (column < 0)
            {
              // If the row was shifted just before, those new row bytes remain in the error token.
              bytes[ptg] = ((byte)((bytes[ptg] & 0xFF) + 6));
              ptg += 5;
              continue;
            }
            if (column > 255) {
              column = 255;
            }
            bytes[(ptg + 3)] = ((byte)column);
          }
        }
        ptg += 5;
        break;
      case 37:
      case 69:
      case 101:
        if (rowOffset != 0)
        {
          // Each end of the area has its own flags byte, at ptg+6 for the first end and ptg+8 for
          // the last.
          if ((bytes[(ptg + 6)] & 0xFF & 0x80) != 0)
          {
            // Unlike a single reference, an area row below zero is clamped to 0 and the token
            // stays valid: a first row of 2 with offset -5 becomes 0.
            int row = (ByteUtil.readShort(bytes, ptg + 1) & 0xFFFF) + rowOffset;
            if (row > 65535) {
              row = 65535;
            } else if (row < 0) {
              row = 0;
            }
            // The first row is written back at ptg+1 and the last row at ptg+3, each checked
            // against its own flags byte.
            System.arraycopy(ByteUtil.toShortBytes(row), 0, bytes, ptg + 1, 2);
          }
          if ((bytes[(ptg + 8)] & 0xFF & 0x80) != 0)
          {
            int row = (ByteUtil.readShort(bytes, ptg + 3) & 0xFFFF) + rowOffset;
            if (row > 65535) {
              row = 65535;
            } else if (row < 0) {
              row = 0;
            }
            System.arraycopy(ByteUtil.toShortBytes(row), 0, bytes, ptg + 3, 2);
          }
        }
        if (columnOffset != 0)
        {
          if ((bytes[(ptg + 6)] & 0xFF & 0x40) != 0)
          {
            // The first column is at ptg+5 and the last at ptg+7, each just before its flags byte.
            int column = (bytes[(ptg + 5)] & 0xFF) + columnOffset;
            if (column < 0)
            {
              // An area token goes to its error form by adding 6, e.g. 37 becomes 43. Both are 9
              // bytes long; once the first column falls below zero, the second column is left
              // unshifted.
              bytes[ptg] = ((byte)((bytes[ptg] & 0xFF) + 6));
              ptg += 9;
              continue;
            }
            if (column > 255) {
              column = 255;
            }
            bytes[(ptg + 5)] = ((byte)column);
          }
          if ((bytes[(ptg + 8)] & 0xFF & 0x40) != 0)
          {
            // The last column never makes an error; below zero it is clamped to 0.
            int column = (bytes[(ptg + 7)] & 0xFF) + columnOffset;
            if (column < 0) {
              column = 0;
            } else if (column > 255) {
              column = 255;
            }
            bytes[(ptg + 7)] = ((byte)column);
          }
        }
        ptg += 9;
        break;
      case 40:
      case 72:
      case 104:
        ptg += 7;
        break;
      case 41:
      case 73:
      case 105:
        ptg += 3;
        break;
      case 42:
      case 74:
      case 106:
        ptg += 5;
        break;
      case 43:
      case 75:
      case 107:
        ptg += 9;
        break;
      case 44:
      case 76:
      case 108:
        ptg += 5;
        break;
      case 45:
      case 77:
      case 109:
        ptg += 9;
        break;
      case 57:
      case 89:
      case 121:
        // Name tokens that carry an extern index are only skipped.
        ptg += 7;
        break;
      case 58:
      case 90:
      case 122:
        // In a 3D reference, the extern index sits at ptg+1, the row at ptg+3, the column at ptg+5
        // and the flags at ptg+6.
        if ((rowOffset != 0) && (isRowRelative(bytes[(ptg + 6)])))
        {
          // A 3D reference row below zero is clamped to 0 rather than turned into an error; only a
          // negative column does that.
          int row = (ByteUtil.readShort(bytes, ptg + 3) & 0xFFFF) + rowOffset;
          if (row > 65535) {
            row = 65535;
          } else if (row < 0) {
            row = 0;
          }
          // The row sits after the 2-byte extern index, so the extern index itself is never
          // shifted.
          System.arraycopy(ByteUtil.toShortBytes(row), 0, bytes, ptg + 3, 2);
        }
        if ((columnOffset != 0) && (isColRelative(bytes[(ptg + 6)])))
        {
          int column = (bytes[(ptg + 5)] & 0xFF) + columnOffset;
          if (column < 0)
          {
            // Adding 2 turns a 3D reference token into its error form in the same class, e.g. 58
            // becomes 60 and 122 becomes 124. Both are 7 bytes long, so later walks over the same
            // bytes stay aligned.
            bytes[ptg] = ((byte)((bytes[ptg] & 0xFF) + 2));
            ptg += 7;
            continue;
          }
          if (column > 255) {
            column = 255;
          }
          bytes[(ptg + 5)] = ((byte)column);
        }
        ptg += 7;
        break;
      case 59:
      case 91:
      case 123:
        // A 3D area has its extern index at ptg+1, first and last rows at ptg+3 and ptg+5, first
        // column at ptg+7 with flags at ptg+8, and last column at ptg+9 with flags at ptg+10.
        if (rowOffset != 0)
        {
          if (isRowRelative(bytes[(ptg + 8)]))
          {
            int row = (ByteUtil.readShort(bytes, ptg + 3) & 0xFFFF) + rowOffset;
            if (row > 65535) {
              row = 65535;
            } else if (row < 0) {
              row = 0;
            } else if ((row < minRow) & (rowOffset < 0)) {
              // With a negative offset, a row landing below minRow is raised to it: row 5 with
              // offset -3 and minRow 4 gives 4. The non-short-circuit & evaluates both sides but
              // gives the same result as &&.
              row = minRow;
            }
            System.arraycopy(ByteUtil.toShortBytes(row), 0, bytes, ptg + 3, 2);
          }
          if (isRowRelative(bytes[(ptg + 10)]))
          {
            int lastRow = ByteUtil.readShort(bytes, ptg + 5) & 0xFFFF;
            // A last row of 65535 is left in place, so an area already reaching the bottom row
            // keeps doing so after a shift.
            if (lastRow != 65535)
            {
              int row = lastRow + rowOffset;
              if (row > 65535) {
                row = 65535;
              }
              // The last row has no check for zero, only the minRow floor when the offset is
              // negative: 10 with offset -8 and minRow 4 gives 4.
              if ((row < minRow) & (rowOffset < 0)) {
                row = minRow;
              }
              System.arraycopy(ByteUtil.toShortBytes(row), 0, bytes, ptg + 5, 2);
            }
          }
        }
        if (columnOffset != 0)
        {
          if (isColRelative(bytes[(ptg + 8)]))
          {
            int column = (bytes[(ptg + 7)] & 0xFF) + columnOffset;
            if (column < 0)
            {
              // Adding 2 turns a 3D area token into its error form, e.g. 59 becomes 61. Both
              // tokens are 11 bytes long, so the cursor still advances by 11.
              bytes[ptg] = ((byte)((bytes[ptg] & 0xFF) + 2));
              ptg += 11;
              continue;
            }
            if (column > 255) {
              column = 255;
            }
            // A first column above 255 is clamped; below zero the token has already become an
            // error and the last column is never reached.
            bytes[(ptg + 7)] = ((byte)column);
          }
          if (isColRelative(bytes[(ptg + 10)]))
          {
            int column = (bytes[(ptg + 9)] & 0xFF) + columnOffset;
            if (column > 255) {
              column = 255;
            }
            // The last column of a 3D area is floored at minColumn whatever the offset's sign,
            // e.g. column 2 with minColumn 4 becomes 4.
            if (column < minColumn) {
              column = minColumn;
            }
            bytes[(ptg + 9)] = ((byte)column);
          }
        }
        ptg += 11;
        break;
      case 60:
      case 92:
      case 124:
        // The error forms of 3D tokens are skipped unchanged.
        ptg += 7;
        break;
      case 61:
      case 93:
      case 125:
        ptg += 11;
        break;
      default:
        // An unknown token id stops shifting here; tokens after it keep their old references.
        return;
      }
    }
  }
  
  // Rewrites the extern sheet index of every 3D reference through the map; unmapped indexes
  // are replaced by the default index unless first is set.
  static void remapExternSheets(HashMap indexMap, boolean first, int defaultIndex, int ptg, int end, byte[] bytes)
  {
    // Unlike the other walks, the cursor and end come after the flags, and the byte array comes
    // last.
    if (ptg == -1)
    {
      ptg = 2;
      // With a ptg of -1, the length is read from the first two bytes, so defined-name formulas
      // can be passed in whole.
      end = ptg + (ByteUtil.readShort(bytes, 0) & 0xFFFF);
    }
    int tokenCount = 0;
    while (ptg < end)
    {
      switch (0xFF & bytes[ptg])
      {
      // Every token without an extern index is skipped by the same lengths as in the other walks.
      case 1:
        ptg += 5;
        break;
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
        ptg++;
        break;
      case 23:
        {
          byte length = bytes[(ptg + 1)];
          if (bytes[(ptg + 2)] == 0) {
            ptg += ((length & 0xFF) + 3 & 0xFFFF);
          } else {
            ptg += ((length & 0xFF) * 2 + 3 & 0xFFFF);
          }
        }
        break;
      case 25:
        switch (bytes[(ptg + 1)])
        {
        case 1:
          ptg += 4;
          break;
        case 2:
          ptg += 4;
          break;
        case 4:
          ptg += ((ByteUtil.readShort(bytes, ptg + 2) & 0xFFFF) * 2 + 6);
          break;
        case 8:
          ptg += 4;
          break;
        case 16:
          ptg += 4;
          break;
        case 32:
          ptg += 4;
          break;
        case 64:
          ptg += 4;
          break;
        default:
          ptg += 4;
        }
        break;
      case 28:
      case 29:
        ptg += 2;
        break;
      case 30:
      case 33:
      case 65:
      case 97:
        ptg += 3;
        break;
      case 31:
        ptg += 9;
        break;
      case 32:
      case 64:
      case 96:
        ptg += 8;
        break;
      case 34:
      case 66:
      case 98:
        ptg += 4;
        break;
      case 35:
      case 67:
      case 99:
        ptg += 5;
        break;
      case 36:
      case 68:
      case 100:
        ptg += 5;
        break;
      case 37:
      case 69:
      case 101:
        ptg += 9;
        break;
      case 40:
      case 72:
      case 104:
        ptg += 7;
        break;
      case 41:
      case 73:
      case 105:
        ptg += 3;
        break;
      case 42:
      case 74:
      case 106:
        ptg += 5;
        break;
      case 43:
      case 75:
      case 107:
        ptg += 9;
        break;
      case 44:
      case 76:
      case 108:
        ptg += 5;
        break;
      case 45:
      case 77:
      case 109:
        ptg += 9;
        break;
      case 57:
      case 89:
      case 121:
        ptg += 7;
        break;
      case 58:
      case 90:
      case 122:
        {
          // The extern index is the 16-bit value at ptg+1 in all four 3D token groups, the error
          // forms included, so error tokens are remapped too.
          int externIndex = ByteUtil.readShort(bytes, ptg + 1) & 0xFFFF;
          // An int key is boxed to an Integer, so it matches keys stored as Integers.
          if (indexMap.get(externIndex) == null)
          {
            // When first is set, unmapped indexes are left unchanged rather than replaced with the
            // default.
            if (!first) {
              // Example: with a map of 3 to 1 and a default of 0, index 3 becomes 1 and index 5
              // becomes 0; with first set, index 5 stays 5.
              System.arraycopy(ByteUtil.toShortBytes(defaultIndex), 0, bytes, ptg + 1, 2);
            }
          }
          else {
            // The mapped value must be an Integer; it is written back as a 16-bit value over the
            // old index.
            System.arraycopy(ByteUtil.toShortBytes(((Integer)indexMap.get(Integer.valueOf(externIndex))).intValue()), 0, bytes, ptg + 1, 2);
          }
        }
        ptg += 7;
        break;
      case 59:
      case 91:
      case 123:
        {
          // 3D areas also keep their single extern index at ptg+1, and their rows and columns are
          // not touched.
          int externIndex = ByteUtil.readShort(bytes, ptg + 1) & 0xFFFF;
          if (indexMap.get(externIndex) == null)
          {
            if (!first) {
              System.arraycopy(ByteUtil.toShortBytes(defaultIndex), 0, bytes, ptg + 1, 2);
            }
          }
          else {
            System.arraycopy(ByteUtil.toShortBytes(((Integer)indexMap.get(Integer.valueOf(externIndex))).intValue()), 0, bytes, ptg + 1, 2);
          }
        }
        // The area is 11 bytes, the same length that shiftReferences uses.
        ptg += 11;
        break;
      case 60:
      case 92:
      case 124:
        {
          // Error forms are remapped the same way as the tokens they came from.
          int externIndex = ByteUtil.readShort(bytes, ptg + 1) & 0xFFFF;
          if (indexMap.get(externIndex) == null)
          {
            if (!first) {
              System.arraycopy(ByteUtil.toShortBytes(defaultIndex), 0, bytes, ptg + 1, 2);
            }
          }
          else {
            System.arraycopy(ByteUtil.toShortBytes(((Integer)indexMap.get(Integer.valueOf(externIndex))).intValue()), 0, bytes, ptg + 1, 2);
          }
        }
        ptg += 7;
        break;
      case 61:
      case 93:
      case 125:
        {
          int externIndex = ByteUtil.readShort(bytes, ptg + 1) & 0xFFFF;
          if (indexMap.get(externIndex) == null)
          {
            if (!first) {
              System.arraycopy(ByteUtil.toShortBytes(defaultIndex), 0, bytes, ptg + 1, 2);
            }
          }
          else {
            System.arraycopy(ByteUtil.toShortBytes(((Integer)indexMap.get(Integer.valueOf(externIndex))).intValue()), 0, bytes, ptg + 1, 2);
          }
        }
        ptg += 11;
        break;
      default:
        // An unknown token id stops remapping; extern indexes in later tokens are left as they
        // are.
        return;
      }
    }
  }
}
