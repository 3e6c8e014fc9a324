package com.priredex.export.birt.odt.obfuscated;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Evaluates which rows match a selector expression.
 * <p>
 * Supported expression formats:
 * </p>
 * <ul>
 *   <li>{@code "odd"} - Matches all odd-numbered rows (1, 3, 5, ...)</li>
 *   <li>{@code "even"} - Matches all even-numbered rows (2, 4, 6, ...)</li>
 *   <li>{@code "1"} - Matches row number 1</li>
 *   <li>{@code "1,3,5"} - Matches rows 1, 3, and 5</li>
 *   <li>{@code "1-5"} - Matches rows 1 through 5</li>
 *   <li>{@code "1-3,7,9-11"} - Matches rows 1-3, 7, and 9-11</li>
 * </ul>
 * <p>
 * An empty or missing expression matches every row. Unparsable entries are ignored.
 * </p>
 */
public final class RowSelector {

    /**
     * Represents a range of row numbers.
     */
    static final class Range {
        int start;
        int end;

        /**
         * Creates a range with a single row.
         *
         * @param startAndEnd The single row number
         */
        Range(int startAndEnd) {
            // A single number gives a one-row range, so contains() is true for that row alone.
            this.start = this.end = startAndEnd;
        }

        /**
         * Creates a range with the specified start and end rows.
         * <p>
         * If start is greater than end, they are automatically swapped.
         * </p>
         *
         * @param start The first row number in the range
         * @param end   The last row number in the range
         */
        Range(int start, int end) {
            // The bounds are normalized, so "5-1" matches the same rows as "1-5".
            if (start > end) {
                this.start = end;
                this.end = start;
            } else {
                this.start = start;
                this.end = end;
            }
        }

        /**
         * Checks if a row number is within this range.
         *
         * @param row The row number to check
         * @return true if the row is within this range, false otherwise
         */
        final boolean contains(int row) {
            return row >= start && row <= end;
        }
    }

    /**
     * The original selector expression.
     */
    private String expression;
    /**
     * If true, match all rows (set for empty/null expressions).
     */
    private boolean matchAll = false;
    /**
     * If true, match only odd rows.
     */
    private boolean oddOnly = false;
    /**
     * If true, match only even rows.
     */
    private boolean evenOnly = false;

    /**
     * List of row ranges to match (e.g., "1-3" becomes a range of 1 to 3).
     */
    private List<Range> ranges;

    /**
     * Keyword for matching odd rows (1, 3, 5, ...).
     */
    private static String ODD_KEYWORD = "odd";
    /**
     * Keyword for matching even rows (2, 4, 6, ...).
     */
    private static String EVEN_KEYWORD = "even";

    /**
     * Creates a row selector with the given expression.
     *
     * @param expression The selector expression (e.g., "odd", "even", "1,3,5", "1-5")
     */
    public RowSelector(String expression) {
        this.expression = expression;
    }

    /**
     * Checks if the given row number matches this selector.
     * The expression is parsed on the first call.
     *
     * @param rowNum The row number to check
     * @return true if the row matches, false otherwise
     */
    public final boolean matches(int rowNum) {
        // Once an empty expression has been seen, later calls return without rechecking it.
        if (matchAll) {
            return true;
        }

        if (expression == null || expression.trim().length() == 0) {
            matchAll = true;
            return true;
        } else {
            // Parsing happens once. Afterwards one of evenOnly, oddOnly or ranges is set and this
            // block is skipped.
            if ((!evenOnly && !oddOnly) && ranges == null) {
                // The keywords are matched without regard to case but are not trimmed, so " odd"
                // falls through to range parsing and matches nothing.
                if (EVEN_KEYWORD.equalsIgnoreCase(expression)) {
                    evenOnly = true;
                } else if (ODD_KEYWORD.equalsIgnoreCase(expression)) {
                    oddOnly = true;
                } else {
                    ranges = new ArrayList<>();

                    StringTokenizer tokens = new StringTokenizer(expression, ",");
                    while (tokens.hasMoreTokens()) {
                        final String token = tokens.nextToken().trim();

                        // Only the first hyphen splits the token, so a negative start such as "-3"
                        // fails to parse and is ignored.
                        final int hyphenIdx = token.indexOf("-");
                        if (hyphenIdx < 0) {
                            try {
                                // Any token that does not parse is dropped without an error. An
                                // expression in which nothing parses leaves ranges empty, so no
                                // row matches.
                                final int rowVal = Integer.parseInt(token);
                                ranges.add(new Range(rowVal));
                            } catch (Exception e) {
                                // Ignore
                            }
                        } else {
                            try {
                                final String startStr = token.substring(0, hyphenIdx).trim();
                                final String endStr = token.substring(hyphenIdx + 1).trim();

                                final int startVal = Integer.parseInt(startStr);
                                final int endVal = Integer.parseInt(endStr);
                                ranges.add(new Range(startVal, endVal));
                            } catch (Exception e) {
                                //Ignore
                            }
                        }
                    }
                }
            }

            if (evenOnly) {
                // Row 0 and negative even numbers also count as even.
                if ((rowNum % 2) == 0) {
                    return true;
                }
            } else if (oddOnly) {
                // A test of != 0 rather than == 1 keeps negative odd numbers matching, since
                // Java's % keeps the dividend's sign.
                if ((rowNum % 2) != 0) {
                    return true;
                }
            } else if (ranges != null) {
                for (Range range : ranges) {
                    if (range.contains(rowNum)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
