/*
 * Evaluates individual spreadsheet functions for one formula node at a time, relative to the cell
 * that owns the formula. Each evaluator checks its argument count and throws FormulaException when
 * it is wrong. It then evaluates the child nodes through this.evaluate and converts the results
 * with ValueConverter, using the date mode of the workbook in context. Error values come back as
 * CellValue results rather than exceptions, and usually end the evaluation at once. OFFSET is the
 * one stateful path: it clears and restores the node's name and edits the bounds of the range it
 * is given before reading cells through evalReference or evalRange.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;

// Evaluators for spreadsheet functions such as OFFSET, OR, MAX, MIN, MOD and the text and rounding helpers.
class FormulaFunctions {
    int rowIndex;
    private ArrayList pendingArgs;
    /**
     * Gives access to the workbook, whose date mode is passed to every number conversion here, and
     * to the sheets that OFFSET uses to resolve a range's sheetIndex. It is also passed on to
     * ScalarLogic, ArrayLogic and DelegatedEvaluator.
     */
    WorkbookContext context;
    private boolean evaluating = false;

    /**
     * Converts exactly three arguments to numbers, in order. The first one that is not a Double is
     * returned as is, and later arguments are not evaluated.
     */
    private Object evaluateTernaryNumeric(final FormulaNode fn, final Cell cell) {
        // A null argument list fails this check the same way as a wrong count. So a node with two
        // or four arguments throws instead of returning an error value.
        if (fn.getArguments() != null && fn.getArguments().size() == 3) {
            // The workbook's date mode goes into every conversion, so the same argument can
            // convert differently in workbooks whose date modes differ.
            final Object first = ValueConverter.toNumber(this.evaluate((FormulaNode) fn.getArguments().get(0), cell),
                    this.context.getWorkbook().getDateMode());
            if (first instanceof Double) {
                double doubleValue = (double) first;
                double initial = 0.0;
                final Object second = ValueConverter.toNumber(this.evaluate((FormulaNode) fn.getArguments().get(1), cell),
                        this.context.getWorkbook().getDateMode());
                if (second instanceof Double) {
                    final double doubleValue2 = (double)(Double) second;
                    double doubleValue3 = 0.0;
                    final Object third = ValueConverter.toNumber(this.evaluate((FormulaNode) fn.getArguments().get(2), cell),
                            this.context.getWorkbook().getDateMode());
                    if (third instanceof Double) {
                        doubleValue3 = (double)(Double) third;
                        // The three numbers go to ComparisonOps.evaluate in argument order.
                        // Whatever it returns is the result, with no further checks here.
                        return ComparisonOps.evaluate(doubleValue, doubleValue2, doubleValue3);
                    }
                    // Whatever toNumber produced for the third argument is handed back unwrapped,
                    // so the caller sees that value directly.
                    return third;
                } else {
                    return second;
                }
            } else {
                return first;
            }
        }
        // The message is built from the cell's sheet name and its reference, so this path reads
        // cell.getRow().
        throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
    }

    /**
     * Compares two arguments. n is -1 for below, 0 for equal and 1 for above; any other n gives
     * null. An array on the left is compared element by element.
     */
    private Object evaluateCompare(final FormulaNode fn, final Cell cell, final int n) {
        // Unlike the three-argument helper, both operands are always evaluated here before either
        // one is inspected.
        if (fn.getArguments() != null && fn.getArguments().size() == 2) {
            final Object left = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            final Object right = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
            // Only the left operand decides the array path. A scalar on the left with an array on
            // the right still goes to ScalarLogic, with the array passed as is.
            if (left != null && left instanceof Object[][]) {
                // ArrayLogic receives n itself, so below, equal or above is chosen inside it
                // rather than by the switch that follows.
                return ArrayLogic.compare((Object[][]) left, right, this.context, n);
            }
            // Error values on either side are not filtered here. They reach ScalarLogic, which
            // decides what the comparison returns.
            switch (n) {
                case -1: {
                    return ScalarLogic.compareBelow(left, right, this.context);
                }
                case 0: {
                    return ScalarLogic.compareEqual(left, right, this.context);
                }
                case 1: {
                    return ScalarLogic.compareAbove(left, right, this.context);
                }
                default: {
                    return null;
                }
            }
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":"
                    + cell.getReference());
        }
    }

    /**
     * Implements PROPER. Only ASCII letters are changed. Any other character, including digits,
     * ends a word, so the letter after it is upper-cased. For example, "hello wORLD" becomes
     * "Hello World".
     */
    private Object evaluateProper(final FormulaNode fn, final Cell cell) {
        if (fn.getArguments() != null && fn.getArguments().size() == 1) {
            // The argument goes through toText before anything else. A CellValue coming out of
            // that conversion is returned unchanged, before any letter is looked at.
            final Object text = ValueConverter.toText(this.evaluate((FormulaNode) fn.getArguments().get(0), cell));
            if (text instanceof CellValue) {
                return text;
            }
            // A null converted value gives the empty string, not an error.
            if (text == null) {
                return "";
            }
            // After the two checks, the code relies on toText having produced a String, since
            // nothing else is accepted by this cast.
            final String s = (String) text;
            final StringBuilder sb = new StringBuilder();
            // 1 while inside a word, so only the first letter of each word is upper case
            int inWord = 0;
            for (int i = 0; i < s.length(); ++i) {
                final char ch = s.charAt(i);
                // Digits end a word as well, so "2nd" becomes "2Nd", and an apostrophe does too,
                // so "o'neil" becomes "O'Neil".
                if (ch >= 'A' && ch <= 'Z') {
                    if (inWord != 0) {
                        // Adding ' ' (32) turns an ASCII upper-case letter into its lower-case
                        // form; subtracting it below does the reverse.
                        sb.append((char)(ch + ' '));
                    }
                    else {
                        sb.append(ch);
                        inWord = 1;
                    }
                }
                else if (ch >= 'a' && ch <= 'z') {
                    if (inWord == 0) {
                        // Subtracting 32 moves a lower-case ASCII letter to upper case. For
                        // example, 'h' (104) becomes 'H' (72).
                        sb.append((char)(ch - ' '));
                        inWord = 1;
                    }
                    else {
                        sb.append(ch);
                    }
                }
                else {
                    // Non-ASCII letters also take this branch and reset inWord. For example,
                    // "émile" becomes "éMile", because the 'm' is treated as the start of a new
                    // word.
                    sb.append(ch);
                    inWord = 0;
                }
            }
            // The builder is passed to ObjectConverter.toValue to form the result. An empty input
            // reaches this point with an empty builder.
            return ObjectConverter.toValue(sb);
        }
        throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":"
                + cell.getReference());
    }

    /**
     * Implements REPT. Errors from the text argument are returned before the count is evaluated.
     */
    private Object evaluateRepeat(final FormulaNode fn, final Cell cell) {
        if (fn.getArguments() != null && fn.getArguments().size() == 2) {
            // The text is converted first, so an error in it is returned before the count node
            // runs.
            final Object text = ValueConverter.toText(this.evaluate((FormulaNode) fn.getArguments().get(0), cell));
            if (text instanceof CellValue) {
                return text;
            }
            final Object countArg = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
            // A null text or a null count gives null, not the empty string and not an error.
            if (text != null && countArg != null) {
                // The count goes through toInteger with the workbook's date mode. An error from
                // that conversion is returned before any repetition.
                final Object count = ValueConverter.toInteger(countArg, this.context.getWorkbook().getDateMode());
                if (count instanceof CellValue) {
                    return count;
                }
                // If toInteger leaves a fraction, this int cast truncates it toward zero. The zero
                // and negative checks below work on that truncated value.
                final int n = (int) NumberCoercer.toDouble(count);
                // A count of zero gives the empty string, while a negative count gives #VALUE.
                if (n == 0) {
                    return "";
                }
                if (n < 0) {
                    return CellValue.Value;
                }
                // The result is capped at 32767 characters. For example, "ab" repeated 20000 times
                // would be 40000 characters, so it yields #VALUE.
                if ((long) ((String) text).length() * n > 32767) {
                    return CellValue.Value;
                }
                final StringBuilder sb = new StringBuilder();
                // Each pass appends the same text, so the builder ends up length times n
                // characters long, which the check above kept at 32767 or fewer.
                for (int i = 0; i < n; ++i) {
                    sb.append((String) text);
                }
                return ObjectConverter.toValue(sb);
            }
            else {
                return null;
            }
        }
        else {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":"
                    + cell.getReference());
        }
    }

    /**
     * Implements OFFSET: shifts the range from the first argument by the row and column offsets,
     * then optionally resizes it to the given height and width. Three to five arguments are
     * accepted; anything else throws.
     */
    private Object evaluateOffset(final FormulaNode fn, final Cell cell) {
        // Three to five arguments are accepted: the reference, the row and column offsets, and an
        // optional height and width.
        if (fn.getArguments() == null || fn.getArguments().size() < 3 || fn.getArguments().size() > 5) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":"
                    + cell.getReference());
        }
        // The reference is evaluated before the name is cleared. An error here returns without
        // touching the node's name.
        final Object reference = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
        if (reference != null && reference instanceof CellValue) {
            return reference;
        }
        // The node's name is cleared while the offset arguments are evaluated. The exits below set
        // it back to "OFFSET", so any new return path added after this point should do the same.
        fn.setName("");
        // Both offsets are evaluated before the reference type is checked, so they run even when
        // the first argument turns out not to be a range.
        final Object rowsArg = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
        final Object columnsArg = this.evaluate((FormulaNode) fn.getArguments().get(2), cell);
        // A reference that is neither an error nor a CellRange gives null rather than an error
        // value.
        if (!(reference instanceof CellRange)) {
            fn.setName("OFFSET");
            return null;
        }
        final CellRange range = (CellRange) reference;
        // bounds is the range's own field object, so every shift and resize below changes the same
        // CellRange that the first argument evaluated to.
        final RangeBounds bounds = range.bounds;
        int rowOffset = 0;
        // Leaving this labeled block with break means the offset was read. Every other way out of
        // it returns an error, with the name restored.
        rowOffsetRead:
        {
            // A null offset argument counts as no shift.
            if (rowsArg == null) {
                rowOffset = 0;
            }
            else {
                if (rowsArg instanceof CellValue) {
                    fn.setName("OFFSET");
                    return rowsArg;
                }
                // Type code 14 is a Double, 16 is a NumberValue and 18 is a String, as the casts
                // in each case show. Any other type makes the offset #VALUE.
                switch (TypeCodes.of(rowsArg.getClass())) {
                    case 14: {
                        // The int cast truncates toward zero, so 1.7 gives 1 and -1.7 gives -1.
                        rowOffset = (int) NumberCoercer.toDouble(rowsArg);
                        break rowOffsetRead;
                    }
                    case 16: {
                        // A NumberValue is turned into a number using the workbook's date mode
                        // before it is truncated.
                        rowOffset = (int) CellAddress.toNumber((NumberValue) rowsArg, this.context.getWorkbook().getDateMode());
                        break rowOffsetRead;
                    }
                    case 18: {
                        final String s = (String) rowsArg;
                        // Only numeric text is accepted as a row offset. The parsed value is
                        // truncated toward zero by the int cast, so "2.9" gives 2.
                        if (StringChecks.isNumeric(s)) {
                            try {
                                // A parse failure on text that passed isNumeric still ends in
                                // #VALUE, through the catch below.
                                rowOffset = (int) DoubleFormatter.parse(s);
                                break rowOffsetRead;
                            }
                            catch (Exception ex) {
                                fn.setName("OFFSET");
                                return CellValue.Value;
                            }
                        }
                        // Text that fails the numeric check gives #VALUE as well.
                        fn.setName("OFFSET");
                        return CellValue.Value;
                    }
                    default: {
                        fn.setName("OFFSET");
                        return CellValue.Value;
                    }
                }
            }
        }
        // The column offset is read by the same steps as the row offset: null counts as 0, an
        // error is returned, and the value is chosen by type code.
        int columnOffset = 0;
        columnOffsetRead:
        {
            if (columnsArg == null) {
                columnOffset = 0;
            }
            else {
                if (columnsArg instanceof CellValue) {
                    fn.setName("OFFSET");
                    return columnsArg;
                }
                // The type codes have the same meaning as in the row switch above.
                switch (TypeCodes.of(columnsArg.getClass())) {
                    case 14: {
                        columnOffset = (int) NumberCoercer.toDouble(columnsArg);
                        break columnOffsetRead;
                    }
                    case 16: {
                        columnOffset = (int) CellAddress.toNumber((NumberValue) columnsArg, this.context.getWorkbook().getDateMode());
                        break columnOffsetRead;
                    }
                    case 18: {
                        final String s2 = (String) columnsArg;
                        // Column text goes through isNumericText, while row text above goes
                        // through isNumeric.
                        if (StringChecks.isNumericText(s2)) {
                            try {
                                // As with rows, the int cast truncates the parsed value toward
                                // zero.
                                columnOffset = (int) DoubleFormatter.parse(s2);
                                break columnOffsetRead;
                            }
                            catch (Exception ex2) {
                                fn.setName("OFFSET");
                                return CellValue.Value;
                            }
                        }
                        fn.setName("OFFSET");
                        return CellValue.Value;
                    }
                    default: {
                        fn.setName("OFFSET");
                        return CellValue.Value;
                    }
                }
            }
        }
        // Both ends move by the same amount, so the size is kept. For example, rows 2..4 with a
        // row offset of 3 become rows 5..7.
        bounds.firstRow += rowOffset;
        bounds.lastRow += rowOffset;
        // The columns move the same way as the rows. For example, columns 1..2 with a column
        // offset of -1 become columns 0..1.
        bounds.lastColumn += columnOffset;
        bounds.firstColumn += columnOffset;
        // A height is read only when a fourth argument is present. Without one, the shifted range
        // keeps its original number of rows.
        if (fn.getArguments().size() > 3) {
            final Object height = ValueConverter.toNumber(this.evaluate((FormulaNode) fn.getArguments().get(3), cell),
                    this.context.getWorkbook().getDateMode());
            // On this exit the shift above has already been applied to the range's bounds.
            if (!(height instanceof Double)) {
                fn.setName("OFFSET");
                return height;
            }
            final int n3 = (int) NumberCoercer.toDouble(height);
            // A height of zero gives #REF!, after the name is restored.
            if (n3 == 0) {
                fn.setName("OFFSET");
                return CellValue.Ref;
            }
            if (n3 > 0) {
                // A positive height anchors at the shifted first row. For example, first row 5
                // with height 3 gives rows 5..7.
                bounds.lastRow = bounds.firstRow + n3 - 1;
            }
            else {
                if (n3 >= 0) {
                    return CellValue.Ref;
                }
                // A negative height moves the first row upward. For example, first row 5 with
                // height -2 gives first row 4; the last row becomes 5.
                bounds.lastRow = bounds.firstRow;
                bounds.firstRow += n3 + 1;
            }
        }
        // A width is read only when a fifth argument is present.
        if (fn.getArguments().size() > 4) {
            final Object width = ValueConverter.toNumber(this.evaluate((FormulaNode) fn.getArguments().get(4), cell),
                    this.context.getWorkbook().getDateMode());
            if (!(width instanceof Double)) {
                fn.setName("OFFSET");
                return width;
            }
            // The width is truncated toward zero the same way as the height.
            final int n4 = (int) NumberCoercer.toDouble(width);
            if (n4 == 0) {
                fn.setName("OFFSET");
                return CellValue.Ref;
            }
            if (n4 > 0) {
                // Same rule as the height, applied to columns. For example, first column 2 with
                // width 4 gives columns 2..5.
                bounds.lastColumn = bounds.firstColumn + n4 - 1;
            }
            else {
                if (n4 >= 0) {
                    return CellValue.Ref;
                }
                // A negative width anchors at the shifted first column and extends left. For
                // example, first column 5 with width -3 gives columns 3..5.
                bounds.lastColumn = bounds.firstColumn;
                bounds.firstColumn += n4 + 1;
            }
        }
        // columns are limited to 0..16383 and rows to 0..1048575
        if (bounds.firstColumn < 0 || bounds.firstColumn > 16383 || bounds.lastColumn < 0 || bounds.lastColumn > 16383
                || bounds.firstRow < 0 || bounds.firstRow > 1048575 || bounds.lastRow < 0 || bounds.lastRow > 1048575) {
            fn.setName("OFFSET");
            return CellValue.Ref;
        }
        // A negative size can leave first after last, so the ends are swapped to keep first <=
        // last for the range evaluation below.
        if (bounds.firstRow > bounds.lastRow) {
            final int firstRow = bounds.firstRow;
            bounds.firstRow = bounds.lastRow;
            bounds.lastRow = firstRow;
        }
        if (bounds.firstColumn > bounds.lastColumn) {
            final int firstColumn = bounds.firstColumn;
            bounds.firstColumn = bounds.lastColumn;
            bounds.lastColumn = firstColumn;
        }
        // When the parent is one of the listed functions, or its first token is 17, the range
        // object itself is returned instead of its values. The parent then works with the
        // reference and not with the cell contents.
        if (fn.getParent() != null) {
            // Only a parent of kind 3 is looked up by name in FUNCTION_NAMES. Any other parent is
            // checked by its first token instead.
            if (fn.getParent().getKind() == 3) {
                switch (FUNCTION_NAMES.getId(fn.getParent().getName())) {
                    case 24:
                    case 25:
                    case 26:
                    case 32:
                    case 70: {
                        range.bounds = bounds;
                        return range;
                    }
                    default: {
                        // Any other function id falls through to reading the cell values below.
                        break;
                    }
                }
            }
            else if (fn.getParent().getTokens() != null) {
                switch (fn.getParent().getTokens()[0]) {
                    case 17: {
                        range.bounds = bounds;
                        return range;
                    }
                }
            }
        }
        else if (cell == null) {
            range.bounds = bounds;
            return range;
        }
        // A single-cell result is read as one reference; any larger area is evaluated as a range.
        if (bounds.firstRow == bounds.lastRow && bounds.firstColumn == bounds.lastColumn) {
            if (fn.getParent() != null && fn.getParent().getTokens() != null && fn.getTokens().length > 0
                    && fn.getParent().getTokens()[0] == 17) {
                fn.setName("OFFSET");
                range.bounds = bounds;
                return range;
            }
            // The sheet is resolved from the range's sheetIndex through context, and the single
            // first row and first column are read.
            final Object evalReference = this.evalReference(fn, this.context.getSheets().getSheet(range.sheetIndex), cell,
                    bounds.firstRow, bounds.firstColumn);
            // The name is set back only after evalReference has run, so the node stays nameless
            // while that reference is evaluated.
            fn.setName("OFFSET");
            return evalReference;
        }
        else {
            // evalRange receives all four bounds, already ordered by the swaps above.
            final Object evalRange = this.evalRange(fn, this.context.getSheets().getSheet(range.sheetIndex), cell,
                    bounds.firstRow, bounds.lastRow, bounds.firstColumn, bounds.lastColumn);
            fn.setName("OFFSET");
            return evalRange;
        }
    }

    /**
     * Implements OR over 1 to 255 arguments. Numbers count as true when they are nonzero. A text
     * argument given directly makes the whole result #VALUE. Inside arrays, only Boolean items are
     * looked at.
     */
    private Object evaluateOr(final FormulaNode fn, final Cell cell) {
        // From one to 255 arguments are accepted. An empty or null argument list throws rather
        // than returning false.
        if (fn.getArguments() == null || fn.getArguments().size() == 0 || fn.getArguments().size() > 255) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":"
                    + cell.getReference());
        }
        // noBoolean stays true until a Boolean or a number is seen, whether true or false. It
        // decides between false and #VALUE at the end.
        boolean noBoolean = true;
        for (int i = 0; i < fn.getArguments().size(); ++i) {
            // Arguments are evaluated left to right. A null value is skipped, and an error returns
            // at once, even when a later argument would have been true.
            final Object value = this.evaluate((FormulaNode) fn.getArguments().get(i), cell);
            if (value != null) {
                if (value instanceof CellValue) {
                    return value;
                }
                // Type code 3 is a Boolean, as the cast in that case shows.
                switch (TypeCodes.of(value.getClass())) {
                    case 3: {
                        if ((boolean)(Boolean) value) {
                            // the remaining arguments are still evaluated to report their errors
                            ++i;
                            while (i < fn.getArguments().size()) {
                                final Object rest = this.evaluate((FormulaNode) fn.getArguments().get(i), cell);
                                if (rest != null && rest instanceof CellValue) {
                                    return rest;
                                }
                                ++i;
                            }
                            return true;
                        }
                        noBoolean = false;
                        continue;
                    }
                    case 14: {
                        // A magnitude of at least Double.MIN_VALUE means the number is nonzero.
                        if (Math.abs((double)(Double) value) >= Double.MIN_VALUE) {
                            return true;
                        }
                        noBoolean = false;
                        continue;
                    }
                    case 18: {
                        // Text reaches this point only when no earlier argument was true, so text
                        // after a false or a zero gives #VALUE.
                        return CellValue.Value;
                    }
                }
                // Numbers and text inside arrays are ignored and leave noBoolean unchanged. For
                // example, an array holding only 0 and 1 gives #VALUE.
                if (ArrayCheck.isArray(value)) {
                    final Object[] array = (Object[]) value;
                    for (int j = 0; j < array.length; ++j) {
                        final Object element = ArrayAccess.get(array, j);
                        if (element != null) {
                            // A one-level array and an array of rows are both handled. An element
                            // that is itself an array is scanned one level deeper, and its items
                            // are checked the same way.
                            if (ArrayCheck.isArray(element)) {
                                final Object[] array2 = (Object[]) element;
                                for (int k = 0; k < array2.length; ++k) {
                                    final Object item = ArrayAccess.get(array2, k);
                                    if (item != null && item instanceof Boolean) {
                                        if ((boolean)(Boolean) item) {
                                            return true;
                                        }
                                        noBoolean = false;
                                    }
                                }
                            }
                            else if (element instanceof Boolean) {
                                if ((boolean)(Boolean) element) {
                                    return true;
                                }
                                noBoolean = false;
                            }
                        }
                    }
                }
            }
        }
        // If no Boolean or number was found at all, the result is #VALUE rather than false.
        if (!noBoolean) {
            // For example, a single false argument gives false, while arguments that are all null
            // give #VALUE.
            return false;
        }
        return CellValue.Value;
    }

    /**
     * Implements MAX over 1 to 255 arguments. Inside arrays, only Double items count. A Boolean
     * counts only when the argument's first token is one of the listed codes. If nothing is
     * counted, the result is 0.
     */
    private Object evaluateMax(final FormulaNode fn, final Cell cell) {
        if (fn.getArguments() == null || fn.getArguments().size() == 0 || fn.getArguments().size() > 255) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":"
                    + cell.getReference());
        }
        // empty tracks whether any value has been counted yet. The first counted value becomes the
        // result, so inputs of -5 and -2 give -2 rather than 0.
        boolean empty = true;
        double result = 0.0;
        for (int i = 0; i < fn.getArguments().size(); ++i) {
            final Object value = this.evaluate((FormulaNode) fn.getArguments().get(i), cell);
            if (value != null) {
                if (value instanceof CellValue) {
                    return value;
                }
                // Each element of an array argument is treated as a row array. Within a row, text,
                // Booleans and nulls are skipped, and only Double items count.
                if (ArrayCheck.isArray(value)) {
                    final Object[] array = (Object[]) value;
                    for (int j = 0; j < array.length; ++j) {
                        final Object[] array2 = (Object[]) ArrayAccess.get(array, j);
                        if (array2 != null) {
                            for (int k = 0; k < array2.length; ++k) {
                                final Object item = ArrayAccess.get(array2, k);
                                if (item != null && item instanceof Double) {
                                    final double doubleValue = (Double) item;
                                    if (empty) {
                                        result = doubleValue;
                                        empty = false;
                                    }
                                    else if (doubleValue > result) {
                                        result = doubleValue;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    switch (TypeCodes.of(value.getClass())) {
                        case 16: {
                            // A NumberValue is turned into a number with the workbook's date mode
                            // and then compared like any other number.
                            final double number = CellAddress.toNumber((NumberValue) value, this.context.getWorkbook()
                                    .getDateMode());
                            if (empty) {
                                result = number;
                                empty = false;
                                break;
                            }
                            if (number > result) {
                                result = number;
                            }
                            break;
                        }
                        case 14: {
                            final double doubleValue2 = (double)(Double) value;
                            if (empty) {
                                result = doubleValue2;
                                empty = false;
                                break;
                            }
                            if (doubleValue2 > result) {
                                result = doubleValue2;
                            }
                            break;
                        }
                        // Type code 3 is a Boolean. It counts only when the argument node has
                        // tokens and the first one is in the list below; otherwise it is ignored.
                        case 3: {
                            final FormulaNode argument = (FormulaNode) fn.getArguments().get(i);
                            if (argument.getTokens() != null) {
                                switch (argument.getTokens()[0]) {
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 29:
                                    case 33:
                                    case 34: {
                                        if ((boolean)(Boolean) value) {
                                            // A true value counts as 1 and a false value as 0.
                                            // These are compared against the running maximum, or
                                            // taken as the first value when nothing has been
                                            // counted yet.
                                            if (result < 1.0 || empty) {
                                                result = 1.0;
                                            }
                                        }
                                        else if (result < 0.0) {
                                            // For example, a false after -3 raises the maximum to
                                            // 0. A false as the only counted value leaves the
                                            // starting 0.0 in place.
                                            result = 0.0;
                                        }
                                        if (empty) {
                                            empty = false;
                                        }
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 18: {
                            final FormulaNode argument = (FormulaNode) fn.getArguments().get(i);
                            // Text whose argument starts with token 23 makes the result #VALUE;
                            // any other text is skipped.
                            if (argument.getTokens() != null && argument.getTokens()[0] == 23) {
                                return CellValue.Value;
                            }
                            break;
                        }
                    }
                }
            }
        }
        // When nothing was counted, for example when every argument was text or null, the result
        // is 0 rather than an error.
        if (empty) {
            return 0.0;
        }
        return result;
    }

    /**
     * Same rules as evaluateMax, keeping the smallest value instead.
     */
    private Object evaluateMin(final FormulaNode fn, final Cell cell) {
        if (fn.getArguments() == null || fn.getArguments().size() == 0 || fn.getArguments().size() > 255) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":"
                    + cell.getReference());
        }
        // Starting from the first counted value means positive inputs such as 5 and 9 give 5, not
        // the initial 0.
        boolean empty = true;
        double result = 0.0;
        for (int i = 0; i < fn.getArguments().size(); ++i) {
            final Object value = this.evaluate((FormulaNode) fn.getArguments().get(i), cell);
            if (value != null) {
                if (value instanceof CellValue) {
                    return value;
                }
                // Array rows are scanned the same way as in evaluateMax: only Double items count,
                // and everything else in a row is skipped.
                if (ArrayCheck.isArray(value)) {
                    final Object[] array = (Object[]) value;
                    for (int j = 0; j < array.length; ++j) {
                        final Object[] array2 = (Object[]) ArrayAccess.get(array, j);
                        if (array2 != null) {
                            for (int k = 0; k < array2.length; ++k) {
                                final Object item = ArrayAccess.get(array2, k);
                                if (item != null && item instanceof Double) {
                                    final double doubleValue = (Double) item;
                                    if (empty) {
                                        result = doubleValue;
                                        empty = false;
                                    }
                                    else if (doubleValue < result) {
                                        result = doubleValue;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    switch (TypeCodes.of(value.getClass())) {
                        case 16: {
                            final double number = CellAddress.toNumber((NumberValue) value, this.context.getWorkbook()
                                    .getDateMode());
                            if (empty) {
                                result = number;
                                empty = false;
                                break;
                            }
                            if (number < result) {
                                result = number;
                            }
                            break;
                        }
                        case 14: {
                            final double doubleValue2 = (double)(Double) value;
                            if (empty) {
                                result = doubleValue2;
                                empty = false;
                                break;
                            }
                            if (doubleValue2 < result) {
                                result = doubleValue2;
                            }
                            break;
                        }
                        // Type code 3 is a Boolean, counted only under the same first-token codes
                        // as in evaluateMax.
                        case 3: {
                            final FormulaNode argument = (FormulaNode) fn.getArguments().get(i);
                            if (argument.getTokens() != null) {
                                switch (argument.getTokens()[0]) {
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 29:
                                    case 33:
                                    case 34: {
                                        if ((boolean)(Boolean) value) {
                                            // A true value counts as 1 and a false value as 0,
                                            // mirroring the maximum case.
                                            if (result > 1.0 || empty) {
                                                // For example, MIN over 5 and true gives 1, and true
                                                // alone also gives 1, because empty forces the first
                                                // assignment.
                                                result = 1.0;
                                            }
                                        }
                                        else if (result > 0.0) {
                                            // For example, a false after 5 lowers the minimum to
                                            // 0.
                                            result = 0.0;
                                        }
                                        if (empty) {
                                            empty = false;
                                        }
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 18: {
                            final FormulaNode argument = (FormulaNode) fn.getArguments().get(i);
                            if (argument.getTokens() != null && argument.getTokens()[0] == 23) {
                                return CellValue.Value;
                            }
                            break;
                        }
                    }
                }
            }
        }
        // If nothing was counted, the result is 0, as in evaluateMax.
        if (empty) {
            return 0.0;
        }
        return result;
    }

    /**
     * Every value, including each array item, goes through strict number conversion. The first
     * conversion error is returned, so text or Booleans inside arrays are not skipped here.
     */
    private Object evaluateMaxOfNumbers(final FormulaNode fn, final Cell cell) {
        if (fn.getArguments() == null || fn.getArguments().size() == 0 || fn.getArguments().size() > 255) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":"
                    + cell.getReference());
        }
        // empty works as in evaluateMax: the first converted value starts the running maximum.
        boolean empty = true;
        double result = 0.0;
        for (int i = 0; i < fn.getArguments().size(); ++i) {
            final Object value = this.evaluate((FormulaNode) fn.getArguments().get(i), cell);
            if (value != null) {
                if (value instanceof CellValue) {
                    return value;
                }
                // Null items in a row are not skipped. They go to toStrictNumber like any other
                // item, and its result decides whether they count or end the call.
                if (ArrayCheck.isArray(value)) {
                    final Object[] array = (Object[]) value;
                    for (int j = 0; j < array.length; ++j) {
                        final Object[] array2 = (Object[]) ArrayAccess.get(array, j);
                        if (array2 != null) {
                            for (int k = 0; k < array2.length; ++k) {
                                final Object number = ValueConverter.toStrictNumber(ArrayAccess.get(array2, k), this.context
                                        .getWorkbook().getDateMode());
                                if (number instanceof CellValue) {
                                    return number;
                                }
                                // The cast relies on toStrictNumber returning a Double whenever it
                                // does not return a CellValue.
                                final double doubleValue = (double)(Double) number;
                                if (empty) {
                                    result = doubleValue;
                                    empty = false;
                                }
                                else if (doubleValue > result) {
                                    result = doubleValue;
                                }
                            }
                        }
                    }
                }
                else {
                    // Scalar arguments take the same strict conversion, so a Boolean or text
                    // argument counts only if toStrictNumber turns it into a number.
                    final Object number2 = ValueConverter.toStrictNumber(value, this.context.getWorkbook().getDateMode());
                    if (number2 instanceof CellValue) {
                        return number2;
                    }
                    final double doubleValue2 = (double)(Double) number2;
                    if (empty) {
                        result = doubleValue2;
                        empty = false;
                    }
                    else if (doubleValue2 > result) {
                        result = doubleValue2;
                    }
                }
            }
        }
        // Only arguments that all evaluated to null, or arrays with no rows, leave empty set,
        // which gives 0.
        if (empty) {
            return 0.0;
        }
        return result;
    }

    /**
     * Same rules as evaluateMaxOfNumbers, keeping the smallest value instead.
     */
    private Object evaluateMinOfNumbers(final FormulaNode fn, final Cell cell) {
        if (fn.getArguments() == null || fn.getArguments().size() == 0 || fn.getArguments().size() > 255) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":"
                    + cell.getReference());
        }
        // empty works as in evaluateMaxOfNumbers, with the first converted value starting the
        // running minimum.
        boolean empty = true;
        double result = 0.0;
        for (int i = 0; i < fn.getArguments().size(); ++i) {
            final Object value = this.evaluate((FormulaNode) fn.getArguments().get(i), cell);
            if (value != null) {
                if (value instanceof CellValue) {
                    return value;
                }
                if (ArrayCheck.isArray(value)) {
                    final Object[] array = (Object[]) value;
                    for (int j = 0; j < array.length; ++j) {
                        final Object[] array2 = (Object[]) ArrayAccess.get(array, j);
                        if (array2 != null) {
                            for (int k = 0; k < array2.length; ++k) {
                                // As in evaluateMaxOfNumbers, every item, null included, goes
                                // through strict conversion, and the first error ends the call.
                                final Object number = ValueConverter.toStrictNumber(ArrayAccess.get(array2, k), this.context
                                        .getWorkbook().getDateMode());
                                if (number instanceof CellValue) {
                                    return number;
                                }
                                final double doubleValue = (double)(Double) number;
                                if (empty) {
                                    result = doubleValue;
                                    empty = false;
                                }
                                else if (doubleValue < result) {
                                    result = doubleValue;
                                }
                            }
                        }
                    }
                }
                else {
                    // The same strict conversion applies to scalar arguments.
                    final Object number2 = ValueConverter.toStrictNumber(value, this.context.getWorkbook().getDateMode());
                    if (number2 instanceof CellValue) {
                        return number2;
                    }
                    final double doubleValue2 = (double)(Double) number2;
                    if (empty) {
                        result = doubleValue2;
                        empty = false;
                    }
                    else if (doubleValue2 < result) {
                        result = doubleValue2;
                    }
                }
            }
        }
        // With nothing counted, the result is 0 rather than an error.
        if (empty) {
            return 0.0;
        }
        return result;
    }

    /**
     * Implements MOD. A null divisor gives #DIV/0!, and a null dividend gives 0 before either
     * value is converted.
     */
    private Object evaluateMod(final FormulaNode fn, final Cell cell) {
        if (fn.getArguments() == null || fn.getArguments().size() != 2) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":"
                    + cell.getReference());
        }
        // Both arguments are evaluated before the null checks. The divisor is checked first, so
        // two null arguments give #DIV/0! rather than 0.
        final Object dividendArg = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
        final Object divisorArg = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
        if (divisorArg == null) {
            return CellValue.Div;
        }
        if (dividendArg == null) {
            return 0.0;
        }
        // Both values are converted before either is checked. A dividend error wins over a divisor
        // error because it is returned first.
        final Object dividend = ValueConverter.toNumber(dividendArg, this.context.getWorkbook().getDateMode());
        final Object divisor = ValueConverter.toNumber(divisorArg, this.context.getWorkbook().getDateMode());
        if (!(dividend instanceof Double)) {
            return dividend;
        }
        if (!(divisor instanceof Double)) {
            return divisor;
        }
        final double doubleValue = (double)(Double) dividend;
        final double doubleValue2 = (double)(Double) divisor;
        // A divisor whose magnitude is below Double.MIN_VALUE is exactly zero, so it is reported
        // as #DIV/0!.
        if (Math.abs(doubleValue2) < Double.MIN_VALUE) {
            return CellValue.Div;
        }
        // Returning early also gives 0.0 for a dividend of -0.0, where % would keep the negative
        // zero.
        if (Math.abs(doubleValue) < Double.MIN_VALUE) {
            return 0.0;
        }
        // Java's % keeps the sign of the dividend. Adding the divisor when the signs differ moves
        // the result to the divisor's sign. For example, -7 % 3 is -1 in Java, and -1 + 3 gives 2.
        double n = doubleValue % doubleValue2;
        // the result takes the sign of the divisor
        if (n != 0.0 && Math.signum(doubleValue) != Math.signum(doubleValue2)) {
            n += doubleValue2;
        }
        // For example, 7 and -3 give 7 % -3 = 1. The signs differ, so 1 + (-3) = -2, which has the
        // divisor's sign.
        return n;
    }

    /**
     * Rounds the first argument to the nearest multiple of the second. If either value is zero the
     * result is 0; if the signs differ the result is #NUM!.
     */
    private Object evaluateMultipleRound(final FormulaNode fn, final Cell cell) {
        if (fn.getArguments() == null || fn.getArguments().size() != 2) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":"
                    + cell.getReference());
        }
        // The number is converted first, so its error is returned before the multiple node is
        // evaluated.
        final Object number = ValueConverter.toNumber(this.evaluate((FormulaNode) fn.getArguments().get(0), cell),
                this.context.getWorkbook().getDateMode());
        if (number instanceof CellValue) {
            return number;
        }
        final Object multiple = ValueConverter.toNumber(this.evaluate((FormulaNode) fn.getArguments().get(1), cell),
                this.context.getWorkbook().getDateMode());
        if (multiple instanceof CellValue) {
            return multiple;
        }
        // After the error checks, both casts rely on toNumber having produced Doubles.
        final double doubleValue = (double)(Double) number;
        final double doubleValue2 = (double)(Double) multiple;
        // The zero test comes before the sign test, so a zero number with a negative multiple
        // gives 0, not #NUM!.
        if (doubleValue == 0.0 || doubleValue2 == 0.0) {
            return 0.0;
        }
        // A negative product means the signs differ. For example, 7 and -2 give -14, so the result
        // is #NUM!.
        if (doubleValue * doubleValue2 < 0.0) {
            return CellValue.Number;
        }
        // The int cast truncates toward zero, so adding 0.5 rounds halves away from zero when the
        // signs match. For example, 7 with multiple 2 gives 3.5 + 0.5 = 4, which is 8. Likewise -7
        // with -2 gives -8.
        return doubleValue2 * (int)(doubleValue / doubleValue2 + 0.5);
    }

    /**
     * A new DelegatedEvaluator is built for every call, sharing this instance and its context.
     */
    private Object evaluateDelegated(final FormulaNode fn, final Cell cell) {
        // The delegate's result, value or error, is returned with no conversion or check here.
        return new DelegatedEvaluator(this, this.context).evaluate(fn, cell);
    }
}
