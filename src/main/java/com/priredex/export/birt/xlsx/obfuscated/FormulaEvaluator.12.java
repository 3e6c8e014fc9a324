/*
 * Evaluates a set of spreadsheet functions, each taking a parsed FormulaNode and the Cell being
 * computed, evaluating arguments through evaluate2 and returning a Double, Boolean, Object[][] or
 * a CellValue error. An argument that evaluates to a CellValue is usually returned at once, so
 * later arguments are often never evaluated. The trend and forecast methods flatten the known
 * values row by row, build x values (1..n by default) and hand both to PolynomialRegression. The
 * conditional aggregates parse each criterion with ComparisonUtil and pass ranges, operators and
 * values to ConditionalAggregator with a mode constant of 0, 1 or 2. Every coercion reads the
 * workbook options through the shared context field.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Evaluates Excel formulas.
 */

class FormulaEvaluator {
	private HashMap nameCache;
	private HashMap cache;

	/**
	 * Supplies the workbook whose options steer the number and matrix coercions, and the data
	 * provider handed to ConditionalAggregator; most methods here dereference it, so it must be
	 * set before they run.
	 */
	Workbook2 context;
	int mode;

	/**
	 * Fits a trend to the known values in the first argument, using the second as x values. An
	 * error or null first argument is returned unchanged. Only the fourth argument is read as an
	 * option.
	 */
	private Object linearTrend(FormulaNode fn, Cell cell) {
		Object arg1 = evaluate2((FormulaNode) fn.getArguments().get(0), cell);
		if (arg1 == null) {
			return null;
		} else if (arg1 instanceof CellValue) {
			return arg1;
		} else if (arg1 instanceof Object[]) {
			// toMatrix turns the array into rows of doubles under the workbook options; the first
			// row's length then sets the column count used when flattening.
			double[][] curVals = ValueCoercion.toMatrix(arg1, context.getWorkbook().getOptions());
			double[] y = curVals[0];

			// flatten the known values row by row
			int curRow = curVals.length;
			int curCol = y.length;
			double[] v = new double[curRow * curCol];
			for (int i = 0; i < curRow; i++) {
				double[] cur = curVals[i];
				for (int j = 0; j < curCol; j++) {
					// Row-major flattening, so in a 2x3 matrix the value at row 1, column 2 lands
					// at index 1*3+2 = 5. Every row is read with the first row's length.
					v[(i * curCol + j)] = cur[j];
				}
			}
			// A missing second argument leaves arg2 null, and the null-or-empty check after the
			// second toMatrix call then picks the default x values.
			Object arg2 = fn.getArguments().size() > 1 ? evaluate2((FormulaNode) fn.getArguments().get(1), cell) : null;
			if ((arg2 != null)
					&& ((arg2 instanceof CellValue))) {
				return arg2;
			}
			boolean showAllRes = false;
			// A fourth argument that is not a Boolean, an error included, is ignored and leaves
			// showAllRes false.
			if (fn.getArguments().size() > 3) {
				Object arg4 = evaluate2((FormulaNode) fn.getArguments().get(3), cell);
				if (arg4 != null && arg4 instanceof Boolean) {
					showAllRes = ((Boolean) arg4).booleanValue();
				}
			}
			// curVals is reused for the x matrix, since the known values now live in v and the
			// first matrix is no longer read.
			curVals = ValueCoercion
					.toMatrix(arg2, context.getWorkbook().getOptions());

			double[][] xVals = null;
			if ((curVals == null) || (curVals.length == 0)) {
				xVals = new double[v.length][];
				for (int i = 0; i < v.length; i++) {
					// Default x values are 1..n, one per row, so four known values give x =
					// {1},{2},{3},{4}.
					xVals[i] = new double[] { (i + 1) };
				}
			} else if (curVals.length != v.length) {
				// Each x row must hold one observation. When only the first row's length matches
				// the count of known values, the observations lie in columns, so the matrix is
				// transposed. Any other shape is a reference error.
				if (curVals[0].length == v.length) {
					xVals = PolynomialRegression.transposeNumbers(curVals);
				} else {
					return CellValue.Ref;
				}
			} else {
				// One x row per known value already, so four known values with x rows of two
				// columns give a 4x2 matrix used as is.
				xVals = curVals;
			}
			// fitTrend receives the flattened known values and one x row per value; its first row
			// is what a single cell gets, and rows 2 to 4 are trimmed below.
			Object[][] results = PolynomialRegression.fitTrend(v, xVals);

			// The full result array is returned when there is no cell, inside an array formula, or
			// when the fourth argument is TRUE. Otherwise only the first result row is returned.
			if ((cell == null) || (cell.isArrayFormula()) || (showAllRes)) {
				// statistics rows carry no value past the second column
				for (int i = 2; i < 5; i++) {
					// Rows 2 to 4 of the fit result must exist.
					Object[] row = results[i];
					// Entries from the third column on are overwritten in place, so a row {a, b,
					// c} becomes {a, b, "#N/A"}; the array returned is the one fitTrend built.
					for (int j = 2; j < row.length; j++) {
						row[j] = "#N/A";
					}
				}
				return results;
			} else {
				Object[] trends = results[0];
				Object[][] close_trends = new Object[trends.length][];
				for (int i = 0; i < trends.length; i++) {
					// The first row becomes a single column, so {a, b} becomes {{a}, {b}}.
					close_trends[i] = new Object[] { trends[i] };
				}
				return close_trends;
			}
		}
		// Reached when the first argument is neither null, a CellValue nor an Object[], such as a
		// single number.
		return null;
	}

	/**
	 * Evaluates its one argument and swaps rows and columns of array results, with separate
	 * PolynomialRegression helpers for number matrices and for mixed values.
	 */
	private Object transpose(FormulaNode fn, Cell cell) {
		Object arg1 = evaluate2((FormulaNode) fn.getArguments().get(0), cell);
		if ((arg1 instanceof Object[])) {
			// A double[][] passes the Object[] test, but its rows are not Object[], so the cast
			// below would fail. Number matrices must take this branch first.
			if ((arg1 instanceof double[][])) {
				return PolynomialRegression.transposeNumbers((double[][]) arg1);
			}
			return PolynomialRegression.transposeValues((Object[][]) arg1);
		}
		// Values that are not arrays are returned unchanged.
		return arg1;
	}

	/**
	 * Fits a straight line to the known values (first argument) against the x values (second). It
	 * then predicts at the new x values (third), or at the x values themselves when the third
	 * argument is absent. A CellValue argument is returned as the result.
	 */
	private Object forecastLinear(FormulaNode fn, Cell cell) {
		Object arg1 = evaluate2((FormulaNode) fn.getArguments().get(0), cell);
		if (arg1 == null) {
			return null;
		} else if (arg1 instanceof CellValue) {
			return arg1;
		} else if (ErrorUtil.isArray(arg1)) {
			// The array case is decided by ErrorUtil.isArray here, where linearTrend tests for
			// Object[]; the flattening below is the same row-major loop.
			double[][] curVals = ValueCoercion.toMatrix(arg1, context.getWorkbook().getOptions());
			double[] y = curVals[0];

			int curRow = curVals.length;
			int curCol = y.length;
			double[] v = new double[curRow * curCol];
			for (int i = 0; i < curRow; i++) {
				double[] cur = curVals[i];
				for (int j = 0; j < curCol; j++) {
					v[(i * curCol + j)] = cur[j];
				}
			}
			Object arg2 = fn.getArguments().size() > 1 ? evaluate2((FormulaNode) fn.getArguments().get(1), cell) : null;
			if ((arg2 != null)
					&& ((arg2 instanceof CellValue))) {
				return arg2;
			}
			// predictor stays null without a third argument, and that null selects prediction at
			// the x values themselves further down.
			double[][] predictor = null;
			if (fn.getArguments().size() > 2) {
				Object arg3 = evaluate2((FormulaNode) fn.getArguments().get(2), cell);
				if ((arg3 != null)
						&& ((arg3 instanceof CellValue))) {
					return arg3;
				}
				predictor = ValueCoercion
						.toMatrix(arg3, context.getWorkbook().getOptions());
			}
			// The intercept stays on unless the fourth argument is a Boolean.
			boolean intercept = true;
			if (fn.getArguments().size() > 3) {
				Object arg4 = evaluate2((FormulaNode) fn.getArguments().get(3), cell);
				if (arg4 != null && arg4 instanceof Boolean) {
					intercept = ((Boolean) arg4).booleanValue();
				}
			}
			curVals = ValueCoercion
					.toMatrix(arg2, context.getWorkbook().getOptions());

			// Default x values 1..n are also stored as a single row, so three known values give
			// curVals = {{1, 2, 3}} and the prediction loop sees a 1x3 matrix.
			double[] xVals = null;
			if ((curVals == null) || (curVals.length == 0)) {
				xVals = new double[v.length];
				for (int i = 0; i < v.length; i++) {
					xVals[i] = (i + 1);
				}
				curVals = new double[][] { xVals };
			} else {
				// A column holding one x per known value is turned into a single row, so
				// curVals[0] carries every x value.
				if ((curVals.length == v.length) && (curVals[0].length == 1)) {
					curVals = PolynomialRegression.transposeNumbers(curVals);
				}
				// The fit reads only the first row of x values, while the prediction loop below
				// walks every row of curVals.
				xVals = curVals[0];
				if ((xVals == null) || (xVals.length == 0)) {
					xVals = new double[v.length];
					for (int i = 0; i < v.length; i++) {
						xVals[i] = (i + 1);
					}
				}
			}
			// The number of x values must equal the number of known values. Otherwise a reference
			// error results.
			if (xVals.length != v.length) {
				return CellValue.Ref;
			}
			// The intercept flag is passed on unchanged; results[0] is used as the slope and
			// results[1] as the offset, so slope 2 and offset 1 turn x = 3 into 7.
			double[] results = PolynomialRegression.fitLine(v, xVals, intercept);
			Object[][] vals;
			if (predictor == null) {
				// Predictions keep the shape of the x matrix.
				vals = new Object[curVals.length][];
				for (int i = 0; i < curVals.length; i++) {
					if ((curVals != null) && (curVals.length != 0)) {
						vals[i] = new Object[curVals[i].length];
						for (int j = 0; j < curVals[i].length; j++) {
							// The fit is applied as results[0] * x + results[1].
							vals[i][j] = new Double(results[0]
									* curVals[i][j] + results[1]);
						}
					}
				}
			} else {
				// With new x values the output takes the predictor's shape instead, so a 2x2
				// predictor gives a 2x2 result.
				vals = new Object[predictor.length][];
				for (int i = 0; i < predictor.length; i++) {
					if ((predictor != null) && (predictor.length != 0)) {
						vals[i] = new Object[predictor[i].length];
						for (int j = 0; j < predictor[i].length; j++) {
							vals[i][j] = new Double(results[0] * predictor[i][j]
									+ results[1]);
						}
					}
				}
			}
			// Results are boxed Doubles in an Object[][] even for one value, so a single
			// prediction comes back as {{value}}.
			return vals;
		}
		// Reached when the first argument is neither null, a CellValue nor an array.
		return null;
	}

	/**
	 * Same argument handling as forecastLinear. The line is fitted to ln(y), and each prediction
	 * is exp(results[0] * x + results[1]).
	 */
	private Object forecastExponential(FormulaNode fn, Cell cell) {
		Object arg1 = evaluate2((FormulaNode) fn.getArguments().get(0), cell);
		if (arg1 == null) {
			return null;
		} else if (arg1 instanceof CellValue) {
			return arg1;
		} else if (ErrorUtil.isArray(arg1)) {
			// Argument handling from here to the length check mirrors forecastLinear step for
			// step.
			double[][] curVals = ValueCoercion.toMatrix(arg1, context.getWorkbook().getOptions());
			double[] y = curVals[0];

			int curRow = curVals.length;
			int curCol = y.length;
			double[] v = new double[curRow * curCol];
			for (int i = 0; i < curRow; i++) {
				double[] cur = curVals[i];
				for (int j = 0; j < curCol; j++) {
					v[(i * curCol + j)] = cur[j];
				}
			}
			Object arg2 = fn.getArguments().size() > 1 ? evaluate2((FormulaNode) fn.getArguments().get(1), cell) : null;
			if ((arg2 != null)
					&& ((arg2 instanceof CellValue))) {
				return arg2;
			}
			double[][] predictor = null;
			if (fn.getArguments().size() > 2) {
				Object arg3 = evaluate2((FormulaNode) fn.getArguments().get(2), cell);
				if ((arg3 != null)
						&& ((arg3 instanceof CellValue))) {
					return arg3;
				}
				predictor = ValueCoercion
						.toMatrix(arg3, context.getWorkbook().getOptions());
			}
			boolean intercept = true;
			if (fn.getArguments().size() > 3) {
				Object arg4 = evaluate2((FormulaNode) fn.getArguments().get(3), cell);
				if (arg4 != null && arg4 instanceof Boolean) {
					intercept = ((Boolean) arg4).booleanValue();
				}
			}
			curVals = ValueCoercion
					.toMatrix(arg2, context.getWorkbook().getOptions());

			double[] xVals = null;
			if ((curVals == null) || (curVals.length == 0)) {
				xVals = new double[v.length];
				for (int i = 0; i < v.length; i++) {
					xVals[i] = (i + 1);
				}
				curVals = new double[][] { xVals };
			} else {
				if ((curVals.length == v.length) && (curVals[0].length == 1)) {
					curVals = PolynomialRegression.transposeNumbers(curVals);
				}
				xVals = curVals[0];
				if ((xVals == null) || (xVals.length == 0)) {
					xVals = new double[v.length];
					for (int i = 0; i < v.length; i++) {
						xVals[i] = (i + 1);
					}
				}
			}
			// The length check comes before the logarithm loop, so mismatched lengths give a
			// reference error even when some known values are zero or below.
			if (xVals.length != v.length) {
				return CellValue.Ref;
			}
			// fit a line to the logarithms of the known values
			for (int i = 0; i < v.length; i++) {
				// A logarithm needs a positive value, so any known value of zero or below gives a
				// number error before fitting. From here on, v holds logarithms, not the known
				// values.
				if (v[i] <= 0.0D) {
					return CellValue.Number;
				}
				v[i] = Math.log(v[i]);
			}
			// v now holds ln(y), so results[0] and results[1] are the slope and offset of the line
			// in log space.
			double[] results = PolynomialRegression.fitLine(v, xVals, intercept);
			Object[][] vals;
			if (predictor == null) {
				vals = new Object[curVals.length][];
				for (int i = 0; i < curVals.length; i++) {
					if ((curVals != null) && (curVals.length != 0)) {
						vals[i] = new Object[curVals[i].length];
						for (int j = 0; j < curVals[i].length; j++) {
							// Exponentiating undoes the logarithm: slope ln 2 and offset 0 give
							// exp(3 ln 2) = 8 at x = 3.
							vals[i][j] = new Double(Math.exp(results[0]
									* curVals[i][j] + results[1]));
						}
					}
				}
			} else {
				vals = new Object[predictor.length][];
				for (int i = 0; i < predictor.length; i++) {
					if ((predictor != null) && (predictor.length != 0)) {
						vals[i] = new Object[predictor[i].length];
						for (int j = 0; j < predictor[i].length; j++) {
							vals[i][j] = new Double(Math.exp(results[0]
									* predictor[i][j] + results[1]));
						}
					}
				}
			}
			return vals;
		}
		return null;
	}

	/**
	 * Evaluates each argument into a number matrix and combines them. Any error found in an
	 * argument is returned at once.
	 */
	private Object combineArrays(FormulaNode fn, Cell cell) {
		// One matrix slot per argument, filled in order; PolynomialRegression.combine sees them
		// only after every argument converted without error.
		double[][][] values = new double[fn.getArguments().size()][][];
		for (int i = 0; i < fn.getArguments().size(); i++) {
			Object val = evaluate2((FormulaNode) fn.getArguments().get(i), cell);
			// A single argument is not combined. When it is an array, its Double entries are
			// summed over both levels, so {{1, 2}, {3, "a"}} gives 6. Values that are not arrays
			// are returned as they are.
			if (fn.getArguments().size() == 1) {
				if (ErrorUtil.isArray(val)) {
					Object[] row = ErrorUtil.toArray(val);
					double ret = 0.0D;
					for (int j = 0; j < row.length; j++) {
						// Each element of the outer array is passed through ErrorUtil.toArray and
						// its Double entries added; entries of other types add nothing.
						Object[] col = ErrorUtil.toArray(ArrayAccess.get(
								row, j));
						for (int k = 0; k < col.length; k++) {
							if ((ArrayAccess.get(col, k) instanceof Double)) {
								ret += ((Double) ArrayAccess.get(
										col, k)).doubleValue();
							}
						}
					}
					return new Double(ret);
				}
				return val;
			}
			if (ErrorUtil.isArray(val)) {
				Object[] oVals = ErrorUtil.toArray(val);
				// The first element decides the layout of the whole argument: an array there means
				// rows of cells, anything else means one flat row.
				Object first = ArrayAccess.get(oVals, 0);
				if (ErrorUtil.isArray(first)) {
					Object[] oVal = ErrorUtil.toArray(first);
					values[i] = new double[oVals.length][];
					for (int j = 0; j < oVals.length; j++) {
						values[i][j] = new double[oVal.length];
						oVal = ErrorUtil.toArray(ArrayAccess.get(
								oVals, j));
						for (int k = 0; k < oVal.length; k++) {
							Object o = ArrayAccess.get(oVal, k);
							// Empty cells count as 0, while an error cell ends the whole call and
							// becomes its result.
							if (o == null) {
								values[i][j][k] = 0.0D;
							} else if ((o instanceof CellValue)) {
								return o;
							} else {
								// The codes match the casts below. Booleans count as 1 or 0. Nulls
								// and types not listed count as 0.
								switch (TypeCodes.codeOf(o.getClass())) {
								case 3:
									if (((Boolean) o).booleanValue()) {
										values[i][j][k] = 1.0D;
									} else {
										values[i][j][k] = 0.0D;
									}
									break;
								case 14:
									values[i][j][k] = ((Double) o)
											.doubleValue();
									break;
								case 16:
									// A NumberValue is converted with the workbook options, the
									// same conversion logicalNot uses.
									values[i][j][k] = CellAddress
											.toDouble((NumberValue) o, context
													.getWorkbook().getOptions());

									break;
								default:
									values[i][j][k] = 0.0D;
								}
							}
						}
					}
				} else {
					// A flat array becomes a single row.
					values[i] = new double[1][];
					values[i][0] = ErrorUtil.toDoubles(oVals);
				}
			} else if ((val instanceof CellValue)) {
				return val;
			} else
				if (!(val instanceof Double)) {
					return CellValue.Value;
				}
				else {
					// A single number becomes a 1x1 matrix. Any other non-array, non-error value
					// is a value error.
					values[i] = new double[1][];
					values[i][0] = new double[] { ((Double) val)
							.doubleValue() };
				}
		}
		// all arguments must have the same number of rows
		int len = -1;
		// The row count of the first argument sets the rule for the rest.
		for (int i = 0; i < values.length; i++) {
			double[][] cur = values[i];
			if (i == 0) {
				len = cur.length;
			} else if (len != cur.length) {
				return CellValue.Value;
			}
		}
		// Reached only when every argument converted and all row counts match; e.g. 3x1 and 3x2
		// matrices pass, while 3x1 and 2x1 give a value error.
		return PolynomialRegression
				.combine(values);
	}

	/**
	 * Evaluates the first two arguments as number vectors and converts the matrix that
	 * CorrelationOps.correlate returns into an object matrix.
	 */
	private Object correlation(FormulaNode fn, Cell cell) {
		double[] x = evalVector(
				(FormulaNode) fn.getArguments().get(0), cell);
		// A null vector ends the evaluation with null.
		if (x == null) {
			return null;
		}
		double[] y = evalVector(
				(FormulaNode) fn.getArguments().get(1), cell);
		if (y == null) {
			return null;
		}
		boolean[] remove = { false };
		double[][] v = CorrelationOps.correlate(x, y, remove);
		Object ret = ValueCoercion.toObjectMatrix(v);
		if (remove[0]) {
		}
		return ret;
	}

	/**
	 * Multiplies every value and takes the n-th root. For example, 2 and 8 give 16, and 16^(1/2) =
	 * 4. A scalar zero, or an empty scalar counted as zero, returns 0 at once. A negative scalar
	 * is a number error, and no values at all is also a number error.
	 */
	private Object geometricMean(FormulaNode fn, Cell cell) {
		// ret carries the running product and items the count of values used for the root at the
		// end.
		double ret = 1.0D;
		int items = 0;
		for (int i = 0; i < fn.getArguments().size(); i++) {
			Object val = evaluate2((FormulaNode) fn.getArguments().get(i), cell);
			if ((val instanceof Object[])) {
				// Each array argument collects its numbers into its own list, and a CellValue
				// returned by collectNumbers stops the whole call.
				ArrayList values = new ArrayList();
				Object o = ValueCoercion.collectNumbers(values, val, cell,
						false, false, false, false, context.getWorkbook().getOptions(), false);

				if ((o instanceof CellValue)) {
					return o;
				}
				// Array values go straight into the product, so {2, 8} makes ret 16 and adds 2 to
				// items.
				for (int j = 0; j < values.size(); j++) {
					double d = ((Double) values.get(j)).doubleValue();

					ret *= d;
				}
				items += values.size();
			} else {
				Object val2;
				if (val == null) {
					val2 = Double.valueOf(0.0D);
				}
				else {
					val2 = ValueCoercion.toNumber(context, val, false);
				}
				if ((val2 instanceof CellValue)) {
					return val2;
				}
				double d = ((Double) val2).doubleValue();
				if (d == 0.0D) {
					return Double.valueOf(0.0D);
				}
				if (d < 0.0D) {
					return CellValue.Number;
				}
				ret *= d;
				items++;
			}
		}
		if (items == 0) {
			return CellValue.Number;
		}
		// The n-th root of the product: ret 16 with items 2 gives 4. A product past the double
		// range becomes infinity before the root is taken.
		ret = Math.pow(ret, 1.0D / items);
		return Double.valueOf(ret);
	}

	/**
	 * Evaluates x and two vectors paired by position, then hands them to CorrelationOps.rank.
	 */
	private Object percentRank(FormulaNode fn, Cell cell) {
		Object x = evaluate2((FormulaNode) fn.getArguments().get(0), cell);

		// After this step x2 must be null, a CellValue or a Double, since the cast at the end
		// assumes a Double once the first two are ruled out.
		Object x2 = ValueCoercion.toOptionalNumber(x, context.getWorkbook().getOptions());
		if (x2 == null) {
			// A missing x is treated as 0.
			x2 = Double.valueOf(0.0D);
		} else if ((x2 instanceof CellValue)) {
			return x2;
		}
		double[] keys = evalVector(
				(FormulaNode) fn.getArguments().get(1), cell);
		if (keys == null) {
			return null;
		}
		double[] values = evalVector(
				(FormulaNode) fn.getArguments().get(2), cell);
		if (values == null) {
			return null;
		}
		// The two vectors are paired by position, so their lengths must match. Otherwise the
		// result is #N/A.
		if (keys.length != values.length) {
			return CellValue.NA;
		}
		return CorrelationOps.rank(((Double) x2).doubleValue(), keys,
				values);
	}

	/**
	 * Sample standard deviation of the Double values, whether scalar or one array level deep. Text
	 * and Booleans inside arrays are skipped.
	 */
	private Object stdevSample(FormulaNode fn, Cell cell) {
		double sumX_2 = 0.0D;
		double sumX = 0.0D;
		double sumX2 = 0.0D;
		int n = 0;
		// Each counted Double feeds running sums of x and x squared, so one pass over the
		// arguments is enough.
		for (int i = 0; i < fn.getArguments().size(); i++) {
			Object val = evaluate2((FormulaNode) fn.getArguments().get(i), cell);
			if ((val instanceof CellValue)) {
				return val;
			}
			if ((val instanceof Double)) {
				double dX = ((Double) val).doubleValue();
				sumX += dX;
				sumX2 += dX * dX;
				n++;
			} else if (ErrorUtil.isArray(val)) {
				// Only elements that are themselves arrays are read, so values come from a
				// rows-of-cells layout and direct Double entries of the outer array are skipped.
				Object[] vals = (Object[]) val;
				for (int j = 0; j < vals.length; j++) {
					Object obj = vals[j];
					if (ErrorUtil.isArray(obj)) {
						Object[] inner = (Object[]) obj;
						for (int k = 0; k < inner.length; k++) {
							obj = inner[k];
							if ((obj instanceof Double)) {
								double dX = ((Double) obj)
										.doubleValue();
								sumX += dX;
								sumX2 += dX * dX;
								n++;
							}
						}
					}
				}
			}
		}
		// The divisor n * (n - 1) is zero below two values.
		if (n < 2) {
			return CellValue.Div;
		}
		// For 1, 2, 3: n = 3, sumX = 6, sumX2 = 14, so (3*14 - 36) / (3*2) = 1, and the root is 1.
		sumX_2 = (n * sumX2 - sumX * sumX) / (n * (n - 1));
		sumX_2 = Math.sqrt(sumX_2);
		return Double.valueOf(sumX_2);
	}

	/**
	 * Population standard deviation over the same inputs as stdevSample: scalar Doubles and
	 * Doubles in nested arrays, with the first error argument returned.
	 */
	private Object stdevPopulation(FormulaNode fn, Cell cell) {
		double sumX_2 = 0.0D;
		double sumX = 0.0D;
		double sumX2 = 0.0D;
		int n = 0;
		for (int i = 0; i < fn.getArguments().size(); i++) {
			Object val = evaluate2((FormulaNode) fn.getArguments().get(i), cell);
			if ((val instanceof CellValue)) {
				return val;
			}
			if ((val instanceof Double)) {
				double dX = ((Double) val).doubleValue();

				sumX += dX;
				sumX2 += dX * dX;
				n++;
			}
			if (ErrorUtil.isArray(val)) {
				Object[] vals = (Object[]) val;
				for (int j = 0; j < vals.length; j++) {
					Object obj = vals[j];
					if (ErrorUtil.isArray(obj)) {
						Object[] inner = (Object[]) obj;
						for (int k = 0; k < inner.length; k++) {
							obj = inner[k];
							if ((obj instanceof Double)) {
								double dX = ((Double) obj)
										.doubleValue();
								sumX += dX;
								sumX2 += dX * dX;
								n++;
							}
						}
					}
				}
			}
		}
		// One value is enough here and gives 0; for 5 alone, (1*25 - 25) / 1 = 0.
		if (n < 1) {
			return CellValue.Div;
		}
		// Population form divides by n*n. For 1, 2, 3: (42 - 36) / 9 = 0.667, and the root is
		// about 0.816.
		sumX_2 = (n * sumX2 - sumX * sumX) / (n * n);
		sumX_2 = Math.sqrt(sumX_2);
		return Double.valueOf(sumX_2);
	}

	/**
	 * Adds the arguments as numbers, returning the first error met either before or after
	 * conversion.
	 */
	private Object sum(FormulaNode fn, Cell cell) {
		double ret = 0.0D;
		for (int i = 0; i < fn.getArguments().size(); i++) {
			FormulaNode node = (FormulaNode) fn.getArguments().get(i);
			Object v = evaluate2(node, cell);
			// Null arguments add nothing.
			if (v != null) {
				if ((v instanceof CellValue)) {
					return v;
				}
				// cOnly stays true unless the node has type 2 or its first token is one of the
				// listed codes. It is passed on as the flag to toNumber.
				boolean cOnly = true;
				// A node without tokens keeps cOnly true.
				if (node.getTokens() != null) {
					switch (node.getType()) {
					case 2:
						cOnly = false;
						break;
					default:
						switch (node.getTokens()[0]) {
						case 23:
						case 29:
						case 33:
						case 34:
						case 11:
							cOnly = false;
							break;
						default:
						}
					}
				}
				// The converted value is a Double unless it is a CellValue, which the cast below
				// depends on.
				v = ValueCoercion.toNumber(
						context, v, cOnly);
				if ((v instanceof CellValue)) {
					return v;
				}
				ret += ((Double) v).doubleValue();
			}
		}
		// No arguments, or only null ones, give 0.
		return Double.valueOf(ret);
	}

	/**
	 * Handles the three function ids that take one criterion: argument 0 is the criteria range,
	 * argument 1 the criterion, and an optional argument 2 the range to aggregate.
	 */
	private Object conditionalAggregate(FormulaNode fn, Cell cell) {
		// This local shadows the field. Ids 53, 54 and 55 map to 0, 2 and 1, the same constants
		// the final switch passes.
		int mode = 0;
		switch (functionTable.getId(fn.getName())) {
		case 53:
			mode = 0;
			break;
		case 54:
			mode = 2;
			break;
		case 55:
			mode = 1;
		}
		// The cell is dereferenced here, so it must not be null.
		boolean isArrayCell = cell.isArrayFormula();
		Object sumRange = evaluate2(
				(FormulaNode) fn.getArguments().get(0), cell);
		if ((sumRange instanceof CellValue)) {
			return sumRange;
		}
		Object averages = sumRange;
		// With a third argument, that range is aggregated. Otherwise the criteria range itself is.
		if (fn.getArguments().size() == 3) {
			averages = evaluate2(
					(FormulaNode) fn.getArguments().get(2), cell);
			if ((averages instanceof CellValue)) {
				return averages;
			}
		}
		Object[] ranges = new Object[1];
		ranges[0] = sumRange;

		String[] operators = new String[1];
		Object[] criteria = new Object[1];
		Object val = evaluate2(
				(FormulaNode) fn.getArguments().get(1), cell);
		// An empty criterion gives 0 without aggregating.
		if (val == null)
			return new Double(0.0D);
		if ((val instanceof CellValue)) {
			ErrorCodes.handle((CellValue) val);
		} else
			if ((isArrayCell) && (ErrorUtil.isArray(val))) {
				// In an array formula, each criterion in the array is parsed on its own, and all
				// are handed to aggregateMulti. Null elements leave their row unset.
				Object[] oArray = (Object[]) val;
				String[][] operators2 = new String[oArray.length][];
				Object[][] criteria2 = new Object[oArray.length][];
				for (int i = 0; i < operators2.length; i++) {
					Object o = ArrayAccess.get(oArray, i);
					if (o == null) {
						continue;
					}
					if (ErrorUtil.isArray(o)) {
						Object[] oArray2 = (Object[]) o;
						operators2[i] = new String[oArray2.length];
						criteria2[i] = new Object[oArray2.length];
						for (int j = 0; j < oArray2.length; j++) {
							o = ValueCoercion.toText(ArrayAccess
									.get(oArray2, j));
							if ((o instanceof CellValue)) {
								return o;
							}
							String s = (String) o;
							// parseCriterion returns the operator in slot 0 and the comparison
							// value in slot 1, as the casts below read them.
							Object[] results = ComparisonUtil.parseCriterion(s);
							operators2[i][j] = ((String) results[0]);
							criteria2[i][j] = results[1];
						}
					} else {
						operators2[i] = new String[1];
						criteria2[i] = new Object[1];
						o = ValueCoercion.toText(o);
						if ((o instanceof CellValue)) {
							return o;
						}
						String s = (String) o;
						Object[] results = ComparisonUtil.parseCriterion(s);
						operators2[i][0] = ((String) results[0]);
						criteria2[i][0] = results[1];
					}
				}
				// Only this path uses the local mode, so the id mapping at the top matters only
				// for array criteria in an array formula.
				return ConditionalAggregator.aggregateMulti(this, context.getDataProvider(), cell, averages, ranges,
						operators2, criteria2, mode);
			}
			else if ((val != null) && ((val instanceof Double))) {
				// A numeric criterion is an equality test.
				operators[0] = "=";
				criteria[0] = val;
			} else {
				// Text criteria are parsed into an operator and a value, so a criterion such as
				// ">5" keeps its operator apart from its value.
				val = ValueCoercion.toText(val);
				if ((val instanceof CellValue)) {
					return val;
				}
				String s = (String) val;
				Object[] results = ComparisonUtil.parseCriterion(s);
				operators[0] = ((String) results[0]);
				criteria[0] = results[1];
			}
		// The id is looked up again; an id other than 53, 54 or 55 falls through to null.
		switch (functionTable.getId(fn.getName())) {
		case 53:
			return ConditionalAggregator.aggregate(fn, this, context.getDataProvider(), cell,
					averages, ranges, operators, criteria, 0);
		case 55:
			return ConditionalAggregator.aggregate(fn, this, context.getDataProvider(), cell,
					averages, ranges, operators, criteria, 1);
		case 54:
			return ConditionalAggregator.aggregate(fn, this, context.getDataProvider(), cell,
					averages, ranges, operators, criteria, 2);
		}
		return null;
	}

	/**
	 * The first argument is the range to sum; each following pair adds one range and one parsed
	 * criterion, all passed with mode 0.
	 */
	private Object sumIfs(FormulaNode fn, Cell cell) {
		Object sumRange = evaluate2((FormulaNode) fn.getArguments().get(0), cell);
		if ((sumRange instanceof CellValue)) {
			return sumRange;
		}
		// Arguments after the first come in range/criterion pairs. Integer division drops an
		// unpaired tail, so four arguments give (4 - 1) / 2 = 1 pair.
		int items = (fn.getArguments().size() - 1) / 2;
		Object[] ranges = new Object[items];
		String[] operators = new String[items];
		Object[] criteria = new Object[items];
		for (int i = 0; i < items; i++) {
			ranges[i] = evaluate2(
					(FormulaNode) fn.getArguments().get(i * 2 + 1), cell);
			Object v = evaluate2(
					(FormulaNode) fn.getArguments().get(i * 2 + 2), cell);

			// Every criterion, numeric ones too, goes through toText before parsing, unlike the
			// single-criterion path, which keeps a Double as an equality test.
			v = ValueCoercion.toText(v);
			if ((v instanceof CellValue)) {
				return v;
			}
			String s = (String) v;
			Object[] results = ComparisonUtil.parseCriterion(s);
			operators[i] = ((String) results[0]);
			criteria[i] = results[1];
		}
		return ConditionalAggregator.aggregate(fn, this, context.getDataProvider(), cell,
				sumRange, ranges, operators, criteria, 0);
	}

	/**
	 * Pairs start at argument 0 because there is no separate range to aggregate; mode 2 matches id
	 * 54 in conditionalAggregate.
	 */
	private Object countIfs(FormulaNode fn, Cell cell) {
		// Every argument belongs to a pair, so four arguments give two pairs. The first range is
		// also the one passed as the range to aggregate.
		int items = fn.getArguments().size() / 2;
		Object[] ranges = new Object[items];
		String[] operators = new String[items];
		Object[] criteria = new Object[items];
		for (int i = 0; i < items; i++) {
			ranges[i] = evaluate2((FormulaNode) fn.getArguments().get(i * 2), cell);
			Object v = evaluate2(
					(FormulaNode) fn.getArguments().get(i * 2 + 1), cell);

			v = ValueCoercion.toText(v);
			if ((v instanceof CellValue)) {
				return v;
			}
			String s = (String) v;
			Object[] results = ComparisonUtil.parseCriterion(s);
			operators[i] = ((String) results[0]);
			criteria[i] = results[1];
		}
		// The first range doubles as the aggregated range.
		return ConditionalAggregator.aggregate(fn, this, context.getDataProvider(), cell, ranges[0],
				ranges, operators, criteria, 2);
	}

	/**
	 * Same layout as sumIfs, with the first argument as the range to average and mode 1, matching
	 * id 55 in conditionalAggregate.
	 */
	private Object averageIfs(FormulaNode fn, Cell cell) {
		Object averages = evaluate2(
				(FormulaNode) fn.getArguments().get(0), cell);
		if ((averages instanceof CellValue)) {
			return averages;
		}
		// (n - 1) / 2 pairs, so five arguments give two pairs, at indexes 1 and 2 and at 3 and 4.
		int items = (fn.getArguments().size() - 1) / 2;
		Object[] ranges = new Object[items];
		String[] operators = new String[items];
		Object[] criteria = new Object[items];
		for (int i = 0; i < items; i++) {
			ranges[i] = evaluate2(
					(FormulaNode) fn.getArguments().get(i * 2 + 1), cell);
			Object v = evaluate2(
					(FormulaNode) fn.getArguments().get(i * 2 + 2), cell);

			v = ValueCoercion.toText(v);
			if ((v instanceof CellValue)) {
				return v;
			}
			String s = (String) v;
			Object[] results = ComparisonUtil.parseCriterion(s);
			operators[i] = ((String) results[0]);
			criteria[i] = results[1];
		}
		return ConditionalAggregator.aggregate(fn, this, context.getDataProvider(), cell,
				averages, ranges, operators, criteria, 1);
	}

	/**
	 * Exactly one argument is required, else a FormulaException names the sheet and the cell
	 * reference. An empty value gives TRUE. A number gives TRUE only when it is zero. Errors are
	 * passed through, and other types are a value error.
	 */
	private Object logicalNot(FormulaNode fn, Cell cell) {
		// Building the message reads the cell's sheet and reference, so this path needs a non-null
		// cell.
		if ((fn.getArguments() == null) || (fn.getArguments().size() != 1)) {
			throw new FormulaException(5, "Invalid formula in "
					+ cell.getRow().getSheet().getName() + ":" + cell.getReference());
		}
		Object val = evaluate2((FormulaNode) fn.getArguments().get(0), cell);
		if (val == null) {
			return Boolean.valueOf(true);
		}
		if ((val instanceof CellValue)) {
			return val;
		}
		// Same type codes as combineArrays: code 3 is read as a Boolean, 14 as a Double and 16 as
		// a NumberValue; code 18 and any other code give a value error.
		switch (TypeCodes.codeOf(val.getClass())) {
		case 3:
			return Boolean.valueOf(!((Boolean) val).booleanValue());
		case 14:
			double d = ((Double) val).doubleValue();
			if (d == 0.0D) {
				return Boolean.valueOf(true);
			}
			return Boolean.valueOf(false);
		case 16:
			// A NumberValue is converted with the workbook options before the zero test, so a zero
			// held in that form also gives TRUE.
			d = CellAddress
					.toDouble((NumberValue) val, context.getWorkbook().getOptions());

			if (d == 0.0D) {
				return Boolean.valueOf(true);
			}
			return Boolean.valueOf(false);
		case 18:
			return CellValue.Value;
		}
		return CellValue.Value;
	}

	/**
	 * The arguments are evaluated in order, and the first that fails to convert is returned, so
	 * later ones are never evaluated. x must lie in [0, 1], and a negative beta is a number error.
	 */
	private Object betaDistribution(FormulaNode fn, Cell cell) {
		Object x = evaluate2((FormulaNode) fn.getArguments().get(0), cell);

		// Any result of the conversion that is not a Double is returned unchanged, before alpha is
		// evaluated.
		x = ValueCoercion.toRequiredNumber(x, context.getWorkbook().getOptions());

		double dX;
		if ((x instanceof Double)) {
			dX = ((Double) x).doubleValue();
			if ((dX < 0.0D) || (dX > 1.0D)) {
				return CellValue.Number;
			}
		} else {
			return x;
		}
		// alpha gets no range check; only x and beta are bounded before BetaMath.betaDist.
		Object alpha = evaluate2((FormulaNode) fn.getArguments().get(1), cell);

		alpha = ValueCoercion.toRequiredNumber(alpha, context.getWorkbook().getOptions());

		if ((alpha instanceof Double)) {
			double dAlpha = ((Double) alpha).doubleValue();
			Object beta = evaluate2((FormulaNode) fn.getArguments().get(2), cell);

			beta = ValueCoercion.toRequiredNumber(beta, context.getWorkbook().getOptions());

			double dBeta;
			if ((beta instanceof Double)) {
				dBeta = ((Double) beta).doubleValue();
				// Only values below zero are rejected, so a beta of 0 still reaches betaDist.
				if (dBeta < 0.0D) {
					return CellValue.Number;
				}
				// betaDist receives x, alpha and beta in that order; x = 0.5 passes the [0, 1]
				// check, while 1.2 would already have returned a number error before alpha was
				// evaluated.
				return BetaMath.betaDist(dX, dAlpha, dBeta);
			}
			return beta;
		}
		return alpha;
	}

}
