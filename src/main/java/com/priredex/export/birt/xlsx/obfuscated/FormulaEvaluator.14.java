/*
 * Evaluates spreadsheet functions from a parsed formula tree. Each private method takes the
 * function node and the cell that owns it, evaluates its argument nodes through evaluate2
 * (subtotal and computeDistribution also use evaluateCell and evaluateValue), and coerces them
 * with ValueCoercion using the date mode from context. Each returns a Double, Boolean, String or
 * CellValue error. A wrong argument count throws FormulaException with code 5 naming the sheet and
 * cell, while bad argument values come back as CellValue errors, usually the first one met in
 * argument order. averageCount is the one piece of mutable state read here: average adds it to the
 * count of the direct argument just evaluated and clears it after every non-empty argument.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * This class evaluates formula trees and functions and returns evaluated values.
 */
class FormulaEvaluator {
    /** Extra count added for the argument just evaluated when averaging. */
    private int averageCount = 0;

    int mode;

    /**
     * Source of the workbook settings and sheets. Every coercion here reads its date mode, and
     * subtotal finds range sheets through it, so it has to be set before any method runs.
     */
    Workbook2 context;

    private HashMap nameCache;

    /**
     * Computes the ceiling of a value rounded to the nearest multiple.
     */
    private Object ceilingMultiple(FormulaNode fn, Cell cell) {
        // Exactly two arguments are required, the value and the multiple; any other count fails
        // the whole formula rather than yielding a cell error.
        if (fn.getArguments().size() != 2) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        // The value is evaluated and coerced before the multiple is touched, so an error in the
        // value is returned even when the multiple also holds one.
        Object o = evaluate2((FormulaNode) fn.getArguments().get(0), cell);
        // An empty value gives 0 without evaluating the multiple, so an error in the multiple is
        // not reported in that case.
        if (o == null) {
            return Double.valueOf(0.0);
        } else {
            // A coercion failure comes back as a CellValue error and is returned unchanged.
            Object o1 = ValueCoercion.toDouble(o, context.getSettings().getDateMode());
            if (o1 instanceof CellValue) {
                return o1;
            }
            double d = ((Double) o1).doubleValue();
            // The multiple is evaluated only after the value has coerced to a number; an empty
            // multiple gives 0 just as an empty value does.
            o = evaluate2((FormulaNode) fn.getArguments().get(1), cell);
            if (o == null) {
                return Double.valueOf(0.0);
            }
            o1 = ValueCoercion.toDouble(o, context.getSettings().getDateMode());
            if (o1 instanceof CellValue) {
                return o1;
            }
            double d1 = ((Double) o1).doubleValue();
            // A zero value or a zero multiple gives 0, which also keeps the division below from
            // producing an infinity or NaN.
            if (d == 0.0 || d1 == 0.0) {
                return Double.valueOf(0.0);
            }
            // For example, value 7 with multiple 3 gives ceil(2.33) = 3, so the result is 9. Value
            // -7 with multiple -3 gives ceil(2.33) = 3, so the result is -9.
            double d2 = Math.ceil(d / d1);
            // A negative quotient means the value and the multiple have opposite signs, for
            // example -7 with multiple 3 gives -2. That case is a number error rather than a
            // result.
            if (d2 < 0.0) {
                return CellValue.Number;
            } else {
                // The quotient is not negative here, so the product keeps the sign of the
                // multiple. Exact multiples are unchanged, for example 10 with multiple 5 gives
                // ceil(2) = 2 and stays 10.
                return Double.valueOf(d2 * d1);
            }
        }
    }

    /**
     * Computes the logical AND of the expression arguments of the formula function.
     */
    private Object logicalAnd(FormulaNode fn, Cell cell) {
        // Between 1 and 30 arguments are accepted; any other count fails the whole formula.
        if (fn.getArguments().size() == 0 || fn.getArguments().size() > 30) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        // Once this is false, later arguments are still evaluated and arrays still scanned so
        // that their errors are returned, but other types are no longer checked.
        boolean no_false_yet = true;
        // Counts the arguments that took part in the result. If none did, the function gives a
        // value error instead of TRUE.
        int valid_ref_count = 0;
        // Arguments are read from index off, which is 0, so every argument takes part.
        int off = 0;

        for (int i = off; i < fn.getArguments().size(); i++) {
            FormulaNode fn2 = (FormulaNode) fn.getArguments().get(i);
            // Arguments are evaluated strictly left to right and nothing stops early on a false,
            // so a later argument's error still replaces a FALSE result.
            Object o4 = evaluate2(fn2, cell);
            if (o4 == null) {
                // An empty result counts as a false argument only when its first token is 22;
                // otherwise it is skipped without being counted.
                if (fn2.getTokens()[0] == 22) {
                    no_false_yet = false;
                    valid_ref_count++;
                }
                continue;
            } else if (o4 instanceof CellValue) {
                // A direct error is returned immediately, before any argument after it is
                // evaluated.
                return o4;
            }
            // After the first false, plain scalars skip the type switch and drop straight to the
            // count at the bottom, so they only raise valid_ref_count. Arrays still enter the
            // switch so that their errors are found.
            if (no_false_yet || ErrorUtil.isArray(o4)) {
                Object c = o4;
                // The casts below show what each code holds: 3 holds a Boolean, 14 a Double and 9
                // an Integer. A zero number counts as false.
                switch (TypeCodes.codeOf(c.getClass())) {
                    case 3:
                        // For example, AND(TRUE, FALSE) clears the flag here on the second
                        // argument and the loop goes on.
                        if (!((Boolean) o4).booleanValue()) {
                            no_false_yet = false;
                        }
                        break;
                    case 14:
                        double d2 = ((Double) o4).doubleValue();
                        // Both 0.0 and -0.0 compare equal to 0.0, so either one counts as false.
                        if (d2 == 0.0) {
                            no_false_yet = false;
                        }
                        break;
                    case 9:
                        int i2 = ((Integer) o4).intValue();
                        if (i2 == 0) {
                            no_false_yet = false;
                        }
                        break;
                    // Values with code 16 are counted but never make the result false.
                    case 16:
                        break;
                    // Code 18 gives a value error unless the argument's first token is 34 or a
                    // reference token. In those cases it is skipped without being counted.
                    case 18:
                        if (fn2.getTokens()[0] != 34 && !ValueCoercion.isReferenceToken(fn2.getTokens()[0])) {
                            return CellValue.Value;
                        }
                        // This continue also leaves the argument out of valid_ref_count.
                        continue;
                    default:
                        // For an array, only its booleans and numbers are tested. An error
                        // anywhere in it is returned at once, even if a false was already found.
                        if (ErrorUtil.isArray(o4)) {
                            Object[] o_arr = (Object[]) o4;
                            // stays true while no boolean or number was found in the array
                            boolean only_strings = true;
                            for (int j = 0; j < o_arr.length; j++) {
                                // Rows are read through ArrayAccess, and a null row is passed
                                // over.
                                Object[] oi_arr = (Object[]) ArrayAccess.get(o_arr, j);
                                if (oi_arr != null) {
                                    for (int k = 0; k < oi_arr.length; k++) {
                                        Object oo = ArrayAccess.get(oi_arr, k);
                                        if (oo == null) {
                                            continue;
                                        } else if (oo instanceof CellValue) {
                                            return oo;
                                        }
                                        // Once a false is known, elements are only checked for
                                        // errors, not for type.
                                        if (no_false_yet) {
                                            c = oo;
                                            switch (TypeCodes.codeOf(c.getClass())) {
                                                case 3:
                                                    only_strings = false;
                                                    if (!((Boolean) oo).booleanValue()) {
                                                        no_false_yet = false;
                                                    }
                                                    break;
                                                case 14:
                                                    only_strings = false;
                                                    double d1 = ((Double) oo).doubleValue();
                                                    if (d1 == 0.0) {
                                                        no_false_yet = false;
                                                    }
                                                    break;
                                                case 9:
                                                    only_strings = false;
                                                    int i1 = ((Integer) oo).intValue();
                                                    if (i1 == 0) {
                                                        no_false_yet = false;
                                                    }
                                                    break;
                                                default:
                                                    // Elements of other types, code 16 values included,
                                                    // neither clear only_strings nor affect the result.
                                                    continue;
                                            }
                                        }
                                    }
                                }
                            }
                            // An array that held only other values, or only empty cells, does not
                            // count as an argument.
                            if (!only_strings)
                                valid_ref_count++;
                        }
                        // A scalar whose code is not listed also ends up here. Because it is not
                        // an array, it is skipped without being counted.
                        continue;
                }
            }
            // Reached by every argument that was not skipped, including every non-empty argument
            // after the first false.
            valid_ref_count++;
        }
        // For example, AND(TRUE, 1) gives TRUE with a count of 2. An AND whose only argument is an
        // empty result with a first token other than 22 gives a value error.
        if (valid_ref_count == 0) {
            return CellValue.Value;
        } else {
            return Boolean.valueOf(no_false_yet);
        }
    }

    /**
     * Computes the mean of the arguments. Empty arguments are skipped, and the first error met,
     * direct or inside a range, is returned at once.
     */
    private Object average(FormulaNode fn, Cell cell) {
        // No arguments at all is a malformed formula and throws. A list of only empty arguments
        // instead reaches the Div result below.
        if (fn.getArguments().size() == 0)
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        // cnt is the divisor and d the running sum. Both span every argument, so ranges and direct
        // values are averaged as one set.
        int cnt = 0;
        double d = 0.0;
        Object o;
        for (int i = 0; i < fn.getArguments().size(); i++) {
            FormulaNode fn2 = (FormulaNode) fn.getArguments().get(i);
            // Arguments are evaluated in order, and an error from one stops the loop before later
            // arguments are evaluated.
            o = evaluate2(fn2, cell);

            // An empty direct result is skipped without counting. Because continue jumps past the
            // reset at the loop end, averageCount is kept for the next argument.
            if (o == null) {
                continue;
            }
            // Inside a range, only code 14 (Double) and code 16 values are averaged. Code 16
            // values are first turned into date serials using the workbook date mode. Any other
            // cell value is ignored and not counted.
            if (o instanceof Object[]) // Range
            {
                // Each element of a range counts once, regardless of averageCount.
                Object[] o_arr = (Object[]) o;
                for (int j = 0; j < o_arr.length; j++) {
                    Object[] oi_arr = (Object[]) ArrayAccess.get(o_arr, j);
                    // Every row of a range is assumed non-null here, unlike in logicalAnd, which
                    // checks each row.
                    for (int k = 0; k < oi_arr.length; k++) {
                        Object oo = ArrayAccess.get(oi_arr, k);
                        if (oo == null) {
                            continue;
                        } else if (oo instanceof CellValue) {
                            // An error inside a range is returned at once. This exit, like the
                            // other early returns, leaves averageCount uncleared.
                            return oo;
                        }
                        switch (TypeCodes.codeOf(oo.getClass())) {
                            case 14:
                                d += ((Double) oo).doubleValue();
                                cnt++;
                                break;
                            case 16:
                                d += CellAddress.toSerial((NumberValue) oo, context.getSettings().getDateMode());
                                cnt++;
                                break;
                        }
                    }
                }
            } // Range
            else {
                if (o instanceof CellValue) {
                    return o;
                }
                // Direct arguments are coerced to numbers, and a failed coercion is returned as an
                // error. When the first token is one of the listed codes, the coercion is called
                // with false instead of true.
                boolean forExcel = true;
                // A node with no token array keeps forExcel at true and goes through the default
                // coercion.
                if (fn2.getTokens() != null) {
                    switch (fn2.getTokens()[0]) {
                        case 23:
                        case 29:
                        case 34:
                        case 11:
                        case 33:
                            forExcel = false;
                            break;
                    }
                }
                // Text and booleans given directly are handed to toNumber, and whether they
                // convert is decided there by the context and the flag.
                o = ValueCoercion.toNumber(context, o, forExcel);
                if (o instanceof CellValue) {
                    return o;
                }
                d += ((Double) o).doubleValue();
                // A direct argument counts once plus any extra count held in averageCount. For
                // example, with averageCount 2 and arguments 3 and 6, the divisor is 3 + 1 = 4 and
                // the result is 9 / 4 = 2.25.
                cnt += averageCount + 1;
            }
            // The extra count is cleared after every argument so that it applies only to the
            // argument just evaluated.
            averageCount = 0;
        }
        // No counted values, for example only empty cells or only text inside ranges, gives a
        // division error instead of dividing by zero.
        if (cnt == 0) {
            return CellValue.Div;
        } else {
            // For example, a range holding 2 and 4 plus a direct 9 gives 15 / 3 = 5.
            d = d / cnt;
        }
        // Cleared once more before returning, since an empty last argument skips the reset inside
        // the loop.
        averageCount = 0;
        return Double.valueOf(d);
    }

    /**
     * Computes COS of the single argument, given in radians.
     */
    private Object cosine(FormulaNode fn, Cell cell) {
        // Exactly one argument is required; any other count throws instead of returning an error
        // value.
        if (fn.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        FormulaNode fn2 = (FormulaNode) fn.getArguments().get(0);
        Object o = evaluate2(fn2, cell);
        // Coercion errors are returned unchanged; only a Double reaches Math.cos.
        o = ValueCoercion.toDouble(o, context.getSettings().getDateMode());
        if (o instanceof Double) {
            double d = ((Double) o).doubleValue();
            // Math.cos works in radians, so 0 gives 1 and Math.PI gives -1.
            d = Math.cos(d);
            return Double.valueOf(d);
        } else {
            return o;
        }
    }

    /**
     * Computes SIN of the single argument, given in radians.
     */
    private Object sine(FormulaNode fn, Cell cell) {
        // Argument checking and coercion follow cosine exactly; only the final Math call differs.
        if (fn.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        FormulaNode fn2 = (FormulaNode) fn.getArguments().get(0);
        Object o = evaluate2(fn2, cell);
        o = ValueCoercion.toDouble(o, context.getSettings().getDateMode());
        if (o instanceof Double) {
            double d = ((Double) o).doubleValue();
            // For example, Math.PI / 2 gives 1 and 0 gives 0.
            d = Math.sin(d);
            return Double.valueOf(d);
        } else {
            return o;
        }
    }

    /**
     * Computes ACOS of the single argument; values outside -1..1 give a number error.
     */
    private Object arcCosine(FormulaNode fn, Cell cell) {
        if (fn.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        FormulaNode fn2 = (FormulaNode) fn.getArguments().get(0);
        Object o = evaluate2(fn2, cell);
        o = ValueCoercion.toDouble(o, context.getSettings().getDateMode());
        if (o instanceof Double) {
            double d = ((Double) o).doubleValue();
            // Math.acos would return NaN outside -1..1, so a number error is returned instead.
            if (Math.abs(d) > 1) {
                return CellValue.Number;
            }
            // The result is an angle in radians from 0 to pi, so 1 gives 0 and -1 gives pi.
            d = Math.acos(d);
            return Double.valueOf(d);
        } else {
            return o;
        }
    }

    /**
     * Computes ASIN of the single argument; values outside -1..1 give a number error.
     */
    private Object arcSine(FormulaNode fn, Cell cell) {
        if (fn.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        FormulaNode fn2 = (FormulaNode) fn.getArguments().get(0);
        Object o = evaluate2(fn2, cell);
        o = ValueCoercion.toDouble(o, context.getSettings().getDateMode());
        if (o instanceof Double) {
            double d = ((Double) o).doubleValue();
            // Math.asin would return NaN outside -1..1, so a number error is returned instead.
            if (d > 1 || d < -1) {
                return CellValue.Number;
            }
            // The result is an angle in radians from -pi/2 to pi/2, so 1 gives about 1.5708 and 0
            // gives 0.
            d = Math.asin(d);
            return Double.valueOf(d);
        } else {
            return o;
        }
    }

    /**
     * Computes the hyperbolic sine of the single argument.
     */
    private Object hyperbolicSine(FormulaNode fn, Cell cell) {
        if (fn.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        FormulaNode fn2 = (FormulaNode) fn.getArguments().get(0);
        Object o = evaluate2(fn2, cell);
        o = ValueCoercion.toDouble(o, context.getSettings().getDateMode());
        if (o instanceof Double) {
            double d = ((Double) o).doubleValue();
            // For example, 0 gives 0 and 1 gives about 1.1752. Inputs beyond about 710 in
            // magnitude overflow to an infinite Double, which is returned like any other number.
            d = Math.sinh(d);
            return Double.valueOf(d);
        } else {
            return o;
        }
    }

    /**
     * Computes the hyperbolic cosine of the single argument.
     */
    private Object hyperbolicCosine(FormulaNode fn, Cell cell) {
        if (fn.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        FormulaNode fn2 = (FormulaNode) fn.getArguments().get(0);
        Object o = evaluate2(fn2, cell);
        o = ValueCoercion.toDouble(o, context.getSettings().getDateMode());
        if (o instanceof Double) {
            double d = ((Double) o).doubleValue();
            // The result is at least 1, for example 0 gives 1 and 1 gives about 1.5431. Large
            // inputs of either sign overflow to positive infinity and are returned as a Double.
            d = Math.cosh(d);
            return Double.valueOf(d);
        } else {
            return o;
        }
    }

    /**
     * Returns the k-th entry of the Double values in the first argument. fromBig picks the k-th
     * from the start of the ascending order; otherwise it counts from the end.
     */
    private Object kthValue(FormulaNode fn, Cell cell, boolean fromBig) {
        // A null argument list throws here too, rather than failing on size().
        if (fn.getArguments() == null || fn.getArguments().size() != 2) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        // The data argument is evaluated and checked for an error before k is evaluated, so an
        // error in the data wins over one in k.
        Object ll = evaluate2((FormulaNode) fn.getArguments().get(0), cell);
        if (ll instanceof CellValue) {
            return ll;
        }
        Object lk = evaluate2((FormulaNode) fn.getArguments().get(1), cell);
        if (lk instanceof CellValue) {
            return lk;
        }
        // A two-dimensional array takes the ranking path and a lone Double is a one-entry set. Any
        // other data result, text included, gives a number error at the end.
        if (ll instanceof Object[][]) {
            Object[][] ll_two_dim = (Object[][]) ll;
            if (lk instanceof Double) {
                // k is truncated toward zero, so 2.9 selects entry 2, and 0.5 becomes 0 and gives
                // a number error.
                int k = (int) (NumberUtil2.toDouble(lk));

                if (k <= 0) {
                    return CellValue.Number;
                }
                // The row length is taken from the first row only, so the array must be
                // rectangular.
                Object[] row0 = (Object[]) ll_two_dim[0];
                List<Double> lst = new ArrayList<>();

                for (int i = 0; i < ll_two_dim.length; i++)
                    for (int j = 0; j < row0.length; j++) {
                        Object ii = ll_two_dim[i][j];
                        // Only Double cells take part; text, booleans and empty cells are neither
                        // ranked nor counted.
                        if (ii instanceof Double)
                            ListUtil.add(lst, ii);
                    }
                // Sorting uses Double's natural order, so afterwards the smallest value is at
                // index 0 and the largest at the end.
                Collections.sort(lst);
                // For example, values {5, 1, 3} sort to [1, 3, 5]. With k = 1 and fromBig, the
                // result is 1; otherwise it is 5. k = 4 is a number error.
                if (k <= lst.size()) {
                    if (fromBig) {
                        return lst.get(k - 1);
                    } else {
                        return lst.get(lst.size() - k);
                    }
                } else {
                    return CellValue.Number;
                }
            } else {
                // In the array case, a k that is not a Double, for example text, is a value error.
                return CellValue.Value;
            }
        } else if (ll instanceof Double) {
            if (lk instanceof Double) {
                // A single number is returned only when k truncates to 1, so k 1.9 returns it
                // while k 2 or 0 is a number error.
                int i = (int) (NumberUtil2.toDouble(lk));
                if (i == 1) {
                    return ll;
                } else {
                    return CellValue.Number;
                }
            } else {
                // Here a non-Double k gives a number error, not the value error of the array case.
                return CellValue.Number;
            }
        }
        return CellValue.Number;
    }

    /**
     * The first argument selects the operation. Later arguments are either sheet ranges, which are
     * read cell by cell from the sheet, or evaluated values.
     */
    private Object subtotal(FormulaNode fn, Cell cell) {
        // The code is evaluated and coerced before any data argument, so an error in the code is
        // returned even if the data also holds errors.
        Object ll = evaluate2((FormulaNode) fn.getArguments().get(0), cell);
        ll = ValueCoercion.toNumeric(ll, context.getSettings().getDateMode());

        if (ll instanceof CellValue) {
            return ll;
        }
        // The code is truncated toward zero, so 9.7 acts as 9 and 109.5 as 109.
        int k = (int) (NumberUtil2.toDouble(ll));
        boolean ignoreHidden;

        // Accepted codes are 1..11 and 101..111. A code of 100 or more also sets ignoreHidden and
        // then drops the hundreds. For example, 109 becomes SUM with hidden rows ignored.
        if (k > 111 || k < 1) {
            return CellValue.Value;
        }
        if (k >= 100) {
            ignoreHidden = true;
        } else {
            ignoreHidden = false;
        }
        k = k % 100;
        // Codes 12..99 give a value error here. Code 100 becomes 0 and gives a value error at the
        // final switch.
        if (k > 11) {
            return CellValue.Value;
        }
        FormulaNode fn2;

        // lst collects numbers for the statistic codes and count serves codes 2 and 3; k picks
        // which one a call uses.
        List<Double> lst = new ArrayList<>();
        int count = 0;

        for (int i = 1; i < fn.getArguments().size(); i++) { // no k in here
            int sRow = 0, sCol = 0, eRow = 0, eCol = 0;
            ReferenceHolder rng = null;
            fn2 = (FormulaNode) fn.getArguments().get(i);

            // This evaluates the same node as fn2, and an empty result skips the argument
            // entirely.
            ll = evaluate2((FormulaNode) fn.getArguments().get(i), cell);
            if (ll == null) {
                continue;
            }

            // Only a RangeRef whose sheet is found goes through the cell-by-cell loop below.
            // Everything else is handled as a plain value.
            if (ll instanceof RangeRef) {
                RangeRef pr = (RangeRef) ll;
                // The area bounds are copied out for the sheet loop. If findSheet gives null, rng
                // stays null and the RangeRef itself is handled by the value branch below.
                rng = context.getSheets().findSheet(pr.sheetName);
                sRow = pr.area.firstRow;
                sCol = pr.area.firstColumn;
                eRow = pr.area.lastRow;
                eCol = pr.area.lastColumn;
            }

            //non-range ref
            if (rng == null) {

                if (ll == null) {
                    continue;
                }

                if (ll instanceof CellValue) {
                    return ll;
                }

                switch (k) {
                    // Count takes only code 14 and code 16 values. CountA takes every non-empty
                    // value that is not an error.
                    case 2: //count
                        switch (TypeCodes.codeOf(ll.getClass())) {
                            case 14:
                            case 16:
                                count++;
                                break;
                        }
                        break;
                    case 3: //countA
                        // CountA counts any non-empty, non-error value, text and booleans
                        // included, so a single text argument gives 1.
                        count++;
                        break;
                    default:
                        // For the statistic codes, a Double goes in as it is and a code 16 value
                        // as its date serial; other scalars fall through to the array checks.
                        switch (TypeCodes.codeOf(ll.getClass())) {
                            case 14:
                                ListUtil.add(lst, ll);
                                break;
                            case 16:
                                ListUtil.add(lst,
                                        Double.valueOf(CellAddress.toSerial((NumberValue) ll, context.getSettings().getDateMode())));
                                break;
                            default:
                                // A double[][] adds each element of every non-null row, reading as
                                // many columns as the first row holds.
                                if (ll instanceof double[][]) {
                                    double[][] href = (double[][]) ll;
                                    int ncols = href[0].length;
                                    for (int x = 0; x < href.length; x++) {
                                        if (href[x] != null) {
                                            for (int y = 0; y < ncols; y++) {
                                                switch (k) {
                                                    case 2: //count
                                                        count++;
                                                        break;
                                                    case 3: //countA
                                                        count++;
                                                        break;
                                                    default:
                                                        ListUtil.add(lst, Double.valueOf(href[x][y]));
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Each row of the array is assumed non-null. An error in any
                                // element is returned at once.
                                if (ll instanceof Object[]) {
                                    Object[] href = (Object[]) ll;
                                    for (int x = 0; x < href.length; x++) {
                                        Object[] ncols = (Object[]) ArrayAccess.get(href, x);
                                        for (int y = 0; y < ncols.length; y++) {
                                            Object t = ArrayAccess.get(ncols, y);
                                            if (t == null) {
                                                continue;
                                            } else if (t instanceof CellValue) {
                                                return t;
                                            }
                                            switch (k) {
                                                case 2: //count
                                                    switch (TypeCodes.codeOf(t.getClass())) {
                                                        case 14:
                                                        case 16:
                                                            count++;
                                                            break;
                                                    }
                                                    break;
                                                case 3: //countA
                                                    count++;
                                                    break;
                                                default:
                                                    switch (TypeCodes.codeOf(t.getClass())) {
                                                        case 14:
                                                            ListUtil.add(lst, t);
                                                            break;
                                                        case 16:
                                                            ListUtil.add(lst,
                                                                    Double.valueOf(CellAddress.toSerial((NumberValue) t,
                                                                            context.getSettings().getDateMode())));
                                                            break;
                                                        default:
                                                    }
                                            }
                                        }
                                    }
                                }
                        }
                }
            } else {
                // A found range is read from the sheet's own rows rather than from an evaluated
                // array, from the first to the last row and column inclusive.
                ParseContext pc = rng.getContent();
                Cell c_i;
                RowData ir = null;
                for (int i_r = sRow; i_r <= eRow; i_r++) {
                    ir = pc.getRows().getRow(i_r);
                    // Rows with no data are skipped. Missing cells are skipped the same way below.
                    if (ir == null) {
                        continue;
                    }
                    if (!ignoreHidden || !ir.isHidden()) { // hidden rows are skipped only when ignoreHidden is set
                        for (int j_c = sCol; j_c <= eCol; j_c++) {
                            c_i = ir.getCell(j_c, true, false);
                            // A missing cell is skipped like a missing row.
                            if (c_i == null) {
                                continue;
                            }
                            if (c_i.isFormula()) {
                                // Cells holding a SUBTOTAL formula are left out so that nested
                                // subtotals are not counted twice. The match is on the exact text
                                // "=SUBTOTAL(".
                                if (c_i.getFormula().startsWith("=" + "SUBTOTAL" + "(")) {
                                    continue;
                                }
                            } //if nested, don't include

                            // Cells are evaluated through their own formulas, so an error in any
                            // included cell makes the whole SUBTOTAL that error.
                            ll = evaluateCell(c_i);
                            if (ll == null) {
                                //null not considered
                                continue;
                            }
                            if (ll instanceof CellValue) {
                                return ll;
                            }

                            // Each cell's result is sorted by k with the same rules used for
                            // direct values.
                            switch (k) {
                                case 2: //count
                                    switch (TypeCodes.codeOf(ll.getClass())) {
                                        case 14:
                                        case 16:
                                            count++;
                                            break;
                                    }
                                    break;
                                case 3: //countA
                                    count++;
                                    break;
                                default:
                                    switch (TypeCodes.codeOf(ll.getClass())) {
                                        case 14:
                                            ListUtil.add(lst, ll);
                                            break;
                                        case 16:
                                            ListUtil.add(lst,
                                                    Double.valueOf(CellAddress.toSerial((NumberValue) ll,
                                                            context.getSettings().getDateMode())));
                                            break;
                                        default:
                                    }
                            }
                        }
                    }
                }

            }
        }
        // Count results are returned before the value list is built; the list stays empty for
        // these codes.
        if (k == 2 || k == 3) {
            return Double.valueOf(count);
        }
        // Code 16 values were already converted to date serials, so every entry here is a plain
        // double.
        double dlt[] = ErrorUtil.toDoubleArray(
                ListUtil.toArray(lst, double.class));
        Object la = null;
        // For example, SUBTOTAL(9, A1:A3) over 1, 2 and 3 with the second row hidden gives 6,
        // while code 109 skips that row and gives 4.
        switch (k) {
            case 1: //AVERAGE
                la = CorrelationOps.average(dlt);
                break;
            case 4: //MAX
                la = CorrelationOps.max(dlt);
                break;
            case 5: //MIN
                la = CorrelationOps.min(dlt);
                break;
            case 6: //PRODUCT
                la = CorrelationOps.product(dlt);
                break;
            case 7: //STDEV
                la = CorrelationOps.stdev(dlt);
                break;
            case 8: //STDEVP
                la = CorrelationOps.stdevp(dlt);
                break;
            case 9: //SUM
                la = CorrelationOps.sum(dlt);
                break;
            case 10: //VAR
                la = CorrelationOps.var(dlt);
                break;
            case 11: //VARP
                la = CorrelationOps.varp(dlt);
                break;
            default:
                return CellValue.Value;

        }
        return la;
    }

    /**
     * Computes SUBSTITUTE(text; old_text; new_text; [n]): replaces old_text with
     * new_text within text, every occurrence, or only the n-th one when n is given.
     */
    private Object substitute(FormulaNode fn, Cell cell) {
        // Each of the first three arguments goes through text coercion, and a coercion error is
        // returned before the next argument is evaluated.
        Object o = evaluate2((FormulaNode) fn.getArguments().get(0), cell);
        o = ValueCoercion.toText(o);
        if (o instanceof CellValue) {
            return o;
        }

        String text = ObjectConverter.asString(o);
        o = evaluate2((FormulaNode) fn.getArguments().get(1), cell);
        o = ValueCoercion.toText(o);
        if (o instanceof CellValue) {
            return o;
        }
        // old_text is the substring to look for; the search below uses String.indexOf, so it
        // matches case exactly.
        String old_text = ObjectConverter.asString(o);
        o = evaluate2((FormulaNode) fn.getArguments().get(2), cell);
        o = ValueCoercion.toText(o);
        if (o instanceof CellValue) {
            return o;
        }
        String new_text = ObjectConverter.asString(o);
        // With three arguments, every occurrence is replaced.
        if (fn.getArguments().size() == 3) {
            return StringEscaper.replaceAll(text, old_text, new_text);
        }
        // The fourth argument is the occurrence number; arguments past it are never evaluated.
        o = evaluate2((FormulaNode) fn.getArguments().get(3), cell);
        // A boolean occurrence number is a value error, not 1 or 0.
        if (o != null && o instanceof Boolean) {
            return CellValue.Value;
        }
        // Text or a date in the fourth argument goes through numeric coercion, which may still
        // return an error.
        o = ValueCoercion.toNumeric(o, context.getSettings().getDateMode());
        if (o instanceof CellValue) {
            return o;
        }
        // n is truncated toward zero, and a result of 0 or less is a value error.
        int n = (int) (NumberUtil2.toDouble(o));
        if (n <= 0) {
            return CellValue.Value;
        }
        // idx2Search is where the next search starts; after the loop it sits just past the end of
        // the n-th match.
        int idx2Search = 0;
        int idxOld = -1;
        // Finds the start of the n-th match, searching each time just past the previous match, so
        // matches never overlap. If there are fewer than n matches, the text is returned
        // unchanged.
        for (int i = 0; i < n; i++) {
            idxOld = text.indexOf(old_text, idx2Search);
            if (idxOld == -1) {
                // When there are fewer than n matches, the original text is returned rather than
                // an error, for example n = 3 in "a-b-c".
                return text;
            } else {
                idx2Search = idxOld + old_text.length();
            }
        }

        // For example, text "a-b-c", old "-", new "+", n = 2: the second match is at index 3,
        // idx2Search becomes 4, and the result is "a-b+c".
        return text.substring(0, 0 + (idx2Search - old_text.length()))
                + new_text + text.substring(idx2Search);
    }

    /**
     * Gathers every number from all arguments into one list, using the given flags to pick which
     * values count. Then it applies the statistic chosen by the function's id.
     */
    private Object evaluateNumericFunction(FormulaNode fn, Cell cell,
                                           boolean accFIFO, boolean accFOFI, boolean accSI,
                                           boolean withIntermediates) {
        // arg_lst receives the numbers from all arguments in order, so the statistic sees one flat
        // list however the values were split across arguments.
        List<Double> arg_lst = new ArrayList<>();
        Object ll = null;
        for (int i = 0; i < fn.getArguments().size(); i++) {
            FormulaNode fn2 = (FormulaNode) fn.getArguments().get(i);
            ll = evaluate2(fn2, cell);
            // collectNumbers adds this argument's numbers to arg_lst under the four flags; its
            // return value is checked here only for a CellValue error.
            ll = ValueCoercion.collectNumbers(
                    arg_lst, ll, cell, accFIFO, accFOFI, accSI, withIntermediates,
                    context.getSettings().getDateMode(), false);
            // The first error from any argument is returned before any statistic is computed.
            if (ll != null && ll instanceof CellValue) {
                return ll;
            }
        }

        // The Doubles are copied into a primitive array for the statistic helpers.
        double args[] = new double[arg_lst.size()];
        for (int i = 0; i < arg_lst.size(); i++) {
            args[i] = ((Double) (arg_lst.get(i))).doubleValue();
        }

        // now do some math
        ll = null;

        // An id not listed below leaves the result null.
        Integer i = functionIds.idOf(fn.getName());

        // Ids 331 and 332 share the var call, and 333 and 334 share the varp call.
        switch (i.intValue()) {
            case 136:
                ll = CorrelationOps.geometricMean(args);
                break;
            case 173:
                ll = CorrelationOps.harmonicMean(args);
                break;
            case 238: {
                int[] largs = new int[args.length];
                // This id works on integers, so each value is truncated toward zero first, for
                // example 2.7 becomes 2.
                for (int j = 0; j < largs.length; j++)
                    largs[j] = (int) (args[j]);
                ll = StatisticsOps.evaluateIntegers(largs);
                break;
            }
            case 307:
                ll = StatisticsOps.evaluateDoubles(args);
                break;
            case 297:
                ll = CorrelationOps.skew(args);
                break;
            case 303:
                ll = CorrelationOps.stdev(args);
                break;
            case 305:
                ll = CorrelationOps.stdevp(args);
                break;
            case 214:
                ll = CorrelationOps.sumOfSquares(args);
                break;
            case 331:
            case 332:
                ll = CorrelationOps.var(args);
                break;
            case 333:
            case 334:
                ll = CorrelationOps.varp(args);
                break;
        }
        return ll;
    }

    /**
     * The first five arguments are required and are read by position. An empty one counts as 0.
     */
    private Object computeDistribution(FormulaNode fn, Cell cell) {
        double args[] = new double[5];
        // Only indexes 0 to 4 are read in this loop, so five arguments must be present; the sixth
        // and seventh are optional.
        for (int i = 0; i < 5; i++) {
            FormulaNode fn2 = (FormulaNode) fn.getArguments().get(i);
            Object o = evaluate2(fn2, cell);
            if (o == null) {
                args[i] = 0.0;
            } else if (o instanceof CellValue) {
                return o;
            } else {
                // Non-empty values are coerced with the flag false, so the conversion rules are
                // those toNumber applies in that mode.
                o = ValueCoercion.toNumber(context, o, false);
                if (o instanceof CellValue) {
                    return o;
                }
                args[i] = ((Double) o).doubleValue();
            }
        }

        // The sixth argument defaults to 2 when absent. When present, it is evaluated as a value
        // and must be a Double unless it is an error.
        double size = 2;
        if (fn.getArguments().size() > 5) {
            // The sixth argument is read with evaluateValue rather than evaluate2, and a non-error
            // result is taken as a Double.
            Object o = evaluateValue((FormulaNode) fn.getArguments().get(5), cell);
            if (o instanceof CellValue) {
                return o;
            } else {
                size = ((Double) o).doubleValue();
            }
        }

        // The seventh argument is coerced to a boolean and defaults to false when absent.
        boolean cummulative = false;
        if (fn.getArguments().size() > 6) {
            Object o = evaluate2((FormulaNode) fn.getArguments().get(6), cell);
            // The seventh argument is turned into a boolean by ValueCoercion, and a failed
            // conversion returns its error.
            o = ValueCoercion.toBoolean(o, context.getSettings().getDateMode());
            if (o instanceof CellValue) {
                return o;
            } else {
                cummulative = ((Boolean) o).booleanValue();
            }
        }
        // For example, exactly five arguments pass size 2 and cummulative false along with the
        // five numbers.
        Object res = DistributionFunctions.computeDistribution(args[0], args[1],
                args[2], args[3], args[4], size, cummulative);
        return res;
    }

    /**
     * At least four arguments are read by position; an empty one counts as 0, but an empty fifth counts as 12.
     */
    private Object computeDistributionVariant(FormulaNode fn, Cell cell) {
        // One slot is made per argument, so every argument given is evaluated and checked for
        // errors, though only the first five are passed on.
        double args[] = new double[fn.getArguments().size()];
        for (int i = 0; i < fn.getArguments().size(); i++) {
            FormulaNode fn2 = (FormulaNode) fn.getArguments().get(i);
            Object o = evaluate2(fn2, cell);
            if (o == null) {
                args[i] = 0.0;
                if (i == 4) {
                    args[i] = 12.0;
                }
            } else if (o instanceof CellValue) {
                return o;
            } else {
                o = ValueCoercion.toNumber(context, o, false);
                if (o instanceof CellValue) {
                    return o;
                }
                args[i] = ((Double) o).doubleValue();
            }
        }
        // A missing fifth argument gets the same 12 as an empty one, so both cases reach
        // computeDistributionVariant with identical input.
        Object res = DistributionFunctions.computeDistributionVariant(args[0],
                args[1], args[2], args[3], args.length > 4 ? args[4] : 12.0);
        return res;
    }

    /**
     * The real and imaginary parts are the first two arguments, and an empty one counts as 0.
     */
    private Object complexNumber(FormulaNode fn, Cell cell) {
        double args[] = new double[2];
        for (int i = 0; i < 2; i++) {
            FormulaNode fn2 = (FormulaNode) fn.getArguments().get(i);
            // Only the first two arguments are evaluated in this loop, and arguments beyond the
            // third are never read.
            Object o = evaluate2(fn2, cell);
            if (o == null) {
                args[i] = 0.0;
            } else if (o instanceof CellValue) {
                return o;
            } else {
                o = ValueCoercion.toNumber(context, o, false);
                if (o instanceof CellValue) {
                    return o;
                }
                args[i] = ((Double) o).doubleValue();
            }
        }

        // The suffix defaults to "i". An empty third argument keeps the default instead of being
        // turned into text.
        String suffix = "i";
        if (fn.getArguments().size() > 2) {
            FormulaNode fn2 = (FormulaNode) fn.getArguments().get(2);
            Object o = evaluate2(fn2, cell);
            if (o != null) {
                if (o instanceof CellValue) {
                    return o;
                }
                // Any non-error value becomes the suffix through asString, so a number gives a
                // text suffix rather than an error.
                suffix = ObjectConverter.asString(o);
            }
        }
        Object res = ScalarFunctions.complex(args[0],
                args[1], suffix);
        return res;
    }

    /**
     * The first argument is the number to convert; the second and third are read as text and
     * passed as the from-unit and to-unit.
     */
    private Object convertUnits(FormulaNode fn, Cell cell) {
        double args;

        Object o = evaluate2((FormulaNode) fn.getArguments().get(0), cell);
        // The number is coerced before the unit arguments are evaluated, so its error is returned
        // first.
        o = ValueCoercion.toNumber(context, o, false);
        if (o instanceof CellValue) {
            return o;
        }
        args = ((Double) o).doubleValue();
        String nargs[] = new String[2];
        for (int i = 1; i < 3; i++) {
            FormulaNode fn2 = (FormulaNode) fn.getArguments().get(i);
            o = evaluate2(fn2, cell);

            // Unit arguments are not coerced. An error is returned, and anything else, an empty
            // result included, is passed to asString.
            if (o instanceof CellValue) {
                return o;
            } else {
                nargs[i - 1] = ObjectConverter.asString(o);
            }
        }
        // Arguments past the third are never evaluated.
        Object res = ScalarFunctions.convert(args,
                nargs[0], nargs[1]);
        return res;
    }

    /**
     * Empty arguments count as 0. The exceptions are index 4 for id 74 and index 3 for id 75,
     * which default to 1000 instead.
     */
    private Object evaluateSeriesFunction(FormulaNode fn, Cell cell) {
        // One slot per argument: every argument is evaluated and checked for errors before the id
        // decides which ones are used.
        double args[] = new double[fn.getArguments().size()];
        for (int i = 0; i < fn.getArguments().size(); i++) {
            FormulaNode fn2 = (FormulaNode) fn.getArguments().get(i);
            Object o = evaluate2(fn2, cell);
            if (o == null) {
                args[i] = 0.0;
                // The id is looked up for each empty argument so that its default can depend on
                // the function, for example an empty fifth argument of id 74 becomes 1000.
                switch (functionIds.idOf(fn.getName())) {
                    case 74:
                        if (i == 4) {
                            args[i] = 1000.0;
                        }
                        break;
                    case 75:
                        if (i == 3) {
                            args[i] = 1000.0;
                        }
                        break;
                }
            } else if (o instanceof CellValue) {
                return o;
            } else {
                // Non-empty values use toNumber in mode false, the same as the distribution
                // functions above.
                o = ValueCoercion.toNumber(context, o, false);
                if (o instanceof CellValue) {
                    return o;
                }
                args[i] = ((Double) o).doubleValue();
            }
        }

        Object res = null;
        // The id is looked up again after all arguments are read, to choose which computation
        // receives them.
        switch (functionIds.idOf(fn.getName())) {
            case 74:
                // The first three arguments are date serials, converted using the workbook date
                // mode. Id 74 reads index 5 unconditionally, so it needs at least six arguments.
                // The last argument defaults to 0 when absent.
                res = DistributionFunctions.computeSeries(CellAddress.toDate(args[0],
                        context.getSettings().getDateMode()), CellAddress.toDate(args[1],
                        context.getSettings().getDateMode()), CellAddress.toDate(args[2],
                        context.getSettings().getDateMode()), args[3], args[4], (int) args[5],
                        (int) (args.length > 6 ? args[6] : 0.0));
                break;
            case 75:
                // For id 75, a missing fourth argument defaults to 1000 and a missing fifth to 0,
                // matching the defaults used for empty ones. Any other id leaves the result null.
                res = DistributionFunctions.computeSeriesShort(CellAddress.toDate(args[0],
                        context.getSettings().getDateMode()), CellAddress.toDate(args[1],
                        context.getSettings().getDateMode()), args[2], args.length > 3 ? args[3]
                        : 1000.0, args.length > 4 ? (int) (args[4]) : 0);
                break;
        }

        return res;
    }
}
