/*
 * Evaluates spreadsheet text, lookup, conditional and index functions for one cell from parsed
 * formula nodes. Each evaluator checks the node's argument count and throws a FormulaException
 * naming the sheet and cell reference when the count is wrong. It then evaluates arguments through
 * evaluate, coerces them with Coercions, and returns a Double, String, row array, CellRange, null
 * or CalcError. Argument errors come back as return values rather than being thrown. Methods
 * taking byteMode send the work to TextOps byte-counting routines instead of character indexing.
 * The shared context field supplies the coercion config and the book that range reads go through.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

class EvalContext
{
    int depth;

    boolean stopped;

    private ArrayList stack;

    private HashMap cache;

    private int [] counters;

    private FormulaHost host;

    private int calls = 0;

    /**
     * Source of the options config passed to every coercion here, and of the book whose sheets
     * supply cells for ranges read in valueAtOffset and evalIndex.
     */
    EvalEnvironment context;

    private boolean busy = false;

    // byteMode selects the byte-counting variant of the text function
    private Object evalLen(FormulaNode node, Cell cell, boolean byteMode)
    {
        // Takes exactly one argument. A null value has length 0, and an error is returned
        // unchanged.
        if ((node.getArgs() == null) || (node.getArgs().size() != 1)) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        Object obj = evaluate((FormulaNode) node.getArgs().get(0), cell);
        if (obj == null) return (double) 0;
        if (obj instanceof CalcError) {
            return obj;
        }
        // An array yields an array of lengths with the same rows, where a null element counts as 0
        // and a null row stays null. For example a row {"ab", "c"} becomes {2.0, 1.0}.
        if (ArrayCheck.isArray(obj)) {
            Object[] objs = (Object[]) obj;
            Object[][] ret = new Object[objs.length][];
            for (int k = 0; k < objs.length; k++) {
                Object[] vals = (Object[]) ArrayAccess.get(objs, k);
                if (vals != null) {
                    ret[k] = new Object[vals.length];
                    for (int j = 0; j < vals.length; j++) {
                        Object val = ArrayAccess.get(vals, j);
                        if (val == null) {
                            ret[k][j] = (double) 0;
                        } else if (byteMode) {
                            ret[k][j] = (double) TextOps.byteLength(BuilderText.toText(val));
                        } else {
                            ret[k][j] = (double) BuilderText.toText(val).length();
                        }
                    }
                }
            }
            return ret;
        }
        // A cell reference is resolved to its value first, so the length is that of the cell's
        // content rather than of the reference.
        if (obj instanceof CellRef) {
            obj = CellAddress.resolve((CellRef) obj, context.getOptions().getConfig());
        }
        String str = BuilderText.toText(obj);
        if (byteMode) return (double) TextOps.byteLength(str);
        // String.length counts UTF-16 code units, so a character outside the Basic Multilingual
        // Plane counts as 2.
        return (double) str.length();
    }

    /**
     * Accepts one or two arguments. With one, the result is the first character, so "abc" gives
     * "a" and an empty text gives "".
     */
    private Object evalLeft(FormulaNode node, Cell cell, boolean byteMode)
    {
        if (node.getArgs() == null) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        if ((node.getArgs().size() != 1) && (node.getArgs().size() != 2)) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        int asize = node.getArgs().size();
        if (asize == 1) {
            Object obj = Coercions.coerceText(evaluate((FormulaNode) node.getArgs().get(0), cell));
            if (obj instanceof CalcError) {
                return obj;
            }
            String str = BuilderText.toText(obj);
            if (byteMode) return TextOps.leftByte(str);
            if (str.length() > 0) return ((Object) (str.substring(0, 1)));
            return ((Object) (""));
        }
        if (asize == 2) {
            Object obj = Coercions.coerceText(evaluate((FormulaNode) node.getArgs().get(0), cell));
            if (obj instanceof CalcError) {
                return obj;
            }
            // The count is coerced to an integer and then truncated by the int cast.
            Object obj2 = Coercions.coerceInteger(evaluate((FormulaNode) node.getArgs().get(1), cell), context.getOptions().getConfig());
            if (obj2 instanceof CalcError) {
                return obj2;
            }
            String str = BuilderText.toText(obj);
            int val = (int) NumberCoercer.toDouble(obj2);
            if (byteMode) return TextOps.leftBytes(str, val);
            // A negative count gives a Value error, and a count at or past the length returns the
            // whole text. For example ("abc", 2) gives "ab" and ("abc", 5) gives "abc".
            if (val < 0) return CalcError.Value;
            if (val < str.length()) return ((Object) (str.substring(0, 0 + val)));
            return ((Object) (str));
        }
        throw new FormulaException(5, "Invalid formula.");
    }

    /**
     * Mirror of evalLeft that takes characters from the end. With one argument it returns the last
     * character, or "" for empty text.
     */
    private Object evalRight(FormulaNode node, Cell cell, boolean byteMode)
    {
        if (node.getArgs() == null) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        if ((node.getArgs().size() != 1) && (node.getArgs().size() != 2)) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        int asize = node.getArgs().size();
        if (asize == 1) {
            Object obj = Coercions.coerceText(evaluate((FormulaNode) node.getArgs().get(0), cell));
            if (obj instanceof CalcError) {
                return obj;
            }
            String str = BuilderText.toText(obj);
            if (byteMode) return TextOps.rightByte(str);
            int len = str.length();
            if (len > 0) return ((Object) (str.substring(len - 1, len - 1 + 1)));
            return ((Object) (""));
        }
        if (asize == 2) {
            Object obj = Coercions.coerceText(evaluate((FormulaNode) node.getArgs().get(0), cell));
            if (obj instanceof CalcError) {
                return obj;
            }
            // Relies on coerceText yielding a String whenever it is not an error; any other type
            // would make this cast throw ClassCastException.
            String str = (String) obj;
            Object obj2 = Coercions.coerceInteger(evaluate((FormulaNode) node.getArgs().get(1), cell), context.getOptions().getConfig());
            if (obj2 instanceof CalcError) {
                return obj2;
            }
            int val = (int) NumberCoercer.toDouble(obj2);
            if (byteMode) return TextOps.rightBytes(str, val);
            if (val < 0) return CalcError.Value;
            int len = str.length();
            // Keeps the last val characters. For ("abcde", 2), len is 5, so substring(3, 5) gives
            // "de".
            if (val < len) return ((Object) (str.substring(len - val, len - val + val)));
            return ((Object) (str));
        }
        throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
    }

    private Object evalMid(FormulaNode node, Cell cell, boolean byteMode)
    {
        // Needs exactly three arguments: text, 1-based start and length. All three are evaluated
        // before any check runs.
        if ((node.getArgs() == null) || (node.getArgs().size() != 3)) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        Object obj = evaluate((FormulaNode) node.getArgs().get(0), cell);
        Object obj2 = evaluate((FormulaNode) node.getArgs().get(1), cell);
        Object obj3 = evaluate((FormulaNode) node.getArgs().get(2), cell);
        // A null start or length gives a Value error, while null text gives an empty string.
        if ((obj2 == null) || (obj3 == null)) {
            return CalcError.Value;
        }
        if (obj == null) {
            return "";
        } else if (obj instanceof CalcError) {
            return obj;
        }
        String str = null;
        switch (TypeCode.of(obj.getClass())) {
            case 3:
                if (((Boolean) obj).booleanValue()) {
                    str = "TRUE";
                } else {
                    str = "FALSE";
                }
                break;
            default:
                // A 1×1 array is unwrapped to its single element. An array with more than one row
                // or column gives a Value error.
                if (ArrayCheck.isArray(obj)) {
                    Object[] temp = (Object[]) obj;
                    if (temp.length > 1) return CalcError.Value;
                    Object[] vals = (Object[]) ArrayAccess.get(temp, 0);
                    if (vals.length > 1) return CalcError.Value;
                    obj = ArrayAccess.get(vals, 0);
                    if (obj == null) return "";
                    if (obj instanceof Boolean) {
                        if (((Boolean) obj).booleanValue()) {
                            String boolText = "TRUE";
                        } else {
                            String boolText = "FALSE";
                        }
                    }
                }
                str = BuilderText.toText(obj);
                break;
        }
        Object obj4 = Coercions.coerceNumber(obj2, context.getOptions().getConfig());
        if (!(obj4 instanceof Double)) return obj4;
        // Converts the 1-based start to a 0-based begin, so a start of 0 or below gives a Value
        // error.
        int begin = (int) NumberCoercer.toDouble(obj4) - 1;
        if (begin < 0) return CalcError.Value;
        Object obj5 = Coercions.coerceNumber(obj3, context.getOptions().getConfig());
        if (!(obj5 instanceof Double)) return obj5;
        int len = (int) NumberCoercer.toDouble(obj5);
        if (len < 0) return CalcError.Value;
        // The byte path is given the 1-based start again (begin + 1).
        if (byteMode) return TextOps.midBytes(str, begin + 1, len);
        int strlen = str.length();
        if (begin < 0) return ((Object) (str));
        // Traces: ("hello", 2, 3) gives begin 1, and 1+3 ≤ 5, so the result is "ell". ("hello", 4,
        // 10) gives begin 3, and 13 > 5, so the rest, "lo", is returned. A start of 6 gives begin
        // 5 ≥ 5, so the result is "".
        if (begin >= strlen) return ((Object) (""));
        if (len + begin > strlen) {
            if (len > strlen) return ((Object) (str.substring(begin)));
            return ((Object) (str.substring(begin)));
        }
        return ((Object) (str.substring(begin, begin + len)));
    }

    private Object evalFind(FormulaNode node, Cell cell, boolean byteMode)
    {
        // Arguments are find text, within text and an optional start. Fewer than two throws.
        if (node.getArgs() == null) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        if (node.getArgs().size() < 2) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        int asize = node.getArgs().size();
        Object obj = evaluate((FormulaNode) node.getArgs().get(0), cell);
        // A null or empty find text returns the Integer 1 rather than a Double.
        if (obj == null) return 1;
        if (obj instanceof CalcError) {
            return obj;
        }
        String str = BuilderText.toText(obj);
        if ("".equals(str)) return 1;
        Object obj2 = evaluate((FormulaNode) node.getArgs().get(1), cell);
        if (obj2 == null) return CalcError.Value;
        // A 1×1 within-text array is unwrapped. A larger array, or a null single element, gives a
        // Value error.
        if (ArrayCheck.isArray(obj2)) {
            Object[] temp = (Object[]) obj2;
            if (temp.length > 1) return CalcError.Value;
            Object[] vals = (Object[]) ArrayAccess.get(temp, 0);
            if (vals.length > 1) return CalcError.Value;
            obj2 = ArrayAccess.get(vals, 0);
            if (obj2 == null) return CalcError.Value;
        }
        if (obj2 instanceof CalcError) return obj2;
        String str2 = BuilderText.toText(obj2);
        if ("".equals(str2)) return CalcError.Value;
        if (asize == 2) {
            if (byteMode) return Coercions.coerceNumber(TextOps.findBytes(str, str2), false);
            // Case-sensitive indexOf with the 0-based hit converted to 1-based. Finding "b" in
            // "abc" gives index 1, so the result is 2.0. No match gives a Value error.
            int retval = str2.indexOf(str);
            if (retval == -1) return CalcError.Value;
            return ((Object) (new Double(retval + 1)));
        }
        obj2 = evaluate((FormulaNode) node.getArgs().get(2), cell);
        if (obj2 == null) return CalcError.Value;
        // The index from coerceIndex is used directly as the 0-based indexOf start, and the byte
        // routine gets start + 1. A negative index gives a Value error.
        int start = Coercions.coerceIndex(context, obj2, true);
        if (start < 0) return CalcError.Value;
        if (byteMode) return TextOps.findBytesFrom(str, str2, start + 1);
        int retval = str2.indexOf(str, start);
        if (retval == -1) return CalcError.Value;
        return ((Object) (new Double(retval + 1)));
    }

    /**
     * Same argument shape as evalFind but case-insensitive, because both texts are uppercased
     * before matching.
     */
    private Object evalSearch(FormulaNode node, Cell cell, boolean byteMode)
    {
        if (node.getArgs() == null) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        if (node.getArgs().size() < 2) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        int asize = node.getArgs().size();
        Object obj = evaluate((FormulaNode) node.getArgs().get(0), cell);
        if (obj == null) return 1;
        if (obj instanceof CalcError) {
            return obj;
        }
        String str = BuilderText.toText(obj).toUpperCase();
        if ("".equals(str)) return 1;
        Object obj2 = evaluate((FormulaNode) node.getArgs().get(1), cell);
        // Here an error within text is checked before the 1×1 array unwrap, the reverse of the
        // order in evalFind.
        if (obj2 == null) return CalcError.Value;
        if (obj2 instanceof CalcError) return obj2;
        if (ArrayCheck.isArray(obj2)) {
            Object[] temp = (Object[]) obj2;
            if (temp.length > 1) return CalcError.Value;
            Object[] vals = (Object[]) ArrayAccess.get(temp, 0);
            if (vals.length > 1) return CalcError.Value;
            obj2 = ArrayAccess.get(vals, 0);
            if (obj2 == null) return CalcError.Value;
        }
        String str2 = BuilderText.toText(obj2).toUpperCase();
        if ("".equals(str2)) return CalcError.Value;
        if (asize == 2) {
            if (byteMode) return Coercions.coerceNumber(TextOps.searchBytes(str, str2), false);
            int retval = str2.indexOf(str);
            if (retval == -1) return CalcError.Value;
            return ((Object) (new Double(retval + 1)));
        }
        obj2 = evaluate((FormulaNode) node.getArgs().get(2), cell);
        if (obj2 == null) return CalcError.Value;
        obj2 = Coercions.coerceNumber(obj2, context.getOptions().getConfig());
        if (obj2 instanceof CalcError) return obj2;
        // The third argument is a 1-based start converted to 0-based. It must fall inside the
        // within text, or the result is a Value error. For ("B", "abcb", 3), start is 2, so
        // indexOf("B", 2) in "ABCB" gives 3, and the result is 4.0.
        int start = (int) NumberCoercer.toDouble(obj2) - 1;
        if (byteMode) return Coercions.coerceNumber(TextOps.searchBytes(str, str2), false);
        if (start < 0 || start >= str2.length()) return CalcError.Value;
        int retval = str2.indexOf(str, start);
        if (retval == -1) return CalcError.Value;
        return ((Object) (new Double(retval + 1)));
    }

    private Object evalReplace(FormulaNode node, Cell cell, boolean byteMode)
    {
        // Needs exactly four arguments: old text, start, count and new text.
        if (node.getArgs() == null) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        if (node.getArgs().size() != 4) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        Object obj = evaluate((FormulaNode) node.getArgs().get(0), cell);
        // textOrError reports failure through the one-element array: it returns null and leaves
        // the error in err[0].
        CalcError[] err = {null};
        String str = Coercions.textOrError(obj, cell, err);
        if (str == null) return err[0];
        Object obj2 = evaluate((FormulaNode) node.getArgs().get(1), cell);
        if (obj2 == null) return CalcError.Value;
        // start acts as a 0-based offset in the substring calls below, and the byte routine gets
        // start + 1. A negative start or count gives a Value error.
        int start = Coercions.coerceIndex(context, obj2, true);
        if (start < 0) return CalcError.Value;
        Object obj3 = evaluate((FormulaNode) node.getArgs().get(2), cell);
        if (obj3 == null) return CalcError.Value;
        int len = Coercions.coerceIndex(context, obj3, false);
        if (len < 0) return CalcError.Value;
        Object obj4 = evaluate((FormulaNode) node.getArgs().get(3), cell);
        String str2 = Coercions.textOrError(obj4, cell, err);
        if (byteMode) return TextOps.replaceBytes(str, start + 1, len, str2);
        if (str2 == null) return err[0];
        // Empty old text returns just the new text, and a start at or past the end appends the new
        // text. Otherwise the count characters from start are swapped out. For example "abcdef"
        // with start 1, count 3 and "XY" gives "aXYef". A range running past the end drops the
        // tail.
        if ("".equals(str)) return ((Object) (str2));
        if (start >= str.length()) return ((Object) (str + str2));
        if (start + len > str.length()) return ((Object) (str.substring(0, 0 + start) + str2));
        return ((Object) (str.substring(0, 0 + start) + str2 + str.substring(start + len)));
    }

    // The optional second argument, when present, replaces the text of the first.
    private Object evalHyperlink(FormulaNode node, Cell cell)
    {
        // Reads arguments without checking the count, so the node must carry at least one
        // argument. A null first value gives null.
        Object obj = evaluate((FormulaNode) node.getArgs().get(0), cell);
        if (obj == null) return null;
        obj = Coercions.coerceText(obj);
        if (obj instanceof CalcError) {
            return obj;
        }
        String text = (String) obj;
        if (node.getArgs().size() > 1) {
            obj = evaluate((FormulaNode) node.getArgs().get(1), cell);
            // A null second argument keeps the first argument's text.
            if (obj != null) {
                obj = Coercions.coerceText(obj);
                if (obj instanceof CalcError) return obj;
                text = (String) obj;
            }
        }
        return text;
    }

    private Object evalLookup(FormulaNode node, Cell cell)
    {
        // Needs at least two arguments. With exactly two, Lookups.lookupValue does all the work on
        // the lookup value and second argument.
        if ((node.getArgs() == null) || (node.getArgs().size() < 2)) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        Object obj = evaluate((FormulaNode) node.getArgs().get(0), cell);
        Object obj2 = evaluate((FormulaNode) node.getArgs().get(1), cell);
        if (node.getArgs().size() == 2) {
            return Lookups.lookupValue(obj, obj2, context.getOptions().getConfig());
        }
        Object obj3 = evaluate((FormulaNode) node.getArgs().get(2), cell);
        // Three-argument form: a null lookup value gives NA and an array lookup value gives a
        // Value error.
        if (obj == null) return CalcError.NA;
        if (obj instanceof Object[]) return CalcError.Value;
        if (obj3 instanceof CellRange) {
            CellRange range = (CellRange) obj3;
            // A result range with more than one row and more than one column gives NA.
            if (range.area.firstRow != range.area.lastRow && range.area.firstCol != range.area.lastCol) return CalcError.NA;
        }
        // Only an array lookup vector is scanned; any other vector falls through to NA. The scan
        // runs from the last entry backward, and the first entry for which compare returns a
        // non-negative number selects the same position in the result vector.
        if (obj2 instanceof Object[]) {
            Object[] ray = (Object[]) obj2;
            if (ray.length != 1) {
                // Multi-row vector: reads the first column of each row and skips nulls and error
                // values.
                for (int k = ray.length - 1; k >= 0; --k) {
                    Object x = ArrayAccess.get((Object[]) ArrayAccess.get(ray, k), 0);
                    if (x != null && !(x instanceof CalcError)) {
                        Object result = CriteriaParser.compare(obj, x, context.getOptions().getConfig(), true);
                        if (result instanceof CalcError) return result;
                        // Casting to Double assumes compare returns a Double whenever it is not an
                        // error.
                        if ((Double) result >= 0.0D) return valueAtOffset(obj3, k, 0);
                    }
                }
            } else {
                // Single-row vector: scans that row's columns and skips only nulls, so error
                // entries are still compared.
                Object[] vals = (Object[]) ArrayAccess.get(ray, 0);
                for (int k = vals.length - 1; k >= 0; --k) {
                    Object x = ArrayAccess.get(vals, k);
                    if (x != null) {
                        Object result = CriteriaParser.compare(obj, x, context.getOptions().getConfig(), true);
                        if (result instanceof CalcError) return result;
                        if ((Double) result >= 0.0D) return valueAtOffset(obj3, 0, k);
                    }
                }
            }
        }
        return CalcError.NA;
    }

    /**
     * Returns the element at a 0-based row and column offset within an array, range or scalar.
     * Offsets past an array's end give null.
     */
    private Object valueAtOffset(Object obj, int row, int col)
    {
        if (obj == null) return obj;
        if (obj instanceof Object[]) {
            Object[] ray = (Object[]) obj;
            if (row >= ray.length) return null;
            Object item = ArrayAccess.get(ray, row);
            if (item instanceof Object[]) {
                Object[] vals = (Object[]) item;
                if (col >= vals.length) return null;
                return ArrayAccess.get(vals, col);
            }
            // A row that is not itself an array counts as a single column, so only column 0
            // returns it.
            if (col == 0) return item;
            return null;
        } else if (obj instanceof CellRange) {
            CellRange range = (CellRange) obj;
            // Offsets are added to the range's first row and column and read through cellAt with
            // false. The result is not checked against the range's last row or column.
            int rw = range.area.firstRow + row;
            int cl = range.area.firstCol + col;
            return resolveValue(context.getBook().getSheet(range.sheetIndex).getMethodContext().cellAt(rw, cl, false));
        } else {
            // A scalar acts as a 1×1 block.
            if (row == 0 && col == 0) return obj;
            return null;
        }
    }

    private Object evalIf(FormulaNode node, Cell cell)
    {
        // Takes two or three arguments. A null condition gives null, and an error condition is
        // returned unchanged.
        if (node.getArgs() == null) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        if ((node.getArgs().size() != 2) && (node.getArgs().size() != 3)) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        Object boolObj = evaluate((FormulaNode) node.getArgs().get(0), cell);
        if (boolObj == null) return null;
        if (boolObj instanceof CalcError) {
            return boolObj;
        }
        // Array condition: both branch values are evaluated once, before the loop. Each element
        // then picks the same [k][j] element of the chosen branch if that branch is an array, or
        // the whole branch value if not.
        if (boolObj instanceof Object[]) {
            Object[] boolArray = (Object[]) boolObj;
            java.lang.Object [][] ret = new Object[boolArray.length][];
            Object obj1 = evaluate((FormulaNode) node.getArgs().get(1), cell);
            Object obj2 = null;
            if (node.getArgs().size() == 3) obj2 = evaluate((FormulaNode) node.getArgs().get(2), cell);
            for (int k = 0; k < boolArray.length; k++) {
                // Null condition rows are skipped, so that row stays null in the result.
                if (ArrayAccess.get(boolArray, k) == null) continue;
                Object[] theBooleans = (Object[]) ArrayAccess.get(boolArray, k);
                ret[k] = new Object[theBooleans.length];
                for (int j = 0; j < theBooleans.length; j++) {
                    Object obj = Coercions.coerceBoolean(ArrayAccess.get(theBooleans, j), context.getOptions().getConfig());
                    if (obj instanceof Boolean) {
                        if (((Boolean) obj).booleanValue()) {
                            if (obj1 != null && ArrayCheck.isArray(obj1)) {
                                Object[] vals = (Object[]) ArrayAccess.get((Object[]) obj1, k);
                                ret[k][j] = ArrayAccess.get(vals, j);
                            } else ret[k][j] = obj1;
                        } else {
                            if (obj2 != null && ArrayCheck.isArray(obj2)) {
                                Object[] vals = (Object[]) ArrayAccess.get((Object[]) obj2, k);
                                ret[k][j] = ArrayAccess.get(vals, j);
                            } else {
                                // When there is no third argument, a false element yields FALSE.
                                if (node.getArgs().size() == 2) ret[k][j] = Boolean.valueOf(false);
                                else ret[k][j] = obj2;
                            }
                        }
                    } else return obj;
                }
            }
            return ret;
        }
        // Scalar condition: only the chosen branch is evaluated, so errors in the other branch
        // never surface.
        Object cond = Coercions.coerceBoolean(boolObj, context.getOptions().getConfig());
        if (!(cond instanceof Boolean)) return cond;
        return ((Boolean) cond).booleanValue() ? 
            evaluate((FormulaNode) node.getArgs().get(1), cell) : 
            (node.getArgs().size() == 2 ? ((Object) (Boolean.valueOf(false))) : 
                evaluate((FormulaNode) node.getArgs().get(2), cell));
    }

    private Object evalIndex(FormulaNode node, Cell cell)
    {
        if (node.getArgs() == null) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        // Two to four arguments: the source, then row and column, which default to 1 when missing.
        if (node.getArgs().size() < 2 || node.getArgs().size() > 4) {
            throw new FormulaException(5, "Invalid formula in " + cell.getSheet().getConstants().getName() + ':' + cell.getReference());
        }
        Object rng = evaluate((FormulaNode) node.getArgs().get(0), cell);
        if (rng instanceof CalcError) {
            return rng;
        }
        Object row = new Double(1.0);
        if (node.getArgs().size() > 1) {
            FormulaNode arg = (FormulaNode) node.getArgs().get(1);
            if (!arg.isMissing()) {
                row = Coercions.coerceInteger(evaluate(arg, cell), context.getOptions().getConfig());
                if (row != null && row instanceof CalcError) {
                    return row;
                }
            }
        }
        Object col = new Double(1.0);
        if (node.getArgs().size() > 2) {
            FormulaNode arg = (FormulaNode) node.getArgs().get(2);
            if (!arg.isMissing()) {
                col = Coercions.coerceInteger(evaluate(arg, cell), context.getOptions().getConfig());
                if (col != null && col instanceof CalcError) {
                    return col;
                }
            }
        }
        // The four-argument form returns null before any indexing is done.
        if (node.getArgs().size() == 4) return null;
        // If row or column coerced to something other than a Double, execution falls through to a
        // Value error at the end.
        if (row instanceof Double && col instanceof Double) {
            if (rng instanceof CellRange) {
                CellRange range = (CellRange) rng;
                MethodContext mc = context.getBook().getSheet(range.sheetIndex).getMethodContext();
                Area area = range.area;
                // row and col are 1-based, and 0 selects the whole column or row.
                int int_row = (int) NumberCoercer.toDouble(row);
                int int_col = (int) NumberCoercer.toDouble(col);
                // Row 0 selects one column, or the whole range when col is also 0. A single-row
                // range returns just the first cell of that selection.
                if (int_row == 0) {
                    int firstC;
                    int lastC;
                    if (int_col == 0) {
                        firstC = area.firstCol;
                        lastC = area.lastCol;
                    } else
                        firstC = lastC = area.firstCol + int_col - 1;
                    if (area.firstRow == area.lastRow) {
                        Cell cell1 = mc.getCell(area.firstRow, firstC);
                        if (cell1 != null) return resolveValue(cell1);
                        return null;
                    }
                    // For function id 34 the range's own area is narrowed in place and the range
                    // is returned as a reference. Any other holder of that area object sees the
                    // change. Other functions get values from toNumericMatrix.
                    if (node.getFunction() != null) {
                        switch (FUNCTION_IDS.idOf(node.getFunction().getName())) {
                            case 34:
                                area.firstCol = firstC;
                                area.lastCol = lastC;
                                range.area = area;
                                return ((Object) (range));
                        }
                    }
                    return toNumericMatrix(node, mc.getConstants(), cell, area.firstRow, area.lastRow, firstC, lastC, false);
                } else if (int_col == 0) {
                    // Col 0 selects one whole row. A row past the range's last row gives a Ref
                    // error, and a single-column range returns that one cell.
                    final int theRow = area.firstRow + int_row - 1;
                    if (theRow > area.lastRow) return CalcError.Ref;
                    if (area.firstCol == area.lastCol) {
                        Cell cell1 = mc.getCell(theRow, area.firstCol);
                        if (cell1 != null) return resolveValue(cell1);
                        return null;
                    }
                    if (node.getFunction() != null) {
                        switch (FUNCTION_IDS.idOf(node.getFunction().getName())) {
                            case 34:
                                area.firstRow = theRow;
                                area.lastRow = theRow;
                                range.area = area;
                                return ((Object) (range));
                        }
                    }
                    return toNumericMatrix(node, cell.getSheet().getConstants(), cell, theRow, theRow, area.firstCol, area.lastCol, false);
                } else {
                    int rowOffset = int_row - 1;
                    int colOffset = int_col - 1;
                    // in a single-row range the row argument is taken as the column offset
                    if ((area.firstRow == area.lastRow) && (rowOffset > 0)) {
                        colOffset = rowOffset;
                        rowOffset = 0;
                    }
                    // Example: area rows 10–12 and columns 2–4 with row 2 and col 3 gives row 11,
                    // column 4. Row 4 would give 13 > 12, which is a Ref error. In a single-row
                    // area, row 3 becomes column offset 2.
                    if (area.firstRow + rowOffset > area.lastRow || area.firstCol + colOffset > area.lastCol) {
                        return CalcError.Ref;
                    }
                    final int theRow = area.firstRow + rowOffset;
                    final int theColumn = area.firstCol + colOffset;
                    if (node.getFunction() != null) {
                        switch (FUNCTION_IDS.idOf(node.getFunction().getName())) {
                            case 34:
                                area.lastRow = theRow;
                                area.firstRow = theRow;
                                area.lastCol = theColumn;
                                area.firstCol = theColumn;
                                range.area = area;
                                return ((Object) (range));
                        }
                    }
                    Cell cell1 = mc.getCell(theRow, theColumn);
                    if (cell1 != null) return resolveValue(cell1);
                    return null;
                }
            } else {
                // A value that is neither a range nor an array acts as 1×1: only row 1 with col 1
                // returns it, and anything else is a Ref error.
                if (!ArrayCheck.isArray(rng)) {
                    int k = (int) NumberCoercer.toDouble(row);
                    int m = (int) NumberCoercer.toDouble(col);
                    if (k == 1 && m == 1) return rng;
                    return CalcError.Ref;
                }
                Object[] ret = (Object[]) rng;
                if (ret.length == 0) return CalcError.Ref;
                int subscriptRow = (int) NumberCoercer.toDouble(row);
                // Row 0 picks one column. For a single-row array it returns that element, and
                // otherwise it builds an n×1 matrix from that column of every row.
                if (subscriptRow == 0) {
                    int subscriptCol = (int) NumberCoercer.toDouble(col);
                    Object[] vals = (Object[]) ret[0];
                    if (--subscriptCol > vals.length - 1) return CalcError.Ref;
                    if (ret.length == 1) return vals[subscriptCol];
                    java.lang.Object [][] mat = new Object[ret.length][];
                    for (int i = 0; i < ret.length; i++) {
                        vals = (Object[]) ret[i];
                        mat[i] = new Object[1];
                        mat[i][0] = vals[subscriptCol];
                    }
                    return mat;
                }
                // For a single-row array, a row past the end is read as a column index. For
                // example {{a, b, c}} with row 2 gives b.
                if (--subscriptRow > ret.length - 1) {
                    if (ret.length == 1) {
                        Object[] vals = (Object[]) ret[0];
                        if (subscriptRow < vals.length) return vals[subscriptRow];
                    }
                    return CalcError.Ref;
                }
                Object[] vals = (Object[]) ret[subscriptRow];
                int subscriptCol = (int) NumberCoercer.toDouble(col);
                // Col 0 returns the row's only element, or the whole row wrapped as a 1×n array.
                if (subscriptCol == 0) {
                    if (vals.length == 1) return vals[0];
                    return new Object[] {
                        vals
                    };
                }
                // Converts the 1-based column to 0-based. A column past the row's end gives a Ref
                // error.
                if (--subscriptCol > vals.length - 1) return CalcError.Ref;
                return vals[subscriptCol];
            }
        }
        return CalcError.Value;
    }

}
