/*
 * Evaluates formula references that cover a range of cells or a named cell, and for each one
 * chooses between a grid of values, one computed value, and a RangeRef, according to the function
 * id of the enclosing FormulaNode. evaluateRange records the range as a dependency while mode is
 * 0, puts its corners in order, and then dispatches on the FUNCTION_TABLE id. Many of its branches
 * fall back to collectRangeValues, which evaluates each stored cell into a row-by-row Object grid.
 * Each cell is evaluated through evaluateCell, and a failure that is not a FormulaException is
 * wrapped as code 5 with the cell's address and sheet. resolveNamedReference turns a name's
 * formula into a row and column, shifting the relative parts for shared cells, and evaluateLookup
 * hands its arguments to the lookup table of the referenced sheet.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *	Evaluates parse tree formula elements.
 */
class FormulaEvaluator {
	/** The context for this formula. */
	Workbook2 context;

	/** Calculation mode; dependencies are only recorded while it is 0. */
	int mode;

	/** Number of numeric values found by the last AVERAGE over a range, minus one. */
	private int averageCount = 0;

	private HashMap nameCache;

	private int[] dimensions;

	/**
	 *	Collect data from range of cells for efficient evaluation.
	 *	@param fn FormulaNode representing the function to be evaluated on the range
	 *	@param sheet the worksheet holding the range
	 *	@param cell Cell with fn to be evaluated
	 *	@param firstRow the first row of the range
	 *	@param lastRow the last row of the range
	 *	@param firstColumn the first column of the range
	 *	@param lastColumn the last column of the range
	 *	@return Object the values of the range, row by row
	 */
	Object collectRangeValues(final FormulaNode fn, final CodeContext sheet, final Cell cell, final int firstRow, final int lastRow, final int firstColumn, final int lastColumn) {
		// This early exit applies only when the cell is known and is not an array formula. Under
		// function 39, a multi-row single-column range yields the value in the calculated cell's
		// row, or an error if that row lies outside the range. A single-row range falls through to
		// full collection.
		if (fn.getParent() != null && cell != null && !cell.isArrayFormula()) {
			// The id comes from the parent's name, so the same range can evaluate differently
			// depending on which function encloses it.
			switch(FUNCTION_TABLE.getId(fn.getParent().getName())) {
			case 39: {
				if (firstRow != lastRow) {
					if (firstColumn != lastColumn) {
						// A range that spans several rows and several columns cannot be reduced to
						// one value for this id.
						return CellValue.Value;
					}
					// a single column: take the value in the row of the calculated cell
					if (cell.getRow() >= firstRow && cell.getRow() <= lastRow) {
						// For example, a range of rows 3 to 9 in column 2, calculated from a cell
						// in row 5, yields the value at row 5, column 2.
						return this.evalCellReference(fn, sheet, cell, cell.getRow(), firstColumn);
					}
					return CellValue.Value;
				}
				break;
			}
			default:
				break;
			}
		}

		// The grid is sized for firstRow <= lastRow. Cells with no stored row or cell stay null,
		// so a range with no stored rows returns an all-null grid.
		final Object[][] array = new Object[lastRow - firstRow + 1][];
		// Every grid row gets its own array of the range's width; for example, rows 2 to 4 and
		// columns 1 to 3 give a 3 by 3 grid of nulls before filling.
		for (int i = 0; i <= lastRow - firstRow; ++i) {
			array[i] = new Object[lastColumn - firstColumn + 1];
		}

		final RowList list = sheet.getSheetData().getRows();
		// A result of -1 is taken to mean that no stored row lies in the range; any other result
		// is the list position where the scan starts.
		final int first = list.findFirstRow(firstRow, lastRow);
		if (first == -1) {
			return array;
		}

		// This relies on the row list being sorted by rowIndex ascending, so the first row past
		// lastRow ends the scan.
		for (int index = first; index < list.size(); ++index) {
			final RowData rowData = list.get(index);

			final int rowIndex = rowData.rowIndex;
			if (rowIndex > lastRow) {
				break;
			}

			for (int column = firstColumn; column <= lastColumn; ++column) {
				// A column with no stored cell in this row leaves its grid slot null.
				final Cell current = rowData.getCell(column);

				if (current != null) {
					try {
						final Object value = this.evaluateCell(current);
						// Grid indexes are relative to the range's top-left corner, so a cell at
						// rowIndex 7 and column 4 in a range starting at row 5 and column 3 lands
						// in grid slot [2][1].
						array[rowIndex - firstRow][column - firstColumn] = value;
					}
					catch (Exception ex) {
						// FormulaException is rethrown unchanged so the innermost cell's message
						// is kept. Any other exception becomes code 5 with this cell's address and
						// sheet appended.
						if (ex instanceof FormulaException) {
							throw (FormulaException)ex;
						}
						throw new FormulaException(5, ex.getMessage() + "\nError in calculating cell " + current.getAddress() + " in Worksheet " + sheet.getName());
					}
				}
			}
		}
		return array;
	}

	/**
	 *	Evaluates the arguments and hands them, as text, to the lookup table of the referenced range.
	 */
	private Object evaluateLookup(final FormulaNode fn, final Cell cell) {
		// A null lookup value, or a second argument that is not a range reference, yields a value
		// error.
		final Object lookupValue = this.evaluate2((FormulaNode) fn.getChildren().get(0), cell);
		if (lookupValue == null) {
			return CellValue.Value;
		}

		// Only a RangeRef is accepted here, so a second argument that evaluates to a grid of
		// values or to a single value gives a value error.
		final Object range = this.evaluate2((FormulaNode) fn.getChildren().get(1), cell);
		if (!(range instanceof RangeRef)) {
			return CellValue.Value;
		}

		// Arguments after the first two are converted to text in order; with exactly two arguments
		// the array is empty and the lookup still runs.
		final String[] array = new String[fn.getChildren().size() - 2];
		for (int i = 2; i < fn.getChildren().size(); ++i) {
			final Object argument = this.evaluate2((FormulaNode) fn.getChildren().get(i), cell);
			if (argument == null) {
				return CellValue.Value;
			}
			// The first error value among the extra arguments is returned unchanged, and the
			// lookup is skipped.
			if (argument instanceof CellValue) {
				return argument;
			}
			array[i - 2] = ObjectConverter.asString(argument);
		}

		// The lookup value goes through ObjectConverter.asString, like the extra arguments, before
		// it reaches the lookup table.
		final RangeRef rangeRef = (RangeRef)range;
		// The lookup is anchored at the range's top-left corner only.
		return rangeRef.sheet.getLookupTable().lookup(rangeRef.area.firstRow, rangeRef.area.firstColumn, ObjectConverter.asString(lookupValue), array);
	}

	/**
	 *	Evaluate a reference to several cells as required by the function that contains it:
	 *	either as a value, as a list of values or as a range reference.
	 *	@param fn FormulaNode to be evaluated
	 *	@param sheet the worksheet holding the range
	 *	@param cell Cell with fn to be evaluated
	 *	@param firstRow the first row of the range
	 *	@param lastRow the last row of the range
	 *	@param firstColumn the first column of the range
	 *	@param lastColumn the last column of the range
	 *	@param valuesOnly whether a range reference must not be returned
	 *	@return Object the result
	 */
	private Object evaluateRange(final FormulaNode fn, final CodeContext sheet, final Cell cell, int firstRow, int lastRow, int firstColumn, int lastColumn, final boolean valuesOnly) {
		Object result = null;
		// noValue starts at 1 and drops to 0 once a value is counted, which lets several branches
		// return null for a range that held nothing to count.
		int noValue = 1;
		// extreme holds the running maximum or minimum for cases 43 to 46, and it only has meaning
		// once noValue is 0.
		double extreme = 0.0;
		// The unswapped far corner is kept because case 52 returns it in its range reference.
		int originalLastRow = lastRow;
		int originalLastColumn = lastColumn;
		if (this.mode == 0) {
			// The range is recorded with its corners as written, before they are swapped into
			// order, and it is recorded even when a branch below returns early.
			sheet.getWorkbook().dependencies.addRange(cell, sheet, firstColumn, firstRow, lastColumn, lastRow);
		}
		// After these swaps every branch sees firstRow <= lastRow and firstColumn <= lastColumn;
		// for example, a range written from row 9 to row 3 is scanned from 3 to 9.
		if (firstRow > lastRow) {
			final int swap = firstRow;
			firstRow = lastRow;
			lastRow = swap;
		}
		if (firstColumn > lastColumn) {
			final int swap = firstColumn;
			firstColumn = lastColumn;
			lastColumn = swap;
		}

		// Without a parent there is no function id to dispatch on, so the range is returned as a
		// grid of values.
		if (fn.getParent() == null) {
			return this.collectRangeValues(fn, sheet, cell, firstRow, lastRow, firstColumn, lastColumn);
		}

		switch(FUNCTION_TABLE.getId(fn.getParent().getName())) {
		case 24:
			// The result is 1-based, so column index 0 gives 1.
			return (double) (firstColumn + 1);
		case 25:
			// The count uses the swapped bounds. For example, columns 2 to 4 give 3.
			return (double) (lastColumn - firstColumn + 1);
		// As in case 25, the count uses the swapped bounds, so rows 0 to 9 give 10.
		case 26:
			return (double) (lastRow - firstRow + 1);
		case 27:
			return CellValue.Value;
		case 28:
		case 29: {
			double count = 0.0;
			// Clipping to the sheet's last row keeps whole-column ranges from scanning empty rows.
			// The mask keeps the low 16 bits.
			if (lastRow > sheet.getSheetData().getMaxRow()) {
				lastRow = sheet.getSheetData().getMaxRow() & 0xFFFF;
			}
			// Each row is fetched by its index and skipped when absent, so the loop visits every
			// index up to the clipped last row.
			for (int row = firstRow; row <= lastRow; ++row) {
				final RowData rowData = sheet.getSheetData().getRows().getRow(row);
				if (rowData != null) {
					for (int column = firstColumn; column <= lastColumn; ++column) {
						final Cell current = rowData.getCell(column);
						if (current != null) {
							Object value;
							try {
								value = this.evaluateCell(current);
							}
							catch (Exception ex) {
								if (ex instanceof FormulaException) {
									throw (FormulaException)ex;
								}
								throw new FormulaException(5, ex.getMessage() + "\nError in calculating cell " + current.getAddress() + " in Worksheet " + sheet.getName());
							}
							if (value != null) {
								// COUNT counts only values with type code 14. The other function
								// counts every non-null value.
								if ("COUNT".equals(fn.getParent().getName())) {
									if (TypeCodes.getTypeCode(value.getClass()) == 14) {
										count += 1.0;
									}
								}
								else {
									count += 1.0;
								}
							}
						}
					}
				}
			}
			return count;
		}
		case 30:
			if (!valuesOnly && !cell.isArrayFormula() && fn.getParent().getToken()[0] == 66) {
				if (fn.getParent().getToken()[0] == 34 && fn.getParent().getParent() != null) {
					final FormulaNode grandParent = fn.getParent().getParent();
					switch(FUNCTION_TABLE.getId(grandParent.getName())) {
					case 53:
						if (grandParent.getChildren().get(1) != fn) {
							final int last = sheet.getSheetData().getLastRow(0) < lastRow ? sheet.getSheetData().getLastRow(0) : lastRow;
							final RangeRef rangeRef = new RangeRef();
							rangeRef.area.firstRow = firstRow;
							rangeRef.area.lastRow = last;
							rangeRef.area.firstColumn = firstColumn;
							rangeRef.area.lastColumn = lastColumn;
							rangeRef.sheetIndex = sheet.getSheetIndex();
							return rangeRef;
						}
						return this.collectRangeValues(fn, sheet, cell, firstRow, lastRow, firstColumn, lastColumn);
					default:
						break;
					}
				}
				return CellValue.Value;
			}
			// When values only are wanted, or the cell is an array formula, or the parent token's
			// first byte is not 66, the range is collected as values.
			return this.collectRangeValues(fn, sheet, cell, firstRow, lastRow, firstColumn, lastColumn);
		case 31:
			// Cells are fetched one at a time by row and column, and exceptions from evaluateCell
			// reach the caller without the code 5 wrapping used in cases 28 and 29.
			for (int row = firstRow; row <= lastRow; ++row) {
				for (int column = firstColumn; column <= lastColumn; ++column) {
					final Cell current = sheet.getSheetData().getCell(row, column);
					if (current != null) {
						final Object value = this.evaluateCell(current);
						if (value != null) {
							if (TypeCodes.getTypeCode(value.getClass()) == 14) {
								// Only a magnitude below Double.MIN_VALUE, which is zero of either
								// sign, counts as false. Any other number makes the result true at
								// once.
								if (!(Math.abs(((Double) value).doubleValue()) < Double.MIN_VALUE)) {
									return true;
								}
								noValue = 0;
							}
							// A value with type code 3 is cast to Boolean; true ends the scan at
							// once, and false only records that a value was seen.
							if (TypeCodes.getTypeCode(value.getClass()) == 3) {
								if ((Boolean) value) {
									return true;
								}
								noValue = 0;
							}
						}
					}
				}
			}
			// The result is false when only zeros or false values were seen, and null when no
			// number or boolean was found at all.
			if (noValue == 0) {
				return false;
			}
			return null;
		case 32:
			if (cell != null && cell.isArrayFormula()) {
				final Object[][] rows = new Object[lastRow - firstRow + 1][];
				for (int i = 0; i < rows.length; ++i) {
					// For array formulas, the result is a one-column array of 1-based row numbers.
					// For example, rows 4 to 6 give 5, 6 and 7.
					rows[i] = new Object[]{(double) (firstRow + i + 1)};
				}
				return rows;
			}
			// Outside an array formula, only the top row's 1-based number is returned, whatever
			// the height of the range.
			return (double) (firstRow + 1);
		case 34: {
			// The corners stored are the swapped ones, so the reference always runs from top-left
			// to bottom-right.
			final RangeRef rangeRef = new RangeRef();
			rangeRef.area.firstRow = firstRow;
			rangeRef.area.lastRow = lastRow;
			rangeRef.area.firstColumn = firstColumn;
			rangeRef.area.lastColumn = lastColumn;
			rangeRef.sheetIndex = sheet.getSheetIndex();
			// Unlike the other range references built here, this one also carries the workbook id.
			rangeRef.workbookId = this.context.getWorkbookData().getId();
			return rangeRef;
		}
		// These ids always take the whole ordered range as a reference, with no cap at the sheet's
		// last row.
		case 35:
		case 71:
		case 72: {
			final RangeRef rangeRef = new RangeRef();
			rangeRef.area.firstRow = firstRow;
			rangeRef.area.lastRow = lastRow;
			rangeRef.area.firstColumn = firstColumn;
			rangeRef.area.lastColumn = lastColumn;
			rangeRef.sheetIndex = sheet.getSheetIndex();
			return rangeRef;
		}
		case 40:
		case 41: {
			double sum = 0.0;
			int numberCount = 0;
			// Rows are walked through the sorted row list, as in collectRangeValues, so only
			// stored rows within the bounds are visited.
			final RowList list = sheet.getSheetData().getRows();
			int index = list.findFirstRow(firstRow, lastRow);
			if (index != -1) {
				for (; index < list.size(); ++index) {
					final RowData rowData = list.get(index);
					if (rowData.rowIndex > lastRow) {
						break;
					}
					final int rowIndex = rowData.rowIndex;
					for (int column = firstColumn; column <= lastColumn; ++column) {
						final Cell current = rowData.getCell(column);
						if (current != null) {
							Object value;
							try {
								value = this.evaluateCell(current);
							}
							catch (Exception ex) {
								if (ex instanceof FormulaException) {
									throw (FormulaException)ex;
								}
								throw new FormulaException(5, ex.getMessage() + "\nError in calculating cell " + current.getAddress() + " in Worksheet " + sheet.getName());
							}
							if (value != null) {
								// An error value anywhere in the range aborts the sum and is
								// returned as the result.
								if (value instanceof CellValue) {
									return value;
								}
								// Only type codes 14 and 16 add to the sum; text, booleans and
								// other non-error values are passed over.
								switch (TypeCodes.getTypeCode(value.getClass())) {
								case 14:
									sum += (Double) value;
									if ("AVERAGE".equals(fn.getParent().getName())) {
										numberCount++;
										noValue = 0;
									}
									break;
								case 16:
									// A type 16 value is converted to a double with the workbook's
									// date mode and is then summed like a plain number.
									sum += CellAddress.toDouble((NumberValue) value, this.context.getSettings().getDateMode());
									if ("AVERAGE".equals(fn.getParent().getName())) {
										numberCount++;
										noValue = 0;
									}
									break;
								default:
									break;
								}
							}
						}
					}
				}
			}
			// Only AVERAGE tracks noValue here, so the other function returns 0.0 for a range with
			// no numbers, while AVERAGE returns null.
			if ("AVERAGE".equals(fn.getParent().getName())) {
				if (noValue != 0) {
					return null;
				}
				// For example, 4 numbers store 3. When no number is found, null is returned and
				// the field keeps its previous value.
				this.averageCount = numberCount - 1;
			}
			// For example, the values 2, 4 and a text cell give 6.0 for both ids, and AVERAGE also
			// stores 1 in averageCount.
			return sum;
		}
		case 42:
			return CellValue.Value;
		case 43:
		case 44:
			// Rows beyond the sheet's last row are not scanned, so they add no zeros.
			for (int row = firstRow; row <= lastRow && row <= sheet.getSheetData().getLastRow(0); ++row) {
				for (int column = firstColumn; column <= lastColumn; ++column) {
					final Cell current = sheet.getSheetData().getCell(row & 0xFFFF, column);
					Object value;
					if (current != null) {
						// Each stored cell is coerced to a number first, and an error value from
						// the cell or from the coercion ends the scan and is returned.
						value = ValueCoercion.coerceToDouble(this.evaluateCell(current), this.context.getSettings().getDateMode());
						if (value instanceof CellValue) {
							return value;
						}
					}
					else {
						// Empty cells count as 0 here, unlike cases 45 and 46. For example, cells
						// 5, empty and 7 give 7 for MAXA and 0 for the minimum.
						value = 0.0;
					}
					// The first cell scanned, whether stored or empty, seeds extreme; later cells
					// replace it when larger for MAXA and when smaller for the other id.
					if (noValue != 0) {
						extreme = (Double) value;
						noValue = 0;
					}
					else if ("MAXA".equals(fn.getParent().getName())) {
						if ((Double) value > extreme) {
							extreme = (Double) value;
						}
					}
					else if ((Double) value < extreme) {
						extreme = (Double) value;
					}
				}
			}
			// Because empty cells also count, null comes back only when no row was scanned, such
			// as a range lying wholly below the sheet's last row.
			if (noValue != 0) {
				return null;
			}
			return extreme;
		case 45:
		case 46:
			// As in cases 43 and 44, rows past the sheet's last row are not scanned, but here
			// empty cells add nothing and NumberValue results are converted with the date mode.
			for (int row = firstRow; row <= lastRow && row <= sheet.getSheetData().getLastRow(0); ++row) {
				for (int column = firstColumn; column <= lastColumn; ++column) {
					final Cell current = sheet.getSheetData().getCell(row & 0xFFFF, column);
					if (current != null) {
						Object value = this.evaluateCell(current);
						if (value != null) {
							if (value instanceof CellValue) {
								return value;
							}
							if (value instanceof NumberValue) {
								value = ValueCoercion.toDouble(value, this.context.getSettings().getDateMode());
							}
							// Values that are not numbers after conversion, such as text, are
							// skipped. When none remain, the result is null.
							if (value instanceof Double) {
								// For example, the cells 5, a text cell and 7 give 7 for MAX and 5
								// for the other id.
								if ("MAX".equals(fn.getParent().getName())) {
									if (noValue != 0) {
										extreme = (Double) value;
										noValue = 0;
									}
									else if ((Double) value > extreme) {
										extreme = (Double) value;
									}
								}
								else if (noValue != 0) {
									extreme = (Double) value;
									noValue = 0;
								}
								else if ((Double) value < extreme) {
									extreme = (Double) value;
								}
							}
						}
					}
				}
			}
			if (noValue != 0) {
				return null;
			}
			return extreme;
		case 47:
			// The full range is visited cell by cell without clipping to the sheet's last row, and
			// exceptions from evaluateCell are not wrapped.
			for (int row = firstRow; row <= lastRow; ++row) {
				for (int column = firstColumn; column <= lastColumn; ++column) {
					final Cell current = sheet.getSheetData().getCell(row, column);
					if (current != null) {
						final Object value = this.evaluateCell(current);
						if (value != null) {
							if (TypeCodes.getTypeCode(value.getClass()) == 14) {
								if (Math.abs(((Double) value).doubleValue()) < Double.MIN_VALUE) {
									return false;
								}
								noValue = 0;
							}
							if (TypeCodes.getTypeCode(value.getClass()) == 3) {
								if (!(Boolean) value) {
									return false;
								}
								noValue = 0;
							}
						}
					}
				}
			}
			// This mirrors case 31: true when every number or boolean seen was non-zero or true,
			// and null when none was seen.
			if (noValue == 0) {
				return true;
			}
			return null;
		case 48:
			// Only the first argument is passed as a reference. The others are collected as
			// values.
			if (fn.getParent().getChildren().get(0) == fn) {
				final RangeRef rangeRef = new RangeRef();
				rangeRef.area.firstRow = firstRow;
				rangeRef.area.lastRow = lastRow;
				rangeRef.area.firstColumn = firstColumn;
				rangeRef.area.lastColumn = lastColumn;
				rangeRef.sheetIndex = sheet.getSheetIndex();
				return rangeRef;
			}
			return this.collectRangeValues(fn, sheet, cell, firstRow, lastRow, firstColumn, lastColumn);
		case 49:
		case 50:
		case 51:
			// Only the second argument is passed as a reference.
			if (fn.getParent().getChildren().get(1) == fn) {
				final RangeRef rangeRef = new RangeRef();
				rangeRef.area.firstRow = firstRow;
				rangeRef.area.lastRow = lastRow;
				rangeRef.area.firstColumn = firstColumn;
				rangeRef.area.lastColumn = lastColumn;
				rangeRef.sheetIndex = sheet.getSheetIndex();
				return rangeRef;
			}
			return this.collectRangeValues(fn, sheet, cell, firstRow, lastRow, firstColumn, lastColumn);
		case 52:
			// Only a third argument, when present, is passed as a reference.
			if (fn.getParent().getChildren().size() > 2 && fn.getParent().getChildren().get(2) == fn) {
				final RangeRef rangeRef = new RangeRef();
				rangeRef.area.firstRow = firstRow;
				rangeRef.area.lastRow = originalLastRow;
				rangeRef.area.firstColumn = firstColumn;
				rangeRef.area.lastColumn = originalLastColumn;
				rangeRef.sheetIndex = sheet.getSheetIndex();
				return rangeRef;
			}
			return this.collectRangeValues(fn, sheet, cell, firstRow, lastRow, firstColumn, lastColumn);
		case 53:
		case 54:
		case 55:
			if (fn.getParent().getChildren().get(1) != fn) {
				// Every argument except the second is passed as a reference, with its last row
				// capped at the sheet's last row. The second argument is collected as values.
				final int last = sheet.getSheetData().getLastRow(0) < lastRow ? sheet.getSheetData().getLastRow(0) : lastRow;
				final RangeRef rangeRef = new RangeRef();
				rangeRef.area.firstRow = firstRow;
				rangeRef.area.lastRow = last;
				rangeRef.area.firstColumn = firstColumn;
				rangeRef.area.lastColumn = lastColumn;
				rangeRef.sheetIndex = sheet.getSheetIndex();
				return rangeRef;
			}
			return this.collectRangeValues(fn, sheet, cell, firstRow, lastRow, firstColumn, lastColumn);
		case 56:
		case 57:
		case 58:
		case 59: {
			// These ids always get a reference with its last row capped; for example, a range
			// ending at row 1000 on a sheet whose last row is 40 ends at row 40.
			final int last = sheet.getSheetData().getLastRow(0) < lastRow ? sheet.getSheetData().getLastRow(0) : lastRow;
			final RangeRef rangeRef = new RangeRef();
			rangeRef.area.firstRow = firstRow;
			rangeRef.area.lastRow = last;
			rangeRef.area.firstColumn = firstColumn;
			rangeRef.area.lastColumn = lastColumn;
			rangeRef.sheetIndex = sheet.getSheetIndex();
			return rangeRef;
		}
		case 60:
			// Every argument except the first is passed as a reference.
			if (fn.getParent().getChildren().get(0) != fn) {
				final RangeRef rangeRef = new RangeRef();
				rangeRef.area.firstRow = firstRow;
				rangeRef.area.firstColumn = firstColumn;
				rangeRef.area.lastRow = lastRow;
				rangeRef.area.lastColumn = lastColumn;
				rangeRef.sheetIndex = sheet.getSheetIndex();
				return rangeRef;
			}
			return this.collectRangeValues(fn, sheet, cell, firstRow, lastRow, firstColumn, lastColumn);
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
			// These ids hand the ordered bounds to helper methods that build the whole result
			// themselves; case 69 passes both of its flags as false.
			return this.evalLenientRange(fn, sheet, cell, firstRow, lastRow, firstColumn, lastColumn);
		case 68:
			return this.evalNumericRangeStrict(fn, sheet, cell, firstRow, lastRow, firstColumn, lastColumn);
		case 69:
			return this.evalNumericRange(fn, sheet, cell, firstRow, lastRow, firstColumn, lastColumn, false, false);
		case 70:
			// Capping lastRow first keeps collectRangeValues from allocating a row array up to the
			// requested last row.
			if (lastRow > sheet.getSheetData().getLastRow(0)) {
				lastRow = sheet.getSheetData().getLastRow(0) & 0xFFFF;
			}
			return this.collectRangeValues(fn, sheet, cell, firstRow, lastRow, firstColumn, lastColumn);
		default:
			// Any other id gets the plain grid of values for the ordered range.
			return this.collectRangeValues(fn, sheet, cell, firstRow, lastRow, firstColumn, lastColumn);
		}
	}

	/**
	 * Adds a dependency to the cell.
	 * @param aCell the cell that depends on dp
	 * @param dp the dependency
	 */
	void addDependency(final Cell aCell, final Cell dp) {
		// Dependencies are recorded only in mode 0, matching evaluateRange.
		if (this.mode != 0) {
			return;
		}
		// A cell is never made dependent on itself, and an existing entry is not added twice.
		if (aCell == dp) {
			return;
		}

		// The list is created on first use. It holds the cells that depend on dp.
		if (dp.dependents == null) {
			dp.dependents = new ArrayList();
		}
		else if (dp.dependents.contains(aCell)) {
			return;
		}
		// Because contains compares with equals, a cell equal to one already listed is skipped as
		// well, so each dependent appears once.
		ListUtil.add(dp.dependents, aCell);
	}

	/**
	 *	Evaluates a named reference to a cell of another worksheet.
	 *
	 *	@param shared the name whose formula is interpreted
	 *	@param fn FormulaNode representing the content of cell to be interpreted
	 *	@param cell the cell that is calculated
	 *	@param externSheetIndex the index of the referenced sheet in the extern sheet table
	 */
	private Object resolveNamedReference(SharedFormula shared, FormulaNode fn, Cell cell, int externSheetIndex) {
		if (this.context.isReady()) {
			// The dollar signs are stripped so the reference parses as plain row and column. The
			// unstripped formula is still checked below to decide which parts shift.
			final String reference = StringEscaper.replace(shared.getFormula(), "$", "");
			int relativeRow = 0;
			int relativeColumn = 0;
			// These one-element arrays carry the parsed row and column back out of
			// parseCellReference, whose boolean result reports whether parsing succeeded.
			final int[] rowHolder = {0};
			final int[] columnHolder = {0};
			if (ValueCoercion.parseCellReference(reference, rowHolder, columnHolder)) {
				relativeRow = rowHolder[0];
				relativeColumn = columnHolder[0];
				// resolve is called before getSheetIndex, so the extern sheet entry is settled
				// before its sheet index is read.
				this.context.getWorkbookData().getExternSheets().resolve(externSheetIndex);
				int sheetIndex = this.context.getWorkbookData().getExternSheets().getSheetIndex(externSheetIndex);

				// The index must lie between 0 and getSheetCount() - 1; for example, with 3
				// sheets, index 3 fails and the method returns a name error.
				if (sheetIndex < this.context.getWorkbookData().getSheetCount() && sheetIndex >= 0) {
					if (cell.isShared()) {
						// shift the relative parts of the reference by the offset from the shared formula's anchor
						final byte[] formulaData = cell.getFormulaData();
						// The anchor row is read as an unsigned 16-bit value at byte 3, and the
						// anchor column as an unsigned byte at byte 5.
						int anchorRow = ByteReader.readShort(formulaData, 3) & 0xFFFF;
						int anchorColumn = formulaData[5] & 0xFF;

						// 36 is the character code of the dollar sign, so the row shifts only when
						// the formula has no dollar sign or its last one is at position 0.
						if (shared.getFormula().lastIndexOf(36) <= 0) {
							// For example, with an anchor at row 10 and the cell at row 14, the
							// row shifts by 4.
							relativeRow += cell.getRow() - anchorRow;
						}

						// The column shifts unless the formula starts with a dollar sign; for
						// example, with an anchor in column 2 and the cell in column 5, it moves
						// by 3.
						if (shared.getFormula().indexOf(36) != 0) {
							relativeColumn += cell.getColumn() - anchorColumn;
						}

						return evalCellReference(fn, this.context.getWorkbookData().getSheet(sheetIndex), cell, relativeRow, relativeColumn);
					}

					// A cell that is not shared uses the parsed row and column unchanged on the
					// resolved sheet.
					return evalCellReference(fn, this.context.getWorkbookData().getSheet(sheetIndex), cell, relativeRow, relativeColumn);
				}
			}
		}
		// A name error results when the context is not ready, the reference does not parse, or the
		// sheet index is out of range.
		return CellValue.Name;
	}

}
