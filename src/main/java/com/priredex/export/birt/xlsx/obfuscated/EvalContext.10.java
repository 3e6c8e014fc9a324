/*
 * Evaluates a set of spreadsheet functions over a parsed formula tree. Each handler takes a
 * function node and the cell being computed, and evaluates the argument nodes through the shared
 * evaluate method. It then turns those results into a number, text, an array or a CellValue error.
 * Numeric coercion always uses the conversion options from the workbook context's settings, and
 * most handlers return the first error value they meet in place of a result. The counting handlers
 * and the reference handlers read the first byte of an argument's token array: the counting
 * handlers use it to decide how a number is counted, and the reference handlers use it to find
 * which cell a reference names. The cell-info handler turns such tokens into book, sheet, row and
 * column through resolveReferenceArea. A wrong argument count throws FormulaException with code 5
 * and the sheet name and cell address, instead of returning an error value.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the state that the function handlers below share. Every handler is private and evaluates
 * its arguments through evaluate, passing down the same cell it was given, so the evaluating cell
 * stays the same throughout one handler call.
 */
class EvalContext
{
    /**
     * Shared workbook context. Every coercion here reads its conversion options from this
     * context's settings. The cell-info handler also reads the workbook, its extern-sheet table
     * and the file path from it.
     */
    WorkbookContext context;
    int rowIndex;
    private boolean evaluating = false;
    private HashMap valueCache;
    private ArrayList pendingArgs;

    /**
     * Reads arguments 0 to 2 by position, so the node must carry at least three, and any extra
     * arguments are ignored. The range checks run on the coerced values before the next argument
     * is evaluated.
     */
    private Object evaluateDistributionThreeArg(final FormulaNode fn, final Cell t) {
        // The first argument is checked and returned as an error before the second is evaluated.
        // Each argument is evaluated only when every earlier one is a valid number.
        final Object x = ValueConverter.coerceNumber(this.evaluate((FormulaNode) fn.getArguments().get(0), t), this.context.getSettings().getConversionOptions());
        if (x instanceof Double) {
            final double doubleValue = (double)x;
            // A negative first argument gives a number error, and a second argument of zero or
            // below does too.
            if (doubleValue < 0.0) {
                return CellValue.Number;
            }
            // The second argument is evaluated only after the first has passed both the Double
            // check and the non-negative check.
            final Object n = ValueConverter.coerceNumber(this.evaluate((FormulaNode) fn.getArguments().get(1), t), this.context.getSettings().getConversionOptions());
            if (n instanceof Double) {
                final double doubleValue2 = (double)n;
                if (doubleValue2 <= 0.0) {
                    return CellValue.Number;
                }
                final Object o = ValueConverter.coerceNumber(this.evaluate((FormulaNode) fn.getArguments().get(2), t), this.context.getSettings().getConversionOptions());
                if (o instanceof Double) {
                    final boolean b = (double)o != 0.0;
                    // The first argument is truncated to int here. The third argument becomes a
                    // flag, where any nonzero value means true.
                    return ComparisonOps.distribution((int)doubleValue, doubleValue2, b);
                }
                // When coercion leaves something other than a Double, such as an error value or
                // text it could not convert, that object is handed back unchanged. The
                // distribution is then never computed.
                return o;
            }
            return n;
        }
        return x;
    }

    /**
     * Reads arguments 0 to 3 in the same short-circuit order as the three-argument handler. Each
     * later argument is evaluated only after every earlier one has coerced to a Double. The fourth
     * becomes a flag that is true for any nonzero value before all four go to
     * BetaMath.distribution.
     */
    private Object evaluateDistributionFourArg(final FormulaNode fn, final Cell t) {
        final Object x = ValueConverter.coerceNumber(this.evaluate((FormulaNode) fn.getArguments().get(0), t), this.context.getSettings().getConversionOptions());
        if (x instanceof Double) {
            final double doubleValue = (double)x;
            final Object n = ValueConverter.coerceNumber(this.evaluate((FormulaNode) fn.getArguments().get(1), t), this.context.getSettings().getConversionOptions());
            if (n instanceof Double) {
                final double doubleValue2 = (double)n;
                final Object n2 = ValueConverter.coerceNumber(this.evaluate((FormulaNode) fn.getArguments().get(2), t), this.context.getSettings().getConversionOptions());
                if (n2 instanceof Double) {
                    final double doubleValue3 = (double)n2;
                    // Only the third argument is range-checked, and a negative value gives a
                    // number error. The first two may be any double.
                    if (doubleValue3 < 0.0) {
                        return CellValue.Number;
                    }
                    final Object n3 = ValueConverter.coerceNumber(this.evaluate((FormulaNode) fn.getArguments().get(3), t), this.context.getSettings().getConversionOptions());
                    if (n3 instanceof Double) {
                        final boolean b = (double)n3 != 0.0;
                        // Worked example: a fourth argument of 0.5 makes the flag true, and 0
                        // makes it false. The third value reaches this call only when it is zero
                        // or above.
                        return BetaMath.distribution(doubleValue, doubleValue2, doubleValue3, b);
                    }
                    return n3;
                }
                return n2;
            }
            return n;
        }
        return x;
    }

    /**
     * Evaluates argument 0 alone and coerces it. Only a Double reaches BetaMath.transform, and any
     * other coerced result, an error value included, is returned as it is.
     */
    private Object evaluateUnaryMathOne(final FormulaNode fn, final Cell t) {
        final Object x = ValueConverter.coerceNumber(this.evaluate((FormulaNode) fn.getArguments().get(0), t), this.context.getSettings().getConversionOptions());
        if (x instanceof Double) {
            return BetaMath.transform((double)x);
        }
        return x;
    }

    /**
     * Follows the same single-argument pattern as the handler above but calls BetaMath.compute.
     * The two handlers differ only in which BetaMath method gets the Double.
     */
    private Object evaluateUnaryMathTwo(final FormulaNode fn, final Cell t) {
        final Object x = ValueConverter.coerceNumber(this.evaluate((FormulaNode) fn.getArguments().get(0), t), this.context.getSettings().getConversionOptions());
        if (x instanceof Double) {
            return BetaMath.compute((double)x);
        }
        return x;
    }

    /**
     * Discounts every argument after the first by the rate in argument 0 and returns the sum as a
     * double. Unlike the distribution handlers, the rate goes through toNumber, and any CellValue
     * it yields ends the call. The first counted value is divided by 1 + rate, the next by (1 +
     * rate) squared, and so on.
     */
    private Object evaluateNpv(final FormulaNode fn, final Cell t) {
        // Running sum of the discounted values. It stays 0.0 when no later argument is counted, so
        // a node that carries only the rate returns 0.0.
        double n = 0.0;
        final Object e = ValueConverter.toNumber(this.evaluate((FormulaNode) fn.getArguments().get(0), t), this.context.getSettings().getConversionOptions());
        if (e instanceof CellValue) {
            return e;
        }
        final double n2 = (double)e;
        // A rate at or below -1 makes the base 1 + rate zero or negative, and Math.pow of that
        // yields infinities or NaN, so this returns a division error first.
        if (n2 + 1.0 < Double.MIN_VALUE) {
            return CellValue.Div;
        }
        // The period exponent i starts at 1 and grows only when a value is actually discounted.
        // Skipped blanks, non-numeric array items and unknown types therefore do not use up a
        // period.
        int i = 1;
    argumentLoop:
        for (int j = 1; j < fn.getArguments().size(); ++j) {
            // Arguments are evaluated one at a time in order, and a null result is skipped without
            // using up a period.
            final Object evaluate = this.evaluate((FormulaNode) fn.getArguments().get(j), t);
            if (evaluate != null) {
                if (evaluate instanceof CellValue) {
                    // The first error value among the flows ends the loop. It is returned instead
                    // of the partial sum built so far.
                    return evaluate;
                }
                // Top-level booleans and numeric text are discounted, while inside an array only
                // numbers and cell references count.
                switch (TypeCodes.typeCodeOf(evaluate.getClass())) {
                    case 1: {
                        // A one-dimensional array falls through, is skipped, and adds nothing to
                        // the sum.
                        if (!ArrayCheck.isTwoDimensional(evaluate)) {
                            break;
                        }
                        // The outer array is walked row by row. A CellValue anywhere inside
                        // returns at once, even when earlier items have already been added to the
                        // sum.
                        final Object[] array = (Object[])evaluate;
                        for (int k = 0; k < array.length; ++k) {
                            final Object[] array2 = (Object[])ArrayAccess.get(array, k);
                            int l = 0;
                            while (l < array2.length) {
                                final Object a = ArrayAccess.get(array2, l);
                                if (a != null) {
                                    if (a instanceof CellValue) {
                                        return a;
                                    }
                                    switch (TypeCodes.typeCodeOf(a.getClass())) {
                                        case 14: {
                                            // Worked example: rate 0.1 and flows 110 then 121 give
                                            // 110/1.1 + 121/1.21 = 100 + 100 = 200.
                                            n += (double)a / Math.pow(1.0 + n2, i);
                                            ++i;
                                            break;
                                        }
                                        case 16: {
                                            // A reference item is turned into a number through
                                            // CellAddress.toNumber with the shared conversion
                                            // options. It is then discounted at the current
                                            // exponent like a plain number.
                                            n += CellAddress.toNumber((CellRef)a, this.context.getSettings().getConversionOptions()) / Math.pow(1.0 + n2, i);
                                            ++i;
                                            break;
                                        }
                                    }
                                }
                                ++l;
                                continue;
                            }
                        }
                        // Once the inner rows are done, control goes straight on to the next
                        // argument, so no outer case runs for this array.
                        continue argumentLoop;
                    }
                    case 3: {
                        // Worked example: with rate 0, TRUE adds 1 / 1 = 1 and FALSE adds 0.
                        // Either value still moves the exponent on, so the next flow is discounted
                        // one period further.
                        n += ((boolean)evaluate ? 1.0 : 0.0) / Math.pow(1.0 + n2, i);
                        ++i;
                        continue;
                    }
                    case 14: {
                        n += (double)evaluate / Math.pow(1.0 + n2, i);
                        ++i;
                        continue;
                    }
                    case 16: {
                        // A top-level reference is resolved to its number the same way as a
                        // reference inside an array.
                        n += CellAddress.toNumber((CellRef)evaluate, this.context.getSettings().getConversionOptions()) / Math.pow(1.0 + n2, i);
                        ++i;
                        continue;
                    }
                    case 18: {
                        // Text that does not look numeric gives a value error at once, and so does
                        // text that fails to parse.
                        if (!StringChecks.isNumeric((String)evaluate)) {
                            return CellValue.Value;
                        }
                        try {
                            // A numeric-looking string is parsed and discounted like a number. The
                            // exponent advances only when parsing succeeds, because the increment
                            // comes after the parse.
                            n += DoubleFormatter.parse((String)evaluate) / Math.pow(1.0 + n2, i);
                            ++i;
                            continue;
                        }
                        catch (Exception ex) {
                            return CellValue.Value;
                        }
                    }
                }
            }
        }
        // The sum is returned boxed. Types that match no case, one-dimensional arrays included,
        // have added nothing to it.
        return n;
    }

    /**
     * Collects up to five numeric arguments by position into a fixed array and passes all five to
     * DistributionFunctions.calculate. Text of any kind is a value error here, with no attempt at
     * numeric conversion. An error value is returned at the first argument that yields one, so
     * later arguments are never evaluated.
     */
    private Object evaluateFiveArgFunctionOne(final FormulaNode formulaNode, final Cell cell) {
        // Missing trailing arguments keep their default of 0.0. An argument that evaluates to null
        // also stays 0.0, as does a non-number, non-text value.
        final double[] array = new double[5];
        // Only arguments 0 to 4 fit in the array. A sixth argument would index past its end and
        // throw.
        for (int i = 0; i < formulaNode.getArguments().size(); ++i) {
            final Object evaluate = this.evaluate((FormulaNode) formulaNode.getArguments().get(i), cell);
            if (evaluate != null) {
                if (evaluate instanceof CellValue) {
                    return evaluate;
                }
                switch (TypeCodes.typeCodeOf(evaluate.getClass())) {
                    case 14: {
                        // Argument i fills slot i, so the position of each argument in the call
                        // fixes which parameter of the calculation it becomes.
                        array[i] = (double)evaluate;
                        continue;
                    }
                    case 18: {
                        return CellValue.Value;
                    }
                }
            }
        }
        // Worked example: a call with three numeric arguments 1, 2 and 3 passes 1, 2, 3, 0.0 and
        // 0.0.
        return DistributionFunctions.calculate(array[0], array[1], array[2], array[3], array[4]);
    }

    /**
     * Collects arguments by the same rules as the first five-argument handler: numbers fill their
     * slot, text is a value error and the first error value ends the call. It then checks one pair
     * of inputs before calling calculateGuarded.
     */
    private Object evaluateFiveArgFunctionTwo(final FormulaNode formulaNode, final Cell cell) {
        final double[] array = new double[5];
        for (int i = 0; i < formulaNode.getArguments().size(); ++i) {
            final Object evaluate = this.evaluate((FormulaNode) formulaNode.getArguments().get(i), cell);
            if (evaluate != null) {
                if (evaluate instanceof CellValue) {
                    return evaluate;
                }
                switch (TypeCodes.typeCodeOf(evaluate.getClass())) {
                    case 14: {
                        array[i] = (double)evaluate;
                        continue;
                    }
                    case 18: {
                        return CellValue.Value;
                    }
                }
            }
        }
        // When the first two inputs are both zero this returns a division error, and it does so
        // before the guarded calculation runs.
        if (array[0] == 0.0 && array[1] == 0.0) {
            return CellValue.Div;
        }
        // Worked example: first inputs of 0 and 5 pass the check, because the pair is rejected
        // only when both are zero.
        return DistributionFunctions.calculateGuarded(array[0], array[1], array[2], array[3], array[4]);
    }

    /**
     * Uses the same collection rules as the other five-argument handlers, with no extra check
     * before calculateAlternate. Unfilled slots reach it as 0.0.
     */
    private Object evaluateFiveArgFunctionThree(final FormulaNode formulaNode, final Cell cell) {
        final double[] array = new double[5];
        for (int i = 0; i < formulaNode.getArguments().size(); ++i) {
            final Object evaluate = this.evaluate((FormulaNode) formulaNode.getArguments().get(i), cell);
            if (evaluate != null) {
                if (evaluate instanceof CellValue) {
                    return evaluate;
                }
                switch (TypeCodes.typeCodeOf(evaluate.getClass())) {
                    case 14: {
                        array[i] = (double)evaluate;
                        continue;
                    }
                    case 18: {
                        return CellValue.Value;
                    }
                }
            }
        }
        return DistributionFunctions.calculateAlternate(array[0], array[1], array[2], array[3], array[4]);
    }

    /**
     * Counts argument results into a double, with one rule per type. Booleans and references count
     * one each, a number's effect depends on its argument's first token, numeric-looking text
     * counts one, and arrays add ArrayLogic.countNumeric. Null results add nothing. The loop has
     * no early return, so every argument is visited even after an error value.
     */
    private Object evaluateCountA(final FormulaNode formulaNode, final Cell cell) {
        // Zero arguments, or more than 255, throw a formula exception instead of returning an
        // error value.
        if (formulaNode.getArguments() == null || formulaNode.getArguments().size() == 0 || formulaNode.getArguments().size() > 255) {
            throw new FormulaException(5, "Invalid formula in " + cell.getOwner().getSheet().getName() + ":" + cell.getAddress());
        }
        double n = 0.0;
        for (int i = 0; i < formulaNode.getArguments().size(); ++i) {
            // The node is kept alongside its result because the number case inspects the node's
            // tokens, not only the evaluated value.
            final FormulaNode formulaNode2 = (FormulaNode) formulaNode.getArguments().get(i);
            final Object evaluate = this.evaluate(formulaNode2, cell);
            if (evaluate != null) {
                switch (TypeCodes.typeCodeOf(evaluate.getClass())) {
                    case 3:
                    case 16: {
                        ++n;
                        continue;
                    }
                    case 14: {
                        // A numeric result with no tokens counts as a single value.
                        if (formulaNode2.getTokens() == null || formulaNode2.getTokens().length <= 0) {
                            ++n;
                            continue;
                        }
                        // When the first token is one of these codes, the number is added to the
                        // count rather than counted as one. The result is taken to be a count
                        // already, and an evaluated reference returns its count.
                        switch (formulaNode2.getTokens()[0]) {
                            // Worked example: suppose the count is 2 and an argument whose first
                            // token is in this group evaluates to 3. The count becomes 5. A number
                            // whose first token is outside the group would make it 3.
                            case 23:
                            case 35:
                            case 36:
                            case 37:
                            case 45:
                            case 59:
                            case 67:
                            case 68:
                            case 69:
                            case 77:
                            case 91:
                            case 99:
                            case 100:
                            case 101:
                            case 109:
                            case 123: {
                                n += (double)evaluate;
                                continue;
                            }
                            // Code 24 is handled the same way as the group above: its evaluated
                            // number is added rather than counted once.
                            case 24: {
                                n += (double)evaluate;
                                continue;
                            }
                            default: {
                                ++n;
                                continue;
                            }
                        }
                    }
                    // Text counts here only when it looks numeric, and error values are never
                    // counted.
                    case 18: {
                        if (StringChecks.isNumeric((String)evaluate)) {
                            ++n;
                            continue;
                        }
                        continue;
                    }
                    default: {
                        // An array adds its numeric-item count, error values add nothing, and any
                        // other non-null object counts as one.
                        if (evaluate instanceof Object[]) {
                            // The array result is not walked here. ArrayLogic.countNumeric decides
                            // what inside it is numeric.
                            n += ArrayLogic.countNumeric(evaluate);
                            continue;
                        }
                        if (evaluate instanceof CellValue) {
                            continue;
                        }
                        ++n;
                        continue;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Has the same argument limits, exception and token-driven rule for numbers as the handler
     * above, but its type rules differ. A change to one counting handler therefore does not carry
     * over to the other. Like the first, it never returns early and visits every argument.
     */
    private Object evaluateCount(final FormulaNode formulaNode, final Cell cell) {
        if (formulaNode.getArguments() == null || formulaNode.getArguments().size() == 0 || formulaNode.getArguments().size() > 255) {
            throw new FormulaException(5, "Invalid formula in " + cell.getOwner().getSheet().getName() + ":" + cell.getAddress());
        }
        double n = 0.0;
        for (int i = 0; i < formulaNode.getArguments().size(); ++i) {
            final FormulaNode formulaNode2 = (FormulaNode) formulaNode.getArguments().get(i);
            final Object evaluate = this.evaluate(formulaNode2, cell);
            if (evaluate != null) {
                switch (TypeCodes.typeCodeOf(evaluate.getClass())) {
                    case 14: {
                        if (formulaNode2.getTokens() == null || formulaNode2.getTokens().length <= 0) {
                            ++n;
                            continue;
                        }
                        // This works as in the counting function above, though it uses a wider set
                        // of token codes whose numeric results are summed instead of counted once.
                        switch (formulaNode2.getTokens()[0]) {
                            // Code 24 adds the evaluated number, in the same way as the grouped
                            // codes below.
                            case 24: {
                                n += (double)evaluate;
                                continue;
                            }
                            case 35:
                            case 36:
                            case 37:
                            case 44:
                            case 45:
                            case 58:
                            case 59:
                            case 67:
                            case 68:
                            case 69:
                            case 76:
                            case 77:
                            case 90:
                            case 91:
                            case 99:
                            case 100:
                            case 101:
                            case 108:
                            case 109:
                            case 122:
                            case 123: {
                                n += (double)evaluate;
                                continue;
                            }
                            default: {
                                ++n;
                                continue;
                            }
                        }
                    }
                    // Unlike the function above, every text value counts here, numeric or not.
                    case 16:
                    case 18: {
                        ++n;
                        continue;
                    }
                    // Booleans count one each, whether TRUE or FALSE.
                    case 3: {
                        ++n;
                        continue;
                    }
                    // Arrays add their non-empty item count, and any other unmatched type, errors
                    // included, adds nothing.
                    default: {
                        if (evaluate instanceof Object[]) {
                            // ArrayLogic.countNonEmpty decides which items count. The other
                            // counting handler uses a numeric-only count for arrays instead.
                            n += ArrayLogic.countNonEmpty(evaluate);
                            continue;
                        }
                        continue;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Evaluates only argument 0 and returns a double count of blank values rather than a boolean.
     * A scalar gives 0.0 or 1.0, and an array gives whatever ArrayLogic.countBlank finds, for
     * example 2.0 when two of its items are blank.
     */
    private Object evaluateIsBlank2(final FormulaNode formulaNode, final Cell cell) {
        final Object evaluate = this.evaluate((FormulaNode)formulaNode.getArguments().get(0), cell);
        if (evaluate != null) {
            if (evaluate instanceof Object[]) {
                return (double) ArrayLogic.countBlank(evaluate);
            }
            // A null argument counts as one blank, and so does an empty string. Arrays return how
            // many of their items are blank, and anything else returns 0.
            return (evaluate instanceof String) ? ((((String) evaluate).length() == 0) ? 1.0 : 0.0) : 0.0;
        } else {
            return 1.0;
        }
    }

    /**
     * Joins argument results from left to right into one string. Numbers and other unmatched types
     * go through ObjectConverter.asString, so their text form follows that converter's formatting.
     */
    private Object evaluateConcatenate(final FormulaNode formulaNode, final Cell cell) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < formulaNode.getArguments().size(); ++i) {
            final Object evaluate = this.evaluate((FormulaNode) formulaNode.getArguments().get(i), cell);
            // Null arguments add nothing, while the first error value met is returned in place of
            // the joined text.
            if (evaluate != null) {
                if (evaluate instanceof CellValue) {
                    return evaluate;
                }
                switch (TypeCodes.typeCodeOf(evaluate.getClass())) {
                    case 16: {
                        // References are resolved to their number before they are appended.
                        sb.append(CellAddress.toNumber((CellRef)evaluate, this.context.getSettings().getConversionOptions()));
                        continue;
                    }
                    case 3: {
                        // Booleans are written in upper case, as TRUE or FALSE, not in the
                        // lower-case form that Java gives by default.
                        if ((boolean)evaluate) {
                            sb.append("TRUE");
                            continue;
                        }
                        sb.append("FALSE");
                        continue;
                    }
                    case 18: {
                        sb.append(ObjectConverter.asString(evaluate));
                        continue;
                    }
                    default: {
                        sb.append(ObjectConverter.asString(evaluate));
                        continue;
                    }
                }
            }
        }
        // With no arguments, or only null ones, the builder holds no characters and the result is
        // an empty string.
        return ObjectConverter.asString(sb);
    }

    /**
     * Starts from the parent, so the node's own name is never checked. A node with no parent
     * returns false without any lookup.
     */
    private boolean isNestedInArray(final FormulaNode formulaNode) {
        boolean b = false;
        FormulaNode formulaNode2;
        // This walks up through the parents and stops at the first ancestor whose name looks up to
        // 54, so the result is true if any ancestor matches.
        for (formulaNode2 = formulaNode.getParent(); formulaNode2 != null; formulaNode2 = formulaNode2.getParent()) {
            switch (EvalContext.FUNCTION_NAMES.lookup(formulaNode2.getName())) {
                case 54: {
                    b = true;
                    break;
                }
            }
            if (b) {
                break;
            }
        }
        return b ? true : false;
    }

    /**
     * Requires exactly one argument. A null argument list or any other count takes the else branch
     * and throws the formula exception.
     */
    private Object evaluateRows(final FormulaNode formulaNode, final Cell cell) {
        if (formulaNode.getArguments() != null && formulaNode.getArguments().size() == 1) {
            final FormulaNode formulaNode2 = (FormulaNode) formulaNode.getArguments().get(0);
            // A first token of 30 or 31, with more than one token in total, gives 1 without
            // evaluating the argument at all.
            if (formulaNode2.getTokens() != null && formulaNode2.getTokens().length > 1) {
                switch (formulaNode2.getTokens()[0]) {
                    case 30:
                    case 31: {
                        return 1.0;
                    }
                }
            }
            // In every other case the argument is evaluated, and an error value it produces is
            // returned before any type check.
            final Object evaluate = this.evaluate(formulaNode2, cell);
            if (evaluate instanceof CellValue) {
                return evaluate;
            }
            // A plain number passes through unchanged, any other scalar gives a value error, and
            // an array gives its outer length, which is its row count.
            if (evaluate == null) {
                return CellValue.Value;
            }
            if (!(evaluate instanceof Object[])) {
                switch (TypeCodes.typeCodeOf(evaluate.getClass())) {
                    case 14: {
                        return evaluate;
                    }
                    default: {
                        return CellValue.Value;
                    }
                }
            }
            // Worked example: an Object[] holding three inner row arrays gives 3.0, whatever the
            // width of each row.
            return (double) ((Object[])evaluate).length;
        }
        else {
            throw new FormulaException(5, "Invalid formula in " + cell.getOwner().getSheet().getName() + ":" + cell.getAddress());
        }
    }

    /**
     * Throws for more than one argument. With one argument, the node's name is never checked, so
     * the row form and the column form return the same number or array for the same argument.
     */
    private Object evaluateRow(final FormulaNode formulaNode, final Cell cell) {
        // With no argument, the name alone decides the result. "ROW" returns the one-based row of
        // the evaluating cell; any other name returns the one-based column.
        if (formulaNode.getArguments() == null || formulaNode.getArguments().size() == 0) {
            if ("ROW".equals(formulaNode.getName())) {
                // Worked example: a cell with zero-based row index 4 gives 5.0.
                return (double)(cell.getRowIndex() + 1);
            }
            return (double)(cell.getColumnIndex() + 1);
        }
        else {
            if (formulaNode.getArguments().size() > 1) {
                throw new FormulaException(5, "Invalid formula in " + cell.getOwner().getSheet().getName() + ":" + cell.getAddress());
            }
            final FormulaNode formulaNode2 = (FormulaNode) formulaNode.getArguments().get(0);
            // Tokens 23, 29, 30 and 31 are rejected with an exception before the argument is
            // evaluated.
            if (formulaNode2.getTokens() != null) {
                switch (formulaNode2.getTokens()[0]) {
                    case 23:
                    case 29:
                    case 30:
                    case 31: {
                        throw new FormulaException(5, "Invalid formula in " + cell.getOwner().getSheet().getName() + ":" + cell.getAddress());
                    }
                }
            }
            // The argument is evaluated only after the token check has passed, and its error value
            // is then returned unchanged.
            final Object evaluate = this.evaluate(formulaNode2, cell);
            if (evaluate instanceof CellValue) {
                return evaluate;
            }
            if (evaluate == null) {
                return CellValue.Value;
            }
            // Numbers and arrays are returned unchanged, and every other type gives a value error.
            switch (TypeCodes.typeCodeOf(evaluate.getClass())) {
                case 14: {
                    return evaluate;
                }
                default: {
                    if (evaluate instanceof Object[]) {
                        // An array is returned as it is, so the caller gets the whole evaluated
                        // range rather than a single position.
                        return evaluate;
                    }
                    return CellValue.Value;
                }
            }
        }
    }

    // Returns {row, column, book index, sheet index} for a single-cell reference token, or null.
    private int[] resolveReferenceArea(final FormulaNode formulaNode, final Cell cell) {
        // Stays null unless the first token matches one of the four groups below. Each group fills
        // the same four slots in the same order.
        int[] array = null;
        // Without a cell the sheet index stays 0, so a local reference then points at the first
        // sheet.
        int sheetIndex = 0;
        if (cell != null) {
            sheetIndex = cell.getOwner().getSheet().getIndex();
        }
        int externBook = 0;
        int externSheet = 0;
        // The current book index is read once for the local-reference groups. The extern groups
        // replace it with the book from the extern table, and callers compare that book against
        // the workbook's own index.
        final int currentBook = this.context.getWorkbook().getBookIndex();
        // Any other token leaves the array null, and callers treat null as a reference they cannot
        // resolve.
        switch (formulaNode.getTokens()[0]) {
            // Tokens 36, 68 and 100 carry the row as an int at offset 1 and the column at offset
            // 5, so the array gets the current book and the sheet of the evaluating cell.
            case 36:
            case 68:
            case 100: {
                array = new int[4];
                array[0] = ByteUtil.readInt(formulaNode.getTokens(), 1);
                array[1] = CellRefCodec.readColumn(formulaNode.getTokens(), 5);
                array[2] = currentBook;
                array[3] = sheetIndex;
                break;
            }
            // Tokens 37, 69 and 101 also read the row at offset 1, but the column at offset 9, so
            // the four bytes between are skipped.
            case 37:
            case 69:
            case 101: {
                array = new int[4];
                // Worked example: a row value of 4 at offset 1 gives a zero-based row of 4, and
                // callers that show it add one to get 5.
                array[0] = ByteUtil.readInt(formulaNode.getTokens(), 1);
                array[1] = CellRefCodec.readColumn(formulaNode.getTokens(), 9);
                array[2] = currentBook;
                array[3] = sheetIndex;
                break;
            }
            // Tokens 58, 90 and 122 begin with an unsigned 16-bit extern-sheet index at offset 1,
            // which shifts the row to offset 3 and the column to offset 7; book and sheet come
            // from that extern entry rather than from the evaluating cell.
            case 58:
            case 90:
            case 122: {
                array = new int[4];
                // The mask keeps the short unsigned, so an index such as 0xFFFF becomes 65535
                // rather than -1.
                final int n = ByteUtil.readShort(formulaNode.getTokens(), 1) & 0xFFFF;
                // Book and sheet both come from the extern-sheet table at that index. A reference
                // into another book therefore yields a book index that differs from currentBook.
                externBook = this.context.getWorkbook().getExternSheets().getBookIndex(n);
                externSheet = this.context.getWorkbook().getExternSheets().getSheetIndex(n);
                array[0] = ByteUtil.readInt(formulaNode.getTokens(), 3);
                array[1] = CellRefCodec.readColumn(formulaNode.getTokens(), 7);
                array[2] = externBook;
                array[3] = externSheet;
                break;
            }
            // Tokens 59, 91 and 123 use the same extern-sheet prefix, with the column read at
            // offset 11 instead of 7.
            case 59:
            case 91:
            case 123: {
                array = new int[4];
                // Here the row and column are read before the extern index, unlike the group
                // above. Each read uses a fixed offset, so this order does not change the result.
                array[0] = ByteUtil.readInt(formulaNode.getTokens(), 3);
                array[1] = CellRefCodec.readColumn(formulaNode.getTokens(), 11);
                final int n2 = ByteUtil.readShort(formulaNode.getTokens(), 1) & 0xFFFF;
                externBook = this.context.getWorkbook().getExternSheets().getBookIndex(n2);
                externSheet = this.context.getWorkbook().getExternSheets().getSheetIndex(n2);
                array[2] = externBook;
                array[3] = externSheet;
                break;
            }
        }
        return array;
    }

    /**
     * Returns information about a cell, selected by the info-type string in argument 0. With one
     * argument the information comes from the evaluating cell, and with two it comes from the
     * reference in argument 1. Depending on the type, the result is a position, an address, a
     * format code, a stored value or a file-and-sheet name. Results mix Java types across
     * branches.
     */
    private Object evaluateCell(final FormulaNode formulaNode, final Cell cell) {
        final int size = formulaNode.getArguments().size();
        // One or two arguments are required. The first is the info-type text, matched without
        // regard to case.
        if (size != 1 && size != 2) {
            throw new FormulaException(5, "Invalid formula in " + cell.getOwner().getSheet().getName() + ":" + cell.getAddress());
        }
        // Argument 0 is evaluated before the type check, so an error value from it is not passed
        // through. It ends up as the value error at the bottom instead.
        final Object evaluate = this.evaluate((FormulaNode) formulaNode.getArguments().get(0), cell);
        if (evaluate instanceof String) {
            final String upperCase = ((String)evaluate).toUpperCase();
            // The uppercased info type is looked up in the same name table as function names, and
            // an info type not in the table gives an empty string.
            switch (EvalContext.FUNCTION_NAMES.lookup(upperCase)) {
                case 32: {
                    // With one argument, the row of the evaluating cell is used, plus one.
                    if (size == 1) {
                        return cell.getRowIndex() + 1;
                    }
                    final FormulaNode formulaNode2 = (FormulaNode) formulaNode.getArguments().get(1);
                    // The second argument is resolved from its tokens and never evaluated. Only
                    // the single-cell token groups handled by resolveReferenceArea give a result,
                    // and the others break out to the empty string.
                    final int[] resolveReferenceArea = this.resolveReferenceArea(formulaNode2, cell);
                    // The reference row comes back as a boxed Integer, not as the Double that most
                    // other handlers return.
                    if (resolveReferenceArea != null) {
                        // Reference positions are zero-based, so one is added to get Excel
                        // numbering, for example row 4 becomes 5.
                        return resolveReferenceArea[0] + 1;
                    }
                    break;
                }
                case 359: {
                    if (size == 1) {
                        return cell.getColumnIndex() + 1;
                    }
                    final FormulaNode formulaNode3 = (FormulaNode) formulaNode.getArguments().get(1);
                    final int[] resolveReferenceArea2 = this.resolveReferenceArea(formulaNode3, cell);
                    if (resolveReferenceArea2 != null) {
                        // Worked example: a resolved zero-based column of 2 gives 3.
                        return resolveReferenceArea2[1] + 1;
                    }
                    break;
                }
                case 76: {
                    if (size == 1) {
                        // Worked example: column index 2 and row index 4 give "$C$5".
                        return "$" + CellAddress.columnName(cell.getColumnIndex()) + "$" + IntConverter.format(cell.getRowIndex() + 1);
                    }
                    final FormulaNode formulaNode4 = (FormulaNode) formulaNode.getArguments().get(1);
                    // The address form is built only for the first single-cell token group. Other
                    // references fall through and give an empty string.
                    if (formulaNode4.getTokens() != null) {
                        switch (formulaNode4.getTokens()[0]) {
                            case 36:
                            case 68:
                            case 100: {
                                // Row and column are read directly from the token at offsets 1 and
                                // 5, as in the first group of resolveReferenceArea. Book and sheet
                                // are not looked at, so the address text carries no sheet name.
                                final int a = ByteUtil.readInt(formulaNode4.getTokens(), 1);
                                final int a2 = CellRefCodec.readColumn(formulaNode4.getTokens(), 5);
                                return "$" + CellAddress.columnName(a2) + "$" + IntConverter.format(a + 1);
                            }
                        }
                    }
                    break;
                }
                case 361: {
                    Cell cell2 = null;
                    if (formulaNode.getArguments().size() == 1) {
                        cell2 = cell;
                    }
                    else {
                        final int[] resolveReferenceArea3 = this.resolveReferenceArea((FormulaNode) formulaNode.getArguments().get(1), cell);
                        if (resolveReferenceArea3 != null) {
                            final int n = resolveReferenceArea3[2];
                            final int n2 = resolveReferenceArea3[3];
                            // Only references into the current book, with a sheet index in range,
                            // are looked up. Anything else leaves the cell null and gives "G".
                            if (n == this.context.getWorkbook().getBookIndex() && n2 >= 0 && n2 < this.context.getWorkbook().getSheetCount()) {
                                // getCell receives the zero-based row and column from the
                                // reference. If it yields null, the format branch below still
                                // answers "G".
                                cell2 = this.context.getWorkbook().getSheet(n2).getCells().getCell(resolveReferenceArea3[0], resolveReferenceArea3[1]);
                            }
                        }
                    }
                    if (cell2 != null) {
                        final CellStyle b = cell2.getStyle();
                        // An explicit format string takes priority and is matched in lower case.
                        // The built-in format index is used only when no string is set.
                        if (b.getFormatString() != null) {
                            // The lower-cased format string is looked up in the same name table as
                            // function names. A string with no listed code breaks out of this
                            // switch, and the method answers "G".
                            switch (EvalContext.FUNCTION_NAMES.lookup(b.getFormatString().toLowerCase())) {
                                case 375:
                                case 376:
                                case 377: {
                                    return "D4";
                                }
                                case 378:
                                case 379: {
                                    return "D1";
                                }
                                case 380:
                                case 381: {
                                    return "D2";
                                }
                                case 382: {
                                    return "D3";
                                }
                                case 383: {
                                    return "D5";
                                }
                                case 384: {
                                    return "D7";
                                }
                                case 385: {
                                    return "D6";
                                }
                                case 386: {
                                    return "D9";
                                }
                                case 387: {
                                    return "D8";
                                }
                                case 363: {
                                    return "G";
                                }
                                case 365: {
                                    return ",0";
                                }
                                case 367: {
                                    return ",2";
                                }
                                case 366: {
                                    return "F2";
                                }
                                case 364: {
                                    return "F0";
                                }
                                case 369: {
                                    return "C0-";
                                }
                                case 368: {
                                    return "C0";
                                }
                                case 371: {
                                    return "C2-";
                                }
                                case 370: {
                                    return "C2";
                                }
                                case 373: {
                                    return "P2";
                                }
                                case 372: {
                                    return "P0";
                                }
                                case 374: {
                                    return "S2";
                                }
                            }
                        }
                        else {
                            // Built-in indexes 14 and 22 both map to "D4". An index not listed
                            // falls through to "G".
                            switch (b.getFormatIndex()) {
                                // Worked example: format index 2 gives "F2" and index 9 gives
                                // "P0". Index 12 is not listed, so it gives "G".
                                case 22:
                                case 14: {
                                    return "D4";
                                }
                                case 15: {
                                    return "D1";
                                }
                                case 16: {
                                    return "D2";
                                }
                                case 17: {
                                    return "D3";
                                }
                                case 18: {
                                    return "D7";
                                }
                                case 19: {
                                    return "D6";
                                }
                                case 20: {
                                    return "D9";
                                }
                                case 21: {
                                    return "D8";
                                }
                                case 0: {
                                    return "G";
                                }
                                case 3: {
                                    return ",0";
                                }
                                case 4: {
                                    return ",2";
                                }
                                case 2: {
                                    return "F2";
                                }
                                case 1: {
                                    return "F0";
                                }
                                case 6: {
                                    return "C0-";
                                }
                                case 5: {
                                    return "C0";
                                }
                                case 8: {
                                    return "C2-";
                                }
                                case 7: {
                                    return "C2";
                                }
                                case 10: {
                                    return "P2";
                                }
                                case 9: {
                                    return "P0";
                                }
                                case 11: {
                                    return "S2";
                                }
                            }
                        }
                        return "G";
                    }
                    return "G";
                }
                case 362: {
                    // The target cell is found exactly as in the format branch above, with the
                    // same book check and sheet-range check.
                    Cell cell3 = null;
                    if (formulaNode.getArguments().size() == 1) {
                        cell3 = cell;
                    }
                    else {
                        final int[] resolveReferenceArea4 = this.resolveReferenceArea((FormulaNode) formulaNode.getArguments().get(1), cell);
                        if (resolveReferenceArea4 != null) {
                            final int n3 = resolveReferenceArea4[2];
                            final int n4 = resolveReferenceArea4[3];
                            if (n3 == this.context.getWorkbook().getBookIndex() && n4 >= 0 && n4 < this.context.getWorkbook().getSheetCount()) {
                                cell3 = this.context.getWorkbook().getSheet(n4).getCells().getCell(resolveReferenceArea4[0], resolveReferenceArea4[1]);
                            }
                        }
                    }
                    if (cell3 != null) {
                        // The stored value of the referenced cell is returned as it is, and an
                        // unresolved reference returns null.
                        return cell3.getValue();
                    }
                    return null;
                }
                case 360: {
                    final String b2 = this.context.getFilePath();
                    // When there is no file path the result is an empty string.
                    if (b2 == null || "".equals(b2)) {
                        return "";
                    }
                    // The split is at the last backslash, and 92 is its character code. With no
                    // backslash, lastIndex is -1, the prefix is empty and the whole path goes
                    // inside the brackets. For example, "C:\a\b.xlsx" gives "C:\a\[b.xlsx]"
                    // followed by the sheet name.
                    final int lastIndex = b2.lastIndexOf(92);
                    final StringBuilder sb = new StringBuilder();
                    // The prefix ends just after the last backslash, so the folder part keeps its
                    // trailing separator before the opening bracket.
                    sb.append(b2.substring(0, 0 + (lastIndex + 1)));
                    sb.append('[');
                    sb.append(b2.substring(lastIndex + 1));
                    sb.append(']');
                    // With one argument, the name of the evaluating cell's sheet closes the
                    // string. With two, argument 1 is evaluated here, unlike the other branches,
                    // which only read its tokens.
                    if (formulaNode.getArguments().size() == 1) {
                        sb.append(cell.getOwner().getSheet().getName());
                    }
                    else {
                        final Object evaluate2 = this.evaluate((FormulaNode) formulaNode.getArguments().get(1), cell);
                        // The named sheet is used only when the second argument evaluates to a
                        // range, and any other value falls back to the sheet of the evaluating
                        // cell.
                        if (evaluate2 != null && evaluate2 instanceof CellRange) {
                            sb.append(this.context.getWorkbook().getSheet(((CellRange)evaluate2).sheetIndex).getName());
                        }
                        else {
                            sb.append(cell.getOwner().getSheet().getName());
                        }
                    }
                    return ObjectConverter.asString(sb);
                }
            }
            // The position and address branches also end here when argument 1 does not resolve to
            // a single-cell token they handle, so they too give an empty string.
            return "";
        }
        // A first argument that is not a string gives a value error.
        return CellValue.Value;
    }

    /**
     * Turns one argument into a single-character string. Numbers, references, booleans and numeric
     * text are each reduced to an int code and held to the same range. A null argument and every
     * other type give a value error.
     */
    private Object evaluateChar(final FormulaNode formulaNode, final Cell cell) {
        final Object evaluate = this.evaluate((FormulaNode)formulaNode.getArguments().get(0), cell);
        if (evaluate == null) {
            return CellValue.Value;
        }
        if (evaluate instanceof CellValue) {
            return evaluate;
        }
        int n = 0;
        switch (TypeCodes.typeCodeOf(evaluate.getClass())) {
            case 14: {
                // The double is cast to int, which truncates toward zero. For example, -0.5
                // becomes 0 and is then rejected.
                n = (int)NumberCoercer.toDouble(evaluate);
                // Only codes 1 to 255 are accepted after truncation, so for example 65.9 gives "A"
                // and 0 gives a value error.
                if (n <= 0 || n > 255) {
                    return CellValue.Value;
                }
                break;
            }
            case 16: {
                // A reference is turned into its number through CellAddress.toNumber, truncated,
                // and held to the same range as a plain number.
                n = (int)CellAddress.toNumber((CellRef)evaluate, this.context.getSettings().getConversionOptions());
                if (n <= 0 || n > 255) {
                    return CellValue.Value;
                }
                break;
            }
            // TRUE counts as code 1 and FALSE is rejected.
            case 3: {
                if ((boolean)evaluate) {
                    n = 1;
                    break;
                }
                return CellValue.Value;
            }
            case 18: {
                final String s = (String)evaluate;
                if (StringChecks.isNumeric(s)) {
                    try {
                        // Worked example: the text "66" parses to 66 and gives "B". The text "300"
                        // parses but is outside the range, so it is a value error.
                        n = (int)DoubleFormatter.parse(s);
                        if (n <= 0 || n > 255) {
                            return CellValue.Value;
                        }
                    }
                    catch (Exception ex) {
                        // A parse failure becomes a value error here and is not thrown any
                        // further.
                        return CellValue.Value;
                    }
                    break;
                }
                return CellValue.Value;
            }
            default: {
                return CellValue.Value;
            }
        }
        // The code is cast straight to a char, so the mapping follows Unicode code points from 1
        // to 255.
        return Character.toString((char)n);
    }

    /**
     * Picks one of the later arguments by a one-based index taken from argument 0. The chosen
     * argument's evaluated result is returned unchanged, whatever its type.
     */
    private Object evaluateChoose(final FormulaNode formulaNode, final Cell cell) {
        // The index plus between 1 and 254 choices is required, and anything outside that throws.
        if (formulaNode.getArguments() == null || formulaNode.getArguments().size() < 2 || formulaNode.getArguments().size() > 255) {
            throw new FormulaException(5, "Invalid formula in " + cell.getOwner().getSheet().getName() + ":" + cell.getAddress());
        }
        final Object evaluate = this.evaluate((FormulaNode) formulaNode.getArguments().get(0), cell);
        // A null index has nothing to coerce, so it is a value error.
        if (evaluate == null) {
            return CellValue.Value;
        }
        // Text left as text after coercion is not a valid index and gives a value error.
        Object f = ValueConverter.coerceNumber(evaluate, this.context.getSettings().getConversionOptions());
        if (f instanceof CellValue) {
            return f;
        }
        if (f instanceof String) {
            return CellValue.Value;
        }
        // The index is truncated toward zero, so 2.9 picks choice 2. Zero and negative values are
        // rejected, and so is an index past the last choice.
        final int n = (int)NumberCoercer.toDouble(f);
        if (n <= 0) {
            return CellValue.Value;
        }
        // Worked example: with three choices the node has four arguments, so index 3 is accepted
        // and index 4 fails this check.
        if (n >= formulaNode.getArguments().size()) {
            return CellValue.Value;
        }
        // Only the chosen argument is evaluated, and the others are never touched.
        f = this.evaluate((FormulaNode) formulaNode.getArguments().get(n), cell);
        // A null chosen result is returned as null and is not turned into an error.
        return f;
    }
}
