/*
 * Static helpers that turn A1-style names into 0-based column and row indexes and back. Columns
 * count in bijective base 26, where A is 1 and Z is 26, with no zero digit.
 */
package com.priredex.export.birt23x;

/**
 * Converts between 0-based cell positions and A1 cell names.
 */
final class CellReferences {

    private CellReferences() {
    }

    /**
     * "A1" and "a7" give 0, "AB12" gives 27.
     */
    static int toColumnIndex(String name) {
        int index = 0;
        int i = 0;
        // Letters are read as base-26 digits from 1 to 26: "AB" gives 1*26 + 2 = 28, and the final
        // minus 1 gives 27; toUpperCase lets lower case through.
        while (i < name.length() && Character.isLetter(name.charAt(i))) {
            index = index * 26 + (Character.toUpperCase(name.charAt(i)) - 'A' + 1);
            i++;
        }
        // A name that does not start with a letter has no column.
        if (i == 0) {
            throw new IllegalArgumentException(name);
        }
        return index - 1;
    }

    /**
     * "AB12" gives 11.
     */
    static int toRowIndex(String name) {
        int i = 0;
        while (i < name.length() && Character.isLetter(name.charAt(i))) {
            i++;
        }
        // Everything after the letters must parse as an integer: "AB12" gives 12 - 1 = 11, while a
        // name with no digits throws NumberFormatException.
        return Integer.parseInt(name.substring(i)) - 1;
    }

    /**
     * Column 27, row 11 gives "AB12".
     */
    static String toName(int column, int row) {
        StringBuilder letters = new StringBuilder();
        // For column 27, c starts at 28: (28-1)%26 = 1 gives 'B', then c = 27/26 = 1 gives 'A', so
        // "AB". Subtracting 1 before each step is what makes 26 come out as Z instead of carrying.
        for (int c = column + 1; c > 0; c = (c - 1) / 26) {
            letters.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return letters.append(row + 1).toString();
    }
}
