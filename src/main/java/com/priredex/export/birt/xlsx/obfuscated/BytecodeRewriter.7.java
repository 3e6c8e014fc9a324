/*
 * Rewrites cell and area references inside a length-prefixed formula token stream, in place, when
 * worksheet columns move. shiftRecordReferences moves column references right, as for inserted
 * columns. adjustRecordReferences moves them left past a removed block, clips partly covered areas
 * through subtractColumnSpan, and switches fully covered references to a deleted opcode. Both
 * walkers step through the stream one token at a time by each opcode's size, so from must point at
 * a token boundary and until at the end of the same stream. Sheet-qualified tokens are only
 * changed when their extern sheet entry resolves to the worksheet's own index. subtractRowSpan and
 * subtractColumnSpan return a clipped area and report the outcome through one-element boolean
 * arrays that the caller allocates.
 */
package com.priredex.export.birt.xlsx.obfuscated;

/**
 * Carries no fields: every method is static, works only on its arguments and writes any change
 * back into the caller's byte array.
 */
class BytecodeRewriter {

  /**
   * Columns at or after insertRange.firstColumn move right by atColumn, and insertRange's rows
   * bound which references are considered. Only column bytes are ever written here. Row fields,
   * opcodes and token sizes stay the same, so the stream's length prefix remains valid after the
   * call.
   */
  static void shiftRecordReferences(CellArea insertRange, int atColumn,
                                     Worksheet workbook, boolean tryPrece,
                                     byte[] buffer, int from, int until,
                                     int rowHead, int rowTail,
                                     int columnHead, int columnTail) {
    // -1 means the whole token stream, whose length is held in its first two bytes
    if(from == -1) {
      // The length is read as an unsigned short and counted from offset 2. A stored length of 10
      // walks bytes 2 to 11.
      from = 2;
      until = (ByteConverter.readShort(buffer, 0) & 0xFFFF) + from;
    }

    int elementLength = 0;
    // Tokens are walked in order, each case advancing from by that token's full size. An opcode
    // with no case ends the walk at once, so every token after it is left unchanged. A wrong size
    // in any case misaligns every later token.
    while(from < until) {
      // The opcode byte is read as a signed value, so any byte of 0x80 or above becomes negative,
      // matches no case and ends the walk through the default branch.
      int opcode = buffer[from];
      switch(opcode) {
        case 1:
          from += 5;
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
          // Opcodes 3 to 22 have no operands here, so each advances by the opcode byte alone.
          from++;
          break;
        case 23:
        {
          // Byte +1 holds the character count. A zero byte at +2 means one byte per character,
          // otherwise two. A count of 5 advances 8 bytes for one-byte characters and 13 for
          // two-byte ones.
          byte optFlags = buffer[from + 1];
          if(buffer[from + 2] == 0) {
            from += (optFlags & 0xFF) + 3 & 0xFFFF;
            break;
          }
          from += (optFlags & 0xFF) * 2 + 3 & 0xFFFF;
          break;
        }
        case 25:
          // The branches other than 4 are kept separate even though all advance 4.
          switch(buffer[from + 1]) {
            case 1:
              from += 4;
              break;
            case 2:
              from += 4;
              break;
            case 4:
              // Only sub-kind 4 has a variable size: 4 header bytes holding a 2-byte count at +2,
              // then count + 1 two-byte offsets. Every other sub-kind is 4 bytes long.
              from += (ByteConverter.readShort(buffer, from + 2) & 0xFFFF) * 2 + 6;
              break;
            case 8:
              from += 4;
              break;
            case 16:
              from += 4;
              break;
            case 32:
              from += 4;
              break;
            case 64:
              from += 4;
              break;
            default:
              from += 4;
              break;
          }
          break;
        // Opcodes 32 apart share one case because they have the same layout and size.
        case 28:
        case 29:
          from += 2;
          break;
        case 30:
        case 33:
        case 65:
        case 97:
          from += 3;
          break;
        case 31:
          from += 9;
          break;
        case 32:
        case 64:
        case 96:
          from += 8;
          break;
        case 34:
        case 66:
        case 98:
          from += 4;
          break;
        case 35:
        case 67:
        case 99:
          from += 5;
          break;
        case 36:
        case 68:
        case 100:
          // tryPrece gates only these plain reference and area cases. The sheet-qualified cases
          // further down are adjusted whenever their sheet index matches, whatever tryPrece is.
          if(tryPrece) {
            // Layout is a 2-byte row at +1 and a 1-byte column at +3. The column moves right by
            // atColumn only when the row falls inside the inserted rows and the column is at or
            // after the first inserted column.
            int row = ByteConverter.readShort(buffer, from + 1) & 0xFFFF;
            int column = buffer[from + 3] & 0xFF;
            if(row >= insertRange.firstRow && row <= insertRange.lastRow && column >= insertRange.firstColumn) {
              buffer[from + 3] = (byte) (column + atColumn);
            }
          }
          from += 5;
          break;
        case 37:
        case 43:
        case 69:
        case 75:
        case 101:
        case 107:
          if(tryPrece) {
            // The area layout is an unsigned first row at +1 and last row at +3, then the first
            // column byte at +5 and the last column byte at +7.
            int firstRow = ByteConverter.readShort(buffer, from + 1) & 0xFFFF;
            int lastRow = ByteConverter.readShort(buffer, from + 3) & 0xFFFF;
            // An area is shifted only when its whole row span lies inside the inserted rows. Areas
            // that only partly overlap are left alone.
            if(insertRange.firstRow <= firstRow && insertRange.lastRow >= lastRow) {
              int firstColumn = buffer[from + 5] & 0xFF;
              if(firstColumn >= insertRange.firstColumn) {
                int shifted = firstColumn + atColumn;
                // Columns fit in one byte, so a shifted column stops at 255. For example, 250 + 10
                // is stored as 255.
                if(shifted > 255) {
                  shifted = 255;
                }
                buffer[from + 5] = (byte) shifted;
              }
              // Each column end is tested against the insertion on its own. An area that starts
              // before insertRange.firstColumn but ends at or after it only has its last column
              // moved, so it grows wider. For example, columns 2..6 with insertRange.firstColumn 4
              // and atColumn 3 become 2..9.
              int lastColumn = buffer[from + 7] & 0xFF;
              if(lastColumn >= insertRange.firstColumn) {
                int shifted = lastColumn + atColumn;
                if(shifted > 255) {
                  shifted = 255;
                }
                buffer[from + 7] = (byte) shifted;
              }
            }
          }
          from += 9;
          break;
        case 40:
        case 72:
        case 104:
          from += 7;
          break;
        case 41:
        case 73:
        case 105:
          from += 3;
          break;
        case 42:
        case 44:
        case 74:
        case 76:
        case 106:
        case 108:
          from += 5;
          break;
        case 45:
        case 77:
        case 109:
          from += 9;
          break;
        case 57:
        case 89:
        case 121:
          from += 7;
          break;
        case 58:
        case 90:
        case 122:
        {
          // The first 2 bytes are a sheet reference. Only tokens that resolve to this worksheet's
          // index are adjusted. Tokens for other sheets are skipped at their full size.
          int sheetRef = ByteConverter.readShort(buffer, from + 1) & 0xFFFF;
          if(workbook.getWorkbook().getExternSheets().resolveSheetIndex(sheetRef) != workbook.getIndex()) {
            from += 7;
            break;
          }
          // The row here is an unsigned short at +3 and the column a byte at +5, two bytes later
          // than in the plain reference because of the sheet index.
          int row = ByteConverter.readShort(buffer, from + 3) & 0xFFFF;
          int column = buffer[from + 5] & 0xFF;
          if(row >= insertRange.firstRow && row <= insertRange.lastRow && column >= insertRange.firstColumn) {
            buffer[from + 5] = (byte) (column + atColumn);
          }
          from += 7;
          break;
        }
        case 59:
        case 91:
        case 123:
        {
          // As with the single sheet-qualified reference, this case ignores tryPrece and depends
          // only on the sheet match.
          int sheetRef = ByteConverter.readShort(buffer, from + 1) & 0xFFFF;
          if(workbook.getWorkbook().getExternSheets().resolveSheetIndex(sheetRef) != workbook.getIndex()) {
            from += 11;
            break;
          }
          // This has the same rule as the plain area case, with every field 2 bytes further along
          // because of the sheet reference.
          int firstRow = ByteConverter.readShort(buffer, from + 3) & 0xFFFF;
          int lastRow = ByteConverter.readShort(buffer, from + 5) & 0xFFFF;
          if(insertRange.firstRow <= firstRow && insertRange.lastRow >= lastRow) {
            int firstColumn = buffer[from + 7] & 0xFF;
            if(firstColumn >= insertRange.firstColumn) {
              int shifted = firstColumn + atColumn;
              if(shifted > 255) {
                shifted = 255;
              }
              buffer[from + 7] = (byte) shifted;
            }
            int lastColumn = buffer[from + 9] & 0xFF;
            if(lastColumn >= insertRange.firstColumn) {
              int shifted = lastColumn + atColumn;
              if(shifted > 255) {
                shifted = 255;
              }
              buffer[from + 9] = (byte) shifted;
            }
          }
          from += 11;
          break;
        }
        case 60:
        case 92:
        case 124:
          from += 7;
          break;
        case 61:
        case 93:
        case 125:
          from += 11;
          break;
        default:
          // The method returns normally here, so the caller cannot tell how far through the stream
          // the walk got.
          return;
      }
    }
  }

  // Clips the given area against the span in source; sets compareRanges[0] when the
  // returned area differs, fullOverlap[0] when the area is covered entirely.
  static CellArea subtractRowSpan(
      CellArea source, int columnOffset, int rowHead, int columnHead,
      int rowTail, int columnTail, boolean[] compareRanges, boolean[] fullOverlap
  ) {
    // The returned area only carries meaning when compareRanges[0] is true. On every other path it
    // is a fresh CellArea with no field set here.
    CellArea subRegion = new CellArea();

    // Both flags are cleared first so that arrays reused across calls never report an earlier
    // result.
    compareRanges[0] = false;
    fullOverlap[0] = false;
    // source is the removed block, and rowHead..rowTail by columnHead..columnTail is the area
    // being clipped. The column branches come first. The row branches below are reached only when
    // source spans every column of the area.
    if(source.firstColumn > columnTail) {
      return subRegion;
    } else if(source.firstColumn > columnHead) {
      // Source starts inside the area's columns and runs past its last one while covering all its
      // rows, so the area keeps only the columns before it. For example, area columns 2..9 against
      // source columns 5..12 keep 2..4. If the rows are not all covered, nothing changes.
      if(source.lastColumn >= columnTail && source.firstRow <= rowHead && source.lastRow >= rowTail) {
        compareRanges[0] = true;
        subRegion.firstRow = rowHead;
        subRegion.lastRow = rowTail;
        subRegion.firstColumn = columnHead;
        subRegion.lastColumn = source.firstColumn - 1;
      }
    } else if(source.lastColumn < columnHead) {
      return subRegion;
    } else if(source.lastColumn < columnTail) {
      // Source covers the area's leading columns, so only the columns after source.lastColumn
      // remain. For example, area columns 2..9 against source columns 0..4 keep 5..9.
      if(source.firstRow <= rowHead && source.lastRow >= rowTail) {
        compareRanges[0] = true;
        subRegion.firstRow = rowHead;
        subRegion.lastRow = rowTail;
        subRegion.firstColumn = source.lastColumn + 1;
        subRegion.lastColumn = columnTail;
      }
    } else if(source.lastRow >= rowHead) {
      // Source ends inside the area's rows. The head becomes the smaller of the two first rows, so
      // area rows 3..10 with source rows 5..7 and columnOffset 3 give 3..7.
      if(source.lastRow < rowTail) {
        compareRanges[0] = true;
        if(source.firstRow <= rowHead) {
          subRegion.firstRow = source.firstRow;
        } else {
          subRegion.firstRow = rowHead;
        }
        // The area keeps its head and loses columnOffset rows from its tail.
        subRegion.lastRow = rowTail - columnOffset;
        subRegion.firstColumn = columnHead;
        subRegion.lastColumn = columnTail;
      } else if(source.firstRow <= rowHead) {
        fullOverlap[0] = true;
      } else if(source.firstRow <= rowTail) {
        compareRanges[0] = true;
        subRegion.firstRow = rowHead;
        subRegion.lastRow = source.firstRow - 1;
        subRegion.firstColumn = columnHead;
        subRegion.lastColumn = columnTail;
      }
    } else {
      // Source lies wholly above the area, so both row bounds move up by columnOffset. Rows 8..10
      // with an offset of 3 become 5..7.
      compareRanges[0] = true;
      subRegion.firstRow = rowHead - columnOffset;
      subRegion.lastRow = rowTail - columnOffset;
      subRegion.firstColumn = columnHead;
      subRegion.lastColumn = columnTail;
    }
    return subRegion;
  }

  // Clips the given area against the span in source; sets compareRanges[0] when the
  // returned area differs, fullOverlap[0] when the area is covered entirely.
  static CellArea subtractColumnSpan(
      CellArea source, int rowOffset, int rowHead, int columnHead,
      int rowTail, int columnTail, boolean[] compareRanges, boolean[] fullOverlap
  ) {
    // This follows subtractRowSpan with rows and columns swapped: rows are tested first, and
    // rowOffset moves columns rather than rows.
    CellArea subRegion = new CellArea();

    compareRanges[0] = false;
    fullOverlap[0] = false;
    // A source whose rows start past the area's last row, or end before its first row, leaves the
    // area unchanged with both flags false.
    if(source.firstRow > rowTail) {
      return subRegion;
    } else if(source.firstRow > rowHead) {
      // When the removal starts inside the area and runs past its last column, the area keeps only
      // the columns before it. This applies only if the removal spans all of the area's rows.
      if(source.lastRow >= rowTail && source.firstColumn <= columnHead && source.lastColumn >= columnTail) {
        // The kept span is the area's rows before source.firstRow. For example, area rows 2..9
        // against source rows 5..12 keep 2..4, with the columns unchanged.
        compareRanges[0] = true;
        subRegion.firstRow = rowHead;
        subRegion.lastRow = source.firstRow - 1;
        subRegion.firstColumn = columnHead;
        subRegion.lastColumn = columnTail;
      }
    } else if(source.lastRow < rowHead) {
      return subRegion;
    } else if(source.lastRow < rowTail) {
      // Source covers the area's leading rows, so rows from source.lastRow + 1 to rowTail remain.
      // Area rows 2..9 against source rows 0..4 keep 5..9.
      if(source.firstColumn <= columnHead && source.lastColumn >= columnTail) {
        compareRanges[0] = true;
        subRegion.firstRow = source.lastRow + 1;
        subRegion.lastRow = rowTail;
        subRegion.firstColumn = columnHead;
        subRegion.lastColumn = columnTail;
      }
    } else if(source.lastColumn >= columnHead) {
      if(source.lastColumn < columnTail) {
        compareRanges[0] = true;
        subRegion.firstRow = rowHead;
        subRegion.lastRow = rowTail;
        if(source.firstColumn <= columnHead) {
          subRegion.firstColumn = source.firstColumn;
        } else {
          subRegion.firstColumn = columnHead;
        }
        // For example, area columns 3..10 with source columns 5..7 and rowOffset 3 give 3..7. The
        // head is the smaller first column and the tail loses rowOffset columns.
        subRegion.lastColumn = columnTail - rowOffset;
      } else if(source.firstColumn <= columnHead) {
        // Source covers every column of the area, so only fullOverlap[0] is set and the returned
        // area is not filled in.
        fullOverlap[0] = true;
      } else if(source.firstColumn <= columnTail) {
        // Source starts inside the area's columns and runs past them, so columns columnHead to
        // source.firstColumn - 1 remain. Area columns 3..10 against source from column 7 keep
        // 3..6.
        compareRanges[0] = true;
        subRegion.firstRow = rowHead;
        subRegion.lastRow = rowTail;
        subRegion.firstColumn = columnHead;
        subRegion.lastColumn = source.firstColumn - 1;
      }
    } else {
      // Source lies wholly left of the area, so both column bounds move left by rowOffset. Columns
      // 8..10 with rowOffset 3 become 5..7.
      compareRanges[0] = true;
      subRegion.firstRow = rowHead;
      subRegion.lastRow = rowTail;
      subRegion.firstColumn = columnHead - rowOffset;
      subRegion.lastColumn = columnTail - rowOffset;
    }
    return subRegion;
  }

  /**
   * Removes the columns of anchorRect, shifting references to the right of them left by atRow.
   * References inside the removed columns are turned into deleted-reference tokens.
   */
  static void adjustRecordReferences(
      CellArea anchorRect, int atRow, Worksheet workbook, boolean expandRefBounds,
      byte[] buffer, int from, int until
  ) {

    // -1 means the whole token stream, whose length is held in its first two bytes
    if(from == -1) {
      from = 2;
      until = (ByteConverter.readShort(buffer, 0) & 0xFFFF) + from;
    }

    int elementLength = 0;
    // Every opcode advances by the same size as in shiftRecordReferences, so both methods stay
    // aligned on the same stream. Only the reference and area cases act differently.
    while(from < until) {
      int opcode = buffer[from];
      switch(opcode) {
        case 1:
          from += 5;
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
          from++;
          break;
        case 23:
        {
          byte optFlags = buffer[from + 1];
          if(buffer[from + 2] == 0) {
            from += (optFlags & 0xFF) + 3 & 0xFFFF;
            break;
          }
          from += (optFlags & 0xFF) * 2 + 3 & 0xFFFF;
          break;
        }
        case 25:
          switch(buffer[from + 1]) {
            case 1:
              from += 4;
              break;
            case 2:
              from += 4;
              break;
            case 4:
              from += (ByteConverter.readShort(buffer, from + 2) & 0xFFFF) * 2 + 6;
              break;
            case 8:
              from += 4;
              break;
            case 16:
              from += 4;
              break;
            case 32:
              from += 4;
              break;
            case 64:
              from += 4;
              break;
            default:
              from += 4;
              break;
          }
          break;
        case 28:
        case 29:
          from += 2;
          break;
        case 30:
        case 33:
        case 65:
        case 97:
          from += 3;
          break;
        case 31:
          from += 9;
          break;
        case 32:
        case 64:
        case 96:
          from += 8;
          break;
        case 34:
        case 66:
        case 98:
          from += 4;
          break;
        case 35:
        case 67:
        case 99:
          from += 5;
          break;
        case 36:
        case 68:
        case 100:
          // expandRefBounds gates only these plain reference and area cases. The sheet-qualified
          // cases below are changed whenever their sheet index matches.
          if(expandRefBounds) {
            int row = ByteConverter.readShort(buffer, from + 1) & 0xFFFF;
            int column = buffer[from + 3] & 0xFF;
            // References in rows outside anchorRect keep their column even when it lies past the
            // removed block.
            if(row >= anchorRect.firstRow && row <= anchorRect.lastRow) {
              // A column past the removed block moves left by atRow. A column inside the block
              // gets the deleted variant, and the other bytes are left as they were.
              if(column > anchorRect.lastColumn) {
                // For example, anchorRect columns 3..5 with atRow 3 turn column 9 into 6.
                buffer[from + 3] = (byte) (column - atRow);
              } else if(column >= anchorRect.firstColumn) {
                // switch the token to its deleted-reference variant
                buffer[from] = (byte) ((buffer[from] & 0xFF) + 6);
              }
            }
          }
          from += 5;
          break;
        case 37:
        case 43:
        case 69:
        case 75:
        case 101:
        case 107:
          if(expandRefBounds) {
            int firstRow = ByteConverter.readShort(buffer, from + 1) & 0xFFFF;
            // The bounds are read as first row, first column, last row and last column, and passed
            // in that order as the head row, head column, tail row and tail column.
            int firstColumn = buffer[from + 5] & 0xFF;
            int lastRow = ByteConverter.readShort(buffer, from + 3) & 0xFFFF;
            int lastColumn = buffer[from + 7] & 0xFF;
            int rowShift = 0;
            int columnShift = 0;
            boolean[] compareRanges = {false};
            boolean[] fullOverlap = {false};
            // The area's own bounds are passed as the head and tail, and anchorRect acts as the
            // removed span.
            CellArea subRegion = subtractColumnSpan(
                anchorRect, atRow, firstRow, firstColumn,
                lastRow, lastColumn, compareRanges, fullOverlap);
            // refsChanged and fullOverlap[0] are never both true, since subtractColumnSpan sets at
            // most one of them on any path.
            boolean refsChanged = compareRanges[0];
            // A fully covered area gets the deleted variant and keeps its bounds. Otherwise the
            // clipped bounds are written back.
            if(fullOverlap[0]) {
              // switch the token to its deleted-reference variant
              buffer[from] = (byte) ((buffer[from] & 0xFF) + 6);
            } else if(refsChanged) {
              // Row shorts are rewritten only when they changed. Both column bytes are always
              // rewritten from subRegion.
              if(firstRow != subRegion.firstRow) {
                System.arraycopy(ByteConverter.toShortBytes(subRegion.firstRow), 0, buffer, from + 1, 2);
              }
              if(lastRow != subRegion.lastRow) {
                System.arraycopy(ByteConverter.toShortBytes(subRegion.lastRow), 0, buffer, from + 3, 2);
              }
              // The column bytes are written by a cast, which keeps the low 8 bits of subRegion's
              // columns.
              buffer[from + 5] = (byte) subRegion.firstColumn;
              buffer[from + 7] = (byte) subRegion.lastColumn;
            }
          }
          from += 9;
          break;
        case 40:
        case 72:
        case 104:
          from += 7;
          break;
        case 41:
        case 73:
        case 105:
          from += 3;
          break;
        case 42:
        case 44:
        case 74:
        case 76:
        case 106:
        case 108:
          from += 5;
          break;
        case 45:
        case 77:
        case 109:
          from += 9;
          break;
        case 57:
        case 89:
        case 121:
          from += 7;
          break;
        case 58:
        case 90:
        case 122:
        {
          int sheetRef = ByteConverter.readShort(buffer, from + 1) & 0xFFFF;
          if(workbook.getWorkbook().getExternSheets().resolveSheetIndex(sheetRef) != workbook.getIndex()) {
            from += 7;
            break;
          }
          // This sheet-qualified reference is changed whether or not expandRefBounds is set, and
          // only the sheet match gates it. Its row is at +3 and its column byte at +5.
          int row = ByteConverter.readShort(buffer, from + 3) & 0xFFFF;
          int column = buffer[from + 5] & 0xFF;
          if(row >= anchorRect.firstRow && row <= anchorRect.lastRow && column >= anchorRect.firstColumn) {
            if(column > anchorRect.lastColumn) {
              // As in the plain reference, anchorRect columns 3..5 with atRow 3 move column 9 to
              // 6.
              buffer[from + 5] = (byte) (column - atRow);
            } else if(column >= anchorRect.firstColumn) {
              // switch the token to its deleted-reference variant
              buffer[from] = (byte) ((buffer[from] & 0xFF) + 2);
            }
          }
          from += 7;
          break;
        }
        case 59:
        case 91:
        case 123:
        {
          int sheetRef = ByteConverter.readShort(buffer, from + 1) & 0xFFFF;
          if(workbook.getWorkbook().getExternSheets().resolveSheetIndex(sheetRef) != workbook.getIndex()) {
            from += 11;
            break;
          }
          // This case also ignores expandRefBounds and reads its four bounds two bytes later than
          // the plain area.
          int firstRow = ByteConverter.readShort(buffer, from + 3) & 0xFFFF;
          int firstColumn = buffer[from + 7] & 0xFF;
          int lastRow = ByteConverter.readShort(buffer, from + 5) & 0xFFFF;
          int lastColumn = buffer[from + 9] & 0xFF;
          int rowShift = 0;
          int columnShift = 0;
          boolean[] compareRanges = {false};
          boolean[] fullOverlap = {false};
          // The same clipping call as the plain area decides between rewriting the bounds and
          // switching to the deleted variant.
          CellArea subRegion = subtractColumnSpan(
              anchorRect, atRow, firstRow, firstColumn,
              lastRow, lastColumn, compareRanges, fullOverlap);
          boolean refsChanged = compareRanges[0];
          if(fullOverlap[0]) {
            // switch the token to its deleted-reference variant
            buffer[from] = (byte) ((buffer[from] & 0xFF) + 2);
          } else if(refsChanged) {
            if(firstRow != subRegion.firstRow) {
              // Row fields sit at +3 and +5 here because of the 2-byte sheet reference at +1.
              System.arraycopy(ByteConverter.toShortBytes(subRegion.firstRow), 0, buffer, from + 3, 2);
            }
            if(lastRow != subRegion.lastRow) {
              System.arraycopy(ByteConverter.toShortBytes(subRegion.lastRow), 0, buffer, from + 5, 2);
            }
            buffer[from + 7] = (byte) subRegion.firstColumn;
            buffer[from + 9] = (byte) subRegion.lastColumn;
          }
          from += 11;
          break;
        }
        case 60:
        case 92:
        case 124:
          from += 7;
          break;
        case 61:
        case 93:
        case 125:
          from += 11;
          break;
        default:
          // An unlisted opcode stops the walk, and the caller cannot tell how much of the stream
          // was adjusted.
          return;
      }
    }
  }
}
