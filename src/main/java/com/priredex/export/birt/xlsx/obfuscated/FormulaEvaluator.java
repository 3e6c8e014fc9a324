/*
 * Evaluates parsed formula trees (Fn nodes) for cells of a Workbook2 model. Each node is sent to a
 * handler by its kind and first token code, and the handlers for ranges, intersections, arrays,
 * percent and comparisons call back into evaluate2 for their operands. Range operands are read
 * from sheet row lists into two-dimensional Object arrays, held in a short list of ReferenceResult
 * entries so that a repeat reference with identical bounds reuses loaded values. Loaded ranges,
 * the cache, per-sheet row limits and the current tree stay in fields across calls until reset()
 * clears them.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

class FormulaEvaluator
{
    /**
     * Fixed lookup table holding spreadsheet function names, a few operator characters and
     * number-format patterns, shared by every instance.
     */
    private static final FunctionTable FUNCTION_NAMES = new FunctionTable(new String[] { "DCOUNT", "DCOUNTA", "DGET", "DAVERAGE", "DSTDEV", "DSTDEVP", "DVAR", "DVARP",
            "DMAX", "DMIN", "DPRODUCT", "DSUM", "COVAR", "INTERCEPT", "MIRR", "PERCENTRANK", "SLOPE", "STEYX",
            "SUMX2MY2", "SUMX2PY2", "SUMXMY2", "TRIMMEAN", "ZTEST", "CELL", "COLUMN", "COLUMNS", "ROWS", "CONCATENATE",
            "COUNT", "COUNTA", "IF", "OR", "ROW", "ISBLANK", "OFFSET", ":", "GETPIVOTDATA", "TRUE", "FALSE", "TYPE",
            "SUM", "AVERAGE", "DATE", "MAXA", "MINA", "MAX", "MIN", "AND", "INDEX", "VLOOKUP", "HLOOKUP", "MATCH",
            "LOOKUP", "SUMIF", "COUNTIF", "AVERAGEIF", "SUMIFS", "_xlfn.SUMIFS", "COUNTIFS", "_xlfn.COUNTIFS",
            "SUBTOTAL", "LOGEST", "MCORRELS", "REGRESSN", "PEARSON", "RSQ", "FREQUENCY", "FORECAST", "SUMPRODUCT",
            "LINEST", "SMALL", " ", ",", "ABS", "ACCRINT", "ACCRINTM", "ADDRESS", "ACOS", "ACOSH", "AMORDEGRC",
            "AMORLINC", "AREAS", "ASIN", "ASINH", "ATAN", "ATAN2", "ATANH", "AVERAGEA", "_xlfn.AVERAGEIF", "AVERAGEIFS",
            "_xlfn.AVERAGEIFS", "BESSELI", "BESSELJ", "BESSELK", "BESSELY", "BIN2DEC", "BIN2HEX", "BIN2OCT", "DEC2BIN",
            "DEC2HEX", "DEC2OCT", "BETADIST", "BETAINV", "BINOMDIST", "CEILING", "CHAR", "CHIDIST", "CHIINV", "CHITEST",
            "CHOOSE", "CLEAN", "CODE", "COMBIN", "COMPLEX", "CONFIDENCE", "CONVERT", "CORREL", "COS", "COSH",
            "COUNTBLANK", "COUPDAYBS", "COUPDAYS", "COUPDAYSNC", "COUPNCD", "COUPNUM", "COUPPCD", "CUMIPMT", "CUMPRINC",
            "CRITBINOM", "DATEVALUE", "DATEDIF", "DAY", "DAYS360", "DB", "DEGREES", "DELTA", "DEVSQ", "DDB", "DISC",
            "DOLLAR", "USDOLLAR", "DOLLARFR", "DOLLARDE", "DURATION", "EDATE", "EFFECT", "EOMONTH", "ERF", "ERFC",
            "ERROR.TYPE", "EXACT", "EXP", "EXPONDIST", "EVEN", "FACT", "FACTDOUBLE", "FDIST", "FIND", "FINDB", "FINV",
            "FISHER", "FISHERINV", "FIXED", "FLOOR", "FV", "FVSCHEDULE", "GAMMADIST", "GAMMAINV", "GAMMALN", "GCD",
            "GEOMEAN", "GESTEP", "GROWTH", "HARMEAN", "HEX2BIN", "HEX2DEC", "HEX2OCT", "HYPERLINK", "HYPGEOMDIST",
            "IMABS", "IMAGINARY", "IMARGUMENT", "IMCONJUGATE", "IMCOS", "IMDIV", "IMEXP", "IMLN", "IMLOG10", "IMLOG2",
            "IMPOWER", "IMREAL", "IMSIN", "IMSQRT", "IMSUB", "IMPRODUCT", "IMSUM", "INDIRECT", "INT", "INTRATE", "IPMT",
            "IRR", "ISERR", "ISEVEN", "ISLOGICAL", "ISERROR", "IFERROR", "_xlfn.IFERROR", "ISNA", "ISNONTEXT",
            "ISNUMBER", "ISODD", "ISPMT", "ISREF", "ISTEXT", "KURT", "LARGE", "LCM", "LEFT", "LEFTB", "LEN", "LENB",
            "LN", "LOG", "LOG10", "LOGINV", "LOGNORMDIST", "LOWER", "MDETERM", "MDURATION", "MID", "MIDB", "MINVERSE",
            "MMULT", "MOD", "MODE", "MONTH", "MEDIAN", "MROUND", "MULTINOMIAL", "N", "NA", "NEGBINOMDIST",
            "NETWORKDAYS", "NOT", "NOW", "NOMINAL", "NORMINV", "NORMSINV", "NORMDIST", "NORMSDIST", "NPER", "NPV",
            "OCT2BIN", "OCT2DEC", "OCT2HEX", "ODD", "ODDFPRICE", "ODDFYIELD", "ODDLPRICE", "ODDLYIELD", "PERCENTILE",
            "PERMUT", "PI", "POISSON", "POWER", "PRICE", "PRICEDISC", "PRICEMAT", "PROB", "PRODUCT", "PROPER", "PMT",
            "PPMT", "PV", "QUOTIENT", "QUARTILE", "RADIANS", "RAND", "RANDBETWEEN", "RANK", "RATE", "RECEIVED",
            "REPLACE", "REPLACEB", "REPT", "RIGHT", "RIGHTB", "ROMAN", "ROUND", "ROUNDDOWN", "ROUNDUP", "SEARCH",
            "SEARCHB", "SERIESSUM", "SIGN", "SIN", "SINH", "SKEW", "SLN", "SQRT", "SQRTPI", "STANDARDIZE", "STDEV",
            "STDEVA", "STDEVP", "STDEVPA", "SUBSTITUTE", "SUMSQ", "SYD", "T", "TBILLEQ", "TBILLPRICE", "TBILLYIELD",
            "TAN", "TANH", "TDIST", "TEXT", "TIME", "TIMEVALUE", "TINV", "TRANSPOSE", "TRIM", "TREND", "TRUNC", "TTEST",
            "TODAY", "SECOND", "MINUTE", "HOUR", "UPPER", "VALUE", "VAR", "VARA", "VARP", "VARPA", "VDB", "WEEKDAY",
            "WEEKNUM", "WORKDAY", "XIRR", "XINTZINSFUSS", "XNPV", "XKAPITALWERT", "YEAR", "YIELD", "YIELDDISC",
            "YIELDMAT", "BRTEILJAHRE", "YEARFRAC", "WEIBULL", "[h]", "[H]", "D", "M", "Y", "COL", "FILENAME", "FORMAT",
            "CONTENTS", "general", "0", "#,##0", "0.00", "#,##0.00", "$#,##0_);($#,##0)", "$#,##0_);[Red]($#,##0)",
            "$#,##0.00_);($#,##0.00)", "$#,##0.00_);[Red]($#,##0.00)", "0% ", "0.00%", "0.00E+00", "m/d/yy ",
            "m/d/yy h:mm", "mm/dd/yy", "d-mmm-yy", "dd-mmm-yy", "d-mmm", "dd-mmm", "mmm-yy", "mm/dd", "h:mm am/pm",
            "h:mm:ss am/pm", "h:mm", "h:mm:ss" });
    /**
     * Workbook whose model supplies sheets, their row content, the stored formulas and the
     * conversion settings used in numeric coercion.
     */
    Workbook2 context;
    /**
     * ReferenceResult entries searched linearly by exact sheet and bounds in loadRange; it never
     * grows past 10 entries.
     */
    private ArrayList operands;
    private HashMap cache;
    private boolean inProgress;
    int mode;
    /**
     * Only cleared here when already allocated; reset() tolerates it being null.
     */
    private HashMap nameCache;
    private int averageCount;
    /**
     * Per-sheet last row indexes, filled lazily by getRowLimit and rebuilt whenever the sheet
     * count no longer matches the array length.
     */
    private int[] dimensions;
    /**
     * Tree set through setContext and dropped by reset().
     */
    private FormulaTree context2;
    
    FormulaEvaluator(final Workbook2 context) {
        this.inProgress = false;
        this.averageCount = 0;
        this.context = context;
        this.operands = new ArrayList();
        this.cache = new HashMap();
    }
    
    void setContext(final FormulaTree context2) {
        this.context2 = context2;
    }
    
    /**
     * Clears all per-evaluation state so the next run reloads ranges and recomputes row limits
     * from the current sheet contents.
     */
    void reset() {
        this.operands.clear();
        this.cache.clear();
        this.context2 = null;
        if (this.nameCache != null) {
            this.nameCache.clear();
        }
        this.averageCount = 0;
        this.dimensions = null;
    }
    
    int getRowLimit(final int sheetIndex) {
        final int sheetCount = this.context.getModel().getSheetCount();
        // The cached limits stay in use while the sheet count is unchanged, so row changes on a
        // sheet are not seen until reset() or a change in sheet count.
        if (this.dimensions == null || sheetCount != this.dimensions.length) {
            this.dimensions = new int[sheetCount];
            for (int i = 0; i < sheetCount; ++i) {
                this.dimensions[i] = this.context.getModel().getSheet(i).getContent().getLastRow();
                // A sheet with no rows reports a negative last row, which is stored as 0 so later
                // trimming never goes below row 0.
                if (this.dimensions[i] < 0) {
                    this.dimensions[i] = 0;
                }
            }
        }
        return this.dimensions[sheetIndex];
    }
    
    /**
     * Trims a range's last row to the sheet's data extent before loading it, so whole-column
     * references do not allocate rows past the data. With useRowLimit the cached sheet-wide last
     * row is used, otherwise the last row of column 0 is read fresh each call.
     */
    ReferenceResult getCachedRange(final RangeRef rangeRef, final boolean create, final boolean load, final boolean useRowLimit) {
        final int sheetIndex = rangeRef.sheetIndex;
        final int firstRow = rangeRef.range.firstRow;
        final int firstColumn = rangeRef.range.firstColumn;
        final int lastRow = rangeRef.range.lastRow;
        final int lastColumn = rangeRef.range.lastColumn;
        int rowLimit;
        if (useRowLimit) {
            rowLimit = this.getRowLimit(sheetIndex);
        }
        else {
            rowLimit = this.context.getModel().getSheet(sheetIndex).getContent().getLastRowInColumn(0);
        }
        int endRow = lastRow;
        // The trimmed end never falls below firstRow: for a range of rows 200..300 on a sheet
        // whose limit is 120, endRow becomes 200, giving one row; for rows 0..1048575 with limit
        // 120 it becomes 120.
        if (lastRow > rowLimit) {
            endRow = Math.max(rowLimit, firstRow);
        }
        return this.loadRange(sheetIndex, firstRow, firstColumn, endRow, lastColumn, create, load);
    }
    
    /**
     * Finds or creates the ReferenceResult for these exact bounds and, when asked, fills its
     * values from the sheet. Returns null only when nothing matches and create is false. The
     * bounds passed in are the key, so two references trimmed to the same end row share one entry.
     */
    ReferenceResult loadRange(final int sheetIndex, final int firstRow, final int firstColumn, final int lastRow, final int lastColumn, final boolean create, boolean load) {
        Object[][] rows = null;
        boolean found = false;
        int i = 0;
        ReferenceResult referenceResult = null;
        while (i < this.operands.size()) {
            referenceResult = (ReferenceResult)this.operands.get(i);
            if (referenceResult.sheetIndex == sheetIndex && referenceResult.firstColumn == firstColumn && referenceResult.firstRow == firstRow && referenceResult.lastRow == lastRow && referenceResult.lastColumn == lastColumn) {
                found = true;
                // A hit always loads values, even when the caller passed load false, so a found
                // entry is never returned without its values unless it was already loaded.
                load = true;
                break;
            }
            ++i;
        }
        if (!found) {
            referenceResult = null;
            if (create) {
                referenceResult = new ReferenceResult();
                referenceResult.sheetIndex = sheetIndex;
                referenceResult.firstRow = firstRow;
                referenceResult.firstColumn = firstColumn;
                referenceResult.lastRow = lastRow;
                referenceResult.lastColumn = lastColumn;
                // only the 10 most recently used ranges are kept
                if (this.operands.size() >= 10) {
                    this.operands.remove(0);
                }
                ListUtil.add(this.operands, referenceResult);
            }
        }
        // Values are loaded only once per entry; later lookups return the stored array as is.
        if (load && referenceResult != null && referenceResult.values == null) {
            final int rowCount = lastRow - firstRow + 1;
            final int columnCount = lastColumn - firstColumn + 1;
            // The array has one slot per row in the range, and rows with no data in the sheet stay
            // null. Row 0 is given an empty row up front, so even a range with no stored rows has
            // a first row of nulls.
            final Object[][] values = (Object[][])(rows = new Object[rowCount][]);
            values[0] = new Object[columnCount];
            // The array is attached before it is filled, so the entry shares the same array the
            // loop below writes into.
            referenceResult.values = values;
            final RowList rowList = this.context.getModel().getSheet(sheetIndex).getContent().getRows();
            int position = rowList.findFirst(firstRow, lastRow);
            // No stored row within the bounds: the entry keeps its mostly-null array.
            if (position == -1) {
                return referenceResult;
            }
            while (position < rowList.size()) {
                final RowData row = rowList.get(position);
                final int rowIndex = row.getRowIndex();
                // Stopping at the first row past lastRow relies on the row list being ordered by
                // row index.
                if (rowIndex > lastRow) {
                    break;
                }
                // Each stored row gets a fresh array of columnCount slots, replacing the
                // pre-allocated first row when the range's first row exists. Missing cells leave
                // null entries.
                rows[rowIndex - firstRow] = new Object[columnCount];
                for (int j = 0; j < columnCount; ++j) {
                    final Cell cell = row.getCell(firstColumn + j);
                    if (cell != null) {
                        // formulas not yet computed are kept as cells
                        if (cell.isFormula() && cell.getCalcState() != 2) {
                            rows[rowIndex - firstRow][j] = cell;
                        }
                        else {
                            rows[rowIndex - firstRow][j] = cell.getValue();
                        }
                    }
                }
                ++position;
            }
        }
        return referenceResult;
    }
    
    /**
     * Main entry for evaluating a node for a cell: resolves shared-formula anchors first, then
     * sends the node to the handler for its kind. Kinds 1, 2, 3 and 5 are handled, and any other
     * kind yields null.
     */
    Object evaluate2(final Fn fn, final Cell cell) {
        Object o = null;
        if ((cell != null && cell.isSharedFormula()) ? true : false) {
            // the formula is anchored in another cell, which has to be evaluated first
            final byte[] data = cell.getFormulaData();
            // The anchor row is read as two bytes at offset 3 and the column as the byte at offset
            // 5, both masked to unsigned values before they are compared with this cell's
            // position.
            final int row = ByteUtil.readShort(data, 3);
            final byte column = data[5];
            if ((row & 0xFFFF) != cell.getRow() || (column & 0xFF) != cell.getColumn()) {
                final Cell anchor = cell.getContainer().getCell(row & 0xFFFF, column & 0xFF, false);
                // Anchor state 1 gives a recursion error and state 2 returns this cell's stored
                // value. Any other state, or state 0 with no stored formula, falls through to
                // evaluating fn directly.
                switch (anchor.getCalcState()) {
                    case 0: {
                        final Fn formula = this.context.getModel().getFormulas().getFormula(anchor);
                        if (formula != null) {
                            // The anchor's result is stored on the anchor, and this cell's own
                            // value is returned rather than the freshly computed anchor result.
                            FormulaResults.setResult(this.evaluate2(formula, anchor), anchor);
                            return cell.getValue();
                        }
                        break;
                    }
                    case 1: {
                        return FormulaError.Recursive;
                    }
                    case 2: {
                        return cell.getValue();
                    }
                }
            }
        }
        switch (fn.getKind()) {
            case 1: {
                o = this.evaluateScalar(fn, cell);
                break;
            }
            case 2: {
                o = this.evaluateByType(fn, cell);
                break;
            }
            case 3:
            case 5: {
                o = this.evaluate(fn, cell);
                break;
            }
        }
        return o;
    }
    
    /**
     * Chooses a handler by the node's first token code, with codes in one group sharing a handler.
     * Code 21 unwraps a single child through evaluate2. Unknown codes return null.
     */
    private Object evaluateByType(final Fn fn, final Cell cell) {
        switch (fn.getTokens()[0]) {
            case 7: {
                return this.evalBinaryOp(fn, cell);
            }
            case 3:
            case 18: {
                return this.evalAddition(fn, cell);
            }
            case 4:
            case 19: {
                return this.evalSubtraction(fn, cell);
            }
            case 5: {
                return this.evalMultiply(fn, cell);
            }
            case 6: {
                return this.evalDivide(fn, cell);
            }
            case 8: {
                return this.evalConcat(fn, cell);
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                return this.evaluateBinaryOp(fn, cell);
            }
            case 15: {
                return this.evaluateIntersection(fn, cell);
            }
            case 16: {
                return this.evaluateArray(fn, cell);
            }
            case 17: {
                return this.evaluateRange(fn, cell);
            }
            case 20: {
                return this.evaluatePercent(fn, cell);
            }
            case 21: {
                final Object o = fn.getChildren().get(0);
                return this.evaluate2((Fn)o, cell);
            }
            case 36:
            case 68:
            case 100: {
                return this.evaluateScalar(fn, cell);
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Computes a value divided by 100 from the single child. Only child kinds 1 to 3 are
     * evaluated, so any other kind leaves the value null and the result 0.0.
     */
    private Object evaluatePercent(final Fn fn, final Cell cell) {
        final Fn operand = (Fn)fn.getChildren().get(0);
        Object value = null;
        switch (operand.getKind()) {
            case 1: {
                value = this.evaluateScalar(operand, cell);
                break;
            }
            case 2: {
                value = this.evaluateByType(operand, cell);
                break;
            }
            case 3: {
                value = this.evaluate(operand, cell);
                break;
            }
        }
        // A value that coerces to null counts as zero, so an empty operand gives 0.0 rather than
        // an error.
        final Object number = ValueCoercion.toNumber(value, this.context.getSettings().getConversionContext());
        if (number == null) {
            return 0.0;
        }
        // Only a coerced value whose type code is 14 reaches the cast to double; anything else is
        // a value error. For example, 25 gives 0.25.
        if (TypeCodes.typeOf(number.getClass()) != 14) {
            return FormulaError.Value;
        }
        return (double)number / 100.0;
    }
    
    /**
     * Joins both operands into a one-row array. An error on the left is returned before the right
     * side is evaluated.
     */
    private Object evaluateArray(final Fn fn, final Cell cell) {
        final Object left;
        if ((left = this.evaluate2((Fn)fn.getChildren().get(0), cell)) instanceof FormulaError) {
            return left;
        }
        final Object right;
        if ((right = this.evaluate2((Fn)fn.getChildren().get(1), cell)) instanceof FormulaError) {
            return right;
        }
        final ArrayList list = new ArrayList();
        // Both operands are flattened into the list, left first, so the result is a single row
        // holding every left value followed by every right value.
        ValueCoercion.collect(list, left);
        ValueCoercion.collect(list, right);
        final Object[][] array = { new Object[list.size()] };
        for (int i = 0; i < list.size(); ++i) {
            array[0][i] = list.get(i);
        }
        return array;
    }
    
    /**
     * Builds the smallest rectangle spanning both operands. Two reference strings become a
     * rectangle on the current cell's sheet, which needs a non-null cell. Two RangeRefs on the
     * same sheet become their bounding box. Every other pairing gives null.
     */
    private Object evaluateRange(final Fn fn, final Cell cell) {
        final Object left;
        if ((left = this.evaluate2((Fn)fn.getChildren().get(0), cell)) instanceof FormulaError) {
            return left;
        }
        final Object right;
        if ((right = this.evaluate2((Fn)fn.getChildren().get(1), cell)) instanceof FormulaError) {
            return right;
        }
        if (left instanceof String) {
            if (right instanceof String && SheetNameUtil.isCellReference((String)left) && SheetNameUtil.isCellReference((String)right)) {
                final int[] leftRow = { 0 };
                final int[] leftColumn = { 0 };
                final int[] rightRow = { 0 };
                final int[] rightColumn = { 0 };
                CellAddress.parse((String)left, leftRow, leftColumn);
                int firstRow = leftRow[0];
                int firstColumn = leftColumn[0];
                CellAddress.parse((String)right, rightRow, rightColumn);
                int lastRow = rightRow[0];
                int lastColumn = rightColumn[0];
                // Corners are normalised so that, for example, rows 5 and 2 become the span 2..5;
                // columns are handled the same way.
                if (firstRow > lastRow) {
                    final int swapRow = lastRow;
                    lastRow = firstRow;
                    firstRow = swapRow;
                }
                if (firstColumn > lastColumn) {
                    final int swapColumn = lastColumn;
                    lastColumn = firstColumn;
                    firstColumn = swapColumn;
                }
                return this.evaluateRangeFunction(fn, cell.getContainer().getSheet(), cell, firstRow, lastRow, firstColumn, lastColumn, false);
            }
        }
        else if (left instanceof RangeRef && right instanceof RangeRef) {
            final RangeRef rangeRef = (RangeRef)left;
            final RangeRef rangeRef2 = (RangeRef)right;
            // A range spanning two sheets has no meaning here and gives a value error.
            if (rangeRef.sheetIndex != rangeRef2.sheetIndex) {
                return FormulaError.Value;
            }
            int firstRow;
            // The bounding box takes the smaller first and larger last of each bound: A1:B2 and
            // C3:D4 give A1:D4.
            if (rangeRef.range.firstRow < rangeRef2.range.firstRow) {
                firstRow = rangeRef.range.firstRow;
            }
            else {
                firstRow = rangeRef2.range.firstRow;
            }
            int firstColumn;
            if (rangeRef.range.firstColumn < rangeRef2.range.firstColumn) {
                firstColumn = rangeRef.range.firstColumn;
            }
            else {
                firstColumn = rangeRef2.range.firstColumn;
            }
            int lastRow;
            if (rangeRef.range.lastRow < rangeRef2.range.lastRow) {
                lastRow = rangeRef2.range.lastRow;
            }
            else {
                lastRow = rangeRef.range.lastRow;
            }
            int lastColumn;
            if (rangeRef.range.lastColumn < rangeRef2.range.lastColumn) {
                lastColumn = rangeRef2.range.lastColumn;
            }
            else {
                lastColumn = rangeRef.range.lastColumn;
            }
            // Under AREAS with a parent, the combined range counts as one area, so 1.0 is returned
            // instead of cell values.
            if (fn.getParent() != null && "AREAS".equals(fn.getFunctionName())) {
                if (lastColumn < firstColumn || lastRow < firstRow) {
                    return FormulaError.Null;
                }
                return 1.0;
            }
            else {
                // Values are read from the sheet of the left reference, which the check above
                // requires to match the right one.
                return this.collectRangeValues(fn, this.context.getModel().getSheet(rangeRef.sheetIndex), cell, firstRow, lastRow, firstColumn, lastColumn);
            }
        }
        return null;
    }
    
    /**
     * Computes the shared cells of two RangeRefs on one sheet. Errors from either operand pass
     * through, different sheets give a value error, and other operand types give null.
     */
    private Object evaluateIntersection(final Fn fn, final Cell cell) {
        final Object left;
        if ((left = this.evaluate2((Fn)fn.getChildren().get(0), cell)) instanceof FormulaError) {
            return left;
        }
        final Object right;
        if ((right = this.evaluate2((Fn)fn.getChildren().get(1), cell)) instanceof FormulaError) {
            return right;
        }
        if (left instanceof RangeRef && right instanceof RangeRef) {
            final RangeRef rangeRef = (RangeRef)left;
            final RangeRef rangeRef2 = (RangeRef)right;
            if (rangeRef.sheetIndex != rangeRef2.sheetIndex) {
                return FormulaError.Value;
            }
            // A null result means the ranges do not overlap, which yields the Null error in both
            // branches. For example, A1:C3 and B2:D4 overlap in B2:C3.
            final Object intersection = CellRangeUtil.intersect(rangeRef.range, rangeRef2.range);
            // Under AREAS with a parent, a non-empty intersection counts as one area.
            if (fn.getParent() != null && "AREAS".equals(fn.getFunctionName())) {
                if (intersection == null) {
                    return FormulaError.Null;
                }
                return 1.0;
            }
            else {
                if (intersection == null) {
                    return FormulaError.Null;
                }
                final CellRange cellRange = (CellRange)intersection;
                return this.evaluateRangeFunction(fn, this.context.getModel().getSheet(rangeRef.sheetIndex), cell, cellRange.firstRow, cellRange.lastRow, cellRange.firstColumn, cellRange.lastColumn, false);
            }
        }
        else {
            return null;
        }
    }
    
    /**
     * Handles token codes 9 to 14 by evaluating both children and passing them, with the operator
     * token, to compareValues. When an operand is an array, the comparison is made once per
     * element. Child kinds other than 1 to 3 leave that operand null.
     */
    private Object evaluateBinaryOp(final Fn fn, final Cell cell) {
        final Fn leftNode = (Fn)fn.getChildren().get(0);
        final Fn rightNode = (Fn)fn.getChildren().get(1);
        Object leftValue = null;
        Object rightValue = null;
        switch (leftNode.getKind()) {
            case 1: {
                leftValue = this.evaluateScalar(leftNode, cell);
                break;
            }
            case 2: {
                leftValue = this.evaluateByType(leftNode, cell);
                break;
            }
            case 3: {
                leftValue = this.evaluate(leftNode, cell);
                break;
            }
        }
        switch (rightNode.getKind()) {
            case 1: {
                rightValue = this.evaluateScalar(rightNode, cell);
                break;
            }
            case 2: {
                rightValue = this.evaluateByType(rightNode, cell);
                break;
            }
            case 3: {
                rightValue = this.evaluate(rightNode, cell);
                break;
            }
        }
        // The left array takes priority: when both sides are arrays, each left element is compared
        // with the whole right value. The result has the same jagged shape as the left array.
        if (ArrayValues.isArray(leftValue)) {
            final Object[] rows = (Object[])leftValue;
            final Object[][] result = new Object[rows.length][];
            for (int i = 0; i < rows.length; ++i) {
                final Object[] row = (Object[])ArrayAccess.get(rows, i);
                result[i] = new Object[row.length];
                for (int j = 0; j < row.length; ++j) {
                    result[i][j] = this.compareValues(ArrayAccess.get(row, j), rightValue, fn.getTokens()[0]);
                }
            }
            return result;
        }
        // Only a right-hand array gets here, and each of its elements is compared with the single
        // left value.
        if (ArrayValues.isArray(rightValue)) {
            final Object[] rows = (Object[])rightValue;
            final Object[][] result = new Object[rows.length][];
            for (int k = 0; k < rows.length; ++k) {
                final Object[] row = (Object[])ArrayAccess.get(rows, k);
                result[k] = new Object[row.length];
                for (int l = 0; l < row.length; ++l) {
                    result[k][l] = this.compareValues(leftValue, ArrayAccess.get(row, l), fn.getTokens()[0]);
                }
            }
            return result;
        }
        // Only scalar operands reach this step: when the cell's container has this setting, blank
        // or whitespace-only text becomes 0.0, so "  " compares equal to 0. A null cell skips the
        // step.
        if (cell != null && cell.getContainer().treatsEmptyTextAsZero()) {
            if (leftValue != null && leftValue instanceof String && "".equals(((String)leftValue).trim())) {
                leftValue = 0.0;
            }
            if (rightValue != null && rightValue instanceof String && "".equals(((String)rightValue).trim())) {
                rightValue = 0.0;
            }
        }
        return this.compareValues(leftValue, rightValue, fn.getTokens()[0]);
    }
}
