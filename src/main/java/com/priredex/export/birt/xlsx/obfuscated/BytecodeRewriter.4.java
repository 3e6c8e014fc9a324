/*
 * Walks a formula token stream one token at a time, using one shared table of token sizes and one
 * length-prefix rule. One routine shifts column bytes in place for tokens at or after a given
 * column and turns any reference pushed out of range into its error form. Another resolves each
 * cell and area token to rows and columns and hands ReferenceRecord objects to a collector,
 * descending into formula cells, name-table definitions and external names. A third stops at the
 * first 3D token whose sup-book is not the workbook's internal one. All three stop at the first
 * code they do not know, so tokens after it are never visited, and only the rewriting routine
 * writes to the caller's array.
 */
package com.priredex.export.birt.xlsx.obfuscated;

class BytecodeRewriter {

	/**
	 * Shifts the column operands of the tokens in {@code code} that lie at or after
	 * {@code fromCol} by {@code shift}. A reference pushed out of range is turned into
	 * its error token.
	 */
	static void remapOperands(
			final CodeContext ctx,
	        final boolean adjust,
	        final int fromCol,
	        final int shift,
	        final int originCol,
	        final int newOriginCol,
	        final int offset,
	        final int length,
	        final byte[] code) {

		// An offset of -1 means the stream starts with a 2-byte length, so tokens begin at index
		// 2. A prefix of 20 gives a limit of 22.
		int pos = offset;
		// When offset is not -1, length is used as the exclusive end position in code, not as a
		// byte count counted from offset.
		int end = length;
		if (pos == -1) {
			pos = 2;
			end = pos + (ByteUtil.readShort(code, 0) & 0xFFFF);
		}

		final int limit = end;
		// Each case must advance pos by the exact size of its token. A wrong size misreads every
		// token after it.
		while (pos < limit) {
			int skip;
			// An unrecognised code ends the walk and leaves the rest of the stream untouched.
			switch (code[pos]) {
			// Tokens with code 1 are 5 bytes long. When adjust is set, the byte at pos + 3 is
			// moved as a column only if it is at or after fromCol, and unlike the later cases this
			// token is never turned into an error token.
			case 1:
				if (adjust) {
					final int col = code[pos + 3] & 0xFF;
					if (col >= fromCol) {
						int shifted = col + shift;
						// The shift is clamped rather than dropped. Column 250 shifted by 10 is
						// stored as 255.
						if (shifted > 255) {
							shifted = 255;
						}
						code[pos + 3] = (byte) shifted;
					}
				}
				pos += 5;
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
				// Codes 3 to 22 take up a single byte each and carry nothing to rewrite.
				pos++;
				break;

			// The byte at pos + 2 picks one or two bytes per unit of the count. With n = 5 the
			// token is 8 bytes long with the flag at 0, or 13 bytes otherwise.
			case 23: {
				final byte n = code[pos + 1];
				if (code[pos + 2] == 0) {
					skip = 3 + (n & 0xFF);
				} else {
					skip = 3 + ((n & 0xFF) * 2);
				}
				// skip is masked to 16 bits, but with a count of at most 255 it never exceeds 3 +
				// 255 * 2 = 513, so the mask does not change the value.
				pos += (skip & 0xFFFF);
				break;
			}

			case 25:
				// Every sub-code of token 25 is 4 bytes long except 4. For sub-code 4, the
				// unsigned 2-byte value at pos + 4 is added as a byte count, so a value of 6 moves
				// pos by 10.
				switch (code[pos + 1]) {
				case 1:
					pos += 4;
					break;
				case 2:
					pos += 4;
					break;
				case 4:
					pos += 4 + (ByteUtil.readShort(code, pos + 4) & 0xFFFF);
					break;
				case 8:
					pos += 4;
					break;
				case 16:
					pos += 4;
					break;
				case 32:
					pos += 4;
					break;
				case 64:
					pos += 4;
					break;
				default:
					pos += 4;
					break;
				}
				break;

			case 28:
			case 29:
				pos += 2;
				break;

			// Codes that differ only by 32 or 64, such as 33, 65 and 97, share one size, and the
			// cases below are grouped the same way.
			case 30:
			case 33:
			case 65:
			case 97:
				pos += 3;
				break;

			case 41:
			case 73:
			case 105:
				pos += 3;
				break;

			case 31:
				pos += 9;
				break;

			case 42:
			case 74:
			case 106:
				pos += 5;
				break;

			case 43:
			case 75:
			case 107:
				pos += 9;
				break;

			case 32:
			case 64:
			case 96:
				pos += 8;
				break;

			case 40:
			case 72:
			case 104:
				pos += 7;
				break;

			case 34:
			case 66:
			case 98:
				pos += 4;
				break;

			case 35:
			case 67:
			case 99:
				pos += 5;
				break;

			// Codes 36, 68 and 100 hold a column byte at pos + 3. Their error form is the code
			// plus 6, so 36 becomes 42, which this walk also sizes at 5 bytes.
			case 36:
			case 68:
			case 100:
				if (adjust) {
					final int cellCol = code[pos + 3] & 0xFF;
					// The column is passed in a one-element array so that shiftBounded can hand
					// back the moved value as well as the dropped flag.
					final int[] box = { cellCol };
					// shiftBounded reports whether the column left the 0..255 range. If it did,
					// the token code is changed to its error token, which keeps the same length,
					// so pos still advances by 5.
					final boolean dropped = shiftBounded(fromCol, shift, box, 255);
					final int updated = box[0];
					if (dropped) {
						// Adding 6 to the unsigned code and casting back rewrites only the first
						// byte, and the row and column bytes keep their old values.
						code[pos] = (byte) ((code[pos] & 0xFF) + 6);
					} else {
						code[pos + 3] = (byte) updated;
					}
				}
				pos += 5;
				break;

			// Codes 37, 69 and 101 hold the first column at pos + 5 and the last column at pos +
			// 7. Adding 6 on a collapse gives 43, 75 or 107, which are also 9 bytes long, so the
			// walk stays aligned.
			case 37:
			case 69:
			case 101:
				if (adjust) {
					final int firstCol = code[pos + 5] & 0xFF;
					final int lastCol = code[pos + 7] & 0xFF;
					// a full-width range is left as it is
					if (firstCol != 0 || lastCol != 255) {
						final int[] minBox = { firstCol };
						final int[] maxBox = { lastCol };
						// If the pair collapses, only the token code is changed and the column
						// bytes stay as they were.
						final boolean collapsed = shiftBoundedPair(fromCol, shift, minBox, maxBox, 255);
						final int newMin = minBox[0];
						final int newMax = maxBox[0];
						if (collapsed) {
							code[pos] = (byte) ((code[pos] & 0xFF) + 6);
						} else {
							// Both column bytes are written together, so one end of the range is
							// never moved without the other.
							code[pos + 5] = (byte) newMin;
							code[pos + 7] = (byte) newMax;
						}
					}
				}
				pos += 9;
				break;

			// Codes 44, 76 and 108 give a column at pos + 3 and a flag byte at pos + 4. On a drop,
			// the code minus 2 gives 42, 74 or 106, which keep the 5-byte size.
			case 44:
			case 76:
			case 108:
				if (adjust) {
					// The flag byte at pos + 4 marks whether the stored column is an offset from
					// originCol rather than an absolute column.
					final boolean relative = isColRelative(code[pos + 4]);
					int refCol = code[pos + 3] & 0xFF;
					if (relative) {
						// A relative column below 127 is a forward offset. Anything else is a
						// backward offset taken modulo 256. With originCol 10, raw 3 gives 13 and
						// raw 250 gives 4.
						if (refCol < 127) {
							refCol = refCol + originCol;
						} else {
							// This result can be negative before shifting. For example, raw 250
							// with originCol 3 gives 250 - 255 - 1 + 3 = -3.
							refCol = refCol - 255 - 1 + originCol;
						}
					}
					final int[] box = { refCol };
					final boolean dropped = shiftBounded(fromCol, shift, box, 255);
					final int updated = box[0];
					if (dropped) {
						// This family turns into its error token by subtracting 2 from the code,
						// not by adding 6.
						code[pos] = (byte) ((code[pos] & 0xFF) - 2);
					} else if (relative) {
						// The absolute result is encoded again relative to the new origin. With
						// newOriginCol 12, column 13 is stored as 1, and column 4 is stored as 255
						// - 12 + 4 + 1 = 248.
						if (updated > newOriginCol) {
							// The test is strictly greater than. A column equal to newOriginCol
							// takes the else branch and is stored as 255 - n + n + 1 = 256, which
							// the byte cast writes as 0, an offset of zero.
							code[pos + 3] = (byte) (updated - newOriginCol);
						} else {
							code[pos + 3] = (byte) (255 - newOriginCol + updated + 1);
						}
					} else {
						code[pos + 3] = (byte) updated;
					}
				}
				pos += 5;
				break;

			// Codes 45, 77 and 109 hold two column bytes at pos + 5 and pos + 7, with their flag
			// bytes at pos + 6 and pos + 8. A collapse turns the code into 43, 75 or 107, which
			// are also 9 bytes long.
			case 45:
			case 77:
			case 109:
				if (adjust) {
					// Each end of the area has its own flag byte, so one end can be relative while
					// the other is absolute.
					final boolean relLeft = isColRelative(code[pos + 6]);
					final boolean relRight = isColRelative(code[pos + 8]);
					int leftCol = code[pos + 5] & 0xFF;
					if (relLeft) {
						final int raw = code[pos + 5] & 0xFF;
						if (raw < 127) {
							leftCol = raw + originCol;
						} else {
							leftCol = raw - 255 - 1 + originCol;
						}
					}
					int rightCol = code[pos + 7] & 0xFF;
					if (relRight) {
						final int raw = code[pos + 7] & 0xFF;
						if (raw < 127) {
							rightCol = raw + originCol;
						} else {
							rightCol = raw - 255 - 1 + originCol;
						}
					}
					final int[] leftBox = { leftCol };
					final int[] rightBox = { rightCol };
					// Both ends are shifted as absolute columns first and only encoded relative
					// again afterwards. This keeps the bounds check on real column positions.
					final boolean collapsed = shiftBoundedPair(fromCol, shift, leftBox, rightBox, 255);
					final int newLeft = leftBox[0];
					final int newRight = rightBox[0];
					if (collapsed) {
						// On a collapse only the code byte changes, and neither column byte is
						// encoded again.
						code[pos] = (byte) ((code[pos] & 0xFF) - 2);
					} else {
						if (relLeft) {
							if (newLeft > newOriginCol) {
								// For example, with newOriginCol 12 and newLeft 20, the byte
								// stored is 8.
								code[pos + 5] = (byte) (newLeft - newOriginCol);
							} else {
								code[pos + 5] = (byte) (255 - newOriginCol + newLeft + 1);
							}
						} else {
							code[pos + 5] = (byte) newLeft;
						}
						if (relRight) {
							if (newRight > newOriginCol) {
								code[pos + 7] = (byte) (newRight - newOriginCol);
							} else {
								code[pos + 7] = (byte) (255 - newOriginCol + newRight + 1);
							}
						} else {
							code[pos + 7] = (byte) newRight;
						}
					}
				}
				pos += 9;
				break;

			case 57:
			case 89:
			case 121:
				pos += 7;
				break;

			// Codes 58, 90 and 122 carry a 2-byte extern-sheet index at pos + 1 and a column byte
			// at pos + 5. This branch does not consult adjust. A drop adds 2, so 58 becomes 60,
			// which this walk also sizes at 7 bytes.
			case 58:
			case 90:
			case 122: {
				final int singleRef = ByteUtil.readShort(code, pos + 1) & 0xFFFF;
				// The reference index is resolved through the extern-sheet table to a sheet index,
				// which is then compared with the sheet being edited.
				final int refSheet = ctx.getWorkbook().getExternSheet().getSheetIndex(singleRef);
				// only references to this sheet are shifted
				if (refSheet != ctx.getIndex()) {
					pos += 7;
				} else {
					int cellCol2 = code[pos + 5] & 0xFF;
					final int[] box = { cellCol2 };
					final boolean dropped = shiftBounded(fromCol, shift, box, 255);
					final int updated = box[0];
					if (dropped) {
						// For these tokens the error form is reached by adding 2 to the code.
						code[pos] = (byte) ((code[pos] & 0xFF) + 2);
					} else {
						code[pos + 5] = (byte) updated;
					}
					pos += 7;
				}
				break;
			}

			// This is the 11-byte form, with the extern-sheet index at pos + 1 and the columns at
			// pos + 7 and pos + 9. A collapse turns 59 into 61, which is also 11 bytes long. As in
			// the branch above, adjust is not consulted.
			case 59:
			case 91:
			case 123: {
				final int rangeRef = ByteUtil.readShort(code, pos + 1) & 0xFFFF;
				final int rangeSheet = ctx.getWorkbook().getExternSheet().getSheetIndex(rangeRef);
				if (rangeSheet != ctx.getIndex()) {
					pos += 11;
				} else {
					final int firstCol = code[pos + 7] & 0xFF;
					final int lastCol = code[pos + 9] & 0xFF;
					// As in the same-sheet area case, a range from column 0 to column 255 is left
					// unshifted.
					if (firstCol != 0 || lastCol != 255) {
						final int[] minBox = { firstCol };
						final int[] maxBox = { lastCol };
						final boolean collapsed = shiftBoundedPair(fromCol, shift, minBox, maxBox, 255);
						final int newMin = minBox[0];
						final int newMax = maxBox[0];
						if (collapsed) {
							code[pos] = (byte) ((code[pos] & 0xFF) + 2);
						} else {
							code[pos + 7] = (byte) newMin;
							code[pos + 9] = (byte) newMax;
						}
					}
					pos += 11;
				}
				break;
			}

			case 60:
			case 92:
			case 124:
				pos += 7;
				break;

			case 61:
			case 93:
			case 125:
				pos += 11;
				break;

			default:
				return;
			}
		}
	}

	/**
	 * Adds every cell and area reference of the token stream to {@code collector},
	 * following shared formulas, defined names and external names.
	 */
	static boolean collectReferences(
	        final byte[] ptg,
	        final int offset,
	        final int length,
	        final int targetRow,
	        final int targetCol,
	        final Workbook workbookOwner,
	        final ParseContext ctx,
	        final ReferenceCollector collector,
	        final boolean isExternal,
	        final String origExtName,
	        final String origSheetName) {

		// This uses the same length-prefix convention as remapOperands. The limit becomes the
		// prefix value plus 2.
		int pos = offset;
		int end = length;
		if (pos == -1) {
			pos = 2;
			end = (ByteUtil.readShort(ptg, 0) & 0xFFFF) + 2;
		}
		final int limit = end;
		// Every recursive call passes -1 as the offset and the length, so a nested stream is
		// always bounded by its own 2-byte prefix.
		while (pos < limit) {
			switch (ptg[pos]) {
			case 1: {
				// If the referenced cell has a formula, its tokens are walked instead. The result
				// of that walk is returned at once, and the rest of this stream is not scanned.
				final FormulaCell cell = ctx.findCell(ByteUtil.readShort(ptg, pos + 1) & 0xFFFF, ptg[pos + 3] & 0xFF);
				if (cell != null) {
					// The nested walk keeps the caller's targetRow, targetCol and external tags.
					// ctx.findCell received the unsigned 2-byte value at pos + 1 and the byte at
					// pos + 3 of this stream.
					return collectReferences(cell.getFormula().getTokens(), -1, -1, targetRow, targetCol, workbookOwner, ctx, collector, isExternal, origExtName, origSheetName);
				}
				pos += 5;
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
				pos++;
				break;

			case 23: {
				final byte n = ptg[pos + 1];
				if (ptg[pos + 2] == 0) {
					// Operator precedence makes this ((n & 0xFF) + 3) & 0xFFFF, so a count of 4
					// with a zero flag byte moves pos by 7.
					pos += (n & 0xFF) + 3 & 0xFFFF;
				} else {
					pos += (n & 0xFF) * 2 + 3 & 0xFFFF;
				}
				break;
			}

			// The size of this token depends on the byte that follows it. Only the two sub-codes
			// checked here are longer than one byte.
			case 24:
				if (ptg[pos + 1] == 25) {
					pos += 14;
				} else if (ptg[pos + 1] == 29) {
					pos += 6;
				} else {
					pos++;
				}
				break;

			case 25:
				switch (ptg[pos + 1]) {
				case 1:
					pos += 4;
					break;
				case 2:
					pos += 4;
					break;
				case 4:
					// Here sub-code 4 reads its count at pos + 2 and takes count * 2 + 6 bytes, so
					// a count of 3 moves pos by 12.
					pos += (ByteUtil.readShort(ptg, pos + 2) & 0xFFFF) * 2 + 6;
					break;
				case 8:
					pos += 4;
					break;
				case 16:
					pos += 4;
					break;
				case 32:
					pos += 4;
					break;
				case 64:
					pos += 4;
					break;
				default:
					pos += 4;
					break;
				}
				break;

			case 28:
			case 29:
				pos += 2;
				break;

			case 30:
			case 33:
			case 65:
			case 97:
				pos += 3;
				break;

			case 31:
				pos += 9;
				break;

			case 32:
			case 64:
			case 96:
				pos += 8;
				break;

			case 34:
			case 66:
			case 98:
				pos += 4;
				break;

			case 35:
			case 67:
			case 99:
				// Names are only followed inside this workbook. Inside an external formula the
				// name index would point into a different table.
				if (!isExternal) {
					// The stored name index counts from 1, while the name table counts from 0.
					final int nameIndex = (ByteUtil.readShort(ptg, pos + 1) & 0xFFFF) - 1;
					final byte[] form = workbookOwner.getNameTable().getEntry(nameIndex).getDefinition();
					// The definition is walked with the same targetRow and targetCol, so relative
					// tokens inside it resolve against the cell of the formula being scanned.
					if (form != null) {
						// The return value of this nested walk is ignored, so scanning goes on
						// after the name.
						collectReferences(form, -1, -1, targetRow, targetCol, workbookOwner, ctx, collector, isExternal, origExtName, origSheetName);
					}
				}
				pos += 5;
				break;

			case 36:
			case 68:
			case 100: {
				// Codes 36, 68 and 100 are read as absolute. The unsigned row at pos + 1 and the
				// column byte at pos + 3 go to the collector without targetRow or targetCol.
				final int row = ByteUtil.readShort(ptg, pos + 1) & 0xFFFF;
				final int col = ptg[pos + 3] & 0xFF;
				collector.add(new ReferenceRecord(isExternal, origExtName, origSheetName, row, col));
				pos += 5;
				break;
			}

			case 37:
			case 69:
			case 101: {
				// The area form stores both rows before both columns. The record receives them in
				// the order first row, first column, last row, last column.
				final int raw1 = ByteUtil.readShort(ptg, pos + 1) & 0xFFFF;
				final int raw2 = ByteUtil.readShort(ptg, pos + 3) & 0xFFFF;
				final int rawCol1 = ptg[pos + 5] & 0xFF;
				final int rawCol2 = ptg[pos + 7] & 0xFF;
				collector.add(new ReferenceRecord(isExternal, origExtName, origSheetName, raw1, rawCol1, raw2, rawCol2));
				pos += 9;
				break;
			}

			case 40:
			case 72:
			case 104:
				pos += 7;
				break;

			case 41:
			case 73:
			case 105:
				pos += 3;
				break;

			case 42:
			case 74:
			case 106:
				pos += 5;
				break;

			case 43:
			case 75:
			case 107:
				pos += 9;
				break;

			case 44:
			case 76:
			// Bit 0x80 of the flag byte makes the row relative, and bit 0x40 makes the column
			// relative.
			case 108: {
				// relative row and column are resolved against targetRow and targetCol
				final int rawRow = ByteUtil.readShort(ptg, pos + 1);
				final byte rawCol = ptg[pos + 3];
				final int cellRow;
				// The flag byte is masked to its unsigned value before the bit test, so its sign
				// does not affect the result.
				if ((ptg[pos + 4] & 0xFF & 0x80) == 0) {
					cellRow = rawRow & 0xFFFF;
				} else {
					// A relative row wraps at 16 bits. With targetRow 5 and raw 0xFFFE, the row is
					// 3.
					cellRow = targetRow + (rawRow & 0xFFFF) & 0xFFFF;
				}
				final int cellCol;
				if ((ptg[pos + 4] & 0xFF & 0x40) == 0) {
					cellCol = rawCol & 0xFF;
				} else {
					// A relative column wraps at 8 bits. With targetCol 10 and raw 250, the column
					// is 4.
					cellCol = (byte) (targetCol + (rawCol & 0xFF)) & 0xFF;
				}
				collector.add(new ReferenceRecord(isExternal, origExtName, origSheetName, cellRow, cellCol));
				pos += 5;
				break;
			}

			case 45:
			case 77:
			case 109: {
				// Each end of the area resolves its row and column separately, using its own flag
				// byte: pos + 6 for the first end and pos + 8 for the last. The wrap rules are the
				// same as in the single-cell case.
				final int rawRow1 = ByteUtil.readShort(ptg, pos + 1);
				final int rawRow2 = ByteUtil.readShort(ptg, pos + 3);
				final byte rawCol1 = ptg[pos + 5];
				final byte rawCol2 = ptg[pos + 7];
				final int firstRow;
				if ((ptg[pos + 6] & 0xFF & 0x80) == 0) {
					firstRow = rawRow1 & 0xFFFF;
				} else {
					// For example, with targetRow 100 and raw 3, the first row is 103.
					firstRow = targetRow + (rawRow1 & 0xFFFF) & 0xFFFF;
				}
				final int firstCol;
				if ((ptg[pos + 6] & 0xFF & 0x40) == 0) {
					firstCol = rawCol1 & 0xFF;
				} else {
					firstCol = (byte) (targetCol + (rawCol1 & 0xFF)) & 0xFF;
				}
				final int lastRow;
				if ((ptg[pos + 8] & 0xFF & 0x80) == 0) {
					lastRow = rawRow2 & 0xFFFF;
				} else {
					lastRow = targetRow + (rawRow2 & 0xFFFF) & 0xFFFF;
				}
				final int lastCol;
				if ((ptg[pos + 8] & 0xFF & 0x40) == 0) {
					lastCol = rawCol2 & 0xFF;
				} else {
					lastCol = (byte) (targetCol + (rawCol2 & 0xFF)) & 0xFF;
				}
				collector.add(new ReferenceRecord(isExternal, origExtName, origSheetName, firstRow, firstCol, lastRow, lastCol));
				pos += 9;
				break;
			}

			case 57:
			case 89:
			case 121: {
				// Inside an external formula these tokens are skipped and not followed again.
				if (isExternal) {
					pos += 7;
					break;
				}
				// The 2-byte value at pos + 1 picks the sup-book through the extern-sheet table.
				// The value at pos + 3, less one, picks the entry in that sup-book's external-name
				// list.
				final int refIndex = ByteUtil.readShort(ptg, pos + 1) & 0xFFFF;
				final int supBookIndex = workbookOwner.getExternSheet().getSupBookIndex(refIndex);
				workbookOwner.getExternSheet().getSheetIndex(refIndex);
				final int nameIndex = (ByteUtil.readShort(ptg, pos + 3) & 0xFFFF) - 1;
				// The casts here and in the call below require SupBook and ExternalSheet entries,
				// and an entry of any other type throws ClassCastException.
				final SupBook sbook = (SupBook) workbookOwner.getSupBooks().get(supBookIndex);
				// Everything collected from the external name is marked external and tagged with
				// that book's file name.
				collectReferences(((ExternalSheet) sbook.getExternNames().get(nameIndex)).getFormula(), -1, -1, targetRow, targetCol, workbookOwner, ctx, collector, true, sbook.getFileName(), origSheetName);
				pos += 7;
				break;
			}

			case 58:
			case 90:
			case 122: {
				final int refIndex = ByteUtil.readShort(ptg, pos + 1) & 0xFFFF;
				final int refBook = workbookOwner.getExternSheet().getSupBookIndex(refIndex);
				final int externalSheet = workbookOwner.getExternSheet().getSheetIndex(refIndex);
				final int row = ByteUtil.readShort(ptg, pos + 3) & 0xFFFF;
				final int col = ptg[pos + 5] & 0xFF;
				// A reference counts as local only when it is not already inside an external walk
				// and it points at the internal sup-book. Otherwise the sheet name is taken from
				// the sup-book.
				if (!isExternal && refBook == workbookOwner.getInternalSupBookIndex()) {
					// A sheet index outside the workbook's sheets is skipped without adding
					// anything.
					if (externalSheet < 0 || externalSheet > workbookOwner.getLastSheetIndex()) {
						pos += 7;
						break;
					}
					final String sn = workbookOwner.getSheet(externalSheet).getName();
					// A local reference takes the sheet name from the workbook's own sheet list
					// and is marked not external, while origExtName is carried along as passed.
					collector.add(new ReferenceRecord(false, origExtName, sn, row, col));
				} else {
					final SupBook sb = (SupBook) workbookOwner.getSupBooks().get(refBook);
					final String[] ss = sb.getSheetNames();
					// A sup-book with no sheet names, or an index outside them, adds nothing.
					if (ss == null || externalSheet < 0 || externalSheet >= ss.length) {
						pos += 7;
						break;
					}
					final String sn = ss[externalSheet];
					// An external reference replaces origExtName with the sup-book's file name and
					// takes the sheet name from that sup-book.
					collector.add(new ReferenceRecord(true, sb.getFileName(), sn, row, col));
				}
				pos += 7;
				break;
			}

			case 59:
			case 91:
			case 123: {
				// This resolves the same way as the single-cell 3D case, for the 11-byte area
				// form: rows at pos + 3 and pos + 5, columns at pos + 7 and pos + 9.
				final int externalRef = ByteUtil.readShort(ptg, pos + 1) & 0xFFFF;
				final int externalBook = workbookOwner.getExternSheet().getSupBookIndex(externalRef);
				final int sheetIndex = workbookOwner.getExternSheet().getSheetIndex(externalRef);
				final int firstRow = ByteUtil.readShort(ptg, pos + 3) & 0xFFFF;
				final int lastRow = ByteUtil.readShort(ptg, pos + 5) & 0xFFFF;
				final int firstCol = ptg[pos + 7] & 0xFF;
				final int lastCol = ptg[pos + 9] & 0xFF;
				if (!isExternal && externalBook == workbookOwner.getInternalSupBookIndex()) {
					// The test is greater than getLastSheetIndex, so the last sheet index itself
					// is accepted.
					if (sheetIndex < 0 || sheetIndex > workbookOwner.getLastSheetIndex()) {
						pos += 11;
						break;
					}
					final String selectedSheet = workbookOwner.getSheet(sheetIndex).getName();
					collector.add(new ReferenceRecord(false, origExtName, selectedSheet, firstRow, firstCol, lastRow, lastCol));
				} else {
					final SupBook sb = (SupBook) workbookOwner.getSupBooks().get(externalBook);
					final String[] sheets = ((SupBook) workbookOwner.getSupBooks().get(externalBook)).getSheetNames();
					if (sheets == null || sheetIndex < 0 || sheetIndex >= sheets.length) {
						pos += 11;
						break;
					}
					final String selectedSheet = sheets[sheetIndex];
					collector.add(new ReferenceRecord(true, sb.getFileName(), selectedSheet, firstRow, firstCol, lastRow, lastCol));
				}
				pos += 11;
				break;
			}

			case 60:
			case 92:
			case 124:
				pos += 7;
				break;

			case 61:
			case 93:
			case 125:
				pos += 11;
				break;

			default:
				// An unrecognised code ends the walk. The references collected so far stay in the
				// collector.
				return false;
			}
		}
		// Every path, including the return through a formula cell, ends in false. Results reach
		// the caller only through collector.
		return false;
	}

	/**
	 * Tells whether the token stream holds a 3D reference into a workbook other than
	 * this one.
	 */
	static boolean hasForeignReference(final byte[] ptg, final int offset, final int length, final Workbook workbookOwner) {
		int pos = offset;
		int end = length;
		// This uses the same length-prefix convention as collectReferences. The limit is the
		// prefix value plus 2.
		if (pos == -1) {
			pos = 2;
			end = (ByteUtil.readShort(ptg, 0) & 0xFFFF) + 2;
		}

		final int limit = end;
		// The code reads operands only in the 3D families 0x39 to 0x3D and their 0x5x and 0x7x
		// forms. Every other known code is skipped by its size.
		while (pos < limit) {
			switch (ptg[pos]) {
			case 0x01:
				pos += 5;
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
				pos++;
				break;

			case 0x17: {
				final byte n = ptg[pos + 1];
				if (ptg[pos + 2] == 0) {
					pos += (n & 0xFF) + 3 & 0xFFFF;
				} else {
					pos += (n & 0xFF) * 2 + 3 & 0xFFFF;
				}
				break;
			}

			case 0x3A:
			case 0x5A:
			case 0x7A: {
				final int singleRef = ByteUtil.readShort(ptg, pos + 1) & 0xFFFF;
				// The first token whose sup-book is not the internal one ends the scan with true.
				if (workbookOwner.getExternSheet().getSupBookIndex(singleRef) != workbookOwner.getInternalSupBookIndex()) {
					return true;
				}
				pos += 7;
				break;
			}

			case 0x3B:
			case 0x5B:
			case 0x7B: {
				final int rangeRef = ByteUtil.readShort(ptg, pos + 1) & 0xFFFF;
				if (workbookOwner.getExternSheet().getSupBookIndex(rangeRef) != workbookOwner.getInternalSupBookIndex()) {
					return true;
				}
				pos += 11;
				break;
			}

			case 0x1D:
			case 0x1C:
				pos += 2;
				break;

			case 0x41:
			case 0x61:
			case 0x21:
			case 0x1E:
				pos += 3;
				break;

			case 0x19:
				switch (ptg[pos + 1]) {
				case 1:
					pos += 4;
					break;
				case 2:
					pos += 4;
					break;
				case 4:
					// This uses the same count * 2 + 6 size for sub-code 4 as collectReferences
					// does.
					pos += (ByteUtil.readShort(ptg, pos + 2) & 0xFFFF) * 2 + 6;
					break;
				case 8:
					pos += 4;
					break;
				case 16:
					pos += 4;
					break;
				case 32:
					pos += 4;
					break;
				case 64:
					pos += 4;
					break;
				default:
					pos += 4;
					break;
				}
				break;

			case 0x1F:
				pos += 9;
				break;

			case 0x60:
			case 0x40:
			case 0x20:
				pos += 8;
				break;

			case 0x22:
			case 0x42:
			case 0x62:
				pos += 4;
				break;

			case 0x23:
			case 0x43:
			case 0x63:
				pos += 5;
				break;

			case 0x24:
			case 0x44:
			case 0x64:
				pos += 5;
				break;

			case 0x25:
			case 0x45:
			case 0x65:
				pos += 9;
				break;

			case 0x68:
			case 0x28:
			case 0x48:
				pos += 7;
				break;

			case 0x29:
			case 0x49:
			case 0x69:
				pos += 3;
				break;

			case 0x6A:
			case 0x4A:
			case 0x2A:
				pos += 5;
				break;

			case 0x6B:
			case 0x2B:
			case 0x4B:
				pos += 9;
				break;

			case 0x2C:
			case 0x4C:
			case 0x6C:
				pos += 5;
				break;

			case 0x6D:
			case 0x4D:
			case 0x2D:
				pos += 9;
				break;

			case 0x39:
			case 0x59:
			case 0x79: {
				final int nameRef = ByteUtil.readShort(ptg, pos + 1) & 0xFFFF;
				// The 0x39 family is tested too, through the same 2-byte extern-sheet index at pos
				// + 1.
				if (workbookOwner.getExternSheet().getSupBookIndex(nameRef) != workbookOwner.getInternalSupBookIndex()) {
					return true;
				}
				pos += 7;
				break;
			}

			case 0x3C:
			case 0x5C:
			case 0x7C: {
				final int singleRef = ByteUtil.readShort(ptg, pos + 1) & 0xFFFF;
				// The 0x3C and 0x3D families are tested the same way, while the other two walkers
				// only skip them.
				if (workbookOwner.getExternSheet().getSupBookIndex(singleRef) != workbookOwner.getInternalSupBookIndex()) {
					return true;
				}
				pos += 7;
				break;
			}

			case 0x3D:
			case 0x5D:
			case 0x7D: {
				final int rangeRef = ByteUtil.readShort(ptg, pos + 1) & 0xFFFF;
				if (workbookOwner.getExternSheet().getSupBookIndex(rangeRef) != workbookOwner.getInternalSupBookIndex()) {
					return true;
				}
				pos += 11;
				break;
			}

			default:
				// An unrecognised code ends the scan with false, even if later tokens would point
				// outside.
				return false;
			}
		}
		// Reaching the limit without a foreign 3D token gives false, and so does an empty stream
		// whose limit already equals its start.
		return false;
	}

}
