/*
 * Turns a parsed formula function call into a value by evaluating its argument nodes against the
 * current cell and passing the results to helper libraries. The four table methods differ in how
 * they gather arguments: as Strings through ValueCoercion.a or ObjectConverter.a, as doubles
 * through evaluateValue, or as one text value. Each then switches on functionIds.a of the node's
 * b() to choose a helper, and returns null for ids it does not list. The remaining methods each
 * compute one math function, checking the argument count first and mapping out-of-domain input to
 * CellValue.Number or CellValue.Div.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

// Evaluates formula nodes against workbook cells
class FormulaEvaluator {
    int state;
    private int[] offsets;
    /**
     * Errors found while evaluating are returned as CellValue objects and passed up unchanged
     * through every method below. Malformed argument counts throw FormulaException instead.
     */
    private FormulaSource source;
    /**
     * Read by every conversion step, which calls context.b().a() at the moment of use rather than
     * caching it, so context must be non-null before any evaluation runs.
     */
    EvaluationContext context;
    private HashMap cache;

    /**
     * At most `required` argument nodes are evaluated, and extra nodes are ignored. Null results
     * are skipped, so args can be shorter than the node count. The first CellValue is returned
     * without evaluating the rest. ValueCoercion.a must leave only Strings in the list, or the
     * cast below throws.
     */
    private Object evalStringArgs(FormulaNode tokenNode, Cell cellRef, int required) {
        // ValueCoercion.a appends to this list for each value, and the String array below takes
        // its length from the list rather than from required.
        ArrayList list = new ArrayList<>();
        // Both bounds are checked, so a node with fewer children than required stops early instead
        // of throwing: with required 3 and two children, only k = 0 and k = 1 run.
        for (int k = 0; k < required && k < tokenNode.d().size(); k++) {
            Object tmpValue = evaluate((FormulaNode) (tokenNode.d().get(k)), cellRef);
            if (tmpValue != null) {
                if (tmpValue instanceof CellValue) {
                    return tmpValue;
                }
                ValueCoercion.a(list, tmpValue);
            }
        }
        // The copy happens only after every argument has been evaluated without a CellValue, so a
        // function never sees a partial argument array.
        String[] args = new String[list.size()];
        for (int k = 0; k < args.length; k++) {
            args[k] = (String) (list.get(k));
        }
        // Any id not listed here yields null rather than an error value.
        switch (functionIds.a(tokenNode.b())) {
            case 194:
                return ScalarFunctions.b(args);
            case 195:
                return ScalarFunctions.a(args);
            default:
                return null;
        }
    }

    /**
     * Only a String or a CellValue passes through. A null, number, boolean or any other type
     * becomes the empty string. At least one node is required, or get(0) throws.
     */
    private Object evalFirstText(FormulaNode tokenNode, Cell cellRef) {
        // Uses evaluate directly, with no coercion, so the type check below decides the result on
        // its own.
        Object tmpValue = evaluate((FormulaNode) (tokenNode.d().get(0)), cellRef);
        if (tmpValue != null) {
            if (tmpValue instanceof CellValue) {
                return tmpValue;
            } else if (tmpValue instanceof String) {
                return tmpValue;
            }
        }
        // A missing argument and a non-text argument both reach here, so the caller cannot tell
        // them apart.
        return "";
    }

    /**
     * The node list must hold at least `required` entries. Missing values (null) become "", and
     * the first CellValue is returned before any function runs. Cases that read args[1] need
     * `required` of at least 2.
     */
    private Object evalTextFunction(FormulaNode tokenNode, Cell cellRef, int required) {
        // Sized to required rather than to the node count, so every slot is filled before the
        // switch and no case can see a null String.
        String[] args = new String[required];
        for (int k = 0; k < required; k++) {
            // Unlike evalStringArgs, the loop does not compare k with the node count, so fewer
            // than required nodes throws IndexOutOfBoundsException from get(k) before any function
            // is chosen.
            Object tmpValue = evaluate((FormulaNode) (tokenNode.d().get(k)), cellRef);
            if (tmpValue == null) {
                args[k] = "";
            } else if (tmpValue instanceof CellValue) {
                return tmpValue;
            } else {
                // Numbers and other non-text values are converted to their String form here, so a
                // text function receives a String even when the cell held a number.
                args[k] = ObjectConverter.a(tmpValue);
            }
        }
        switch (functionIds.a(tokenNode.b())) {
            case 174:
                // The second argument is optional. A null value counts as 0, a CellValue from
                // coercion is returned, and the number is truncated to int.
                if (tokenNode.d().size() > 1) {
                    // The second node is evaluated here as a number, separately from args[1],
                    // which holds its String form only when required is 2 or more.
                    Object tmpValue2 = evaluate((FormulaNode) (tokenNode.d().get(1)), cellRef);
                    if (tmpValue2 != null) {
                        tmpValue2 = ValueCoercion.a(context, tmpValue2, false);
                        if (tmpValue2 instanceof CellValue) {
                            return tmpValue2;
                        }
                    } else {
                        tmpValue2 = new Double(0.0); /*Zero*/
                    }
                    return ScalarFunctions.a(args[0], (int) NumericValues.b(tmpValue2));
                }
                // With a single node the one-argument variant runs, and the second position is
                // never read.
                return ScalarFunctions.n(args[0]);
            case 175:
                return ScalarFunctions.o(args[0]);
            case 176:
                // Follows the same steps as case 174: a missing second value becomes 0, a
                // CellValue from coercion is returned, and the two-argument form of b receives the
                // int count.
                if (tokenNode.d().size() > 1) {
                    Object tmpValue2 = evaluate((FormulaNode) (tokenNode.d().get(1)), cellRef);
                    if (tmpValue2 != null) {
                        tmpValue2 = ValueCoercion.a(context, tmpValue2, false);
                        if (tmpValue2 instanceof CellValue) {
                            return tmpValue2;
                        }
                    } else {
                        tmpValue2 = new Double(0.0); /*Zero*/
                    }
                    return ScalarFunctions.b(args[0], (int) NumericValues.b(tmpValue2));
                }
                // One node only, so the one-argument variant runs.
                return ScalarFunctions.p(args[0]);
            case 179:
                return ScalarFunctions.d(args[0]);
            case 180:
                return ScalarFunctions.c(args[0]);
            case 181:
                return ScalarFunctions.l(args[0]);
            case 182:
                return ScalarFunctions.m(args[0]);
            case 183:
                return ScalarFunctions.j(args[0]);
            case 184:
                // This case and case 193 read args[1], so a second String must already be in args
                // from the loop above.
                return ScalarFunctions.b(args[0], args[1]);
            case 185:
                return ScalarFunctions.k(args[0]);
            case 186:
                return ScalarFunctions.e(args[0]);
            case 187:
                return ScalarFunctions.g(args[0]);
            case 188:
                return ScalarFunctions.f(args[0]);
            case 189:
                {
                    // Unlike the cases above, the second argument is read without a size check,
                    // and the coerced value is cast straight to Double.
                    Object tmpValue2 = evaluate((FormulaNode) (tokenNode.d().get(1)), cellRef);
                    if (tmpValue2 != null) {
                        // The coercion result is cast below to Double without the int narrowing
                        // used in cases 174 and 176, so fractions such as 1.5 reach
                        // ScalarFunctions.a unchanged.
                        tmpValue2 = ValueCoercion.a(context, tmpValue2, false);
                        if (tmpValue2 instanceof CellValue) {
                            return tmpValue2;
                        }
                    } else {
                        tmpValue2 = new Double(0.0); /*Zero*/
                    }
                    return ScalarFunctions.a(args[0], ((Double) tmpValue2).doubleValue());
                }
            case 190:
                return ScalarFunctions.b(args[0]);
            case 191:
                return ScalarFunctions.i(args[0]);
            case 192:
                return ScalarFunctions.h(args[0]);
            case 193:
                return ScalarFunctions.a(args[0], args[1]);
            // An unlisted id gives null rather than an error value, the same rule as in
            // evalStringArgs.
            default:
                return null;
        }
    }

    /**
     * Every argument is evaluated with evaluateValue, in order. The first CellValue is returned at
     * once, and later arguments are not evaluated. Any other result must be a Double, or the cast
     * throws ClassCastException. The array is sized to the actual argument count, so a case that
     * reads a position past the end throws ArrayIndexOutOfBoundsException.
     */
    private Object evalNumericFunction(FormulaNode tokenNode, Cell cellRef) {
        // One slot per node, so the optional trailing parameters below are detected from
        // args.length; a formula with six arguments has args.length 6, and any seventh parameter
        // is passed as 0.
        double[] args = new double[tokenNode.d().size()];
        for (int i = 0; i < tokenNode.d().size(); i++) {
            // evaluateValue is used here, not evaluate, so each argument goes through that
            // method's own handling before the Double cast.
            Object subResult = evaluateValue((FormulaNode) (tokenNode.d().get(i)), cellRef);
            if (subResult instanceof CellValue) {
                return subResult;
            }
            args[i] = ((Double) subResult).doubleValue();
        }
        switch (functionIds.a(tokenNode.b())) {
            case 79:
                // Where a trailing int parameter is optional, 0 is passed when the formula omits
                // it. Positions converted with CellAddress.a use context.b().a() as the second
                // input.
                return DistributionFunctions.a(args[0], CellAddress.a(args[1], context.b().a()),
                        CellAddress.a(args[2], context.b().a()), args[3], args[4], args[5],
                        args.length > 6 ? (int) args[6] : 0);
            // Takes the same argument layout as case 79: six required values, then an optional int
            // that defaults to 0.
            case 80:
                return DistributionFunctions.b(args[0], CellAddress.a(args[1], context.b().a()),
                        CellAddress.a(args[2], context.b().a()), args[3], args[4], args[5],
                        args.length > 6 ? (int) args[6] : 0);
            case 91:
                // The int and long casts below truncate toward zero, so 2.9 becomes 2 and -2.9
                // becomes -2.
                return ScalarFunctions.c(args[0], (int) args[1]);
            case 92:
                return ScalarFunctions.a(args[0], (int) args[1]);
            case 93:
                return ScalarFunctions.d(args[0], (int) args[1]);
            case 94:
                return ScalarFunctions.b(args[0], (int) args[1]);
            case 95:
                // The double-to-long cast truncates toward zero and clamps values outside the long
                // range to Long.MAX_VALUE or Long.MIN_VALUE; NaN becomes 0.
                return ScalarFunctions.a((long) args[0]);
            case 96:
                // One argument calls the one-parameter variant, two or more call the two-parameter
                // one, and any third argument is evaluated but ignored. Cases 97 to 100, 252 and
                // 254 follow the same pattern.
                if (args.length > 1) {
                    return ScalarFunctions.b((long) args[0], (int) args[1]);
                }
                return ScalarFunctions.c((long) args[0]);
            case 97:
                if (args.length > 1) {
                    return ScalarFunctions.a((long) args[0], (int) args[1]);
                }
                return ScalarFunctions.b((long) args[0]);
            case 98:
                if (args.length > 1) {
                    return ScalarFunctions.c((long) args[0], (int) args[1]);
                }
                return ScalarFunctions.d((long) args[0]);
            case 99:
                if (args.length > 1) {
                    return ScalarFunctions.e((long) args[0], (int) args[1]);
                }
                return ScalarFunctions.f((long) args[0]);
            case 100:
                if (args.length > 1) {
                    return ScalarFunctions.d((long) args[0], (int) args[1]);
                }
                return ScalarFunctions.e((long) args[0]);
            case 112:
                // Reads exactly two positions, so a third argument is evaluated but never used.
                return StatisticsOps.a(args[0], args[1]);
            case 114:
                // Both the third position and the int cast are required, so a formula with only
                // two arguments throws ArrayIndexOutOfBoundsException here.
                return CorrelationOps.a(args[0], args[1], (int) args[2]);
            case 120:
                // Cases 120 to 125 share one layout: two positions converted with CellAddress.a, a
                // required int, and an optional int that defaults to 0 when only three arguments
                // are given.
                return DistributionFunctions.a(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        (int) args[2],
                        args.length > 3 ? (int) args[3] : 0);
            case 121:
                return DistributionFunctions.b(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        (int) args[2],
                        args.length > 3 ? (int) args[3] : 0);
            case 122:
                return DistributionFunctions.c(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        (int) args[2],
                        args.length > 3 ? (int) args[3] : 0);
            case 123:
                return DistributionFunctions.e(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        (int) args[2],
                        args.length > 3 ? (int) args[3] : 0);
            case 124:
                return DistributionFunctions.f(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        (int) args[2],
                        args.length > 3 ? (int) args[3] : 0);
            case 125:
                return DistributionFunctions.d(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        (int) args[2],
                        args.length > 3 ? (int) args[3] : 0);
            case 126:
                // the first three arguments must be positive and the last range 1 <= start <= end
                if (args[0] <= 0.0d || args[1] <= 0.0d || args[2] <= 0.0d) {
                    return CellValue.Number;
                }
                if (args[3] < 1.0d || args[4] < 1.0d || args[3] > args[4]) {
                    return CellValue.Number;
                }
                return DistributionFunctions.d(args[0], args[1], args[2], args[3], args[4], args[5]);
            case 127:
                return DistributionFunctions.e(args[0], args[1], args[2], args[3], args[4], args[5]);
            case 128:
                return CorrelationOps.a((int) args[0], args[1], args[2]);
            case 134:
                // radians to degrees
                return (args[0] * 180.0d) / 3.141592653589793d;
            case 135:
                if (args.length > 1) {
                    // A second argument selects the two-parameter variant, and one argument alone
                    // calls the single-parameter one.
                    return ScalarFunctions.a(args[0], args[1]);
                }
                return ScalarFunctions.a(args[0]);
            case 138:
                return DistributionFunctions.d(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        args[2],
                        args[3],
                        args.length > 4 ? (int) args[4] : 0);
            case 141:
                return DistributionFunctions.c(args[0], args[1]);
            case 142:
                return DistributionFunctions.b(args[0], args[1]);
            case 143:
                // Requires five arguments, because position 4 is cast without a length check; only
                // the sixth, at position 5, is optional.
                return DistributionFunctions.a(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        args[2],
                        args[3],
                        (int) args[4],
                        args.length > 5 ? (int) args[5] : 0);
            case 145:
                return DistributionFunctions.a(args[0], (int) args[1]);
            case 147:
                if (args.length > 1) {
                    return ScalarFunctions.c(args[0], args[1]);
                }
                return ScalarFunctions.c(args[0]);
            case 148:
                return ScalarFunctions.d(args[0]);
            case 153:
                return StatisticsOps.a(args[0]);
            case 154:
                // The negative check runs on the double, so -0.5 returns Number, while 0.5 passes
                // and is truncated to 0.
                if (args[0] < 0.0d) {
                    return CellValue.Number;
                }
                return StatisticsOps.b((int) args[0]);
            case 155:
                if (args[0] < 0.0d) {
                    return CellValue.Number;
                }
                return StatisticsOps.a((int) args[0]);
            case 160:
                return CorrelationOps.a(args[0]);
            case 161:
                return CorrelationOps.b(args[0]);
            case 168:
                return CorrelationOps.c(args[0]);
            case 171:
                if (args.length > 1) {
                    return ScalarFunctions.b(args[0], args[1]);
                }
                return ScalarFunctions.b(args[0]);
            case 178:
                return CorrelationOps.a(args[0], args[1], args[2], args[3]);
            case 198:
                return DistributionFunctions.e(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        args[2],
                        args[3],
                        args.length > 4 ? (int) args[4] : 0);
            case 211:
                return DistributionFunctions.b(args[0], args[1], args[2], args[3]);
            case 222:
                // base defaults to 10
                if (args[0] < 0.0d || (args.length >= 2 && args[1] < 0.0d)) {
                    return CellValue.Number;
                }
                if (args.length >= 2) {
                    // (8, 2) reaches this call as PowerMath.a(8.0, 2.0).
                    return PowerMath.a(args[0], args[1]);
                }
                return PowerMath.a(args[0], 10.0d);
            case 224:
                return CorrelationOps.e(args[0], args[1], args[2]);
            case 225:
                return CorrelationOps.f(args[0], args[1], args[2]);
            case 228:
                return DistributionFunctions.b(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        args[2],
                        args[3],
                        (int) args[4],
                        args.length > 5 ? (int) args[5] : 0);
            case 241:
                return CorrelationOps.g(args[0], args[1], args[2]);
            case 245:
                return DistributionFunctions.b(args[0], (int) args[1]);
            case 252:
                if (args.length > 1) {
                    return ScalarFunctions.f((long) args[0], (int) args[1]);
                }
                return ScalarFunctions.g((long) args[0]);
            case 253:
                return ScalarFunctions.h((long) args[0]);
            case 254:
                if (args.length > 1) {
                    return ScalarFunctions.g((long) args[0], (int) args[1]);
                }
                return ScalarFunctions.i((long) args[0]);
            case 255:
                return StatisticsOps.b(args[0]);
            case 256:
                return DistributionFunctions.b(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        CellAddress.a(args[2], context.b().a()),
                        CellAddress.a(args[3], context.b().a()),
                        args[4],
                        args[5],
                        (int) args[6],
                        (int) args[7],
                        args.length > 8 ? (int) args[8] : 0);
            case 257:
                return DistributionFunctions.a(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        CellAddress.a(args[2], context.b().a()),
                        CellAddress.a(args[3], context.b().a()),
                        args[4],
                        args[5],
                        (int) args[6],
                        (int) args[7],
                        args.length > 8 ? (int) args[8] : 0);
            case 258:
                // Like case 256 but with three converted positions, so seven arguments are
                // required and the eighth defaults to 0.
                return DistributionFunctions.a(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        CellAddress.a(args[2], context.b().a()),
                        args[3],
                        args[4],
                        (int) args[5],
                        (int) args[6],
                        args.length > 7 ? (int) args[7] : 0);
            case 259:
                return DistributionFunctions.b(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        CellAddress.a(args[2], context.b().a()),
                        args[3],
                        args[4],
                        (int) args[5],
                        (int) args[6],
                        args.length > 7 ? (int) args[7] : 0);
            case 261:
                return CorrelationOps.g(args[0], args[1]);
            case 265:
                return DistributionFunctions.a(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        args[2],
                        args[3],
                        (int) args[4],
                        (int) args[5],
                        args.length > 6 ? (int) args[6] : 0);
            case 266:
                return DistributionFunctions.b(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        args[2],
                        args[3],
                        args.length > 4 ? (int) args[4] : 0);
            case 267:
                return DistributionFunctions.a(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        CellAddress.a(args[2], context.b().a()),
                        args[3],
                        args[4],
                        args.length > 5 ? (int) args[5] : 0);
            case 274:
                // integer part of the quotient
                if (args[1] == 0.0d) {
                    return CellValue.Div;
                }
                // 7 / 2 = 3.5 gives 3.0, and -7 / 2 = -3.5 gives -3.0, because the int cast
                // truncates toward zero; quotients beyond the int range clamp to Integer.MAX_VALUE
                // or Integer.MIN_VALUE.
                return (double) (int) (args[0] / args[1]);
            case 276:
                // degrees to radians
                return (args[0] * 3.141592653589793d) / 180.0d;
            case 278:
                {
                    // A new Random is created on every evaluation, so repeated calls are not
                    // reproducible from a seed.
                    Random random = new Random();
                    // The bounds are compared as doubles before truncation. For 2.1 and 2.5 the
                    // check passes and both bounds become 2. For 2.5 and 2.1 it returns Number.
                    if (args[0] > args[1]) {
                        return CellValue.Number;
                    }
                    // RandomUtil.a receives the truncated bounds, so (1.9, 3.9) draws with bounds
                    // 1 and 3.
                    return (double) RandomUtil.a(random, (int) args[0], (int) args[1]);
                }
            case 281:
                return DistributionFunctions.f(CellAddress.a(args[0], context.b().a()),
                        CellAddress.a(args[1], context.b().a()),
                        args[2],
                        args[3],
                        args.length > 4 ? (int) args[4] : 0);
            case 287:
                {
                    int mode = (int) args[0];
                    int form = 0;
                    if (args.length > 1) {
                        // A second argument of 2.8 becomes form 2; the form is not range-checked
                        // here.
                        form = (int) args[1];
                    }
                    // Only 0 to 3999 inclusive is accepted, checked after truncation to int, so
                    // 3999.7 passes as 3999. The second argument defaults to 0.
                    if (mode < 0 || mode > 3999) {
                        return CellValue.Value;
                    }
                    return StatisticsOps.a(mode, form);
                }
            case 300:
                // Negative input returns Value here, and zero passes, giving sqrt(0) = 0.
                if (args[0] < 0.0d) {
                    return CellValue.Value;
                }
                // The argument is multiplied by pi before the square root, for example 4 gives
                // sqrt(4 * pi), about 3.545.
                return Math.sqrt(args[0] * 3.141592653589793d);
            case 301:
                return CorrelationOps.d(args[0], args[1], args[2]);
            case 310:
                // Cases 310 to 312 need exactly three arguments: two converted positions and a
                // plain double.
                return DistributionFunctions.a(CellAddress.a(args[0], context.b().a()), CellAddress.a(args[1], context.b().a()), args[2]);
            case 311:
                return DistributionFunctions.b(CellAddress.a(args[0], context.b().a()), CellAddress.a(args[1], context.b().a()), args[2]);
            case 312:
                return DistributionFunctions.c(CellAddress.a(args[0], context.b().a()), CellAddress.a(args[1], context.b().a()), args[2]);
            case 344:
                // Needs six arguments because position 5 is cast without a check, and the seventh
                // defaults to 0.
                return DistributionFunctions.a(CellAddress.a(args[0], context.b().a()), CellAddress.a(args[1], context.b().a()), args[2], args[3], args[4], (int) args[5], args.length > 6 ? (int) args[6] : 0);
            case 345:
                // Four arguments are required and the fifth defaults to 0.
                return DistributionFunctions.c(CellAddress.a(args[0], context.b().a()), CellAddress.a(args[1], context.b().a()), args[2], args[3], args.length > 4 ? (int) args[4] : 0);
            case 346:
                // Three converted positions and two doubles are required, so five arguments
                // minimum, with the sixth defaulting to 0.
                return DistributionFunctions.b(CellAddress.a(args[0], context.b().a()), CellAddress.a(args[1], context.b().a()), CellAddress.a(args[2], context.b().a()), args[3], args[4], args.length > 5 ? (int) args[5] : 0);
            case 349:
                // Any nonzero fourth argument counts as true, including negative values and
                // fractions.
                return CorrelationOps.b(args[0], args[1], args[2], args[3] != 0.0d);
            default:
                // Ids with no case return null after every argument has been evaluated and cast.
                return null;
        }
    }

    /**
     * Math.tan treats the argument as radians, so 0 gives 0.0 and the literal pi / 4 gives about
     * 1.0.
     */
    private Object evalTan(FormulaNode formulaNode, Cell cell) {
        Object result;
        if (formulaNode.d().size() != 1) {
            // Any argument count other than exactly one is a malformed formula and throws code 5
            // rather than returning an error value.
            throw new FormulaException(5, "Invalid formula in " + cell.b().j().l() + ":" + cell.o());
        }
        // Only a Double result is transformed. Anything else from ValueCoercion.f, such as a
        // CellValue, is returned unchanged.
        result = ValueCoercion.f(evaluate((FormulaNode) formulaNode.d().get(0), cell), context.b().a());
        if (result instanceof Double) {
            result = new Double(Math.tan(((Double) result).doubleValue()));
        }
        return result;
    }

    /**
     * Math.tanh stays within -1 to 1 for every finite input, so no domain check is made; large
     * inputs such as 50 give 1.0.
     */
    private Object evalTanh(FormulaNode formulaNode, Cell cell) {
        Object result;
        if (formulaNode.d().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.b().j().l() + ":" + cell.o());
        }
        result = ValueCoercion.f(evaluate((FormulaNode) formulaNode.d().get(0), cell), context.b().a());
        if (result instanceof Double) {
            result = new Double(Math.tanh(((Double) result).doubleValue()));
        }
        return result;
    }

    /**
     * asinh is computed from its logarithm form rather than a library call; x = 1 gives ln(1 +
     * sqrt(2)), about 0.8814.
     */
    private Object evalAsinh(FormulaNode formulaNode, Cell cell) {
        Object result;
        if (formulaNode.d().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.b().j().l() + ":" + cell.o());
        }
        result = ValueCoercion.f(evaluate((FormulaNode) formulaNode.d().get(0), cell), context.b().a());
        if (result instanceof Double) {
            double dVal = ((Double) result).doubleValue();
            // ln(x + sqrt(x*x + 1)), for example x = 0 gives ln(1) = 0. No domain check is needed
            // because the square root argument is always at least 1.
            result = new Double(Math.log(dVal + Math.sqrt((dVal * dVal) + 1.0d)));
        }
        return result;
    }

    /**
     * acosh uses the logarithm form with a lower bound check; x = 2 gives ln(2 + sqrt(3)), about
     * 1.317.
     */
    private Object evalAcosh(FormulaNode formulaNode, Cell cell) {
        Object result;
        if (formulaNode.d().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.b().j().l() + ":" + cell.o());
        }
        result = ValueCoercion.f(evaluate((FormulaNode) formulaNode.d().get(0), cell), context.b().a());
        if (result instanceof Double) {
            double dVal = ((Double) result).doubleValue();
            // Below 1 the square root would be of a negative number, so Number is returned
            // instead. x = 1 gives ln(1) = 0.
            if (dVal < 1.0d) {
                return CellValue.Number;
            }
            result = new Double(Math.log(dVal + Math.sqrt((dVal * dVal) - 1.0d)));
        }
        return result;
    }

    /**
     * atanh uses the logarithm form and accepts only inputs strictly between -1 and 1.
     */
    private Object evalAtanh(FormulaNode formulaNode, Cell cell) {
        Object result;
        if (formulaNode.d().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.b().j().l() + ":" + cell.o());
        }
        result = ValueCoercion.f(evaluate((FormulaNode) formulaNode.d().get(0), cell), context.b().a());
        if (result instanceof Double) {
            double dVal = ((Double) result).doubleValue();
            // Only the open interval (-1, 1) is computed, and both endpoints return Number. For x
            // = 0.5: ln(1.5 / 0.5) / 2 = ln(3) / 2, about 0.549. NaN fails both comparisons and
            // takes the computing branch.
            if (!(dVal <= -1.0d || dVal >= 1.0d)) {
                return new Double(Math.log((1.0d + dVal) / (1.0d - dVal)) / 2.0d);
            }
            return CellValue.Number;
        }
        return result;
    }

    /**
     * Math.atan returns radians between -pi/2 and pi/2, so 1 gives about 0.785.
     */
    private Object evalAtan(FormulaNode formulaNode, Cell cell) {
        Object result;
        if (formulaNode.d().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.b().j().l() + ":" + cell.o());
        }
        result = ValueCoercion.f(evaluate((FormulaNode) formulaNode.d().get(0), cell), context.b().a());
        if (result instanceof Double) {
            result = new Double(Math.atan(((Double) result).doubleValue()));
        }
        return result;
    }

    /**
     * Both arguments go through ValueCoercion.e and stop at the first CellValue, so an error in
     * the first argument means the second is never evaluated. Formula arguments (1, 1) give about
     * 0.785, (1, 0) give 0.0, and (0, 1) give about 1.571.
     */
    private Object evalAtan2(FormulaNode formulaNode, Cell cell) {
        // This method also guards against a null node list, unlike the single-argument functions.
        if (formulaNode.d() == null || formulaNode.d().size() != 2) {
            throw new FormulaException(5, "Invalid formula in " + cell.b().j().l() + ":" + cell.o());
        }
        Object result;
        Object nArg;
        result = ValueCoercion.e(evaluate((FormulaNode) formulaNode.d().get(0), cell), context.b().a());
        if (result instanceof CellValue) {
            return result;
        }
        nArg = ValueCoercion.e(evaluate((FormulaNode) formulaNode.d().get(1), cell), context.b().a());
        if (nArg instanceof CellValue) {
            return nArg;
        }
        // The Double casts rely on ValueCoercion.e returning a Double whenever it does not return
        // a CellValue.
        if (((Double) nArg).doubleValue() == 0.0d && ((Double) result).doubleValue() == 0.0d) {
            return CellValue.Div;
        }
        // Math.atan2 takes (y, x), so the second formula argument goes first and the first one
        // second. Both arguments being zero returns Div before this call is reached.
        return new Double(Math.atan2(((Double) nArg).doubleValue(), ((Double) result).doubleValue()));
    }

    /**
     * Uses ValueCoercion.f, so a non-Double result other than a CellValue is returned unchanged
     * without a domain check.
     */
    private Object evalSqrt(FormulaNode formulaNode, Cell cell) {
        Object result;
        if (formulaNode.d().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.b().j().l() + ":" + cell.o());
        }
        result = ValueCoercion.f(evaluate((FormulaNode) formulaNode.d().get(0), cell), context.b().a());
        if (result instanceof Double) {
            // -0.0 is not less than 0.0, so it passes and Math.sqrt returns -0.0; NaN also passes
            // and gives NaN.
            if (((Double) result).doubleValue() < 0.0d) {
                return CellValue.Number;
            }
            result = new Double(Math.sqrt(((Double) result).doubleValue()));
        }
        return result;
    }

    /**
     * exp(1) gives about 2.718. Very negative inputs underflow to 0.0, which is returned as an
     * ordinary Double rather than as an error.
     */
    private Object evalExp(FormulaNode formulaNode, Cell cell) {
        Object result;
        if (formulaNode.d().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.b().j().l() + ":" + cell.o());
        }
        // After the CellValue check, any result of ValueCoercion.e must be a Double, or the cast
        // throws.
        result = ValueCoercion.e(evaluate((FormulaNode) formulaNode.d().get(0), cell), context.b().a());
        if (result instanceof CellValue) {
            return result;
        }
        double dVar = Math.exp(((Double) result).doubleValue());
        // Large inputs overflow, for example exp(710) is infinite, and this is reported as Number
        // instead of an infinite Double.
        if (Double.isInfinite(dVar)) {
            return CellValue.Number;
        }
        return new Double(dVar);
    }

    /**
     * ln(1) gives 0.0 and ln(e) gives about 1.0. NaN is not caught by the check below and reaches
     * Math.log, which returns NaN.
     */
    private Object evalLn(FormulaNode formulaNode, Cell cell) {
        Object result;
        if (formulaNode.d().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.b().j().l() + ":" + cell.o());
        }
        result = ValueCoercion.e(evaluate((FormulaNode) formulaNode.d().get(0), cell), context.b().a());
        if (result instanceof CellValue) {
            return result;
        }
        // Zero and negative inputs return Number before Math.log could produce -Infinity or NaN.
        if (((Double) result).doubleValue() <= 0.0d) {
            return CellValue.Number;
        }
        result = new Double(Math.log(((Double) result).doubleValue()));
        return result;
    }

    /**
     * log10(1000) gives 3.0; zero and negative inputs return Number, the same as evalLn.
     */
    private Object evalLog10(FormulaNode formulaNode, Cell cell) {
        Object result;
        if (formulaNode.d().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.b().j().l() + ":" + cell.o());
        }
        result = ValueCoercion.e(evaluate((FormulaNode) formulaNode.d().get(0), cell), context.b().a());
        if (result instanceof CellValue) {
            return result;
        }
        // NaN fails this comparison and reaches Math.log10, which returns NaN.
        if (((Double) result).doubleValue() <= 0.0d) {
            return CellValue.Number;
        } else {
            result = new Double(Math.log10(((Double) result).doubleValue()));
        }
        return result;
    }

    /**
     * -3.2 gives -1.0, 0.001 gives 1.0 and 0 gives 0.0.
     */
    private Object evalSign(FormulaNode formulaNode, Cell cell) {
        Object result;
        if (formulaNode.d().size() != 1) {
            throw new FormulaException(5, "Invalid formula in " + cell.b().j().l() + ":" + cell.o());
        }
        result = ValueCoercion.e(evaluate((FormulaNode) formulaNode.d().get(0), cell), context.b().a());
        if (result instanceof CellValue) {
            return result;
        }
        double doubleValue = ((Double) result).doubleValue();
        // -0.0 and NaN fail both comparisons and give 0.0.
        if (doubleValue < 0.0d) {
            return new Double(-1.0d);
        }
        if (doubleValue > 0.0d) {
            return new Double(1.0d);
        }
        return new Double(0.0d);
    }

    /**
     * Only the first node is evaluated, with no argument-count check. Extra nodes are ignored, and
     * an empty list throws from get(0).
     */
    private Object evalAbs(FormulaNode fNode, Cell cell) {
        Object result;
        // The raw evaluate result is used with no coercion step, so every type is sorted out by
        // the checks below.
        result = evaluate((FormulaNode) fNode.d().get(0), cell);
        // An empty argument counts as 0.
        if (result == null) {
            return 0.0;
        }
        if (result instanceof CellValue) {
            return result;
        }
        // Arrays are handed to ArrayLogic.b as a whole instead of being processed element by
        // element here.
        if (result instanceof Object[]) {
            return ArrayLogic.b(context, result);
        }
        switch (TypeCodes.a(result.getClass())) {
            case 3: // Boolean
                // A Boolean gives its numeric value, 1.0 or 0.0, and no absolute value is needed.
                if ((Boolean) result) {
                    return 1.0;
                }
                return 0.0;
            case 14: // Double
                // Math.abs turns -0.0 into 0.0 and -2.5 into 2.5.
                return Math.abs(((Double) result).doubleValue());
            case 16: // NumberValue
                // A NumberValue is first converted with CellAddress.a using context.b().a(), and
                // only the converted double has its sign removed.
                return Math.abs(CellAddress.a((NumberValue) result, context.b().a()));
            // This code and every type without a case produce Value.
            case 18:
                return CellValue.Value;
            default:
                return CellValue.Value;
        }
    }

}
