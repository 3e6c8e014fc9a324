/*
 * Evaluates operator and function nodes that need their own argument handling: comparisons
 * involving blanks, two-operand logic, text joining, binary operations, month shifting, two
 * closed-form formulas, a series sum, database-style aggregates and array statistics. Each
 * evaluator reads its arguments from the node's children in order, using evaluate2, evaluateValue
 * or a dispatch on the child's kind. It then coerces them with ValueCoercion under the date system
 * held in context. Coercion errors are returned unchanged as they appear, and the arithmetic
 * itself is delegated to helpers such as ScalarLogic, ArrayLogic, StatisticsOps, SeriesFunctions
 * and DistributionFunctions. Functions that share one evaluator are told apart by the node's name
 * and its position in functionTable.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Evaluates formula-tree nodes against a cell. Results are plain values (Double, Boolean, String,
 * NumberValue, arrays), null for a blank, or a CellValue error. An error from an argument is
 * returned as soon as it is seen, so the result is the first error in argument order. Dates are
 * converted using the workbook's date system.
 */
class FormulaEvaluator {
    int mode;
    /**
     * Only the settings are read here: they supply the date system passed to every coercion,
     * comparison and serial conversion in this file.
     */
    Workbook2 context;
    private HashMap nameCache;
    private boolean inProgress = false;

    /**
     * Compares two operands for operator codes 9 to 14 (<, <=, =, >=, >, <>), as the case labels
     * show. A blank (null) operand is treated as zero, FALSE or the empty string, whichever the
     * other side's type calls for. Any other code returns null.
     */
    private Object compareValues(Object val1, Object val2, byte op) {
        // An error in either operand is returned unchanged, and the left operand is checked first.
        if (val1 != null && val1 instanceof CellValue)
            return val1;
        if (val2 != null && val2 instanceof CellValue)
            return val2;
        Double d2;
        // With both sides blank they count as equal, so <=, = and >= hold and <, > and <> do not.
        if (val1 == null) {
            if (val2 == null) {
                switch (op) {
                    case 10: // <=
                    case 11: // =
                    case 12: // >=
                        return true;
                    case 9: // <
                    case 13: // >
                    case 14: // <>
                        return false;
                    default:
                        return null;
                }
            }
            // Blank on the left. A number or date is compared with zero as its serial. A boolean
            // is compared with FALSE, and a string with "". For example, blank < 5 is true, blank
            // < -2 is false, blank = "" is true, and blank < "abc" falls to the default and is
            // true.
            switch (op) {
                // For <=, only a negative number or serial makes the result false, as in blank <=
                // -1. A Boolean or string on the right always gives true, so blank <= FALSE and
                // blank <= "abc" both hold.
                case 10: // <=
                    // The type codes line up with the casts that follow: 14 is Double, 16 is
                    // NumberValue, 3 is Boolean and 18 is String. Any other class takes the
                    // default.
                    switch (TypeCodes.of(val2.getClass())) {
                        case 14:
                            d2 = (Double) val2;
                            return d2.doubleValue() >= 0.0;
                        case 16:
                            NumberValue d3 = (NumberValue) val2;
                            return CellAddress.toSerial(d3, context.getSettings().getDateSystem()) >= 0.0;
                        default:
                            return true;
                    }
                // For the result to be true, a number or serial must be above zero and a Boolean
                // must be TRUE. So blank < 0 is false, blank < 0.5 is true and blank < TRUE is
                // true.
                case 9: // <
                    switch (TypeCodes.of(val2.getClass())) {
                        case 14:
                            d2 = (Double) val2;
                            if (d2.doubleValue() <= 0.0)
                                return false;
                            break;
                        case 3:
                            Boolean b2 = (Boolean) val2;
                            if (!b2.booleanValue())
                                return false;
                            break;
                        case 16:
                            NumberValue d3 = (NumberValue) val2;
                            if (CellAddress.toSerial(d3, context.getSettings().getDateSystem()) <= 0.0)
                                return false;
                            break;
                        default:
                            return true;
                    }
                    return true;
                // >= is true for zero, negatives and FALSE, as in blank >= 0 and blank >= -3. TRUE
                // and every string give false.
                case 12: // >=
                    switch (TypeCodes.of(val2.getClass())) {
                        case 14:
                            d2 = (Double) val2;
                            return d2.doubleValue() <= 0.0;
                        case 3:
                            Boolean b2 = (Boolean) val2;
                            return !b2.booleanValue();
                        case 16:
                            NumberValue d3 = (NumberValue) val2;
                            return CellAddress.toSerial(d3, context.getSettings().getDateSystem()) <= 0.0;
                        default:
                            return false;
                    }
                // > holds only against a negative number or serial, as in blank > -1. Every
                // Boolean and string gives false, so blank > FALSE is false.
                case 13: // >
                    switch (TypeCodes.of(val2.getClass())) {
                        case 14:
                            d2 = (Double) val2;
                            return d2.doubleValue() < 0.0;
                        case 16:
                            NumberValue d3 = (NumberValue) val2;
                            return CellAddress.toSerial(d3, context.getSettings().getDateSystem()) < 0.0;
                        default:
                            return false;
                    }
                // = holds against 0, a zero serial, FALSE or the empty string. A non-empty string
                // breaks out and returns false, as does any type without a case.
                case 11: // =
                    switch (TypeCodes.of(val2.getClass())) {
                        case 14:
                            d2 = (Double) val2;
                            if (d2.doubleValue() == 0.0)
                                return true;
                            break;
                        case 3:
                            Boolean b2 = (Boolean) val2;
                            return !b2.booleanValue();
                        case 16:
                            NumberValue d3 = (NumberValue) val2;
                            if (CellAddress.toSerial(d3, context.getSettings().getDateSystem()) == 0.0)
                                return true;
                            break;
                        case 18:
                            String s = (String) val2;
                            if ("".equals(s))
                                return true;
                            break;
                        default:
                            return false;
                    }
                    return false;
                // <> is the inverse of =, so blank <> 0 is false, blank <> TRUE is true and blank
                // <> "x" is true.
                case 14: // <>
                    switch (TypeCodes.of(val2.getClass())) {
                        case 14:
                            d2 = (Double) val2;
                            if (d2.doubleValue() == 0.0)
                                return false;
                            break;
                        case 3:
                            Boolean b2 = (Boolean) val2;
                            return b2.booleanValue();
                        case 16:
                            NumberValue d3 = (NumberValue) val2;
                            if (CellAddress.toSerial(d3, context.getSettings().getDateSystem()) == 0.0)
                                return false;
                            break;
                        case 18:
                            String s = (String) val2;
                            if ("".equals(s))
                                return false;
                            break;
                        default:
                            return true;
                    }
                    return true;
            }
            return null;
        }
        // This mirrors the branch above with the blank on the right. For example, 5 > blank is
        // true, FALSE = blank is true, and "abc" > blank falls to the default and is true.
        if (val2 == null) {
            switch (op) {
                case 10: // <=
                    switch (TypeCodes.of(val1.getClass())) {
                        case 14:
                            d2 = (Double) val1;
                            return d2.doubleValue() <= 0.0;
                        case 3:
                            Boolean b2 = (Boolean) val1;
                            return !b2.booleanValue();
                        case 16:
                            NumberValue d3 = (NumberValue) val1;
                            return CellAddress.toSerial(d3, context.getSettings().getDateSystem()) <= 0.0;
                        default:
                            return false;
                    }
                // Here only a negative left value is below blank. -1 < blank is true, while FALSE
                // < blank and every string give false.
                case 9: // <
                    switch (TypeCodes.of(val1.getClass())) {
                        case 14:
                            d2 = (Double) val1;
                            return d2.doubleValue() < 0.0;
                        case 16:
                            NumberValue d3 = (NumberValue) val1;
                            return CellAddress.toSerial(d3, context.getSettings().getDateSystem()) < 0.0;
                        default:
                            return false;
                    }
                // >= is false only for a negative number or serial, as in -2 >= blank. Booleans
                // and strings fall to the default and give true.
                case 12: // >=
                    switch (TypeCodes.of(val1.getClass())) {
                        case 14:
                            d2 = (Double) val1;
                            return d2.doubleValue() >= 0.0;
                        case 16:
                            NumberValue d3 = (NumberValue) val1;
                            return CellAddress.toSerial(d3, context.getSettings().getDateSystem()) >= 0.0;
                        default:
                            return true;
                    }
                // > is true for a positive number or serial and for TRUE. 0 > blank and FALSE >
                // blank are false, and strings give true.
                case 13: // >
                    switch (TypeCodes.of(val1.getClass())) {
                        case 14:
                            d2 = (Double) val1;
                            return d2.doubleValue() > 0.0;
                        case 3:
                            Boolean b2 = (Boolean) val1;
                            return b2.booleanValue();
                        case 16:
                            NumberValue d3 = (NumberValue) val1;
                            return CellAddress.toSerial(d3, context.getSettings().getDateSystem()) > 0.0;
                        default:
                            return true;
                    }
                // Equality with a blank on the right matches the left-blank case: 0, a zero
                // serial, FALSE and "" equal blank, and any other string does not.
                case 11: // =
                    switch (TypeCodes.of(val1.getClass())) {
                        case 14:
                            d2 = (Double) val1;
                            return d2.doubleValue() == 0.0;
                        case 3:
                            Boolean b2 = (Boolean) val1;
                            return !b2.booleanValue();
                        case 16:
                            NumberValue d3 = (NumberValue) val1;
                            return CellAddress.toSerial(d3, context.getSettings().getDateSystem()) == 0.0;
                        case 18:
                            return "".equals((String) val1);
                        default:
                            return false;
                    }
                case 14: // <>
                    switch (TypeCodes.of(val1.getClass())) {
                        case 14:
                            d2 = (Double) val1;
                            return d2.doubleValue() != 0.0;
                        case 3:
                            Boolean b2 = (Boolean) val1;
                            return b2.booleanValue();
                        case 16:
                            NumberValue d3 = (NumberValue) val1;
                            return CellAddress.toSerial(d3, context.getSettings().getDateSystem()) != 0.0;
                        case 18:
                            return !"".equals((String) val1);
                        default:
                            return true;
                    }
            }
            return null;
        }
        // Only when both operands are present does the comparison go to ComparisonUtil, with the
        // operator written as text.
        switch (op) {
            case 10: // <=
                return ComparisonUtil.compare(val1, val2, "<=",
                        context.getSettings().getDateSystem());
            case 9: // <
                return ComparisonUtil.compare(val1, val2, "<",
                        context.getSettings().getDateSystem());
            case 12: // >=
                return ComparisonUtil.compare(val1, val2, ">=",
                        context.getSettings().getDateSystem());
            case 13: // >
                return ComparisonUtil.compare(val1, val2, ">",
                        context.getSettings().getDateSystem());
            case 11: // =
                return ComparisonUtil.compare(val1, val2, "=",
                        context.getSettings().getDateSystem());
            case 14: // <>
                return ComparisonUtil.compare(val1, val2, "<>",
                        context.getSettings().getDateSystem());
        }
        return null;
    }

    private Object evalEdate(final FormulaNode fn, final Cell cell) {
        final NumberValue startDate = new NumberValue(1900, 1, 1);
        // Child 0 is the start value and child 1 the month count. Only these two children are
        // read.
        final FormulaNode q0 = (FormulaNode) fn.getChildren().get(0);
        Object val0 = evaluate2(q0, cell);
        // A start value that does not coerce to a number is returned unchanged, before the month
        // argument is evaluated.
        val0 = ValueCoercion.toNumber(val0, this.context.getSettings().getDateSystem());
        if (!(val0 instanceof Double)) {
            return val0;
        }
        // Only a Double passes the check above, so the start is a serial that fromSerial turns
        // into a date in the workbook's date system before months are added.
        final NumberValue currentDate = CellAddress.fromSerial((double) val0, this.context.getSettings().getDateSystem());
        final FormulaNode q2 = (FormulaNode) fn.getChildren().get(1);
        // The month argument is evaluated only after the start coerces, so an error in the start
        // hides any error in the month count.
        Object val2 = evaluate2(q2, cell);
        val2 = ValueCoercion.toNumber(val2, this.context.getSettings().getDateSystem());
        if (!(val2 instanceof Double)) {
            return val2;
        }
        // The int cast truncates toward zero, so 2.9 adds 2 months and -1.5 subtracts 1.
        final int month = (int) NumberUtil2.toDouble(val2);
        return NumericOps.addMonths(currentDate, month);
    }

    /**
     * Node kinds 1 to 3 each use their own evaluator. Any other kind leaves that operand null,
     * which is treated as blank below.
     */
    private Object evalAndOr(final FormulaNode qq, final Cell cc) {
        // Only the first two children are read, so any further arguments on the node are ignored.
        final FormulaNode q1 = (FormulaNode) qq.getChildren().get(0);
        final FormulaNode q2 = (FormulaNode) qq.getChildren().get(1);
        Object val1 = null;
        Object val2 = null;
        switch (q1.getKind()) {
            case 1:
                val1 = evaluateOperand(q1, cc);
                break;
            case 2:
                val1 = evaluateByType(q1, cc);
                break;
            case 3:
                val1 = evaluate(q1, cc);
                break;
        }
        switch (q2.getKind()) {
            case 1:
                val2 = evaluateOperand(q2, cc);
                break;
            case 2:
                val2 = evaluateByType(q2, cc);
                break;
            case 3:
                val2 = evaluate(q2, cc);
                break;
        }
        // Two blanks give true. A single blank returns the other side's error, or false otherwise,
        // so a blank never reaches the logic helpers.
        if (val1 == null) {
            if (val2 == null)
                return true;
            // For example, blank with TRUE gives false, and blank with Div gives Div.
            if (val2 instanceof CellValue) {
                return val2;
            }
            return false;
        }
        if (val2 == null) {
            if (val1 instanceof CellValue) {
                return val1;
            }
            return false;
        }
        Object result;
        // The array form is used for array formulas or when the node's first flag is 97. Otherwise
        // the scalar form is used.
        if (cc.isArrayFormula() || qq.getFlags()[0] == 97) {
            result = ArrayLogic.applyLogical(this.context, val1, val2);
        } else {
            result = ScalarLogic.applyLogical(this.context, val1, val2);
        }
        return result;
    }

    /**
     * Joins two operands as text after the same kind-based dispatch that evalAndOr uses. An
     * operand of an unhandled kind stays null and therefore joins as the empty string.
     */
    private Object evalConcat(final FormulaNode qq, final Cell cc) {
        final FormulaNode q1 = (FormulaNode) qq.getChildren().get(0);
        final FormulaNode q2 = (FormulaNode) qq.getChildren().get(1);
        Object val1 = null;
        Object val2 = null;
        switch (q1.getKind()) {
            case 1:
                val1 = evaluateOperand(q1, cc);
                break;
            case 2:
                val1 = evaluateByType(q1, cc);
                break;
            case 3:
                val1 = evaluate(q1, cc);
                break;
        }
        switch (q2.getKind()) {
            case 1:
                val2 = evaluateOperand(q2, cc);
                break;
            case 2:
                val2 = evaluateByType(q2, cc);
                break;
            case 3:
                val2 = evaluate(q2, cc);
                break;
        }
        // Element-wise joining happens only when both sides are arrays. A lone array is reduced by
        // toScalar below.
        if (val1 instanceof Object[] && val2 instanceof Object[]) {
            // Only this path can return an array. Every other path returns a String or an error.
            return ArrayLogic.concatenate((Object[]) val1, (Object[]) val2);
        }
        // A blank joins as the empty string, so "a" & blank gives "a". The left side's error is
        // returned first.
        if (val1 == null) {
            val1 = "";
        } else {
            val1 = ValueCoercion.toScalar(val1);
            if (val1 instanceof CellValue) {
                return val1;
            }
        }
        if (val2 == null) {
            val2 = "";
        } else {
            val2 = ValueCoercion.toScalar(val2);
            if (val2 instanceof CellValue) {
                return val2;
            }
        }
        // Numbers and Booleans are turned into text by asString, so once both sides are free of
        // errors the result below is always a String.
        final String s1 = ObjectConverter.asString(val1);
        final String s2 = ObjectConverter.asString(val2);
        return s1 + s2;
    }

    /**
     * Evaluates a two-operand node through evaluate2. The computation is left to applyBinary,
     * which receives only the context and the two values, not the node.
     */
    private Object evalBinaryOp(final FormulaNode qq, final Cell cc) {
        final FormulaNode q1 = (FormulaNode) qq.getChildren().get(0);
        final FormulaNode q2 = (FormulaNode) qq.getChildren().get(1);
        // Both operands are evaluated before any error check, so the right side is evaluated even
        // when the left one is an error.
        Object val1 = evaluate2(q1, cc);
        Object val2 = evaluate2(q2, cc);
        // Blanks become 0.0 before the error checks, so blank + 3 is evaluated as 0 + 3.
        val1 = ((val1 == null) ? 0.0 : val1);
        val2 = ((val2 == null) ? 0.0 : val2);
        // When both sides are errors the left one is returned, so Div on the left with NA on the
        // right gives Div.
        if (val1 instanceof CellValue) {
            return val1;
        }
        if (val2 instanceof CellValue) {
            return val2;
        }
        Object result;
        // The array form is chosen by the left operand alone. A scalar on the left with an array
        // on the right takes the scalar path.
        if (val1 instanceof Object[]) {
            // ArrayLogic receives the right operand as it is, whether scalar or array.
            result = ArrayLogic.applyBinary(this.context, val1, val2);
        } else {
            // On the scalar path a right-hand array is passed to ScalarLogic as it is.
            result = ScalarLogic.applyBinary(this.context, val1, val2);
        }
        return result;
    }

    private Object evalRatio(final FormulaNode qq, final Cell cc) {
        final FormulaNode q1 = (FormulaNode) qq.getChildren().get(0);
        final FormulaNode q2 = (FormulaNode) qq.getChildren().get(1);
        final FormulaNode q3 = (FormulaNode) qq.getChildren().get(2);
        // All three children are evaluated before any check. Coercion errors are then checked in
        // argument order, so an error in the first argument hides one in the second or third.
        Object val1 = evaluate2(q1, cc);
        Object val2 = evaluate2(q2, cc);
        Object val3 = evaluate2(q3, cc);
        val1 = ((val1 == null) ? 0.0 : val1);
        val2 = ((val2 == null) ? 0.0 : val2);
        // A blank third argument returns Div before the first two are checked for coercion errors.
        // Blank first and second arguments count as 0.
        if (val3 == null) {
            return CellValue.Div;
        }
        Object val4 = ValueCoercion.toNumber(val1, this.context.getSettings().getDateSystem());
        if (val4 instanceof CellValue) {
            return val4;
        }
        Object val5 = ValueCoercion.toNumber(val2, this.context.getSettings().getDateSystem());
        if (val5 instanceof CellValue) {
            return val5;
        }
        Object val6 = ValueCoercion.toNumber(val3, this.context.getSettings().getDateSystem());
        if (val6 instanceof CellValue) {
            return val6;
        }
        // These casts rely on toNumber returning a Double whenever it does not return a CellValue.
        final double d1 = (double) val4;
        final double d2 = (double) val5;
        final double d3 = (double) val6;
        // A third argument that coerces to 0 gives Div, just as a blank one does, for example (10
        // - 4) / 0.
        if (d3 == 0.0) {
            return CellValue.Div;
        }
        // For example, (10 - 4) / 3 = 2.
        return (d1 - d2) / d3;
    }

    private Object evalRatioSeries(final FormulaNode qq, final Cell cc) {
        final FormulaNode q1 = (FormulaNode) qq.getChildren().get(0);
        final FormulaNode q2 = (FormulaNode) qq.getChildren().get(1);
        final FormulaNode q3 = (FormulaNode) qq.getChildren().get(2);
        final FormulaNode q4 = (FormulaNode) qq.getChildren().get(3);
        // All four children are evaluated up front. Coercion then runs in argument order, so the
        // first failing argument's error is the one returned.
        Object val1 = evaluate2(q1, cc);
        Object val2 = evaluate2(q2, cc);
        Object val3 = evaluate2(q3, cc);
        Object val4 = evaluate2(q4, cc);
        val1 = ((val1 == null) ? 0.0 : val1);
        val2 = ((val2 == null) ? 0.0 : val2);
        // A blank third argument returns Div before the other arguments are coerced. Blank first
        // and second arguments count as 0.
        if (val3 == null) {
            return CellValue.Div;
        }
        Object val5 = ValueCoercion.toNumber(val1, this.context.getSettings().getDateSystem());
        if (val5 instanceof CellValue) {
            return val5;
        }
        Object val6 = ValueCoercion.toNumber(val2, this.context.getSettings().getDateSystem());
        if (val6 instanceof CellValue) {
            return val6;
        }
        Object val7 = ValueCoercion.toNumber(val3, this.context.getSettings().getDateSystem());
        if (val7 instanceof CellValue) {
            return val7;
        }
        Object val8 = ValueCoercion.toNumber(val4, this.context.getSettings().getDateSystem());
        if (val8 instanceof CellValue) {
            return val8;
        }
        final double d1 = (double) val5;
        final double d2 = (double) val6;
        final double d3 = (double) val7;
        final double d4 = (double) val8;
        // With d3 at 0 the denominator d3 * (d3 + 1) would be 0, so Div is returned before the
        // division.
        if (d3 == 0.0) {
            return CellValue.Div;
        }
        // For example, with d1 = 1000, d2 = 100, d3 = 5 and d4 = 1: 900 * 5 * 2 / (5 * 6) = 300.
        return (d1 - d2) * (d3 - d4 + 1.0) * 2.0 / (d3 * (d3 + 1.0));
    }

    /**
     * The first three arguments are scalars and the fourth is a numeric array. Evaluation stops at
     * the first error, and later arguments are not evaluated.
     */
    private Object evalCurveFit(final FormulaNode qq, final Cell cc) {
        final FormulaNode q1 = (FormulaNode) qq.getChildren().get(0);
        final FormulaNode q2 = (FormulaNode) qq.getChildren().get(1);
        final FormulaNode q3 = (FormulaNode) qq.getChildren().get(2);
        final FormulaNode q4 = (FormulaNode) qq.getChildren().get(3);
        // Each scalar is read with evaluateValue and checked at once. The casts to double rely on
        // evaluateValue returning a Double whenever it returns no CellValue.
        final Object val1 = this.evaluateValue(q1, cc);
        if (val1 instanceof CellValue) {
            return val1;
        }
        final double x = (double) val1;
        final Object val2 = this.evaluateValue(q2, cc);
        if (val2 instanceof CellValue) {
            return val2;
        }
        final double y = (double) val2;
        final Object val3 = this.evaluateValue(q3, cc);
        if (val3 instanceof CellValue) {
            return val3;
        }
        final double z = (double) val3;
        // The fourth child goes through evaluate2 and toNumberArray instead, so a range or array
        // can supply the double[] passed as the last argument of seriesSum.
        Object ks = this.evaluate2(q4, cc);
        ks = ValueCoercion.toNumberArray(ks, cc, this.context.getSettings().getDateSystem(), true);
        if (ks instanceof CellValue) {
            return ks;
        }
        return SeriesFunctions.seriesSum(x, y, z, (double[]) ks);
    }

    // Selects a field column of a table and aggregates the rows that match any row of the criteria range.
    private Object evalLookupAggregate(final FormulaNode qq, final Cell cc,
                                       final boolean isCountA) {
        // The arguments are, in order, the database matrix, the field selector and the criteria
        // matrix. Each is checked for blank and error before the next one is evaluated.
        final FormulaNode q1 = (FormulaNode) qq.getChildren().get(0);
        Object val1 = this.evaluate2(q1, cc);
        // Row 0 of the database is its header row, so a matrix result must have at least one row
        // for database[0] below.
        if (val1 == null) {
            return CellValue.Value;
        } else if (val1 instanceof CellValue) {
            return val1;
        } else if (!ErrorUtil.isMatrix(val1)) {
            return CellValue.Value;
        }
        final Object[][] database = (Object[][]) val1;
        final FormulaNode q2 = (FormulaNode) qq.getChildren().get(1);
        val1 = this.evaluate2(q2, cc);
        if (val1 == null) {
            return CellValue.Value;
        } else if (val1 instanceof CellValue) {
            return val1;
        }
        // dbField stays -1 only until a branch below sets it or returns Value, so the later
        // dbRow[dbField] index always lies within the header width.
        int dbField = -1;
        boolean isFieldFound = false;
        // Headers are upper-cased in both branches because the criteria headers below are matched
        // against dbFields. A null header stays null.
        final String[] dbFields = new String[database[0].length];
        // A Double selects a column by position. Any other non-error value, such as text or a
        // Boolean, is converted to text and matched against the headers.
        if (val1 instanceof Double) {
            // Field numbers are 1-based and truncated. For example, 1 selects column 0 and 2.7
            // selects column 1, while 0 or a number past the width gives Value.
            dbField = (int) NumberUtil2.toDouble(val1) - 1;
            if (dbField < 0 || dbField >= database[0].length) {
                return CellValue.Value;
            }
            for (int i = 0; i < database[0].length; ++i) {
                if (database[0][i] != null) {
                    dbFields[i] = ObjectConverter.asString(database[0][i]).toUpperCase();
                }
            }
        } else {
            // For example, a field argument of "age" upper-cases to "AGE", and a header "Age" in
            // column 1 also upper-cases to "AGE", so if StringEscaper.matches accepts equal text,
            // dbField becomes 1.
            final String s = ObjectConverter.asString(val1).toUpperCase();
            for (int i = 0; i < database[0].length; ++i) {
                if (database[0][i] != null) {
                    dbFields[i] = ObjectConverter.asString(database[0][i]).toUpperCase();
                    // Matching ignores case because both sides are upper-cased. The first matching
                    // header wins and later duplicates are ignored.
                    if (!isFieldFound && StringEscaper.matches(dbFields[i], s)) {
                        dbField = i;
                        isFieldFound = true;
                    }
                }
            }
            if (!isFieldFound) {
                return CellValue.Value;
            }
        }
        final FormulaNode q3 = (FormulaNode) qq.getChildren().get(2);
        Object[][] crit = null;
        val1 = this.evaluate2(q3, cc);
        if (val1 == null) {
            return CellValue.Value;
        } else if (val1 instanceof CellValue) {
            return val1;
        } else if (!ErrorUtil.isMatrix(val1)) {
            return CellValue.Value;
        }
        crit = (Object[][]) val1;
        // Every non-null criteria header must name a database column, or the whole result is
        // Value. A null criteria header is skipped.
        final int[] critFields = new int[crit[0].length];
        // critFields[j] maps criteria column j to a database column. For example, criteria headers
        // {"Age"} against database headers {"Name", "Age"} give critFields[0] = 1. A null criteria
        // header leaves its entry at 0.
        for (int j = 0; j < crit[0].length; ++j) {
            isFieldFound = false;
            if (crit[0][j] != null) {
                final String s2 = ObjectConverter.asString(crit[0][j]).toUpperCase();
                for (int i = 0; i < dbFields.length; ++i) {
                    if (StringEscaper.matches(dbFields[i], s2)) {
                        critFields[j] = i;
                        isFieldFound = true;
                        break;
                    }
                }
                if (!isFieldFound) {
                    return CellValue.Value;
                }
            }
        }
        // A criterion without a leading comparison operator tests for equality
        for (int j = 1; j < crit.length; ++j) {
            // Each non-null criteria cell is replaced in place by an {operator, operand} pair. The
            // matching loop below casts the cells back to that shape, so the two loops must stay
            // in step. Row 0 holds headers and is left as it is.
            for (int k = 0; k < crit[j].length; ++k) {
                if (crit[j][k] != null) {
                    // The operator test reads the first character of the text form, so ">25" is
                    // handed to parseCriterion. A cell holding 10.0 becomes {"=", 10.0}, which
                    // keeps the original value rather than its text.
                    final String s2 = ObjectConverter.asString(crit[j][k]);
                    if (s2.charAt(0) == '=' || s2.charAt(0) == '<' || s2.charAt(0) == '>') {
                        crit[j][k] = ComparisonUtil.parseCriterion(s2);
                    } else {
                        crit[j][k] = new Object[]{"=", crit[j][k]};
                    }
                }
            }
        }
        // v collects the selected field values from matching rows, and count tallies them for the
        // isCountA case. mc holds the latest comparison or coercion result.
        final ArrayList v = new ArrayList<>();
        Object mc = null;
        int count = 0;
        // Criteria rows are ORed and the cells within one row are ANDed. A criteria range with
        // only its header row runs no inner loop, so every database row matches. A criteria row
        // whose cells are all null also matches every row.
        for (int n = 1; n < database.length; ++n) {
            // dbRow and database[n] name the same record. The field test uses dbRow, and the
            // criteria tests index database[n] directly.
            final Object[] dbRow = database[n];
            boolean isMatch = true;
            if (crit != null) {
                for (int m = 1; m < crit.length; ++m) {
                    final Object[] critRow = crit[m];
                    isMatch = true;
                    for (int p = 0; p < critRow.length; ++p) {
                        if (crit[m][p] != null) {
                            final Object[] test = (Object[]) (Object[]) critRow[p];
                            // The database value is the left operand and the criterion operand the
                            // right one. For example, a record value of 30 against {">", 25.0}
                            // becomes compare(30, 25.0, ">").
                            mc = ComparisonUtil.compare(database[n][critFields[p]],
                                    test[1], (String) test[0], this.context.getSettings().getDateSystem());
                            if (mc instanceof CellValue) {
                                // A comparison error aborts the whole aggregate, not just the
                                // current row.
                                return mc;
                            }
                            // The cast assumes compare returns a Boolean whenever it returns no
                            // CellValue. The first failing cell ends this criteria row.
                            if (!(boolean) mc) {
                                isMatch = false;
                                break;
                            }
                        }
                    }
                    if (isMatch) {
                        break;
                    }
                }
            }
            // Rows whose selected field is null are skipped by every function, including the
            // count.
            if (isMatch && dbRow[dbField] != null) {
                // count includes any non-null value, while v keeps only values that coerce to
                // numbers. For example, field values 5, "x" and null in matching rows give count 2
                // and a v size of 1. count stays 0 unless isCountA is set.
                if (isCountA) {
                    ++count;
                }
                // This path keeps the raw value without coercion. A second match returns the
                // Number error without scanning the remaining rows.
                if ("DGET".equals(qq.getName())) {
                    ListUtil.add(v, dbRow[dbField]);
                    if (v.size() > 1) {
                        return CellValue.Number;
                    }
                } else {
                    // Values that do not coerce to a number are dropped silently and raise no
                    // error.
                    mc = ValueCoercion.toNumber(dbRow[dbField], this.context.getSettings().getDateSystem());
                    if (!(mc instanceof CellValue)) {
                        ListUtil.add(v, mc);
                    }
                }
            }
        }
        // Index 0 returns the numeric count and index 1 the isCountA count. Index 2 needs exactly
        // one value: none gives Value and several give Number. Indices 3 to 7 give Div when
        // nothing matched, and the rest give 0.0.
        switch (functionTable.indexOf(qq.getName())) {
            case 0:
                return (double) v.size();
            case 1:
                return (double) count;
            // For example, if exactly one value 42.0 was collected, it is returned as it is.
            case 2: {
                if (v.size() == 0) {
                    return CellValue.Value;
                }
                if (v.size() > 1) {
                    return CellValue.Number;
                }
                return v.get(0);
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // For example, with no matching records index 3 returns Div, while index 11
                // returns 0.0.
                if (v.size() == 0) {
                    return CellValue.Div;
                }
                break;
            default:
                if (v.size() == 0) {
                    return 0.0;
                }
                break;
        }
        // Only indices 3 and above reach this point. On those paths v holds only coerced numbers,
        // so the Double cast holds.
        final double[] ks = new double[v.size()];
        for (int l = 0; l < v.size(); ++l) {
            ks[l] = (Double) v.get(l);
        }
        // Because an empty v was already handled in the first switch, every helper below receives
        // at least one value.
        switch (functionTable.indexOf(qq.getName())) {
            case 3:
                return StatisticsOps.average(ks, 1, ks.length);
            case 4:
                return StatisticsOps.standardDeviation(ks);
            case 5:
                return StatisticsOps.populationStandardDeviation(ks);
            case 6:
                return StatisticsOps.variance(ks);
            case 7:
                return StatisticsOps.populationVariance(ks);
            case 8:
                return StatisticsOps.max(ks);
            case 9:
                return StatisticsOps.min(ks);
            case 10:
                return StatisticsOps.product(ks);
            case 11:
                return StatisticsOps.sum(ks);
            default:
                return null;
        }
    }

    /**
     * p is evaluated first, so an error there returns before the array argument is evaluated.
     */
    private Object evalPercentile(final FormulaNode qq, final Cell cc) {
        double p = 0.0;
        final FormulaNode q1 = (FormulaNode) qq.getChildren().get(0);
        final Object s1 = this.evaluateValue(q1, cc);
        if (s1 instanceof CellValue) {
            return s1;
        }
        p = (double) s1;
        final FormulaNode q2 = (FormulaNode) qq.getChildren().get(1);
        // The second child goes through evaluate2 rather than evaluateValue, so a range or array
        // can supply the values. toNumberArray turns them into a double[] or returns an error.
        final Object s2 = this.evaluate2(q2, cc);
        final Object s3 = ValueCoercion.toNumberArray(s2, cc, this.context.getSettings().getDateSystem(), true);
        if (s3 instanceof CellValue) {
            return s3;
        }
        final double[] ks = (double[]) s3;
        return DistributionFunctions.percentile(p, ks);
    }

    /**
     * All nParams children are coerced to numeric arrays first, even those that some indices read
     * again as scalars. A child used both ways is therefore evaluated twice, and a failed array
     * coercion returns before the scalar read.
     */
    private Object evalStatistic(final FormulaNode qq, final Cell cc, final int nParams) {
        // dArr is sized by nParams, so the caller must pass at least as many children as the
        // chosen index reads from dArr.
        final Object[] dArr = new Object[nParams];
        for (int i = 0; i < nParams; ++i) {
            final FormulaNode q = (FormulaNode) qq.getChildren().get(i);
            final Object x = this.evaluate2(q, cc);
            // Each child is coerced with the same cell and true flag that evalPercentile and
            // evalCurveFit use, so the three paths turn arrays into double[] the same way.
            final Object k = ValueCoercion.toNumberArray(x, cc, this.context.getSettings().getDateSystem(), true);
            if (k instanceof CellValue) {
                return k;
            }
            dArr[i] = k;
        }
        switch (functionTable.indexOf(qq.getName())) {
            case 12:
                // Indices 12 and 13 hand both arrays to StatisticsOps unchanged, leaving any
                // length mismatch to the helper.
                return StatisticsOps.covariance((double[]) (double[]) dArr[0], (double[]) (double[]) dArr[1]);
            case 13:
                return StatisticsOps.correlation((double[]) (double[]) dArr[0], (double[]) (double[]) dArr[1]);
            // Only dArr[0] is used as an array here. Children 1 and 2 are read again as the
            // scalars mu and s4 and passed to zTest in that order.
            case 14: {
                final FormulaNode q2 = (FormulaNode) qq.getChildren().get(1);
                Object val2 = this.evaluateValue(q2, cc);
                if (val2 instanceof CellValue) {
                    return val2;
                }
                final double mu = (double) val2;
                final FormulaNode q3 = (FormulaNode) qq.getChildren().get(2);
                val2 = this.evaluateValue(q3, cc);
                if (val2 instanceof CellValue) {
                    return val2;
                }
                final double s4 = (double) val2;
                return DistributionFunctions.zTest((double[]) (double[]) dArr[0], mu, s4);
            }
            // Child 1 supplies p, and an optional child 2 supplies q5. dArr[0] is the data array.
            case 15: {
                final FormulaNode q2 = (FormulaNode) qq.getChildren().get(1);
                Object val2 = this.evaluateValue(q2, cc);
                if (val2 instanceof CellValue) {
                    return val2;
                }
                final double p = (double) val2;
                // The third argument is optional, and the shorter overload is used when it is
                // absent.
                if (qq.getChildren().size() >= 3) {
                    final FormulaNode q4 = (FormulaNode) qq.getChildren().get(2);
                    val2 = this.evaluateValue(q4, cc);
                    if (val2 instanceof CellValue) {
                        return val2;
                    }
                    final double q5 = (double) val2;
                    return StatisticsOps.percentRank((double[]) (double[]) dArr[0], p, q5);
                } else {
                    return StatisticsOps.percentRank((double[]) (double[]) dArr[0], p);
                }
            }
            case 16:
                return StatisticsOps.slope((double[]) (double[]) dArr[0], (double[]) (double[]) dArr[1]);
            case 18:
                // Indices 18 to 20 require both arrays to have the same length, or the result is
                // NA. Indices 12, 13, 16 and 17 pass the arrays on without this check.
                if (((double[]) (double[]) dArr[0]).length != ((double[]) (double[]) dArr[1]).length) {
                    return CellValue.NA;
                }
                // For example, {3, 1} and {1, 2} have equal lengths and go on to sumX2MY2, while
                // {3, 1} and {1} give NA.
                return SeriesFunctions.sumX2MY2((double[]) (double[]) dArr[0], (double[]) (double[]) dArr[1]);
            case 17:
                return StatisticsOps.intercept((double[]) (double[]) dArr[0], (double[]) (double[]) dArr[1]);
            case 19:
                if (((double[]) (double[]) dArr[0]).length != ((double[]) (double[]) dArr[1]).length) {
                    return CellValue.NA;
                }
                return SeriesFunctions.sumX2PY2((double[]) (double[]) dArr[0], (double[]) (double[]) dArr[1]);
            case 20:
                if (((double[]) (double[]) dArr[0]).length != ((double[]) (double[]) dArr[1]).length) {
                    return CellValue.NA;
                }
                return SeriesFunctions.sumXMY2((double[]) (double[]) dArr[0], (double[]) (double[]) dArr[1]);
            // Child 1 is read again as the scalar p2, which is passed to quantile together with
            // the data in dArr[0].
            case 21: {
                final FormulaNode q6 = (FormulaNode) qq.getChildren().get(1);
                final Object val3 = this.evaluateValue(q6, cc);
                if (val3 instanceof CellValue) {
                    return val3;
                }
                final double p2 = (double) val3;
                return StatisticsOps.quantile((double[]) (double[]) dArr[0], p2);
            }
            // Uses the same argument layout as index 15, passed to percentRankExclusive.
            case 22: {
                final FormulaNode q7 = (FormulaNode) qq.getChildren().get(1);
                final Object val4 = this.evaluateValue(q7, cc);
                if (val4 instanceof CellValue) {
                    return val4;
                }
                final double p3 = (double) val4;
                // The third argument is optional here too.
                if (qq.getChildren().size() >= 3) {
                    final FormulaNode q8 = (FormulaNode) qq.getChildren().get(2);
                    final Object val2 = this.evaluateValue(q8, cc);
                    if (val2 instanceof CellValue) {
                        return val2;
                    }
                    final double q9 = (double) val2;
                    return StatisticsOps.percentRankExclusive((double[]) (double[]) dArr[0], p3, q9);
                } else {
                    return StatisticsOps.percentRankExclusive((double[]) (double[]) dArr[0], p3);
                }
            }
            // An index with no case returns null rather than an error value.
            default:
                return null;
        }
    }

}
