package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * EvalContext — evaluates formula nodes against the workbook's cells.
 *
 * <p>Range values read from the sheets are kept in a small cache of at most
 * 20 entries, the oldest entry being dropped first.
 */
class EvalContext {

    //— Fields ————————————————————————————————

    WorkbookContext context;

    int rowIndex;

    boolean dirty;

    private int depth = 0;

    /** Recently read ranges, oldest first. */
    private ArrayList pendingArgs;
    private HashMap   valueCache;

    /** Per-sheet row limits, filled by {@link #getRowHeight(int)}. */
    private int[] bucketIndexes;

    private Observer customFunctionResolver;

    private boolean active = false;

    private HashMap cache;
    private ArrayList cachedValues;

    /** Function names, operators, keywords and built-in number formats. */
    private static final StringSet KNOWN_NAMES = new StringSet("DCOUNT", "DCOUNTA", "DGET", "DAVERAGE", "DSTDEV", "DSTDEVP", "DVAR", "DVARP",
            "DMAX", "DMIN", "DPRODUCT", "DSUM", "COVAR", "INTERCEPT", "MIRR", "PERCENTRANK", "SLOPE", "STEYX",
            "SUMX2MY2", "SUMX2PY2", "SUMXMY2", "TRIMMEAN", "ZTEST", "CELL", "COLUMN", "COLUMNS", "ROWS", "CONCATENATE",
            "COUNT", "COUNTA", "IF", "OR", "ROW", "ISBLANK", "OFFSET", ":", "GETPIVOTDATA", "TRUE", "FALSE", "TYPE",
            "DATE", "AND", "INDEX", "VLOOKUP", "HLOOKUP", "LOOKUP", "SUMIF", "COUNTIF", "AVERAGEIF", "SUMIFS",
            "_xlfn.SUMIFS", "COUNTIFS", "_xlfn.COUNTIFS", "SUBTOTAL", "SUMPRODUCT", "LOGEST", "MCORRELS", "REGRESSN",
            "PEARSON", "RSQ", "FREQUENCY", "FORECAST", "LINEST", "SMALL", "AVERAGE", "AVERAGEA", "MIN", "MINA", "MAX",
            "MAXA", "SUM", " ", ",", "ABS", "ACCRINT", "ACCRINTM", "ADDRESS", "ACOS", "ACOSH", "AMORDEGRC", "AMORLINC",
            "AREAS", "ASIN", "ASINH", "ATAN", "ATAN2", "ATANH", "_xlfn.AVERAGEIF", "AVERAGEIFS", "_xlfn.AVERAGEIFS",
            "BESSELI", "BESSELJ", "BESSELK", "BESSELY", "BIN2DEC", "BIN2HEX", "BIN2OCT", "DEC2BIN", "DEC2HEX",
            "DEC2OCT", "BETADIST", "BETAINV", "BINOMDIST", "CEILING", "CHAR", "CHIDIST", "CHIINV", "CHITEST", "CHOOSE",
            "CLEAN", "CODE", "COMBIN", "COMPLEX", "CONFIDENCE", "CONVERT", "CORREL", "COS", "COSH", "COUNTBLANK",
            "COUPDAYBS", "COUPDAYS", "COUPDAYSNC", "COUPNCD", "COUPNUM", "COUPPCD", "CUMIPMT", "CUMPRINC", "CRITBINOM",
            "DATEVALUE", "DATEDIF", "DAY", "DAYS360", "DB", "DEGREES", "DELTA", "DEVSQ", "DDB", "DISC", "DOLLAR",
            "USDOLLAR", "DOLLARFR", "DOLLARDE", "DURATION", "EDATE", "EFFECT", "EOMONTH", "ERF", "ERFC", "ERROR.TYPE",
            "EXACT", "EXP", "EXPONDIST", "EVEN", "FACT", "FACTDOUBLE", "FDIST", "FIND", "FINDB", "FINV", "FISHER",
            "FISHERINV", "FIXED", "FLOOR", "FV", "FVSCHEDULE", "GAMMADIST", "GAMMAINV", "GAMMALN", "GCD", "GEOMEAN",
            "GESTEP", "GROWTH", "HARMEAN", "HEX2BIN", "HEX2DEC", "HEX2OCT", "HYPERLINK", "HYPGEOMDIST", "IMABS",
            "IMAGINARY", "IMARGUMENT", "IMCONJUGATE", "IMCOS", "IMDIV", "IMEXP", "IMLN", "IMLOG10", "IMLOG2", "IMPOWER",
            "IMREAL", "IMSIN", "IMSQRT", "IMSUB", "IMPRODUCT", "IMSUM", "INDIRECT", "INT", "INTRATE", "IPMT", "IRR",
            "ISERR", "ISEVEN", "ISERROR", "IFERROR", "_xlfn.IFERROR", "ISNA", "ISNONTEXT", "ISLOGICAL", "ISNUMBER",
            "ISODD", "ISPMT", "ISREF", "ISTEXT", "KURT", "LARGE", "LCM", "LEFT", "LEFTB", "LEN", "LENB", "LN", "LOG",
            "LOG10", "LOGINV", "LOGNORMDIST", "LOWER", "MATCH", "MDETERM", "MDURATION", "MID", "MIDB", "MINVERSE",
            "MMULT", "MOD", "MODE", "MONTH", "MEDIAN", "MROUND", "MULTINOMIAL", "N", "NA", "NEGBINOMDIST",
            "NETWORKDAYS", "NOT", "NOW", "NOMINAL", "NORMINV", "NORMSINV", "NORMDIST", "NORMSDIST", "NPER", "NPV",
            "OCT2BIN", "OCT2DEC", "OCT2HEX", "ODD", "ODDFPRICE", "ODDFYIELD", "ODDLPRICE", "ODDLYIELD", "PERCENTILE",
            "PERMUT", "PI", "POISSON", "POWER", "PRICE", "PRICEDISC", "PRICEMAT", "PROB", "PRODUCT", "PROPER", "PMT",
            "PPMT", "PV", "QUOTIENT", "QUARTILE", "RADIANS", "RAND", "RANDBETWEEN", "RANK", "RATE", "RECEIVED",
            "REPLACE", "REPLACEB", "REPT", "RIGHT", "RIGHTB", "ROMAN", "ROUND", "ROUNDDOWN", "ROUNDUP", "SEARCH",
            "SEARCHB", "SERIESSUM", "SIGN", "SIN", "SINH", "SKEW", "SLN", "SQRT", "SQRTPI", "STANDARDIZE", "STDEV",
            "STDEV.S", "_xlfn.STDEV.S", "STDEVA", "STDEVP", "STDEV.P", "_xlfn.STDEV.P", "STDEVPA", "SUBSTITUTE",
            "SUMSQ", "SYD", "T", "TBILLEQ", "TBILLPRICE", "TBILLYIELD", "TAN", "TANH", "TDIST", "TEXT", "TIME",
            "TIMEVALUE", "TINV", "TRANSPOSE", "TRIM", "TREND", "TRUNC", "TTEST", "TODAY", "SECOND", "MINUTE", "HOUR",
            "UPPER", "VALUE", "VAR", "VARA", "VARP", "VARPA", "VDB", "WEEKDAY", "WEEKNUM", "WORKDAY", "XIRR",
            "XINTZINSFUSS", "XNPV", "XKAPITALWERT", "YEAR", "YIELD", "YIELDDISC", "YIELDMAT", "BRTEILJAHRE", "YEARFRAC",
            "WEIBULL", "[h]", "[H]", "D", "M", "Y", "COL", "FILENAME", "FORMAT", "CONTENTS", "general", "0", "#,##0",
            "0.00", "#,##0.00", "$#,##0_);($#,##0)", "$#,##0_);[Red]($#,##0)", "$#,##0.00_);($#,##0.00)",
            "$#,##0.00_);[Red]($#,##0.00)", "0% ", "0.00%", "0.00E+00", "m/d/yy ", "m/d/yy h:mm", "mm/dd/yy",
            "d-mmm-yy", "dd-mmm-yy", "d-mmm", "dd-mmm", "mmm-yy", "mm/dd", "h:mm am/pm", "h:mm:ss am/pm", "h:mm",
            "h:mm:ss");

    //— Constructor ———————————————————————————

    EvalContext(WorkbookContext ctx) {
        // cache and cachedValues start out null, which is why reset checks cache before clearing
        // it.
        this.context     = ctx;
        this.pendingArgs = new ArrayList();
        this.valueCache  = new HashMap();
    }

    //— Internal API Helpers ———————————————————

    /** Sets the observer. */
    void setObserver(Observer obs) {
        this.customFunctionResolver = obs;
    }

    /** Resets context state for reuse. */
    void reset() {
        // Clearing bucketIndexes lets the next getRowHeight rebuild the row limits from the
        // current book.
        pendingArgs.clear();
        valueCache.clear();
        customFunctionResolver = null;
        if (cache != null) {
            cache.clear();
        }
        depth = 0;
        bucketIndexes = null;
    }

    /** Returns the row limit of the sheet at {@code sheetIndex}; cached per sheet and never negative. */
    int getRowHeight(int sheetIndex) {
        int sheetCount = context.getBook().getSheetCount();
        // The limits are rebuilt only when the sheet count changes or after reset, so a sheet that
        // grows keeps its old limit until then.
        if (bucketIndexes == null || sheetCount != bucketIndexes.length) {
            bucketIndexes = new int[sheetCount];
            for (int i = 0; i < sheetCount; i++) {
                bucketIndexes[i] = context.getBook().getSheet(i).getContent().getMaxRow();
                // A negative max row is stored as 0, so the result is never negative.
                if (bucketIndexes[i] < 0)
                    bucketIndexes[i] = 0;
            }
        }
        // sheetIndex must be within 0..sheetCount-1, or the array access throws.
        return bucketIndexes[sheetIndex];
    }

    // - Range evaluation with caching
    /**
     * Reads the cell range {@code range} into a cached {@link RangeResult}.
     *
     * @param range       the sheet and area to read
     * @param cacheResult if true, create and cache an entry when none exists yet
     * @param fill        if true, load the cell values into the entry
     * @param clamp       if true, clamp the last row to {@link #getRowHeight(int)}
     * @param resolve     if true, store resolved values instead of formula cells
     * @return the entry, or null when none exists and none was created
     */
    RangeResult evaluateRange(CellRange range, boolean cacheResult, boolean fill, boolean clamp, boolean resolve) {
        int sheetIdx = range.sheetIndex;
        int rowStart = range.area.firstRow;
        int colStart = range.area.firstColumn;
        int rowEnd = range.area.lastRow;
        int colEnd = range.area.lastColumn;

        // Row clamping
        int maxRow;
        if (clamp) {
            maxRow = getRowHeight(sheetIdx);
        } else {
            // Without clamping, the limit comes from the sheet's last row index rather than the
            // cached per-sheet value.
            maxRow = this.context.getBook().getSheet(sheetIdx).getContent().getLastRowIndex(0);
        }
        // The end row is cut to the sheet's limit, then raised back to the start row so the range
        // keeps at least one row. For example, A5:A100 on a sheet whose limit is 3 becomes A5:A5.
        if (rowEnd > maxRow)
            rowEnd = maxRow;
        if (rowEnd < rowStart)
            rowEnd = rowStart;
        return getCachedRange(sheetIdx, rowStart, colStart, rowEnd, colEnd, cacheResult, fill, resolve);
    }

    /**
     * Cache-aware range reader. Scans {@link #pendingArgs} for an entry with the
     * same sheet and bounds. If none is found and {@code cacheResult} is set, a new
     * entry is created and cached, keeping at most 20 entries.
     */
    RangeResult getCachedRange(int sheetIdx, int rowStart, int colStart, int rowEnd, int colEnd, boolean cacheResult, boolean fill, boolean resolve) {
        // Search cache
        RangeResult cachedEntry = null;
        boolean found = false;
        for (int i = 0; i < this.pendingArgs.size(); i++) {
            cachedEntry = (RangeResult) this.pendingArgs.get(i);
            // A hit needs all five bounds and the sheet to match exactly, so A1:A10 and A1:A11 are
            // cached as separate entries even though one contains the other.
            if (cachedEntry.sheetIndex == sheetIdx && cachedEntry.firstColumn == colStart && cachedEntry.firstRow == rowStart
                    && cachedEntry.lastRow == rowEnd && cachedEntry.lastColumn == colEnd) {
                found = true;
                fill = true; // a cached entry always goes on to be filled or resolved
                break;
            }
        }
        if (!found) {
            cachedEntry = null;
            if (cacheResult) {
                cachedEntry = new RangeResult();
                cachedEntry.sheetIndex = sheetIdx;
                cachedEntry.firstRow = rowStart;
                cachedEntry.firstColumn = colStart;
                cachedEntry.lastRow = rowEnd;
                cachedEntry.lastColumn = colEnd;
                // Ensure cache size bounded at 20
                if (this.pendingArgs.size() >= 20) {
                    // Entries are appended in creation order and a hit never moves an entry, so
                    // index 0 is the oldest created, not the least recently used. The 21st
                    // distinct range pushes out the first one.
                    this.pendingArgs.remove(0);
                }
                ListAdder.add(this.pendingArgs, cachedEntry);
            }
        }
        // This returns null when there was no hit and cacheResult is false. Past
        // this point cachedEntry is assumed to be non-null.
        if (!fill || cachedEntry == null)
            return cachedEntry;

        if (cachedEntry.values != null && resolve && !cachedEntry.resolved) {
            // Values were stored unresolved; resolve the formula cells now
            cachedEntry.resolved = true;
            Object[][] rawWay = (Object[][]) cachedEntry.values;
            int rc = rawWay.length;
            // Row 0 is always allocated by the load below, so it is never null here. Later rows
            // can be null for rows the sheet does not have.
            int col = rawWay[0].length;
            for (int r = 0; r < rc; r++) {
                Object[] rowArr = rawWay[r];
                if (rowArr == null)
                    continue;
                for (int c = 0; c < rowArr.length; c++) {
                    if (rowArr[c] == null)
                        continue;
                    if (rowArr[c] instanceof Cell) {
                        rowArr[c] = resolveValue((Cell) rowArr[c]);
                    }
                }
            }
            return cachedEntry;
        }

        // Load the values from the sheet

        if (fill && cachedEntry.values == null) {
            // Records whether this load stored resolved values. If not, a later call with resolve
            // set takes the branch above and resolves the Cells left in place.
            cachedEntry.resolved = resolve;
            // evaluateRange guarantees rowEnd >= rowStart, so rowCount is at least 1. For example,
            // rows 4..9 give 6 rows.
            int rowCount = rowEnd - rowStart + 1;
            int colCount = colEnd - colStart + 1;
            // Only the first row is allocated up front; other rows when found in the sheet
            Object[][] sheetData = new Object[rowCount][];
            sheetData[0] = new Object[colCount];
            cachedEntry.values = sheetData;
            ConstantPool intlSheet = this.context.getBook().getSheet(sheetIdx);
            RowIndex rows = intlSheet.getContent().getRows();
            // Use the smaller of the requested last row and the sheet's row limit
            int effectiveMaxRow = rowEnd;
            // This clamp applies whatever the clamp flag was, so a load never reads past the
            // per-sheet row limit.
            if (rowEnd > getRowHeight(sheetIdx)) {
                effectiveMaxRow = getRowHeight(sheetIdx);
            }
            if (colEnd > intlSheet.getContent().getLastColumn((short) 0)) {
                intlSheet.getContent().getLastColumn((short) 0);
            }
            // -1 means no stored row in the range. The entry then keeps only its empty first row,
            // and all other rows stay null.
            int firstRow = intlSheet.getContent().getRows().findFirst(rowStart, effectiveMaxRow);
            if (firstRow == -1)
                return cachedEntry;
            // Rows are walked in storage order and the loop stops at the first row past the limit.
            // This relies on the row index being sorted by row number.
            for (; firstRow < rows.size(); firstRow++) {
                Row row = rows.get(firstRow);
                int rowNum = row.getRowNumber();
                if (rowNum > effectiveMaxRow) {
                    break;
                }
                // Indexes are relative to the range start. With rowStart 10, sheet row 12 goes to
                // index 2, and rows absent from the sheet stay null.
                int arrIdx = rowNum - rowStart;
                sheetData[arrIdx] = new Object[colCount];
                for (int c = 0; c < colCount; c++) {
                    Cell cell = row.getCell(colStart + c);
                    if (cell == null)
                        continue;
                    // Calc state 2 is the already-calculated state, matching the shared-formula
                    // handling in evaluate. Only formula cells that are not yet calculated are
                    // stored as Cell objects.
                    if (resolve) {
                        sheetData[arrIdx][c] = resolveValue(cell);
                    } else {
                        // Formula cells not yet calculated are kept for later resolution
                        if (!cell.hasFormula())
                            sheetData[arrIdx][c] = cell.getValue();
                        else if (cell.getCalcState() == 2)
                            sheetData[arrIdx][c] = cell.getValue();
                        else
                            sheetData[arrIdx][c] = cell;
                    }
                }
            }
        }

        return cachedEntry;
    }

    //— Primary evaluate() method —————————————————

    /**
     * Main evaluation dispatch. Switches on {@link FormulaNode#getKind()}.
     *
     * <p>When {@code t} uses a shared formula anchored at another cell, that
     * anchor cell is evaluated and stored first if it has not been calculated
     * yet, and {@code t}'s own value is returned; an anchor that is still being
     * calculated yields {@link CalcError#Recursive}.
     *
     * @param fn the formula node to evaluate
     * @param t  the current cell being evaluated
     * @return the computed value
     */
    Object evaluate(FormulaNode fn, Cell t) {
        Object obj = null;
        boolean isShared = t != null && t.hasSharedFormula();
        if (isShared) {
            byte[] aptgArgs = t.getFormulaData();
            // Shared-formula cells carry the anchor's row and column in their formula data. If
            // they equal this cell's own position, t is the anchor and is evaluated normally.
            int rowIdx = ByteReader.read(aptgArgs, 5);
            int colIdx = ColumnReader.read(aptgArgs, 9);
            if (rowIdx != t.getRowIndex() || colIdx != t.getColumnIndex()) {
                Cell firstCell = t.getSheet().getCell(rowIdx, colIdx, false);
                // State 0 means not calculated, 1 means calculating, and 2 means calculated. Any
                // other state falls through to normal evaluation.
                switch (firstCell.getCalcState()) {
                    case 0: {
                        // Anchor not calculated yet: evaluate and store it first
                        FormulaNode fn2 = context.getBook().getFormulas().getFormula(firstCell);
                        if (fn2 != null) {
                            Object pRedVal = evaluate(fn2, firstCell);
                            CellValueSetter.setValue(pRedVal, firstCell);
                            // After the anchor is computed and stored, t's value is read back
                            // directly instead of evaluating fn for t.
                            return t.getValue();
                        }
                        // An anchor without a formula falls through, and fn is then evaluated for
                        // t itself.
                        break;
                    }
                    case 1: // anchor is still being calculated
                        return CalcError.Recursive;
                    case 2: // anchor already calculated
                        return t.getValue();
                    default:
                        break;
                }
            }
        }
        // Kinds 3 and 5 are both evaluated as functions. Any other kind yields null.
        switch (fn.getKind()) {
            case 1:
                obj = evaluateLeaf(fn, t);
                break;
            case 2:
                obj = dispatchByType(fn, t);
                break;
            case 3:
            case 5:
                obj = evaluateFunction(fn, t);
                break;
            default:
                break;
        }
        return obj;
    }

    // - Dispatch by token type
    /**
     * Second-level dispatch — branches on the node's first op code.
     */
    private Object dispatchByType(FormulaNode fn, Cell t) {
        // Only the first op code decides the operator. Op codes missing from this switch give
        // null.
        switch (fn.getOpCodes()[0]) {
            case 3:
            case 18:
                return evalCompareEqual(fn, t);
            case 4:
            case 19:
                return evalCompareStrict(fn, t);
            case 5:
                return evalMultiply(fn, t);
            case 6:
                return evalDivide2(fn, t);
            case 7:
                return evalAdd(fn, t);
            case 8:
                return concatenate(fn, t);
            // Element-wise binary operators
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return evaluateBinaryOperator(fn, t);
            case 15:
                return evaluateReferenceArea(fn, t);
            case 16:
                return evaluateUnion(fn, t);
            case 17:
                return evaluateIntersection(fn, t);
            case 20:
                return evaluatePercent(fn, t);
            case 21:
                return evaluateFirstArg(fn, t);
            case 36:
            case 68:
            case 100:
                return evaluateLeaf(fn, t);
            default:
                return null;
        }
    }

    /**
     * Evaluates the node's first child, e.g. for a parenthesised expression.
     */
    private Object evaluateFirstArg(FormulaNode fn, Cell t) {
        return evaluate((FormulaNode) fn.getChildren().get(0), t);
    }

    // - Percent (%)
    /**
     * Evaluates the percent operator {@code expr%}.
     * <ul>
     *   <li>A child value that converts to {@code null} gives 0.0.</li>
     *   <li>A converted value that is not a double gives {@link CalcError#Value}.</li>
     * </ul>
     */
    private Object evaluatePercent(FormulaNode fn, Cell t) {
        FormulaNode child = (FormulaNode) fn.getChildren().get(0);
        Object raw;
        switch (child.getKind()) {
            case 1:
                raw = evaluateLeaf(child, t);
                break;
            case 2:
                raw = dispatchByType(child, t);
                break;
            case 3:
                raw = evaluateFunction(child, t);
                break;
            default:
                raw = null;
                break;
        }
        // The child is converted with the workbook locale. A converted double is divided by 100,
        // so 50 becomes 0.5.
        Object converted = ValueConverter.toNumber(raw,
                context.getSettings().getLocale());
        if (converted == null)
            return 0.0;
        // Type code 14 is the double case. Any other converted type, such as text that stays text,
        // gives #VALUE!.
        if (TypeCode.of(converted.getClass()) != 14) {
            return CalcError.Value;
        }
        return (Double) converted / 100.0;
    }

    // - Union (,)
    /**
     * Evaluates the union operator {@code A1:B1,C1:D1}.
     * The values of both children are collected into an {@code Object[][]}
     * with a single row.
     */
    private Object evaluateUnion(FormulaNode fn, Cell t) {
        FormulaNode at1 = (FormulaNode) fn.getChildren().get(0);
        FormulaNode at2 = (FormulaNode) fn.getChildren().get(1);
        // The left operand is evaluated first, and its error returns before the right operand is
        // evaluated at all.
        Object item1 = evaluate(at1, t);
        if (item1 instanceof CalcError) {
            return item1;
        }
        Object item2 = evaluate(at2, t);
        if (item2 instanceof CalcError) {
            return item2;
        }
        ArrayList values = new ArrayList();
        ValueConverter.addValues(values, item1);
        ValueConverter.addValues(values, item2);
        // Both operands are flattened into one row. Two cells plus three cells give a 1x5 matrix.
        Object[][] result = new Object[1][];
        result[0] = new Object[values.size()];
        for (int j = 0; j < values.size(); j++) {
            result[0][j] = values.get(j);
        }
        return result;
    }

    // - Intersection of two references
    /**
     * Intersects two references.
     * <ul>
     *   <li>Both args must be {@link CellRange}; otherwise {@code null} is returned.</li>
     *   <li>Both must be on the same sheet; else {@link CalcError#Value}.</li>
     *   <li>No common cells gives {@link CalcError#Null}.</li>
     *   <li>Inside {@code AREAS}: returns 1.0 when the intersection exists.</li>
     *   <li>Otherwise returns the intersected area via {@link #toNumericMatrix}.</li>
     * </ul>
     */
    private Object evaluateReferenceArea(FormulaNode fn, Cell t) {
        FormulaNode at1 = (FormulaNode) fn.getChildren().get(0);
        FormulaNode at2 = (FormulaNode) fn.getChildren().get(1);
        Object item1 = evaluate(at1, t);
        if (item1 instanceof CalcError) {
            return item1;
        }
        Object item2 = evaluate(at2, t);
        if (item2 instanceof CalcError) {
            return item2;
        }
        // Operands that are not both ranges, such as plain values, give null rather than an error.
        if (item1 instanceof CellRange && item2 instanceof CellRange) {
            CellRange rangeRef1 = (CellRange) item1;
            CellRange rangeRef2 = (CellRange) item2;
            if (rangeRef1.sheetIndex != rangeRef2.sheetIndex) {
                return CalcError.Value;
            }
            Object newDec = RangeUtil.intersect(rangeRef1.area, rangeRef2.area);
            // AREAS only needs to know whether the intersection exists
            if (fn.getParent() != null && "AREAS".equals(fn.getName())) {
                if (newDec == null) {
                    return CalcError.Null;
                }
                return 1.0;
            }
            if (newDec == null) {
                return CalcError.Null;
            }
            Area area = (Area) newDec;
            return toNumericMatrix(fn, context.getBook().getSheet(rangeRef1.sheetIndex),
                    t, area.firstRow, area.lastRow, area.firstColumn, area.lastColumn, false);
        }
        return null;
    }

    // - Area spanned by two references (A1:B2)
    /**
     * Evaluates the area spanned by two references.
     * Notes:
     *   (a) if both are {@link String} cell references, the area between the two
     *       addresses on the current cell's sheet is used.
     *   (b) if both are {@link CellRange} on the same sheet, the smallest area
     *       holding both is used.
     * <p>Returns {@link CalcError#Value} for ranges on different sheets.
     */
    private Object evaluateIntersection(FormulaNode fn, Cell t) {
        FormulaNode at1 = (FormulaNode) fn.getChildren().get(0);
        FormulaNode at2 = (FormulaNode) fn.getChildren().get(1);
        Object item1 = evaluate(at1, t);
        if (item1 instanceof CalcError) {
            return item1;
        }
        Object item2 = evaluate(at2, t);
        if (item2 instanceof CalcError) {
            return item2;
        }
        // String operands are treated as addresses on the current cell's sheet, so t must be
        // non-null on this path.
        if (item1 instanceof String) {
            if ((item2 instanceof String) && StringChecks.isCellReference((String) item1)
                    && StringChecks.isCellReference((String) item2)) {
                int[] rowOut1 = {0};
                int[] colOut1 = {0};
                CellAddress.parse((String) item1, rowOut1, colOut1);
                int startRow = rowOut1[0];
                int startCol = colOut1[0];
                int[] rowOut2 = {0};
                int[] colOut2 = {0};
                CellAddress.parse((String) item2, rowOut2, colOut2);
                int endRow = rowOut2[0];
                int endCol = colOut2[0];
                // The corners are normalised, so B5:A1 reads the same area as A1:B5.
                if (startRow > endRow) {
                    int swap = endRow;
                    endRow = startRow;
                    startRow = swap;
                }
                if (startCol > endCol) {
                    int swap = endCol;
                    endCol = startCol;
                    startCol = swap;
                }
                return toDoubleArray(fn, t.getSheet().getConstantPool(), t,
                        startRow, endRow, startCol, endCol);
            }
            return null;
        }
        if (!(item1 instanceof CellRange) || !(item2 instanceof CellRange)) {
            return null;
        }
        CellRange rangeRef1 = (CellRange) item1;
        CellRange rangeRef2 = (CellRange) item2;
        if (rangeRef1.sheetIndex != rangeRef2.sheetIndex) {
            return CalcError.Value;
        }
        // This takes the bounding box of both ranges. For example, A1:B2 with C3:D4 spans A1:D4.
        int arg1Row3 = rangeRef1.area.firstRow < rangeRef2.area.firstRow ? rangeRef1.area.firstRow : rangeRef2.area.firstRow;
        int arg1Col3 = rangeRef1.area.firstColumn < rangeRef2.area.firstColumn ? rangeRef1.area.firstColumn : rangeRef2.area.firstColumn;
        int arg2Row = rangeRef1.area.lastRow < rangeRef2.area.lastRow ? rangeRef2.area.lastRow : rangeRef1.area.lastRow;
        int arg2Col = rangeRef1.area.lastColumn < rangeRef2.area.lastColumn ? rangeRef2.area.lastColumn : rangeRef1.area.lastColumn;

        // Inside AREAS: 1.0 for a non-empty area, else #NULL!
        if (fn.getParent() != null && "AREAS".equals(fn.getName())) {
            // A bounding box is empty only if the bounds are inverted, so this #NULL! case needs
            // inverted input areas.
            if (arg2Col < arg1Col3 || arg2Row < arg1Row3) {
                return CalcError.Null;
            }
            return 1.0;
        }

        return toDoubleArray(fn, context.getBook().getSheet(rangeRef1.sheetIndex), t, arg1Row3, arg2Row, arg1Col3,
                arg2Col);
    }

    // - General two-arg operator
    /**
     * Evaluates the left operand, then the right operand, then delegates to
     * {@link #compare(Object, Object, byte)}.
     *
     * <p>If the left operand is an {@code Object[][]}, the operator is applied to
     * each of its elements with the right operand; otherwise, if the right operand
     * is an {@code Object[][]}, to the left operand and each of its elements.
     */
    private Object evaluateBinaryOperator(FormulaNode fn, Cell t) {
        FormulaNode at1 = (FormulaNode) fn.getChildren().get(0);
        FormulaNode at2 = (FormulaNode) fn.getChildren().get(1);
        Object item1;
        switch (at1.getKind()) {
            case 1:
                item1 = evaluateLeaf(at1, t);
                break;
            case 2:
                item1 = dispatchByType(at1, t);
                break;
            case 3:
                item1 = evaluateFunction(at1, t);
                break;
            default:
                item1 = null;
                break;
        }
        Object item2;
        switch (at2.getKind()) {
            case 1:
                item2 = evaluateLeaf(at2, t);
                break;
            case 2:
                item2 = dispatchByType(at2, t);
                break;
            case 3:
                item2 = evaluateFunction(at2, t);
                break;
            default:
                item2 = null;
                break;
        }

        // Left operand is a matrix: apply element-wise with the right operand
        if (item1 instanceof Object[][]) {
            Object[][] arg1Arr = (Object[][]) item1;
            Object[][] result = new Object[arg1Arr.length][];
            for (int i = 0; i < arg1Arr.length; i++) {
                Object[] arg1Row = arg1Arr[i];
                result[i] = new Object[arg1Row.length];
                for (int j = 0; j < arg1Row.length; j++) {
                    Object item1Elem = arg1Row[j];
                    result[i][j] = compare(item1Elem, item2, fn.getOpCodes()[0]);
                }
            }
            return result;
        }

        if (item2 instanceof Object[][]) {
            Object[][] arg2Arr = (Object[][]) item2;
            Object[][] result = new Object[arg2Arr.length][];
            for (int j = 0; j < arg2Arr.length; j++) {
                Object[] arg2Row = arg2Arr[j];
                result[j] = new Object[arg2Row.length];
                for (int k = 0; k < arg2Row.length; k++) {
                    Object item2Elem = arg2Row[k];
                    result[j][k] = compare(item1, item2Elem, fn.getOpCodes()[0]);
                }
            }
            return result;
        }

        // When the sheet asks for it, blank strings count as 0.0
        if (t != null && t.getSheet().isBlankAsZero()) {
            if (item1 != null && (item1 instanceof String)
                    && "".equals(((String) item1).trim())) {
                item1 = 0.0;
            }
            if (item2 != null && (item2 instanceof String)
                    && "".equals(((String) item2).trim())) {
                item2 = 0.0;
            }
        }

        return compare(item1, item2, fn.getOpCodes()[0]);
    }

}
