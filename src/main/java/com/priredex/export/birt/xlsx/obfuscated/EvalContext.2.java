/*
 * Evaluates formula operators and spreadsheet functions for one cell: comparison and equality,
 * text joining, addition, month shifting of dates, depreciation, standardisation, forecasting,
 * database aggregates and array statistics. Each method reads the child nodes from its
 * FormulaNode's argument list and evaluates them through evaluate, evalValue, or the type-based
 * helpers evaluateFunction, evalCellArg and dispatchByType. It then converts the results with
 * ValueConverter under the workbook's date system. Errors travel as CellValue objects returned in
 * place of a result, and null stands for an empty cell. The shared workbook field supplies the
 * date system and is handed to ScalarLogic and ArrayLogic, so it must be set before any method
 * here runs.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

class EvalContext {
    /**
     * Read on nearly every conversion for its date system and passed to the scalar and array logic
     * helpers; the methods here dereference it without a check, so it must be non-null.
     */
    WorkbookContext workbook;
    private HashMap valueCache;
    int rowIndex;
    private ArrayList entries;
    private boolean evaluating = false;
    boolean dirty;

    /**
     * Error values win over any comparison: a CellValue on the left is returned first, then one on
     * the right. A null operand stands for an empty cell and takes the zero of the other side's
     * type: 0 for Double, false for Boolean and "" for String. So null < 5.0 is true and null <
     * -1.0 is false.
     */
    private Object compareValues(Object left, Object right, byte op) {
        // The result is a Boolean, an error CellValue passed through unchanged, or null for an
        // unrecognised operator code, so a caller must test the type before casting. Codes 9 to 14
        // are the only ones handled.
        switch (op) {
            // With both sides empty, < is false. An empty left side is below any positive number
            // or true, and below any value of a type not listed.
            case 9: // <
                if (left instanceof CellValue) return left;
                if (right instanceof CellValue) return right;
                if (left == null) {
                    if (right == null) return false;
                    switch(TypeCodes.codeOf(right.getClass())) {
                        case 14: // Double
                            // Written as !(x <= 0), so 0.0 gives false because empty is not below
                            // zero, and 3.0 gives true. A NaN right side gives true, since NaN <=
                            // 0 is false in Java.
                            return !(((Double) right).doubleValue() <= 0);
                        case 16: // CellRef
                            // CellRef operands are ordered against the empty value through
                            // CellAddress.compare under the workbook's date system, so the result
                            // depends on that setting.
                            return !(CellAddress.compare((CellRef) right, workbook.getOptions().getDateSystem()) <= 0);
                        case 3: // Boolean
                            return ((Boolean) right).booleanValue();
                        default:
                            return true;
                    }
                }
                // With an empty right side, only a negative number or a CellRef that compares
                // below zero is less than it. Every other type gives false.
                if (right == null) {
                    switch(TypeCodes.codeOf(left.getClass())) {
                        case 14: // Double
                            return ((Double) left).doubleValue() < 0;
                        case 16: // CellRef
                            return CellAddress.compare((CellRef) left, workbook.getOptions().getDateSystem()) < 0;
                    }

                    return false;
                }

                // Only two non-empty, non-error operands reach this point. The operator is passed
                // as text, the same form the database criteria path uses, so both paths share
                // CriteriaParser's ordering.
                return CriteriaParser.compare(left, right, "<", workbook.getOptions().getDateSystem());
            // <= mirrors <, but two empty sides are equal and so give true. An empty left side is
            // <= any Boolean.
            case 10: // <=
                if (left instanceof CellValue) return left;
                if (right instanceof CellValue) return right;
                if (left == null) {
                    if (right == null) return true;
                    switch(TypeCodes.codeOf(right.getClass())) {
                        case 14: // Double
                            // For example, empty <= 0.0 and empty <= 4.0 are true, while empty <=
                            // -2.0 is false.
                            return ((Double) right).doubleValue() >= 0;
                        case 16: // CellRef
                            return CellAddress.compare((CellRef) right, workbook.getOptions().getDateSystem()) >= 0;
                        case 3: // Boolean
                            return true;
                    }

                    // Types not listed, such as strings, also give true, so an empty left side is
                    // <= any text.
                    return true;
                }
                if (right == null) {
                    switch (TypeCodes.codeOf(left.getClass())) {
                        case 14: // Double
                            return (((Double) left).doubleValue() <= 0);
                        case 16: // CellRef
                            return (CellAddress.compare((CellRef) left, workbook.getOptions().getDateSystem()) <= 0);
                        // An empty right side counts as false, so only a false Boolean is <= it.
                        case 3: // Boolean
                            return !((Boolean) left).booleanValue();
                    }

                    // Strings and other unlisted types give false here, so "abc" <= empty is false
                    // even though empty <= "abc" is true.
                    return false;
                }
                return CriteriaParser.compare(left, right, "<=", workbook.getOptions().getDateSystem());
            // Two empty sides are equal. An empty side equals 0, false and "". Any other type
            // never equals empty.
            case 11: // ==
                if (left instanceof CellValue) return left;
                if (right instanceof CellValue) return right;
                if (left == null) {
                    if (right == null) return true;
                    switch(TypeCodes.codeOf(right.getClass())) {
                        case 14: // Double
                            // Java treats -0.0 == 0 as true, so empty equals both 0.0 and -0.0.
                            return (((Double) right).doubleValue() == 0);
                        case 16: // CellRef
                            return (CellAddress.compare((CellRef) right, workbook.getOptions().getDateSystem()) == 0);
                        case 3: // Boolean
                            return !((Boolean) right).booleanValue();
                        case 18: // String
                            // Only the zero-length string matches; a string holding a space is not
                            // equal to empty.
                            return "".equals((String) right);
                        default:
                            return false;
                    }
                }
                if (right == null) {
                    switch (TypeCodes.codeOf(left.getClass())) {
                        case 14: // Double
                            return (((Double) left).doubleValue() == 0);
                        case 16: // CellRef
                            return (CellAddress.compare((CellRef) left, workbook.getOptions().getDateSystem()) == 0);
                        case 3: // Boolean
                            return !(((Boolean) left).booleanValue());
                        case 18: // String
                            return "".equals((String) left);
                    }
                    return false;
                }

                // The equality operator is passed as "=" rather than "==", matching the operator
                // text CriteriaParser expects.
                return CriteriaParser.compare(left, right, "=", workbook.getOptions().getDateSystem());
            // An empty left side is >= a value only when that value is at or below zero, or is
            // false. Other types give false.
            case 12: // >=
                if (left instanceof CellValue) return left;
                if (right instanceof CellValue) return right;
                if (left == null) {
                    if (right == null) return true;
                    switch(TypeCodes.codeOf(right.getClass())) {
                        case 14: // Double
                            // For example, empty >= -3.0 and empty >= 0.0 are true, but empty >=
                            // 2.0 is false.
                            return (((Double) right).doubleValue() <= 0);
                        case 16: // CellRef
                            return (CellAddress.compare((CellRef) right, workbook.getOptions().getDateSystem()) <= 0);
                        case 3: // Boolean
                            return !((Boolean) right).booleanValue();
                        default:
                            return false;
                   }
                }
                // A non-empty left side is >= an empty right side unless it is a negative number
                // or a CellRef that compares below zero.
                if (right == null) {
                    switch(TypeCodes.codeOf(left.getClass())) {
                        case 14: // Double
                            return ((Double) left).doubleValue() >= 0;
                        case 16: // CellRef
                            return CellAddress.compare((CellRef) left, workbook.getOptions().getDateSystem()) >= 0;
                    }
                    // Booleans and strings fall through to true, so both true and false, and any
                    // text, are >= an empty right side.
                    return true;
                }
                return CriteriaParser.compare(left, right, ">=", workbook.getOptions().getDateSystem());
            // > is the strict mirror of <. Two empty sides give false, and an empty left side is
            // greater only than a negative number.
            case 13: // >
                if (left instanceof CellValue) return left;
                if (right instanceof CellValue) return right;
                if (left == null) {
                    if (right == null) return false;
                    switch(TypeCodes.codeOf(right.getClass())) {
                        case 14: // Double
                            // For example, empty > -1.0 is true, while empty > 0.0 is false.
                            return ((Double) right).doubleValue() < 0;
                        case 16: // CellRef
                            return CellAddress.compare((CellRef) right, workbook.getOptions().getDateSystem()) < 0;
                    }
                    // Booleans and strings give false, so an empty left side is never greater than
                    // false or than any text.
                    return false;
                }
                if (right == null) {
                    switch(TypeCodes.codeOf(left.getClass())) {
                        case 14: // Double
                            return ((Double) left).doubleValue() > 0;
                        case 16: // CellRef
                            return CellAddress.compare((CellRef) left, workbook.getOptions().getDateSystem()) > 0;
                        // An empty right side counts as false, so only true is > it. Types not
                        // listed count as greater.
                        case 3:  // Boolean
                            return (((Boolean) left).booleanValue());
                    }
                    // So "abc" > empty is true, while 0.0 > empty is false.
                    return true;
                }
                return CriteriaParser.compare(left, right, ">", workbook.getOptions().getDateSystem());
            // <> is the negation of the == rules, including "" counting as equal to empty on
            // either side.
            case 14: // <>
                if (left instanceof CellValue) return left;
                if (right instanceof CellValue) return right;
                if (left == null) {
                    if (right == null) return false;
                    switch(TypeCodes.codeOf(right.getClass())) {
                        case 14: // Double
                            return !(((Double) right).doubleValue() == 0);
                        case 16: // CellRef
                            return !(CellAddress.compare((CellRef) right, workbook.getOptions().getDateSystem()) == 0);
                        case 3: // Boolean
                            return ((Boolean) right).booleanValue();
                        case 18: // String
                            return !("".equals((String) right));
                    }
                    // Unlisted types give true, matching == giving false for them.
                    return true;
                }
                if (right == null) {
                    switch(TypeCodes.codeOf(left.getClass())) {
                        case 14: // Double
                            return (((Double) left).doubleValue() != 0);
                        case 16: // CellRef
                            return (CellAddress.compare((CellRef) left, workbook.getOptions().getDateSystem()) != 0);
                        case 3: // Boolean
                            return ((Boolean) left).booleanValue();
                        case 18: // String
                            return !("".equals((String) left));
                    }
                    return true;
                }
                return CriteriaParser.compare(left, right, "<>", workbook.getOptions().getDateSystem());
            // Unknown operator codes still pass error operands through. Otherwise they give null.
            default:
                if (left instanceof CellValue) return left;
                if (right instanceof CellValue) return right;
                // Null is returned only when neither operand is an error and the code is not one
                // of the six handled above.
                return null;
        }
    }

    /**
     * The start date is converted to a number under the workbook date system before it becomes a
     * CellRef. A failed conversion of the start or of the month count is returned as-is. The
     * default 1900-1-1 start is replaced before it is used.
     */
    private Object edate(FormulaNode formulaNode, Cell cell) {
        CellRef startDate = new CellRef(1900, 1, 1);
        // The first argument is converted before the second is evaluated, so an error or
        // non-number in the start date stops evaluation of the month count.
        Object startObj = ValueConverter.toNumber(evaluate((FormulaNode) formulaNode.getArgs().get(0),
                cell),
                workbook.getOptions().getDateSystem());
        if (startObj instanceof Double) {
            // The number is turned back into a CellRef under the same date system it was converted
            // with, so the round trip stays consistent for either setting.
            startDate = CellAddress.toCellRef(((Double) startObj).doubleValue(), workbook.getOptions().getDateSystem());
            Object nObj = ValueConverter.toNumber(evaluate((FormulaNode) formulaNode.getArgs().get(1),
                    cell),
                    workbook.getOptions().getDateSystem());
            if (nObj instanceof Double) {
                // The month count is cast to int, so it truncates toward zero: 2.9 becomes 2 and
                // -1.5 becomes -1.
                int n = (int) NumberCoercer.toDouble(nObj);
                // Only a numeric start and a numeric month count reach here; each failure case
                // above returns its own converted value instead.
                return NumericOps.edate(startDate, n);
            }
            return nObj;
        }
        return startObj;
    }

    /**
     * Both operands are evaluated by node type: 3 is a function call, 1 a cell argument and 2
     * dispatched by type. Any other type leaves the operand null.
     */
    private Object equalTo(FormulaNode node, Cell cell) {
        Object result = null;
        Object v1 = null;
        Object v2 = null;

        FormulaNode leftNode = (FormulaNode) node.getArgs().get(0);
        FormulaNode rightNode = (FormulaNode) node.getArgs().get(1);

        // Both sides are evaluated before any error check, so a function on the right runs even
        // when the left side produces an error.
        switch (leftNode.getType()) {
            case 3:
                v1 = evaluateFunction(leftNode, cell);
                break;
            case 1:
                v1 = evalCellArg(leftNode, cell);
                break;
            case 2:
                v1 = dispatchByType(leftNode, cell);
                break;
        }

        switch (rightNode.getType()) {
            case 3:
                v2 = evaluateFunction(rightNode, cell);
                break;
            case 1:
                v2 = evalCellArg(rightNode, cell);
                break;
            case 2:
                v2 = dispatchByType(rightNode, cell);
                break;
        }

        // Unlike compareValues, an empty side is not coerced to zero here. Empty equals only
        // empty, and empty against an error returns that error.
        if (v1 == null) {
            // A null side here can mean a truly empty value or a node type outside 1 to 3, since
            // both leave the operand null.
            if (v2== null) return true;
            if (v2 instanceof CellValue) return v2;
            return false;
        }
        if (v2 == null) {
            if (v1 instanceof CellValue) return v1;
            return false;
        }

        // check for array!
        if (cell.isArrayContext() || node.getOpcodes()[0] == 97) {
            result = ArrayLogic.equal(this.workbook, v1, v2);
        } else {
            // Both helpers receive the workbook, and whatever they return, Boolean or error, is
            // passed straight back.
            result = ScalarLogic.equal(this.workbook, v1, v2);
        }

        return result;

    }

    /**
     * Two array operands are joined element-wise. A mix of an array and a scalar falls through to
     * text conversion.
     */
    private Object concatenate(FormulaNode node, Cell cell) {
        FormulaNode v1 = (FormulaNode) node.getArgs().get(0);
        FormulaNode v2 = (FormulaNode) node.getArgs().get(1);
        Object v3 = null;
        Object v4 = null;

        // The left operand is evaluated first, then the right, and both are evaluated before
        // either is inspected.
        switch(v1.getType()) {
            case 1:
                v3 = evalCellArg(v1, cell);
                break;
            case 2:
                v3 = dispatchByType(v1, cell);
                break;
            case 3:
                v3 = evaluateFunction(v1, cell);
                break;
        }
        switch(v2.getType()) {
            case 1:
                v4 = evalCellArg(v2, cell);
                break;
            case 2:
                v4 = dispatchByType(v2, cell);
                break;
            case 3:
                v4 = evaluateFunction(v2, cell);
                break;
        }

        // The element-wise join needs both operands to be arrays; one array with one scalar goes
        // on to the text path below.
        if (v3 instanceof Object[] && v4 instanceof Object[]) {
            return ArrayLogic.join((Object[]) v3, (Object[]) v4);
        }

        // An empty operand concatenates as "". A text-conversion error is returned, and the left
        // side's error is checked before the right side is converted.
        if (v3 == null) v3 = "";
        else {
            v3 = ValueConverter.toText(v3);
            if (v3 instanceof CellValue) {
                return v3;
            }
        }

        if (v4 == null) v4 = "";
        else {
            v4 = ValueConverter.toText(v4);
            if (v4 instanceof CellValue) {
                return v4;
            }
        }

        String s3 = BuilderText.stringOf(v3);
        String s4 = BuilderText.stringOf(v4);

        // For example, "ab" joined with an empty cell gives "ab", and "ab" with "cd" gives "abcd".
        return s3 + s4;
    }

    /**
     * Empty operands count as 0. Errors are checked only after that substitution, and the left
     * error is returned first.
     */
    private Object addValues(FormulaNode node, Cell cell) {
        FormulaNode v1 = (FormulaNode) node.getArgs().get(0);
        FormulaNode v2 = (FormulaNode) node.getArgs().get(1);

        // Unlike equalTo and concatenate, both operands go through the general evaluate, which
        // decides the node type itself.
        Object v3 = evaluate(v1, cell);

        Object v4 = evaluate(v2, cell);

        // For example, an empty cell plus 5 is handled as 0.0 + 5, so the add helpers never see
        // null.
        if (v3 == null) v3 = 0d;
        if (v4 == null) v4 = 0d;

        if (v3 instanceof CellValue) return v3;
        if (v4 instanceof CellValue) return v4;

        // Only when neither side is an array does the scalar path run. One array operand is enough
        // to send both to ArrayLogic.
        if (!(v3 instanceof Object[]) && !(v4 instanceof Object[])) { // not array
            // Conversion and the arithmetic itself are left to ScalarLogic.add, which also
            // receives the workbook.
            return ScalarLogic.add(workbook, v3, v4);
        }
        return ArrayLogic.add(workbook, v3, v4);
    }

    /**
     * Returns (value - v4) / third argument. For example (10 - 4) / 2 = 3. Empty first and second
     * arguments count as 0, but an empty third argument, or one equal to 0, gives the Div error.
     */
    private Object standardize(FormulaNode formulaNode, Cell cell) {
        FormulaNode v1 = (FormulaNode) formulaNode.getArgs().get(0);
        FormulaNode v2 = (FormulaNode) formulaNode.getArgs().get(1);
        FormulaNode y = (FormulaNode) formulaNode.getArgs().get(2);

        Object v3 = evaluate(v1, cell);
        Object v4 = evaluate(v2, cell);
        Object y0 = evaluate(y, cell);
        if (v3 == null) v3 = 0d;
        if (v4 == null) v4 = 0d;

        // This check comes before any conversion, so with an empty third argument Div wins even
        // when the first or second argument holds an error.
        if (y0 == null) {
            return CellValue.Div;
        }

        // The arguments are converted in order and the first conversion error is returned, so the
        // Double casts below only see numbers.
        v3 = ValueConverter.toNumber(v3, workbook.getOptions().getDateSystem());
        if (v3 instanceof CellValue) return v3;
        v4 = ValueConverter.toNumber(v4, workbook.getOptions().getDateSystem());
        if (v4 instanceof CellValue) return v4;
        y0 = ValueConverter.toNumber(y0, workbook.getOptions().getDateSystem());
        if (y0 instanceof CellValue) return y0;

        // The casts unbox the converted values; after the checks above each one is a Double.
        double x0 = (Double) v3;
        double y0_ = (Double) v4;
        double x = (Double) y0;
        // The zero test runs on the converted value, so a third argument that converts to 0 also
        // gives Div.
        if (x == 0) return CellValue.Div;

        return (x0 - y0_) / x;
    }

    // Sum-of-years'-digits depreciation.
    private Object syd(FormulaNode formulaNode, Cell cell) {
        FormulaNode v1 = (FormulaNode) formulaNode.getArgs().get(0);
        FormulaNode v2 = (FormulaNode) formulaNode.getArgs().get(1);
        FormulaNode i = (FormulaNode) formulaNode.getArgs().get(2);
        FormulaNode y = (FormulaNode) formulaNode.getArgs().get(3);

        // All four arguments are evaluated before any of them is checked, so each node runs even
        // when an earlier one yields an error.
        Object v3 = evaluate(v1, cell);
        Object v4 = evaluate(v2, cell);
        Object i0 = evaluate(i, cell);
        Object y0 = evaluate(y, cell);
        if (v3 == null) v3 = 0d;
        if (v4 == null) v4 = 0d;

        // An empty third argument gives the Div error before any conversion. The fourth argument
        // is not null-checked and goes straight to ValueConverter.toNumber.
        if (i0 == null) {
            return CellValue.Div;
        }

        v3 = ValueConverter.toNumber(v3, workbook.getOptions().getDateSystem());
        if (v3 instanceof CellValue) return v3;
        v4 = ValueConverter.toNumber(v4, workbook.getOptions().getDateSystem());
        if (v4 instanceof CellValue) return v4;
        i0 = ValueConverter.toNumber(i0, workbook.getOptions().getDateSystem());
        if (i0 instanceof CellValue) return i0;
        y0 = ValueConverter.toNumber(y0, workbook.getOptions().getDateSystem());
        if (y0 instanceof CellValue) return y0;

        // Reading the formula below with these names: x0 is cost, y0_ salvage, x life and i1 the
        // period.
        double x0 = (Double) v3;
        double y0_ = (Double) v4;
        double x = (Double) i0;
        double i1 = (Double) y0;
        if (x == 0) return CellValue.Div;

        // For example, cost 1000, salvage 100, life 5, period 1 gives 900 * 5 * 2 / 30 = 300.
        // Period 5 gives 900 * 1 * 2 / 30 = 60.
        return (x0 - y0_) * (x - i1 + 1) * 2 / (x * (x + 1));
    }

    /**
     * The first three arguments must evaluate to numbers, and the first error among them is
     * returned. The fourth is converted to a double array with the flag set to true before
     * StatisticsOps.forecast runs.
     */
    private Object forecast(FormulaNode node, Cell cell) {
        // evalValue returns either a number or an error, so after the error check the Double cast
        // is expected to hold.
        Object x = evalValue((FormulaNode) node.getArgs().get(0), cell);
        if (x instanceof CellValue) return x;
        double xx = ((Double) x).doubleValue();

        x = evalValue((FormulaNode) node.getArgs().get(1), cell);
        if (x instanceof CellValue) return x;
        double xx1 = ((Double) x).doubleValue();

        x = evalValue((FormulaNode) node.getArgs().get(2), cell);
        if (x instanceof CellValue) return x;
        double xx2 = (Double) x;

        // The fourth argument uses the general evaluate, so a range or array can come back, and
        // toArray then flattens it to doubles.
        x = evaluate((FormulaNode) node.getArgs().get(3), cell);
        x = ValueConverter.toArray(x, cell, workbook.getOptions().getDateSystem(), true);
        if (x instanceof CellValue) return x;
        double[] a0 = (double[]) x;

        // The three scalars are passed in argument order, followed by the flattened array.
        return StatisticsOps.forecast(xx, xx1, xx2, a0);
    }

    // Database functions: the arguments are the database range, the field (name or 1-based
    // column number) and the criteria range. When countNonEmpty is set, every matching
    // non-empty field value is counted.
    private Object databaseFunction(FormulaNode formulaNode, Cell cell, boolean countNonEmpty) {
        // The arguments are evaluated one at a time, and each returns early on empty, error or
        // wrong shape. So the field is only evaluated once the database is known to be an array.
        Object databaseObj = evaluate((FormulaNode) formulaNode.getArgs().get(0), cell);
        if (databaseObj == null) {
            return CellValue.Value;
        }
        if (databaseObj instanceof CellValue) {
            return databaseObj;
        }
        if (!(databaseObj instanceof Object[])) {
            return CellValue.Value;
        }
        // Row 0 of the database holds the column headers. Data rows start at index 1.
        Object[][] database = (Object[][]) databaseObj;

        int iCol = -1;
        Object fieldObj = evaluate((FormulaNode) formulaNode
                .getArgs().get(1),
                cell);
        if (fieldObj == null) {
            return CellValue.Value;
        }
        if (fieldObj instanceof CellValue) {
            return fieldObj;
        }
        // Set once a header matches the field name, so later matching headers do not move iCol.
        boolean test = false;
        // Sized to the header row and filled in both branches, because the criteria headers below
        // are resolved against these names even when the field is numeric.
        String[] columnNames = new String[database[0].length];
        if (fieldObj instanceof Double) {
            // A numeric field is 1-based: 1 selects column 0. Anything outside 1 to the column
            // count gives Value. The value is truncated by the int cast.
            iCol = (int) NumberCoercer.toDouble(fieldObj) - 1;
            if (iCol < 0 || iCol >= database[0].length) {
                return CellValue.Value;
            }
            for (int i = 0; i < database[0].length; i++) {
                columnNames[i] = BuilderText.stringOf(database[0][i]).toUpperCase();
            }
        } else {
            String field = BuilderText.stringOf(fieldObj).toUpperCase();
            for (int i2 = 0; i2 < database[0].length; i2++) {
                if (database[0][i2] == null) {
                    continue;
                }
                columnNames[i2] = BuilderText.stringOf(database[0][i2]).toUpperCase();
                // Header names are upper-cased before matching, and only the first matching column
                // is kept. Null headers are skipped and leave their columnNames slot null.
                if (!test && StringUtils.matches(columnNames[i2], field)) {
                    test = true;
                    iCol = i2;
                }
            }
            if (!test) {
                return CellValue.Value;
            }
        }
        Object criteriaObj = evaluate((FormulaNode) formulaNode.getArgs().get(2), cell);
        if (criteriaObj == null) {
            return CellValue.Value;
        }
        if (criteriaObj instanceof CellValue) {
            return criteriaObj;
        }
        if (!(criteriaObj instanceof Object[])) {
            return CellValue.Value;
        }
        // The criteria range is transposed before use, and criteria[0] then holds its header
        // names. Every non-null criteria header must match a database column, or the result is
        // Value.
        Object[][] criteria = ArrayTranspose.transpose((Object[][]) criteriaObj);
        // Maps each criteria column to a database column index. Slots for null criteria headers
        // keep Java's default of 0 and are never read, because the data entries under them are
        // skipped only when they are null.
        int[] criteriaCols = new int[criteria[0].length];
        for (int i = 0; i < criteria[0].length; i++) {
            if (criteria[0][i] == null) {
                continue;
            }
            String cellColumn = BuilderText.stringOf(criteria[0][i]).toUpperCase();
            boolean test2 = false;
            for (int j = 0; j < columnNames.length; j++) {
                if (StringUtils.matches(columnNames[j], cellColumn)) {
                    criteriaCols[i] = j;
                    test2 = true;
                    break;
                }
            }
            if (!test2) {
                return CellValue.Value;
            }
        }
        // Criteria without a leading operator compare for equality.
        for (int i = 1; i < criteria.length; i++) {
            for (int j = 0; j < criteria[i].length; j++) {
                if (criteria[i][j] == null) {
                    continue;
                }
                // A criterion without a leading =, < or > becomes an equality pair {"=", value}.
                // Others are parsed into operator and operand by CriteriaParser.parse.
                String match = BuilderText.stringOf(criteria[i][j]);
                if (match.charAt(0) != '='
                        && match.charAt(0) != '<'
                        && match.charAt(0) != '>') {
                    // The original object is kept as the operand, so a numeric criterion 5.0
                    // becomes {"=", 5.0} without passing through text.
                    criteria[i][j] = new Object[]{"=", criteria[i][j]};
                    continue;
                }
                criteria[i][j] = CriteriaParser.parse(match);
            }
        }
        ArrayList<Object> allValuesList = new ArrayList<>();
        int count = 0;
        // Data rows start at index 1. Null rows are skipped, so they can never match or be
        // counted.
        for (int k = 1; k < database.length; k++) {
            Object[] row = database[k];
            if (row == null) {
                continue;
            }
            // A row matches when all criteria of at least one criteria row hold.
            boolean flag = true;
            if (criteria != null) {
                // If the criteria range has only its header row, this loop does not run and flag
                // stays true, so every data row matches.
                for (int i = 1; i < criteria.length; i++) {
                    Object[] criteriaRow = criteria[i];
                    flag = true;
                    for (int j = 0; j < criteriaRow.length; j++) {
                        if (criteria[i][j] != null) {
                            Object[] criterion = (Object[]) criteria[i][j];
                            // Within one criteria row the criteria are ANDed and the first failure
                            // ends that row. The first fully matching row ends the search, which
                            // makes the rows ORed.
                            Object matchObj = CriteriaParser.compare(database[k][criteriaCols[j]], criterion[1],
                                    (String) criterion[0], workbook.getOptions().getDateSystem());
                            if (matchObj instanceof CellValue) {
                                // A comparison error aborts the whole function, not just this row.
                                return matchObj;
                            }
                            Boolean matched = (Boolean) matchObj;
                            if (!matched) {
                                flag = false;
                                break;
                            }
                        }
                    }
                    if (flag) {
                        break;
                    }
                }
            }
            if (!flag) {
                continue;
            }
            // Matching rows with an empty field value are skipped entirely and are neither counted
            // nor collected.
            Object value = row[iCol];
            if (value == null) {
                continue;
            }
            if (countNonEmpty) {
                ++count;
            }
            // The DGET name collects raw values. A second match returns the Number error straight
            // away.
            if ("DGET".equals(formulaNode.getName())) {
                ListAdder.add(allValuesList, value);
                if (allValuesList.size() > 1) {
                    return CellValue.Number;
                }
                continue;
            }
            // For the other functions, field values that do not convert to numbers are dropped
            // silently, so a text cell does not make the aggregate fail.
            Object numberObj = ValueConverter.toNumber(value, workbook.getOptions().getDateSystem());
            if (numberObj instanceof CellValue) {
                continue;
            }
            ListAdder.add(allValuesList, numberObj);
        }
        // Index 0 returns the number of collected values. Index 1 returns the countNonEmpty tally,
        // which counts non-empty matches even when they are not numeric.
        switch (functionIds.indexOf(formulaNode.getName())) {
            case 0: {
                // This is the count of numeric values collected, so text in the field column is
                // not counted here.
                return (double) allValuesList.size();
            }
            case 1: {
                return (double) count;
            }
            // Index 2 needs exactly one value: none gives Value and more than one gives Number.
            case 2: {
                if (allValuesList.size() == 0) {
                    return CellValue.Value;
                }
                if (allValuesList.size() > 1) {
                    return CellValue.Number;
                }
                // The single value is returned as collected, numeric after toNumber unless the
                // name was DGET, which stores raw values.
                return allValuesList.get(0);
            }
            case 3:
            case 4:
            case 5:
            case 6:
            // Indexes 3 to 7 give Div on an empty set. All others give 0.0.
            case 7: {
                if (allValuesList.size() == 0) {
                    return CellValue.Div;
                }
                break;
            }
            default: {
                if (allValuesList.size() == 0) {
                    // Indexes 8 to 11, and names not found, give 0.0 on an empty set instead of an
                    // error.
                    return 0.0;
                }
                break;
            }
        }
        // Every collected value here went through toNumber, so the Double cast holds.
        double[] dArray = new double[allValuesList.size()];
        for (int i = 0; i < allValuesList.size(); ++i) {
            dArray[i] = (Double) allValuesList.get(i);
        }
        // Indexes 0 to 2 have already returned above, so only 3 to 11 reach a calculation, and any
        // other index returns null.
        switch (functionIds.indexOf(formulaNode.getName())) {
            case 3: {
                return CorrelationOps.sumRange(dArray, 1, dArray.length);
            }
            case 4: {
                return CorrelationOps.average(dArray);
            }
            case 5: {
                return CorrelationOps.median(dArray);
            }
            case 6: {
                return CorrelationOps.mode(dArray);
            }
            case 7: {
                return CorrelationOps.stdev(dArray);
            }
            case 8: {
                return CorrelationOps.variance(dArray);
            }
            case 9: {
                return CorrelationOps.variancePop(dArray);
            }
            case 10: {
                return CorrelationOps.stdevPop(dArray);
            }
            case 11: {
                return CorrelationOps.geomean(dArray);
            }
        }
        return null;
    }

    /**
     * The first argument must be a number. The second is converted to a double array with the flag
     * set to true, and the first error in either is returned.
     */
    private Object percentRank(FormulaNode formulaNode, Cell cell) {
        // As in forecast, the scalar goes through evalValue, while the array argument goes through
        // evaluate so that a range can be flattened.
        Object v2_Obj = evalValue((FormulaNode) formulaNode.getArgs().get(0), cell);
        if (v2_Obj instanceof CellValue) {
            return v2_Obj;
        }
        double v2 = ((Double) v2_Obj).doubleValue();
        Object a2_Obj = evaluate((FormulaNode) formulaNode.getArgs().get(1), cell);
        a2_Obj = ValueConverter.toArray(a2_Obj, cell, workbook.getOptions().getDateSystem(), true);
        if (a2_Obj instanceof CellValue) {
            return a2_Obj;
        }
        double[] a2 = (double[]) a2_Obj;

        // Both the scalar and the flattened array go to the distribution helper in that order.
        return DistributionFunctions.percentRank(v2, a2);
    }

    /**
     * The first n arguments are converted to double arrays with the flag set to false, and the
     * first conversion error is returned before any statistic is computed.
     */
    private Object arrayStatFunction(FormulaNode formulaNode, Cell cell, int n) {
        // n is how many leading arguments become double arrays, and the caller chooses it per
        // function. Arguments after n are read only by the cases that need them.
        Object[] argsArr = new Object[n];
        for (int i = 0; i < n; ++i) {
            final Object arg = evaluate((FormulaNode) formulaNode.getArgs().get(i), cell);
            // The flag here is false, while forecast and percentRank pass true, so these arrays
            // are built under the other conversion setting.
            final Object arg2 = ValueConverter.toArray(arg, cell, workbook.getOptions().getDateSystem(), false);
            if (arg2 instanceof CellValue) {
                return arg2;
            }
            argsArr[i] = arg2;
        }
        // Like databaseFunction, the position of the name in functionIds picks the statistic,
        // using indexes 12 to 22. Cases 12, 13, 16 and 17 read two arrays, so n must be at least 2
        // for them.
        switch (functionIds.indexOf(formulaNode.getName())) {
            case 12: {
                return CorrelationOps.covariance((double[]) argsArr[0], (double[]) argsArr[1]);
            }
            case 13: {
                return CorrelationOps.correlation((double[]) argsArr[0], (double[]) argsArr[1]);
            }
            case 14: {
                // Arguments 1 and 2 are evaluated again here as scalars, on top of their array
                // conversion above.
                Object v2_Obj = evalValue((FormulaNode) formulaNode.getArgs().get(1), cell);
                if (v2_Obj instanceof CellValue) {
                    return v2_Obj;
                }
                double v2 = ((Double) v2_Obj).doubleValue();
                Object v3_Obj = evalValue((FormulaNode) formulaNode.getArgs().get(2), cell);
                if (v3_Obj instanceof CellValue) {
                    return v3_Obj;
                }
                double v3 = ((Double) v3_Obj).doubleValue();
                // The array and both scalars are passed to the distribution helper, and the array
                // must come from argument 0.
                return DistributionFunctions.distributionOf((double[]) argsArr[0], v2, v3);
            }
            case 15: {
                Object v2_Obj = evalValue((FormulaNode) formulaNode.getArgs().get(1), cell);
                if (v2_Obj instanceof CellValue) {
                    return v2_Obj;
                }
                double v2 = ((Double) v2_Obj).doubleValue();
                // The third argument is optional. When it is present the two-parameter variant
                // runs, and otherwise the single-parameter one.
                if (formulaNode.getArgs().size() >= 3) {
                    Object v3_Obj = evalValue((FormulaNode) formulaNode.getArgs().get(2), cell);
                    if (v3_Obj instanceof CellValue) {
                        return v3_Obj;
                    }
                    double v3 = ((Double) v3_Obj).doubleValue();
                    return CorrelationOps.slopeRange((double[]) argsArr[0], v2, v3);
                }
                return CorrelationOps.slopeSingle((double[]) argsArr[0], v2);
            }
            case 16: {
                return CorrelationOps.slope((double[]) argsArr[0], (double[]) argsArr[1]);
            }
            case 17: {
                return CorrelationOps.intercept((double[]) argsArr[0], (double[]) argsArr[1]);
            }
            // Cases 18 to 20 pair elements by position, so arrays of different lengths give NA.
            case 18: {
                // For example, arrays of 3 and 4 elements give NA before any sum is formed.
                if (((double[]) argsArr[0]).length != ((double[]) argsArr[1]).length) {
                    return CellValue.NA;
                }
                return StatisticsOps.sumProduct((double[]) argsArr[0], (double[]) argsArr[1]);
            }
            case 19: {
                if (((double[]) argsArr[0]).length != ((double[]) argsArr[1]).length) {
                    return CellValue.NA;
                }
                return StatisticsOps.sumSquaresDiff((double[]) argsArr[0], (double[]) argsArr[1]);
            }
            case 20: {
                if (((double[]) argsArr[0]).length != ((double[]) argsArr[1]).length) {
                    return CellValue.NA;
                }
                return StatisticsOps.sumSquares((double[]) argsArr[0], (double[]) argsArr[1]);
            }
            case 22: {
                Object v2_Obj = evalValue((FormulaNode) formulaNode.getArgs().get(1), cell);
                if (v2_Obj instanceof CellValue) {
                    return v2_Obj;
                }
                double v2 = ((Double) v2_Obj).doubleValue();
                // As in case 15, the optional third argument picks the two-parameter variant over
                // the single-parameter one.
                if (formulaNode.getArgs().size() >= 3) {
                    Object v3_Obj = evalValue((FormulaNode) formulaNode.getArgs().get(2), cell);
                    if (v3_Obj instanceof CellValue) {
                        return v3_Obj;
                    }
                    double v3 = ((Double) v3_Obj).doubleValue();
                    return CorrelationOps.scaleTwo((double[]) argsArr[0], v2, v3);
                }
                return CorrelationOps.scaleSingle((double[]) argsArr[0], v2);
            }
            case 21: {
                Object v2_Obj = evalValue((FormulaNode) formulaNode.getArgs().get(1), cell);
                if (v2_Obj instanceof CellValue) {
                    return v2_Obj;
                }
                double v2 = ((Double) v2_Obj).doubleValue();
                // Only the second argument is read as a scalar, and it goes with the array from
                // argument 0.
                return CorrelationOps.scaleRange((double[]) argsArr[0], v2);
            }
        }
        // Reached only when the name's index matches no case above.
        return null;
    }
}
