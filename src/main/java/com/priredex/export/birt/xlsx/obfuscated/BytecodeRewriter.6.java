/*
 * Rewrites, in place, a byte buffer of typed tokens whose first byte gives each token's type and,
 * through that, its size and which fields it carries. All four methods walk the buffer the same
 * way. They start at a given offset, or, when passed -1, just after a 16-bit length prefix at
 * offset 0. At each token they read the type byte, edit the fields of the types they care about
 * and step over everything else by a fixed or computed size. They differ only in what they edit:
 * index fields remapped through maps, relative rows and columns moved by offsets, rows pushed down
 * past a start row, or rows pulled up after a block of rows is removed. Nothing is returned, the
 * caller's array is the only state changed, and an unknown type byte stops the walk early.
 */
package com.priredex.export.birt.xlsx.obfuscated;
import java.util.HashMap;

/**
 * Holds only package-level static methods and no fields, so each call depends solely on the array
 * and arguments passed to it.
 */
class BytecodeRewriter {

   /**
    * 按映射表替换记号中的名称索引和工作表引用索引
    */
   static void remapConstantIndices(byte[] codeBuffer, int i, int codeLen, HashMap constIndexMap, HashMap newIndexMap) {
      // When i is -1 the buffer starts with a 16-bit token length, so the scan runs from offset 2
      // to 2 + length. For example, a stored length of 10 scans offsets 2 to 11.
      if (i == -1) {
         i = 2;
         // The length is read as unsigned, so it allows up to 65535 bytes of tokens.
         codeLen = (ByteUtil.readShort(codeBuffer, 0) & 0xFFFF) + i;
      }
      // Each pass reads the type byte at i and moves i past the whole token, so i always points at
      // the start of a token. If a size below did not match the data, every later token would be
      // misread. The loop ends when i reaches codeLen or at an unknown type. Lookups box the int
      // key to Integer, so only Integer keys can ever match, and a stored value that is not an
      // Integer would fail the cast.
      while (i < codeLen) {
         // The type byte is signed in Java, so any value from 128 to 255 reads as negative,
         // matches no case and ends the walk through the default branch.
         switch (codeBuffer[i]) {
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
               // These types carry no payload, so only the type byte itself is stepped over.
               ++i;
               break;
            default:
               // An unknown token type ends the scan, because its size is unknown and the next
               // token cannot be found. Any tokens after it are left unchanged.
               return;
            case 1:
            case 2:
               // Types 1 and 2 take five bytes, the type byte plus four more, and this method
               // changes nothing in them.
               i += 5;
               break;
            case 23: {
               // The byte at i+1 is a count and the byte at i+2 is a flag. Flag 0 means one byte
               // per unit and any other value means two, so a count of 5 moves ahead 8 or 13
               // bytes.
               byte length = codeBuffer[i + 1];
               if (codeBuffer[i + 2] == 0) {
                  // The mask never changes the sum, which is at most 255 + 3 = 258 here and 255 *
                  // 2 + 3 = 513 in the other branch.
                  i += (length & 255) + 3 & 0xFFFF;
               } else {
                  i += (length & 255) * 2 + 3 & 0xFFFF;
               }
               break;
            }
            case 25:
               // The subtype at i+1 decides the size. Every subtype takes 4 bytes except 4, which
               // takes twice the 16-bit count at i+2 plus 6; a count of 3 moves ahead 12. The continue
               // statements go straight back to the loop test.
               switch (codeBuffer[i + 1]) {
                  case 1:
                     i += 4;
                     continue;
                  case 2:
                     i += 4;
                     continue;
                  case 4:
                     i += (ByteUtil.readShort(codeBuffer, i + 2) & 0xFFFF) * 2 + 6;
                     continue;
                  case 8:
                     i += 4;
                     continue;
                  case 16:
                     i += 4;
                     continue;
                  case 32:
                     i += 4;
                     continue;
                  case 64:
                     i += 4;
                     continue;
                  default:
                     // Any subtype not listed, including 0, also takes 4 bytes, so the listed
                     // cases that add 4 give the same result as this default.
                     i += 4;
                     continue;
               }
            case 28:
            case 29:
               i += 2;
               break;
            case 30:
            case 33:
            case 65:
            case 97:
               // Most groups list one type together with its copies plus 32 and plus 64, such as
               // 33, 65 and 97, and all members of a group share one size and layout in every
               // method.
               i += 3;
               break;
            case 31:
               i += 9;
               break;
            case 32:
            case 64:
            case 96:
               i += 8;
               break;
            case 34:
            case 66:
            case 98:
               i += 4;
               break;
            case 35:
            case 67:
            case 99: {
               // The stored index is 1-based but the map is keyed 0-based, so 1 is taken off here
               // and added back on write. A stored 3 looks up key 2, and a mapped 5 is written as
               // 6.
               int index = (ByteUtil.readShort(codeBuffer, i + 1) & 0xFFFF) - 1;
               // The map is read twice, once as a null test and once for the value, so a key
               // stored with a null value counts the same as no entry.
               if (newIndexMap.get(index) != null) {
                  int mapped = (Integer)newIndexMap.get(index);
                  // The index is left as it is when it has no entry, maps to itself, or maps to a
                  // negative value.
                  if (mapped != index && mapped >= 0) {
                     // Only the two index bytes at i+1 are overwritten. The type byte and the two
                     // bytes after the index keep their values.
                     System.arraycopy(ByteUtil.toShortBytes(mapped + 1), 0, codeBuffer, i + 1, 2);
                  }
               }

               // The token is five bytes: the type, the two-byte index and two further bytes that
               // this method never touches.
               i += 5;
               break;
            }
            case 36:
            case 68:
            case 100:
               i += 5;
               break;
            case 37:
            case 43:
            case 45:
            case 69:
            case 75:
            case 77:
            case 101:
            case 107:
            case 109:
               i += 9;
               break;
            case 40:
            case 72:
            case 104:
               i += 7;
               break;
            case 41:
            case 73:
            case 105:
               i += 3;
               break;
            case 42:
            case 44:
            case 74:
            case 76:
            case 106:
            case 108:
               i += 5;
               break;
            case 57:
            case 89:
            case 121: {
               // In this group the 1-based index sits two bytes later, at i+3, behind two bytes
               // that are left alone. The same minus-one lookup, plus-one write and no-change
               // cases apply, so a stored 1 looks up key 0.
               int index = (ByteUtil.readShort(codeBuffer, i + 3) & 0xFFFF) - 1;
               if (newIndexMap.get(index) != null) {
                  int mapped = (Integer)newIndexMap.get(index);
                  if (mapped != index && mapped >= 0) {
                     System.arraycopy(ByteUtil.toShortBytes(mapped + 1), 0, codeBuffer, i + 3, 2);
                  }
               }

               // The token spans seven bytes, so the two bytes after the index, at i+5 and i+6,
               // are stepped over unchanged.
               i += 7;
               break;
            }
            case 58:
            case 60:
            case 90:
            case 92:
            case 122:
            case 124: {
               // Unlike the name index above, a sheet reference with no map entry is overwritten
               // with 0, so every token of this kind is rewritten.
               int sheetRef = ByteUtil.readShort(codeBuffer, i + 1) & 0xFFFF;
               int mapped = 0;
               // The sheet reference is used as the key exactly as stored, with no 1-based
               // adjustment, and the mapped value is written back as it is. A stored 4 mapped to 2
               // becomes 2.
               if (constIndexMap.get(sheetRef) != null) {
                  mapped = (Integer)constIndexMap.get(sheetRef);
               }

               // Only the two bytes at i+1 change. The row and column fields after them are only
               // skipped over.
               System.arraycopy(ByteUtil.toShortBytes(mapped), 0, codeBuffer, i + 1, 2);
               i += 7;
               break;
            }
            case 59:
            case 61:
            case 91:
            case 93:
            case 123:
            case 125: {
               // This is the same rewrite as the seven-byte group above, here for the eleven-byte
               // form. The sheet reference is again forced to 0 when the map has no entry for it.
               int sheetRef = ByteUtil.readShort(codeBuffer, i + 1) & 0xFFFF;
               int mapped = 0;
               if (constIndexMap.get(sheetRef) != null) {
                  mapped = (Integer)constIndexMap.get(sheetRef);
               }

               System.arraycopy(ByteUtil.toShortBytes(mapped), 0, codeBuffer, i + 1, 2);
               // The eight bytes after the sheet reference are stepped over and left as they are.
               i += 11;
               break;
            }
         }
      }

   }

   /**
    * 清除记号类型的 0x08 位，并按偏移量调整带相对标志的行和列
    */
   static void shiftOffsets(byte[] codeBuffer, int i, int codeLen, int rowOffset, int colOffset) {
      // This uses the same length-prefixed layout as above when i is -1.
      if (i == -1) {
         i = 2;
         codeLen = (ByteUtil.readShort(codeBuffer, 0) & 0xFFFF) + i;
      }
      // The walk uses the same sizes as remapConstantIndices, but only types 44, 76 and 108 and
      // types 45, 77 and 109 are edited. Every other type is only stepped over, including the 36
      // and 37 groups that share their layouts. The offsets are added to the stored values, so the
      // caller passes the distance to move.
      while (i < codeLen) {
         switch (codeBuffer[i]) {
            default:
               // As in the first method, an unknown type ends the walk and leaves every later
               // token unshifted.
               return;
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
               ++i;
               break;
            case 23: {
               byte length = codeBuffer[i + 1];
               if (codeBuffer[i + 2] == 0) {
                  i += (length & 255) + 3 & 0xFFFF;
               } else {
                  i += (length & 255) * 2 + 3 & 0xFFFF;
               }
               break;
            }
            case 25:
               switch (codeBuffer[i + 1]) {
                  case 1:
                     i += 4;
                     continue;
                  case 2:
                     i += 4;
                     continue;
                  case 4:
                     i += (ByteUtil.readShort(codeBuffer, i + 2) & 0xFFFF) * 2 + 6;
                     continue;
                  case 8:
                     i += 4;
                     continue;
                  case 16:
                     i += 4;
                     continue;
                  case 32:
                     i += 4;
                     continue;
                  case 64:
                     i += 4;
                     continue;
                  default:
                     i += 4;
                     continue;
               }
            case 28:
            case 29:
               i += 2;
               break;
            case 30:
            case 33:
            case 65:
            case 97:
               i += 3;
               break;
            case 31:
               i += 9;
               break;
            case 32:
            case 64:
            case 96:
               i += 8;
               break;
            case 34:
            case 66:
            case 98:
               i += 4;
               break;
            case 35:
            case 67:
            case 99:
               // Index tokens of this group are only stepped over here; no remapping happens in
               // this method.
               i += 5;
               break;
            case 36:
            case 68:
            case 100:
               i += 5;
               break;
            case 37:
            case 43:
            case 69:
            case 75:
            case 101:
            case 107:
               i += 9;
               break;
            case 40:
            case 72:
            case 104:
               i += 7;
               break;
            case 41:
            case 73:
            case 105:
               i += 3;
               break;
            case 42:
            case 74:
            case 106:
               i += 5;
               break;
            case 44:
            case 76:
            case 108:
               // Clearing bit 0x08 changes the token type, for example 44 to 36 and 108 to 100.
               // This happens whether or not either relative flag is set.
               codeBuffer[i] &= 0xf7;
               // Bit 0x80 of the byte at i+4 marks the row as relative and bit 0x40 marks the
               // column as relative. Only fields with their flag set get the offset.
               if ((codeBuffer[i + 4] & 255 & 128) != 0) {
                  // The row is read unsigned from i+1 and the offset is added in int arithmetic,
                  // so the sum cannot overflow before the wrap check below.
                  int row = (ByteUtil.readShort(codeBuffer, i + 1) & 0xFFFF) + rowOffset;
                  // The row wraps modulo 65536 when it goes past the top. For example, 65530 + 10
                  // becomes 4.
                  if (row > 65535) {
                     row -= 65536;
                  }

                  System.arraycopy(ByteUtil.toShortBytes(row), 0, codeBuffer, i + 1, 2);
               }

               if ((codeBuffer[i + 4] & 255 & 64) != 0) {
                  // The column is one unsigned byte at i+3. The flag byte at i+4 is read but never
                  // written, so the relative flags survive the shift.
                  int col = (codeBuffer[i + 3] & 255) + colOffset;
                  // The column wraps modulo 256. For example, 250 + 10 becomes 4.
                  if (col > 255) {
                     col -= 256;
                  }

                  codeBuffer[i + 3] = (byte)col;
               }

               // This token is five bytes: the type, a two-byte row, a one-byte column and the
               // flag byte.
               i += 5;
               break;
            case 45:
            case 77:
            case 109:
               // The same bit is cleared here, so 45 becomes 37, 77 becomes 69 and 109 becomes
               // 101.
               codeBuffer[i] &= 0xf7;
               // In an area token the first corner's flags are at i+6 and the last corner's flags
               // are at i+8. Each corner is shifted on its own.
               if ((codeBuffer[i + 6] & 255 & 128) != 0) {
                  // The first row is at i+1 and the last row at i+3. The first column is at i+5
                  // and the last column at i+7, and each column is followed by its own flag byte.
                  int row = (ByteUtil.readShort(codeBuffer, i + 1) & 0xFFFF) + rowOffset;
                  if (row > 65535) {
                     row -= 65536;
                  }

                  System.arraycopy(ByteUtil.toShortBytes(row), 0, codeBuffer, i + 1, 2);
               }

               if ((codeBuffer[i + 6] & 255 & 64) != 0) {
                  int col = (codeBuffer[i + 5] & 255) + colOffset;
                  if (col > 255) {
                     col -= 256;
                  }

                  codeBuffer[i + 5] = (byte)col;
               }

               // If only the first corner's row flag is set, a rowOffset of 2 turns rows 3 to 7
               // into rows 5 to 7, because the last row is left alone.
               if ((codeBuffer[i + 8] & 255 & 128) != 0) {
                  int row = (ByteUtil.readShort(codeBuffer, i + 3) & 0xFFFF) + rowOffset;
                  if (row > 65535) {
                     row -= 65536;
                  }

                  System.arraycopy(ByteUtil.toShortBytes(row), 0, codeBuffer, i + 3, 2);
               }

               if ((codeBuffer[i + 8] & 255 & 64) != 0) {
                  int col = (codeBuffer[i + 7] & 255) + colOffset;
                  if (col > 255) {
                     col -= 256;
                  }

                  codeBuffer[i + 7] = (byte)col;
               }

               // The area token is nine bytes: the type, two rows, then two column-and-flag pairs.
               i += 9;
               break;
            case 57:
            case 89:
            case 121:
               // The remaining types, including the sheet-qualified groups, are only stepped over,
               // so this method never shifts their rows or columns.
               i += 7;
               break;
            case 58:
            case 60:
            case 90:
            case 92:
            case 122:
            case 124:
               i += 7;
               break;
            case 59:
            case 61:
            case 91:
            case 93:
            case 123:
            case 125:
               i += 11;
               break;
         }
      }

   }

   /**
    * 将范围内（起始行及其后、列在范围内）的行引用按给定行数后移
    */
   static void patchCodeRanges(CellRange cellRange, int shift, CodeContext codeContext, boolean adjustRefs, byte[] codeBuffer, int startIndex, int endIndex) {
      // A shift of 0 changes nothing, so the buffer is not scanned.
      if (shift == 0) {
         return;
      }

      // As in the other methods, -1 means the range comes from the 16-bit length prefix, and the
      // endIndex passed in is then ignored.
      if (startIndex == -1) {
         startIndex = 2;
         endIndex = (ByteUtil.readShort(codeBuffer, 0) & 0xFFFF) + startIndex;
      }

      // Rows at or after cellRange.firstRow move by shift in these tokens: type 1, the 36 group,
      // the 37 and 43 group, and the 58 and 59 groups when they resolve to this context's sheet.
      // Only row fields are written; columns, flags and type bytes stay as they are.
      // cellRange.lastRow is never read in this method.
      while(startIndex < endIndex) {
         switch (codeBuffer[startIndex]) {
            default:
               return;
            case 1: {
               // Type 1 keeps its row at startIndex+1 and its column at startIndex+3, the same
               // layout as the 36 group below.
               int row = ByteUtil.readShort(codeBuffer, startIndex + 1) & 0xFFFF;
               int col = codeBuffer[startIndex + 3] & 255;
               // Only rows at or after firstRow move, and there is no upper row limit. With
               // firstRow 5 and shift 2, row 7 becomes 9 and row 4 stays the same. The column must
               // be inside firstCol to lastCol inclusive.
               if (row >= cellRange.firstRow && col >= cellRange.firstCol && col <= cellRange.lastCol) {
                  // The new row, row + shift, is computed in int and written over the two row
                  // bytes. The column byte is left untouched.
                  System.arraycopy(ByteUtil.toShortBytes(row + shift), 0, codeBuffer, startIndex + 1, 2);
               }

               startIndex += 5;
               break;
            }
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
               ++startIndex;
               break;
            case 23: {
               byte length = codeBuffer[startIndex + 1];
               if (codeBuffer[startIndex + 2] == 0) {
                  startIndex += (length & 255) + 3 & 0xFFFF;
               } else {
                  startIndex += (length & 255) * 2 + 3 & 0xFFFF;
               }
               break;
            }
            case 25:
               switch (codeBuffer[startIndex + 1]) {
                  case 1:
                     startIndex += 4;
                     continue;
                  case 2:
                     startIndex += 4;
                     continue;
                  case 4:
                     startIndex += (ByteUtil.readShort(codeBuffer, startIndex + 2) & 0xFFFF) * 2 + 6;
                     continue;
                  case 8:
                     startIndex += 4;
                     continue;
                  case 16:
                     startIndex += 4;
                     continue;
                  case 32:
                     startIndex += 4;
                     continue;
                  case 64:
                     startIndex += 4;
                     continue;
                  default:
                     startIndex += 4;
                     continue;
               }
            case 28:
            case 29:
               startIndex += 2;
               break;
            case 30:
            case 33:
            case 65:
            case 97:
               startIndex += 3;
               break;
            case 31:
               startIndex += 9;
               break;
            case 32:
            case 64:
            case 96:
               startIndex += 8;
               break;
            case 34:
            case 66:
            case 98:
               startIndex += 4;
               break;
            case 35:
            case 67:
            case 99:
               // Index tokens are stepped over here, with no remapping.
               startIndex += 5;
               break;
            case 36:
            case 68:
            case 100:
               // References of this kind move only when adjustRefs is set. Type 1 above is moved
               // regardless of adjustRefs.
               if (adjustRefs) {
                  int row = ByteUtil.readShort(codeBuffer, startIndex + 1) & 0xFFFF;
                  int col = codeBuffer[startIndex + 3] & 255;
                  if (row >= cellRange.firstRow && col >= cellRange.firstCol && col <= cellRange.lastCol) {
                     System.arraycopy(ByteUtil.toShortBytes(row + shift), 0, codeBuffer, startIndex + 1, 2);
                  }
               }

               startIndex += 5;
               break;
            case 37:
            case 43:
            case 69:
            case 75:
            case 101:
            case 107:
               if (adjustRefs) {
                  // The columns are read as single bytes at +5 and +7. The flag bytes after them
                  // are not looked at.
                  int firstCol = codeBuffer[startIndex + 5] & 255;
                  int lastCol = codeBuffer[startIndex + 7] & 255;
                  // An area moves only when its whole column span is inside the range. Each end
                  // row is tested on its own, so an area that crosses firstRow grows. With
                  // firstRow 5 and shift 3, rows 2 to 8 become 2 to 11.
                  if (cellRange.firstCol <= firstCol && cellRange.lastCol >= lastCol) {
                     int firstRow = ByteUtil.readShort(codeBuffer, startIndex + 1) & 0xFFFF;
                     if (firstRow >= cellRange.firstRow) {
                        System.arraycopy(ByteUtil.toShortBytes(firstRow + shift), 0, codeBuffer, startIndex + 1, 2);
                     }

                     // The last row comes from +3, a different field from the first row's, so
                     // writing the first row above cannot disturb this read.
                     int lastRow = ByteUtil.readShort(codeBuffer, startIndex + 3) & 0xFFFF;
                     if (lastRow >= cellRange.firstRow) {
                        System.arraycopy(ByteUtil.toShortBytes(lastRow + shift), 0, codeBuffer, startIndex + 3, 2);
                     }
                  }
               }

               startIndex += 9;
               break;
            case 40:
            case 72:
            case 104:
               startIndex += 7;
               break;
            case 41:
            case 73:
            case 105:
               startIndex += 3;
               break;
            case 42:
            case 44:
            case 74:
            case 76:
            case 106:
            case 108:
               // The 42 and 44 groups, like the 45 group below, are only stepped over, so this
               // method moves no rows in them.
               startIndex += 5;
               break;
            case 45:
            case 77:
            case 109:
               startIndex += 9;
               break;
            case 57:
            case 89:
            case 121:
               startIndex += 7;
               break;
            case 58:
            case 90:
            case 122: {
               // The sheet reference at +1 is resolved through codeContext's workbook. So
               // codeContext, its workbook and its extern sheets must be non-null whenever a token
               // of this group is reached, or the call throws NullPointerException.
               int sheetRef = ByteUtil.readShort(codeBuffer, startIndex + 1) & 0xFFFF;
               // A reference through a sheet index is adjusted only when that index resolves to
               // the sheet of this context. References to other sheets are only skipped over.
               boolean sameSheet = codeContext.getWorkbook().getExternSheets().getSheetIndex(sheetRef) == codeContext.getIndex();
               if (!sameSheet) {
                  startIndex += 7;
                  break;
               }

               // In this form the row and column follow the sheet reference, at +3 and +5, which
               // is two bytes later than in the plain reference.
               int row = ByteUtil.readShort(codeBuffer, startIndex + 3) & 0xFFFF;
               int col = codeBuffer[startIndex + 5] & 255;
               if (row >= cellRange.firstRow && col >= cellRange.firstCol && col <= cellRange.lastCol) {
                  System.arraycopy(ByteUtil.toShortBytes(row + shift), 0, codeBuffer, startIndex + 3, 2);
               }

               startIndex += 7;
               break;
            }
            case 59:
            case 91:
            case 123: {
               int sheetRef = ByteUtil.readShort(codeBuffer, startIndex + 1) & 0xFFFF;
               boolean sameSheet = codeContext.getWorkbook().getExternSheets().getSheetIndex(sheetRef) == codeContext.getIndex();
               if (!sameSheet) {
                  startIndex += 11;
                  break;
               }

               // Columns are at +7 and +9, and rows at +3 and +5. The same whole-span column test
               // and per-end row test as for the plain area apply.
               int firstCol = codeBuffer[startIndex + 7] & 255;
               int lastCol = codeBuffer[startIndex + 9] & 255;
               if (cellRange.firstCol <= firstCol && cellRange.lastCol >= lastCol) {
                  int firstRow = ByteUtil.readShort(codeBuffer, startIndex + 3) & 0xFFFF;
                  if (firstRow >= cellRange.firstRow) {
                     System.arraycopy(ByteUtil.toShortBytes(firstRow + shift), 0, codeBuffer, startIndex + 3, 2);
                  }

                  int lastRow = ByteUtil.readShort(codeBuffer, startIndex + 5) & 0xFFFF;
                  if (lastRow >= cellRange.firstRow) {
                     System.arraycopy(ByteUtil.toShortBytes(lastRow + shift), 0, codeBuffer, startIndex + 5, 2);
                  }
               }

               startIndex += 11;
               break;
            }
            case 60:
            case 92:
            case 124:
               // The 60 and 61 groups are neither resolved nor moved here; they are only stepped
               // over.
               startIndex += 7;
               break;
            case 61:
            case 93:
            case 125:
               startIndex += 11;
               break;
         }
      }

   }

   /**
    * 删除范围内的行后调整行引用；整个落在被删除行中的引用改写其记号类型
    */
   static void rewriteBranchTargets(CellRange cellRange, int horizontalSpan, CodeContext codeContext, boolean adjustRefs, byte[] codeBuffer, int startIndex, int endIndex) {
      // The span is the number of rows removed, and 0 leaves the buffer unchanged.
      if (horizontalSpan == 0) {
         return;
      }

      if (startIndex == -1) {
         startIndex = 2;
         endIndex = (ByteUtil.readShort(codeBuffer, 0) & 0xFFFF) + startIndex;
      }

      // The removed rows are cellRange.firstRow to cellRange.lastRow, within the columns firstCol
      // to lastCol. Plain references and areas are touched only when adjustRefs is set. The 58 and
      // 59 groups are handled whenever their sheet resolves to this context's sheet.
      while(startIndex < endIndex) {
         switch (codeBuffer[startIndex]) {
            default:
               return;
            case 1:
               // Type 1 is stepped over without change here, unlike in patchCodeRanges.
               startIndex += 5;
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
               ++startIndex;
               break;
            case 23: {
               byte numConstants = codeBuffer[startIndex + 1];
               if (codeBuffer[startIndex + 2] == 0) {
                  startIndex += (numConstants & 255) + 3 & 65535;
               } else {
                  startIndex += (numConstants & 255) * 2 + 3 & 65535;
               }
               break;
            }
            case 25:
               switch (codeBuffer[startIndex + 1]) {
                  case 1:
                     startIndex += 4;
                     continue;
                  case 2:
                     startIndex += 4;
                     continue;
                  case 4:
                     startIndex += (ByteUtil.readShort(codeBuffer, startIndex + 2) & 0xFFFF) * 2 + 6;
                     continue;
                  case 8:
                     startIndex += 4;
                     continue;
                  case 16:
                     startIndex += 4;
                     continue;
                  case 32:
                     startIndex += 4;
                     continue;
                  case 64:
                     startIndex += 4;
                     continue;
                  default:
                     startIndex += 4;
                     continue;
               }
            case 28:
            case 29:
               startIndex += 2;
               break;
            case 30:
            case 33:
            case 65:
            case 97:
               startIndex += 3;
               break;
            case 31:
               startIndex += 9;
               break;
            case 32:
            case 64:
            case 96:
               startIndex += 8;
               break;
            case 34:
            case 66:
            case 98:
               startIndex += 4;
               break;
            case 35:
            case 67:
            case 99:
               startIndex += 5;
               break;
            case 36:
            case 68:
            case 100:
               if (adjustRefs) {
                  int row = ByteUtil.readShort(codeBuffer, startIndex + 1) & 0xFFFF;
                  int col = codeBuffer[startIndex + 3] & 255;
                  // A reference outside the column span, or before cellRange.firstRow, is left
                  // unchanged.
                  if (col >= cellRange.firstCol && col <= cellRange.lastCol) {
                     // A row after the removed block moves up by the span. A row inside the block
                     // is not renumbered; instead its type is raised by 6, for example 36 to 42.
                     // With rows 10 to 12 removed and a span of 3, row 15 becomes 12.
                     if (row > cellRange.lastRow) {
                        System.arraycopy(ByteUtil.toShortBytes(row - horizontalSpan), 0, codeBuffer, startIndex + 1, 2);
                     } else if (row >= cellRange.firstRow) {
                        // The raised types 42, 74 and 106 are five bytes in every size table, like
                        // 36, 68 and 100, so the marked token still parses. Its row and column
                        // bytes keep their old values.
                        codeBuffer[startIndex] = (byte)((codeBuffer[startIndex] & 255) + 6);
                     }
                  }
               }
               startIndex += 5;
               break;
            case 37:
            case 43:
            case 69:
            case 75:
            case 101:
            case 107:
               if (adjustRefs) {
                  int firstRow = ByteUtil.readShort(codeBuffer, startIndex + 1) & 0xFFFF;
                  int firstCol = codeBuffer[startIndex + 5] & 255;
                  int lastRow = ByteUtil.readShort(codeBuffer, startIndex + 3) & 0xFFFF;
                  int lastCol = codeBuffer[startIndex + 7] & 255;
                  // New one-element arrays are made for each area, so flags from an earlier token
                  // never carry over to this one.
                  boolean[] changedFlag = new boolean[] {false};
                  boolean[] removedFlag = new boolean[] {false};
                  // subtractRowSpan reports its results through one-element arrays. The removed
                  // flag takes priority over the changed flag.
                  CellRange adjusted = subtractRowSpan(cellRange, horizontalSpan, firstRow, firstCol, lastRow, lastCol, changedFlag, removedFlag);
                  boolean changed = changedFlag[0];
                  if (removedFlag[0]) {
                     // Raising the type by 6 turns 37 into 43, 69 into 75 and 101 into 107, which
                     // every table also sizes as nine bytes, so the token stays parseable.
                     codeBuffer[startIndex] = (byte)((codeBuffer[startIndex] & 255) + 6);
                  } else if (changed) {
                     // Each row is written only when subtractRowSpan returned a different value
                     // for it, and it is written back at the same offset it was read from.
                     if (adjusted.firstRow != firstRow) {
                        System.arraycopy(ByteUtil.toShortBytes(adjusted.firstRow), 0, codeBuffer, startIndex + 1, 2);
                     }

                     if (adjusted.lastRow != lastRow) {
                        System.arraycopy(ByteUtil.toShortBytes(adjusted.lastRow), 0, codeBuffer, startIndex + 3, 2);
                     }

                     // Whenever the area changed, both column bytes are written back, while each
                     // row is written only if it differs.
                     codeBuffer[startIndex + 5] = (byte)adjusted.firstCol;
                     codeBuffer[startIndex + 7] = (byte)adjusted.lastCol;
                  }
               }

               startIndex += 9;
               break;
            case 40:
            case 72:
            case 104:
               startIndex += 7;
               break;
            case 41:
            case 73:
            case 105:
               startIndex += 3;
               break;
            case 42:
            case 44:
            case 74:
            case 76:
            case 106:
            case 108:
               // Reference tokens already raised into 42, 74 or 106 land here and are stepped
               // over, so this pass does not change them again.
               startIndex += 5;
               break;
            case 45:
            case 77:
            case 109:
               startIndex += 9;
               break;
            case 57:
            case 89:
            case 121:
               startIndex += 7;
               break;
            case 58:
            case 90:
            case 122: {
               // This group is handled whether or not adjustRefs is set; only the sheet test
               // decides.
               int sheetRef = ByteUtil.readShort(codeBuffer, startIndex + 1) & 0xFFFF;
               boolean sameSheet = codeContext.getWorkbook().getExternSheets().getSheetIndex(sheetRef) == codeContext.getIndex();
               if (!sameSheet) {
                  startIndex += 7;
                  break;
               }
               // 获取单元格行号
               int row = ByteUtil.readShort(codeBuffer, startIndex + 3) & 0xFFFF;
               // 获取单元格列号
               int col = codeBuffer[startIndex + 5] & 255;
               // As with the plain reference, rows before the block and columns outside firstCol
               // to lastCol stay the same. Only the row at +3 is moved, by subtracting
               // horizontalSpan.
               if (col >= cellRange.firstCol && col <= cellRange.lastCol) {
                  if (row > cellRange.lastRow) {
                     System.arraycopy(ByteUtil.toShortBytes(row - horizontalSpan), 0, codeBuffer, startIndex + 3, 2);
                  } else if (row >= cellRange.firstRow) {
                     // For this kind of reference, a row inside the removed block raises the type
                     // by 2, for example 58 to 60, not by 6.
                     codeBuffer[startIndex] = (byte)((codeBuffer[startIndex] & 255) + 2);
                  }
               }
               // The raised types 60, 92 and 124 are also seven bytes in every table, so this step
               // still lands on the next token.
               startIndex += 7;
               break;
            }
            case 59:
            case 91:
            case 123: {
               int sheetRef = ByteUtil.readShort(codeBuffer, startIndex + 1) & 0xFFFF;
               boolean sameSheet = codeContext.getWorkbook().getExternSheets().getSheetIndex(sheetRef) == codeContext.getIndex();
               if (!sameSheet) {
                  startIndex += 11;
                  break;
               }
               // Unlike the plain area, this area is adjusted without regard to adjustRefs once
               // the sheet matches.
               int firstRow = ByteUtil.readShort(codeBuffer, startIndex + 3) & 0xFFFF;
               int firstCol = codeBuffer[startIndex + 7] & 255;
               int lastRow = ByteUtil.readShort(codeBuffer, startIndex + 5) & 0xFFFF;
               int lastCol = codeBuffer[startIndex + 9] & 255;
               boolean[] changedFlag = new boolean[]{false};
               boolean[] removedFlag = new boolean[]{false};
               CellRange adjusted = subtractRowSpan(cellRange, horizontalSpan, firstRow, firstCol, lastRow, lastCol, changedFlag, removedFlag);
               boolean flag = changedFlag[0];
               boolean cellsMoved = removedFlag[0];
               // An area that falls entirely within the removed rows is marked by raising its type
               // by 2, the same as the sheet reference case above.
               if (cellsMoved) {
                  // The raised types 61, 93 and 125 take eleven bytes, like the originals, so the
                  // token still parses after the change.
                  codeBuffer[startIndex] = (byte)((codeBuffer[startIndex] & 255) + 2);
               } else if (flag) {
                  if (adjusted.firstRow != firstRow) {
                     System.arraycopy(ByteUtil.toShortBytes(adjusted.firstRow), 0, codeBuffer, startIndex + 3, 2);
                  }

                  if (adjusted.lastRow != lastRow) {
                     System.arraycopy(ByteUtil.toShortBytes(adjusted.lastRow), 0, codeBuffer, startIndex + 5, 2);
                  }

                  // Whenever the area changed, both column bytes, at +7 and +9, are rewritten from
                  // the adjusted range.
                  codeBuffer[startIndex + 7] = (byte)adjusted.firstCol;
                  codeBuffer[startIndex + 9] = (byte)adjusted.lastCol;
               }

               startIndex += 11;
               break;
            }
            case 60:
            case 92:
            case 124:
               // Tokens already marked into the 60 and 61 groups are stepped over, so running this
               // method again does not adjust them further.
               startIndex += 7;
               break;
            case 61:
            case 93:
            case 125:
               startIndex += 11;
               break;
         }
      }

   }

}
