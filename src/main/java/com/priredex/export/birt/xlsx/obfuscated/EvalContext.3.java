/*
 * Evaluates parsed formula nodes against workbook cells: binary and unary operators, a
 * declining-balance depreciation, TIME, a truncating round, case change, trimming, text-to-number
 * conversion, and the resolution of single-cell references and ranges. Operators read each operand
 * by its node type, sending type 1 to evaluateValue, type 2 to dispatchByType and type 3 to
 * evaluateFunction, while the functions use the general evaluate. Values are then coerced with
 * ValueConverter using the date system from the shared WorkbookContext. An error value of type
 * CellValue short-circuits, so the first one met becomes the result. Reference and range
 * resolution switches on the parent function's index in FUNCTION_NAMES to decide whether to return
 * a cell value, a count, a position, a boolean or an Area.
 */
package com.priredex.export.birt.xlsx.obfuscated;

class EvalContext {

    /**
     * Shared workbook state: its settings supply the date system for every conversion in this
     * class, it is passed to ScalarLogic and ArrayLogic, and its active sheet supplies the
     * workbook placed in an Area.
     */
    WorkbookContext context;
    boolean dirty;
    int rowIndex;
    private boolean evaluating = false;

    /**
     * Depreciation for one period from four required arguments and an optional fifth: a starting
     * value, an amount that is never depreciated, a divisor, the period count and a factor. The
     * loop repeatedly applies the factor to the remaining value and caps the result at what is
     * still depreciable.
     */
    private Object computeDdb(FormulaNode function, Cell cell) {
        // Four arguments are read without a size check, so the node must carry at least four.
        FormulaNode arg0 = function.getArguments().get(0);
        FormulaNode arg1 = function.getArguments().get(1);
        FormulaNode arg2 = function.getArguments().get(2);
        FormulaNode arg3 = function.getArguments().get(3);

        Object value;
        Object cost, salvage, life, period;

        // All four operands are evaluated before any conversion, and the empty-operand checks run
        // before the error checks.
        value = evaluate(arg0, cell);
        cost = evaluate(arg1, cell);
        salvage = evaluate(arg2, cell);
        period = evaluate(arg3, cell);

        if (value == null)
            value = 0.0;
        if (cost == null)
            cost = 0.0;
        // An empty dSalvage argument is the divisor in the per-period formula, so it reports a
        // division error rather than defaulting to zero like the others.
        if (salvage == null)
            return CellValue.Div;
        if (period == null)
            period = 0.0;

        // Conversions run in argument order, so when several arguments are errors the first
        // argument's error is returned.
        value = ValueConverter.toDouble(value, context.getSettings().getDateSystem());
        if (value instanceof CellValue)
            return value;

        cost = ValueConverter.toDouble(cost, context.getSettings().getDateSystem());
        if (cost instanceof CellValue)
            return cost;

        salvage = ValueConverter.toDouble(salvage, context.getSettings().getDateSystem());
        if (salvage instanceof CellValue)
            return salvage;

        period = ValueConverter.toDouble(period, context.getSettings().getDateSystem());
        if (period instanceof CellValue)
            return period;

        double dValue = (Double) value;
        double dCost = (Double) cost;
        double dSalvage = (Double) salvage;
        // Guards the division by dSalvage in the loop below.
        if (dSalvage == 0)
            return CellValue.Div;
        double dPeriod = (Double) period;

        // The factor defaults to 2.0 when no fifth argument is given; an empty fifth argument sets
        // it to 0.0, which makes every period's depreciation zero.
        double dLife = 2.0;

        if (function.getArguments().size() > 4) {
            life = evaluate(function.getArguments().get(4), cell);
            life = ValueConverter.toDouble(life, context.getSettings().getDateSystem());
            if (life == null)
                dLife = 0.0;
            else if (life instanceof CellValue)
                return life;
            else
                dLife = (Double) life;
        }

        // survivingValue holds the most recent period's depreciation, which is the result, while
        // totalDepr sums all earlier periods.
        double survivingValue = 0.0;
        double totalDepr = 0.0;
        // dPeriod may be fractional, so the loop runs ceil(dPeriod) times; when dPeriod is 0 or
        // negative the loop never runs and the result is 0.0.
        for (int i = 0; i < dPeriod; i++) {
            // Each period takes the remaining book value times dLife divided by dSalvage; with
            // dValue 1000, dCost 100, dSalvage 5 and dLife 2, period 1 gives 400 and period 2
            // gives 240.
            survivingValue = (dValue - totalDepr) * dLife / dSalvage;
            // Depreciation may not exceed the non-recoverable portion of original cost.
            if (survivingValue > dValue - dCost - totalDepr) {
                survivingValue = dValue - dCost - totalDepr;
                // The capped amount is returned only if the cap is hit on the last pass; hit
                // earlier, the result is 0.0. With dValue 1000, dCost 900, dSalvage 5 and dLife 2,
                // period 1 returns 100, but period 3 caps on its first pass and returns 0.0. A
                // fractional dPeriod never equals i + 1, so a capped fractional period also
                // returns 0.0.
                if (i == (dPeriod - 1))
                    return survivingValue;
                else
                    return 0.0;
            }
            // Only uncapped amounts are added to the running total, because the capped branch
            // always returns.
            totalDepr += survivingValue;
        }

        return survivingValue;

    }

    /**
     * Shared by a two-operand comparison and unary plus. Both forms read operands by node type,
     * and a node type other than 1, 2 or 3 leaves the operand null.
     */
    private Object evalCompareEqual(FormulaNode function, Cell cell) {
        // Opcode 3 is the binary comparison handled here; any other opcode is treated as unary
        // plus on the first argument.
        if (function.getOpCodes()[0] == 3) {
            FormulaNode arg0 = function.getArguments().get(0);
            FormulaNode arg1 = function.getArguments().get(1);
            Object op0 = null;
            Object op1 = null;
            Object retval = null;
            // Node type 1 goes to evaluateValue, 2 to dispatchByType and 3 to evaluateFunction;
            // any other type leaves op0 null, and ScalarLogic.compare receives that null.
            switch (arg0.getNodeType()) {
                case 1:
                    op0 = evaluateValue(arg0, cell);
                    break;
                case 2:
                    op0 = dispatchByType(arg0, cell);
                    break;
                case 3:
                    op0 = evaluateFunction(arg0, cell);
                    break;
            }

            switch (arg1.getNodeType()) {
                case 1:
                    op1 = evaluateValue(arg1, cell);
                    break;
                case 2:
                    op1 = dispatchByType(arg1, cell);
                    break;
                case 3:
                    op1 = evaluateFunction(arg1, cell);
                    break;
            }

            // With the blank-as-zero option, whitespace-only text on either side compares as 0.0.
            if (cell != null && cell.getOptions().isBlankAsZero()) {
                // Text that is empty after trimming, such as "   ", becomes 0.0; any other text is
                // still compared as text.
                if (op0 != null && op0 instanceof String && "".equals(((String) op0).trim()))
                    op0 = 0.0;
                if (op1 != null && op1 instanceof String && "".equals(((String) op1).trim()))
                    op1 = 0.0;
            }
            // Operands go to ScalarLogic.compare without conversion, arrays and nulls included;
            // the final true flag is the only difference from the comparison in evalCompareStrict.
            retval = ScalarLogic.compare(context, op0, op1, true);

            return retval;
        }
        FormulaNode arg0 = function.getArguments().get(0);
        Object o = null;
        switch (arg0.getNodeType()) {
            case 1:
                o = evaluateValue(arg0, cell);
                // Unary plus converts a literal to a number, while references and function results
                // pass through unchanged.
                return ValueConverter.toDouble(o, context.getSettings().getDateSystem());
            case 2:
                o = dispatchByType(arg0, cell);
                break;
            case 3:
                o = evaluateFunction(arg0, cell);
                break;
        }
        // A node type outside 1 to 3 reaches this return with o still null.
        return o;
    }

    /**
     * Unary minus accepts different types depending on where the operand comes from. A literal
     * accepts booleans, numbers, date-times, numeric text and arrays. A reference accepts numbers,
     * date-times and, inside an array, ranges. A function result accepts only numbers.
     */
    private Object evalCompareStrict(FormulaNode function, Cell cell) {
        // Opcode 4 compares its two operands with the last flag of ScalarLogic.compare set to
        // false; any other opcode is unary minus.
        if (function.getOpCodes()[0] == 4) {
            FormulaNode arg0 = function.getArguments().get(0);
            FormulaNode arg1 = function.getArguments().get(1);
            Object op0 = null;
            Object op1 = null;
            Object retval = null;
            switch (arg0.getNodeType()) {
                case 1:
                    op0 = evaluateValue(arg0, cell);
                    break;
                case 2:
                    op0 = dispatchByType(arg0, cell);
                    break;
                case 3:
                    op0 = evaluateFunction(arg0, cell);
                    break;
            }

            switch (arg1.getNodeType()) {
                case 1:
                    op1 = evaluateValue(arg1, cell);
                    break;
                case 2:
                    op1 = dispatchByType(arg1, cell);
                    break;
                case 3:
                    op1 = evaluateFunction(arg1, cell);
                    break;
            }
            retval = ScalarLogic.compare(context, op0, op1, false);
            return retval;
        }
        FormulaNode arg0 = function.getArguments().get(0);
        Object o = null;
        switch (arg0.getNodeType()) {
            case 1:
                o = evaluateValue(arg0, cell);
                // An empty operand negates to 0.0, and errors pass through unchanged.
                if (o == null) {
                    o = 0.0;
                } else if (o instanceof CellValue) {
                    return o;
                } else {
                    // The casts in the branches show the codes: 3 is a Boolean, 14 a Double, 16 a
                    // NumberValue and 18 a String.
                    switch (TypeCodes.codeOf(o.getClass())) {
                        case 3:
                            // Unary minus on a literal: TRUE becomes -1.0 and FALSE 0.0, and a
                            // numeric string is parsed and negated, while any other string is a
                            // value error.
                            o = ((Boolean) o).booleanValue() ? -1.0 : 0.0;
                            break;
                        case 14:
                            o = -1.0 * (Double) o;
                            break;
                        case 16:
                            // A date-time is negated as its serial number in the workbook's date
                            // system.
                            o = -1.0 * CellAddress.toSerial((NumberValue) o, context.getSettings().getDateSystem());
                            break;
                        case 18:
                            if (StringChecks.isNumeric((String) o))
                                o = -1.0 * DoubleFormatter.parse((String) o);
                            else
                                o = CellValue.Value;
                            break;
                        default:
                            // Array literals are negated element by element on a copy; empty
                            // elements are left empty and text elements become value errors.
                            if (o instanceof Object[][]) {
                                Object[][] objects = MatrixUtil.copy((Object[][]) o);
                                for (int i = 0; i < objects.length; i++) {
                                    Object[] objects2 = objects[i];
                                    for (int j = 0; j < objects2.length; j++) {
                                        Object object2 = objects2[j];
                                        if (object2 == null)
                                            continue;

                                        switch (TypeCodes.codeOf(object2.getClass())) {
                                            case 3:
                                                // Array booleans negate like scalar booleans, TRUE
                                                // to -1.0 and FALSE to 0.0.
                                                if ((Boolean) object2)
                                                    objects2[j] = -1.0;
                                                else
                                                    objects2[j] = 0.0;
                                                break;
                                            case 14:
                                                objects2[j] = -1.0 * (Double) object2;
                                                break;
                                            case 16:
                                                objects2[j] = -1.0 * CellAddress.toSerial((NumberValue) object2, context.getSettings().getDateSystem());
                                                break;
                                            default:
                                                // Any element of another type, text included,
                                                // becomes a value error, while the remaining
                                                // elements are still negated.
                                                objects2[j] = CellValue.Value;
                                                break;
                                        }
                                    }
                                }
                            } else
                                o = CellValue.Value;
                            break;
                    }
                }
                break;
            case 2:
                o = dispatchByType(arg0, cell);
                if (o == null) {
                    o = 0.0;
                } else if (o instanceof CellValue) {
                    return o;
                } else {
                    // A referenced boolean has no case here, so it reaches the default branch and
                    // becomes a value error, unlike a boolean literal.
                    switch (TypeCodes.codeOf(o.getClass())) {
                        case 14:
                            o = -1.0 * (Double) o;
                            break;
                        case 16:
                            o = -1.0 * CellAddress.toSerial((NumberValue) o, context.getSettings().getDateSystem());
                            break;
                        case 18:
                            // Referenced text is a value error even when it looks numeric, whereas
                            // numeric literal text is parsed.
                            o = CellValue.Value;
                            break;
                        default:
                            // A referenced range is negated element-wise only when the reference
                            // sits inside an array; otherwise the whole operand is a value error.
                            if (o instanceof Object[][] && isNestedInArray(arg0)) {
                                Object[][] objects = MatrixUtil.copy((Object[][]) o);
                                for (int i = 0; i < objects.length; i++) {
                                    Object[] objects2 = objects[i];
                                    for (int j = 0; j < objects2.length; j++) {
                                        Object object2 = objects2[j];

                                        if (object2 == null)
                                            continue;

                                        switch (TypeCodes.codeOf(object2.getClass())) {
                                            // Inside the copied range, booleans negate to -1.0 or
                                            // 0.0 and other element types become value errors, as
                                            // they do for array literals.
                                            case 3:
                                                if ((Boolean) object2)
                                                    objects2[j] = -1.0;
                                                else
                                                    objects2[j] = 0.0;
                                                break;
                                            case 14:
                                                objects2[j] = -1.0 * (Double) object2;
                                                break;
                                            case 16:
                                                objects2[j] = -1.0 * CellAddress.toSerial((NumberValue) object2, context.getSettings().getDateSystem());
                                                break;
                                            default:
                                                objects2[j] = CellValue.Value;
                                                break;
                                        }
                                    }
                                }
                            } else
                                o = CellValue.Value;
                            break;
                    }
                }
                break;
            case 3:
                o = evaluateFunction(arg0, cell);
                if (o == null) {
                    o = 0.0;
                } else if (o instanceof CellValue) {
                    return o;
                } else {
                    // A function result can only be negated when it is a number; every other type
                    // becomes a value error.
                    switch (TypeCodes.codeOf(o.getClass())) {
                        case 14:
                            o = -1.0 * (Double) o;
                            break;
                        case 18:
                            o = CellValue.Value;
                            break;
                        default:
                            o = CellValue.Value;
                            break;
                    }
                }
                break;
        }
        // A node type outside 1 to 3 returns null rather than 0.0.
        return o;
    }

    /**
     * Multiplies two operands that are both evaluated before either is checked. An empty left side
     * counts as 0.0, an empty right side makes the product 0.0, and an array on either side goes
     * to ArrayLogic.multiply.
     */
    private Object evalMultiply(FormulaNode function, Cell cell) {
        FormulaNode arg0 = function.getArguments().get(0);
        FormulaNode arg1 = function.getArguments().get(1);

        Object op0 = null, op1 = null;
        switch (arg0.getNodeType()) {
            case 1:
                op0 = evaluateValue(arg0, cell);
                break;
            case 2:
                op0 = dispatchByType(arg0, cell);
                break;
            case 3:
                op0 = evaluateFunction(arg0, cell);
                break;
        }

        switch (arg1.getNodeType()) {
            case 1:
                op1 = evaluateValue(arg1, cell);
                break;
            case 2:
                op1 = dispatchByType(arg1, cell);
                break;
            case 3:
                op1 = evaluateFunction(arg1, cell);
                break;
        }

        if (op0 == null)
            op0 = 0.0;
        else {
            // An array on the left is handed to ArrayLogic before any scalar conversion; the right
            // side is checked the same way after the left side's error check.
            if (op0 instanceof Object[])
                return ArrayLogic.multiply(context, op0, op1);
            else
                op0 = ValueConverter.toDouble(op0, context.getSettings().getDateSystem());
        }

        // Only a conversion failure of a non-empty left operand can produce this error.
        if (op0 instanceof CellValue)
            return op0;

        // An empty right operand makes the product 0.0 once the left side is known not to be an
        // error.
        if (op1 == null)
            return 0.0;

        // By now op0 has been converted, or is 0.0 if it was empty, so a right-hand array is
        // multiplied by a scalar.
        if (op1 instanceof Object[])
            return ArrayLogic.multiply(context, op0, op1);

        op1 = ValueConverter.toDouble(op1, context.getSettings().getDateSystem());

        if (op1 instanceof CellValue)
            return op1;

        return (Double) op0 * (Double) op1;
    }

    /**
     * Divides the first operand by the second. Unlike evalMultiply, it returns a dividend error
     * before the divisor is evaluated, and it leaves number conversion to ScalarLogic.divide or
     * ArrayLogic.divide.
     */
    private Object evalDivide2(FormulaNode function, Cell cell) {
        FormulaNode arg0 = function.getArguments().get(0);
        FormulaNode arg1 = function.getArguments().get(1);

        Object op0 = null, op1 = null;
        switch (arg0.getNodeType()) {
            case 1:
                op0 = evaluateValue(arg0, cell);
                break;
            case 2:
                op0 = dispatchByType(arg0, cell);
                break;
            case 3:
                op0 = evaluateFunction(arg0, cell);
                break;
        }

        // An error in the first operand is returned before the second operand is evaluated.
        if (op0 == null)
            op0 = 0.0;
        else if (op0 instanceof CellValue)
            return op0;

        switch (arg1.getNodeType()) {
            case 1:
                op1 = evaluateValue(arg1, cell);
                break;
            case 2:
                op1 = dispatchByType(arg1, cell);
                break;
            case 3:
                op1 = evaluateFunction(arg1, cell);
                break;
        }

        // An empty divisor counts as zero and gives a division error.
        if (op1 == null)
            return CellValue.Div;

        // Because the dividend's error is returned first, it wins when both operands are errors.
        if (op1 instanceof CellValue)
            return op1;

        // If either side is an array the division is done element-wise; otherwise ScalarLogic
        // handles scalar conversion and errors.
        if (ArrayCheck.isArray(op0) || ArrayCheck.isArray(op1)) {
            // An empty dividend has already become 0.0 and is passed to ArrayLogic in that form.
            return ArrayLogic.divide(context, op0, op1);
        }

        return ScalarLogic.divide(context, op0, op1);
    }

    /**
     * Builds a time-of-day fraction from hour, minute and second arguments. Each argument is
     * converted with toNumber and then either truncated to an int or replaced by the matching
     * field of a date-time.
     */
    private Object evalTime(FormulaNode function, Cell cell) {
        Object[] operands = new Object[3];
        for (int i = 0; i < 3; i++) {
            FormulaNode argi = function.getArguments().get(i);
            // Each argument is evaluated and checked before the next one is read, so an error in
            // the hour stops minute and second from being evaluated.
            operands[i] = evaluate(argi, cell);
            operands[i] = ValueConverter.toNumber(operands[i], context.getSettings().getDateSystem());
            if (operands[i] instanceof CellValue)
                return operands[i];

            // Only a Double (code 14) or a NumberValue (code 16) is accepted; anything else left
            // after toNumber is a value error.
            switch (TypeCodes.codeOf(operands[i].getClass())) {
                case 14:
                    // Fractional parts of numeric operands are dropped by the int cast, so 1.9
                    // hours counts as 1.
                    operands[i] = (int) NumberCoercer.asDouble(operands[i]);
                    break;
                case 16:
                    // A date-time operand supplies only the component matching its position: hour
                    // from the first, minute from the second, second from the third.
                    switch (i) {
                        case 0:
                            operands[0] = ((NumberValue) operands[0]).getHour();
                            break;
                        case 1:
                            operands[1] = ((NumberValue) operands[1]).getMinute();
                            break;
                        case 2:
                            operands[2] = ((NumberValue) operands[2]).getSecond();
                            break;
                    }
                    break;
                default:
                    return CellValue.Value;
            }
        }

        int hour, min, seconds;
        hour = (Integer) operands[0];
        min = (Integer) operands[1];
        seconds = (Integer) operands[2];

        // Carries overflow upward, so TIME(0,0,125) becomes 0:02:05 and TIME(25,0,0) wraps to
        // 1:00:00, giving 1/24, about 0.041667.
        min += seconds / 60;
        // Java integer division and % truncate toward zero, so TIME(0,0,-30) carries 0 minutes,
        // keeps -30 seconds and ends as a negative n.
        seconds = seconds % 60;

        hour += min / 60;
        min = min % 60;
        // The hour wraps into 0..23, but negative inputs keep their sign through % and can still
        // make n negative.
        hour = hour % 24;

        // For example, hour 1, min 30 and seconds 0 give 5400 / 86400 = 0.0625.
        double n = ((hour * 3600) + (min * 60) + seconds) / 86400.0;

        // A negative time fraction cannot be represented, so it becomes a number error instead of
        // a value.
        if (n < 0)
            return CellValue.Number;
        else
            return n;
    }

    /**
     * Truncates the first argument toward zero at the digit position given by the optional second
     * argument, which defaults to 0. A date-time is rounded as its serial number.
     */
    private Object evalRound(FormulaNode function, Cell cell) {
        FormulaNode arg0 = function.getArguments().get(0);

        Object op_a, op_b = null;

        op_a = evaluate(arg0, cell);
        op_a = ValueConverter.toNumber(op_a, context.getSettings().getDateSystem());
        if (op_a instanceof CellValue)
            return op_a;

        // The digits argument is read only when there are exactly two arguments; with any other
        // count, Cb stays 0.
        if (function.getArguments().size() == 2) {
            FormulaNode arg1 = function.getArguments().get(1);
            op_b = evaluate(arg1, cell);
            op_b = ValueConverter.toNumber(op_b, context.getSettings().getDateSystem());
            if (op_b instanceof CellValue)
                return op_b;
        }

        // After toNumber the value is either a NumberValue, taken as its serial in the workbook's
        // date system, or a value cast to Double.
        double Ca = op_a instanceof NumberValue
                ? CellAddress.toSerial((NumberValue) op_a, context.getSettings().getDateSystem())
                : (Double) op_a;

        // Zero is returned as is, skipping the power and rounding steps.
        if (Ca == 0.0)
            return Ca;

        int Cb = 0;
        if (op_b != null) {
            // The int cast truncates the digits argument, so 1.7 digits means 1.
            Cb = (int) NumberCoercer.asDouble(op_b);
        }

        // The power is taken before Cb is clamped, so a negative Cb still truncates to the left of
        // the decimal point: 1234.5 with Cb -2 uses pow 0.01 and gives 1200.
        double pow = Math.pow(10, Cb);
        // DecimalUtil.round is given at least 0 digits; the truncation itself has already used the
        // negative position.
        if (Cb < 0)
            Cb = 0;
        // Cuts the digits beyond the requested precision, towards zero.
        if (Ca > 0) {
            // With 3.14159 and 2 digits, floor(314.159) / 100 gives 3.14, and DecimalUtil.round is
            // then applied at 2 places.
            return DecimalUtil.round(Math.floor(Ca * pow) / pow, Cb);
        } else {
            // For -3.14159, ceil(-314.159) is -314, so the result is -3.14 rather than -3.15.
            return DecimalUtil.round(Math.ceil(Ca * pow) / pow, Cb);
        }

    }

    /**
     * Converts the argument to text with ObjectConverter.asString and changes its case. An empty
     * argument gives an empty string, and errors pass through. toUpperCase and toLowerCase without
     * a Locale use the JVM default locale.
     */
    private Object evalUpperLower(FormulaNode function, Cell cell, boolean uppercase) {
        FormulaNode arg0 = function.getArguments().get(0);

        Object op = evaluate(arg0, cell);

        if (op == null)
            return "";

        if (op instanceof CellValue)
            return op;

        if (uppercase)
            return ObjectConverter.asString(op).toUpperCase();
        else
            return ObjectConverter.asString(op).toLowerCase();
    }

    /**
     * Trims text, or every element of an array. String.trim removes only leading and trailing
     * characters up to the space character, so runs of inner spaces are kept.
     */
    private Object evalTrim(FormulaNode function, Cell cell) {
        FormulaNode arg0 = function.getArguments().get(0);

        Object op = evaluate(arg0, cell);

        // An empty argument stays empty here, whereas evalUpperLower turns it into an empty
        // string.
        if (op == null)
            return null;

        if (op instanceof CellValue)
            return op;

        if (op instanceof Object[][]) {
            // Works on the copy from MatrixUtil.copy rather than on the evaluated array,
            // converting each non-empty element to trimmed text.
            op = MatrixUtil.copy((Object[][]) op);

            Object[][] objects = (Object[][]) op;
            for (int i = 0; i < objects.length; i++) {
                Object[] objects2 = objects[i];
                // Rows of the copied matrix may be null, and such rows are skipped.
                if (objects2 == null)
                    continue;
                for (int j = 0; j < objects2.length; j++) {
                    Object object2 = objects2[j];

                    if (object2 == null)
                        continue;

                    // Every non-empty element, numbers and booleans included, is stored as trimmed
                    // text, so an array of numbers comes back as strings.
                    objects2[j] = ObjectConverter.asString(object2).trim();
                }
            }
            return op;
        }

        // A scalar goes through ValueConverter.toText, and its error result is returned before the
        // cast to String.
        op = ValueConverter.toText(op);
        if (op instanceof CellValue)
            return op;

        return ((String) op).trim();
    }

    /**
     * Turns text into a number. Empty gives 0.0, a boolean gives a value error, and text is parsed
     * after its commas are dropped. Any other type, numbers and date-times included, is returned
     * as evaluated.
     */
    private Object evalValue2(FormulaNode function, Cell cell) {
        FormulaNode arg0 = function.getArguments().get(0);

        Object op = evaluate(arg0, cell);

        if (op == null)
            return 0.0;

        switch (TypeCodes.codeOf(op.getClass())) {
            case 3:
                // Booleans are not accepted and give a value error; other non-text values pass
                // through unchanged.
                return CellValue.Value;
            case 18:
                String v = ObjectConverter.asString(op);

                // Commas are removed before parsing, so "1,234" reads as 1234.
                v = StringEscaper.replace(v, ",", null);

                // Text that is empty once the commas are removed, such as ",", is a value error
                // instead of 0.0.
                if (v != null && !"".equals(v)) {
                    op = StringChecks.parse(v, true);
                    // The parser returns the text unchanged when it is not a number, which is
                    // reported as a value error.
                    if (op instanceof String)
                        return CellValue.Value;
                    else
                        return op;
                } else
                    return CellValue.Value;

        }

        // Type codes other than 3 and 18 fall out of the switch and return the value unconverted.
        return op;
    }

    /**
     * Resolves a single-cell reference; the function that contains the reference decides whether the cell's value, a
     * number derived from it or an Area for the cell is returned.
     */
    private Object evalReference(FormulaNode function, CodeContext codeContext, Cell cell, int refRow, int refCol) {
        // Without an enclosing function the reference resolves to the referenced cell's value;
        // calculateRange runs first, before the value is read.
        if (function == null || function.getParent() == null) {

            final Cell refCell;
            refCell = codeContext.getSheet().getCell(refRow, refCol, false);
            // calculateRange is given the formula's own cell and the referenced cell, and in every
            // branch that reads a value it runs before resolveValue.
            calculateRange(cell, refCell);
            Object retval = resolveValue(refCell);

            return retval;
        }

        // The parent's name is looked up in FUNCTION_NAMES, and its index picks the branch; a name
        // that is not found matches no case and takes the default branch.
        switch (FUNCTION_NAMES.indexOf(function.getParent().getName())) {
            case 23: {
                // When the reference is the second argument, an Area for the single cell is
                // returned instead of the cell's value.
                if (function.getParent().getArguments().get(1) == function) {
                    Area area = new Area();
                    area.range.lastRow = refRow;
                    area.range.firstRow = refRow;
                    area.range.lastCol = refCol;
                    area.range.firstCol = refCol;
                    area.sheetIndex = codeContext.getSheetIndex();
                    return area;
                }
                Cell refCell1 = codeContext.getSheet().getCell(refRow, refCol, false);
                calculateRange(cell, refCell1);
                // A referenced cell of type 7 yields null instead of its resolved value.
                if (refCell1.getCellType() == 7)
                    return null;
                return resolveValue(refCell1);
            }
            case 24:
                // Returns the one-based column of the reference, so column index 0 gives 1.0.
                return refCol + 1d;
            // A single-cell reference under these parents counts as 1.0 without the cell being
            // read.
            case 25:
            case 26:
                return 1d;
            case 27: {
                Cell refCell1 = codeContext.getSheet().getCell(refRow, refCol, false);
                calculateRange(cell, refCell1);
                return resolveValue(refCell1);
            }
            case 28:
            case 29: {
                Cell refCell1 = codeContext.getSheet().getCell(refRow, refCol, false);
                calculateRange(cell, refCell1);
                Object val = resolveValue(refCell1);
                if (val == null)
                    return 0d;
                // Counts 1.0 for any non-empty value when the parent is COUNTA, otherwise only for
                // numbers.
                if ("COUNTA".equals(function.getParent().getName()))
                    return 1d;
                // Only code 14, a Double, counts; text, booleans and date-times give 0.0.
                if (TypeCodes.codeOf(val.getClass()) == 14)
                    return 1d;
                return 0d;
            }
            case 30:
            case 31: {
                // findCell is used instead of getCell here, so a cell that does not exist gives an
                // empty result.
                final Cell srcCell = codeContext.getSheet().findCell(refRow, refCol);

                if (srcCell == null)
                    return null;

                calculateRange(cell, srcCell);

                Object val = resolveValue(srcCell);

                // Inside IF, only the condition argument is coerced to a boolean; the other
                // arguments return the raw value.
                if (("IF".equals(function.getParent().getName())) && (function.getParent().getArguments().get(0) != function))
                    return val;

                // An empty cell reads as false. A number is false only when its magnitude is below
                // Double.MIN_VALUE, which leaves just 0.0 and -0.0.
                if (val == null)
                    return false;

                // Numbers are true unless zero, booleans pass through, and text is true or false
                // only when it matches one of two names, otherwise empty.
                if (TypeCodes.codeOf(val.getClass()) == 14)
                    return (Math.abs((Double) val) < Double.MIN_VALUE) ? false : true;
                if (TypeCodes.codeOf(val.getClass()) == 3)
                    return (Boolean) val;

                // The text is upper-cased before the lookup, so the match ignores case, and the
                // same FUNCTION_NAMES list is searched for the two names.
                final String s = ObjectConverter.asString(val).toUpperCase();

                switch (FUNCTION_NAMES.indexOf(s)) {
                    case 37:
                        return true;

                    case 38:
                        return false;

                    default:
                        return null;

                }
            }
            case 32:
                // Returns the one-based row of the reference.
                return refRow + 1d;
            case 33: {
                // This behaves like the default branch, returning null for a type 7 cell and the
                // resolved value otherwise.
                Cell dataCell = codeContext.getSheet().getCell(refRow, refCol, false);
                calculateRange(cell, dataCell);

                switch (dataCell.getCellType()) {
                    case 7:
                        return null;

                    default:
                        return resolveValue(dataCell);
                }
            }
            case 34:
            case 35: {
                // These parents receive an Area carrying the workbook and context instead of a
                // value.
                Area a = new Area();
                a.range.firstRow = refRow;
                a.range.lastRow = refRow;
                a.range.firstCol = refCol;
                a.range.lastCol = refCol;
                a.sheetIndex = codeContext.getSheetIndex();
                // The workbook comes from the shared context's active sheet, not from codeContext,
                // which is stored separately.
                a.workbook = this.context.getActiveSheet().getWorkbook();
                a.context = codeContext;
                return a;
            }
            case 36: {
                // As with index 23, only the second argument becomes an Area, but this Area also
                // carries the workbook and the context.
                if (function.getParent().getArguments().get(1) == function) {
                    Area a = new Area();
                    a.range.firstRow = refRow;
                    a.range.lastRow = refRow;
                    a.range.firstCol = refCol;
                    a.range.lastCol = refCol;
                    a.sheetIndex = codeContext.getSheetIndex();
                    a.workbook = this.context.getActiveSheet().getWorkbook();
                    a.context = codeContext;
                    return a;
                }
                Cell refCell1 = codeContext.getSheet().getCell(refRow, refCol, false);
                calculateRange(cell, refCell1);
                if (refCell1.getCellType() == 7)
                    return null;
                return resolveValue(refCell1);
            }
            default: {
                // normal ref
                Cell refCell0 = null;
                refCell0 = codeContext.getSheet().getCell(refRow, refCol, false);
                calculateRange(cell, refCell0);
                if (refCell0.getCellType() == 7) {
                    return null;
                }

                Object retval = resolveValue(refCell0);
                return retval;
            }
        }
    }

    /**
     * Reads a block of cells into a numeric matrix; an absent cell, an empty value or a non-numeric value yields an error.
     */
    private Object toDoubleArray(FormulaNode pa, CodeContext codeContext, Cell dataCell, int firstRow, int lastRow, int firstCol,
            int lastCol) {
        // One row array per range row, each lastCol - firstCol + 1 wide, so rows 0 to 2 and
        // columns 0 to 1 give three rows of two entries.
        double[][] values_double = new double[lastRow - firstRow + 1][];
        for (int i = 0; i <= lastRow - firstRow; i++) {
            values_double[i] = new double[lastCol - firstCol + 1];
        }
        // The loop index is a sheet row number, and subtracting firstRow maps it into the matrix.
        for (int i = firstRow; i <= lastRow; i++) {
            RowData row = codeContext.getSheet().getRows().getRow(i);
            // A missing row leaves its entries at 0.0, but a missing cell within an existing row
            // is a value error.
            if (row == null)
                continue;
            for (int j = firstCol; j <= lastCol; j++) {
                // The first problem cell ends the read with a single error result instead of a
                // partial matrix.
                dataCell = row.getCell(j);
                if (dataCell == null)
                    return CellValue.Value;
                Object value = resolveValue(dataCell);
                if (value == null)
                    return CellValue.Value;
                if (value instanceof CellValue)
                    return value;
                // Only numbers and date-time values are accepted; dates are stored as serial
                // numbers in the workbook's date system.
                switch (TypeCodes.codeOf(value.getClass())) {
                    case 14:
                        values_double[i - firstRow][j - firstCol] = (Double) value;
                        break;
                    case 16:
                        values_double[i - firstRow][j - firstCol] = CellAddress.toSerial((NumberValue) value, context.getSettings().getDateSystem());
                        break;
                    default:
                        return CellValue.Value;
                }
            }
        }
        return values_double;
    }

    /**
     * Reads a block of cells into a numeric matrix; non-numeric values count as zero, and errors are returned unless the
     * flag is set.
     */
    private Object toNumericMatrix(FormulaNode pa, CodeContext codeContext, Cell dataCell, int firstRow, int lastRow, int firstCol,
            int lastCol, boolean dontEvaluateFormulas) {
        double[][] values_double = new double[lastRow - firstRow + 1][];
        for (int i = 0; i <= lastRow - firstRow; i++) {
            values_double[i] = new double[lastCol - firstCol + 1];
        }
        for (int i = firstRow; i <= lastRow; i++) {
            RowData row = codeContext.getSheet().getRows().getRow(i);
            if (row == null)
                continue;

            for (int j = firstCol; j <= lastCol; j++) {
                dataCell = row.getCell(j);

                // Missing rows and cells leave their entries at 0.0.
                if (dataCell == null)
                    continue;

                // resolveValue runs for every existing cell even when dontEvaluateFormulas is set;
                // the flag only decides whether an error result ends the read.
                Object value = resolveValue(dataCell);

                if (values_double == null)
                    values_double[i - firstRow][j - firstCol] = 0d;
                else {
                    // Unless dontEvaluateFormulas is set, the first error value found is returned;
                    // anything not a Double is stored as 0.0.
                    if (!dontEvaluateFormulas && value instanceof CellValue)
                        return value;
                    if (!(value instanceof Double))
                        values_double[i - firstRow][j - firstCol] = 0d;
                    else
                        values_double[i - firstRow][j - firstCol] = (Double) value;
                }
            }
        }
        return values_double;
    }

    /**
     * Evaluates a cell range. A multi-row, single-column range inside certain functions is intersected with the formula's
     * own row; otherwise the cached range value is returned.
     */
    Object evalRange(FormulaNode function, CodeContext codeContext, Cell cell, int firstRow, final int lastRow, int firstCol,
            final int lastCol) {
        // Array formulas skip the intersection and receive the whole range.
        if (function.getParent() != null && cell != null && !cell.isArrayFormula()) {
            // Only parent index 39 applies the row intersection; every other parent, and any
            // single-row range, falls through to the cache.
            switch (FUNCTION_NAMES.indexOf(function.getParent().getName())) {
                case 39:
                    // A multi-row range used as a single value is intersected with the formula's
                    // own row; it must be a single column, and a row outside the range gives a
                    // value error.
                    if (firstRow != lastRow) {
                        if (firstCol != lastCol)
                            return CellValue.Value;

                        // With the formula in row 5 and a one-column range over rows 2 to 10, the
                        // row-5 cell of that column is returned.
                        if ((cell.getRow() >= firstRow) && (cell.getRow() <= lastRow)) {
                            // evalReference switches on the same parent, and index 39 is not one
                            // of its cases, so its default branch reads the cell, giving null for
                            // a type 7 cell.
                            return evalReference(function, codeContext, cell, cell.getRow(), firstCol);
                        } else
                            return CellValue.Value;
                    }
                    break;
                default:
                    break;
            }
        }

        // Any other case reads the range through the cache; a null cache entry yields an empty
        // result.
        final RangeResult r = getCachedRange(codeContext.getSheetIndex(), firstRow, firstCol, lastRow, lastCol, true, true, true);

        // Only the value of the cached result is returned, and the rest of the RangeResult is
        // discarded.
        if (r != null)
            return r.value;
        return null;
    }

}
