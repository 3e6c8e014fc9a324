/*
 * Moves the 16-bit references held in a token stream by step once they reach offset, editing the
 * bytes in place. Two walks share one layout: a two-byte length prefix, then tokens whose first
 * byte fixes their size or points to a count that does, and both walks stop at the first token
 * byte they do not know. One walk works on a single array. The other works only on the first array
 * of a byte[][] and gates more tokens on their flag bytes. A moved value is either written back
 * or, when the shiftBounded helper returns true, left as it was while the token byte itself is
 * changed. Tokens that name an owner are touched only when the reference table resolves it to this
 * pool's index.
 */
package com.priredex.export.birt.xlsx.obfuscated;

/**
 * Walks a length-prefixed token stream in place and moves the 16-bit references it holds by step
 * once they reach offset; a token writes back only a shifted value or, when the shift leaves the
 * range, a retyped token byte, never both.
 */
class BytecodeRewriter {

	/**
	 * Each token's length is fixed by its first byte and, for some, by a count or flag after it,
	 * so every skip count must match that layout or the remaining tokens are misread. An unknown
	 * token byte ends the walk at once and leaves the rest unchanged.
	 */
	static void relocateInstructions(ConstantPool constantPool,
	                                 boolean processOffset,
	                                 int offset,
	                                 int step,
	                                 int maxCodeLength,
	                                 int allCodeLength,
	                                 int i,
	                                 int endPosition,
	                                 byte[] bytes) {

		// -1 means: start after the two-byte length prefix and read the end from it
		if (i == -1) {
			i = 2;
			// The & 0xFFFF keeps the length in 0..65535. Example: a stored length of 16 gives
			// endPosition 18, so tokens starting at bytes 2 to 17 are visited.
			endPosition = i + (ByteReader.readUnsignedShort(bytes, 0) & 0xFFFF);
		}
		// When i is not -1 the caller supplies both bounds. A token may carry i past endPosition,
		// which simply ends the loop.
		while (i < endPosition) {
			int address;
			int address2;
			int address3;
			// bytes[i] is a signed byte, so token bytes 128 to 255 arrive negative, match no label
			// and end the walk through default.
			switch (bytes[i]) {
				case 1:
					// The reference is only moved when it is at or past offset; a shift past 65535
					// is clamped to 65535 here instead of marking the token.
					if (processOffset) {
						// Example with offset 10 and step 5: a stored 20 becomes 25, a stored
						// 65533 becomes 65535 after the clamp, and a stored 9 stays untouched.
						address = ByteReader.readUnsignedShort(bytes, i + 1) & 0xFFFF;
						if (address >= offset) {
							address2 = address + step;
							if (address2 > 65535) {
								address2 = 65535;
							}
							System.arraycopy(ByteReader.toBytes(address2), 0, bytes, i + 1, 2);
						}
					}
					// The size is five bytes whether or not processOffset allowed a move, so
					// skipping never depends on the rewrite.
					i += 5;
					break;
				case 23:
					// length-prefixed text, one or two bytes per character
					if (bytes[i + 2] == 0) {
						// The flag byte after the count picks one or two bytes per character.
						// Example: a count of 5 with two-byte characters skips 5 * 2 + 3 = 13
						// bytes.
						i += ((bytes[i + 1] & 0xFF) + 3) & 65535;
					} else {
						// A nonzero flag doubles the count; the & 65535 mask never alters these
						// sums, whose largest is 255 * 2 + 3 = 513.
						i += ((bytes[i + 1] & 0xFF) * 2 + 3) & 65535;
					}
					break;
				case 25:
					// The byte at i + 1 selects the form. Every form except 4, unknown ones
					// included, is four bytes, so an unknown value here does not stop the walk the
					// way the outer default does.
					switch (bytes[i + 1]) {
						case 1:
						case 2:
						case 8:
						case 16:
						case 32:
						case 64:
							i += 4;
							break;
						case 4:
							// This form carries its own length in the two bytes at i + 4, so its
							// size is read and not fixed; a wrong value moves i to an arbitrary
							// place in the stream.
							i = i + (ByteReader.readUnsignedShort(bytes, i + 4) & 0xFFFF) + 4;
							break;
						default:
							i += 4;
							break;
					}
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
					// Single-byte tokens with no operands.
					i++;
					break;
				// From here on, each group of token bytes 32 apart shares one fixed size, and
				// every skip count includes the token byte itself.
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
					i += 5;
					break;
				case 36:
				case 68:
				case 100:
					// shiftBounded reports true when the shifted value leaves 0..65535; the token
					// is then retyped by +6 and its bytes are left as they were.
					if (processOffset) {
						address = ByteReader.readUnsignedShort(bytes, i + 1) & 0xFFFF;
						// The one-element array lets shiftBounded hand back the moved value, which
						// is read into address straight after the call.
						int[] bounds2 = new int[]{address};
						boolean okExtra = BytecodeRewriter.shiftBounded(offset, step, bounds2, 65535);
						address = bounds2[0];
						// out of range: switch the token to its error form
						if (okExtra) {
							bytes[i] = (byte) ((bytes[i] & 0xFF) + 6);
						} else {
							System.arraycopy(ByteReader.toBytes(address), 0, bytes, i + 1, 2);
						}
					}
					// Five bytes: token byte, reference at i + 1, and three more bytes not read
					// here.
					i += 5;
					break;
				case 37:
				case 69:
				case 101:
					if (processOffset) {
						address = ByteReader.readUnsignedShort(bytes, i + 1) & 0xFFFF;
						address2 = ByteReader.readUnsignedShort(bytes, i + 3) & 0xFFFF;
						// A span of 0 to 65535 covers the whole range and is kept as it is.
						if (address == 0 && address2 == 65535) {
							i += 9;
							continue;
						}
						int[] bounds2 = new int[]{address};
						int[] bounds3 = new int[]{address2};
						// Both ends go to one call, and a true result marks the whole token, so
						// neither end is written back in that case.
						boolean okExtra = BytecodeRewriter.shiftBoundedPair(offset, step, bounds2, bounds3, 65535);
						address = bounds2[0];
						address2 = bounds3[0];
						if (okExtra) {
							bytes[i] = (byte) ((bytes[i] & 0xFF) + 6);
						} else {
							System.arraycopy(ByteReader.toBytes(address), 0, bytes, i + 1, 2);
							System.arraycopy(ByteReader.toBytes(address2), 0, bytes, i + 3, 2);
						}
					}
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
				case 43:
				case 75:
				case 107:
					i += 9;
					break;
				case 44:
				case 76:
				case 108:
					if (processOffset) {
						// Relative references are read signed and moved into absolute form by
						// adding maxCodeLength, shifted, then turned back by subtracting
						// allCodeLength. Example: stored -3 with maxCodeLength 100 gives 97 to
						// shift.
						boolean flag2 = BytecodeRewriter.isRowRelative(bytes[i + 4]);
						if (flag2) {
							address2 = ByteReader.readShort(bytes, i + 1) + maxCodeLength;
						} else {
							address2 = ByteReader.readUnsignedShort(bytes, i + 1) & 0xFFFF;
						}
						int[] bounds2 = new int[]{address2};
						boolean okExtra = BytecodeRewriter.shiftBounded(offset, step, bounds2, 65535);
						address2 = bounds2[0];
						if (okExtra) {
							// These tokens mark the out-of-range case by -2 rather than +6.
							bytes[i] = (byte) ((bytes[i] & 0xFF) - 2);
						} else if (flag2) {
							// The short cast wraps the difference into the signed 16-bit range
							// before storing. Example: a shifted 102 with allCodeLength 100 stores
							// 2.
							System.arraycopy(ByteReader.toBytes((short) (address2 - allCodeLength)), 0, bytes, i + 1, 2);
						} else {
							System.arraycopy(ByteReader.toBytes(address2), 0, bytes, i + 1, 2);
						}
					}
					// Five bytes, with the flag read above sitting in the last of them at i + 4.
					i += 5;
					break;
				case 45:
				case 77:
				case 109:
					if (processOffset) {
						// Each end of the span has its own relative flag, at i + 6 and i + 8, so
						// each is converted and written back on its own.
						boolean flag2 = BytecodeRewriter.isRowRelative(bytes[i + 6]);
						boolean flag3 = BytecodeRewriter.isRowRelative(bytes[i + 8]);
						if (flag2) {
							address2 = ByteReader.readShort(bytes, i + 1) + maxCodeLength;
						} else {
							address2 = ByteReader.readUnsignedShort(bytes, i + 1) & 0xFFFF;
						}
						if (flag3) {
							address3 = ByteReader.readShort(bytes, i + 3) + maxCodeLength;
						} else {
							address3 = ByteReader.readUnsignedShort(bytes, i + 3) & 0xFFFF;
						}
						int[] bounds2 = new int[]{address2};
						int[] bounds3 = new int[]{address3};
						boolean okPair = BytecodeRewriter.shiftBoundedPair(offset, step, bounds2, bounds3, 65535);
						address2 = bounds2[0];
						address3 = bounds3[0];
						// When the pair result is true, only the token byte changes and both
						// stored ends keep their old bytes.
						if (okPair) {
							bytes[i] = (byte) ((bytes[i] & 0xFF) - 2);
						} else {
							if (flag2) {
								System.arraycopy(ByteReader.toBytes((short) (address2 - allCodeLength)), 0, bytes, i + 1, 2);
							} else {
								System.arraycopy(ByteReader.toBytes(address2), 0, bytes, i + 1, 2);
							}
							if (flag3) {
								System.arraycopy(ByteReader.toBytes((short) (address3 - allCodeLength)), 0, bytes, i + 3, 2);
							} else {
								System.arraycopy(ByteReader.toBytes(address3), 0, bytes, i + 3, 2);
							}
						}
					}
					// Nine bytes: ends at i + 1 and i + 3, and their flags at i + 6 and i + 8.
					i += 9;
					break;
				case 57:
				case 89:
				case 121:
					i += 7;
					break;
				case 58:
				case 90:
				case 122:
					// The value at i + 1 is looked up in the owner's reference table. constantPool
					// is dereferenced only in these owner-checked tokens.
					address = ByteReader.readUnsignedShort(bytes, i + 1) & 0xFFFF;
					// only references resolving to this owner are adjusted
					if (constantPool.getOwner().getReferenceTable().resolve(address) != constantPool.getIndex()) {
						// Both branches advance by 7, so the token size does not depend on whether
						// the owner matched.
						i += 7;
					} else {
						address2 = ByteReader.readUnsignedShort(bytes, i + 3) & 0xFFFF;
						int[] bounds2 = new int[]{address2};
						boolean okExtra = BytecodeRewriter.shiftBounded(offset, step, bounds2, 65535);
						address2 = bounds2[0];
						if (okExtra) {
							// An out-of-range reference here is marked by +2 on the token byte.
							bytes[i] = (byte) ((bytes[i] & 0xFF) + 2);
						} else {
							System.arraycopy(ByteReader.toBytes(address2), 0, bytes, i + 3, 2);
						}
						i += 7;
					}
					break;
				case 59:
				case 91:
				case 123:
					// Eleven bytes: owner reference at i + 1 and the two ends at i + 3 and i + 5.
					address = ByteReader.readUnsignedShort(bytes, i + 1) & 0xFFFF;
					if (constantPool.getOwner().getReferenceTable().resolve(address) != constantPool.getIndex()) {
						i += 11;
					} else {
						address2 = ByteReader.readUnsignedShort(bytes, i + 3) & 0xFFFF;
						address3 = ByteReader.readUnsignedShort(bytes, i + 5) & 0xFFFF;
						// A full 0 to 65535 span is left untouched, as in the local two-value
						// form.
						if (address2 == 0 && address3 == 65535) {
							i += 11;
						} else {
							int[] bounds2 = new int[]{address2};
							int[] bounds3 = new int[]{address3};
							boolean okPair = BytecodeRewriter.shiftBoundedPair(offset, step, bounds2, bounds3, 65535);
							address2 = bounds2[0];
							address3 = bounds3[0];
							if (okPair) {
								bytes[i] = (byte) ((bytes[i] & 0xFF) + 2);
							} else {
								System.arraycopy(ByteReader.toBytes(address2), 0, bytes, i + 3, 2);
								System.arraycopy(ByteReader.toBytes(address3), 0, bytes, i + 5, 2);
							}
							// The skip is 11 on every path through this token, whether it was
							// moved, marked, or left as a full span.
							i += 11;
						}
					}
					break;
				case 60:
				case 92:
				case 124:
					i += 7;
					break;
				case 61:
				case 93:
				case 125:
					i += 11;
					break;
				default:
					// return leaves the method, not just the switch, so later tokens are neither
					// skipped nor moved, and nothing tells the caller the walk stopped early.
					return;
			}
		}
	}

	/**
	 * The same walk over bytes[0], with a few tokens only moved when their relative flags are set.
	 * Only the first array is read or written.
	 */
	static void relocateInstructionChunks(ConstantPool constantPool,
	                                      boolean processOffset,
	                                      int offset,
	                                      int step,
	                                      int maxCodeLength,
	                                      int allCodeLength,
	                                      int i,
	                                      int endPosition,
	                                      byte[][] bytes) {

		// -1 means: start after the two-byte length prefix and read the end from it
		if (i == -1) {
			i = 2;
			// The prefix and every later byte come from bytes[0].
			endPosition = i + (ByteReader.readUnsignedShort(bytes[0], 0) & 0xFFFF);
		}
		while (i < endPosition) {
			int address;
			int address2;
			int address3;
			switch (bytes[0][i]) {
				// This token is moved and clamped exactly as in the single-array walk, with no
				// flag check.
				case 1:
					if (processOffset) {
						address = ByteReader.readUnsignedShort(bytes[0], i + 1) & 0xFFFF;
						if (address >= offset) {
							address2 = address + step;
							if (address2 > 65535) {
								address2 = 65535;
							}
							System.arraycopy(ByteReader.toBytes(address2), 0, bytes[0], i + 1, 2);
						}
					}
					i += 5;
					break;
				case 23:
					// length-prefixed text, one or two bytes per character
					if (bytes[0][i + 2] == 0) {
						// Example: a count of 5 with a zero flag skips 5 + 3 = 8 bytes.
						i += ((bytes[0][i + 1] & 0xFF) + 3) & 65535;
					} else {
						i += ((bytes[0][i + 1] & 0xFF) * 2 + 3) & 65535;
					}
					break;
				case 25:
					switch (bytes[0][i + 1]) {
						case 1:
							i += 4;
							break;
						case 2:
							i += 4;
							break;
						// default sits among the labels, but Java picks it only when no label
						// matches, so its place does not change the result.
						default:
							i += 4;
							break;
						// Example: a count of 3 at i + 2 gives 3 * 2 + 6 = 12 bytes, the header
						// plus four entries.
						case 4:
							// Unlike the single-array walk, this reads the choice count at i + 2
							// and skips the four-byte header plus its count + 1 two-byte entries.
							i = i + (ByteReader.readUnsignedShort(bytes[0], i + 2) & 0xFFFF) * 2 + 6;
							break;
						case 8:
							i += 4;
							break;
						case 16:
							i += 4;
							break;
						case 32:
							i += 4;
							break;
						case 64:
							i += 4;
							break;
					}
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
					i++;
					break;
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
					i += 5;
					break;
				case 36:
				case 68:
				case 100:
					// Only tokens flagged relative at i + 4 are moved here; the single-array walk
					// moves them whatever the flag.
					if (processOffset & BytecodeRewriter.isRowRelative(bytes[0][i + 4])) {
						// The single & evaluates both operands, so the flag byte at i + 4 is read
						// even when processOffset is false; the move still needs both to be true.
						address = ByteReader.readUnsignedShort(bytes[0], i + 1) & 0xFFFF;
						int[] bounds2 = new int[]{address};
						boolean okExtra = BytecodeRewriter.shiftBounded(offset, step, bounds2, 65535);
						address = bounds2[0];
						// out of range: switch the token to its error form
						if (okExtra) {
							bytes[0][i] = (byte) ((bytes[0][i] & 0xFF) + 6);
						} else {
							System.arraycopy(ByteReader.toBytes(address), 0, bytes[0], i + 1, 2);
						}
					}
					i += 5;
					break;
				case 37:
				case 69:
				case 101:
					if (processOffset) {
						// Unlike the single-array walk, a span of 0 to 65535 is passed to the
						// shift here like any other.
						address = ByteReader.readUnsignedShort(bytes[0], i + 1) & 0xFFFF;
						address2 = ByteReader.readUnsignedShort(bytes[0], i + 3) & 0xFFFF;
						int[] bounds2 = new int[]{address};
						int[] bounds3 = new int[]{address2};
						// The flag bytes at i + 6 and i + 8 go into the shift, and this form has
						// no full-span skip.
						boolean okExtra = BytecodeRewriter.shiftBoundedFlagged(offset, step, bounds2, bytes[0][i + 6], bounds3, bytes[0][i + 8], 65535);
						// The flag bytes are passed raw, so how each end is treated is left to
						// shiftBoundedFlagged.
						address = bounds2[0];
						address2 = bounds3[0];
						if (okExtra) {
							bytes[0][i] = (byte) ((bytes[0][i] & 0xFF) + 6);
						} else {
							System.arraycopy(ByteReader.toBytes(address), 0, bytes[0], i + 1, 2);
							System.arraycopy(ByteReader.toBytes(address2), 0, bytes[0], i + 3, 2);
						}
					}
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
				case 43:
				case 75:
				case 107:
					i += 9;
					break;
				case 44:
				case 76:
				case 108:
					if (processOffset) {
						// The same conversion as the single-array walk: signed plus maxCodeLength
						// on read, minus allCodeLength with a short cast on write.
						boolean flag2 = BytecodeRewriter.isRowRelative(bytes[0][i + 4]);
						if (flag2) {
							address2 = ByteReader.readShort(bytes[0], i + 1) + maxCodeLength;
						} else {
							address2 = ByteReader.readUnsignedShort(bytes[0], i + 1) & 0xFFFF;
						}
						int[] bounds2 = new int[]{address2};
						boolean okExtra = BytecodeRewriter.shiftBounded(offset, step, bounds2, 65535);
						address2 = bounds2[0];
						if (okExtra) {
							bytes[0][i] = (byte) ((bytes[0][i] & 0xFF) - 2);
						} else if (flag2) {
							System.arraycopy(ByteReader.toBytes((short) (address2 - allCodeLength)), 0, bytes[0], i + 1, 2);
						} else {
							System.arraycopy(ByteReader.toBytes(address2), 0, bytes[0], i + 1, 2);
						}
					}
					i += 5;
					break;
				case 45:
				case 77:
				case 109:
					if (processOffset) {
						// Each end's flag decides its own read and write form, even when the two
						// flags differ.
						boolean flag2 = BytecodeRewriter.isRowRelative(bytes[0][i + 6]);
						boolean flag3 = BytecodeRewriter.isRowRelative(bytes[0][i + 8]);
						if (flag2) {
							address2 = ByteReader.readShort(bytes[0], i + 1) + maxCodeLength;
						} else {
							address2 = ByteReader.readUnsignedShort(bytes[0], i + 1) & 0xFFFF;
						}
						if (flag3) {
							address3 = ByteReader.readShort(bytes[0], i + 3) + maxCodeLength;
						} else {
							address3 = ByteReader.readUnsignedShort(bytes[0], i + 3) & 0xFFFF;
						}
						int[] bounds2 = new int[]{address2};
						int[] bounds3 = new int[]{address3};
						boolean okPair = BytecodeRewriter.shiftBoundedPair(offset, step, bounds2, bounds3, 65535);
						address2 = bounds2[0];
						address3 = bounds3[0];
						if (okPair) {
							bytes[0][i] = (byte) ((bytes[0][i] & 0xFF) - 2);
						} else {
							if (flag2) {
								System.arraycopy(ByteReader.toBytes((short) (address2 - allCodeLength)), 0, bytes[0], i + 1, 2);
							} else {
								System.arraycopy(ByteReader.toBytes(address2), 0, bytes[0], i + 1, 2);
							}
							if (flag3) {
								System.arraycopy(ByteReader.toBytes((short) (address3 - allCodeLength)), 0, bytes[0], i + 3, 2);
							} else {
								System.arraycopy(ByteReader.toBytes(address3), 0, bytes[0], i + 3, 2);
							}
						}
					}
					i += 9;
					break;
				case 57:
				case 89:
				case 121:
					i += 7;
					break;
				case 58:
				case 90:
				case 122:
					address = ByteReader.readUnsignedShort(bytes[0], i + 1) & 0xFFFF;
					// only references resolving to this owner are adjusted
					if (constantPool.getOwner().getReferenceTable().resolve(address) != constantPool.getIndex()) {
						i += 7;
					} else if (!BytecodeRewriter.isRowRelative(bytes[0][i + 6])) {
						i += 7;
					} else {
						address2 = ByteReader.readUnsignedShort(bytes[0], i + 3) & 0xFFFF;
						int[] bounds2 = new int[]{address2};
						boolean okExtra = BytecodeRewriter.shiftBounded(offset, step, bounds2, 65535);
						address2 = bounds2[0];
						if (okExtra) {
							bytes[0][i] = (byte) ((bytes[0][i] & 0xFF) + 2);
						} else {
							System.arraycopy(ByteReader.toBytes(address2), 0, bytes[0], i + 3, 2);
						}
						i += 7;
					}
					break;
				case 59:
				case 91:
				case 123:
					// The owner check works as in the single-array walk; only the span handling
					// below differs.
					address = ByteReader.readUnsignedShort(bytes[0], i + 1) & 0xFFFF;
					if (constantPool.getOwner().getReferenceTable().resolve(address) != constantPool.getIndex()) {
						i += 11;
					} else {
						address2 = ByteReader.readUnsignedShort(bytes[0], i + 3) & 0xFFFF;
						address3 = ByteReader.readUnsignedShort(bytes[0], i + 5) & 0xFFFF;
						int[] bounds2 = new int[]{address2};
						int[] bounds3 = new int[]{address3};
						// Flags at i + 8 and i + 10 decide how each end is shifted; no full-span
						// shortcut is taken here.
						boolean okExtra = BytecodeRewriter.shiftBoundedFlagged(offset, step, bounds2, bytes[0][i + 8], bounds3, bytes[0][i + 10], 65535);
						address2 = bounds2[0];
						address3 = bounds3[0];
						if (okExtra) {
							// A true result adds 2 to the token byte and leaves both ends as they
							// were.
							bytes[0][i] = (byte) ((bytes[0][i] & 0xFF) + 2);
						} else {
							System.arraycopy(ByteReader.toBytes(address2), 0, bytes[0], i + 3, 2);
							System.arraycopy(ByteReader.toBytes(address3), 0, bytes[0], i + 5, 2);
						}
						i += 11;
					}
					break;
				case 60:
				case 92:
				case 124:
					i += 7;
					break;
				case 61:
				case 93:
				case 125:
					i += 11;
					break;
				// As in the single-array walk, the first unknown token byte ends the method and
				// leaves the rest of bytes[0] unchanged.
				default:
					return;
			}
		}
	}

}
