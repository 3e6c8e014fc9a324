/*
 * Computes worksheet function results for one FormulaNode in the context of one cell: a
 * three-number check, comparisons, capitalisation, text repetition, reference offsetting, OR, MAX
 * and MIN with their A forms, MOD, rounding to a multiple, and text length. Each method checks its
 * argument count, evaluates the child nodes through evaluate, and converts the results with
 * ValueConverter, NumberCoercer or CellAddress under the locale held by context. A CalcError found
 * in an argument usually ends the call and is returned as the result. The shared context supplies
 * that locale and the sheets that offset results are read from. The offset method also changes the
 * node's label and the area inside the RangeRef it was given.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Evaluates single worksheet functions over a FormulaNode tree. Each method checks the argument
 * count first and throws FormulaException code 5, naming the workbook and the cell coordinate,
 * when the count is out of range. CalcError values from arguments are returned unchanged, not
 * thrown.
 */
class FormulaEvaluator {

    private ArrayList operands;
    private HashMap cache;
    int mode;
    /**
     * Supplies the locale used by every number conversion in this class and the sheets that offset
     * results are read from. It is also passed to the comparison helpers and to each
     * HelperEvaluator.
     */
    WorkbookContext context;
    private HashMap nameCache;
    
    /**
     * Takes exactly three arguments and converts each one to a number under the context locale.
     * When all three are Doubles, the result is whatever ComparisonOps.between returns for them,
     * in argument order.
     */
    private Object evaluateTernaryNumeric(FormulaNode fn, Cell t) {
        if (fn.getArgs() == null || fn.getArgs().size() != 3) {
            // The message reads the sheet, workbook name and coordinate of t, so this error path
            // also needs a cell.
            throw new FormulaException(5, "Invalid formula in "
                    + t.getSheet().getWorkbook().getName() + ":" + t.getCoordinate());
        }
        // Arguments are converted left to right. The first one that is not a Double is returned
        // unchanged, and the remaining arguments are not evaluated.
        Object numericTest = ValueConverter.toNumber(
                evaluate((FormulaNode) fn.getArgs().get(0), t), context.getOptions().getLocale());
        if (!(numericTest instanceof Double)) {
            return numericTest;
        }
        // Evaluate the second operand, expected to be numeric
        double firstOperand = ((Double) numericTest).doubleValue();
        double secondOperand = 0.0;
        // The second conversion runs only after the first gave a Double, so an error in the first
        // argument hides any error in the later ones.
        numericTest = ValueConverter.toNumber(evaluate((FormulaNode) fn.getArgs().get(1), t), context.getOptions().getLocale());
        if (!(numericTest instanceof Double)) {
            return numericTest;
        }
        secondOperand = (Double) numericTest;
        double thirdOperand = 0.0;
        numericTest = ValueConverter.toNumber(evaluate((FormulaNode) fn.getArgs().get(2), t), context.getOptions().getLocale());
        // ComparisonOps.between runs only when all three arguments converted to Double, and its
        // value goes straight back to the caller.
        if (numericTest instanceof Double) {
            thirdOperand = ((Double) numericTest);
            return ComparisonOps.between(firstOperand, secondOperand, thirdOperand);
        } else {
            // A third argument that did not convert, such as a CalcError, is returned as the
            // conversion gave it.
            return numericTest;
        }
    }
    
    /**
     * The mode parameter hides the field of the same name. -1 means less than, 0 means equal and 1
     * means greater than. Any other mode gives null.
     */
    private Object evaluateComparison(FormulaNode fn, Cell t, int mode) {
        // Takes exactly two arguments. A two-dimensional array on the left goes to ArrayLogic, and
        // any other left value goes to ScalarLogic, chosen by the mode code.
        if (fn.getArgs() == null || fn.getArgs().size() != 2) {
            throw new FormulaException(5, "Invalid formula in "
                    + t.getSheet().getWorkbook().getName() + ":" + t.getCoordinate());
        }
        // Both sides are evaluated before any type test, and neither is checked for CalcError
        // here. Errors are passed on to whichever helper is chosen below.
        Object arg = evaluate((FormulaNode) fn.getArgs().get(0), t);
        Object refArg = evaluate((FormulaNode) fn.getArgs().get(1), t);
        // Only a two-dimensional array on the left side takes the array path. A scalar on the left
        // is compared by the scalar rules, whatever the right side holds.
        if (arg != null && arg instanceof Object[][]) {
            // The mode code is passed on unchanged, so ArrayLogic gets the same -1, 0 or 1 that
            // the scalar switch would use.
            return ArrayLogic.compare((Object[][]) arg, refArg, context,
                    mode);
        }
        switch (mode) {
            case -1:
                return ScalarLogic.lessThan(arg, refArg, context);
            case 0:
                return ScalarLogic.equal(arg, refArg, context);
            case 1:
                return ScalarLogic.greaterThan(arg, refArg, context);
        }
        return null;
    }
    
    /**
     * Upper-cases the first ASCII letter of each run of letters and lower-cases the rest of that
     * run. The argument must dereference to null, a CalcError or a String.
     */
    private Object evaluateProper(FormulaNode fn, Cell t) {
        if (fn.getArgs() == null || fn.getArgs().size() != 1) {
            throw new FormulaException(5, "Invalid formula in "
                    + t.getSheet().getWorkbook().getName() + ":" + t.getCoordinate());
        }
        // dereference turns the evaluated argument into a plain value before the error and null
        // checks below.
        Object simpleArg = ValueConverter.dereference(
                evaluate((FormulaNode) fn.getArgs().get(0), t));
        if (simpleArg instanceof CalcError) {
            return simpleArg;
        }
        if (simpleArg == null) {
            // An empty argument gives an empty string, not null.
            return "";
        }
        String str = (String) simpleArg;
        StringBuilder result = new StringBuilder();
        // wasLetter records whether the previous character was an ASCII letter. It starts false,
        // so the first letter of the text is always upper-cased.
        boolean wasLetter = false;
        // Only ASCII A-Z and a-z count as letters. Any other character, digits included, starts a
        // new word. So "hELLO wORLD" gives "Hello World", "o'neil" gives "O'Neil" and "2nd" gives
        // "2Nd".
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch >= 'A' && ch <= 'Z') {
                if (wasLetter) {
                    // An upper-case letter that follows another letter is shifted down by 'a' -
                    // 'A', which is 32, so 'E' becomes 'e'.
                    ch = (char) (ch + ('a' - 'A'));
                } else {
                    wasLetter = true;
                }
                result.append(ch);
            } else if (ch >= 'a' && ch <= 'z') {
                if (!wasLetter) {
                    // A lower-case letter that starts a word is shifted up by the same 32, so 'h'
                    // becomes 'H', and the run of letters begins.
                    ch = (char) (ch - ('a' - 'A'));
                    wasLetter = true;
                }
                result.append(ch);
            } else {
                result.append(ch);
                wasLetter = false;
            }
        }
        // BuilderText.toText turns the finished builder into the text that is returned.
        return BuilderText.toText(result);
    }
    
    /**
     * Takes the text and then the repeat count. A zero count gives an empty string, and a negative
     * count gives #VALUE.
     */
    private Object evaluateRepeat(FormulaNode fn, Cell t) {
        if (fn.getArgs() == null || fn.getArgs().size() != 2) {
            throw new FormulaException(5, "Invalid formula in "
                    + t.getSheet().getWorkbook().getName() + ":" + t.getCoordinate());
        }
        // Only the text argument is dereferenced. The count is taken as evaluate returns it and
        // goes straight to coerceNumber.
        Object simpleArg = ValueConverter.dereference(
                evaluate((FormulaNode) fn.getArgs().get(0), t));
        if (simpleArg instanceof CalcError) {
            return simpleArg;
        }
        // The count is evaluated only after the text has passed the error check. So REPT with an
        // error text never evaluates its count.
        Object arg1 = evaluate((FormulaNode) fn.getArgs().get(1), t);
        // An empty text or an empty count gives null. An error in the text is returned before the
        // count is evaluated.
        if (simpleArg == null || arg1 == null) {
            return null;
        }
        // coerceNumber yields either a value that NumberCoercer can read as a double or a
        // CalcError, and the error is returned as it is.
        Object testObj = ValueConverter.coerceNumber(arg1, context.getOptions().getLocale());
        if (testObj instanceof CalcError) {
            return testObj;
        }
        // The count is truncated by the int cast, so 2.9 repeats twice.
        int count = (int) NumberCoercer.toDouble(testObj);
        if (count == 0) {
            return "";
        } else if (count < 0) {
            return CalcError.Value;
        } else if ((long) ((String) simpleArg).length() * count > 32767) {
            return CalcError.Value;
        }
        // Empty text with a positive count passes the length test, appends nothing and gives an
        // empty string.
        StringBuilder result = new StringBuilder();
        for (int r = 0; r < count; r++) {
            result.append((String) simpleArg);
        }
        return BuilderText.toText(result);
    }
    
    /**
     * Takes 3 to 5 arguments: the reference, the row offset, the column offset, and an optional
     * height and width. When the first argument is not a RangeRef, the result is null.
     */
    private Object evaluateOffset(FormulaNode fn, Cell t) {
        // Reads the area of a RangeRef, shifts it by the row and column offsets, and may resize it
        // from its new top-left corner. It then returns the reference itself, one cell value or
        // the values of a range, depending on the node's ref and the cell.
        if (fn.getArgs() == null || fn.getArgs().size() < 3 || fn.getArgs().size() > 5) {
            throw new FormulaException(5, "Invalid formula in "
                    + t.getSheet().getWorkbook().getName() + ":" + t.getCoordinate());
        }
        // The first argument is not dereferenced, because the RangeRef itself is needed to reach
        // its area and sheet index.
        Object amount = evaluate((FormulaNode) fn.getArgs().get(0), t);
        if (amount instanceof CalcError) {
            return amount;
        }
        // The label is cleared once the first argument is known not to be an error. Later exits
        // set it to "OFFSET", except the early return on a row offset error.
        fn.setLabel("");
        // Row and column offsets
        Object rowOffsetObj = evaluate((FormulaNode) fn.getArgs().get(1), t);
        if (rowOffsetObj instanceof CalcError) {
            return rowOffsetObj;
        }
        // The column offset is evaluated even when the first argument turns out not to be a
        // RangeRef. An error in it is acted on only inside the RangeRef branch below.
        Object colOffsetObj = evaluate((FormulaNode) fn.getArgs().get(2), t);
        // Expect RangeRef for the first argument
        if (amount instanceof RangeRef) {
            RangeRef area = (RangeRef) amount;
            Area addr = area.area;
            int rowOffset, colOffset;
            // Expect a number, a CellRef or numeric text for rowOffset;
            // if it is null, that means 0
            if (rowOffsetObj == null) {
                rowOffset = 0;
            } else if (rowOffsetObj instanceof CalcError) {
                fn.setLabel("OFFSET");
                return rowOffsetObj;
            } else {
                // The offset is truncated toward zero by the int cast, so 2.9 shifts by 2 and -2.9
                // by -2. Text must first pass the row-value check before it is parsed.
                switch (TypeCodes.codeOf(rowOffsetObj.getClass())) {
                    case 16: // cell reference
                        // A cell reference is read as a number through CellAddress.toNumber and
                        // then truncated by the int cast, like a plain number.
                        rowOffset = (int) CellAddress.toNumber((CellRef) rowOffsetObj, context.getOptions().getLocale());
                        break;
                    case 14: // number
                        rowOffset = (int) NumberCoercer.toDouble(rowOffsetObj);
                        break;
                    case 18: // text
                        String str = (String) rowOffsetObj;
                        if (!StringChecks.isRowValue(str)) {
                            fn.setLabel("OFFSET");
                            return CalcError.Value;
                        }
                        // Any exception from NumberFormatter.parse is caught and turned into
                        // #VALUE, so a bad text offset never escapes as an exception.
                        try {
                            rowOffset = (int) NumberFormatter.parse(str);
                        } catch (Exception e) {
                            fn.setLabel("OFFSET");
                            return CalcError.Value;
                        }
                        break;
                    // A value whose type code is none of the three above gives #VALUE.
                    default:
                        fn.setLabel("OFFSET");
                        return CalcError.Value;
                }
            }
            // Expect a number, a CellRef or numeric text for colOffset;
            // if it is null, that means 0
            if (colOffsetObj == null) {
                colOffset = 0;
            } else if (colOffsetObj instanceof CalcError) {
                fn.setLabel("OFFSET");
                return colOffsetObj;
            } else {
                // This takes the same steps as the row offset, but text must pass the column-value
                // check.
                switch (TypeCodes.codeOf(colOffsetObj.getClass())) {
                    case 16: // cell reference
                        // A column offset that is a cell reference is read as a number under the
                        // context locale and truncated in the same way.
                        colOffset = (int) CellAddress.toNumber((CellRef) colOffsetObj, context.getOptions().getLocale());
                        break;
                    case 14: // number
                        colOffset = (int) NumberCoercer.toDouble(colOffsetObj);
                        break;
                    case 18: // text
                        String str = (String) colOffsetObj;
                        if (!StringChecks.isColumnValue(str)) {
                            fn.setLabel("OFFSET");
                            return CalcError.Value;
                        }
                        try {
                            colOffset = (int) NumberFormatter.parse(str);
                        } catch (Exception e) {
                            // A failed parse of column text also becomes #VALUE with the label
                            // set.
                            fn.setLabel("OFFSET");
                            return CalcError.Value;
                        }
                        break;
                    default:
                        fn.setLabel("OFFSET");
                        return CalcError.Value;
                }
            }
            // These shifts write straight into the area held by the RangeRef from the first
            // argument, because addr is that same object, not a copy. For example, top 2 with a
            // row offset of 3 becomes top 5.
            addr.top += rowOffset;
            // Both ends move by the same amount, so the shifted area keeps its size. Rows 2 to 4
            // with a row offset of 3 become rows 5 to 7.
            addr.bottom += rowOffset;
            // Columns move the same way. Left 1 and right 2 with a column offset of 2 become left
            // 3 and right 4.
            addr.right += colOffset;
            addr.left += colOffset;
            // Height or width is specified
            // Scan it and change the resulting area
            if (fn.getArgs().size() > 3) {
                // The height goes through toNumber, and any value that is not a Double, errors
                // included, is returned as the result with the label set.
                Object objArg = ValueConverter.toNumber(evaluate(
                        (FormulaNode) fn.getArgs().get(3), t), context.getOptions().getLocale());
                if (objArg instanceof Double) {
                    // The int cast truncates toward zero, so a height of 0.5 becomes 0 and gives
                    // CalcError.Ref.
                    int height = (int) NumberCoercer.toDouble(objArg);
                    if (height == 0) {
                        fn.setLabel("OFFSET");
                        return CalcError.Ref;
                    } else {
                        if (height > 0) {
                            addr.bottom = addr.top + height - 1;
                        } else if (height < 0) {
                            addr.bottom = addr.top;
                            addr.top += height + 1;
                        } else {
                            return CalcError.Ref;
                        }
                    }
                } else {
                    fn.setLabel("OFFSET");
                    return objArg;
                }
            }
            // Width works like height, but on left and right. Left 1 with width 3 gives right 3.
            // Left 4 with width -2 gives left 3.
            if (fn.getArgs().size() > 4) {
                // The width also goes through toNumber, and a value that did not convert is
                // returned with the label set.
                Object objArg = ValueConverter.toNumber(evaluate(
                        (FormulaNode) fn.getArgs().get(4), t), context.getOptions().getLocale());
                if (objArg instanceof Double) {
                    // The width is truncated the same way, so -0.7 becomes 0 and gives
                    // CalcError.Ref.
                    int width = (int) NumberCoercer.toDouble(objArg);
                    if (width == 0) {
                        fn.setLabel("OFFSET");
                        return CalcError.Ref;
                    } else {
                        if (width > 0) {
                            addr.right = addr.left + width - 1;
                        } else if (width < 0) {
                            addr.right = addr.left;
                            addr.left += width + 1;
                        } else {
                            return CalcError.Ref;
                        }
                    }
                } else {
                    fn.setLabel("OFFSET");
                    return objArg;
                }
            }
            // Columns must stay within 0..255 and rows within 0..65535. This check runs before the
            // swaps below, so the swaps only put the bounds back in order after a negative height
            // or width.
            if (addr.left < 0 || addr.left > 0xFF || addr.right < 0
                    || addr.right > 0xFF || addr.top < 0 || addr.top > 0xFFFF
                    || addr.bottom < 0 || addr.bottom > 0xFFFF) {
                fn.setLabel("OFFSET");
                return CalcError.Ref;
            }
            // The swaps keep the same cells but make sure top is not above bottom and left not
            // above right for the single-cell test and for collectRangeValues.
            if (addr.top > addr.bottom) {
                int temp = addr.top;
                addr.top = addr.bottom;
                addr.bottom = temp;
            }
            if (addr.left > addr.right) {
                int temp = addr.left;
                addr.left = addr.right;
                addr.right = temp;
            }
            // For these function ids (ref kind 3) and for a first operation code of 17, the caller
            // gets the shifted reference itself, not the cell values. With no ref and no cell, the
            // reference is also returned.
            if (fn.getRef() != null) {
                if (fn.getRef().getKind() == 3) {
                    // The id tested comes from functionIds.lookup applied to the code of the
                    // node's ref.
                    switch (functionIds.lookup(
                            fn.getRef().getCode())) {
                        case 24:
                        case 25:
                        case 26:
                        case 32:
                            // The caller takes the reference itself
                            // Return full RangeRef
                            area.area = addr;
                            return area;
                        default:
                            break;
                    }
                } else if (fn.getRef().getOps() != null) {
                    switch (fn.getRef().getOps()[0]) {
                        case 17:
                            // The caller takes the reference itself
                            // Return full RangeRef
                            area.area = addr;
                            return area;
                        default:
                            break;
                    }
                }
            } else if (t == null) {
                area.area = addr;
                return area;
            }
            // A result of one cell is read through evalCellReference. A larger area goes to
            // collectRangeValues.
            if (addr.top == addr.bottom && addr.left == addr.right) {
                // Single-cell offset: return the cell's value
                if (fn.getRef() != null && fn.getRef().getOps() != null
                        && fn.getOps().length > 0 
                        && fn.getRef().getOps()[0] == 17) {
                    fn.setLabel("OFFSET");
                    area.area = addr;                    
                    return area;
                }
                // The row is already known to be within 0..65535, so masking it to 16 bits does
                // not change it.
                Object cellValue = evalCellReference(fn, context.getSheets().getSheet(area.sheetIndex), t,
                        addr.top & 0xFFFF, addr.left);
                fn.setLabel("OFFSET");
                return cellValue;
            }
            // collectRangeValues gets the bounds after the swaps, with top before bottom and left
            // before right, all within the checked limits.
            Object rangeValue = collectRangeValues(fn, context.getSheets().getSheet(area.sheetIndex), t, addr.top,
                    addr.bottom, addr.left, addr.right);
            fn.setLabel("OFFSET");
            return rangeValue;
        }
        // Any first argument that is not a RangeRef, including null or a plain number, gives null
        // with the label set to "OFFSET".
        fn.setLabel("OFFSET");
        return null;
    }
    
    private Object evaluateOr(FormulaNode fn, Cell t) {
        // Takes 1 to 30 arguments. Null arguments are skipped.
        if (fn.getArgs() == null || fn.getArgs().size() == 0
                || fn.getArgs().size() > 30) {
            throw new FormulaException(5, "Invalid formula in "
                    + t.getSheet().getWorkbook().getName() + ":" + t.getCoordinate());
        }
        // res stays true until a boolean false or a numeric zero is seen. If it is still true at
        // the end, no usable value was found and the result is #VALUE.
        boolean res = true;
        // Arguments are evaluated in order, and the loop ends early at the first error or the
        // first value that counts as TRUE.
        for (int i = 0; i < fn.getArgs().size(); i++) {
            Object arg = evaluate((FormulaNode) fn.getArgs().get(i), t);
            if (arg == null) {
                continue;
            }
            if (arg instanceof CalcError) {
                return arg;
            }
            // The type code picks how a direct argument is read. Arrays and ranges have no case of
            // their own and reach the default branch.
            int code = TypeCodes.codeOf(arg.getClass());
            switch (code) {
                case 3: // boolean
                    // A TRUE value returns at once, so later arguments are never evaluated, and
                    // errors in them are not reported.
                    if (!(Boolean) arg) {
                        res = false;
                    } else {
                        return Boolean.TRUE;
                    }
                    break;
                case 14: // number
                    // Any nonzero number counts as TRUE, because only an exact zero is below
                    // Double.MIN_VALUE.
                    if (Math.abs((Double) arg) >= Double.MIN_VALUE) {
                        return Boolean.TRUE;
                    } else {
                        res = false;
                    }
                    break;
                // Text passed directly gives #VALUE. Text inside an array or range is skipped
                // below.
                case 18: // text
                    return CalcError.Value;
                default: {
                    // We had an array or a range
                    if (ArrayCheck.isArray(arg)) {
                        Object[] arr = (Object[]) arg;
                        // Unwrap array or range, range is held as 2d-array
                        for (int i1 = 0; i1 < arr.length; i1++) {
                            // Each outer entry may be a row array or a single value. Both shapes
                            // are scanned, and a null entry is skipped.
                            Object obj = ArrayAccess.get(arr, i1);
                            if (obj != null) {
                                if (ArrayCheck.isArray(obj)) {
                                    Object[] innerArr = (Object[]) obj;
                                    for (int i2 = 0; i2 < innerArr.length; i2++) {
                                        obj = ArrayAccess.get(innerArr, i2);
                                        // Inside arrays only Boolean entries count, and numbers,
                                        // text and errors are skipped. So OR over an array holding
                                        // only 0 and 1 gives #VALUE.
                                        if (obj != null && obj instanceof Boolean) {
                                            if (!(Boolean) obj) {
                                                res = false;
                                            } else {
                                                return Boolean.TRUE;
                                            }
                                        }
                                    }
                                } else if (obj instanceof Boolean) {
                                    if (!(Boolean) obj) {
                                        res = false;
                                    } else {
                                        return Boolean.TRUE;
                                    }
                                }
                            } else {
                                continue;
                            }
                        }
                    }
                }
            }
        }
        // OR(FALSE, 0) gives FALSE, because both arguments cleared res. OR with only empty
        // arguments leaves res true and gives #VALUE.
        if (!res) {
            return Boolean.FALSE;
        } else {
            // We had no booleans, return #VALUE
            return CalcError.Value;
        }
    }
    
    /**
     * Takes 1 to 30 arguments. Null arguments are skipped, and the first error argument is
     * returned as is.
     */
    private Object evaluateMax(FormulaNode fn, Cell t) {
        if (fn.getArgs() == null || fn.getArgs().size() == 0
                || fn.getArgs().size() > 30) {
            throw new FormulaException(5, "Invalid formula in "
                    + t.getSheet().getWorkbook().getName() + ":" + t.getCoordinate());
        }
        // maxValue holds a counted value only after first has been cleared. Until then it is just
        // the 0.0 start value.
        double maxValue = 0.0;
        boolean first = true;
        for (int i = 0; i < fn.getArgs().size(); i++) {
            Object arg = evaluate((FormulaNode) fn.getArgs().get(i), t);
            if (arg == null) {
                continue;
            }
            if (arg instanceof CalcError) {
                return arg;
            }
            // Inside arrays only Double entries are taken. Booleans, text and nulls there are
            // ignored. This differs from the direct-argument rules below.
            if (ArrayCheck.isArray(arg)) {
                Object[] arr = (Object[]) arg;
                for (int j = 0; j < arr.length; j++) {
                    // Every outer entry is cast to Object[], so the array path expects rows of
                    // values. A null row is skipped.
                    Object[] row = (Object[]) ArrayAccess.get(arr, j);
                    if (row != null) {
                        for (int k = 0; k < row.length; k++) {
                            Object obj = ArrayAccess.get(row, k);
                            if (obj != null && obj instanceof Double) {
                                double d = (Double) obj;
                                if (first) {
                                    maxValue = d;
                                    first = false;
                                } else {
                                    if (d > maxValue) {
                                        maxValue = d;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                switch (TypeCodes.codeOf(arg.getClass())) {
                    case 16: { // cell reference
                        CellRef cr = (CellRef) arg;
                        // A direct cell reference is read as its numeric value through
                        // CellAddress.toNumber under the context locale.
                        double d = CellAddress.toNumber(cr, context.getOptions().getLocale());
                        if (first) {
                            maxValue = d;
                            first = false;
                        } else {
                            if (d > maxValue) {
                                maxValue = d;
                            }
                        }
                        break;
                    }
                    case 14: { // number
                        double d = (Double) arg;
                        if (first) {
                            maxValue = d;
                            first = false;
                        } else {
                            if (d > maxValue) {
                                maxValue = d;
                            }
                        }
                        break;
                    }                    
                    // A boolean counts as 1 or 0 only when the argument node's first operation
                    // code is one of those listed. Otherwise it is ignored. For example, MAX(-5,
                    // FALSE) with a listed code gives 0.
                    case 3: { // boolean
                        if (((FormulaNode) fn.getArgs().get(i)).getOps() != null) {
                            switch (((FormulaNode) fn.getArgs().get(i)).getOps()[0]) {
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 29:
                                case 33:
                                case 34:
                                    if ((Boolean) arg) {
                                        // On the first value, a TRUE forces 1.0. A FALSE keeps the
                                        // initial 0.0, which then counts as the seed value.
                                        if (maxValue < 1.0 || first) {
                                            maxValue = 1.0;
                                        }
                                    } else if (maxValue < 0.0) {
                                        maxValue = 0.0;
                                    }
                                    if (first) {
                                        first = false;
                                    }
                                    break;
                            }
                        }
                        // A boolean from a node with no ops, or with an unlisted first code,
                        // leaves both maxValue and first unchanged.
                        break;
                    }
                    // Other text is skipped silently.
                    case 18: { // text
                        // Text from an argument with operation code 23 gives #VALUE
                        if (((FormulaNode) fn.getArgs().get(i)).getOps() != null) {
                            if (((FormulaNode) fn.getArgs().get(i)).getOps()[0] == 23) {
                                return CalcError.Value;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // With no counted value, including when every argument is empty, the result is 0, not an
        // error.
        if (first) {
            // If no numerals found, return 0
            return 0.0;
        }
        // When at least one value was counted, the largest is returned as a double, even if every
        // value was negative.
        return maxValue;
    }
    
    /**
     * Works like evaluateMax with every comparison reversed. It counts direct cell references,
     * numbers, booleans with a listed code and the Double entries of arrays. Text with code 23
     * gives #VALUE, other text is skipped, and nothing counted gives 0.
     */
    private Object evaluateMin(FormulaNode fn, Cell t) {
        if (fn.getArgs() == null || fn.getArgs().size() == 0
                || fn.getArgs().size() > 30) {
            throw new FormulaException(5, "Invalid formula in "
                    + t.getSheet().getWorkbook().getName() + ":" + t.getCoordinate());
        }
        // As in evaluateMax, minValue only holds a counted value after first has been cleared.
        double minValue = 0.0;
        boolean first = true;
        for (int i = 0; i < fn.getArgs().size(); i++) {
            Object arg = evaluate((FormulaNode) fn.getArgs().get(i), t);
            if (arg == null) {
                continue;
            }
            if (arg instanceof CalcError) {
                return arg;
            }
            if (ArrayCheck.isArray(arg)) {
                Object[] arr = (Object[]) arg;
                for (int j = 0; j < arr.length; j++) {
                    Object[] row = (Object[]) ArrayAccess.get(arr, j);
                    if (row != null) {
                        for (int k = 0; k < row.length; k++) {
                            Object obj = ArrayAccess.get(row, k);
                            if (obj != null && obj instanceof Double) {
                                double d = (Double) obj;
                                if (first) {
                                    minValue = d;
                                    first = false;
                                } else {
                                    if (d < minValue) {
                                        minValue = d;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                switch (TypeCodes.codeOf(arg.getClass())) {
                    case 16: { // cell reference
                        CellRef cr = (CellRef) arg;
                        double d = CellAddress.toNumber(cr, context.getOptions().getLocale());
                        if (first) {
                            minValue = d;
                            first = false;
                        } else {
                            if (d < minValue) {
                                minValue = d;
                            }
                        }
                        break;
                    }
                    case 14: { // number
                        double d = (Double) arg;
                        if (first) {
                            minValue = d;
                            first = false;
                        } else {
                            if (d < minValue) {
                                minValue = d;
                            }
                        }
                        break;
                    }
                    // This mirrors MAX. TRUE counts as 1 and FALSE as 0 only for the listed
                    // operation codes of the argument node.
                    case 3: { // boolean
                        if (((FormulaNode) fn.getArgs().get(i)).getOps() != null) {
                            switch (((FormulaNode) fn.getArgs().get(i)).getOps()[0]) {
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 29:
                                case 33:
                                case 34:
                                    if ((Boolean) arg) {
                                        // TRUE as the first counted value sets 1.0. Later it
                                        // lowers the minimum to 1 only when the minimum is above
                                        // 1, so MIN(5, TRUE) with a listed code gives 1.
                                        if (minValue > 1.0 || first) {
                                            minValue = 1.0;
                                        }
                                    } else if (minValue > 0.0) {
                                        minValue = 0.0;
                                    }
                                    if (first) {
                                        first = false;
                                    }
                                    break;
                            }
                        }
                        break;
                    }
                    case 18: { // text
                        // Text from an argument with operation code 23 gives #VALUE
                        if (((FormulaNode) fn.getArgs().get(i)).getOps() != null) {
                            if (((FormulaNode) fn.getArgs().get(i)).getOps()[0] == 23) {
                                return CalcError.Value;
                            }
                        }
                        break;
                    }
                }
            }
        }
        if (first) {
            // If no numerals found, return 0
            return 0.0;
        }
        return minValue;
    }
    
    /**
     * Every argument is counted, text and booleans included, by converting it with
     * ValueConverter.toNumberOrError. That helper decides what number text or a boolean stands
     * for.
     */
    private Object evaluateMaxA(FormulaNode fn, Cell t) {
        if (fn.getArgs() == null || fn.getArgs().size() == 0
                || fn.getArgs().size() > 30) {
            throw new FormulaException(5, "Invalid formula in "
                    + t.getSheet().getWorkbook().getName() + ":" + t.getCoordinate());
        }
        double maxValue = 0.0;
        boolean first = true;
        for (int i = 0; i < fn.getArgs().size(); i++) {
            Object arg = evaluate((FormulaNode) fn.getArgs().get(i), t);
            if (arg == null) {
                continue;
            }
            if (arg instanceof CalcError) {
                return arg;
            }
            // Unlike MAX, every array entry, nulls included, goes through toNumberOrError. The
            // first entry that converts to an error aborts the whole call with that error.
            if (ArrayCheck.isArray(arg)) {
                Object[] arr = (Object[]) arg;
                for (int j = 0; j < arr.length; j++) {
                    Object[] row = (Object[]) ArrayAccess.get(arr, j);
                    if (row != null) {
                        for (int k = 0; k < row.length; k++) {
                            Object obj = ArrayAccess.get(row, k);
                            Object result = ValueConverter.toNumberOrError(obj, context.getOptions().getLocale());
                            if (result instanceof CalcError) {
                                return result;
                            } else {
                                // A result that is not a CalcError is cast to Double, so
                                // toNumberOrError has to return either a Double or a CalcError.
                                double d = (Double) result;
                                if (first) {
                                    maxValue = d;
                                    first = false;
                                } else {
                                    if (d > maxValue) {
                                        maxValue = d;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // A direct argument takes the same conversion, and an error from it ends the whole
                // call at once.
                Object result = ValueConverter.toNumberOrError(arg, context.getOptions().getLocale());
                if (result instanceof CalcError) {
                    return result;
                } else {
                    double d = (Double) result;
                    if (first) {
                        maxValue = d;
                        first = false;
                    } else {
                        if (d > maxValue) {
                            maxValue = d;
                        }
                    }
                }
            }
        }
        // When nothing was converted, for example when every argument is empty or every row is
        // null, the result is 0.
        if (first) {
            return 0.0;
        }
        return maxValue;
    }
    
    /**
     * This is the same as MAXA with the comparison reversed. Any entry that cannot be converted
     * aborts with its error.
     */
    private Object evaluateMinA(FormulaNode fn, Cell t) {
        if (fn.getArgs() == null || fn.getArgs().size() == 0
                || fn.getArgs().size() > 30) {
            throw new FormulaException(5, "Invalid formula in "
                    + t.getSheet().getWorkbook().getName() + ":" + t.getCoordinate());
        }
        // minValue starts at 0.0 but is replaced by the first converted value, so MINA(5, 7) gives
        // 5, not 0.
        double minValue = 0.0;
        boolean first = true;
        for (int i = 0; i < fn.getArgs().size(); i++) {
            Object arg = evaluate((FormulaNode) fn.getArgs().get(i), t);
            if (arg == null) {
                continue;
            }
            if (arg instanceof CalcError) {
                return arg;
            }
            if (ArrayCheck.isArray(arg)) {
                Object[] arr = (Object[]) arg;
                for (int j = 0; j < arr.length; j++) {
                    Object[] row = (Object[]) ArrayAccess.get(arr, j);
                    if (row != null) {
                        for (int k = 0; k < row.length; k++) {
                            Object obj = ArrayAccess.get(row, k);
                            Object result = ValueConverter.toNumberOrError(obj, context.getOptions().getLocale());
                            if (result instanceof CalcError) {
                                return result;
                            } else {
                                double d = (Double) result;
                                if (first) {
                                    minValue = d;
                                    first = false;
                                } else {
                                    if (d < minValue) {
                                        minValue = d;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Object result = ValueConverter.toNumberOrError(arg, context.getOptions().getLocale());
                if (result instanceof CalcError) {
                    return result;
                } else {
                    double d = (Double) result;
                    if (first) {
                        minValue = d;
                        first = false;
                    } else {
                        if (d < minValue) {
                            minValue = d;
                        }
                    }
                }
            }
        }
        if (first) {
            return 0.0;
        }
        return minValue;
    }
    
    /**
     * Returns the remainder of the first argument divided by the second, with the sign of the
     * divisor. Takes exactly two arguments.
     */
    private Object evaluateMod(FormulaNode fn, Cell t) {
        if (fn.getArgs() == null || fn.getArgs().size() != 2) {
            throw new FormulaException(5, "Invalid formula in "
                    + t.getSheet().getWorkbook().getName() + ":" + t.getCoordinate());
        }
        Object numerator = evaluate((FormulaNode) fn.getArgs().get(0), t);
        Object denominator = evaluate((FormulaNode) fn.getArgs().get(1), t);
        // An empty divisor gives #DIV/0!, and an empty numerator gives 0. Both checks come before
        // any number conversion, so an empty divisor wins over a bad numerator.
        if (denominator == null) {
            return CalcError.Div;
        }
        if (numerator == null) {
            return 0.0;
        }
        // Both sides are converted before either is checked. When both fail, the numerator's
        // non-Double value is the one returned.
        Object numObj = ValueConverter.toNumber(numerator, context.getOptions().getLocale());
        Object denObj = ValueConverter.toNumber(denominator, context.getOptions().getLocale());
        if (!(numObj instanceof Double)) {
            return numObj;
        }
        if (!(denObj instanceof Double)) {
            return denObj;
        }
        double num = (Double) numObj;
        double den = (Double) denObj;
        // Double.MIN_VALUE is the smallest positive double, so this test is true only for an exact
        // zero.
        if (Math.abs(den) < Double.MIN_VALUE) {
            return CalcError.Div;
        }
        if (Math.abs(num) < Double.MIN_VALUE) {
            return 0.0;
        }
        // The Java remainder takes the sign of the numerator. When the signs differ and the
        // remainder is not zero, den is added so the result takes the sign of the divisor. For
        // example, -7 % 3 is -1, and adding 3 gives 2.
        double result = num % den;
        double signNum = Math.signum(num);
        double signDen = Math.signum(den);
        // The adjustment needs a nonzero remainder. MOD(7, -3) gives 7 % -3 = 1, the signs differ,
        // -3 is added, and the result is -2.
        if (result != 0.0 && signNum != signDen) {
            result += den;
        }
        return result;
    }
    
    /**
     * Rounds the first argument to the nearest multiple of the second. Takes exactly two
     * arguments, and both are converted to numbers under the context locale.
     */
    private Object evaluateMultipleRound(FormulaNode fn, Cell t) {
        if (fn.getArgs() == null || fn.getArgs().size() != 2) {
            throw new FormulaException(5, "Invalid formula in "
                    + t.getSheet().getWorkbook().getName() + ":" + t.getCoordinate());
        }
        Object numObj = ValueConverter.toNumber(
                evaluate((FormulaNode) fn.getArgs().get(0), t), context.getOptions().getLocale());
        // Only a CalcError stops here. The casts to Double below rely on toNumber returning a
        // Double whenever it returns no error.
        if (numObj instanceof CalcError) {
            return numObj;
        }
        Object multObj = ValueConverter.toNumber(
                evaluate((FormulaNode) fn.getArgs().get(1), t), context.getOptions().getLocale());
        if (multObj instanceof CalcError) {
            return multObj;
        }
        double num = (Double) numObj;
        double mult = (Double) multObj;
        // A zero number or a zero multiple gives 0 before the sign test. Operands with mixed signs
        // give #NUM.
        if (num == 0.0 || mult == 0.0) {
            return 0.0;
        }
        if (num * mult < 0.0) {
            return CalcError.Number;
        }
        // The quotient is rounded half up by adding 0.5 and truncating, then scaled back. For
        // example, 7 and 3 give 2.33 -> 2 -> 6, and 7.5 and 3 give 2.5 -> 3 -> 9. Two negatives
        // give a positive quotient, so -7 and -3 give -6.
        double div = num / mult;
        // Mixed signs have already returned #NUM, so the quotient here is positive. Adding 0.5 and
        // then truncating with the int cast rounds it half up.
        int x = (int) (div + 0.5);
        return x * mult;
    }
    
    private Object evaluateWithHelper(FormulaNode fn, Cell t) {
        // A new HelperEvaluator is built on every call. It shares this evaluator and its context.
        return new HelperEvaluator(this, context).evaluate(fn, t);
    }
    
    /**
     * Gives the length of the argument's text form as a double, or for an array a matrix of
     * lengths with the same row layout. allowConcatenated picks TextMeasure.measure instead of
     * String.length.
     */
    private Object evaluateTextLength(FormulaNode fn, Cell t, boolean allowConcatenated) {
        if (fn.getArgs() == null || fn.getArgs().size() != 1) {
            throw new FormulaException(5, "Invalid formula in "
                    + t.getSheet().getWorkbook().getName() + ":" + t.getCoordinate());
        }
        Object operand = evaluate((FormulaNode) fn.getArgs().get(0), t);
        // An empty argument has length 0.0, a double like every length this method returns.
        if (operand == null) {
            return 0.0;
        } else if (operand instanceof CalcError) {
            return operand;
        } else if (ArrayCheck.isArray(operand)) {
            Object[] arr = (Object[]) operand;
            // Rows that are null in the source stay null in the result. Empty cells give length 0.
            Object[][] result = new Object[arr.length][];
            // Each outer entry is read through ArrayAccess.get and cast to Object[], so the array
            // is expected to hold rows.
            for (int i = 0; i < arr.length; i++) {
                Object[] row = (Object[]) ArrayAccess.get(arr, i);
                if (row != null) {
                    result[i] = new Object[row.length];
                    for (int j = 0; j < row.length; j++) {
                        Object obj = ArrayAccess.get(row, j);
                        if (obj == null) {
                            result[i][j] = 0.0;
                        } else {
                            if (allowConcatenated) {
                                // When allowConcatenated is set, the length comes from
                                // TextMeasure. Otherwise it is the String length, which counts
                                // UTF-16 units.
                                result[i][j] = (double) TextMeasure.measure(BuilderText.toText(obj));
                            } else {
                                result[i][j] = (double) BuilderText.toText(obj).length();
                            }
                        }
                    }
                }
            }
            return result;
        } 
        else {
            // A cell reference is first turned into a number, so its length is that of the
            // number's text form.
            if (operand instanceof CellRef) {
                Double d = CellAddress.toNumber((CellRef) operand, context.getOptions().getLocale());
                operand = d;
            }
            // Any other operand, numbers and converted cell references included, is measured by
            // the text that BuilderText.toText produces for it.
            String text = BuilderText.toText(operand);
            if (allowConcatenated) {
                return (double) TextMeasure.measure(text);
            } else {
                return (double) text.length();
            }
        }
    }
}
