/*
 * Evaluates workbook formula cells and a few worksheet functions (ABS, ADDRESS). resolveValue
 * drives evaluation through a per-cell calc state, and calls calculateRange first when a cell
 * belongs to a multi-cell array formula whose owner has not run. A cell reached again while still
 * in progress is a circular reference. It yields CellValue.Recursive, unless iteration is enabled.
 * In that case the cell is registered in a keyed map and an ordered list, and recalcEntries
 * re-evaluates those entries until their values settle. The map, the list and the evaluating flag
 * are shared across these calls and are emptied after each iterative cycle.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

class EvalContext {

    int rowIndex;
    boolean dirty;
    /**
     * Supplies the locale and iteration settings and the workbook whose formula table maps cells
     * to parsed formulas.
     */
    WorkbookContext context;

    // Set while the iterative recalculation of circular entries runs, to avoid re-entering it
    private boolean evaluating = false;
    /**
     * Maps a "sheet!address" key to its NamedEntry during one circular cycle. It is created lazily
     * by getEntryMap together with cachedValues.
     */
    private HashMap cache;
    /**
     * Holds the same entries as cache in detection order. recalcEntries walks this list, so
     * entries are re-evaluated in the order their cycles were found.
     */
    private ArrayList cachedValues;

    /**
     * Returns the absolute value of the first argument as a Double, for example -3.5 gives 3.5.
     * Error values pass through unchanged and unsupported types give the Value error.
     */
    private Object evalAbs(FormulaNode fn, Cell t) {
        Object object = this.evaluate((FormulaNode) fn.getArguments().get(0), t);

        // An empty argument counts as zero.
        if (object == null)
            return 0.0;

        // An error produced by the argument is returned as is, so the first error in a chain
        // reaches the cell.
        if (object instanceof CellValue)
            return object;

        // Array arguments are handled element by element by ArrayLogic.
        if (object instanceof Object[])
            return ArrayLogic.abs(this.context, object);

        switch (TypeCodes.codeOf(object.getClass())) {
            case 3:
                // A Boolean true counts as 1.0 and false as 0.0.
                if ((Boolean) object == true) {
                    return 1.0;
                } else {
                    return 0.0;
                }
            case 14:
                // Type code 14 carries a Double, so its magnitude is taken directly.
                return Math.abs(((Double) object).doubleValue());
            case 16:
                // Type code 16 is a NumberValue, which is converted to a double with the workbook
                // locale before the absolute value is taken.
                return Math.abs(CellAddress.toDouble((NumberValue) object, this.context.getSettings().getLocale()));
            case 18:
                return CellValue.Value;
            default:
                return CellValue.Value;
        }
    }

    /**
     * Builds the A1-style reference text for ADDRESS. abs1 controls the "$" before the column
     * letters and abs2 the "$" before the row digits. The optional sheet name is prefixed with
     * "!".
     */
    private Object evalAddress(FormulaNode fn, Cell t) {
        boolean original = true;
        boolean abs1 = true;
        boolean abs2 = true;
        String sheetName = null;

        Object row = this.evaluate((FormulaNode) fn.getArguments().get(0), t);
        // The row may arrive as text or another type. It is converted with the workbook locale,
        // and any conversion error is returned unchanged.
        row = ValueConverter.toNumber(row, this.context.getSettings().getLocale());
        if (row instanceof CellValue)
            return row;

        // The cast truncates toward zero, so 2.9 selects row 2 and 0.5 becomes 0, which the check
        // below rejects.
        int r = (int) NumberCoercer.toDouble(row);
        if (r < 1)
            return CellValue.Value;

        Object column = this.evaluate((FormulaNode) fn.getArguments().get(1), t);
        column = ValueConverter.toNumber(column, this.context.getSettings().getLocale());
        if (column instanceof CellValue)
            return column;

        // The column goes through the same truncation and lower bound as the row, for example 3.7
        // gives column 3 (C).
        int c = (int) NumberCoercer.toDouble(column);
        if (c < 1)
            return CellValue.Value;

        // Row and column are 1-based in the formula but 0-based for CellAddress.format. For
        // example, ROW=2 and COL=3 give r=1 and c=2, which format as C2.
        r--;
        c--;

        if (fn.getArguments().size() > 2) {
            FormulaNode argtree = (FormulaNode) fn.getArguments().get(2);
            Object argval = this.evaluate(argtree, t);
            // An omitted third argument (token 22 with a null value) defaults to mode 1, which
            // makes both the row and the column absolute.
            if (argval == null && argtree.getTokens()[0] == 22) {
                argval = 1.0;
            } else
                argval = ValueConverter.toNumber(argval, this.context.getSettings().getLocale());

            if (argval instanceof CellValue)
                return argval;
            // Modes 5 to 8 behave the same as modes 1 to 4.
            if (argval != null)
                switch ((int) NumberCoercer.toDouble(argval)) {
                    // Modes 1 and 5 leave both flags true, so the result is fully absolute, such
                    // as $C$2.
                    case 1:
                    case 5:
                        break;
                    case 2: //Relative column, absolute row
                    case 6:
                        abs1 = false;
                        break;
                    case 3: //Absolute column, relative row
                    case 7:
                        abs2 = false;
                        break;
                    case 4: //Relative column, relative row
                    case 8:
                        abs1 = false;
                        abs2 = false;
                        break;
                    // Any mode outside 1 to 8, such as 0 or 9, gives the Value error.
                    default:
                        return CellValue.Value;
                }
        }

        if (fn.getArguments().size() > 3) {
            // the A1/R1C1 style argument is evaluated but not used
            this.evaluate((FormulaNode) fn.getArguments().get(3), t);
        }
        if (fn.getArguments().size() > 4) {
            FormulaNode sheetNameNode = (FormulaNode) fn.getArguments().get(4);
            Object sheetNameObject = this.evaluate(sheetNameNode, t);
            if (sheetNameObject != null) {
                // A one-element array serves as an out-parameter. ValueConverter.toText puts an
                // error in it when the sheet-name value cannot become text.
                CellValue[] errorValue = new CellValue[1];
                errorValue[0] = null;
                sheetName = ValueConverter.toText(sheetNameObject, t, errorValue);
                if (errorValue[0] != null)
                    return errorValue[0];
                // Sheet names that need quoting are wrapped in single quotes before the "!"
                // separator is added.
                if (sheetName != null && StringChecks.needsQuoting(sheetName))
                    sheetName = "'" + sheetName + "'";
            }
        }

        String address = "";
        if (original) {
            address = CellAddress.format(r, c);
            // The row's "$" goes before the first digit and the column's "$" goes at the start.
            // For example, C2 becomes $C$2 in mode 1 and C$2 in mode 2.
            if (abs2)
                for (int i = 0; i < address.length(); i++) {
                    if (address.charAt(i) >= '0' && address.charAt(i) <= '9') {
                        address = StringEscaper.insert(address, i, "$");
                        break;
                    }
                }

            if (abs1)
                address = StringEscaper.insert(address, 0, "$");
        }

        if (sheetName != null) {
            // For example, sheet "My Sheet" in mode 1 gives 'My Sheet'!$C$2 once quoting applies.
            address = sheetName + "!" + address;
        }

        return address;
    }

    /**
     * Evaluates the formula cells of the array range of t, stopping once checkFinished is done.
     */
    void calculateRange(Cell t, Cell checkFinished) {
        // The range comes from the owner cell t, and the loop visits it row by row, left to right.
        CellRange valueRange = t.getArrayFormula().getRange();
        for (int r = valueRange.firstRow; r <= valueRange.lastRow; ++r) {
            RowData row = t.getSheet().getRows().getRow(
                r);
            // Rows with no data are skipped because they cannot hold formula cells.
            if (row == null)
                continue;
            for (int c = valueRange.firstColumn; c <= valueRange.lastColumn; c++) {
                Cell cl = row.getCell(c);
                if (cl == null || !cl.hasFormula())
                    continue;
                // Hitting a cell that has already been started or finished stops the current row
                // only. Later rows are still scanned.
                if (cl.getCalcState() != 0)
                    break;
                // Marking the cell in progress before evaluating makes any reference back to it
                // resolve as circular in resolveValue.
                cl.setCalcState((byte) 1);
                FormulaNode fn = this.context.getWorkbook().getFormulaTable().findFormula(
                    cl);
                if (fn != null)
                    cl.setValue(this.evaluate(fn, cl), (byte) 2);
                else
                    cl.setCalcState((byte) 2);
                // Stops as soon as the requested cell is computed, so cells after it in the range
                // stay unevaluated.
                if (cl == checkFinished)
                    return;
            }
        }
    }

    /**
     * Re-evaluates every circular entry up to the configured maximum number of iterations. It
     * stops early once a full pass leaves every value equal to its previous one. If the comparison
     * returns null or a non-Boolean, the pass counts as changed.
     */
    private void recalcEntries() {
        // The flag is set before any entry is evaluated, because those evaluations can hit
        // circular cells again.
        this.evaluating = true;
        // With a maximum of zero no pass runs, but the cells are still flagged and the entries
        // cleared below.
        for (int i = 0; i < this.context.getSettings().getMaxIterations(); i++) {
            boolean recalcFinished = true;
            for (int j = 0; j < cachedValues.size(); j++) {
                NamedEntry entry = (NamedEntry) cachedValues.get(j);
                Object newValue = this.evaluate(entry.formula, entry.cell);
                // The new value is compared with the previous one using "=" under the workbook
                // locale. The first pass compares against the cell's stored value.
                Object same = CriteriaParser.compare(
                    newValue, entry.value, "=", this.context.getSettings().getLocale());
                if (same == null || !(same instanceof Boolean) || !(Boolean) same)
                    recalcFinished = false;
                // Both the entry and the cell are updated on every pass, so the last computed
                // value wins even when the limit is reached before values settle.
                entry.value = newValue;
                entry.cell.setValue(newValue, (byte) 2);
            }
            if (recalcFinished)
                break;
        }
        // After the loop each entry's cell is flagged interrupted, so the outer resolveValue keeps
        // the iterated value. The entry map is then emptied for the next cycle.
        for (int i = 0; i < cachedValues.size(); i++)
            ((NamedEntry) cachedValues.get(i)).cell.setInterrupted(true);
        // Emptying the map means a later circular hit on the same cell registers it as new and
        // starts another cycle.
        cache.clear();
        cachedValues.clear();
        this.evaluating = false;
    }

    /**
     * Calc state 0 means not yet evaluated, 1 means evaluation is in progress and 2 means the
     * value is final. Reaching a cell again while it is in state 1 is how a circular reference is
     * detected.
     */
    Object resolveValue(Cell cell) {
        // Cells without a formula skip the switch and return their value from the last line.
        if (cell.hasFormula())
            switch (cell.getCalcState()) {
                // If the cell belongs to a multi-cell array formula whose owner has not run, the
                // range is filled first. That may already finalize this cell, which the state
                // check below catches.
                case 0:
                    // The range fill runs only when the formula table holds the cell's formula key
                    // with flag 1 and the array owner has not started.
                    if (cell.getFormulaKey() != null && this.context.getWorkbook().getFormulaTable().contains(
                        (byte) 1, cell.getFormulaKey())) {
                        Cell m = cell.getArrayOwner();
                        if (m != null && m.getCalcState() == 0) {
                            if (m.getArrayFormula() != null && !m.getArrayFormula().isSingleCell())
                                this.calculateRange(m, cell);
                        }
                    }
                    if (cell.getCalcState() != 0)
                        return cell.getValue();
                    // Setting state 1 before evaluation is what lets a self-reference reach case
                    // 1.
                    cell.setCalcState((byte) 1);
                    FormulaNode fn = this.context.getWorkbook().getFormulaTable().findFormula(cell);
                    if (fn != null) {
                        Object newValue = this.evaluate(fn, cell);
                        // A cell marked interrupted by recalcEntries already holds its iterated
                        // value. The result of this outer pass is dropped so that value is not
                        // overwritten.
                        if (cell.isInterrupted()) {
                            cell.setInterrupted(false);
                            cell.setCalcState((byte) 2);
                            return cell.getValue();
                        }
                        cell.setValue(newValue, (byte) 2);
                        // Null or array results fall through and return the value stored on the
                        // cell instead of the raw result.
                        if (newValue != null && !ArrayCheck.isArray(newValue))
                            return newValue;
                    } else {
                        // Without a parsed formula the cell is finalized and its stored value is
                        // returned instead of being evaluated.
                        cell.setCalcState((byte) 2);

                        return cell.getStoredValue();
                    }
                    return cell.getValue();

                case 1:
                    // the cell is already being evaluated: circular reference
                    if (this.context.getSettings().isIterationEnabled()) {
                        // The key joins the sheet name and the cell address, so the same address
                        // on different sheets gives separate entries.
                        String stringKey = cell.getSheet().getDescriptor().getName() + "!" + cell.getAddress();
                        // A missing key means this is the first circular hit on the cell in the
                        // current cycle.
                        if (this.getEntryMap().get(stringKey) == null) {
                            NamedEntry entry = new NamedEntry();
                            FormulaNode formula = this.context.getWorkbook().getFormulaTable().findFormula(
                                cell);
                            entry.formula = formula;
                            entry.count = 1;
                            // The stored value is the baseline for the first convergence
                            // comparison in recalcEntries.
                            entry.value = cell.getStoredValue();
                            entry.done = false;
                            // The map size before insertion equals the entry's position in
                            // cachedValues, since both grow together.
                            entry.index = cache.size();
                            entry.cell = cell;
                            this.getEntryMap().put(stringKey, entry);
                            ListUtil.add(cachedValues, entry);
                            // On first detection the cell is registered, and its formula is
                            // evaluated once more. Further circular hits on it then take the else
                            // branch, which starts the iteration.
                            this.evaluate(formula, cell);
                            return cell.getValue();
                        } else {
                            NamedEntry entry = (NamedEntry) this.getEntryMap().get(stringKey);
                            // This guard stops nested circular hits from restarting the loop while
                            // recalcEntries is already running. They just return the entry's
                            // current value.
                            if (!evaluating) {
                                this.recalcEntries();
                            }
                            return entry.value;
                        }
                    } else
                        cell.setCalcState((byte) 2);
                    return CellValue.Recursive;
            }
        // Cells already in state 2 return their final value here.
        return cell.getValue();
    }

    /**
     * The map and the list are created together, so code that reaches cachedValues must call this
     * method first.
     */
    HashMap getEntryMap() {
        // Creating both collections in one place keeps the map and the list in step. Both are null
        // until the first circular hit.
        if (cache == null) {
            cache = new HashMap();
            cachedValues = new ArrayList();
        }
        return cache;
    }
}
