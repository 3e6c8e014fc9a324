/*
 * Turns formula nodes for single function calls into cell results. Each child node is evaluated
 * through evaluate, coerced with ValueCoercion under the locale and options held by context, and
 * the plain numbers are handed to DayCount, RangeFunctions, DistributionFunctions, ComparisonOps
 * or DoubleFormatter. Most methods check the argument count before evaluating any child. Arguments
 * are then evaluated strictly left to right, and the first one that fails coercion is returned as
 * the result, so later arguments are never evaluated. Array arguments are walked row by row into a
 * fresh Object[][] with the same row count, while scalars go straight to the target function. The
 * only shared state is context, which every method reads and none assigns.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.HashMap;

/**
 * Evaluates individual function invocations in formula nodes for a cell. Error results are
 * CellValue instances returned as values, while a wrong argument count throws FormulaException
 * with code 5 and the sheet and cell reference.
 */
class FormulaEvaluator {

	/**
	 * Read on every call for its options: the locale used for coercion and number wrapping, the
	 * date options used by YEARFRAC, and the options object given to RangeFunctions.applyFunction.
	 * It is also passed whole to ValueCoercion.toNumeric. It is dereferenced without a null check,
	 * so it must be set before any method here runs.
	 */
	Workbook2 context;

	private HashMap cache;

	private HashMap nameCache;

	int mode;

	/**
	 * Evaluates the YEARFRAC invocation
	 * 
	 * @param fn
	 *            The formula node containing the YEARFRAC invocation
	 * @return The value of the invocation
	 */
	private Object evaluateYearFrac(FormulaNode fn, Cell cell) {
		// YEARFRAC takes two or three arguments. A null child list is rejected before its size is
		// read, and this check runs before any child is evaluated.
		if (fn.getChildren() == null || fn.getChildren().size() < 2 || fn.getChildren().size() > 3) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		// The start date is evaluated and coerced first, so when it fails, the end date and basis
		// are never evaluated and the start's own value is returned.
		Object startDate = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		// A successful date coercion is taken to be a Double day number. Any other object, such as
		// an error CellValue, skips all the arithmetic and becomes the result.
		startDate = ValueCoercion.toDate(startDate, context.getOptions().getLocale(), this.context.getOptions().getDateOptions());
		if (startDate instanceof Double) {
			// Both dates are floored to whole days, so any time-of-day fraction never affects the
			// result.
			double start = Math.floor(((Double) startDate).doubleValue());
			// This initial 0 is never read, because end is overwritten from the end date before
			// any branch uses it.
			double end = 0;
			Object endDate = evaluate((FormulaNode) fn.getChildren().get(1), cell);
			endDate = ValueCoercion.toDate(endDate, context.getOptions().getLocale(), this.context.getOptions().getDateOptions());
			if (endDate instanceof Double) {
				end = Math.floor(((Double) endDate).doubleValue());
				// Basis 0 is the default when only two arguments are given.
				int basis = 0;
				if (fn.getChildren().size() == 3) {
					Object basisObject = evaluate((FormulaNode) fn.getChildren()
							.get(2), cell);
					// The basis goes through toNumber rather than toDate, so it is read as a plain
					// number.
					basisObject = ValueCoercion.toNumber(basisObject, this.context.getOptions().getLocale());
					// A basis that does not coerce to a Double is returned as the result, just as
					// a failed start or end date is.
					if (!(basisObject instanceof Double)) {
						return basisObject;
					}
					// The int cast truncates toward zero, so -0.5 becomes 0 and is accepted as
					// basis 0, while -1.5 becomes -1 and reaches the default case.
					basis = (int) NumberUtil2.doubleValue(basisObject);
				} else {
					basis = 0;
				}
				// A fractional basis is truncated first, so 1.9 acts as basis 1. Any basis outside
				// 0 to 4 gives the Number error.
				switch (basis) {
					case 0:
						// Days360 is always called with the earlier date first, so the fraction is
						// the same whichever argument is later. Equal dates return 0.0 without
						// calling it.
						if (start < end) {
							return DayCount.days360(start, end, false, this.context.getOptions().getLocale()) / 360.0;
						} else if (start > end) {
							return DayCount.days360(end, start, false, this.context.getOptions().getLocale()) / 360.0;
						} else {
							return 0.0;
						}
					// Basis 1 keeps the same ordering and the same equal-dates rule as basis 0,
					// but divides a plain day count instead of a days360 count.
					case 1:
						if (start < end) {
							// The day difference is divided by the average year length over the
							// span, again ordered earlier to later.
							return (end - start) / DayCount.averageYearLength(start, end, this.context.getOptions().getLocale());
						} else if (start > end) {
							return (start - end) / DayCount.averageYearLength(end, start, this.context.getOptions().getLocale());
						} else {
							return 0.0;
						}
					// Bases 2 and 3 need no ordering because Math.abs already makes the span
					// positive, and equal dates give 0.0 without a special case.
					case 2: // 2 = Exact/360
						// For 0 and 180 this gives 180 / 360 = 0.5. Basis 3 gives 180 / 365, about
						// 0.493.
						return Math.abs(start - end) / 360.0;
					case 3: // 3 = Exact/365
						return Math.abs(start - end) / 365.0;
					case 4:
						if (start < end) {
							// Same as basis 0 but with the days360 flag set to true.
							return DayCount.days360(start, end, true, this.context.getOptions().getLocale()) / 360.0;
						} else if (start > end) {
							return DayCount.days360(end, start, true, this.context.getOptions().getLocale()) / 360.0;
						} else {
							return 0.0;
						}
					// An out-of-range basis becomes an error value in the cell rather than a
					// FormulaException, unlike a wrong argument count.
					default:
						return CellValue.Number;
				}
			} else {
				// A failed end date is returned as the result even when the start date was valid.
				return endDate;
			}
		} else {
			return startDate;
		}
	}

	/**
	 * Evaluates a function applied to all values in a range
	 * 
	 * @param fn
	 *            The formula node containing the invocation
	 * @return The value of the invocation
	 */
	private Object evaluateElementwise(FormulaNode fn, Cell cell) {
		// One or two arguments are accepted: the value or array, then an optional mode.
		if (fn.getChildren() == null || fn.getChildren().size() < 1 || fn.getChildren().size() > 2) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		// This local mode hides the field of the same name. The default is 1 when no second
		// argument is given, and a fractional mode is truncated by the int cast.
		int mode = 1;
		if (fn.getChildren().size() > 1) {
			// The mode is evaluated before the value argument, so when both are errors the mode's
			// error is the one returned.
			Object modeObj = evaluate((FormulaNode) fn.getChildren().get(1),
					cell);
			modeObj = ValueCoercion.toNumeric(this.context, modeObj, true);
			if (modeObj instanceof CellValue) {
				return modeObj;
			}
			mode = (int) NumberUtil2.doubleValue(modeObj);
		}
		// The value may be a nested array from a range or a single scalar. Only a non-null array
		// takes the row-by-row path.
		Object value = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		if (value != null && ErrorUtil.isArray(value)) {
			Object[] array = (Object[]) value;
			// Result rows are allocated fresh for each input row, so the input array is never
			// written to.
			Object[][] retvalue = new Object[array.length][];
			// The width of every result row is taken from the first row, so rows are assumed to be
			// no wider than the first.
			int len = ((Object[]) ArrayAccess.get(array, 0)).length;
			for (int i = 0; i < array.length; ++i) {
				retvalue[i] = new Object[len];
				Object[] row = (Object[]) ArrayAccess.get(array, i);
				// A null row stays a row of nulls with the first row's width.
				if (row == null) {
					continue;
				}
				// Each row is walked to its own length, so a row shorter than the first leaves
				// trailing nulls in its result row.
				for (int j = 0; j < row.length; ++j) {
					Object element = ArrayAccess.get(row, j);
					element = ValueCoercion.toNumeric(this.context, element, true);
					// The first element that does not coerce to a number aborts the whole array
					// and its error value is returned in place of any partial result.
					if (element instanceof CellValue) {
						return element;
					}
					// Every coerced element is wrapped as a NumberValue with the context locale
					// before the mode is applied, the same wrapping the scalar path uses.
					NumberValue nv = CellAddress.toNumberValue(
							((Double) element).doubleValue(), this.context.getOptions().getLocale());
					retvalue[i][j] = RangeFunctions.applyToNumber(mode, nv);
				}
			}
			// The result has exactly as many rows as the input, each as wide as the first input
			// row.
			return retvalue;
		} else {
			// A scalar, including null, is coerced the same way as an array element, and its error
			// is returned directly.
			Object element = ValueCoercion.toNumeric(this.context, value, true);
			if (element instanceof CellValue) {
				return element;
			}
			return RangeFunctions.applyToNumber(mode, CellAddress.toNumberValue(
					((Double) element).doubleValue(), this.context.getOptions().getLocale()));
		}
	}

	/**
	 * Evaluates a node and converts its value to a number value
	 * 
	 * @param fn
	 *            The formula node to evaluate
	 * @param cell
	 *            The current cell containing the formula
	 * @return The number value, or the error value
	 */
	private Object evaluateNumber(FormulaNode fn, Cell cell) {
		Object value = evaluate(fn, cell);
		// A blank operand counts as the number 0 rather than an error.
		if (value == null) {
			return CellAddress.toNumberValue(0.0, this.context.getOptions().getLocale());
		}
		// Errors are passed through before coercion so that they are not converted again.
		if (value instanceof CellValue) {
			return value;
		}
		value = ValueCoercion.toNumeric(this.context, value, false);
		if (value instanceof CellValue) {
			return value;
		}
		// The method therefore always returns either a NumberValue or a CellValue. This is why
		// callers cast to NumberValue straight after ruling out CellValue.
		return CellAddress.toNumberValue(((Double) value).doubleValue(), this.context.getOptions().getLocale());
	}

	/**
	 * Evaluates a node used in a value-returning context
	 * 
	 * @param fn
	 *            The formula node to evaluate
	 * @param cell
	 *            The cell containing the evaluation
	 * @return The value of the formula
	 * @see #evaluate(FormulaNode, Cell)
	 */
	private Object evaluateValue(FormulaNode fn, Cell cell) {
		Object value = evaluate(fn, cell);
		// Unlike evaluateNumber, blank gives a plain Double 0.0 and the result is not wrapped in a
		// NumberValue.
		if (value == null) {
			return 0.0;
		}
		if (value instanceof CellValue) {
			return value;
		}
		// The coerced value is returned unwrapped, so callers expect a Double or an error
		// CellValue and read the number through NumberUtil2.doubleValue.
		return ValueCoercion.toNumeric(this.context, value, false);
	}

	/**
	 * Handles functions which apply to a numeric range and take further
	 * arguments
	 * 
	 * @param fn
	 *            The formula node being evaluated
	 * @return The value
	 */
	private Object evaluateRangeFunction(FormulaNode fn, Cell cell, String id) {
		// No argument count is checked here and children are read by index, so for either handled
		// id the node needs at least two children. The first argument goes through evaluateNumber,
		// so a blank becomes a NumberValue of 0.
		Object arg1 = evaluateNumber((FormulaNode) fn.getChildren().get(0), cell);
		if (arg1 instanceof CellValue) {
			return arg1;
		}
		// This cast holds because evaluateNumber returns only a NumberValue or a CellValue, and
		// the CellValue case has just been returned.
		NumberValue range = (NumberValue) arg1;
		Object arg2;
		// Only two ids are handled here. Any other id falls through to a null result.
		switch (functionIds.lookup(id)) {
			case 144: {
				// evaluateValue turns a blank second argument into 0.0, so a blank index reaches
				// range.get as 0.
				arg2 = evaluateValue((FormulaNode) fn.getChildren().get(1), cell);
				if (arg2 instanceof CellValue) {
					return arg2;
				}
				// The index is truncated toward zero by the int cast.
				return range.get((int) NumberUtil2.doubleValue(arg2));
			}
			case 338: {
				arg2 = evaluateValue((FormulaNode) fn.getChildren().get(1), cell);
				if (arg2 instanceof CellValue) {
					return arg2;
				}
				// The mode is truncated toward zero, so 2.9 is passed as 2.
				int mode = (int) NumberUtil2.doubleValue(arg2);
				NumberValue[] totrange = null;
				// The third argument is optional. When it is absent, null is passed as the ranges.
				if (fn.getChildren().size() >= 3) {
					Object temp = evaluate((FormulaNode) fn.getChildren().get(2), cell);
					// toRanges needs the current cell as well as the locale. Its result is either
					// an error CellValue, returned at once, or an array of NumberValue ranges.
					temp = ValueCoercion.toRanges(temp, cell, this.context.getOptions().getLocale());
					if (temp instanceof CellValue) {
						return temp;
					}
					totrange = (NumberValue[]) temp;
				}
				return RangeFunctions.evaluateRange(range, mode, totrange);
			}
		}
		return null;
	}

	/**
	 * Handles functions which apply to two numeric ranges
	 * 
	 * @param fn
	 *            The formula node being evaluated
	 * @return The value
	 */
	private Object evaluateBinaryRangeFunction(FormulaNode fn, Cell cell) {
		// Both ranges are evaluated before dispatch, so an error in the first argument is returned
		// ahead of one in the second.
		Object arg1 = evaluateNumber((FormulaNode) fn.getChildren().get(0), cell);
		if (arg1 instanceof CellValue) {
			return arg1;
		}
		Object arg2 = evaluateNumber((FormulaNode) fn.getChildren().get(1), cell);
		if (arg2 instanceof CellValue) {
			return arg2;
		}
		NumberValue range1 = (NumberValue) arg1;
		NumberValue range2 = (NumberValue) arg2;
		// The id comes from the node name here rather than from a parameter.
		switch (functionIds.lookup(fn.getName())) {
			case 242: {
				NumberValue[] totrange = null;
				// The third argument is optional. Without it, the pair is evaluated with null
				// ranges.
				if (fn.getChildren().size() >= 3) {
					// arg1 is reused to hold the third argument. range1 already holds the first
					// value, so overwriting arg1 leaves it unchanged.
					arg1 = evaluate(
							(FormulaNode) fn.getChildren().get(2), cell);
					arg1 = ValueCoercion.toRanges(arg1, cell, this.context.getOptions().getLocale());
					if (arg1 instanceof CellValue) {
						return arg1;
					}
					totrange = (NumberValue[]) arg1;
				}
				return RangeFunctions.evaluateRangePair(range1, range2, totrange, this.context.getOptions().getLocale());
			}
		}
		return null;
	}

	/**
	 * Handles functions which take a cell position and an optional index type
	 * 
	 * @param fn
	 *            The formula node being evaluated
	 * @return The value
	 */
	private Object evaluateColumnFunction(FormulaNode fn, Cell cell) {
		// One or two arguments are accepted: a position value and an optional index type.
		if (fn.getChildren() == null || fn.getChildren().size() < 1 || fn.getChildren().size() > 2) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		Object value = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		// A position that does not coerce returns the error from toNumeric, and the index type is
		// then never evaluated.
		Object nValue = ValueCoercion.toNumeric(this.context, value, true);
		if (nValue instanceof CellValue) {
			return nValue;
		}
		NumberValue nv = CellAddress.toNumberValue(((Double) nValue).doubleValue(), this.context.getOptions().getLocale());
		// The number value is rebuilt from the same data with both size arguments set to 1 before
		// the column lookup.
		nv = new NumberValue(nv.getData(), 1, 1);
		// The index type defaults to 1 and a fractional value is truncated.
		int indexType = 1;
		if (fn.getChildren().size() > 1) {
			value = evaluate((FormulaNode) fn.getChildren().get(1), cell);
			nValue = ValueCoercion.toNumeric(this.context, value, true);
			if (nValue instanceof CellValue) {
				return nValue;
			}
			indexType = (int) NumberUtil2.doubleValue(nValue);
		}
		// Whatever index type results, including zero or a negative number, is handed to
		// RangeFunctions.evaluateColumn as is.
		return RangeFunctions.evaluateColumn(nv, indexType);
	}

	/**
	 * Handles functions which are applied to each element of an array argument
	 * 
	 * @param fn
	 *            The formula node being evaluated
	 * @return The value
	 */
	private Object evaluateArrayFunction(FormulaNode fn, Cell cell, int function) {
		// Exactly one argument is required, and a null child list counts as a wrong count.
		if (fn.getChildren() == null || fn.getChildren().size() != 1) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		Object value = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		if (value != null && ErrorUtil.isArray(value)) {
			Object[] array = (Object[]) value;
			Object first = ArrayAccess.get(array, 0);
			Object[][] retvalue = new Object[array.length][];
			// The result width is 1 when the first element is a scalar, otherwise the length of
			// the first row. A row of scalars is written into column 0 of each result row.
			int len = 1;
			if (ErrorUtil.isArray(first)) {
				len = ((Object[]) first).length;
			}
			for (int i = 0; i < array.length; ++i) {
				retvalue[i] = new Object[len];
				Object element = ArrayAccess.get(array, i);
				// A null element leaves its result row filled with nulls.
				if (element == null) {
					continue;
				}
				// A nested row is written element by element up to its own length.
				if (ErrorUtil.isArray(element)) {
					Object[] elems = (Object[]) element;
					for (int j = 0; j < elems.length; ++j) {
						element = ArrayAccess.get(elems, j);
						// No per-element result is checked for errors, so unlike
						// evaluateElementwise a bad element does not abort the array. Each result
						// is stored exactly as applyFunction returns it.
						retvalue[i][j] = RangeFunctions.applyFunction(function, element, this.context.getOptions());
					}
				} else {
					retvalue[i][0] = RangeFunctions.applyFunction(function, element, this.context.getOptions());
				}
			}
			return retvalue;
		} else {
			// A scalar argument, or null, is passed straight to the function without being wrapped
			// in an array.
			return RangeFunctions.applyFunction(function, value, this.context.getOptions());
		}
	}

	/**
	 * Evaluates a function invocation which rounds a number and formats it
	 * 
	 * @param fn
	 *            The formula node containing the function invocation
	 * @return The value of the invocation
	 */
	private Object evaluateRound(FormulaNode fn, Cell cell) {
		// One to three arguments are accepted: the number, optional decimal places and an optional
		// formatting flag.
		if (fn.getChildren() == null || fn.getChildren().size() < 1 || fn.getChildren().size() > 3) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		Object objValue = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		objValue = ValueCoercion.toDouble(objValue, this.context.getOptions().getLocale());
		if (objValue instanceof CellValue) {
			return objValue;
		}
		double scale;
		Object decimals;
		if (fn.getChildren().size() > 1) {
			decimals = evaluate((FormulaNode) fn.getChildren().get(1), cell);
			// A blank decimals argument falls back to 2 places, the same as when it is omitted.
			if (decimals != null) {
				decimals = ValueCoercion.toDouble(decimals, this.context.getOptions().getLocale());
				if (decimals instanceof CellValue) {
					return decimals;
				}
			} else {
				decimals = 2.0;
			}
		} else {
			decimals = 2.0;
		}
		// Decimal places are truncated toward zero, so 2.9 gives 2 and -1.5 gives -1.
		int places = (int) NumberUtil2.doubleValue(decimals);
		// With 2 places the scale is 100 and with -1 it is 0.1, so negative places round to tens,
		// hundreds and so on.
		scale = Math.pow(10.0, places);
		double value = (Double) objValue;
		double rounded;
		// Zero takes the ceil branch: ceil(0 * scale - 0.5) is -0.0, and after the division the
		// added 0.0 leaves plain 0.0.
		if (value > 0.0) {
			// Rounds half away from zero by adding or subtracting 0.5 before truncating
			// toward zero. With 1 place, 1.25 gives 12.5 + 0.5 = 13, so 1.3, and -1.25
			// gives -12.5 - 0.5 = -13, so -1.3. With -2 places the scale is 0.01, so 1234 gives
			// 12.34 + 0.5 = 12.84, truncated to 12, so 1200.
			rounded = Math.floor(value * scale + 0.5) / scale;
		} else {
			// Adding 0.0 turns a -0.0 result into 0.0.
			rounded = Math.ceil(value * scale - 0.5) / scale + 0.0;
		}
		boolean defaultPattern = false;
		// The flag is evaluated only after rounding, and only when three arguments are given.
		if (fn.getChildren().size() == 3) {
			Object arg = evaluate((FormulaNode) fn.getChildren().get(2), cell);
			// A blank third argument makes the whole result null. Any non-Boolean value leaves the
			// grouped pattern in use.
			if (arg == null) {
				return null;
			}
			if (arg instanceof Boolean) {
				// Only a Boolean true switches to DoubleFormatter.format. A false value keeps the
				// grouped pattern.
				defaultPattern = (Boolean) arg;
			}
		}
		// True selects DoubleFormatter.format instead of the grouped pattern.
		if (defaultPattern) {
			return DoubleFormatter.format(rounded);
		} else {
			// The pattern uses the current grouping and decimal symbols and one '0' per decimal
			// place. With ',' and '.' and 2 places it is "#,##0.00". Zero or negative places get
			// no decimal part.
			StringBuilder pattern = new StringBuilder("#"
					+ FormatSymbols.getInstance().getSymbols().getGroupingSeparator() + "##0");
			// With zero or negative places the pattern stays the grouped integer form, for example
			// "#,##0" with a ',' separator. So 1234 with -2 places formats the rounded 1200 with
			// no decimals.
			if (places > 0) {
				pattern.append(FormatSymbols.getInstance().getSymbols().getDecimalSeparator());
				for (int i = 0; i < places; i++) {
					pattern.append("0");
				}
			}
			return DoubleFormatter.formatWithPattern(rounded, ObjectConverter.toFormat(pattern));
		}
	}

	/**
	 * Rounds the first argument toward zero to a multiple of the second
	 * 
	 * @param fn
	 *            The formula node containing the function invocation
	 * @return The value of the function
	 */
	private Object evaluateQuotient(FormulaNode fn, Cell cell) {
		// Exactly two arguments are required.
		if (fn.getChildren().size() != 2) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		Object al = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		// A blank first argument returns 0.0 at once, so the divisor is never evaluated.
		if (al == null) {
			return 0.0;
		}
		al = ValueCoercion.toDouble(al, this.context.getOptions().getLocale());
		if (al instanceof CellValue) {
			return al;
		}
		// A zero first argument returns zero before the second argument is evaluated, so an error
		// or zero in the divisor is never reported in that case.
		if (((Double) al) == 0) {
			return al;
		}
		Object ar = evaluate((FormulaNode) fn.getChildren().get(1), cell);
		// A blank divisor counts as zero and returns the Div error.
		if (ar == null) {
			return CellValue.Div;
		}
		ar = ValueCoercion.toDouble(ar, this.context.getOptions().getLocale());
		if (ar instanceof CellValue) {
			return ar;
		}
		double left = (Double) al;
		double right = (Double) ar;
		// A coerced zero divisor also gives Div. It is tested before the sign check, so 0 and -3
		// never reaches it.
		if (right == 0.0) {
			return CellValue.Div;
		} else if (left * right < 0.0) {
			return CellValue.Number;
		} else {
			// The int cast truncates the quotient toward zero before multiplying back. For 7 and 2
			// this gives (int) 3.5 = 3, so 6; for -7 and -2 it gives -6.
			return (int) (left / right) * right;
		}
	}

	/**
	 * Each argument is coerced with ValueCoercion.toNumber in order, and five doubles are passed
	 * to DistributionFunctions.evaluate, with omitted fourth and fifth arguments filled in as 0.0.
	 * The fifth is reduced to 0.0 or 1.0, so both 3.5 and -2 reach the call as 1.0.
	 */
	private Object evaluateCumulativeDistribution(FormulaNode fn,
																								Cell cell) {
		int size = fn.getChildren().size();
		if (fn.getChildren() == null || size < 2 || size > 5) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		// Arguments are evaluated and coerced left to right. The first one that is not a Double is
		// returned and later arguments are never evaluated.
		Object arg1 = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		arg1 = ValueCoercion.toNumber(arg1, this.context.getOptions().getLocale());
		if (arg1 instanceof Double) {
			double a = (Double) arg1;
			Object arg2 = evaluate(
					(FormulaNode) fn.getChildren().get(1), cell);
			arg2 = ValueCoercion.toNumber(arg2, this.context.getOptions().getLocale());
			if (arg2 instanceof Double) {
				double b = (Double) arg2;
				Object arg3 = evaluate((FormulaNode) fn.getChildren().get(2), cell);
				arg3 = ValueCoercion.toNumber(arg3, this.context.getOptions().getLocale());
				double c = 0.0;
				if (arg3 instanceof Double) {
					c = (Double) arg3;
				} else {
					return arg3;
				}
				// The fourth and fifth arguments default to 0.0 when omitted.
				double d = 0.0;
				if (size > 3) {
					Object arg4 = evaluate((FormulaNode) fn.getChildren().get(3), cell);
					arg4 = ValueCoercion.toNumber(arg4, this.context.getOptions().getLocale());
					if (arg4 instanceof Double) {
						d = (Double) arg4;
					} else {
						return arg4;
					}
				}
				double e = 0.0;
				if (size > 4) {
					Object arg5 = evaluate((FormulaNode) fn.getChildren().get(4),
							cell);
					arg5 = ValueCoercion.toNumber(arg5, this.context.getOptions().getLocale());
					if (arg5 instanceof Double) {
						e = (Double) arg5;
						// any non-zero flag is passed on as 1
						if (e != 0.0) {
							e = 1.0;
						}
					} else {
						return arg5;
					}
				}
				return DistributionFunctions.evaluate(a, b, c, d, e);
			} else {
				return arg2;
			}
		} else {
			return arg1;
		}
	}

	/**
	 * The optional fourth argument is a flag: any non-zero number is true, and it is false when
	 * omitted.
	 */
	private Object evaluateBooleanDistribution(FormulaNode fn, Cell cell) {
		int size = fn.getChildren().size();
		// Three or four arguments are accepted, and the first three are required numbers.
		if (fn.getChildren() == null || size < 3 || size > 4) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		Object arg1 = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		arg1 = ValueCoercion.toNumber(arg1, this.context.getOptions().getLocale());
		if (arg1 instanceof Double) {
			double a = (Double) arg1;
			Object arg2 = evaluate(
					(FormulaNode) fn.getChildren().get(1), cell);
			arg2 = ValueCoercion.toNumber(arg2, this.context.getOptions().getLocale());
			if (arg2 instanceof Double) {
				double b = (Double) arg2;
				Object arg3 = evaluate((FormulaNode) fn.getChildren().get(2), cell);
				arg3 = ValueCoercion.toNumber(arg3, this.context.getOptions().getLocale());
				double c = 0.0;
				if (arg3 instanceof Double) {
					c = (Double) arg3;
				} else {
					return arg3;
				}
				boolean flag = false;
				if (size > 3) {
					Object arg4 = evaluate((FormulaNode) fn.getChildren().get(3),
							cell);
					arg4 = ValueCoercion.toNumber(arg4, this.context.getOptions().getLocale());
					if (arg4 instanceof Double) {
						// -0.0 compares equal to 0, so it also gives false, while 0.1 gives true.
						flag = ((Double) arg4) == 0 ? false : true;
					} else {
						return arg4;
					}
				}
				return ComparisonOps.booleanDistribution(a, b, c, flag);
			} else {
				return arg2;
			}
		} else {
			return arg1;
		}
	}

	/**
	 * Requires exactly three arguments and coerces each with toNumber in order, returning the
	 * first non-Double unchanged. ComparisonOps.threeArgDistribution is called only when all three
	 * are Doubles.
	 */
	private Object evaluateThreeArgDistribution(FormulaNode fn, Cell cell) {
		if (fn.getChildren() == null || fn.getChildren().size() != 3) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		Object arg1 = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		arg1 = ValueCoercion.toNumber(arg1, this.context.getOptions().getLocale());
		if (arg1 instanceof Double) {
			double a = (Double) arg1;
			Object arg2 = evaluate(
					(FormulaNode) fn.getChildren().get(1), cell);
			arg2 = ValueCoercion.toNumber(arg2, this.context.getOptions().getLocale());
			if (arg2 instanceof Double) {
				double b = (Double) arg2;
				Object arg3 = evaluate((FormulaNode) fn.getChildren().get(2), cell);
				arg3 = ValueCoercion.toNumber(arg3, this.context.getOptions().getLocale());
				double c = 0.0;
				if (arg3 instanceof Double) {
					c = (Double) arg3;
				} else {
					return arg3;
				}
				return ComparisonOps.threeArgDistribution(a, b, c);
			} else {
				return arg2;
			}
		} else {
			return arg1;
		}
	}

	/**
	 * Requires exactly four arguments. The null check and the count check are separate but throw
	 * the same FormulaException.
	 */
	private Object evaluateIntBooleanDistribution(FormulaNode fn, Cell cell) {
		if (fn.getChildren() == null) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		int size = fn.getChildren().size();
		if (size != 4) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		// All four arguments must coerce to numbers. The first two are truncated to int and the
		// last is read as a flag, where non-zero means true.
		double[] args = new double[size];
		// Evaluation stops at the first argument that is not a Double, so later arguments are
		// never evaluated and that value is returned.
		for (int i = 0; i < size; i++) {
			Object arg = evaluate((FormulaNode) fn.getChildren().get(i),
					cell);
			arg = ValueCoercion.toNumber(arg, this.context.getOptions().getLocale());
			if (arg instanceof Double) {
				args[i] = (Double) arg;
			} else {
				return arg;
			}
		}
		// The casts truncate toward zero, so 3.9 becomes 3 and -1.5 becomes -1, and a flag of 0.5
		// counts as true.
		return ComparisonOps.intBooleanDistribution((int) args[0], (int) args[1], args[2],
				args[3] == 0 ? false : true);
	}

	/**
	 * Uses the same loop as evaluateIntBooleanDistribution but takes exactly three arguments, none
	 * of them truncated.
	 */
	private Object evaluateBooleanTripleDistribution(FormulaNode fn, Cell cell) {
		if (fn.getChildren() == null) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		int size = fn.getChildren().size();
		if (size != 3) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		// All three arguments must coerce to numbers, and the third is read as a flag, where
		// non-zero means true.
		double[] args = new double[size];
		for (int i = 0; i < size; i++) {
			Object arg = evaluate((FormulaNode) fn.getChildren().get(i),
					cell);
			arg = ValueCoercion.toNumber(arg, this.context.getOptions().getLocale());
			if (arg instanceof Double) {
				args[i] = (Double) arg;
			} else {
				return arg;
			}
		}
		return ComparisonOps.booleanTripleDistribution(args[0], args[1], args[2] == 0 ? false : true);
	}

	/**
	 * Takes three to five arguments, coerced by toNumber in order. An omitted fourth is 0.0 and an
	 * omitted fifth is 1.0, and the first non-Double ends evaluation and is returned.
	 */
	private Object evaluateFiveArgDistribution(FormulaNode fn, Cell cell) {
		int size = fn.getChildren().size();
		if (fn.getChildren() == null || size < 3 || size > 5) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		Object arg1 = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		arg1 = ValueCoercion.toNumber(arg1, this.context.getOptions().getLocale());
		if (arg1 instanceof Double) {
			double a = (Double) arg1;
			Object arg2 = evaluate(
					(FormulaNode) fn.getChildren().get(1), cell);
			arg2 = ValueCoercion.toNumber(arg2, this.context.getOptions().getLocale());
			if (arg2 instanceof Double) {
				double b = (Double) arg2;
				Object arg3 = evaluate((FormulaNode) fn.getChildren().get(2), cell);
				arg3 = ValueCoercion.toNumber(arg3, this.context.getOptions().getLocale());
				double c = 0.0;
				if (arg3 instanceof Double) {
					c = (Double) arg3;
				} else {
					return arg3;
				}
				double d = 0.0;
				if (size > 3) {
					Object arg4 = evaluate((FormulaNode) fn.getChildren().get(3),
							cell);
					arg4 = ValueCoercion.toNumber(arg4, this.context.getOptions().getLocale());
					if (arg4 instanceof Double) {
						d = (Double) arg4;
					} else {
						return arg4;
					}
				}
				// Unlike evaluateCumulativeDistribution, the fifth argument defaults to 1.0 here.
				double e = 1.0;
				if (size > 4) {
					Object arg5 = evaluate((FormulaNode) fn.getChildren().get(4),
							cell);
					arg5 = ValueCoercion.toNumber(arg5, this.context.getOptions().getLocale());
					if (arg5 instanceof Double) {
						// Any Double, such as 0.0 or 2.5, is passed on as given, unlike the 0 or 1
						// normalisation in evaluateCumulativeDistribution.
						e = (Double) arg5;
					} else {
						return arg5;
					}
				}
				return ComparisonOps.fiveArgDistribution(a, b, c, d, e);
			} else {
				return arg2;
			}
		} else {
			return arg1;
		}
	}

	/**
	 * Argument handling matches evaluateFiveArgDistribution, including the 0.0 and 1.0 defaults.
	 * Only the ComparisonOps method called at the end differs.
	 */
	private Object evaluateAlternateDistribution(FormulaNode fn, Cell cell) {
		int size = fn.getChildren().size();
		if (fn.getChildren() == null || size < 3 || size > 5) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		Object arg1 = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		arg1 = ValueCoercion.toNumber(arg1, this.context.getOptions().getLocale());
		if (arg1 instanceof Double) {
			double a = (Double) arg1;
			Object arg2 = evaluate(
					(FormulaNode) fn.getChildren().get(1), cell);
			arg2 = ValueCoercion.toNumber(arg2, this.context.getOptions().getLocale());
			if (arg2 instanceof Double) {
				double b = (Double) arg2;
				Object arg3 = evaluate((FormulaNode) fn.getChildren().get(2), cell);
				arg3 = ValueCoercion.toNumber(arg3, this.context.getOptions().getLocale());
				double c = 0.0;
				if (arg3 instanceof Double) {
					c = (Double) arg3;
				} else {
					return arg3;
				}
				double d = 0.0;
				if (size > 3) {
					Object arg4 = evaluate((FormulaNode) fn.getChildren().get(3),
							cell);
					arg4 = ValueCoercion.toNumber(arg4, this.context.getOptions().getLocale());
					if (arg4 instanceof Double) {
						d = (Double) arg4;
					} else {
						return arg4;
					}
				}
				// The fifth argument defaults to 1.0 and is passed on unchanged rather than
				// normalised to a flag.
				double e = 1.0;
				if (size > 4) {
					Object arg5 = evaluate((FormulaNode) fn.getChildren().get(4),
							cell);
					arg5 = ValueCoercion.toNumber(arg5, this.context.getOptions().getLocale());
					if (arg5 instanceof Double) {
						e = (Double) arg5;
					} else {
						return arg5;
					}
				}
				return ComparisonOps.alternateDistribution(a, b, c, d, e);
			} else {
				return arg2;
			}
		} else {
			return arg1;
		}
	}

	/**
	 * Requires exactly three arguments, all coerced by toNumber in order. The first failure is
	 * returned and the later arguments are skipped.
	 */
	private Object evaluateIntDistribution(FormulaNode fn, Cell cell) {
		int size = fn.getChildren().size();
		if (fn.getChildren() == null || size != 3) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		Object arg1 = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		arg1 = ValueCoercion.toNumber(arg1, this.context.getOptions().getLocale());
		if (arg1 instanceof Double) {
			double a = (Double) arg1;
			double b = 0.0;
			Object arg2 = evaluate(
					(FormulaNode) fn.getChildren().get(1), cell);
			arg2 = ValueCoercion.toNumber(arg2, this.context.getOptions().getLocale());
			if (arg2 instanceof Double) {
				b = (Double) arg2;
				double c = 0.0;
				Object arg3 = evaluate(
						(FormulaNode) fn.getChildren().get(2), cell);
				arg3 = ValueCoercion.toNumber(arg3, this.context.getOptions().getLocale());
				if (arg3 instanceof Double) {
					c = (Double) arg3;
				} else {
					return arg3;
				}
				// The third argument is truncated toward zero by the int cast.
				return ComparisonOps.intDistribution(a, b, (int) c);
			} else {
				return arg2;
			}
		} else {
			return arg1;
		}
	}

	/**
	 * Requires exactly two arguments and passes both as doubles to ComparisonOps.pairDistribution.
	 */
	private Object evaluatePairDistribution(FormulaNode fn, Cell cell) {
		int size = fn.getChildren().size();
		if (fn.getChildren() == null || size != 2) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		Object arg1 = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		arg1 = ValueCoercion.toNumber(arg1, this.context.getOptions().getLocale());
		if (arg1 instanceof Double) {
			double a = (Double) arg1;
			double b = 0.0;
			Object arg2 = evaluate(
					(FormulaNode) fn.getChildren().get(1), cell);
			arg2 = ValueCoercion.toNumber(arg2, this.context.getOptions().getLocale());
			if (arg2 instanceof Double) {
				b = (Double) arg2;
			} else {
				return arg2;
			}
			// Both arguments must coerce to Doubles. The first failure is returned in place of a
			// result.
			return ComparisonOps.pairDistribution(a, b);
		} else {
			return arg1;
		}
	}

	/**
	 * Follows the same two-argument pattern as evaluatePairDistribution, ending in
	 * ComparisonOps.pairAlternateDistribution. The second argument is evaluated only when the
	 * first coerces to a Double.
	 */
	private Object evaluatePairAlternateDistribution(FormulaNode fn, Cell cell) {
		if (fn.getChildren() == null || fn.getChildren().size() != 2) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		Object arg1 = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		arg1 = ValueCoercion.toNumber(arg1, this.context.getOptions().getLocale());
		if (arg1 instanceof Double) {
			double a = (Double) arg1;
			double b = 0.0;
			Object arg2 = evaluate(
					(FormulaNode) fn.getChildren().get(1), cell);
			arg2 = ValueCoercion.toNumber(arg2, this.context.getOptions().getLocale());
			if (arg2 instanceof Double) {
				b = (Double) arg2;
			} else {
				return arg2;
			}
			return ComparisonOps.pairAlternateDistribution(a, b);
		} else {
			return arg1;
		}
	}

	/**
	 * Follows the same two-argument pattern, ending in ComparisonOps.pairTailDistribution.
	 */
	private Object evaluatePairTailDistribution(FormulaNode fn, Cell cell) {
		if (fn.getChildren() == null || fn.getChildren().size() != 2) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		Object arg1 = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		arg1 = ValueCoercion.toNumber(arg1, this.context.getOptions().getLocale());
		if (arg1 instanceof Double) {
			double a = (Double) arg1;
			double b = 0.0;
			Object arg2 = evaluate(
					(FormulaNode) fn.getChildren().get(1), cell);
			arg2 = ValueCoercion.toNumber(arg2, this.context.getOptions().getLocale());
			if (arg2 instanceof Double) {
				b = (Double) arg2;
			} else {
				return arg2;
			}
			return ComparisonOps.pairTailDistribution(a, b);
		} else {
			return arg1;
		}
	}

	/**
	 * Takes exactly three arguments, coerced in order as in evaluateIntDistribution, but the third
	 * is passed as a double without truncation.
	 */
	private Object evaluateTripleAlternateDistribution(FormulaNode fn, Cell cell) {
		if (fn.getChildren() == null || fn.getChildren().size() != 3) {
			throw new FormulaException(5, "Invalid formula in " + cell.getRow().getSheet().getName()
					+ ":" + cell.getReference());
		}
		Object arg1 = evaluate((FormulaNode) fn.getChildren().get(0), cell);
		arg1 = ValueCoercion.toNumber(arg1, this.context.getOptions().getLocale());
		if (arg1 instanceof Double) {
			double a = (Double) arg1;
			double b = 0.0;
			Object arg2 = evaluate(
					(FormulaNode) fn.getChildren().get(1), cell);
			arg2 = ValueCoercion.toNumber(arg2, this.context.getOptions().getLocale());
			if (arg2 instanceof Double) {
				b = (Double) arg2;
				double c = 0.0;
				Object arg3 = evaluate(
						(FormulaNode) fn.getChildren().get(2), cell);
				arg3 = ValueCoercion.toNumber(arg3, this.context.getOptions().getLocale());
				if (arg3 instanceof Double) {
					c = (Double) arg3;
				} else {
					return arg3;
				}
				return ComparisonOps.tripleAlternateDistribution(a, b, c);
			} else {
				return arg2;
			}
		} else {
			return arg1;
		}
	}

}
