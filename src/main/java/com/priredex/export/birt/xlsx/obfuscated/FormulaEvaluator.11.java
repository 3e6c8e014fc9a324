/*
 * Evaluates spreadsheet formula functions for one cell. Each method calls evaluate on the
 * FormulaNode children with that same cell and converts the results through ValueCoercion, using
 * the value mode from context settings. Arguments are read in a fixed order, and the first
 * CellValue error, or sometimes null, is returned unchanged, so the order of checks decides which
 * error a formula reports. The converted numbers, vectors or matrices go to helpers such as
 * NumericOps, PolynomialRegression, DistributionFunctions and CorrelationOps. Two methods choose
 * their work from functionTable.lookup of the node's function key, and evalRank and
 * evalProbability throw FormulaException when the argument count is wrong.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Every method receives the cell being computed and passes it unchanged to evaluate for each child
 * it reads, so all arguments of one call are evaluated against that same cell.
 */
class FormulaEvaluator {
    int mode;

    private HashMap cache;
    private HashMap nameCache;

    /**
     * Supplies the settings whose value mode every coercion in this class uses, the full settings
     * object for the comparison helpers, and the context argument of ArrayLogic.collectPairs.
     */
    Workbook2 context;

    /**
     * Children are converted left to right and the first one that does not become a Double is
     * returned as it is, so later arguments are never evaluated. An optional third child counts
     * only as true or false: any nonzero number sets the flag.
     */
    private Object evalTwoNumbersWithFlag(FormulaNode node, Cell cell) {
        // The first child is converted before the second is looked at, so an error in the first
        // argument hides any error in later ones.
        Object val1 = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(0), cell), context.getSettings().getValueMode());
        // Anything toNumber returns other than a Double, such as a CellValue error, becomes the
        // function result itself.
        if (!(val1 instanceof Double)) {
            return val1;
        }
        double d1 = ((Double)val1).doubleValue();
        Object val2 = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(1), cell), context.getSettings().getValueMode());
        if (!(val2 instanceof Double)) {
            return val2;
        } else {
            double d2 = ((Double)val2).doubleValue();
            boolean flag = false;
            if (node.getChildren().size() > 2) {
                Object val3 = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(2), cell), context.getSettings().getValueMode());
                if (!(val3 instanceof Double)) {
                    return val3;
                }
                flag = ((Double)val3).doubleValue() != 0.0D;
            }
            // Without a third child the flag stays false, e.g. children 5 and 3 call
            // NumericOps.calculate(5.0, 3.0, false, mode), and a third child of 0.25 would make it
            // true.
            return NumericOps.calculate(d1, d2, flag, context.getSettings().getValueMode());
        }
    }

    /**
     * Returns the number as dollar text with two decimals unless a second argument gives the digit
     * count. Negative amounts are written as the absolute value in parentheses, e.g. -1234.5
     * becomes "($1,234.50)".
     */
    private Object formatDollar(FormulaNode node, Cell cell) {
        // The amount is converted first, so an error in it is returned before the digits argument
        // is evaluated.
        Object result1 = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(0), cell), context.getSettings().getValueMode());
        // Only CellValue is tested here, and anything else is then cast to Double, so this code
        // relies on toNumber returning one of those two types.
        if (result1 instanceof CellValue) {
            return result1;
        }
        double d1 = ((Double)result1).doubleValue();
        int i = 2;
        // The digits argument is read only when there are exactly two children, and any other
        // count keeps the default of 2.
        if (node.getChildren().size() == 2) {
            Object result2 = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(1), cell), context.getSettings().getValueMode());
            if (result2 instanceof CellValue) {
                return result2;
            }
            // The int cast truncates toward zero, e.g. 2.7 gives 2 digits and -1.5 gives -1.
            i = (int)NumberUtil2.toDouble(result2);
        }
        // Digit counts above 127 give a Value error before any formatting is done.
        if (i > 127) {
            return CellValue.Value;
        }
        boolean flag = false;
        // The sign is recorded and the value made positive, so the pattern always formats a
        // non-negative number and the parentheses alone show that it was negative.
        if (d1 < 0.0D) {
            d1 = Math.abs(d1);
            flag = true;
        }
        // Digit counts from 0 to 127 take this pattern branch, and negative counts take the
        // rounding branch below.
        if (i >= 0) {
            String pattern;
            // Zero digits uses a pattern without a decimal point, so the text has only the grouped
            // integer part.
            if (i == 0) {
                pattern = "#,##0";
            } else {
                // The pattern has one '0' per decimal place, e.g. 3 digits gives "#,##0.000".
                pattern = "#,##0." + StringEscaper.repeat('0', i);
            }
            // The same pattern is used for both signs, so a negative amount differs from its
            // positive counterpart only by the surrounding parentheses.
            String fmt = DoubleFormatter.format(d1, pattern);
            if (flag) {
                return "(" + '$' + fmt + ')';
            } else {
                return '$' + fmt;
            }
        } else {
            // negative digit counts round to tens, hundreds, ...
            double scale = Math.pow(10D, -i);
            // Rounds half up to the scale, e.g. 1234.5 with -2 digits: 12.345 + 0.5 truncates to
            // 12, giving 1200.
            d1 = (int)((d1 / scale) + 0.5D) * scale;
            if (flag) {
                // This branch calls DoubleFormatter.format without a pattern, so the rounded
                // amount is not given the grouped "#,##0" layout used above.
                return "(" + '$' + DoubleFormatter.format(d1) + ')';
            } else {
                return '$' + DoubleFormatter.format(d1);
            }
        }
    }

    /**
     * Gives null when the child evaluates to null or to anything other than an array, so callers
     * can tell "no matrix" apart from an error value.
     */
    private double[][] evalMatrix(FormulaNode node, Cell cell) {
        Object result = evaluate(node, cell);
        if (result == null) {
            return (double[][])null;
        } else if (result instanceof Object[]) {
            return ValueCoercion.toMatrix(result, context.getSettings().getValueMode());
        } else {
            return (double[][])null;
        }
    }

    /**
     * Gives null when the child is null or the coercion does not produce a double[], including
     * when it yields an error value.
     */
    private double[] evalVector(FormulaNode node, Cell cell) {
        Object result = evaluate(node, cell);
        if (result == null) {
            return null;
        } else {
            Object coerced = ValueCoercion.toVector(result, cell, context.getSettings().getValueMode(), true);
            if (coerced instanceof double[]) {
                return (double[])(double[])coerced;
            } else {
                return null;
            }
        }
    }

    /**
     * Evaluates only the first child as a matrix. A non-array result gives null rather than an
     * error, and otherwise the result of PolynomialRegression.computeMatrix is passed through
     * ValueCoercion.toResult.
     */
    private Object evalMatrixResult(FormulaNode node, Cell cell) {
        FormulaNode child = (FormulaNode)node.getChildren().get(0);
        double matrix[][] = evalMatrix(child, cell);
        if (matrix == null) {
            return null;
        } else {
            return ValueCoercion.toResult(PolynomialRegression.computeMatrix(matrix));
        }
    }

    /**
     * Gathers the numbers from all children into one list and then picks a calculation by function
     * key: keys 169 and 216 pass the whole array to StatisticsOps, and key 236 finds the middle
     * value inline.
     */
    private Object evalStatistic(FormulaNode node, Cell cell) {
        // Null children are skipped. The first error reported while collecting numbers stops the
        // evaluation.
        ArrayList values = new ArrayList();
        for (int i = 0; i < node.getChildren().size(); i++) {
            FormulaNode child = (FormulaNode)node.getChildren().get(i);
            Object retVal = evaluate(child, cell);
            if (retVal != null) {
                Object err = ValueCoercion.collectNumbers(values, retVal, cell, context.getSettings().getValueMode());
                // collectNumbers adds numbers to values and returns the problem it met. A non-null
                // result that is not a CellValue is ignored and collection goes on.
                if (err != null && (err instanceof CellValue)) {
                    return err;
                }
            }
        }
        // The array is filled before the list is sorted further down, so the first two branches
        // see the values in argument order.
        double data[] = new double[values.size()];
        for (int i = 0; i < data.length; i++) {
            // Each element is unboxed with a Double cast, so collectNumbers must add only Doubles
            // to the list.
            data[i] = ((Double)values.get(i)).doubleValue();
        }
        switch (functionTable.lookup(node.getFunctionKey())) {
        case 169:
            return StatisticsOps.summarize(data);

        case 216:
            return StatisticsOps.measure(data);

        case 236:
            // Sorts the boxed list in ascending order and takes the middle value. With an even
            // count the two middle values are averaged, e.g. [1, 3, 5, 7] gives (3 + 5) / 2 = 4.
            Collections.sort(values);
            int n = values.size();
            if (n == 0) {
                // An empty list gives a Number error only for this key. Keys 169 and 216 receive
                // an empty array and handle it themselves.
                return CellValue.Number;
            }
            if (n % 2 == 0) {
                double n1 = ((Double)values.get((n / 2) - 1)).doubleValue();
            double n2 = ((Double)values.get(n / 2)).doubleValue();
                return (n1 + n2) / 2D;
            } else {
                // With an odd count the middle element is returned as the stored Double, e.g. [2,
                // 9, 4] sorts to [2, 4, 9] and index 3 / 2 = 1 gives 4.
                return values.get(n / 2);
            }
        }
        // Any function key not handled above gives a Name error.
        return CellValue.Name;
    }

    /**
     * Each argument is evaluated once. A null first argument gives a Value error before the second
     * is evaluated, and a null second argument gives the same error.
     */
    private Object evalDivision(FormulaNode node, Cell cell) {
        Object val1 = evaluate((FormulaNode)node.getChildren().get(0), cell);
        if (val1 == null) {
            return CellValue.Value;
        }
        Object val2 = evaluate((FormulaNode)node.getChildren().get(1), cell);
        if (val2 == null) {
            return CellValue.Value;
        }
        // In the array form both arguments must be arrays of the same shape. A scalar on either
        // side gives NA.
        if (val1 instanceof Object[]) {
            if (val2 instanceof Object[]) {
                Object data1[] = (Object[])(Object[])val1;
                Object data2[] = (Object[])(Object[])val2;
                // ArrayLogic.sameShape decides whether the two arrays can be paired. Arrays of
                // different shape give NA without any values being read.
                if (ArrayLogic.sameShape(data1, data2)) {
                    ArrayList list1 = new ArrayList();
                    ArrayList list2 = new ArrayList();
                    // collectPairs fills list1 from the first array and list2 from the second,
                    // using context. A non-null return stops the method with that value.
                    Object error = ArrayLogic.collectPairs(context, data1, data2, list1, list2);
                    if (error != null) {
                        return error;
                    }
                    // Fewer than two collected pairs give a Div error instead of a fit.
                    if (list1.size() < 2) {
                        return CellValue.Div;
                    } else {
                        // fitLine receives the collected lists in argument order, list1 from the
                        // first argument and list2 from the second.
                        return PolynomialRegression.fitLine(list1, list2);
                    }
                } else {
                    return CellValue.NA;
                }
            } else {
                return CellValue.NA;
            }
        }
        // In the scalar form any conversion error is passed on. Two plain numbers always end in a
        // Div error.
        val1 = ValueCoercion.toNumber(val1, context.getSettings().getValueMode());
        if (val1 instanceof CellValue) {
            return val1;
        }
        // With a scalar first argument, an array second argument gives NA only after the first has
        // converted to a number without error.
        if (val2 instanceof Object[]) {
            return CellValue.NA;
        }
        val2 = ValueCoercion.toNumber(val2, context.getSettings().getValueMode());
        if (val2 instanceof CellValue) {
            return val2;
        } else {
            return CellValue.Div;
        }
    }

    /**
     * Both children are turned into numeric vectors through evalVector, and the second child is
     * not evaluated when the first gives null.
     */
    private Object evalVectorProduct(FormulaNode node, Cell cell) {
        FormulaNode child1 = (FormulaNode)node.getChildren().get(0);
        double vector1[] = evalVector(child1, cell);
        if (vector1 == null) {
            return null;
        }
        FormulaNode child2 = (FormulaNode)node.getChildren().get(1);
        double vector2[] = evalVector(child2, cell);
        if (vector2 == null) {
            return null;
        }
        // Vectors of different lengths give NA. A null vector passes null through unchanged.
        if (vector1.length != vector2.length) {
            return CellValue.NA;
        } else {
            // The Double or error that correlation returns is passed on unchanged, unlike
            // evalSumSquaredProduct, which squares it.
            return PolynomialRegression.correlation(vector1, vector2);
        }
    }

    /**
     * Both children are always evaluated, even when the first is null or an error.
     * ComparisonOps.combine receives the raw values and the whole settings object, not just the
     * value mode.
     */
    private Object evalCompareOne(FormulaNode node, Cell cell) {
        FormulaNode child1 = (FormulaNode)node.getChildren().get(0);
        Object val1 = evaluate(child1, cell);
        FormulaNode child2 = (FormulaNode)node.getChildren().get(1);
        Object val2 = evaluate(child2, cell);
        return ComparisonOps.combine(val1, val2, context.getSettings());
    }

    /**
     * Uses toNumberChecked for every argument and needs at least four children. The fifth and
     * sixth are optional and default to 0.
     */
    private Object evalDistribution(FormulaNode node, Cell cell) {
        int n = node.getChildren().size();
        Object val1 = ValueCoercion.toNumberChecked(evaluate((FormulaNode)node.getChildren().get(0), cell), context.getSettings().getValueMode());
        if (!(val1 instanceof Double)) {
            return val1;
        }
        double d1 = ((Double)val1).doubleValue();
        Object val2 = ValueCoercion.toNumberChecked(evaluate((FormulaNode)node.getChildren().get(1), cell), context.getSettings().getValueMode());
        if (!(val2 instanceof Double)) {
            return val2;
        }
        double d2 = ((Double)val2).doubleValue();
        Object val3 = ValueCoercion.toNumberChecked(evaluate((FormulaNode)node.getChildren().get(2), cell), context.getSettings().getValueMode());
        if (!(val3 instanceof Double)) {
            return val3;
        }
        double d3 = ((Double)val3).doubleValue();
        // The second argument must lie in [1, third]. This is checked before the fourth argument
        // is evaluated, so an error in that argument is not seen when the range check fails.
        if (d2 < 1.0D || d2 > d3) {
            return CellValue.Number;
        }
        Object val4 = ValueCoercion.toNumberChecked(evaluate((FormulaNode)node.getChildren().get(3), cell), context.getSettings().getValueMode());
        if (!(val4 instanceof Double)) {
            return val4;
        }
        double d4 = ((Double)val4).doubleValue();
        double d5 = 0.0D;
        double d6 = 0.0D;
        if (n > 4) {
            Object val5 = ValueCoercion.toNumberChecked(evaluate((FormulaNode)node.getChildren().get(4), cell), context.getSettings().getValueMode());
            if (!(val5 instanceof Double)) {
                return val5;
            }
            d5 = ((Double)val5).doubleValue();
            if (n > 5) {
                Object val6 = ValueCoercion.toNumberChecked(evaluate((FormulaNode)node.getChildren().get(5), cell), context.getSettings().getValueMode());
                if (!(val6 instanceof Double)) {
                    return val6;
                }
                d6 = ((Double)val6).doubleValue();
                // The last argument is treated as true or false, so every nonzero value becomes 1.
                if (d6 != 0.0D) {
                    d6 = 1.0D;
                }
            }
        }
        // Arguments reach periodPayment in child order, with the sixth as 0 or 1, e.g. children
        // 0.05, 1, 12, 1000 give (0.05, 1.0, 12.0, 1000.0, 0.0, 0.0).
        return DistributionFunctions.periodPayment(d1, d2, d3, d4, d5, d6);
    }

    /**
     * Multiplies every numeric argument, including numbers inside a matrix result, and stops early
     * on an error or a zero factor.
     */
    private Object evalProduct(FormulaNode node, Cell cell) {
        // The flag stays true until a number is actually multiplied. When no number is seen the
        // result is 0.0, not the empty product 1.
        boolean flag = true;
        double product = 1.0D;
        for (int j = 0; j < node.getChildren().size(); j++) {
            FormulaNode child = (FormulaNode)node.getChildren().get(j);
            Object result = evaluate(child, cell);
            if (result == null) {
                continue;
            }
            if (result instanceof CellValue) {
                return result;
            }
            // A null child is skipped. An error value as a child is returned at once.
            switch (TypeCodes.codeOf(result.getClass())) {
            // Type codes other than 1, 14, 16 and 18 are ignored, so results of those other types
            // leave both the product and the flag unchanged.
            default:
                break;

            case 1:
                // A code-1 result adds to the product only when ErrorUtil.isMatrix accepts it, and
                // every element of every row is read through ArrayAccess.get.
                if (ErrorUtil.isMatrix(result)) {
                    Object data[] = (Object[])(Object[])result;
                    for (int i1 = 0; i1 < data.length; i1++) {
                        Object row[] = (Object[])(Object[])ArrayAccess.get(data, i1);
                        for (int i2 = 0; i2 < row.length; i2++) {
                            Object cellval = ArrayAccess.get(row, i2);
                            if (cellval != null) {
                                if (cellval instanceof CellValue) {
                                    return cellval;
                                }
                                // Inside a matrix only codes 14 and 16 are multiplied in. Codes
                                // 18, 20, 23, 25 and any others are skipped, so text in a range is
                                // ignored even when it looks numeric.
                                switch (TypeCodes.codeOf(cellval.getClass())) {
                                case 18:
                                case 20:
                                case 23:
                                case 25:
                                default:
                                    break;

                                // A zero factor returns Integer 0 right away. Arguments after it
                                // are not evaluated, so their errors are never reported.
                                case 14: {
                                    double d = ((Double)cellval).doubleValue();
                                    if (d == 0.0D) {
                                        return new Integer(0);
                                    }
                                    product *= d;
                                    if (flag) {
                                        flag = false;
                                    }
                                    break;
                                }

                                case 16: {
                                    // A NumberValue element is converted with CellAddress.toNumber
                                    // under the value mode before the zero test, the same as a
                                    // NumberValue argument.
                                    double d = CellAddress.toNumber((NumberValue)cellval, context.getSettings().getValueMode());
                                    if (d == 0.0D) {
                                        return new Integer(0);
                                    }
                                    product *= d;
                                    if (flag) {
                                        flag = false;
                                    }
                                    break;
                                }
                                }
                            }
                        }

                    }

                }
                break;

            case 14:
                double d = ((Double)result).doubleValue();
                if (d == 0.0D) {
                    // The zero shortcut returns an Integer, while every other exit of this method
                    // returns a Double or a CellValue.
                    return new Integer(0);
                }
                product *= d;
                if (flag) {
                    flag = false;
                }
                break;

            case 16:
                // Reuses the local d declared in the code-14 case. Only the variable is shared: it
                // is always assigned here before it is read.
                d = CellAddress.toNumber((NumberValue)result, context.getSettings().getValueMode());
                if (d == 0.0D) {
                    return new Integer(0);
                }
                product *= d;
                if (flag) {
                    flag = false;
                }
                break;

            case 18:
                int tokens[] = child.getTokens();
                // A text result is multiplied in only when the child's first token is 23. Such
                // text must be numeric, otherwise the result is a Value error. Text that fails to
                // parse is skipped.
                if (tokens[0] != 23) {
                    break;
                }
                String s = (String)result;
                if (!SheetNameUtil.isNumeric(s)) {
                    return CellValue.Value;
                }
                try {
                    // For example, the text "2.5" multiplies the product by 2.5 and clears the
                    // flag, the same as a numeric 2.5 would.
                    double value = DoubleFormatter.parse(s);
                    product *= value;
                    if (flag) {
                        flag = false;
                    }
                }
                catch (Exception exception) {
                    // text that cannot be parsed is skipped
                }
                break;
            }
        }

        // For example, arguments 3 and 4 give 12.0, while arguments that are all null or skipped
        // leave the flag set and give 0.0.
        if (flag) {
            return new Double(0.0D);
        } else {
            return new Double(product);
        }
    }

    /**
     * Squares the correlation, e.g. 0.8 becomes 0.64. Error values and NA for unequal lengths are
     * passed through without squaring.
     */
    private Object evalSumSquaredProduct(FormulaNode node, Cell cell) {
        FormulaNode child1 = (FormulaNode)node.getChildren().get(0);
        double vector1[] = evalVector(child1, cell);
        // Null from either vector is returned as null, not squared and not turned into an error,
        // as in evalVectorProduct.
        if (vector1 == null) {
            return null;
        }
        FormulaNode child2 = (FormulaNode)node.getChildren().get(1);
        double vector2[] = evalVector(child2, cell);
        if (vector2 == null) {
            return null;
        }
        if (vector1.length != vector2.length) {
            return CellValue.NA;
        }
        Object result = PolynomialRegression.correlation(vector1, vector2);
        if (result instanceof CellValue) {
            return result;
        } else {
            double d = ((Double)result).doubleValue();
            return new Double(d * d);
        }
    }

    private Object evalCompareTwo(FormulaNode node, Cell cell) {
        FormulaNode child1 = (FormulaNode)node.getChildren().get(0);
        Object val1 = evaluate(child1, cell);
        FormulaNode child2 = (FormulaNode)node.getChildren().get(1);
        Object val2 = evaluate(child2, cell);
        return ComparisonOps.combineAlternate(val1, val2, context.getSettings());
    }

    /**
     * Ranks the first argument's value among the Double cells of the second argument's 2-D array.
     * It ranks from the top unless a nonzero order argument is given.
     */
    private Object evalRank(FormulaNode node, Cell cell) {
        // Only two or three arguments are accepted. Any other count throws FormulaException with
        // code 5, naming the sheet and the cell.
        if (node.getChildren() == null || node.getChildren().size() != 2 && node.getChildren().size() != 3) {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
        FormulaNode child1 = (FormulaNode)node.getChildren().get(0);
        // The value and the range are both evaluated before any check. An error in either is
        // replaced by the Number or Value code below instead of being passed on.
        Object result1 = evaluate(child1, cell);
        child1 = (FormulaNode)node.getChildren().get(1);
        Object result2 = evaluate(child1, cell);
        // The range must evaluate to a 2-D array, otherwise the result is a Number error. The
        // value being ranked must be a Double, otherwise the result is a Value error.
        if (!(result2 instanceof Object[][])) {
            return CellValue.Number;
        }
        Object data[][] = (Object[][])(Object[][])result2;
        if (!(result1 instanceof Double)) {
            return CellValue.Value;
        }
        // The width of the first row is used for every row, and only Double cells are collected.
        Object columns[] = data[0];
        ArrayList list = new ArrayList();
        for (int ri = 0; ri < data.length; ri++) {
            for (int ci = 0; ci < columns.length; ci++) {
                if (data[ri][ci] instanceof Double) {
                    ListUtil.add(list, data[ri][ci]);
                }
            }

        }

        // Sorting ascending lets both rank directions be read from one index: the ascending rank
        // comes straight from it, and the descending rank from the index just past the ties.
        Collections.sort(list);
        double d = ((Double)result1).doubleValue();
        // The loop stops at the first index of the value in the ascending list. Values that are
        // not found give NA.
        for (int i = 0; i < list.size(); i++) {
            if (((Double)list.get(i)).doubleValue() == d) {
                if (node.getChildren().size() == 3) {
                    Object result = evaluate((FormulaNode)node.getChildren().get(2), cell);
                    // The order argument is evaluated only after the value is found, and it must
                    // already be a Double.
                    if (!(result instanceof Double)) {
                        return CellValue.Value;
                    }
                    double num = NumberUtil2.toDouble(result);
                    // The int cast means any order between -1 and 1 exclusive, such as 0.5, counts
                    // as 0 and gives the rank from the top.
                    if ((int)num == 0) {
                        // Skips past the ties so that the rank counts from the top, e.g. [1, 2, 2,
                        // 5] ranking 2: i moves from 1 to 3 and the rank is 4 - 3 + 1 = 2.
                        for (i++; i < list.size() && ((Double)list.get(i)).doubleValue() == d; i++) { }
                        return new Double(list.size() - i + 1);
                    }
                    // A nonzero order gives the ascending rank: for the same list, 2 ranks 1 + 1 =
                    // 2.
                    return new Double(i + 1);
                }
                // Without an order argument the rank counts from the top with the same tie skip,
                // e.g. [1, 2, 2, 5] ranking 5: i moves from 3 to 4 and the rank is 4 - 4 + 1 = 1.
                for (i++; i < list.size() && ((Double)list.get(i)).doubleValue() == d; i++) { }
                return new Double(list.size() - i + 1);
            }
        }

        return CellValue.NA;
    }

    /**
     * Converts three to six arguments with toNumber and passes them to
     * DistributionFunctions.solveRate. The first three are required, and the fourth, fifth and
     * sixth default to 0, 0 and the starting value below.
     */
    private Object evalProbability(FormulaNode node, Cell cell) {
        int n = node.getChildren().size();
        // Three to six arguments are accepted. Any other count throws FormulaException with code
        // 5.
        if (node.getChildren() == null || n < 3 || n > 6) {
            throw new FormulaException(5, "Invalid formula in " + cell.getParent().getSheet().getName() + ":" + cell.getReference());
        }
        Object val1 = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(0), cell), context.getSettings().getValueMode());
        if (!(val1 instanceof Double)) {
            return val1;
        }
        double d1 = ((Double)val1).doubleValue();
        Object val2 = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(1), cell), context.getSettings().getValueMode());
        if (!(val2 instanceof Double)) {
            return val2;
        }
        double d2 = ((Double)val2).doubleValue();
        double d3 = 0.0D;
        boolean flag = false;
        // When the second value is non-negative, the fourth argument is evaluated before the
        // third. Otherwise it is evaluated after the third. Which error is reported first
        // therefore depends on the sign.
        if (d2 >= 0.0D && n > 3) {
            Object val3 = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(3), cell), context.getSettings().getValueMode());
            if (!(val3 instanceof Double)) {
                return val3;
            }
            d3 = ((Double)val3).doubleValue();
            flag = true;
        }
        Object val4 = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(2), cell), context.getSettings().getValueMode());
        if (!(val4 instanceof Double)) {
            return val4;
        }
        double d4 = ((Double)val4).doubleValue();
        // The flag records that the fourth argument was already read in the earlier branch, so it
        // is never evaluated twice.
        if (n > 3 && !flag) {
            Object val5 = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(3), cell), context.getSettings().getValueMode());
            if (!(val5 instanceof Double)) {
                return val5;
            }
            d3 = ((Double)val5).doubleValue();
        }
        double d5 = 0.0D;
        if (n > 4) {
            Object val6 = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(4), cell), context.getSettings().getValueMode());
            if (!(val6 instanceof Double)) {
                return val6;
            }
            d5 = ((Double)val6).doubleValue();
            // The fifth argument counts only as true or false, so any nonzero value becomes 1,
            // e.g. 3 passes as 1.0.
            if (d5 != 0.0D) {
                d5 = 1.0D;
            }
        }
        // The default starting value is 0.1, and an explicit 0 is replaced by the same value.
        double d6 = 0.10000000000000001D;
        if (n > 5) {
            Object val7 = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(5), cell), context.getSettings().getValueMode());
            if (!(val7 instanceof Double)) {
                return val7;
            }
            d6 = ((Double)val7).doubleValue();
            if (d6 == 0.0D) {
                d6 = 0.10000000000000001D;
            }
        }
        // A zero first argument gives a Number error and a starting value of -1 or less gives a
        // Value error. Both checks happen only after all arguments have been evaluated.
        if (d1 == 0.0D) {
            return CellValue.Number;
        }
        if (d6 <= -1D) {
            return CellValue.Value;
        } else {
            // The third argument's value is passed third and the fourth argument's value fourth,
            // whatever order they were evaluated in.
            return DistributionFunctions.solveRate(d1, d2, d4, d3, d5, d6);
        }
    }

    private Object evalLinearRegression(FormulaNode node, Cell cell) {
        // Child 1 is flattened row by row into a single list. Child 0 becomes the matrix of
        // columns. A non-array child 1 gives null.
        Object val1 = evaluate((FormulaNode)node.getChildren().get(1), cell);
        if (val1 == null) {
            return null;
        }
        if (val1 instanceof Object[]) {
            double range1[][] = ValueCoercion.toMatrix(val1, context.getSettings().getValueMode());
            int rows = range1.length;
            // The column count is taken from the first row, and every row is flattened using that
            // width.
            int cols = range1[0].length;
            double independent[] = new double[rows * cols];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Row-major index, e.g. with 3 columns, cell [1][2] lands at 1 * 3 + 2 = 5.
                    independent[i * cols + j] = range1[i][j];
                }

            }

            // Child 0 is converted with no null or error check, and its first-row width sets the
            // width of every row of the result.
            double range2[][] = ValueCoercion.toMatrix(evaluate((FormulaNode)node.getChildren().get(0), cell), context.getSettings().getValueMode());
            // fit takes the flattened child-1 values and the child-0 matrix. Row 0 of its result
            // supplies the coefficients and the intercept, and coeff[2][1] supplies the standard
            // error.
            Object coeff[][] = PolynomialRegression.fit(independent, range2);
            // The result is a 7-row block with one slot per column of child 0. Label rows and
            // value rows alternate: title, coefficient labels, coefficients, "Intercept",
            // intercept, "Std Error", standard error.
            Object result[][] = new Object[7][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new Object[range2[0].length];
                switch (i) {
                // Label rows 0, 3 and 5 and the single-value rows 4 and 6 fill only slot 0. Their
                // other slots stay null.
                case 0:
                    result[0][0] = "Regressn Array ... 7 Rows x " + IntConverter.format(range2[0].length) + " Columns";
                    break;

                case 1:
                    for (int j = 0; j < range2[0].length; j++) {
                        result[1][j] = "X(" + IntConverter.format(j + 1) + ") Coefficient";
                    }

                    break;

                case 2:
                    for (int j = 0; j < range2[0].length; j++) {
                        // The coefficients are written in reverse order. With 2 columns, row 2
                        // holds coeff[0][1] and then coeff[0][0], and the intercept is
                        // coeff[0][2].
                        result[2][j] = coeff[0][range2[0].length - j - 1];
                    }

                    break;

                case 3:
                    result[3][0] = "Intercept";
                    break;

                case 4:
                    // The intercept sits just past the last coefficient, at the index equal to the
                    // column count, e.g. coeff[0][3] for 3 columns.
                    result[4][0] = coeff[0][range2[0].length];
                    break;

                case 5:
                    result[5][0] = "Std Error";
                    break;

                case 6:
                    result[6][0] = coeff[2][1];
                    break;
                }
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Fits the natural logs of the first argument's values against the second argument, or against
     * 1 to n when it is missing, and then exponentiates row 0 of the fit.
     */
    private Object evalExponentialFit(FormulaNode node, Cell cell) {
        Object val1 = evaluate((FormulaNode)node.getChildren().get(0), cell);
        if (val1 == null) {
            return null;
        }
        if (val1 instanceof Object[]) {
            double range1[][] = ValueCoercion.toMatrix(val1, context.getSettings().getValueMode());
            int rows = range1.length;
            int cols = range1[0].length;
            double independent[] = new double[rows * cols];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    independent[i * cols + j] = range1[i][j];
                }

            }

            // Every value must be positive before its log is taken, otherwise the result is a
            // Number error. The fit is then linear in ln(y).
            for (int i = 0; i < independent.length; i++) {
                if (independent[i] <= 0.0D) {
                    return CellValue.Number;
                }
                independent[i] = Math.log(independent[i]);
            }

            // The second argument is evaluated only after every value has passed the positive
            // check, so a Number error from a value of zero or less hides any error in it.
            double range2[][] = node.getChildren().size() > 1 ? ValueCoercion.toMatrix(evaluate((FormulaNode)node.getChildren().get(1), cell), context.getSettings().getValueMode()) : null;
            // When the second argument is missing or empty, the x values default to a column 1, 2,
            // ..., n. A single row of length n is transposed into a column.
            if (range2 == null || range2.length == 0) {
                range2 = new double[independent.length][];
                for (int i = 0; i < independent.length; i++) {
                    range2[i] = new double[1];
                    // For example, 4 values give the x column 1, 2, 3, 4 as a 4-by-1 matrix.
                    range2[i][0] = i + 1;
                }

            } else if (range2.length == 1 && range2[0].length == independent.length) {
                // Only a single row whose length matches the number of values is transposed. Any
                // other shape goes to fit unchanged.
                range2 = PolynomialRegression.transpose(range2);
            }
            Object coeff[][] = PolynomialRegression.fit(independent, range2);
            // Exponentiating turns the fitted log coefficients back into multiplicative factors,
            // e.g. a fitted 0.693 becomes about 2.0.
            for (int i = 0; i < coeff[0].length; i++) {
                // Only row 0 is exponentiated. The other rows keep the log-scale values that fit
                // returned.
                coeff[0][i] = new Double(Math.exp(((Double)coeff[0][i]).doubleValue()));
            }

            // Rows 2, 3 and 4 are changed only where they have more than two columns, and columns
            // 0 and 1 keep their fitted values.
            for (int i = 2; i < 5; i++) {
                Object arr[] = coeff[i];
                for (int j = 2; j < arr.length; j++) {
                    // From column 2 on, rows 2 to 4 hold the text "#N/A", not an error value.
                    arr[j] = "#N/A";
                }

            }

            // The whole coeff array from fit is returned, not a labelled block as in
            // evalLinearRegression.
            return coeff;
        } else {
            return null;
        }
    }

    /**
     * Needs at least three children. Both ranges are coerced with the same toVector call used by
     * evalVector, and the second range is evaluated only after the first has coerced without
     * error.
     */
    private Object evalStatsPair(FormulaNode node, Cell cell) {
        Object val1 = evaluate((FormulaNode)node.getChildren().get(0), cell);
        if (val1 == null) {
            return null;
        }
        // Both ranges must coerce to numeric vectors. Their errors are passed on, and a null
        // argument gives null.
        Object result = ValueCoercion.toVector(val1, cell, context.getSettings().getValueMode(), true);
        if (result instanceof CellValue) {
            return result;
        }
        double list1[] = (double[])(double[])result;
        Object val2 = evaluate((FormulaNode)node.getChildren().get(1), cell);
        if (val2 == null) {
            return null;
        }
        result = ValueCoercion.toVector(val2, cell, context.getSettings().getValueMode(), true);
        if (result instanceof CellValue) {
            return result;
        }
        double list2[] = (double[])(double[])result;
        result = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(2), cell), context.getSettings().getValueMode());
        if (result instanceof CellValue) {
            return result;
        }
        // The third argument is passed as a double without truncation, unlike the type and tails
        // values in evalCorrelationType.
        double sampleType = ((Double)result).doubleValue();
        // A fourth argument is forwarded only when present, so two different overloads are used.
        if (node.getChildren().size() > 3) {
            result = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(3), cell), context.getSettings().getValueMode());
            if (result instanceof CellValue) {
                return result;
            }
            double meanOptional = ((Double)result).doubleValue();
            return CorrelationOps.estimate(list1, list2, sampleType, meanOptional);
        } else {
            return CorrelationOps.estimate(list1, list2, sampleType);
        }
    }

    /**
     * The raw first-child result, including null or an error value, is passed to
     * ValueFunction.apply without any check.
     */
    private Object evalSingleArg(FormulaNode node, Cell cell) {
        Object result = evaluate((FormulaNode)node.getChildren().get(0), cell);
        return ValueFunction.apply(result);
    }

    /**
     * Null gives a Value error, error values pass through, and any other result is turned into
     * text by ObjectConverter.toText.
     */
    private Object evalFirstCharCode(FormulaNode node, Cell cell) {
        Object result = evaluate((FormulaNode)node.getChildren().get(0), cell);
        if (result == null) {
            return CellValue.Value;
        }
        if (result instanceof CellValue) {
            return result;
        } else {
            String str = ObjectConverter.toText(result);
            // Empty text gives a Value error. Otherwise the result is the UTF-16 code of the first
            // char, e.g. "A" gives 65.0.
            if (str.length() == 0) {
                return CellValue.Value;
            } else {
                // Only the first char is read, so text that begins with a surrogate pair gives the
                // code of the high surrogate alone.
                return new Double(str.charAt(0));
            }
        }
    }

    /**
     * As in evalSingleArg, the raw first-child result goes to ConversionFunction.apply without any
     * null or error check.
     */
    private Object evalSingleArgConvert(FormulaNode node, Cell cell) {
        Object result = evaluate((FormulaNode)node.getChildren().get(0), cell);
        return ConversionFunction.apply(result);
    }

    /**
     * Reads the two ranges the same way evalStatsPair does, then reads type and tails as truncated
     * ints before calling TTestOps.test.
     */
    private Object evalCorrelationType(FormulaNode node, Cell cell) {
        Object val1 = evaluate((FormulaNode)node.getChildren().get(0), cell);
        if (val1 == null) {
            return null;
        }
        Object result = ValueCoercion.toVector(val1, cell, context.getSettings().getValueMode(), true);
        if (result instanceof CellValue) {
            return result;
        }
        double list1[] = (double[])(double[])result;
        Object val2 = evaluate((FormulaNode)node.getChildren().get(1), cell);
        if (val2 == null) {
            return null;
        }
        result = ValueCoercion.toVector(val2, cell, context.getSettings().getValueMode(), true);
        if (result instanceof CellValue) {
            return result;
        }
        double list2[] = (double[])(double[])result;
        result = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(2), cell), context.getSettings().getValueMode());
        if (result instanceof CellValue) {
            return result;
        }
        // Type and tails are truncated to int, e.g. 2.9 counts as 2. Type must be 1 or 2 and is
        // checked before tails is evaluated. Tails must be 1 to 3.
        int type = (int)NumberUtil2.toDouble(result);
        if (type != 1 && type != 2) {
            return CellValue.Number;
        }
        // Tails is evaluated only after type has passed, so an invalid type hides any error in the
        // fourth argument.
        result = ValueCoercion.toNumber(evaluate((FormulaNode)node.getChildren().get(3), cell), context.getSettings().getValueMode());
        if (result instanceof CellValue) {
            return result;
        }
        int tails = (int)NumberUtil2.toDouble(result);
        switch (tails) {
        case 1:
        case 2:
        case 3:
            return TTestOps.test(list1, list2, type, tails);

        default:
            return CellValue.Number;
        }
    }

    /**
     * Converts the first n children to matrices and then dispatches on the function key, so n must
     * not be larger than the number of children.
     */
    private Object evalMatrixArgs(FormulaNode node, Cell cell, int n) {
        Object args[] = new Object[n];
        for (int i = 0; i < n; i++) {
            FormulaNode child = (FormulaNode)node.getChildren().get(i);
            Object arg = evaluate(child, cell);
            // Each child is converted to a matrix, and the first error stops the loop. A null
            // conversion is stored as null.
            if ((arg = ValueCoercion.toMatrixOrError(arg, context.getSettings().getValueMode())) != null && (arg instanceof CellValue)) {
                return arg;
            }
            args[i] = arg;
        }

        // args[0] is null when the first conversion gave null. Key 227 returns null in that case.
        double matrix1[][] = (double[][])(double[][])args[0];
        double matrix2[][] = (double[][])null;
        if (n > 1) {
            // When n is 1, matrix2 stays null.
            matrix2 = (double[][])(double[][])args[1];
        }
        switch (functionTable.lookup(node.getFunctionKey())) {
        case 227:
            if (matrix1 == null) {
                return null;
            }
            // The determinant requires a square matrix. A null first argument gives null.
            if (matrix1.length != matrix1[0].length) {
                return CellValue.Value;
            }
            // The determinant is returned directly, while the inverse and the product below are
            // wrapped by ValueCoercion.toResult.
            return PolynomialRegression.determinant(matrix1);

        case 231:
            // The result of PolynomialRegression.invert goes through ValueCoercion.toResult, the
            // same as the multiply result.
            return ValueCoercion.toResult(PolynomialRegression.invert(matrix1));

        case 108:
            // CorrelationOps.combine receives both matrices as converted, and either may be null.
            return CorrelationOps.combine(matrix1, matrix2);

        case 232:
            // The inner dimensions must match: the column count of the first matrix must equal the
            // row count of the second, e.g. 2x3 times 3x4 gives 2x4.
            if (matrix1[0].length != matrix2.length) {
                return CellValue.Value;
            }
            return ValueCoercion.toResult(PolynomialRegression.multiply(matrix1, matrix2));
        }
        // Function keys not handled here give null.
        return null;
    }
}
