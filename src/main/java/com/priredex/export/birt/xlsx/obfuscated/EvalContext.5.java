/*
 * Evaluates spreadsheet functions for one formula node on behalf of one cell: year fractions,
 * weekdays, week and workday calculations, elementwise date parts, rounding to formatted text, a
 * quotient-based remainder, and several statistical helpers. Each method evaluates its argument
 * nodes through evaluate, converts them with ValueConverter using the date mode from the workbook
 * settings, and hands plain numbers or date references to helpers such as NumericOps,
 * DateFunctions, DistributionFunctions and ComparisonOps. evalNumber and evalValue are shared
 * conversion steps used by the matrix-style date methods. Arguments are read left to right, and a
 * method returns the first error or non-numeric value it meets without evaluating later arguments.
 * A wrong argument count throws a FormulaException with code 5 naming the sheet and cell, while
 * bad values come back as CalcError results.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;

class EvalContext {

    private ArrayList pendingArgs;

    private int[] bucketIndexes;

    /**
     * Supplies the settings every method reads; the date mode taken from it on each call decides
     * how serials convert to dates and back.
     */
    WorkbookContext context;
    int rowIndex;
    private boolean evaluating = false;
    boolean dirty;

    /**
     * Fractional years between two date serials; the third argument picks the day-count basis, 0
     * to 4, and defaults to 0. Both dates are floored first, so any time of day is ignored. The
     * result does not depend on argument order.
     */
    private Object yearFrac(FormulaNode fn, Cell cell) {
        // The list must be non-null and hold two or three nodes; any other shape goes to the else
        // branch and throws.
        if (fn.getArguments() != null && fn.getArguments().size() >= 2 && fn.getArguments().size() <= 3) {
            double startDate, endDate;
            Object evaluated;
            // Each date is evaluated and then converted with toNumber against the workbook date
            // mode; only a Double result lets the method continue.
            evaluated = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            // A non-numeric or error result is returned as is, before the second date is
            // evaluated.
            evaluated = ValueConverter.toNumber(evaluated, this.context.getSettings().getDateMode());
            startDate = 0.0;
            if (evaluated instanceof Double) {
                startDate = (Double) evaluated;
                // Flooring drops the time part, so 45000.75 and 45000.2 both become 45000, and two
                // serials on the same day give 0.0.
                startDate = Math.floor(startDate);
            } else {
                return evaluated;
            }

            evaluated = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
            evaluated = ValueConverter.toNumber(evaluated, this.context.getSettings().getDateMode());
            endDate = 0.0;
            if (evaluated instanceof Double) {
                endDate = (Double) evaluated;
                endDate = Math.floor(endDate);
            } else {
                return evaluated;
            }

            double diff;
            int basis = 0;
            // With only two nodes this block is skipped and basis stays 0.
            if (fn.getArguments().size() == 3) {
                evaluated = this.evaluate((FormulaNode) fn.getArguments().get(2), cell);
                // The basis goes through the same toNumber conversion as the dates, so whatever
                // non-Double value that produces is returned as the result.
                evaluated = ValueConverter.toNumber(evaluated, this.context.getSettings().getDateMode());
                if (evaluated instanceof Double) {
                    // The basis is truncated, so 1.9 selects basis 1.
                    basis = (int) NumberCoercer.toDouble(evaluated);
                } else {
                    return evaluated;
                }
            }

            // Bases 0 and 4 always pass the earlier date first to days360, so swapped arguments
            // give the same positive fraction. Equal dates give 0.0 without calling it.
            switch (basis) {
                case 0:
                    if (startDate < endDate) {
                        // Basis 0 and basis 4 differ here only in the boolean passed to days360,
                        // false here and true there. If days360 reports 180 days, the result is
                        // 180 / 360 = 0.5.
                        return NumericOps.days360(startDate, endDate, false, this.context.getSettings().getDateMode()) / 360.0;
                    }

                    if (startDate > endDate) {
                        return NumericOps.days360(endDate, startDate, false, this.context.getSettings().getDateMode()) / 360.0;
                    }

                    return 0.0;
                case 1:
                    if (startDate < endDate) {
                        // Basis 1 divides the actual day count by the year length computed for the
                        // span.
                        diff = NumericOps.yearLength(startDate, endDate, this.context.getSettings().getDateMode());
                        return (endDate - startDate) / (double) diff;
                    }

                    if (startDate > endDate) {
                        diff = NumericOps.yearLength(endDate, startDate, this.context.getSettings().getDateMode());
                        // The swapped branch subtracts the other way round, so the day count stays
                        // positive and the result matches the ordered case.
                        return (startDate - endDate) / (double) diff;
                    }

                    return 0.0;
                case 2:
                    // Basis 2: a 90-day gap gives 90 / 360 = 0.25.
                    diff = Math.abs(startDate - endDate);
                    return diff / 360.0;
                case 3:
                    // Basis 3: a 73-day gap gives 73 / 365 = 0.2.
                    diff = Math.abs(startDate - endDate);
                    return diff / 365.0;
                case 4:
                    if (startDate < endDate) {
                        // Same ordering rule as basis 0, but days360 is called with true.
                        return NumericOps.days360(startDate, endDate, true, this.context.getSettings().getDateMode()) / 360.0;
                    }

                    if (startDate > endDate) {
                        return NumericOps.days360(endDate, startDate, true, this.context.getSettings().getDateMode()) / 360.0;
                    }

                    return 0.0;
                default:
                    // Any basis outside 0 to 4 yields a number error rather than an exception.
                    return CalcError.Number;
            }
        } else {
            // A wrong argument count is a structural error and is thrown, not returned as a cell
            // value.
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * Day of week for a date serial, with an optional return type that defaults to 1. Errors from
     * either argument are returned unchanged.
     */
    private Object weekday(FormulaNode fn, Cell cell) {
        // The list must be non-null and hold one or two nodes; otherwise the call throws.
        if (fn.getArguments() != null && fn.getArguments().size() >= 1 && fn.getArguments().size() <= 2) {
            Object evaluated = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            // coerceToNumber is called with true here; only a CalcError is checked, so the cast
            // below relies on any other result being a Double.
            evaluated = ValueConverter.coerceToNumber(this.context, evaluated, true);
            if (evaluated instanceof CalcError) {
                return evaluated;
            }

            double serial = ((Double) evaluated).doubleValue();
            // The serial becomes a CellRef through the date mode, and getDayOfWeek on it gives the
            // raw value that the return type then remaps.
            CellRef date = CellAddress.fromSerial(serial, this.context.getSettings().getDateMode());
            int dayOfWeek = date.getDayOfWeek();
            int returnType = 1;
            if (fn.getArguments().size() > 1) {
                evaluated = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
                evaluated = ValueConverter.coerceToNumber(this.context, evaluated, true);
                if (evaluated instanceof CalcError) {
                    return evaluated;
                }

                double returnTypeDouble = NumberCoercer.toDouble(evaluated);
                // The return type is truncated, so 2.7 selects type 2 and 3.2 selects type 3.
                returnType = (int) returnTypeDouble;
            }

            // A dayOfWeek of 0 maps to 1 by default, to 7 for type 2, and to 6 for type 3. Any
            // other type, including unknown ones, falls to the default.
            switch (returnType) {
                case 2:
                    if (dayOfWeek == 0) {
                        return 7.0;
                    }

                    // For type 2, raw values 1 to 6 pass through unchanged, so a raw 3 gives 3.0.
                    return (double) dayOfWeek;
                // Type 3 is zero-based, so every value is shifted down by one and 0 wraps to 6.
                case 3:
                    --dayOfWeek;
                    if (dayOfWeek < 0) {
                        return 6;
                    }

                    return dayOfWeek;
                default:
                    // The default adds one, so raw 0 gives 1.0 and raw 6 gives 7.0.
                    return (double) (dayOfWeek + 1);
            }
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * Evaluates a node as a date. A null (empty) result is read as serial 0, and errors pass
     * through.
     */
    private Object evalNumber(FormulaNode fn, Cell cell) {
        // Called by evalNamedMatrixFunction and evalMatrixPair, which cast any non-error result to
        // CellRef.
        Object evaluated = this.evaluate(fn, cell);
        if (evaluated == null) {
            // An empty argument becomes the date for serial 0 in the current date mode rather than
            // an error.
            return CellAddress.fromSerial(0.0, this.context.getSettings().getDateMode());
        }

        if (evaluated instanceof CalcError) {
            return evaluated;
        } else {
            // The flag passed to coerceToNumber is false here, unlike in weekday and evalRowRange.
            Object coerced = ValueConverter.coerceToNumber(this.context, evaluated, false);
            if (coerced instanceof CalcError) {
                return coerced;
            } else {
                // Only CalcError is checked after coercion, so this cast relies on every other
                // result being a Double.
                double num = ((Double) coerced).doubleValue();
                return CellAddress.fromSerial(num, this.context.getSettings().getDateMode());
            }
        }
    }

    /**
     * Evaluates a node as a number. An empty value counts as 0.0, and errors pass through.
     */
    private Object evalValue(FormulaNode fn, Cell cell) {
        // Used for the numeric count arguments of evalNamedMatrixFunction.
        Object evaluated = this.evaluate(fn, cell);
        if (evaluated == null) {
            return 0.0;
        }

        if (evaluated instanceof CalcError) {
            return evaluated;
        } else {
            return ValueConverter.coerceToNumber(this.context, evaluated, false);
        }
    }

    /**
     * The first argument is always taken as a date. For lookup code 143, the second argument is a
     * count passed, truncated, to offset on that date. For code 342, the second argument is an int
     * and the optional third is a date array for DateFunctions.workday. Unknown names yield null.
     */
    private Object evalNamedMatrixFunction(FormulaNode fn, Cell cell, String name) {
        // No count or null check is made here: the first node is always read, and both handled
        // codes also read the second node, so the caller must supply at least two nodes for them.
        Object evaluated = this.evalNumber((FormulaNode) fn.getArguments().get(0), cell);
        if (evaluated instanceof CalcError) {
            return evaluated;
        }

        // This cast relies on evalNumber returning either a CalcError, which is handled above, or
        // a CellRef.
        CellRef ref = (CellRef) evaluated;
        double index;
        CellRef[] dims;
        // The name comes from the caller rather than fn.getName(). The first argument is already
        // evaluated before the lookup, so an error in it is returned even when the name is
        // unknown.
        switch (FUNCTION_NAMES.lookup(name)) {
            case 143:
                index = 0.0;
                evaluated = this.evalValue((FormulaNode) fn.getArguments().get(1), cell);
                if (evaluated instanceof CalcError) {
                    return evaluated;
                }

                index = NumberCoercer.toDouble(evaluated);
                // The count is truncated toward zero, so 2.9 offsets by 2 and -1.5 by -1.
                return ref.offset((int) index);
            case 342:
                index = 0.0;
                evaluated = this.evalValue((FormulaNode) fn.getArguments().get(1), cell);
                if (evaluated instanceof CalcError) {
                    return evaluated;
                }

                // The count is truncated toward zero in the same way, so 5.7 passes 5.
                int axis = (int) NumberCoercer.toDouble(evaluated);
                dims = null;
                if (fn.getArguments().size() >= 3) {
                    // The optional third argument is converted to a date array, and an error in it
                    // aborts the call.
                    evaluated = ValueConverter.toDateArray(this.evaluate((FormulaNode) fn.getArguments().get(2), cell), cell, this.context.getSettings().getDateMode());
                    if (evaluated instanceof CalcError) {
                        return evaluated;
                    }

                    // dims stays null when only two nodes are given, and workday receives that
                    // null.
                    dims = (CellRef[]) ((CellRef[]) evaluated);
                }

                return DateFunctions.workday(ref, axis, dims);
            default:
                return null;
        }
    }

    /**
     * Both dates are evaluated before the function name is looked up, so an error in either
     * argument wins over the name. Only lookup code 242 is handled, with an optional third
     * date-array argument; any other name yields null.
     */
    private Object evalMatrixPair(FormulaNode fn, Cell cell) {
        Object evaluated = this.evalNumber((FormulaNode) fn.getArguments().get(0), cell);
        if (evaluated instanceof CalcError) {
            return evaluated;
        }

        Object second = this.evalNumber((FormulaNode) fn.getArguments().get(1), cell);
        if (second instanceof CalcError) {
            return second;
        }

        CellRef a = (CellRef) evaluated;
        CellRef b = (CellRef) second;
        CellRef[] dims;
        // Unlike evalNamedMatrixFunction, the name is read from the node itself.
        switch (FUNCTION_NAMES.lookup(fn.getName())) {
            case 242:
                dims = null;
                if (fn.getArguments().size() >= 3) {
                    evaluated = ValueConverter.toDateArray(this.evaluate((FormulaNode) fn.getArguments().get(2), cell), cell, this.context.getSettings().getDateMode());
                    if (evaluated instanceof CalcError) {
                        return evaluated;
                    }

                    dims = (CellRef[]) ((CellRef[]) evaluated);
                }

                // networkDays also receives the date mode, which workday does not.
                return DateFunctions.networkDays(a, b, dims, this.context.getSettings().getDateMode());
            default:
                return null;
        }
    }

    /**
     * Takes a date serial and an optional int mode that defaults to 1. Only the year of the date
     * is passed on, as January 1 of that year, together with the mode.
     */
    private Object evalRowRange(FormulaNode fn, Cell cell) {
        // The list must be non-null and hold one or two nodes; otherwise the call throws.
        if (fn.getArguments() != null && fn.getArguments().size() >= 1 && fn.getArguments().size() <= 2) {
            Object evaluated = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            // The date is coerced with the true flag, as in weekday, and the cast below relies on
            // any non-error result being a Double.
            evaluated = ValueConverter.coerceToNumber(this.context, evaluated, true);
            if (evaluated instanceof CalcError) {
                return evaluated;
            }

            CellRef serial = CellAddress.fromSerial(((Double) evaluated).doubleValue(), this.context.getSettings().getDateMode());
            // Only the year of the serial is kept here; the day and month are replaced by January
            // 1.
            CellRef range = new CellRef(serial.getYear(), 1, 1);
            // The mode defaults to 1 and, when given, is truncated, so 2.9 passes 2.
            int p2x = 1;
            if (fn.getArguments().size() > 1) {
                evaluated = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
                evaluated = ValueConverter.coerceToNumber(this.context, evaluated, true);
                if (evaluated instanceof CalcError) {
                    return evaluated;
                }

                p2x = (int) NumberCoercer.toDouble(evaluated);
            }

            // Because range is always January 1, every date within one year gives the same result
            // for a given mode.
            return DateFunctions.weekNumber(range, p2x);
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * Unary elementwise function: if the single argument is a 2-D
     * array, apply {@code DateFunctions.datePart(op, value, ...)} to every leaf cell
     * and return a new 2-D array of the same shape. Otherwise apply
     * directly.
     */
    private Object evalElementwise(FormulaNode fn, Cell cell, int op) {
        // Exactly one argument node is accepted; any other count throws.
        if (fn.getArguments() != null && fn.getArguments().size() == 1) {
            Object a = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            // The null check comes first, so ArrayCheck.isArray only sees non-null values and a
            // null argument goes to the scalar branch.
            if (a != null && ArrayCheck.isArray(a)) {
                Object[] rows = (Object[]) ((Object[]) a);
                // The column count is taken from the first row only. A later row that is longer
                // than the first would overflow its result row.
                Object firstRow = ArrayAccess.get(rows, 0);
                int cols = 1;
                if (ArrayCheck.isArray(firstRow)) {
                    // A first row of three cells gives cols 3; a first row that is a single value
                    // gives cols 1.
                    cols = ((Object[]) ((Object[]) firstRow)).length;
                }

                // The result has one row per input row, whatever each row holds.
                Object[][] result = new Object[rows.length][];

                for (int y = 0; y < rows.length; ++y) {
                    // Every result row gets cols slots. A row that is not an array fills only slot
                    // 0, and a null row stays all null.
                    result[y] = new Object[cols];
                    Object rowObj = ArrayAccess.get(rows, y);
                    if (rowObj != null) {
                        if (ArrayCheck.isArray(rowObj)) {
                            Object[] row = (Object[]) ((Object[]) rowObj);

                            for (int x = 0; x < row.length; ++x) {
                                Object ax = ArrayAccess.get(row, x);
                                // Each leaf is converted with the same op code and the full
                                // settings object, not only the date mode.
                                result[y][x] = DateFunctions.datePart(op, ax, this.context.getSettings());
                            }
                        } else {
                            // A row that is a single value is treated as a one-cell row.
                            result[y][0] = DateFunctions.datePart(op, rowObj, this.context.getSettings());
                        }
                    }
                }

                return result;
            } else {
                // A scalar or null argument is passed straight to datePart without wrapping.
                return DateFunctions.datePart(op, a, this.context.getSettings());
            }
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * Rounds half away from zero to the given number of digits, then returns a formatted string
     * rather than a number.
     */
    private Object round(FormulaNode fn, Cell cell) {
        // The list must be non-null and hold one to three nodes; otherwise the call throws.
        if (fn.getArguments() != null && fn.getArguments().size() >= 1 && fn.getArguments().size() <= 3) {
            Object val = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            val = ValueConverter.toDouble(val, this.context.getSettings().getDateMode());
            if (val instanceof CalcError) {
                return val;
            }

            // digits is optional and defaults to 2
            Object digitsRaw;
            if (fn.getArguments().size() > 1) {
                digitsRaw = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
                if (digitsRaw == null) {
                    // An empty digits argument counts the same as an omitted one.
                    digitsRaw = 2.0;
                } else {
                    digitsRaw = ValueConverter.toDouble(digitsRaw, this.context.getSettings().getDateMode());
                    if (digitsRaw instanceof CalcError) {
                        return digitsRaw;
                    }
                }
            } else {
                digitsRaw = 2.0;
            }

            // Negative digits give a factor below 1, so the value is rounded to tens, hundreds and
            // so on.
            int digits = (int) NumberCoercer.toDouble(digitsRaw);
            // For example, 2.345 with 2 digits gives factor 100; 234.5 + 0.5 = 235, which
            // floors to 235, so the result is 2.35. For -2.345 the same steps give -2.35,
            // because negative values are rounded with ceil.
            double factor = Math.pow(10.0, (double) digits);
            double num = (Double) val;
            double rounded;
            // With -2 digits, 1234 gives factor 0.01, then 12.34 + 0.5 = 12.84, which floors to 12
            // and divides back to 1200.
            if (num > 0.0) {
                rounded = Math.floor(num * factor + 0.5) / factor;
            } else {
                // Zero and tiny negatives land here; -0.001 with 2 digits gives ceil(-0.6) = -0.0,
                // and adding 0.0 turns that negative zero into plain 0.0.
                rounded = Math.ceil(num * factor - 0.5) / factor + 0.0;
            }

            // optional third argument: when true, no grouping pattern is applied
            boolean print = false;
            if (fn.getArguments().size() == 3) {
                // The third argument is evaluated without conversion, so only a real Boolean value
                // can switch grouping off.
                Object printO = this.evaluate((FormulaNode) fn.getArguments().get(2), cell);
                if (printO == null) {
                    // An empty third argument makes the whole call return null, even though the
                    // number was already rounded.
                    return null;
                }

                // A non-Boolean third argument is ignored and leaves grouping on.
                if (printO instanceof Boolean) {
                    print = (Boolean) printO;
                }
            }

            if (print) {
                // The rounded value is formatted without the grouping pattern built below.
                return NumberFormatter.plain(rounded);
            } else {
                // The pattern uses the current locale's separators. With comma grouping and a
                // period decimal point, 2 digits gives "#,##0.00" and 0 digits gives "#,##0".
                StringBuilder sb = new StringBuilder("#" + FormatSymbols.getInstance().getSymbols().getGroupingSeparator() + "##0");
                // Zero or negative digits add no decimal part, so -2 digits also yields the
                // "#,##0" style pattern.
                if (digits > 0) {
                    sb.append(FormatSymbols.getInstance().getSymbols().getDecimalSeparator());

                    for (int i = 0; i < digits; ++i) {
                        sb.append("0");
                    }
                }

                // The pattern is built fresh on each call from the current separators, so a locale
                // change is picked up on the next evaluation.
                return NumberFormatter.withPattern(rounded, BuilderText.of(sb));
            }
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * The remainder is computed as the truncated quotient times the divisor. For example, (7, 2)
     * gives int(3.5) = 3 and 3 * 2 = 6.0.
     */
    private Object mod(FormulaNode fn, Cell cell) {
        // The argument list is not null-checked here, unlike most other methods; the count must be
        // exactly two.
        if (fn.getArguments().size() != 2) {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }

        Object arg0 = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
        // An empty dividend gives 0.0 before the divisor is looked at.
        if (arg0 == null) {
            return 0.0;
        }

        arg0 = ValueConverter.toDouble(arg0, this.context.getSettings().getDateMode());
        if (arg0 instanceof CalcError) {
            return arg0;
        }

        // A zero dividend is returned before the divisor is evaluated, so a zero divisor or an
        // error there is not reported in that case.
        if ((Double) arg0 == 0.0) {
            return arg0;
        }

        // The divisor is evaluated only when the dividend is a nonzero number.
        Object arg1 = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
        if (arg1 == null) {
            // An empty divisor gives a divide error, while an empty dividend gave 0.0.
            return CalcError.Div;
        }

        arg1 = ValueConverter.toDouble(arg1, this.context.getSettings().getDateMode());
        if (arg1 instanceof CalcError) {
            return arg1;
        }

        double result0 = (Double) arg0;
        double result1 = (Double) arg1;
        if (result1 == 0.0) {
            return CalcError.Div;
        } else if (result0 * result1 < 0.0) {
            return CalcError.Number;
        } else {
            // The quotient is truncated to int. For (-7, -2), -7 / -2 = 3.5 truncates to 3, and 3
            // * -2 gives -6.0.
            int div = (int) (result0 / result1);
            return (double) div * result1;
        }
    }

    /**
     * Three numeric arguments, an optional fourth (default 0) and an optional
     * fifth that is reduced to 0 or 1.
     */
    private Object evalDistributionFive(FormulaNode fn, Cell cell) {
        // Each numeric argument is checked in order, and the first one that is not a Double is
        // returned unchanged. The fifth argument is reduced to exactly 0.0 or 1.0.
        int argCount = fn.getArguments().size();
        // The list must hold three to five nodes; fewer or more throw.
        if (fn.getArguments() != null && argCount >= 3 && argCount <= 5) {
            Object firstO = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            // Every argument goes through toNumber with the workbook date mode, and any result
            // that is not a Double ends the call.
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg1 = (Double) firstO;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg2 = (Double) firstO;
            double arg3 = 0.0;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(2), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg4 = (Double) firstO;
            // The fourth value defaults to 0.0 when omitted.
            double arg5 = 0.0;
            if (argCount > 3) {
                firstO = this.evaluate((FormulaNode) fn.getArguments().get(3), cell);
                firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
                if (!(firstO instanceof Double)) {
                    return firstO;
                }

                arg5 = (Double) firstO;
            }

            // The fifth value defaults to 0.0, the same as a given zero.
            double arg6 = 0.0;
            if (argCount > 4) {
                firstO = this.evaluate((FormulaNode) fn.getArguments().get(4), cell);
                firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
                if (!(firstO instanceof Double)) {
                    return firstO;
                }

                arg6 = (Double) firstO;
                // Any nonzero value, including a negative one, counts as 1.
                if (arg6 != 0.0) {
                    arg6 = 1.0;
                }
            }

            // Three arguments (1, 2, 3) call distributionFive(1, 2, 3, 0.0, 0.0); adding a fifth
            // argument of -4 makes the last value 1.0.
            return DistributionFunctions.distributionFive(arg1, arg2, arg4, arg5, arg6);
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * Three numeric arguments and an optional fourth read as a boolean flag.
     */
    private Object evalTernaryDistribution(FormulaNode fn, Cell cell) {
        int argCount = fn.getArguments().size();
        // The list must hold three or four nodes; other counts throw.
        if (fn.getArguments() != null && argCount >= 3 && argCount <= 4) {
            Object firstO = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg0 = (Double) firstO;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg1 = (Double) firstO;
            double arg2 = 0.0;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(2), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg3 = (Double) firstO;
            // The flag is false when the fourth argument is omitted.
            boolean arg4 = false;
            if (argCount > 3) {
                firstO = this.evaluate((FormulaNode) fn.getArguments().get(3), cell);
                firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
                if (!(firstO instanceof Double)) {
                    return firstO;
                }

                // The flag is true for any nonzero value.
                arg4 = ((Double) firstO).doubleValue() != 0.0;
            }

            // Three arguments (a, b, c) call ternaryDistribution(a, b, c, false); a fourth
            // argument of 0.5 turns the flag true.
            return ComparisonOps.ternaryDistribution(arg0, arg1, arg3, arg4);
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * Exactly three numeric arguments.
     */
    private Object evalTernaryNumeric(FormulaNode fn, Cell cell) {
        // The list must be non-null and hold exactly three nodes; no value is reduced to a flag or
        // an int.
        if (fn.getArguments() != null && fn.getArguments().size() == 3) {
            Object firstO = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg1 = (Double) firstO;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg2 = (Double) firstO;
            double arg3 = 0.0;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(2), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            // The third value is passed straight from the converted result without being stored
            // first.
            return ComparisonOps.ternaryNumeric(arg1, arg2, ((Double) firstO).doubleValue());
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * Exactly four numeric arguments: the first two are truncated to int,
     * the last one is read as a boolean flag.
     */
    private Object evalFourArgDistribution(FormulaNode fn, Cell cell) {
        // A null list and a wrong count are checked separately but throw the same exception.
        if (fn.getArguments() == null) {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        } else {
            int argCount = fn.getArguments().size();
            if (argCount != 4) {
                throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
            } else {
                double[] a = new double[argCount];

                // Values are evaluated in order, and the first one that toNumber does not turn
                // into a Double is returned before later nodes are evaluated.
                for (int j = 0; j < a.length; ++j) {
                    Object n = this.evaluate((FormulaNode) fn.getArguments().get(j), cell);
                    n = ValueConverter.toNumber(n, this.context.getSettings().getDateMode());
                    if (!(n instanceof Double)) {
                        return n;
                    }

                    a[j] = (Double) n;
                }

                // The fourth value is reduced to a boolean, true for any nonzero value.
                return ComparisonOps.fourArgDistribution((int) a[0], (int) a[1], a[2], a[3] != 0.0);
            }
        }
    }

    /**
     * Exactly three numeric arguments, the last one read as a boolean flag.
     */
    private Object evalBoolTernary(FormulaNode fn, Cell cell) {
        // As in evalFourArgDistribution, a null list and a wrong count both throw the same
        // exception.
        if (fn.getArguments() == null) {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        } else {
            int argCount = fn.getArguments().size();
            if (argCount != 3) {
                throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
            } else {
                double[] a = new double[argCount];

                // The loop stops at the first value that is not a Double and returns it, leaving
                // later nodes unevaluated.
                for (int j = 0; j < a.length; ++j) {
                    Object n = this.evaluate((FormulaNode) fn.getArguments().get(j), cell);
                    n = ValueConverter.toNumber(n, this.context.getSettings().getDateMode());
                    if (!(n instanceof Double)) {
                        return n;
                    }

                    a[j] = (Double) n;
                }

                // The third value is read as a boolean, true for any nonzero value.
                return ComparisonOps.boolTernary(a[0], a[1], a[2] != 0.0);
            }
        }
    }

    /**
     * Three numeric arguments, an optional fourth (default 0) and an
     * optional fifth (default 1).
     */
    private Object evalDistributionA(FormulaNode fn, Cell cell) {
        int argCount = fn.getArguments().size();
        // The list must hold three to five nodes; other counts throw.
        if (fn.getArguments() != null && argCount >= 3 && argCount <= 5) {
            Object firstO = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg1 = (Double) firstO;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg2 = (Double) firstO;
            double arg3 = 0.0;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(2), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg4 = (Double) firstO;
            // The fourth value defaults to 0.0 when omitted.
            double arg5 = 0.0;
            if (argCount > 3) {
                firstO = this.evaluate((FormulaNode) fn.getArguments().get(3), cell);
                firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
                if (!(firstO instanceof Double)) {
                    return firstO;
                }

                arg5 = (Double) firstO;
            }

            // The fifth argument defaults to 1.0, not 0.0, and is passed through without being
            // reduced to a flag.
            double arg6 = 1.0;
            if (argCount > 4) {
                firstO = this.evaluate((FormulaNode) fn.getArguments().get(4), cell);
                firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
                if (!(firstO instanceof Double)) {
                    return firstO;
                }

                arg6 = (Double) firstO;
            }

            // Three arguments (a, b, c) call distributionA(a, b, c, 0.0, 1.0); a fifth argument of
            // 0.3 is passed on as 0.3.
            return ComparisonOps.distributionA(arg1, arg2, arg4, arg5, arg6);
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * Same argument shape as {@link #evalDistributionA}, different computation.
     */
    private Object evalDistributionB(FormulaNode fn, Cell cell) {
        int argCount = fn.getArguments().size();
        // The list must hold three to five nodes, the same shape as evalDistributionA.
        if (fn.getArguments() != null && argCount >= 3 && argCount <= 5) {
            Object firstO = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg1 = (Double) firstO;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg2 = (Double) firstO;
            double arg3 = 0.0;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(2), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg4 = (Double) firstO;
            // The fourth value defaults to 0.0 when omitted.
            double arg5 = 0.0;
            if (argCount > 3) {
                firstO = this.evaluate((FormulaNode) fn.getArguments().get(3), cell);
                firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
                if (!(firstO instanceof Double)) {
                    return firstO;
                }

                arg5 = (Double) firstO;
            }

            // As in evalDistributionA, the fifth value defaults to 1.0 and is passed through
            // without being reduced to a flag.
            double arg6 = 1.0;
            if (argCount > 4) {
                firstO = this.evaluate((FormulaNode) fn.getArguments().get(4), cell);
                firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
                if (!(firstO instanceof Double)) {
                    return firstO;
                }

                arg6 = (Double) firstO;
            }

            // Three arguments (a, b, c) call distributionB(a, b, c, 0.0, 1.0).
            return ComparisonOps.distributionB(arg1, arg2, arg4, arg5, arg6);
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * Exactly three numeric arguments, the last one truncated to int.
     */
    private Object evalIntDistribution(FormulaNode fn, Cell cell) {
        int argCount = fn.getArguments().size();
        // The list must hold exactly three nodes; other counts throw.
        if (fn.getArguments() != null && argCount == 3) {
            Object firstO = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg3 = (Double) firstO;
            double arg4 = 0.0;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg5 = (Double) firstO;
            double arg6 = 0.0;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(2), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            // The third value is truncated toward zero before the call.
            return ComparisonOps.intDistribution(arg3, arg5, (int) ((Double) firstO).doubleValue());
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * Exactly two numeric arguments.
     */
    private Object evalPairDistributionA(FormulaNode fn, Cell cell) {
        int argCount = fn.getArguments().size();
        // The list must hold exactly two nodes; other counts throw.
        if (fn.getArguments() != null && argCount == 2) {
            Object firstO = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg1 = (Double) firstO;
            double arg2 = 0.0;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            // Both converted values are passed unchanged; an error in the first argument means the
            // second is never evaluated.
            return ComparisonOps.pairDistributionA(arg1, (Double) firstO);
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * Exactly two numeric arguments.
     */
    private Object evalPairDistributionB(FormulaNode fn, Cell cell) {
        // The list must be non-null and hold exactly two nodes; other counts throw.
        if (fn.getArguments() != null && fn.getArguments().size() == 2) {
            Object firstO = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg1 = (Double) firstO;
            double arg2 = 0.0;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            // Both converted values are passed unchanged to pairDistributionB.
            return ComparisonOps.pairDistributionB(arg1, (Double) firstO);
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * Exactly two numeric arguments.
     */
    private Object evalPairDistributionC(FormulaNode fn, Cell cell) {
        // The list must be non-null and hold exactly two nodes; other counts throw.
        if (fn.getArguments() != null && fn.getArguments().size() == 2) {
            Object firstO = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg1 = (Double) firstO;
            double arg2 = 0.0;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            // Both converted values are passed unchanged to pairDistributionC.
            return ComparisonOps.pairDistributionC(arg1, (Double) firstO);
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }

    /**
     * Exactly three numeric arguments.
     */
    private Object evalTernaryDistributionB(FormulaNode fn, Cell cell) {
        // The list must be non-null and hold exactly three nodes; other counts throw.
        if (fn.getArguments() != null && fn.getArguments().size() == 3) {
            Object firstO = this.evaluate((FormulaNode) fn.getArguments().get(0), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg1 = (Double) firstO;
            double arg2 = 0.0;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(1), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            double arg3 = (Double) firstO;
            double arg4 = 0.0;
            firstO = this.evaluate((FormulaNode) fn.getArguments().get(2), cell);
            firstO = ValueConverter.toNumber(firstO, this.context.getSettings().getDateMode());
            if (!(firstO instanceof Double)) {
                return firstO;
            }

            // All three converted values are passed unchanged; none is truncated or turned into a
            // flag.
            return ComparisonOps.ternaryDistributionB(arg1, arg3, (Double) firstO);
        } else {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
    }
}
