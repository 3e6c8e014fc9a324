/*
 * Evaluates formula function calls for one cell. Each evaluator evaluates the argument nodes of a
 * FormulaNode in order and returns the first CalcError it meets. It converts the other values to
 * doubles or strings, then picks a library call by the position of the node's name in
 * FUNCTION_NAMES. Date parameters are built from serial numbers with the date system of the
 * workbook held in context, so context has to be set before any date branch runs. A name that
 * matches no case gives null. The one-function evaluators throw FormulaException on a wrong
 * argument count instead of returning an error value.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Every evaluator here reads the arguments again from the node and the cell on each call. None of
 * the methods shown writes a field, so context is the only state they depend on.
 */
class EvalContext
{
    int rowIndex;
    private HashMap valueCache;
    private int[] bucketIndexes;
    /**
     * Gives access to the workbook, whose date system every date-taking branch uses. It is also
     * passed to ValueConverter.toNumber. When it is null, those branches throw
     * NullPointerException at getWorkbook() or inside the converter.
     */
    WorkbookContext context;
    private boolean evaluating = false;

    /**
     * Handles the names routed to accrInt and accrIntM. Every argument goes into a double array,
     * then a second switch maps array positions to parameters. For a name that matches neither
     * case, all arguments are still evaluated before null is returned.
     */
    private Object evalDistributionFunction(FormulaNode n, Cell cell) {
        // The array matches the argument count exactly. Later positions are read only behind
        // length checks, so optional trailing arguments can be left out.
        final double[] array = new double[n.getArguments().size()];
        for (int i = 0; i < n.getArguments().size(); ++i) {
            final Object value = this.evaluate((FormulaNode)n.getArguments().get(i), cell);
            if (value == null) {
                // Null arguments become 0.0, except for the par position of the two
                // accrued-interest functions. Any error found in an argument returns at once,
                // before later arguments are evaluated.
                array[i] = 0.0;
                // a missing par value defaults to 1000
                switch (EvalContext.FUNCTION_NAMES.indexOf(n.getName())) {
                    // In the accrInt call, par sits at position 4, and every other null in that
                    // call stays 0.0. For example, a blank fifth argument becomes 1000.0 while a
                    // blank fourth argument stays 0.0.
                    case 74: {
                        if (i == 4) {
                            array[i] = 1000.0;
                            break;
                        }
                        break;
                    }
                    // In the accrIntM call, par is one position earlier, at 3, because that call
                    // takes only two dates before the rate.
                    case 75: {
                        if (i == 3) {
                            array[i] = 1000.0;
                            break;
                        }
                        break;
                    }
                }
            }
            else {
                if (value instanceof CalcError) {
                    // The error is returned before the toNumber step, so a CalcError never reaches
                    // the converter.
                    return value;
                }
                // Conversion errors, such as text that cannot be read as a number, are returned as
                // they are instead of being turned into 0.
                final Object a2 = ValueConverter.toNumber(this.context, value, false);
                if (a2 instanceof CalcError) {
                    return a2;
                }
                // The cast unboxes the converter's result. A non-error result that is not a Double
                // would throw ClassCastException here instead of becoming a formula error.
                array[i] = (double)a2;
            }
        }
        // The name is looked up again instead of reusing the first lookup, so the two switches
        // must use the same case positions. Both lookups run only after every argument has
        // converted without error.
        switch (EvalContext.FUNCTION_NAMES.indexOf(n.getName())) {
            case 74: {
                // Positions 0 to 2 are date serials and are converted with the workbook's date
                // system, so the same serial gives different dates in the two systems. A seventh
                // argument, when present, is truncated to an int, and the basis defaults to 0 when
                // it is absent. Positions 3 to 5 are read without a length check, so the call
                // needs at least six entries in the array.
                return DistributionFunctions.accrInt(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[2], this.context.getWorkbook().getDateSystem()), array[3], array[4], (int)array[5], (int)((array.length > 6) ? array[6] : 0.0));
            }
            case 75: {
                // The par at position 3 defaults to 1000 here too, covering the case where the
                // argument list is shorter than four entries. The earlier default covers only an
                // argument that is present but evaluates to null. The basis is position 4 and
                // defaults to 0.
                return DistributionFunctions.accrIntM(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), array[2], (array.length > 3) ? array[3] : 1000.0, (array.length > 4) ? ((int)array[4]) : 0);
            }
            // This is reached only when every argument converted cleanly. An argument error
            // therefore still beats the null returned for an unknown name.
            default: {
                return null;
            }
        }
    }
    
    /**
     * Gathers text from up to n2 arguments into one flat string array for imSum or imProduct. A
     * caller may pass an n2 larger than the argument count, because the loop also stops at the
     * list size.
     */
    private Object evalStringList(final FormulaNode n, final Cell cell, final int n2) {
        final ArrayList<String> list = new ArrayList<String>();
        // Only the first n2 arguments are evaluated, even when the node has more. Null results are
        // skipped rather than added as empty strings.
        for (int i = 0; i < n2 && i < n.getArguments().size(); ++i) {
            final Object value = this.evaluate((FormulaNode)n.getArguments().get(i), cell);
            // A null argument adds nothing. For example, three arguments where the middle one is
            // blank give the strings of only the first and third.
            if (value != null) {
                if (value instanceof CalcError) {
                    return value;
                }
                // One argument may add several strings to the list, for example when a value holds
                // many items, so the list can grow longer than the argument count.
                ValueConverter.collectText(list, value);
            }
        }
        // The array has exactly the list's size, so every string collectText added reaches the
        // function. For example, two arguments that yield five strings give a five-element array.
        final String[] array = new String[list.size()];
        for (int j = 0; j < array.length; ++j) {
            array[j] = list.get(j);
        }
        // Both branches receive the flattened strings in argument order. An empty list reaches the
        // function as a zero-length array.
        switch (EvalContext.FUNCTION_NAMES.indexOf(n.getName())) {
            case 193: {
                return ScalarFunctions.imSum(array);
            }
            case 194: {
                return ScalarFunctions.imProduct(array);
            }
            // Names outside the two cases still evaluate and flatten their arguments before the
            // null is returned.
            default: {
                return null;
            }
        }
    }
    
    /**
     * Returns a string result as it is and an error unchanged. Every other value is replaced by
     * "": for example, 42.0 gives "". A node with no arguments fails at get(0) before anything is
     * evaluated.
     */
    private Object evalTextOrEmpty(final FormulaNode n, final Cell cell) {
        // Only the first argument is read. Any non-string, non-error value, such as a number or a
        // null, is turned into an empty string rather than being converted to text.
        Object value = this.evaluate((FormulaNode)n.getArguments().get(0), cell);
        if (value != null) {
            if (value instanceof CalcError) {
                return value;
            }
            if (value instanceof String) {
                return value;
            }
        }
        // Reached both for a null result and for every value that is neither a string nor an
        // error.
        value = "";
        return value;
    }
    
    /**
     * Evaluates functions whose inputs arrive as strings: the ScalarFunctions im* methods and the
     * hex conversions. The first n arguments are turned to text in order, and the first CalcError
     * met stops the loop. The caller's n sets how many slots exist.
     */
    private Object evalTextFunction(final FormulaNode formulaNode, final Cell cell, final int n) {
        // Exactly n arguments are read into argValues. The caller must make sure the node has at
        // least n arguments, or get(i) throws. Null arguments become "", so a blank cell takes
        // part as an empty text value.
        final String[] argValues = new String[n];
        for (int i = 0; i < n; ++i) {
            final Object evaluate = this.evaluate((FormulaNode)formulaNode.getArguments().get(i), cell);
            if (evaluate == null) {
                argValues[i] = "";
            }
            else {
                if (evaluate instanceof CalcError) {
                    return evaluate;
                }
                // Non-null values, numbers included, go through BuilderText.toText, so a numeric
                // argument reaches the library call in its text form.
                argValues[i] = BuilderText.toText(evaluate);
            }
        }
        // Each branch reads only the slots it needs. Branches that read argValues[1] need n to be
        // at least 2, or they throw ArrayIndexOutOfBoundsException.
        switch (EvalContext.FUNCTION_NAMES.indexOf(formulaNode.getName())) {
            case 174: {
                return ScalarFunctions.hexToDec(argValues[0]);
            }
            case 183: {
                return ScalarFunctions.imDiv(argValues[0], argValues[1]);
            }
            case 178: {
                return ScalarFunctions.imAbs(argValues[0]);
            }
            case 179: {
                return ScalarFunctions.imaginary(argValues[0]);
            }
            case 185: {
                return ScalarFunctions.imLn(argValues[0]);
            }
            case 187: {
                return ScalarFunctions.imLog2(argValues[0]);
            }
            case 186: {
                return ScalarFunctions.imLog10(argValues[0]);
            }
            case 182: {
                return ScalarFunctions.imCos(argValues[0]);
            }
            case 191: {
                return ScalarFunctions.imSqrt(argValues[0]);
            }
            case 190: {
                return ScalarFunctions.imSin(argValues[0]);
            }
            case 173: {
                // The second argument is optional here and is evaluated separately from argValues.
                // It is converted as a number rather than as text, and its int truncation sets the
                // padded width. A null second argument gives width 0.
                if (formulaNode.getArguments().size() > 1) {
                    // If n already covered position 1, this argument is evaluated a second time.
                    // The first time it became text in argValues. Only this numeric form sets the
                    // width.
                    final Object evaluate2 = this.evaluate((FormulaNode)formulaNode.getArguments().get(1), cell);
                    // a missing number argument counts as 0
                    Object doubleValue = 0.0;
                    if (evaluate2 != null) {
                        doubleValue = ValueConverter.toNumber(this.context, evaluate2, false);
                        if (doubleValue instanceof CalcError) {
                            return doubleValue;
                        }
                    }
                    return ScalarFunctions.hexToBinPadded(argValues[0], (int)NumberCoercer.toDouble(doubleValue));
                }
                // With a single argument the unpadded conversion is called, never the padded one
                // with width 0.
                return ScalarFunctions.hexToBin(argValues[0]);
            }
            // Same handling as the branch above. An optional numeric width picks the padded
            // variant after truncation to int, and a null width counts as 0.
            case 175: {
                if (formulaNode.getArguments().size() > 1) {
                    final Object evaluate3 = this.evaluate((FormulaNode)formulaNode.getArguments().get(1), cell);
                    Object doubleValue = 0.0;
                    if (evaluate3 != null) {
                        doubleValue = ValueConverter.toNumber(this.context, evaluate3, false);
                        if (doubleValue instanceof CalcError) {
                            return doubleValue;
                        }
                    }
                    return ScalarFunctions.hexToOctPadded(argValues[0], (int)NumberCoercer.toDouble(doubleValue));
                }
                return ScalarFunctions.hexToOct(argValues[0]);
            }
            case 180: {
                return ScalarFunctions.imArgument(argValues[0]);
            }
            case 181: {
                return ScalarFunctions.imConjugate(argValues[0]);
            }
            case 188: {
                // The exponent is read from position 1 with no length check, so this branch needs
                // two arguments. A null exponent counts as 0.0.
                final Object evaluate4 = this.evaluate((FormulaNode)formulaNode.getArguments().get(1), cell);
                Object doubleValue = 0.0;
                if (evaluate4 != null) {
                    doubleValue = ValueConverter.toNumber(this.context, evaluate4, false);
                    if (doubleValue instanceof CalcError) {
                        return doubleValue;
                    }
                }
                // The cast to double assumes that toNumber returns a Double whenever it does not
                // return a CalcError.
                return ScalarFunctions.imPower(argValues[0], (double)doubleValue);
            }
            case 184: {
                return ScalarFunctions.imExp(argValues[0]);
            }
            case 192: {
                // Both slots are read, so this branch, like the division branch, needs n of at
                // least 2.
                return ScalarFunctions.imSub(argValues[0], argValues[1]);
            }
            case 189: {
                return ScalarFunctions.imReal(argValues[0]);
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Evaluates the numeric functions. Each argument becomes a double through evalValue, then the
     * name's position picks the library call. Date parameters are built from serials with
     * CellAddress.toDate. Counts and integer options are truncated with (int), and base-conversion
     * inputs with (long). Fixed positions are read without length checks, so too few arguments
     * throw ArrayIndexOutOfBoundsException instead of returning a CalcError.
     */
    private Object evalMathFunction(final FormulaNode formulaNode, final Cell cell) {
        // The array is sized to the argument count. An empty call gives a zero-length array, and
        // any branch reading array[0] then throws.
        final double[] array = new double[formulaNode.getArguments().size()];
        for (int i = 0; i < formulaNode.getArguments().size(); ++i) {
            // Unlike the other evaluators, this one takes each argument through evalValue. A
            // CalcError result stops the loop, and any other result is cast straight to double, so
            // evalValue has to give a Double for every non-error value.
            final Object evalValue = this.evalValue((FormulaNode)formulaNode.getArguments().get(i), cell);
            if (evalValue instanceof CalcError) {
                return evalValue;
            }
            array[i] = (double)evalValue;
        }
        // The switch runs only after every argument has converted. The first argument error wins
        // even in branches that never read the later positions.
        switch (EvalContext.FUNCTION_NAMES.indexOf(formulaNode.getName())) {
            case 119: {
                // In the coupon functions the first two arguments are dates, the third is
                // truncated to an int, and an optional fourth basis defaults to 0.
                return DistributionFunctions.coupDayBs(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), (int)array[2], (array.length > 3) ? ((int)array[3]) : 0);
            }
            case 122: {
                return DistributionFunctions.coupNcd(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), (int)array[2], (array.length > 3) ? ((int)array[3]) : 0);
            }
            case 120: {
                return DistributionFunctions.coupDays(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), (int)array[2], (array.length > 3) ? ((int)array[3]) : 0);
            }
            case 123: {
                return DistributionFunctions.coupNum(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), (int)array[2], (array.length > 3) ? ((int)array[3]) : 0);
            }
            case 124: {
                return DistributionFunctions.coupPcd(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), (int)array[2], (array.length > 3) ? ((int)array[3]) : 0);
            }
            case 121: {
                return DistributionFunctions.coupDaysNc(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), (int)array[2], (array.length > 3) ? ((int)array[3]) : 0);
            }
            // Both values are passed as plain doubles with no truncation, unlike the
            // rate-and-periods branches below.
            case 140: {
                return DistributionFunctions.dollarDe(array[0], array[1]);
            }
            case 141: {
                return DistributionFunctions.dollarFr(array[0], array[1]);
            }
            // The period count is truncated, so 4.9 is passed as 4.
            case 245: {
                return DistributionFunctions.nominal(array[0], (int)array[1]);
            }
            case 144: {
                return DistributionFunctions.effect(array[0], (int)array[1]);
            }
            // The Bessel branches truncate only the order. For example, arguments (2.5, 1.7) pass
            // x = 2.5 and order 1.
            case 90: {
                return ScalarFunctions.besselI(array[0], (int)array[1]);
            }
            case 91: {
                return ScalarFunctions.besselJ(array[0], (int)array[1]);
            }
            case 93: {
                return ScalarFunctions.besselY(array[0], (int)array[1]);
            }
            case 92: {
                return ScalarFunctions.besselK(array[0], (int)array[1]);
            }
            // With one argument deltaFromZero is called. With two, the second value is passed as
            // well.
            case 134: {
                if (array.length > 1) {
                    return ScalarFunctions.delta(array[0], array[1]);
                }
                return ScalarFunctions.deltaFromZero(array[0]);
            }
            case 276: {
                // This converts degrees to radians. For example, 180 becomes 3.14159...
                return array[0] * 3.141592653589793 / 180.0;
            }
            case 133: {
                // This converts radians to degrees. For example, π becomes 180.
                return array[0] * 180.0 / 3.141592653589793;
            }
            case 255: {
                return StatisticsOps.odd(array[0]);
            }
            // Same optional-second-value pattern as the delta branch. One argument selects
            // geStepFromZero.
            case 170: {
                if (array.length > 1) {
                    return ScalarFunctions.geStep(array[0], array[1]);
                }
                return ScalarFunctions.geStepFromZero(array[0]);
            }
            case 94: {
                // The value is truncated to a long before conversion, so a fractional input such
                // as 101.9 is handled as 101.
                return ScalarFunctions.binToDec((long)array[0]);
            }
            case 147: {
                return ScalarFunctions.erfc(array[0]);
            }
            // Two arguments select erfBetween and one selects erf. Any arguments after the second
            // are evaluated but ignored.
            case 146: {
                if (array.length > 1) {
                    return ScalarFunctions.erfBetween(array[0], array[1]);
                }
                return ScalarFunctions.erf(array[0]);
            }
            case 300: {
                if (array[0] < 0.0) {
                    return CalcError.Value;
                }
                // Negative inputs are rejected before the root is taken. For example, 1 gives
                // sqrt(π), about 1.7725.
                return Math.sqrt(array[0] * 3.141592653589793);
            }
            // The input is truncated to long and the optional width to int. The width's presence,
            // not its value, picks the padded call, so an explicit 0 still goes to octToBinPadded.
            case 252: {
                if (array.length > 1) {
                    return ScalarFunctions.octToBinPadded((long)array[0], (int)array[1]);
                }
                return ScalarFunctions.octToBin((long)array[0]);
            }
            case 253: {
                return ScalarFunctions.octToDec((long)array[0]);
            }
            case 254: {
                if (array.length > 1) {
                    return ScalarFunctions.octToHexPadded((long)array[0], (int)array[1]);
                }
                return ScalarFunctions.octToHex((long)array[0]);
            }
            // Same rule as the other base-conversion branches: a second argument of any value
            // selects the padded variant.
            case 96: {
                if (array.length > 1) {
                    return ScalarFunctions.binToOctPadded((long)array[0], (int)array[1]);
                }
                return ScalarFunctions.binToOct((long)array[0]);
            }
            case 95: {
                if (array.length > 1) {
                    return ScalarFunctions.binToHexPadded((long)array[0], (int)array[1]);
                }
                return ScalarFunctions.binToHex((long)array[0]);
            }
            case 97: {
                if (array.length > 1) {
                    return ScalarFunctions.decToBinPadded((long)array[0], (int)array[1]);
                }
                return ScalarFunctions.decToBin((long)array[0]);
            }
            case 99: {
                if (array.length > 1) {
                    return ScalarFunctions.decToOctPadded((long)array[0], (int)array[1]);
                }
                return ScalarFunctions.decToOct((long)array[0]);
            }
            case 98: {
                if (array.length > 1) {
                    return ScalarFunctions.decToHexPadded((long)array[0], (int)array[1]);
                }
                return ScalarFunctions.decToHex((long)array[0]);
            }
            // Positions 4 and 5 are truncated to int and must be present. Only position 6 is
            // optional and defaults to 0.
            case 265: {
                return DistributionFunctions.price(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), array[2], array[3], (int)array[4], (int)array[5], (array.length > 6) ? ((int)array[6]) : 0);
            }
            // Three date serials lead here, so the optional trailing integer sits at position 5.
            case 267: {
                return DistributionFunctions.priceMat(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[2], this.context.getWorkbook().getDateSystem()), array[3], array[4], (array.length > 5) ? ((int)array[5]) : 0);
            }
            case 266: {
                return DistributionFunctions.priceDisc(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), array[2], array[3], (array.length > 4) ? ((int)array[4]) : 0);
            }
            case 137: {
                return DistributionFunctions.disc(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), array[2], array[3], (array.length > 4) ? ((int)array[4]) : 0);
            }
            case 197: {
                return DistributionFunctions.intRate(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), array[2], array[3], (array.length > 4) ? ((int)array[4]) : 0);
            }
            // Three dates, two doubles and two required ints come first. The eighth argument is
            // the only optional one.
            case 258: {
                return DistributionFunctions.oddLPrice(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[2], this.context.getWorkbook().getDateSystem()), array[3], array[4], (int)array[5], (int)array[6], (array.length > 7) ? ((int)array[7]) : 0);
            }
            // Four leading dates shift every later position by one compared with oddLPrice, so the
            // optional integer is at position 8.
            case 256: {
                return DistributionFunctions.oddFPrice(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[2], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[3], this.context.getWorkbook().getDateSystem()), array[4], array[5], (int)array[6], (int)array[7], (array.length > 8) ? ((int)array[8]) : 0);
            }
            case 257: {
                return DistributionFunctions.oddFYield(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[2], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[3], this.context.getWorkbook().getDateSystem()), array[4], array[5], (int)array[6], (int)array[7], (array.length > 8) ? ((int)array[8]) : 0);
            }
            case 259: {
                return DistributionFunctions.oddLYield(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[2], this.context.getWorkbook().getDateSystem()), array[3], array[4], (int)array[5], (int)array[6], (array.length > 7) ? ((int)array[7]) : 0);
            }
            case 281: {
                return DistributionFunctions.received(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), array[2], array[3], (array.length > 4) ? ((int)array[4]) : 0);
            }
            case 350: {
                return DistributionFunctions.yieldMat(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[2], this.context.getWorkbook().getDateSystem()), array[3], array[4], (array.length > 5) ? ((int)array[5]) : 0);
            }
            // Position 4 is truncated and required, and position 5 is optional with default 0. The
            // duration branch below uses the same layout.
            case 228: {
                return DistributionFunctions.mDuration(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), array[2], array[3], (int)array[4], (array.length > 5) ? ((int)array[5]) : 0);
            }
            case 348: {
                return DistributionFunctions.bondYield(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), array[2], array[3], array[4], (int)array[5], (array.length > 6) ? ((int)array[6]) : 0);
            }
            case 142: {
                return DistributionFunctions.duration(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), array[2], array[3], (int)array[4], (array.length > 5) ? ((int)array[5]) : 0);
            }
            // The three branches from here take exactly two dates and one double, with nothing
            // optional. Extra arguments are evaluated but ignored.
            case 314: {
                return DistributionFunctions.tbillEq(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), array[2]);
            }
            case 315: {
                return DistributionFunctions.tbillPrice(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), array[2]);
            }
            case 316: {
                return DistributionFunctions.tbillYield(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), array[2]);
            }
            case 349: {
                return DistributionFunctions.yieldDisc(CellAddress.toDate(array[0], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), array[2], array[3], (array.length > 4) ? ((int)array[4]) : 0);
            }
            // The statistical branches pass doubles unchanged except where a count is truncated,
            // as in the confidence and critBinom calls.
            case 261: {
                return CorrelationOps.permut(array[0], array[1]);
            }
            case 241: {
                return CorrelationOps.negBinomDist(array[0], array[1], array[2]);
            }
            case 113: {
                return CorrelationOps.confidence(array[0], array[1], (int)array[2]);
            }
            // The fourth value becomes a boolean by comparison with zero, so any nonzero number,
            // such as -1 or 0.5, means true.
            case 353: {
                return CorrelationOps.weibull(array[0], array[1], array[2], array[3] != 0.0);
            }
            // Only the first value is truncated. For example, 10.8 is passed as 10.
            case 127: {
                return CorrelationOps.critBinom((int)array[0], array[1], array[2]);
            }
            case 160: {
                return CorrelationOps.fisherInv(array[0]);
            }
            case 167: {
                return CorrelationOps.gammaLn(array[0]);
            }
            case 159: {
                return CorrelationOps.fisher(array[0]);
            }
            case 177: {
                return CorrelationOps.hypGeomDist(array[0], array[1], array[2], array[3]);
            }
            case 301: {
                return CorrelationOps.standardize(array[0], array[1], array[2]);
            }
            case 223: {
                return CorrelationOps.logInv(array[0], array[1], array[2]);
            }
            case 224: {
                return CorrelationOps.logNormDist(array[0], array[1], array[2]);
            }
            // Here the first argument is a plain double and the next two are dates, unlike the
            // bond branches, where the dates come first.
            case 79: {
                return DistributionFunctions.amorDegrc(array[0], CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[2], this.context.getWorkbook().getDateSystem()), array[3], array[4], array[5], (array.length > 6) ? ((int)array[6]) : 0);
            }
            case 80: {
                return DistributionFunctions.amorLinc(array[0], CellAddress.toDate(array[1], this.context.getWorkbook().getDateSystem()), CellAddress.toDate(array[2], this.context.getWorkbook().getDateSystem()), array[3], array[4], array[5], (array.length > 6) ? ((int)array[6]) : 0);
            }
            case 287: {
                // Truncation toward zero turns -0.5 into 0, which then passes the range check.
                // Likewise 3999.9 becomes 3999 and is accepted.
                final int n = (int)array[0];
                int n2 = 0;
                if (array.length > 1) {
                    n2 = (int)array[1];
                }
                // Only values from 0 through 3999 are converted. Anything outside that range,
                // including negative values after truncation, gives a value error. The optional
                // form argument defaults to 0.
                if (n >= 0 && n <= 3999) {
                    return StatisticsOps.roman(n, n2);
                }
                return CalcError.Value;
            }
            case 152: {
                return StatisticsOps.even(array[0]);
            }
            case 153: {
                // The sign check runs on the double before truncation, so -0.5 is rejected even
                // though (int) would turn it into 0.
                if (array[0] < 0.0) {
                    return CalcError.Number;
                }
                // The factorial receives the truncated value, so 5.9 is computed as 5.
                return StatisticsOps.fact((int)array[0]);
            }
            // Same negative check and truncation as the factorial branch above.
            case 154: {
                if (array[0] < 0.0) {
                    return CalcError.Number;
                }
                return StatisticsOps.factDouble((int)array[0]);
            }
            case 215: {
                // Both operands must be non-negative before truncation. Fractional parts are then
                // dropped, so lcm(4.7, 6) works on 4 and 6.
                if (array[0] < 0.0 || array[1] < 0.0) {
                    return CalcError.Number;
                }
                return StatisticsOps.lcm((int)array[0], (int)array[1]);
            }
            // Same rule as the lcm branch: negatives are rejected first, then the fractions are
            // dropped.
            case 168: {
                if (array[0] < 0.0 || array[1] < 0.0) {
                    return CalcError.Number;
                }
                return StatisticsOps.gcd((int)array[0], (int)array[1]);
            }
            // Both values go through as doubles, so any rounding happens inside
            // StatisticsOps.combin.
            case 111: {
                return StatisticsOps.combin(array[0], array[1]);
            }
            case 210: {
                return DistributionFunctions.isPmt(array[0], array[1], array[2], array[3]);
            }
            case 278: {
                final Random random = new Random();
                // The bounds are compared before truncation. The result is a whole number between
                // the truncated bounds, created with a new Random on every evaluation, so the
                // value changes each time the formula is recomputed.
                if (array[0] > array[1]) {
                    return CalcError.Number;
                }
                // For example, bounds 1.2 and 3.9 pass the order check, and the draw uses the
                // truncated pair 1 and 3.
                return (double)RandomUtil.nextIntBetween(random, (int)array[0], (int)array[1]);
            }
            case 274: {
                // Integer division truncates toward zero. For example, 7 / 2 gives 3 and -7 / 2
                // gives -3. A divisor of 0 gives a division error, and the result is boxed as a
                // Double.
                if (array[1] == 0.0) {
                    return CalcError.Div;
                }
                return (double)(int)(array[0] / array[1]);
            }
            case 125: {
                // The first three arguments must be positive. The start period must be at least 1
                // and no later than the end period. For example, periods 3 to 2 give a number
                // error.
                if (array[0] <= 0.0 || array[1] <= 0.0 || array[2] <= 0.0) {
                    return CalcError.Number;
                }
                if (array[3] < 1.0 || array[4] < 1.0 || array[3] > array[4]) {
                    return CalcError.Number;
                }
                // array[5] is read without a length check, so this branch needs all six arguments.
                return DistributionFunctions.cumIpmt(array[0], array[1], array[2], array[3], array[4], array[5]);
            }
            // No range checks run here. All six values go straight to cumPrinc, and a shorter list
            // throws at array[5].
            case 126: {
                return DistributionFunctions.cumPrinc(array[0], array[1], array[2], array[3], array[4], array[5]);
            }
            case 221: {
                // A negative value or base is rejected here. A zero value or base is still passed
                // on to LogFunctions.log.
                if (array[0] < 0.0 || (array.length >= 2 && array[1] < 0.0)) {
                    return CalcError.Number;
                }
                // the base defaults to 10
                if (array.length >= 2) {
                    return LogFunctions.log(array[0], array[1]);
                }
                return LogFunctions.log(array[0], 10.0);
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Single-argument tangent. The argument goes through coerceNumber with the workbook date
     * system, and only a Double result reaches Math.tan.
     */
    private Object evalTan(final FormulaNode n, final Cell cell) {
        if (n.getArguments().size() != 1) {
            // A wrong argument count throws instead of returning a CalcError. The message names
            // the sheet and the cell reference.
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        // Anything coerceNumber returns that is not a Double, such as an error, passes through
        // unchanged.
        final Object f = ValueConverter.coerceNumber(this.evaluate((FormulaNode)n.getArguments().get(0), cell), this.context.getWorkbook().getDateSystem());
        if (f instanceof Double) {
            // Math.tan works in radians, so a value of 1 gives about 1.557, not the tangent of one
            // degree.
            return Math.tan((double)f);
        }
        return f;
    }
    
    /**
     * Same shape as evalTan, using Math.tanh. A Double result always lies between -1 and 1.
     */
    private Object evalTanh(final FormulaNode n, final Cell cell) {
        if (n.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        final Object f = ValueConverter.coerceNumber(this.evaluate((FormulaNode)n.getArguments().get(0), cell), this.context.getWorkbook().getDateSystem());
        if (f instanceof Double) {
            return Math.tanh((double)f);
        }
        return f;
    }
    
    /**
     * Computes the inverse hyperbolic sine with its logarithm formula instead of a library call.
     * No range check is needed, because x² + 1 is never below 1.
     */
    private Object evalAsinh(final FormulaNode n, final Cell cell) {
        if (n.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        final Object f = ValueConverter.coerceNumber(this.evaluate((FormulaNode)n.getArguments().get(0), cell), this.context.getWorkbook().getDateSystem());
        if (f instanceof Double) {
            final double doubleValue = (double)f;
            // asinh(x) = ln(x + sqrt(x² + 1)). For example, x = 0 gives ln(1) = 0.
            return Math.log(doubleValue + Math.sqrt(doubleValue * doubleValue + 1.0));
        }
        return f;
    }
    
    /**
     * Inverse hyperbolic cosine by ln(x + sqrt(x² − 1)). Values below 1 are rejected before the
     * square root could receive a negative number.
     */
    private Object evalAcosh(final FormulaNode n, final Cell cell) {
        if (n.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        final Object f = ValueConverter.coerceNumber(this.evaluate((FormulaNode)n.getArguments().get(0), cell), this.context.getWorkbook().getDateSystem());
        if (f instanceof Double) {
            final double doubleValue = (double)f;
            // acosh is defined only for x ≥ 1. For example, 1 gives ln(1) = 0.
            if (doubleValue < 1.0) {
                return CalcError.Number;
            }
            // For example, x = 2 gives ln(2 + √3), about 1.317.
            return Math.log(doubleValue + Math.sqrt(doubleValue * doubleValue - 1.0));
        }
        else {
            return f;
        }
    }
    
    /**
     * Inverse hyperbolic tangent, computed as half the log of (1 + x)/(1 − x).
     */
    private Object evalAtanh(final FormulaNode n, final Cell cell) {
        if (n.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        final Object f = ValueConverter.coerceNumber(this.evaluate((FormulaNode)n.getArguments().get(0), cell), this.context.getWorkbook().getDateSystem());
        if (f instanceof Double) {
            final double doubleValue = (double)f;
            // The range is open: ±1 would make the log infinite, so both ends give a number error.
            // For example, 0.5 gives ln(3)/2, about 0.549.
            if (doubleValue <= -1.0 || doubleValue >= 1.0) {
                return CalcError.Number;
            }
            return Math.log((1.0 + doubleValue) / (1.0 - doubleValue)) / 2.0;
        }
        else {
            return f;
        }
    }
    
    /**
     * Same shape as evalTan, using Math.atan. A Double result lies between -π/2 and π/2.
     */
    private Object evalAtan(final FormulaNode n, final Cell cell) {
        if (n.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        final Object f = ValueConverter.coerceNumber(this.evaluate((FormulaNode)n.getArguments().get(0), cell), this.context.getWorkbook().getDateSystem());
        if (f instanceof Double) {
            return Math.atan((double)f);
        }
        return f;
    }
    
    /**
     * Two-argument arc tangent. It uses requireNumber instead of coerceNumber, so each non-error
     * result is cast straight to double. The second argument is evaluated only after the first has
     * been checked for an error.
     */
    private Object evalAtan2(final FormulaNode n, final Cell cell) {
        // This also checks for a null argument list, unlike the single-argument evaluators.
        if (n.getArguments() == null || n.getArguments().size() != 2) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        final Object e = ValueConverter.requireNumber(this.evaluate((FormulaNode)n.getArguments().get(0), cell), this.context.getWorkbook().getDateSystem());
        if (e instanceof CalcError) {
            return e;
        }
        final Object e2 = ValueConverter.requireNumber(this.evaluate((FormulaNode)n.getArguments().get(1), cell), this.context.getWorkbook().getDateSystem());
        if (e2 instanceof CalcError) {
            return e2;
        }
        // Both coordinates being zero gives a division error rather than the 0.0 that Math.atan2
        // would return for that input.
        if ((double)e2 == 0.0 && (double)e == 0.0) {
            return CalcError.Div;
        }
        // The first formula argument is passed as Math.atan2's x and the second as its y. For
        // example, arguments (1, 2) compute atan2(2, 1), about 1.107.
        return Math.atan2((double)e2, (double)e);
    }
    
    /**
     * Square root through coerceNumber. A result that is not a Double, such as an error, is
     * returned untouched.
     */
    private Object evalSqrt(final FormulaNode n, final Cell cell) {
        if (n.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        final Object f = ValueConverter.coerceNumber(this.evaluate((FormulaNode)n.getArguments().get(0), cell), this.context.getWorkbook().getDateSystem());
        if (f instanceof Double) {
            // Negative inputs give a number error rather than the NaN that Math.sqrt would return.
            if ((double)f < 0.0) {
                return CalcError.Number;
            }
            return Math.sqrt((double)f);
        }
        else {
            return f;
        }
    }
    
    /**
     * Exponential through requireNumber. An error from the argument is returned unchanged. For
     * example, 1 gives about 2.718.
     */
    private Object evalExp(final FormulaNode n, final Cell cell) {
        if (n.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        final Object e = ValueConverter.requireNumber(this.evaluate((FormulaNode)n.getArguments().get(0), cell), this.context.getWorkbook().getDateSystem());
        if (e instanceof CalcError) {
            return e;
        }
        final double exp = Math.exp((double)e);
        // Overflow, which happens for inputs above about 709.78, becomes a number error instead of
        // being returned as Infinity.
        if (Double.isInfinite(exp)) {
            return CalcError.Number;
        }
        return exp;
    }
    
    /**
     * Natural log through requireNumber. For example, an input of about 2.718 gives 1.0.
     */
    private Object evalLn(final FormulaNode n, final Cell cell) {
        if (n.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        final Object e = ValueConverter.requireNumber(this.evaluate((FormulaNode)n.getArguments().get(0), cell), this.context.getWorkbook().getDateSystem());
        if (e instanceof CalcError) {
            return e;
        }
        // Zero and negative inputs give a number error instead of -Infinity or NaN.
        if ((double)e <= 0.0) {
            return CalcError.Number;
        }
        return Math.log((double)e);
    }
    
    /**
     * Base-10 log with the same error handling as evalLn. For example, 1000 gives 3.0.
     */
    private Object evalLog10(final FormulaNode n, final Cell cell) {
        if (n.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        final Object e = ValueConverter.requireNumber(this.evaluate((FormulaNode)n.getArguments().get(0), cell), this.context.getWorkbook().getDateSystem());
        if (e instanceof CalcError) {
            return e;
        }
        // As with the natural log, zero or less gives a number error.
        if ((double)e <= 0.0) {
            return CalcError.Number;
        }
        return Math.log10((double)e);
    }
    
    /**
     * Always returns a boxed Double (-1.0, 1.0 or 0.0) rather than an int, so the result stays
     * numeric for later arithmetic.
     */
    private Object evalSign(final FormulaNode n, final Cell cell) {
        if (n.getArguments().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getReference());
        }
        final Object e = ValueConverter.requireNumber(this.evaluate((FormulaNode)n.getArguments().get(0), cell), this.context.getWorkbook().getDateSystem());
        if (e instanceof CalcError) {
            return e;
        }
        // -0.0 and NaN fail both comparisons, so both end up returning 0.0.
        if ((double)e < 0.0) {
            return -1.0;
        }
        if ((double)e > 0.0) {
            return 1.0;
        }
        return 0.0;
    }
    
}
