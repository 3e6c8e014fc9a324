package com.priredex.export.birt37x.odp.obfuscated;

import java.util.Arrays;

/**
 * Tool for working with cell references, Excel column notation A, B, C, ..., Z, AA, AB, etc.
 */
public final class CellReference {

	/**
	 * Converts column index to letters as used in Excel and our cell ID.
	 *
	 * @param index the column index from the interval &lt;0, 0x7FFFFFFF&gt;
	 * @return letter(s) denoting the column
	 */
	public static String toLetters(int index) {
		// Bijective base-26 conversion: 0 is "A", 25 is "Z", 26 is "AA", 701 is "ZZ", 702 is
		// "AAA". Negative input gives a negative remainder and an out-of-bounds array index.
		String letters;
		int i = index / LETTERS.length;
		int j = index % LETTERS.length;
		// The quotient is reduced by one before recursing because "AA" follows "Z" with no zero
		// digit; for 27, i is 1 and j is 1, so toLetters(0) gives "A" and the result is "AB".
		letters = (i > 0 ? toLetters(i - 1) : "") + LETTERS[j];
		return letters;
	}

	/**
	 * Will filter-out all non-number characters from the input string and convert the remining
	 * to integer.
	 *
	 * @param toParse the input string with numbers
	 * @return the number made of the digits
	 */
	private static int parseDigits(String toParse) {
		// Throws NumberFormatException when the input holds no digits, because an empty string is
		// parsed.
		return Integer.parseInt(toParse.replaceAll("\\D", ""));
	}

	/**
	 * Removes all digits from the String.
	 *
	 * @param input the data to work with
	 * @return input filtered out from digits
	 */
	private static String stripDigits(String input) {
		return input.replaceAll("\\d", "");
	}

	/**
	 * Performs the compution of the column index. This method will strip out all the potential
	 * digits. In theory it should be called with only characters for meaningful comutation.
	 *
	 * @param column the data to work with
	 * @return column index
	 */
	public static int toColumnIndex(String column) {
		int index = 0;
		// Digits are removed first, so "AB12" is read as "AB".
		column = CellReference.stripDigits(column);
		final char[] columnCharactersWithCaps = column.toUpperCase().toCharArray();
		for ( int i = 0; i < columnCharactersWithCaps.length; i++ ) {
			// LETTERS must stay sorted for the binary search; any non-letter returns a negative
			// value, but only -1 (a character below 'A') is rejected here.
			final int letterValue = Arrays.binarySearch(LETTERS, columnCharactersWithCaps[i]);
			if ( letterValue == -1 ) {
				// column string wasn't valid
				throw new IllegalArgumentException("These letters can't be converted to index.");
			}
			// Each letter counts from one: "AB" gives 1*26 + 2 = 28, then 27 after the final
			// decrement.
			index = index * LETTERS.length + letterValue + 1;
		}
		// letters count from one, the index from zero
		return index > 0 ? index - 1 : 0;
	}

	/**
	 * Performs the compution of the cell index from the spreadsheet reference. This method will
	 * strip out all the potential characters from the input. In theory it should be called with
	 * only digits for meaningful comutation.
	 *
	 * @param ref the cell reference
	 * @return index for the row of the cell
	 */
	public static int toRowIndex(String ref) {
		// subtract one, because we want index
		return CellReference.parseDigits(ref) - 1;
	}

	/**
	 * Converts String with letters into the column index.
	 *
	 * @param column String with letters
	 * @return converted index
	 */
	private static int lettersToIndex(String column) {
		int index = 0;
		final char[] columnCharactersWithCaps = column.toUpperCase().toCharArray();
		for ( int i = 0; i < columnCharactersWithCaps.length; i++ ) {
			final int value = Arrays.binarySearch(LETTERS, columnCharactersWithCaps[i]);
			if ( value == -1 ) {
				// column string wasn't valid
				throw new IllegalArgumentException("These letters can't be converted to index.");
			}
			// Same arithmetic as toColumnIndex but without stripping digits, so a digit here gives
			// a negative search result.
			index = index * LETTERS.length + value + 1;
		}
		// letters count from one, the index from zero
		return index > 0 ? index - 1 : 0;
	}

	// ** fields ** //

	private static char LETTERS[] = {
			'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
			'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
			'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
			'Y', 'Z'};

}
