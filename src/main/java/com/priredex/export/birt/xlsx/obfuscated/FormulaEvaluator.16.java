/*
 * Computes cell values from formula trees and tracks each formula cell through calc states 0 (not
 * yet calculated), 1 (being calculated) and 2 (done). evaluateCell is the entry point. A state-0
 * cell moves to state 1, its tree is evaluated, and the result is stored with state 2; when the
 * cell's shared range is already mid-calculation, evaluateRange first walks that range in order.
 * Reaching a cell still in state 1 means a circular reference. Without iteration this gives the
 * Recursive error; with iteration, the first visit records the cell in the pending map and a later
 * visit runs iterateCircular, which re-evaluates every pending cell until the values settle or the
 * limit is hit. inProgress and the pending map are the state these steps share, and buildAddress
 * turns row, column, mode and sheet arguments into address text.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Evaluates formula trees against cells to calculate their values.
 */
class FormulaEvaluator {
	int mode;

	private ArrayList operands;

	// Used to flag if we're in the middle of an iteration for a circular
	// reference
	private boolean inProgress = false;

	// pending cells of a circular reference, keyed by sheet name and address
	private HashMap nameCache;

	/**
	 * Supplies the settings (iteration flag, iteration limit and calculation context) and the
	 * workbook whose formula table maps a cell to its formula tree.
	 */
	Workbook2 context;

	/*
     Converts a row and a column plus an absolute mode argument (if any,
     both absolute by default) and an optional sheet name to an address string.
  */
	private Object buildAddress(FormulaNode fn, Cell cell) {
		String sheet = null, addy = "";
		int row = 0;
		int col = 0;
		boolean absoluteRow = true, absoluteColumn = true,
			a1Mode = true;
		// Arguments are evaluated in order, and any CellValue from coercion is returned at once,
		// so an error in the row argument hides one in the column argument.
		Object obj = ValueCoercion.toNumber(evaluate(
						(FormulaNode) fn.getChildren().get(0),
						cell),
					context.getSettings().getCalcContext());
		if (obj instanceof CellValue)
			return obj;
		// The cast truncates toward zero, so 2.9 becomes row 2 and 0.5 becomes 0, which is
		// rejected below.
		row = (int) NumberUtil2.toDouble(obj);
		if (row < 1)
			return CellValue.Value;
		obj = ValueCoercion.toNumber(evaluate(
						(FormulaNode) fn.getChildren().get(1),
						cell),
					context.getSettings().getCalcContext());
		if (obj instanceof CellValue)
			return obj;
		col = (int) NumberUtil2.toDouble(obj);
		if (col < 1)
			return CellValue.Value;
		// Converts the validated 1-based arguments to the 0-based indices that CellAddress.format
		// takes. For example, row 3 and column 2 become (2, 1).
		row--;
		col--;
		// The mode argument is optional, and with only two arguments both flags keep their true
		// defaults, so row 3 and column 2 give "$B$3".
		if (fn.getChildren().size() > 2) {
			FormulaNode fn1 = (FormulaNode) fn.getChildren().get(2);
			obj = evaluate(
					fn1,
					cell);
			// a missing mode argument counts as 1 (both absolute)
			if (obj == null && ((fn1.getTokenCodes()[0]) == 22))
				obj = 1.0;
			else
				obj = ValueCoercion.toNumber(obj, context.getSettings().getCalcContext());
			if (obj instanceof CellValue)
				return obj;
			if (obj != null) {
				// Modes 5 to 8 set the same flags as 1 to 4. A non-integer mode is truncated
				// first, and any other value yields a Value error.
				switch ((int) NumberUtil2.toDouble(obj)) {
					case 1: //$FALL-THROUGH$
					case 5:
						absoluteRow = absoluteColumn = true;
						break;
					case 2: //$FALL-THROUGH$
					case 6:
						absoluteColumn = false;
						break;
					case 3: //$FALL-THROUGH$
					case 7:
						absoluteRow = false;
						break;
					case 4: //$FALL-THROUGH$
					case 8:
						absoluteRow = absoluteColumn = false;
						break;
					default:
						return CellValue.Value;
				}
			}
		}
		if (fn.getChildren().size() > 3) {
			obj = evaluate(
					(FormulaNode) fn.getChildren().get(3),
					cell);
		}
		if (fn.getChildren().size() > 4) {
			obj = evaluate(
					(FormulaNode) fn.getChildren().get(4),
					cell);
			// Sheet text coercion reports failure through the one-slot res array rather than
			// through its return value. A name for which needsQuoting holds is wrapped in single
			// quotes before the "!" is added.
			if (obj != null) {
				CellValue[] res = new CellValue[]{null};
				sheet = ValueCoercion.toText(obj, cell, res);
				if (res[0] != null)
					return res[0];
				else if (sheet != null && SheetNameUtil.needsQuoting(sheet))
					sheet = "'" + sheet + "'";
			}
		}
		if (a1Mode) {
			addy = CellAddress.format(row, col);
			if (absoluteRow) {
				// Marks the row absolute by putting "$" before the first digit. For example, "B3"
				// becomes "B$3", and the column step then gives "$B$3".
				for (int i = 0; i < addy.length(); i++)
					if (addy.charAt(i) >= '0' && addy.charAt(i) <= '9') {
						addy = StringEscaper.insert(addy, i, "$");
						break;
					}
			}
			if (absoluteColumn) {
				addy = StringEscaper.insert(addy, 0, "$");
			}
		}
		// For example, row 3, column 2 and mode 3 with a sheet name that needs no quoting, such as
		// Data, give "Data!$B3".
		if (sheet != null)
			return sheet + "!" + addy;
		else
			return addy;
	}

	/**
	 * Iterates through a range up to and including the target cell,
	 * calculating their values first so the final value is available
	 * without recursion for the target. Iterates at most to the
	 * target cell.
	 * @param containing The cell holding the range that covers the target.
	 * @param target The actual cell being queried
	 */
	void evaluateRange(Cell containing, Cell target) {
		Cell t2;
		RowData rd;
		// Cells are visited row by row within the range's bounds, and rows with no RowData are
		// skipped.
		CellRange cr = containing.getRangeInfo().getBounds();
		for (int i = cr.firstRow; i <= cr.lastRow; i++) {
			rd = containing.getSheet().getRows().getRow(i);
			if (rd == null)
				continue;
			for (int j = cr.firstColumn; j <= cr.lastColumn; j++) {
				t2 = rd.getCell(j);
				if (t2 != null && t2.isFormula()) {
					// State 1 is set before evaluating, so a reference back to this cell is seen
					// as circular.
					if (t2.getCalcState() == 0) {
						t2.setCalcState((byte) 1);
						FormulaNode fn = context.getWorkbook().getFormulaTable().getFormula(t2);
						// A formula cell with no tree still moves to state 2, so no later scan or
						// evaluateCell call picks it up again.
						if (fn != null)
							t2.setValue(evaluate(fn, t2), (byte) 2);
						else
							t2.setCalcState((byte) 2);
						// Stopping at the target leaves the cells after it in state 0, to be
						// calculated when they are requested.
						if (t2 == target)
							return;
					} else {
						// This leaves only the current row, and scanning continues with the next
						// row.
						break;
					}
				}
			}
		}
	}

	/**
	 * Recalculates the cells of a circular reference until their values
	 * stop changing or the iteration limit is reached.
	 */
	private void iterateCircular() {
		inProgress = true;
		// Each NamedEntry.index was taken from the cache size when the entry was added, so the
		// indices run densely from 0 to n-1 and passes follow insertion order.
		NamedEntry names[] = new NamedEntry[this.nameCache.size()];
		for (NamedEntry name : (Collection<NamedEntry>) this.nameCache.values()) {
			names[name.index] = name;
			// State 2 makes a reference to a pending cell read its current value instead of
			// re-entering the circular path.
			name.cell.setCalcState((byte) 2);
		}
		Object var;
		// A limit of zero or less runs no pass, and the values stay as first cached.
		for (int iterations = 0; iterations < context.getSettings().getMaxIterations(); iterations++) {
			boolean equal = true;
			for (int j = 0; j < names.length; j++) {
				NamedEntry name = names[j];
				var = evaluate(name.formula, name.cell);
				Object obj = ComparisonUtil.compare(var, name.value, "=", context
					.getSettings().getCalcContext());
				// A null, non-Boolean or false comparison counts as a change and forces another
				// pass.
				if (obj == null || !(obj instanceof Boolean) || !((Boolean) obj).booleanValue())
					equal = false;
				// The stored value is replaced on every pass, so each comparison measures the
				// change from the previous pass rather than from the starting value.
				name.value = var;
				name.cell.setValue(var, (byte) 2);
			}
			if (equal)
				break;
		}
		for (int j = 0; j < names.length; j++) {
			// Dirty cells keep the value set here when the outer evaluateCell call returns,
			// instead of taking its result.
			names[j].cell.setDirty(true);
		}
		// Clearing the cache restarts the indices at 0 for the next circular reference.
		this.nameCache.clear(); //clear the cache after each calculations
		inProgress = false;
	}

	/**
	 * Returns the value of a Cell by evaluating any formula set in the Cell,
	 * if necessary.
	 */
	Object evaluateCell(Cell cell) {
		if (!cell.isFormula())
			return cell.getValue();
		// A cell in state 2, or in any other state, skips both cases and returns its stored value
		// at the end.
		switch (cell.getCalcState()) {
			case 1: //circular reference - calculation indeterminate
				if (context.getSettings().isIterationEnabled()) {
					String addy = cell.getSheet().getInfo().getName() + "!" + cell.getAddress();
					if (getPendingCells().get(addy) != null) {
						NamedEntry name = (NamedEntry) getPendingCells().get(addy);
						// Only the outermost detection starts iteration. Re-entry during a pass
						// just returns the entry's latest value.
						if (!inProgress)
							iterateCircular();
						return name.value;
					} else {
						// On first detection the cell is recorded with its cached value as the
						// starting estimate, and its formula is evaluated. If that evaluation
						// reaches this cell again, the second visit finds the entry and starts
						// iterating.
						NamedEntry name = new NamedEntry();
						FormulaNode fn = context.getWorkbook().getFormulaTable().getFormula(cell);
						name.formula = fn;
						name.type = 1;
						name.value = cell.getCachedValue();
						name.converged = false;
						// getPendingCells above has already created the map.
						name.index = nameCache.size();
						name.cell = cell;
						getPendingCells().put(addy, name);
						evaluate(fn, cell);
						return cell.getValue();
					}
				} else {
					// With iteration off, the cell is closed in state 2, so later visits return
					// its stored value instead of re-entering the loop.
					cell.setCalcState((byte) 2);
					return CellValue.Recursive;
				}
			case 0: //cell must be evaluated
				//If part of a range already being evaluated,
				//we must avoid a circular reference
				if (cell.getSharedRange() != null && context.getWorkbook().getFormulaTable().isInState((byte) 1, cell.getSharedRange())) {
					Cell t1 = cell.getRangeAnchor();
					if (t1 != null && t1.getCalcState() == 0 && t1.getRangeInfo() != null) {
						if (!t1.getRangeInfo().isCalculated())
							evaluateRange(t1, cell);
					}
				}
				// This is checked again because evaluateRange may already have calculated this
				// cell.
				if (cell.getCalcState() == 0) {
					cell.setCalcState((byte) 1);
					FormulaNode fn = context.getWorkbook().getFormulaTable().getFormula(cell);
					if (fn != null) {
						Object res = evaluate(fn, cell);
						// A cell that took part in an iteration keeps the value iterateCircular
						// stored. Its dirty flag is reset so that a later evaluation stores its
						// own result.
						if (cell.isDirty()) {
							cell.setDirty(false);
							cell.setCalcState((byte) 2);
							return cell.getValue();
						} else {
							cell.setValue(res, (byte) 2);
							// For a blank or error result the caller gets the value as setValue
							// stored it, not res itself.
							if (res == null || ErrorUtil.isError(res))
								return cell.getValue();
							else
								return res;
						}
					} else {
						cell.setCalcState((byte) 2);
						return cell.getCachedValue();
					}
				}
		}
		return cell.getValue();
	}

	/**
	 * Creates the pending-cell map on first use. evaluateCell adds entries keyed "sheet!address",
	 * and iterateCircular reads them and then clears the map.
	 */
	HashMap getPendingCells() {
		if (nameCache == null) {
			nameCache = new HashMap<>();
		}
		return nameCache;
	}
}
