/*
 * Resolves reference text into cell values, value matrices or positions, and evaluates a group of
 * information, error-test, date-difference and numeric spreadsheet functions. Every method
 * evaluates its child nodes through evaluate with the calling cell, so relative references and the
 * enclosing function (fn.getParent) both shape the result. Errors arrive as CellValue members and
 * are usually returned unchanged. The shared WorkbookContext supplies the workbook's sheets, names
 * and external references, plus the date system used for every date and text conversion.
 * evaluateIndirect picks A1 or R1C1 and hands off to evaluateReference. That method tries, in
 * order, a sheet-qualified address or range, a sheet-scoped name, an unqualified address and a
 * workbook named range, returning CellValue.Ref when none matches.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Evaluates spreadsheet functions for one workbook; each evaluateX method takes the function node
 * and the cell being computed, evaluates its arguments through evaluate, and returns a Double,
 * Boolean, String, array, reference or a CellValue error code.
 */
class EvalContext
{
	private ArrayList pendingArgs;
	private HashMap cache;
	/**
	 * Passed through to CellReferences.resolveRange when a named area lives in another book; the
	 * shown methods never read or fill it themselves.
	 */
	private HashMap valueCache;
	private boolean evaluating = false;

	int rowIndex;
	/**
	 * Supplies the workbook (sheets, names, external references, current book index) and the
	 * settings whose date system every conversion here uses; it has to be set before any evaluateX
	 * call, since every method dereferences it.
	 */
	WorkbookContext context;
	boolean dirty;

	/**
	 * With one argument the reference text is A1 style. A Boolean second argument chooses the
	 * style directly; a number counts as R1C1 only when it is a whole number, so 0 or 2 read R1C1
	 * while 1.5 reads A1. Any other type yields CellValue.Ref.
	 */
	private Object evaluateIndirect(FormulaNode fn, Cell t) {
		if (fn.getChildren().size() == 1) {
			return this.evaluateReference(fn, t, true);
		}
		if (fn.getChildren().size() == 2) {
			final Object style = this.evaluate((FormulaNode)fn.getChildren().get(1), t);
			// A blank second argument is treated like false, so the text is read as R1C1 relative
			// to the calling cell.
			if (style == null) {
				return this.evaluateReference(fn, t, false);
			}
			// Text such as "TRUE" is not converted here; it takes the default branch and yields
			// CellValue.Ref.
			switch (TypeCodes.of(style.getClass())) {
				case 3: {
					return this.evaluateReference(fn, t, ((Boolean)style).booleanValue());
				}
				case 14: {
					final double dbl = (Double)style;
					if (Math.abs(dbl - (int)dbl) < Double.MIN_VALUE) {
						return this.evaluateReference(fn, t, false);
					}
					return this.evaluateReference(fn, t, true);
				}
				default: {
					return CellValue.Ref;
				}
			}
		}
		// Only one or two arguments are accepted; any other count is a malformed formula and
		// aborts evaluation with the sheet and cell address.
		throw new FormulaException(5, "Invalid formula in " + t.getOwner().getSheet().getName() + ":" + t.getAddress());
	}

	/**
	 * Resolves reference text produced by the first argument; fromStart true means the text is
	 * read as A1, false means R1C1 converted to A1 relative to the calling cell. Any text that
	 * cannot be resolved yields CellValue.Ref rather than an exception.
	 */
	private Object evaluateReference(FormulaNode fn, Cell t, final boolean fromStart) {
		// Only the first argument is evaluated here; evaluateIndirect has already consumed the
		// style argument, so it is not evaluated a second time.
		final Object op = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		// An error from the argument passes through unchanged so the original error code is kept.
		if (op instanceof CellValue) {
			return op;
		}
		if (op instanceof String) {
			String ref = (String)op;
			if (!fromStart) {
				// R1C1 text has to hold an 'R' or a 'C'
				if (ref.indexOf(82) == -1 && ref.indexOf(67) == -1) {
					return CellValue.Ref;
				}
				// The conversion uses the calling cell's row and column, so relative R1C1 offsets
				// resolve against that cell; the A1 text then follows the same path as text that
				// was A1 from the start.
				ref = TextReferences.toA1(ref, t.getRowIndex(), t.getColumnIndex());
			}
			if (ref.indexOf("!") != -1) {
				final String[] parts = StringEscaper.split(ref, '!');
				// Text such as "!A1" has no sheet part and cannot name a target sheet.
				if (parts[0] == null || "".equals(parts[0])) {
					return CellValue.Ref;
				}
				// Text with more than one '!' splits into more than two parts and falls through to
				// CellValue.Ref.
				if (parts.length == 2) {
					String sheetName = parts[0];
					// A quoted sheet name drops its first and last characters; for 'My Sheet' the
					// length is 10, so substring(1, 9) gives My Sheet.
					if (sheetName.charAt(0) == '\'') {
						sheetName = sheetName.substring(1, 1 + (sheetName.length() - 2));
					}
					// An unknown sheet name gives -1 and therefore a reference error rather than
					// an exception.
					final int code = this.context.getWorkbook().getSheetIndex(sheetName);
					if (code == -1) {
						return CellValue.Ref;
					}
					final CodeContext cc = this.context.getWorkbook().getSheet(code);
					// Upper-casing lets lower-case column letters match the same cell as
					// upper-case ones.
					parts[1] = parts[1].toUpperCase();
					if (parts[1].indexOf(":") != -1) {
						final String[] refs = StringEscaper.split(parts[1], ':');
						int row1 = 0;
						int col1 = 0;
						int row2 = 0;
						int col2 = 0;
						final int[] a1 = { 0 };
						final int[] a2 = { 0 };
						final boolean[] absSheet = { false };
						final boolean[] resolveFlag = { false };
						final boolean[] s2 = { false };
						final boolean[] absCol = { false };
						// RangeParser.parse reports success and writes the row, the column and
						// four flags through one-element arrays; for each end the code uses only
						// the third flag as "no column part" and the fourth as "no row part".
						final boolean res1 = RangeParser.parse(refs[0], a1, a2, true, absSheet, resolveFlag, s2, absCol);
						row1 = a1[0];
						col1 = a2[0];
						final boolean firstAbsCol = absSheet[0];
						final boolean firstAbsRow = resolveFlag[0];
						final boolean firstAbsTarget = s2[0];
						final boolean lastAbsCol = absCol[0];
						final int[] b1 = { 0 };
						final int[] b2 = { 0 };
						final boolean[] absSheet2 = { false };
						final boolean[] resolveFlag2 = { false };
						final boolean[] s3 = { false };
						final boolean[] absCol2 = { false };
						final boolean res2 = RangeParser.parse(refs[1], b1, b2, true, absSheet2, resolveFlag2, s3, absCol2);
						row2 = b1[0];
						col2 = b2[0];
						final boolean lastAbsRow = absSheet2[0];
						final boolean lastAbsTarget = resolveFlag2[0];
						final boolean lastAbsSheet = s3[0];
						final boolean lastAbsCell = absCol2[0];
						// Either end failing to parse makes the whole range invalid.
						if (res1 && res2) {
							// both ends have to leave out the same parts (whole rows or whole columns)
							if (firstAbsTarget == lastAbsSheet && lastAbsCol == lastAbsCell) {
								// An end with no column part covers the sheet from column 0 to the
								// last used column, and one with no row part from row 0 to the
								// last used row, so A:A or 1:1 become bounded areas.
								if (firstAbsTarget) {
									col1 = 0;
								}
								if (lastAbsSheet) {
									// The open side of a range is bounded by the sheet's used
									// extent: for B:D, both ends lack a row part, so rows run from
									// 0 to getLastRow's result while columns stay 1 to 3.
									col2 = cc.getCells().getLastColumn((short)0);
								}
								if (lastAbsCol) {
									row1 = 0;
								}
								if (lastAbsCell) {
									row2 = cc.getCells().getLastRow(0);
								}
								// The bounded area is read from the target sheet as a value
								// matrix, with t kept as the calling cell.
								return this.toNumericMatrix(fn, cc, t, row1, row2, col1, col2, true);
							}
							// Ends that leave out different parts, such as a whole column paired
							// with a single cell, are rejected.
							return CellValue.Ref;
						}
						return CellValue.Ref;
					}
					else {
						if (CellChecks.isCellReference(parts[1])) {
							int row3 = 0;
							int col3 = 0;
							final int[] list = { 0 };
							final int[] c0 = { 0 };
							// Dollar signs are stripped first, so $B$3 and B3 parse to the same
							// zero-based row 2 and column 1.
							CellAddress.parse(StringEscaper.replace(parts[1], "$", ""), list, c0);
							row3 = list[0];
							col3 = c0[0];
							// When the enclosing function only needs position or size, the answer
							// is returned here without reading the cell; a single cell always has
							// width and height 1, and row and column are reported 1-based, so
							// column index 2 gives 3.0.
							if (fn.getParent() != null) {
								// The enclosing function's name is mapped to an id through FN; ids
								// not listed reach default and the cell's value is read below.
								switch (EvalContext.FN.getId(fn.getParent().getName())) {
									case 24: {
										return col3 + 1.0;
									}
									case 25: {
										return 1.0;
									}
									case 26: {
										return 1.0;
									}
									case 32: {
										return row3 + 1d;
									}
									// Ids 34 and 35 receive the one-cell area itself, tagged with
									// the target sheet's index, instead of the cell's value.
									case 34:
									case 35: {
										final AreaReference orig = new AreaReference();
										orig.area = new Area();
										orig.area.firstRow = row3;
										orig.area.lastRow = row3;
										orig.area.firstColumn = col3;
										orig.area.lastColumn = col3;
										orig.sheetIndex = cc.getIndex();
										return orig;
									}
									default: {
										break;
									}
								}
							}
							// No enclosing function asked for position, so the cell's value is
							// read.
							return this.evalReference(null, cc, t, row3, col3);
						}
						// Text that is not a cell address is looked up as a name defined on the
						// target sheet.
						final int name = this.context.getWorkbook().getNames().indexOf(code, parts[1]);
						// The name lookup is scoped to the target sheet index; a name that is
						// missing, or that is not an area, ends in CellValue.Ref.
						if (name != -1) {
							final SharedFormula sf = this.context.getWorkbook().getNames().get(name);
							if (sf.isArea()) {
								int row4 = 0;
								int col4 = 0;
								int row5 = 0;
								int col5 = 0;
								int sheet = 0;
								// getBounds returns sheet, first row, first column, last row, last
								// column in that order.
								final int[] bounds = sf.getBounds(0, 0, false);
								sheet = bounds[0];
								row4 = bounds[1];
								col4 = bounds[2];
								row5 = bounds[3];
								col5 = bounds[4];
								// The sheet slot is an external reference entry, split into a book
								// index and a sheet index within that book.
								final int code2 = this.context.getWorkbook().getExternalReferences().getBookIndex(sheet);
								final int ndx = this.context.getWorkbook().getExternalReferences().getSheetIndex(sheet);
								if (fn.getParent() != null) {
									switch (EvalContext.FN.getId(fn.getParent().getName())) {
										case 24: {
											return col4 + 1.0;
										}
										case 25: {
											// Width and height are inclusive counts: columns 2 to
											// 4 give 4 - 2 + 1 = 3.
											return (double)col5 - col4 + 1.0;
										}
										case 26: {
											return (double)row5 - row4 + 1.0;
										}
										case 32: {
											return row4 + 1d;
										}
										// Unlike the single-cell branch, only id 35 gets an
										// AreaReference here, and its sheet index is the one
										// decoded from the external reference entry.
										case 35: {
											final AreaReference orig2 = new AreaReference();
											orig2.area = new Area();
											orig2.area.firstRow = row4;
											orig2.area.lastRow = row5;
											orig2.area.firstColumn = col4;
											orig2.area.lastColumn = col5;
											orig2.sheetIndex = ndx;
											return orig2;
										}
										default: {
											break;
										}
									}
								}
								// A one-cell area is read as a single value; only the current book
								// is evaluated locally, other books go through CellReferences.
								if (row4 == row5 && col4 == col5) {
									if (code2 == this.context.getWorkbook().getCurrentBookIndex()) {
										return this.evalReference(fn, this.context.getWorkbook().getSheet(ndx), t, row4, col4);
									}
									return CellReferences.resolveCell(this.context.getWorkbook(), code2, ndx, row4, col4);
								}
								else {
									// Multi-cell areas in the current book become a value matrix;
									// areas in another book are read by
									// CellReferences.resolveRange, which is handed valueCache.
									if (code2 == this.context.getWorkbook().getCurrentBookIndex()) {
										return this.toNumericMatrix(fn, this.context.getWorkbook().getSheet(ndx), t, row4, row5, col4, col5, true);
									}
									return CellReferences.resolveRange(fn, code2, this.context.getWorkbook(), ndx, row4, col4, row5, col5, this.valueCache, null);
								}
							}
						}
					}
					return CellValue.Ref;
				}
				return CellValue.Ref;
			}
			else {
				// Text without a sheet prefix refers to the sheet that holds the calling cell.
				if (FormulaEncoder.isReference(ref)) {
					int ref2 = 0;
					int col6 = 0;
					final int[] list2 = { 0 };
					final int[] col7 = { 0 };
					// Parsed the same way as the sheet-qualified case, but the target is always
					// the calling cell's own sheet.
					CellAddress.parse(StringEscaper.replace(ref, "$", ""), list2, col7);
					ref2 = list2[0];
					col6 = col7[0];
					// Here only ids 24, 32 and 35 are answered from the address alone; every other
					// enclosing function, including the size ids answered with 1.0 in the
					// sheet-qualified case, reads the cell's value.
					if (fn.getParent() != null) {
						switch (EvalContext.FN.getId(fn.getParent().getName())) {
							case 24: {
								return col6 + 1d;
							}
							case 32: {
								return ref2 + 1d;
							}
							case 35: {
								final AreaReference orig3 = new AreaReference();
								orig3.area = new Area();
								orig3.area.firstRow = ref2;
								orig3.area.lastRow = ref2;
								orig3.area.firstColumn = col6;
								orig3.area.lastColumn = col6;
								// The area is tagged with the index of the sheet holding the
								// calling cell.
								orig3.sheetIndex = t.getOwner().getSheet().getIndex();
								return orig3;
							}
							default: {
								return this.evalReference(null, t.getOwner().getSheet(), t, ref2, col6);
							}
						}
					}
					return this.evalReference(null, t.getOwner().getSheet(), t, ref2, col6);
				}
				else {
					// Otherwise the text is tried as a workbook-level named range.
					final CellRange2 range = this.context.getWorkbook().getNamedRange(ref);
					if (range != null) {
						// Only the enclosing functions listed take the whole range; every other
						// context, including no enclosing function, reads just the range's
						// top-left cell.
						boolean indirect = false;
						// A parent whose name is null is treated the same as having no parent.
						if (fn.getParent() != null && fn.getParent().getName() != null) {
							switch (FN.getId(fn.getParent().getName())) {
								case 25:
								case 26:
								case 42:
								case 43:
								case 44:
								case 226: {
									break;
								}
								default: {
									indirect = true;
									break;
								}
							}
						}
						else {
							indirect = true;
						}
						if (indirect) {
							// The sheet comes from the range's top-left cell itself, not from the
							// calling cell, so a range on another sheet is read there.
							final Cell c2 = range.getCell(0, 0);
							return this.evalReference(null, c2.getOwner().getSheet(), t, c2.getRowIndex(), c2.getColumnIndex());
						}
						// Range bounds are inclusive, so a range starting at row 3 with 4 rows
						// ends at row 6.
						return this.evaluateRange(fn, range.getSheet(), t, range.getFirstRow(), range.getFirstRow() + range.getRowCount() - 1, range.getFirstColumn(), range.getFirstColumn() + range.getColumnCount() - 1);
					}
					else {
						return CellValue.Ref;
					}
				}
			}
		}
		// A number, Boolean, blank or array as the first argument cannot name a reference and
		// gives CellValue.Ref.
		return CellValue.Ref;
	}

	/**
	 * Converts the first argument to text through ValueConverter.toText with the workbook's date
	 * system, so date values are rendered under the same setting used by every other conversion in
	 * this class.
	 */
	private Object evaluateTextValue(FormulaNode fn, Cell t) {
		final Object op = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		return ValueConverter.toText(op, this.context.getSettings().getDateSystem());
	}

	/**
	 * Arguments are evaluated in order and the first that does not convert to a number is returned
	 * as is, so later arguments are never evaluated after a failure.
	 */
	private Object evaluateBoundedValue(FormulaNode fn, Cell t) {
		// The first four arguments are read unconditionally, so the formula must supply at least
		// four; argsCount only decides whether the optional fifth and sixth are read.
		final int argsCount = fn.getChildren().size();
		final Object op0 = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		double arg0 = 0.0;
		// Each argument goes through ValueConverter.toNumber; any result other than a Double, such
		// as an error, becomes the function's result.
		final Object ret0 = ValueConverter.toNumber(op0, this.context.getSettings().getDateSystem());
		if (ret0 instanceof Double) {
			arg0 = (double)ret0;
		}
		else {
			return ret0;
		}
		final Object op2 = this.evaluate((FormulaNode)fn.getChildren().get(1), t);
		double arg2 = 0.0;
		final Object ret2 = ValueConverter.toNumber(op2, this.context.getSettings().getDateSystem());
		if (ret2 instanceof Double) {
			arg2 = (double)ret2;
		}
		else {
			return ret2;
		}
		final Object op3 = this.evaluate((FormulaNode)fn.getChildren().get(2), t);
		double arg3 = 0.0;
		final Object ret3 = ValueConverter.toNumber(op3, this.context.getSettings().getDateSystem());
		if (ret3 instanceof Double) {
			arg3 = (double)ret3;
		}
		else {
			return ret3;
		}
		// The second argument must lie between 1 and the third, otherwise the result is a number
		// error before the fourth argument is evaluated.
		if (arg2 < 1.0 || arg2 > arg3) {
			return CellValue.Number;
		}
		final Object op4 = this.evaluate((FormulaNode)fn.getChildren().get(3), t);
		double arg4 = 0.0;
		final Object ret4 = ValueConverter.toNumber(op4, this.context.getSettings().getDateSystem());
		if (ret4 instanceof Double) {
			arg4 = (double)ret4;
		}
		else {
			return ret4;
		}
		// The fifth and sixth arguments are optional and default to 0; a negative sixth argument
		// is a number error.
		double arg5 = 0.0;
		double arg6 = 0.0;
		if (argsCount > 4) {
			final Object op5 = this.evaluate((FormulaNode)fn.getChildren().get(4), t);
			final Object ret5 = ValueConverter.toNumber(op5, this.context.getSettings().getDateSystem());
			if (ret5 instanceof Double) {
				arg5 = (double)ret5;
			}
			else {
				return ret5;
			}
			if (argsCount > 5) {
				final Object op6 = this.evaluate((FormulaNode)fn.getChildren().get(5), t);
				final Object ret6 = ValueConverter.toNumber(op6, this.context.getSettings().getDateSystem());
				if (ret6 instanceof Double) {
					arg6 = (double)ret6;
				}
				else {
					return ret6;
				}
			}
		}
		if (arg6 < 0.0) {
			return CellValue.Number;
		}
		// Arguments reach DistributionFunctions.calculate in formula order, so with only four
		// given the call is (first, second, third, fourth, 0, 0).
		final double d1 = arg4;
		final double d2 = arg5;
		final double d3 = arg6;
		return DistributionFunctions.calculate(arg0, arg2, arg3, d1, d2, d3);
	}

	/**
	 * Ranks the first value of the argument's first row against the rest of the data; fewer than
	 * two data values give a number error.
	 */
	private Object evaluateDistribution(FormulaNode fn, Cell t) {
		// The first argument is evaluated once: an array is ranked, while a plain value only
		// decides which error code comes back.
		final Object op = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		if (ArrayCheck.isArray(op)) {
			final Object[] list = (Object[])op;
			final Object obj = ArrayAccess.get(list, 0);
			if (ArrayCheck.isArray(obj)) {
				// The value to rank is the first element of the first row, converted with the date
				// system; a non-numeric result there is returned as is.
				final Object o = ValueConverter.toNumeric(ArrayAccess.get((Object[])obj, 0), this.context.getSettings().getDateSystem());
				if (o instanceof Double) {
					final double num = (double)o;
					final ArrayList list2 = new ArrayList<>();
					// With several rows the data is the first column of rows after the first,
					// keeping only numbers and dates converted to serials; with one row it is the
					// rest of that row, and any non-numeric value there aborts with its own
					// result.
					if (list.length > 1) {
						for (int r = 1; r < list.length; ++r) {
							final Object o2 = ArrayAccess.get(list, r);
							// Rows that are not arrays and empty first-column cells are skipped;
							// Boolean or text entries reach the default branch and are dropped.
							if (!ArrayCheck.isArray(o2)) {
								continue;
							}
							final Object o3 = ArrayAccess.get((Object[])o2, 0);
							if (o3 == null) {
								continue;
							}
							if (o3 instanceof CellValue) {
								return o3;
							}
							final int rt = TypeCodes.of(o3.getClass());
							switch (rt) {
								case 14: {
									ListUtil.add(list2, o3);
									break;
								}
								case 16: {
									// Type code 16 values are cast to NumberValue and turned into
									// serial numbers, so they rank alongside plain numbers.
									ListUtil.add(list2, Double.valueOf(CellAddress.toSerial((NumberValue)o3, this.context.getSettings().getDateSystem())));
									break;
								}
								default: {
									break;
								}
							}
						}
					}
					else {
						final Object[] refs2 = (Object[])ArrayAccess.get(list, 0);
						for (int i = 1; i < refs2.length; ++i) {
							final Object value = ArrayAccess.get(refs2, i);
							if (value != null) {
								final Object x = ValueConverter.toNumeric(value, this.context.getSettings().getDateSystem());
								if (!(x instanceof Double)) {
									return x;
								}
								ListUtil.add(list2, x);
							}
						}
					}
					// A one-row input of three values ranks the first against the other two; a
					// one-row input of two values leaves one data point and gives
					// CellValue.Number.
					if (list2.size() < 2) {
						return CellValue.Number;
					}
					final double[] refs = ArrayCheck.toDoubleArray(ListUtil.toArray(list2, Double.TYPE));
					// Without a valid second argument the step passed to PercentRank defaults to
					// 0.1.
					double s = 0.1;
					// A second argument that is not a Double, including an error, is ignored
					// rather than returned.
					if (fn.getChildren().size() > 1) {
						final Object n = this.evaluate((FormulaNode)fn.getChildren().get(1), t);
						if (n instanceof Double) {
							s = (double)n;
						}
					}
					final PercentRank instance = new PercentRank();
					return instance.compute(num, refs, s);
				}
				return o;
			}
			// An array whose first row is not itself an array gives a number error.
			return CellValue.Number;
		}
		if (op instanceof CellValue) {
			return op;
		}
		// A single number cannot be ranked. A second argument of -1 or below gives
		// CellValue.Value, since -1 + 1.0 = 0 passes the test; 0 gives 1.0, fails the test and
		// yields CellValue.Number.
		if (op instanceof Double) {
			if (fn.getChildren().size() > 1) {
				final Object ob2 = this.evaluate((FormulaNode)fn.getChildren().get(1), t);
				if (ob2 instanceof Double) {
					final double test = (double)ob2;
					if (test + 1.0 <= Double.MIN_VALUE) {
						return CellValue.Value;
					}
					return CellValue.Number;
				}
				else if (ob2 instanceof CellValue) {
					return ob2;
				}
				// A second argument that is neither a number nor an error gives a value error.
				return CellValue.Value;
			}
			return CellValue.Number;
		}
		// Text, Boolean or blank first arguments give a value error.
		return CellValue.Value;
	}

	/**
	 * A single value gives true for the seven listed error codes; any other CellValue falls out of
	 * the switch, and every non-array value ends at the final false.
	 */
	private Object evaluateIsErrorArray(FormulaNode fn, Cell t) {
		final Object op = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		if (op instanceof CellValue) {
			switch ((CellValue)op) {
				case NA:
				case Name:
				case Null:
				case Number:
				case Ref:
				case Div:
				case Value: {
					return true;
				}
			}
		}
		else {
			if (ArrayCheck.isArray(op)) {
				final Object[] list = (Object[])op;
				// The width of every result row is taken from the first row of the input.
				final Object obj = ArrayAccess.get(list, 0);
				// The result mirrors the input shape; missing rows are filled with false, and a
				// one-dimensional input becomes a single column.
				final Object[][] ret = new Object[list.length][];
				if (ArrayCheck.isArray(obj)) {
					final Object[] array = (Object[])obj;
					final int len = array.length;
					for (int r = 0; r < list.length; ++r) {
						ret[r] = new Object[len];
						final Object inner = ArrayAccess.get(list, r);
						if (inner == null) {
							for (int k = 0; k < len; ++k) {
								ret[r][k] = false;
							}
						}
						else {
							final Object[] innerArray = (Object[])inner;
							for (int i = 0; i < innerArray.length; ++i) {
								final Object outter = ArrayAccess.get(innerArray, i);
								if (outter instanceof CellValue) {
									switch ((CellValue)outter) {
										case NA:
										case Name:
										case Null:
										case Number:
										case Ref:
										case Div:
										case Value: {
											ret[r][i] = true;
											continue;
										}
										default: {
											ret[r][i] = false;
											continue;
										}
									}
								}
								else {
									ret[r][i] = false;
								}
							}
						}
					}
				}
				else {
					// Each element of a flat array becomes its own one-element row, so three
					// values give a 3 x 1 result.
					for (int i = 0; i < list.length; ++i) {
						ret[i] = new Object[1];
						final Object outter2 = ArrayAccess.get(list, i);
						if (outter2 instanceof CellValue) {
							switch ((CellValue)outter2) {
								case NA:
								case Name:
								case Null:
								case Number:
								case Ref:
								case Div:
								case Value: {
									ret[i][0] = true;
									continue;
								}
								default: {
									ret[i][0] = false;
									continue;
								}
							}
						}
						else {
							ret[i][0] = false;
						}
					}
				}
				return ret;
			}
		}
		return false;
	}

	/**
	 * The second argument is evaluated only when the first yields one of the listed errors, and
	 * its result is returned unchanged even if it is an error; arrays and other values pass
	 * through, so errors inside an array are not replaced.
	 */
	private Object evaluateIfError(FormulaNode fn, Cell t) {
		final Object op = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		if (op instanceof CellValue) {
			switch ((CellValue)op) {
				case NA:
				case Name:
				case Null:
				case Number:
				case Ref:
				case Div:
				case Value: {
					final Object op2 = this.evaluate((FormulaNode)fn.getChildren().get(1), t);
					return op2;
				}
			}
		}
		return op;
	}

	/**
	 * Unlike evaluateIsErrorArray this leaves NA out of the error set, and any array result counts
	 * as true.
	 */
	private Object evaluateIsErrorValue(FormulaNode fn, Cell t) {
		final Object op = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		// The array test comes first, so an array is true whatever it holds, while CellValue.NA on
		// its own gives false.
		if (ArrayCheck.isArray(op)) {
			return true;
		}
		if (op instanceof CellValue) {
			switch ((CellValue)op) {
				case Name:
				case Null:
				case Number:
				case Ref:
				case Div:
				case Value: {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only CellValue.NA gives true; other errors, arrays, blanks and plain values give false.
	 */
	private Object evaluateIsNotAvailable(FormulaNode fn, Cell t) {
		final Object op = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		if (op instanceof CellValue) {
			return (CellValue)op == CellValue.NA;
		}
		return false;
	}

	private Object evaluateIsNumber(FormulaNode fn, Cell t) {
		final Object op = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		// A blank argument is not a number.
		if (op == null) {
			return false;
		}
		if (ArrayCheck.isArray(op)) {
			return ArrayLogic.isNumber(op);
		}
		// Type code 14 is Double and 16 is NumberValue, matching the casts elsewhere in this
		// class; text that looks numeric has another code and gives false.
		final int rt = TypeCodes.of(op.getClass());
		switch (rt) {
			case 14:
			case 16: {
				return true;
			}
			default: {
				return false;
			}
		}
	}

	/**
	 * Token 21 is a list whose child count is returned; token 17 is evaluated and its value
	 * returned; anything else counts as one argument.
	 */
	private Object evaluateArgumentCount(FormulaNode fn, Cell t) {
		// Only the first child's first token is inspected, so that child must carry at least one
		// token.
		FormulaNode fn2 = (FormulaNode)fn.getChildren().get(0);
		switch (fn2.getTokens()[0]) {
			case 17: {
				final Object val = this.evaluate(fn2, t);
				return val;
			}
			case 21: {
				return (double)fn2.getChildren().size();
			}
			default: {
				return 1.0;
			}
		}
	}

	/**
	 * The argument is evaluated once before the switch, so every branch sees the same value; a
	 * function id not listed returns null.
	 */
	private Object evaluateInfoFunction(FormulaNode fn, Cell t) {
		final Object op = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		switch (FN.getId(fn.getName())) {
			case 201: {
				return InfoChecks.toNumber(op, this.context.getSettings().getDateSystem());
			}
			case 239: {
				return InfoChecks.isEven(op, this.context.getSettings().getDateSystem());
			}
			case 212: {
				return InfoChecks.isFormula(op);
			}
			case 209: {
				return InfoChecks.isOdd(op, this.context.getSettings().getDateSystem());
			}
			case 148: {
				return InfoChecks.isNonText(op);
			}
			case 206: {
				return InfoChecks.isReference(op);
			}
			case 39: {
				return InfoChecks.isText(op);
			}
			case 207: {
				// Errors propagate, and only a Boolean gives true; numbers, text and blanks give
				// false.
				if (op instanceof CellValue) {
					return op;
				}
				return op != null && op instanceof Boolean;
			}
		}
		return null;
	}

	private Object evaluateIsReference(FormulaNode fn, Cell t) {
		final FormulaNode op = (FormulaNode)fn.getChildren().get(0);
		// A node without tokens is evaluated: an Area counts as a reference, and so does any
		// non-null result of a node named INDEX, text included.
		if (op.getTokens() == null || op.getTokens().length == 0) {
			final Object val = this.evaluate(op, t);
			if (val == null) {
				return false;
			}
			if (val instanceof String) {
				if ("INDEX".equals(op.getName())) {
					return true;
				}
				return false;
			}
			else {
				if (val instanceof Area) {
					return true;
				}
				if ("INDEX".equals(op.getName())) {
					return true;
				}
				return false;
			}
		}
		else {
			// the first token tells most reference kinds apart without evaluating
			switch (op.getTokens()[0]) {
				case 22:
				case 23:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 64:
				case 96: {
					return false;
				}
				case 35:
				case 67:
				case 99: {
					// With an empty name table no name index can be read, so false is returned
					// before the list is touched.
					if (this.context.getWorkbook().getNames().size() == 0) {
						return false;
					}
					// The token stores a 1-based name index after its first byte, so the list
					// index is ndx - 1; a name counts as a reference only when it has bounds.
					final int ndx = ByteReader.readShort(op.getTokens(), 1) & 0xFFFF;
					final SharedFormula sf = this.context.getWorkbook().getNames().get(ndx - 1);
					if (sf.getBounds(0, 0, false) != null) {
						return true;
					}
					return false;
				}
				case 36:
				case 37:
				case 44:
				case 45:
				case 58:
				case 59:
				case 68:
				case 69:
				case 76:
				case 77:
				case 90:
				case 91:
				case 100:
				case 101:
				case 108:
				case 109:
				case 122:
				case 123: {
					return true;
				}
				default: {
					// Token kinds not listed are evaluated, and only an Area result counts as a
					// reference.
					final Object val = this.evaluate(op, t);
					if (val == null) {
						return false;
					}
					if (val instanceof Area) {
						return true;
					}
					return false;
				}
			}
		}
	}

	private Object evaluateIsBlank(FormulaNode fn, Cell t) {
		final Object op = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		// Only a null result is blank; errors, zero and text all give false.
		if (op == null) {
			return true;
		}
		return false;
	}

	/**
	 * Only text that parses as a date or number is accepted; a serial whose floor is zero or less
	 * is a value error, and a blank argument gives 0.
	 */
	private Object evaluateIntegerPart(FormulaNode fn, Cell t) {
		final Object op = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		// A blank argument gives 0 rather than an error.
		if (op == null) {
			return 0.0;
		}
		if (op instanceof CellValue) {
			return op;
		}
		final int rt = TypeCodes.of(op.getClass());
		switch (rt) {
			// Type code 18 is text, the only type accepted; a number or Boolean passed directly
			// gives CellValue.Value.
			case 18: {
				final String str = (String)op;
				try {
					final NumberValue nb = NumberValue.parse(str);
					final double dbl = CellAddress.toSerial(nb, this.context.getSettings().getDateSystem());
					double floor;
					// The serial is floored: 45000.6 gives 45000, while 0.4 floors to 0 and is
					// rejected.
					if ((floor = Math.floor(dbl)) <= 0.0) {
						return CellValue.Value;
					}
					return floor;
				}
				catch (Exception ex) {
					// Any failure while parsing the text or converting it to a serial becomes
					// CellValue.Value instead of propagating.
					return CellValue.Value;
				}
			}
			default: {
				return CellValue.Value;
			}
		}
	}

	private Object evaluateFractionalPart(FormulaNode fn, Cell t) {
		final Object op = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		if (op == null) {
			return 0.0;
		}
		if (op instanceof CellValue) {
			return op;
		}
		final int rt = TypeCodes.of(op.getClass());
		switch (rt) {
			case 18: {
				final String str = (String)op;
				try {
					final NumberValue nb = NumberValue.parse(str);
					final double dbl = CellAddress.toSerial(nb, this.context.getSettings().getDateSystem());
					// Only the serial itself must be positive, so 0.4 is accepted and returns 0.4,
					// where evaluateIntegerPart rejects the same input.
					if (dbl <= 0.0) {
						return CellValue.Value;
					}
					// Casting to int truncates toward zero, so for positive serials 45000.75 gives
					// 0.75.
					return dbl - (int)dbl;
				}
				catch (Exception ex) {
					return CellValue.Value;
				}
			}
			default: {
				return CellValue.Value;
			}
		}
	}

	/**
	 * The third argument chooses the unit; an unknown unit, a non-text unit or a blank gives a
	 * number error.
	 */
	private Object evaluateDateDifference(FormulaNode fn, Cell t) {
		final Object op = this.evaluate((FormulaNode)fn.getChildren().get(0), t);
		// Both dates go through ValueConverter.toNumeric; the first non-Double result, such as an
		// error, is returned before later arguments are evaluated.
		final Object ret = ValueConverter.toNumeric(op, this.context.getSettings().getDateSystem());
		if (ret instanceof Double) {
			final double start = (double)ret;
			final Object op2 = this.evaluate((FormulaNode)fn.getChildren().get(1), t);
			final Object ret2 = ValueConverter.toNumeric(op2, this.context.getSettings().getDateSystem());
			if (ret2 instanceof Double) {
				final double finish = (double)ret2;
				final Object op3 = this.evaluate((FormulaNode)fn.getChildren().get(2), t);
				if (op3 == null) {
					return CellValue.Number;
				}
				if (op3 instanceof String) {
					String unit = (String)op3;
					// Upper-casing lets lower-case unit text map to the same id.
					unit = unit.toUpperCase();
					switch (FN.getId(unit)) {
						case 356: {
							// Day count rounds up, so a span of 2.25 becomes 3; a negative span is
							// a number error.
							final double dbl = Math.ceil(finish - start);
							if (dbl < 0.0) {
								return CellValue.Number;
							}
							return dbl;
						}
						case 358: {
							try {
								// Serials are turned back into calendar dates with the workbook's
								// date system; a conversion failure gives CellValue.Value.
								final NumberValue nb1 = CellAddress.fromSerial(start, this.context.getSettings().getDateSystem());
								final NumberValue nb2 = CellAddress.fromSerial(finish, this.context.getSettings().getDateSystem());
								int sub = 0;
								// A whole year counts only once both the month and day of the end
								// date have been reached; 15 March 2020 to 10 March 2023 gives 3 -
								// 1 = 2.
								if (nb1.getMonth() > nb2.getMonth()) {
									sub = -1;
								}
								else if (nb1.getMonth() == nb2.getMonth() && nb1.getDay() > nb2.getDay()) {
									sub = -1;
								}
								return (double)(nb2.getYear() - nb1.getYear()) + sub;
							}
							catch (Exception ex) {
								return CellValue.Value;
							}
						}
						case 357: {
							try {
								final NumberValue nb3 = CellAddress.fromSerial(start, this.context.getSettings().getDateSystem());
								final NumberValue nb4 = CellAddress.fromSerial(finish, this.context.getSettings().getDateSystem());
								final int ct2 = nb4.getYear() - nb3.getYear();
								final int months = nb4.getMonth() - nb3.getMonth();
								// Only complete months count, so one less when the end day is
								// before the start day: 5 January 2020 to 5 March 2021 gives
								// 1 * 12 + 2 = 14.
								final int total = ct2 * 12 + months - (nb4.getDay() < nb3.getDay() ? 1 : 0);
								return (double)total;
							}
							catch (Exception ex2) {
								return CellValue.Value;
							}
						}
					}
				}
				return CellValue.Number;
			}
			return ret2;
		}
		return ret;
	}

	/**
	 * Blank arguments count as 0 and the first error argument is returned; the array path is used
	 * only in an array formula when all three arguments are two-dimensional arrays.
	 */
	private Object evaluateArrayFunction(FormulaNode fn, Cell t) {
		final Object[] ops = { null, null, null };
		// Exactly the first three children are evaluated, in order; with 5 first and an error
		// second, the error is returned and the third child is never evaluated.
		for (int i = 0; i < 3; ++i) {
			ops[i] = this.evaluate((FormulaNode)fn.getChildren().get(i), t);
			if (ops[i] == null) {
				ops[i] = 0.0;
			}
			else if (ops[i] instanceof CellValue) {
				return ops[i];
			}
		}
		// Outside an array formula, or when any argument is a scalar (including a blank turned
		// into 0.0), the scalar path is used even if the others are arrays.
		if (t.isArrayFormula() && ops[0] instanceof Object[][] && ops[1] instanceof Object[][] && ops[2] instanceof Object[][]) {
			return ArrayFunctions.evaluateArray(ops, this.context);
		}
		return ArrayFunctions.evaluateScalar(ops, this.context);
	}
}
