/*
 * Evaluates spreadsheet statistical, regression, aggregation and criteria functions for one
 * formula node at a time. Each private method calls the class's evaluate method on its arguments
 * in order and converts the results with ValueConverter, using the locale from context. It then
 * passes the numbers to PolynomialRegression, CorrelationOps, BetaMath or CriteriaFunctions. A
 * CellValue error from an argument is usually returned as the result, so the first error reached
 * in argument order wins. Results are a Double, a Boolean, a CellValue, or an Object[][] of rows,
 * and context must be set before any method runs.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;

class EvalContext {
	int rowIndex;
	private ArrayList pendingArgs;
	/**
	 * Supplies the options whose locale drives every number and matrix conversion, and the
	 * workbook that ranges and criteria are resolved against. It is dereferenced in every function
	 * method, so it must be non-null before evaluation starts.
	 */
	WorkbookContext context;

	private boolean evaluating = false;
	
	/**
	 * Takes the y values (argument 0), optional x values (argument 1) and a flag (argument 3), and
	 * returns the regression coefficients, with statistics rows only when that flag is true or the
	 * result fills an array. A null or non-array y gives null, and an error value is passed
	 * through unchanged.
	 */
	private Object linearTrend(FormulaNode fn, Cell callingCell) {
		Object yArg = evaluate((FormulaNode) fn.getArguments().get(0), callingCell);

		if (yArg == null)
			return null;

		// An error in y becomes the result before x or the flag is evaluated, so errors in later
		// arguments are never seen.
		if (yArg instanceof CellValue)
			return yArg;

		double[][] ysArrray;

		if (yArg instanceof Object[]) {
			// The flattening below reads ysArrray[0], so the converted matrix is expected to have
			// at least one row.
			ysArrray = ValueConverter.toDoubleMatrix(yArg, context.getOptions().getLocale());
		} else {
			return null;
		}
		// Flattens y row by row, taking the width from row 0, so every row is expected to be at
		// least as wide as the first. A 2x3 range gives six values in reading order.
		double[] __ys = ysArrray[0];
		int yRows = ysArrray.length;
		int yCols = __ys.length;
		double[] ys = new double[yRows * yCols];
		for (int i = 0; i < yRows; i++) {
			double[] y = ysArrray[i];
			for (int j = 0; j < yCols; j++) {
				ys[i * yCols + j] = y[j];
			}
		}

		// x is optional. Null means it is defaulted further down, and an error stops the call.
		Object xArg = fn.getArguments().size() > 1 ? evaluate((FormulaNode) fn.getArguments().get(1), callingCell) : null;

		if (xArg != null && xArg instanceof CellValue)
			return xArg;

		boolean isConstant = false;
		// Only argument 3 is read as the flag, and argument 2 is not evaluated by this method. A
		// missing or non-Boolean flag leaves isConstant false.
		if (fn.getArguments().size() > 3) {
			Object constArg = evaluate((FormulaNode) fn.getArguments().get(3), callingCell);
			if (constArg != null && constArg instanceof Boolean) {
				isConstant = (Boolean) constArg;
			}
		}

		// With no x values, x defaults to 1..n, one column per y value. Five y values give x rows
		// {1},{2},{3},{4},{5}.
		double[][] xsArray = ValueConverter.toDoubleMatrix(xArg, context.getOptions().getLocale());

		if (xsArray == null || xsArray.length == 0) {
			xsArray = new double[ys.length][];
			for (int i = 0; i < ys.length; i++) {
				xsArray[i] = new double[1];
				xsArray[i][0] = i + 1;
			}
		} else if (xsArray.length == 1 && xsArray[0].length == ys.length) {
			xsArray = PolynomialRegression.transpose(xsArray);
		} else if (xsArray.length != ys.length) {
			// Any other x shape must already have one row per y value. For example, a 4-row x
			// against 5 y values lands here.
			return CellValue.Ref;
		}
		// Row 0 of the result holds the coefficients, and the padding loop below indexes rows 2 to
		// 4, so linest's result is expected to have at least five rows.
		Object[][] result = PolynomialRegression.linest(ys, xsArray);
		
		// A plain (non-array) formula without the flag gets only the coefficient row, returned as
		// a column.
		if (callingCell != null && !callingCell.isArrayFormula() && !isConstant) {
			// Only the first row is returned, laid out as a column
			Object[][] ret = new Object[result[0].length][];
			// Each coefficient becomes a one-element row, so two coefficients give a 2x1 result.
			for (int i = 0; i < ret.length; i ++) {
				ret[i] = new Object[] { result[0][i] };
			}
			return ret;
		}
		// Pad the statistics rows with #N/A beyond the second column
		for (int i = 2; i < 5; i++) {
			Object[] row = result[i];
			for (int c = 2; c < row.length; c++)
				row[c] = "#N/A";
		}
		return result;
	}
	/**
	 * An array argument is transposed. A double matrix goes through the numeric routine and any
	 * other array through the value routine. A scalar or null is returned as it is.
	 */
	private Object transpose(FormulaNode fn, Cell callingCell) {
		
		// A double[][] is also an Object[] in Java, because its elements are double[] objects.
		// That is why the numeric case is tested inside the Object[] check.
		Object x = evaluate((FormulaNode) fn.getArguments().get(0), callingCell);
		
		if (x instanceof Object[]) {
			if (x instanceof double[][]) {
				return PolynomialRegression.transpose((double[][]) x);
			} else {
				return PolynomialRegression.transposeValues((Object[][]) x);
			}
		}
		
		return x;
	}
	
	/**
	 * Fits a line through y (argument 0) against x (argument 1) and evaluates it at the new x
	 * values (argument 2), or at the known x values when argument 2 is absent. Argument 3 controls
	 * the intercept and is true by default.
	 */
	private Object linearFit(FormulaNode fn, Cell callingCell) {
		Object yArg = evaluate((FormulaNode) fn.getArguments().get(0), callingCell);
		double[][] ysArrray;
		if (yArg == null) {
			return null;
		} else if (yArg instanceof CellValue) {
			return yArg;
		} else if (ArrayCheck.isArray(yArg)) {			
			ysArrray = ValueConverter.toDoubleMatrix(yArg, context.getOptions().getLocale());
		} else
			return null;		
		// y is flattened row by row, taking the width from row 0, the same way as in linearTrend.
		double[] __ys = ysArrray[0];
		int yRows = ysArrray.length;
		int yCols = __ys.length;
		double[] ys = new double[yRows * yCols];
		for (int i = 0; i < yRows; i++) {
			double[] y = ysArrray[i];
			for (int j = 0; j < yCols; j++) {
				ys[i * yCols + j] = y[j];
			}
		}
		
		// Errors are checked in argument order: y, then x, then the target x values. Argument 3 is
		// never checked for errors.
		Object xArg = fn.getArguments().size() > 1 ? evaluate((FormulaNode) fn.getArguments().get(1), callingCell) : null;

		if (xArg != null && xArg instanceof CellValue)
			return xArg;

		// Stays null when argument 2 is absent or does not convert. In that case the fit is
		// evaluated at the known x values.
		double[][] tOrKnownXs = null;
		if (fn.getArguments().size() > 2) {
			Object tOrKnownXArg = evaluate((FormulaNode) fn.getArguments().get(2), callingCell);
			if (tOrKnownXArg != null && tOrKnownXArg instanceof CellValue)
				return tOrKnownXArg;
			tOrKnownXs = ValueConverter.toDoubleMatrix(tOrKnownXArg, context.getOptions().getLocale());
		}

		// The flag defaults to true here, while linearTrend defaults it to false.
		boolean isConstant = true;
		if (fn.getArguments().size() > 3) {
			Object constArg = evaluate((FormulaNode) fn.getArguments().get(3), callingCell);
			if (constArg != null && constArg instanceof Boolean) {
				isConstant = (Boolean) constArg;
			}
		}

		double[] xs;
		double[][] xsArray = ValueConverter.toDoubleMatrix(xArg, context.getOptions().getLocale());

		// For four y values with no x, x becomes {1,2,3,4}.
		if (xsArray == null || xsArray.length == 0) {
			xs = new double[ys.length];
			for (int i = 0; i < ys.length; i++)
				xs[i] = i + 1;
		} else {
			// A column of x values as tall as y is transposed, so row 0 then holds every x value.
			if (xsArray.length == ys.length && xsArray[0].length == 1)
				xsArray = PolynomialRegression.transpose(xsArray);
			// Only row 0 of x is used. If it is missing or empty, x falls back to 1..n.
			xs = xsArray[0] == null || xsArray[0].length == 0 ? 
			null : xsArray[0];
			if (xs == null || xs.length == 0) {
				xs = new double[ys.length];
				for (int i = 0; i < ys.length; i++)
					xs[i] = i + 1;
			}

		}

		// x and y counts must match, otherwise the result is #REF!.
		if (xs.length != ys.length) {
			return CellValue.Ref;
		}
		// The code below uses fittedValues[0] as the slope and fittedValues[1] as the intercept.
		// For y=2x+1 a point at x=3 gives 7.
		double[] fittedValues = PolynomialRegression.fitLine(ys, xs, isConstant);
		
		// When x was defaulted, xsArray is null or empty here, so the defaulted x values are used.
		if (tOrKnownXs == null) {
			// Reusing xsArray gives results in the shape x had after any transpose. A column of
			// three x values therefore gives a 1x3 result, and defaulted x gives one row of n
			// results.
			tOrKnownXs = xsArray != null && xsArray.length > 0 ? xsArray : new double[][] { xs };
		}
		// Each row of targets yields a result row of the same length, so a 2x2 target block gives
		// a 2x2 result.
		Object[][] ret = new Object[tOrKnownXs.length][];
		for (int i = 0; i < tOrKnownXs.length; i ++) {
			if (tOrKnownXs == null || tOrKnownXs.length == 0) {
				ret[i] = null;
			} else {
				ret[i] = new Object[tOrKnownXs[i].length];
				for (int j = 0; j < tOrKnownXs[i].length; j++) {
					ret[i][j] = fittedValues[0] * tOrKnownXs[i][j] + fittedValues[1];
				}
			}
		}
		return ret;
	}
	
	/**
	 * Works like linearFit but fits ln(y), so the result follows y = exp(m*x + b). A y value of
	 * zero or less becomes NaN or negative infinity after the log.
	 */
	private Object exponentialFit(FormulaNode fn, Cell callingCell) {
		Object yArg = evaluate((FormulaNode) fn.getArguments().get(0), callingCell);
		double[][] ysArrray;
		if (yArg == null) {
			return null;
		} else if (yArg instanceof CellValue) {
			return yArg;
		} else if (ArrayCheck.isArray(yArg)) {			
			ysArrray = ValueConverter.toDoubleMatrix(yArg, context.getOptions().getLocale());
		} else
			return null;		
		// y is checked and flattened exactly as in linearFit, and its values are replaced by their
		// logs only after the x length check passes.
		double[] __ys = ysArrray[0];
		int yRows = ysArrray.length;
		int yCols = __ys.length;
		double[] ys = new double[yRows * yCols];
		for (int i = 0; i < yRows; i++) {
			double[] y = ysArrray[i];
			for (int j = 0; j < yCols; j++) {
				ys[i * yCols + j] = y[j];
			}
		}
		
		Object xArg = fn.getArguments().size() > 1 ? evaluate((FormulaNode) fn.getArguments().get(1), callingCell) : null;

		if (xArg != null && xArg instanceof CellValue)
			return xArg;

		double[][] tOrKnownXs = null;
		if (fn.getArguments().size() > 2) {
			Object tOrKnownXArg = evaluate((FormulaNode) fn.getArguments().get(2), callingCell);
			if (tOrKnownXArg != null && tOrKnownXArg instanceof CellValue)
				return tOrKnownXArg;
			tOrKnownXs = ValueConverter.toDoubleMatrix(tOrKnownXArg, context.getOptions().getLocale());
		}

		// As in linearFit, the flag defaults to true when argument 3 is absent or not a Boolean.
		boolean isConstant = true;
		if (fn.getArguments().size() > 3) {
			Object constArg = evaluate((FormulaNode) fn.getArguments().get(3), callingCell);
			if (constArg != null && constArg instanceof Boolean) {
				isConstant = (Boolean) constArg;
			}
		}

		double[] xs;
		double[][] xsArray = ValueConverter.toDoubleMatrix(xArg, context.getOptions().getLocale());

		// Defaulting x to 1..n and transposing a column of x follow the same rules as linearFit.
		if (xsArray == null || xsArray.length == 0) {
			xs = new double[ys.length];
			for (int i = 0; i < ys.length; i++)
				xs[i] = i + 1;
		} else {
			if (xsArray.length == ys.length && xsArray[0].length == 1)
				xsArray = PolynomialRegression.transpose(xsArray);
			xs = xsArray[0] == null || xsArray[0].length == 0 ? 
			null : xsArray[0];
			if (xs == null || xs.length == 0) {
				xs = new double[ys.length];
				for (int i = 0; i < ys.length; i++)
					xs[i] = i + 1;
			}

		}

		// The length check runs before the log transform, so a mismatch returns CellValue.Ref and
		// leaves ys unchanged.
		if (xs.length != ys.length) {
			return CellValue.Ref;
		}
		// Fit a line to ln(y), then map the predictions back with exp
		for (int i = 0; i < ys.length; i++) 
			ys[i] = Math.log(ys[i]);
		double[] fittedValues = PolynomialRegression.fitLine(ys, xs, isConstant);
		if (tOrKnownXs == null) {
			// With no target argument, the curve is evaluated at the known or defaulted x values,
			// in the shape x had after any transpose.
			tOrKnownXs = xsArray != null && xsArray.length > 0 ? xsArray : new double[][] { xs };
		}
		Object[][] ret = new Object[tOrKnownXs.length][];
		for (int i = 0; i < tOrKnownXs.length; i ++) {
			if (tOrKnownXs == null || tOrKnownXs.length == 0) {
				ret[i] = null;
			} else {
				ret[i] = new Object[tOrKnownXs[i].length];
				for (int j = 0; j < tOrKnownXs[i].length; j++) {
					// For m=ln 2 and b=0, a point at x=3 gives exp(3 ln 2) = 8.
					ret[i][j] = Math.exp(fittedValues[0] * tOrKnownXs[i][j] + fittedValues[1]);
				}
			}
		}
		return ret;
	}
	/**
	 * Joins the numeric arrays from all arguments side by side, and they must all have the same
	 * number of rows. A mismatch is #VALUE!, and the first error argument is returned as is.
	 */
	private Object concatArrays(FormulaNode fn, Cell callingCell) {
		// Every argument is converted before any row counts are compared. A conversion error or
		// error value in a later argument therefore wins over a row mismatch in an earlier one.
		double[][][] arrays = new double[fn.getArguments().size()][][];
		for (int i = 0; i < fn.getArguments().size(); i ++) {
			Object array = evaluate((FormulaNode) fn.getArguments().get(i), callingCell);
			if (array != null && array instanceof CellValue)
				return array;
			double[][] arrayArg = ValueConverter.toDoubleMatrix(array, context.getOptions().getLocale());
			// An argument that does not convert gives #VALUE!.
			if (arrayArg == null)
				return CellValue.Value;
			// colLen reads row 0, so every converted argument is expected to have at least one
			// row.
			int colLen = arrayArg[0].length;
			if (fn.getArguments().size() == 1) {
				int rowLen = arrayArg.length;
				double res = 0.0;
				for (int rIdx = 0; rIdx < rowLen; rIdx ++) { 
					for (int cIdx = 0; cIdx < colLen; cIdx ++) { 
						res += arrayArg[rIdx][cIdx];
					}
				}
			}
			arrays[i] = arrayArg;
		}
		// The row count of the first argument sets the count every other argument must have.
		int size = -1;
		for (int i = 0; i < arrays.length; i ++) {		
			double[][] ds = arrays[i];
			if (i == 0) size = ds.length;
			else {
				if (size != ds.length)
					return CellValue.Value;
			}
		}
		// Matrices are passed to combineColumns in argument order. A 3x1 and a 3x2 argument pass
		// the row check with size 3.
		return PolynomialRegression.combineColumns(arrays);
	}
	/**
	 * Counts how many data values fall into each bin and returns the counts as a single column. A
	 * null data or bin vector returns null.
	 */
	private Object frequencyDistribution(FormulaNode fn, Cell callingCell) {
		double[] data = toDoubleVector((FormulaNode) fn.getArguments().get(0), callingCell);
		if (data == null) return null;
		
		double[] bins = toDoubleVector((FormulaNode) fn.getArguments().get(1),  callingCell);
		if (bins == null) return null;
		
		// A one-element array that starts false, so frequency can set eval[0].
		boolean [] eval = { false };
		double[] frq = CorrelationOps.frequency(data, bins, eval);
		
		// Each count becomes a one-element row, so four counts give a 4x1 result.
		Object[][] ret = ValueConverter.toColumn(frq);
		
		boolean error = eval[0];
		return ret;
	}
	
	/**
	 * The n-th root of the product of all values. A scalar zero returns 0 at once, and a negative
	 * scalar or no values at all is #NUM!. A null scalar counts as 0.
	 */
	private Object geometricMean(FormulaNode fn, Cell callingCell) {
		// Holds the running product and the count of values. The root is taken only after every
		// argument has been read.
		double gmean = 1.0;
		int size = 0;
		
		for (int i = 0; i < fn.getArguments().size(); i++) {
			Object arg = evaluate((FormulaNode) fn.getArguments().get(i), callingCell);
			if (arg instanceof Object[]) {
				ArrayList vals = new ArrayList();
				// Numbers from an array are gathered into vals. Unlike a scalar, a zero or
				// negative value inside an array does not stop the loop here.
				arg = ValueConverter.collectNumbers(vals, arg, callingCell, false, false, false, false, context.getOptions().getLocale(), false);
				if (arg instanceof CellValue) {
					return arg;
				} else {
					for (int k = 0; k < vals.size(); k++) {
						gmean *= ((Double) vals.get(k)).doubleValue();
					}
					size += vals.size();
				}
			} else {
				// A null scalar becomes 0.0 and so takes the early return of 0 on the next branch.
				if (arg == null) arg = 0.0;
				else arg = ValueConverter.toNumber(context, arg, false);
				if (arg instanceof CellValue) {
					return arg;
				} else {
					double prod = ((Double) arg).doubleValue();
					// A zero scalar returns 0 at once, even when a later argument holds an error.
					if (prod == 0.0) return new Double(0.0);
					if (prod < 0) return CellValue.Number;
					gmean *= prod;
					size++;
				}
			}
		}
		if (size == 0) return CellValue.Number;
		// Values 2 and 8 give a product of 16 and a count of 2, so the result is 16^(1/2) = 4.
		gmean = Math.pow(gmean, 1.0 / size);
		return gmean;
	}
	
	/**
	 * Predicts y at the x in argument 0 from known ys (argument 1) and xs (argument 2). Vectors of
	 * different lengths are #N/A, and an empty target is treated as 0.
	 */
	private Object forecastPoint(FormulaNode fn, Cell callingCell) {
		Object arg = evaluate((FormulaNode) fn.getArguments().get(0), callingCell);
		
		// coerceNumber yields null, an error or a number. Null becomes 0.0, and any other result
		// that is not an error is cast to Double when forecast is called.
		arg = ValueConverter.coerceNumber(arg, context.getOptions().getLocale());
		if (arg == null) arg = 0.0;
		else if (arg instanceof CellValue) return arg;
		
		double[] ys = toDoubleVector((FormulaNode) fn.getArguments().get(1), callingCell);
		if (ys == null) return null;
		double[] xs = toDoubleVector((FormulaNode) fn.getArguments().get(2), callingCell);
		if (xs == null) return null;
		// The length check runs only after both vectors are built, so null from either returns
		// null first.
		if (ys.length != xs.length) return CellValue.NA;
		return CorrelationOps.forecast(((Double) arg).doubleValue(), ys, xs);
	}
	
	/**
	 * Sample standard deviation computed from a running sum and sum of squares, using only Double
	 * values. An array must be a 2-D array of rows, and non-numbers in it are skipped.
	 */
	private Object stdevSample(FormulaNode fn, Cell callingCell) {
		// prod holds the running sum and sum holds the running sum of squares, both starting at
		// zero.
		double ep = 0.0, var = 0.0;
		double mean = 0;
		
		double prod = ep, sum = var;
		int size = 0;
		for (int i = 0; i < fn.getArguments().size(); i ++) {
			Object arg = evaluate((FormulaNode) fn.getArguments().get(i), callingCell);
			// An error argument ends the call. A scalar that is not a Double, such as text or a
			// Boolean, adds nothing to the count.
			if (arg instanceof CellValue)
				return arg;
			if (arg instanceof Double) {
				double i_d = ((Double) arg).doubleValue();
				prod += i_d;
				sum += i_d * i_d;
				size ++;
			} else if (ArrayCheck.isArray(arg)) {
				// Only one level of nesting is read: each element must itself be an array of
				// cells. A non-array element, and any non-Double cell, is skipped.
				Object[] larg = (Object[])arg;
				for (int j = 0; j < larg.length; j ++) {
					if (!ArrayCheck.isArray(larg[j])) continue;
					Object[] larg_sub = (Object[]) larg[j];
					for (int k = 0; k < larg_sub.length; k ++) {
						if (larg_sub[k] instanceof Double) {
							double i_d = ((Double) larg_sub[k]).doubleValue();
							prod += i_d;
							sum += i_d * i_d;
							size ++;
						}	
					}
				}
			}
		}
		// At least two values are needed, because the formula below divides by n(n-1). For 2, 4
		// and 6: (3*56 - 144)/(3*2) = 4, so the result is 2.
		if (size < 2)
			return CellValue.Div;
		// The numerator n*sumsq - sum*sum is n times the sum of squared deviations, so dividing by
		// n(n-1) gives the sample variance.
		return Math.sqrt(((size * sum - prod * prod) / (size * (size - 1))));
	}
	
	/**
	 * Population standard deviation, with the same inputs as the sample version but divided by
	 * n*n.
	 */
	private Object stdevPopulation(FormulaNode fn, Cell callingCell) {
		double ep = 0.0, var = 0.0;
		double mean = 0;
		
		double prod = ep, sum = var;
		int size = 0;
		for (int i = 0; i < fn.getArguments().size(); i ++) {
			Object arg = evaluate((FormulaNode) fn.getArguments().get(i), callingCell);
			if (arg instanceof CellValue)
				return arg;
			if (arg instanceof Double) {
				double i_d = ((Double) arg).doubleValue();
				prod += i_d;
				sum += i_d * i_d;
				size ++;
			} else if (ArrayCheck.isArray(arg)) {
				Object[] larg = (Object[])arg;
				for (int j = 0; j < larg.length; j ++) {
					if (!ArrayCheck.isArray(larg[j])) continue;
					Object[] larg_sub = (Object[]) larg[j];
					for (int k = 0; k < larg_sub.length; k ++) {
						if (larg_sub[k] instanceof Double) {
							double i_d = ((Double) larg_sub[k]).doubleValue();
							prod += i_d;
							sum += i_d * i_d;
							size ++;
						}	
					}
				}
			}
		}
		// For 2, 4 and 6: (3*56 - 144)/9 = 24/9, so the result is about 1.633.
		if (size < 1)
			return CellValue.Div;
		// A single value gives x*x - x*x = 0 over 1, so the result is 0, and no values at all
		// returns CellValue.Div.
		return Math.sqrt(((size * sum - prod * prod) / (size * size)));
	}
	
	/**
	 * Looks up the sheet named in grs in the workbook and passes evalRange the area's first and
	 * last row and column.
	 */
	private Object evaluateReference(FormulaNode fn, CellRange grs, Cell callingCell) {
		Object result = evalRange(fn, context.getWorkbook().getSheet(grs.sheet), callingCell, grs.area.firstRow, grs.area.firstColumn, grs.area.lastRow, grs.area.lastColumn);
		return result;
	}
	
	/**
	 * Adds up all arguments and returns the first error value found, whether it comes from an
	 * argument, an array cell or a conversion.
	 */
	private Object sumValues(FormulaNode fn, Cell callingCell) {
		double sum = 0.0;
		for (int i = 0; i < fn.getArguments().size(); i++) {
			FormulaNode child = (FormulaNode) fn.getArguments().get(i);
			Object result = evaluate(child, callingCell);
			// A null argument adds nothing to the sum.
			if (result != null) {
				if (result instanceof CellValue) {
					return result;
				} else {
					// Ranges are resolved to their values and converted to numbers
					boolean toNumber = true;
					// A range result is replaced by the values in its area before it is added.
					if (result instanceof CellRange) {
						// fn, the whole call node, is passed here rather than child.
						result = evaluateReference(fn, (CellRange) result, callingCell);
						toNumber = true;
					} else if (child.getTokens() != null) {
						// token[0] is read below, so a node with tokens is expected to have at
						// least one.
						int[] token = child.getTokens();
						int function = child.getKind();
						// Some node kinds and leading tokens switch off number conversion in
						// toNumber, so values from those nodes are converted differently from
						// ranges.
						switch(function) {
						case 2:
							toNumber = false;
							break;
						default:
							switch(token[0]) {
							case 11:
							case 23:
							case 33:
							case 34:
							case 29:
								toNumber = false;
								break;
							default:
								break;
							}
						}
					}
					// Null rows and null cells are skipped, so blanks add nothing. An error cell,
					// or a cell that fails conversion, ends the sum.
					if (result instanceof Object[][]) {
						Object[][] arr = (Object[][])result;
						for (int rIdx = 0; rIdx < arr.length; rIdx ++) {
							Object[] row = arr[rIdx];
							if (row == null) 
								continue;
							for (int cIdx = 0; cIdx < row.length; cIdx ++) {
								Object col = row[cIdx];
								if (col == null)
									continue;
								if (col instanceof CellValue) {
									return col;
								}
								col = ValueConverter.toNumber(context, col, toNumber);
								if (col instanceof CellValue) {
									return col;
								} else
									sum += ((Double) col).doubleValue();
							}
						}
					} else {
						// A scalar is converted with the same toNumber flag chosen above. For
						// example, arguments 2, an error and 5 return the error without adding 5.
						result = ValueConverter.toNumber(context, result, toNumber);
						if (result instanceof CellValue) {
							return result;
						} else
							sum += ((Double) result).doubleValue();
					}
				}
			}
		}
		return sum;
	}
	
	/**
	 * Handles the three single-criterion functions found at name indexes 46, 47 and 48. An
	 * optional third argument gives the range whose values are aggregated, and it defaults to the
	 * tested range.
	 */
	private Object criteriaFunction(FormulaNode fn, Cell callingCell) {
		int function = 0;
		// Maps the name index to the function code passed to CriteriaFunctions: 46 becomes 0, 47
		// becomes 2 and 48 becomes 1. Other indexes keep 0.
		switch (FUNCTION_NAMES.indexOf(fn.getName())) {
			case 46: function = 0; break;
			case 47: function = 2; break;
			case 48: function = 1; break;
			default: break;
		}
		
		Object range = evaluate((FormulaNode) fn.getArguments().get(0), callingCell);
		if (range instanceof CellValue)
			return range;
		// callingCell is dereferenced here, so this method requires a non-null calling cell.
		boolean arrayFormula = callingCell.isArrayFormula();
		Object[] ranges = new Object[1];
		ranges[0] = range;
		String criteria[] = new String[1];
		Object[] values = new Object[1];
		Object criteriaVal = evaluate((FormulaNode) fn.getArguments().get(1), callingCell);
		Object avgRange = range;
		if (fn.getArguments().size() == 3) {
			// With exactly three arguments, the third replaces the tested range as the aggregate
			// range. With more arguments, the extras are ignored.
			avgRange = evaluate((FormulaNode) fn.getArguments().get(2), callingCell);
			if (avgRange instanceof CellValue)
				return avgRange;
		}
		
		// An empty criterion returns 0 without evaluating anything.
		if (criteriaVal == null)
			return 0.0;
		else if (criteriaVal instanceof CellValue) {
			// An error criterion is handed to ErrorCodes.handle and is not returned from here. The
			// text conversion below still runs on it.
			ErrorCodes.handle((CellValue) criteriaVal);
		} else {
			// In an array formula, each criterion cell is parsed on its own into an operator and a
			// value, and the results come back as an array.
			if (arrayFormula && ArrayCheck.isArray(criteriaVal)) {
				Object[] vals = (Object[]) criteriaVal;
				String[][] formula1s = new String[vals.length][];
				Object[][] criteriaVals = new Object[vals.length][];
				for (int i = 0; i < vals.length; i++) {
					// A null element leaves its rows of formula1s and criteriaVals null.
					Object vali = ArrayAccess.get(vals, i);
					if (vali != null) {
						if (ArrayCheck.isArray(vali)) {
							Object[] valis = (Object[]) vali;
							formula1s[i] = new String[valis.length];
							criteriaVals[i] = new Object[valis.length];
							for (int j = 0; j < valis.length; j++) {
								Object valij = ValueConverter.toText(ArrayAccess.get(valis, j));
								if (valij instanceof CellValue)
									return valij;
								// parse returns the operator text at index 0 and the comparison
								// value at index 1.
								Object[] formulas = CriteriaParser.parse((String) valij);
								formula1s[i][j] = (String) formulas[0];
								criteriaVals[i][j] = formulas[1];
							}
						} else {
							formula1s[i] = new String[1];
							criteriaVals[i] = new Object[1];
							Object valsi = ValueConverter.toText(vali);
							if (valsi instanceof CellValue)
								return valsi;
							Object[] formulas = CriteriaParser.parse((String) valsi);
							formula1s[i][0] = (String) formulas[0];
							criteriaVals[i][0] = formulas[1];
						}
					}
				}
				
				// This array path passes the code in function, while the scalar path below
				// recomputes the same mapping from the name index.
				return CriteriaFunctions.evaluateArray(this, context.getWorkbook(), callingCell, avgRange, ranges, formula1s, criteriaVals, function);
			}
			Object critereriaValStr = ValueConverter.toText(criteriaVal);
			if (critereriaValStr instanceof CellValue)
				return critereriaValStr;
			Object[] formulas = CriteriaParser.parse((String)critereriaValStr);
			criteria[0] = (String) formulas[0];
			values[0] = formulas[1];
		}
		// An index other than 46, 47 or 48 returns null even after the criterion has been parsed.
		switch (FUNCTION_NAMES.indexOf(fn.getName())) {
			case 46: return CriteriaFunctions.evaluate(this, context.getWorkbook(), callingCell, avgRange, ranges, criteria, values, 0, false);
			case 47: return CriteriaFunctions.evaluate(this, context.getWorkbook(), callingCell, avgRange, ranges, criteria, values, 2, false);
			case 48: return CriteriaFunctions.evaluate(this, context.getWorkbook(), callingCell, avgRange, ranges, criteria, values, 1, false);
			default: return null;			
		}		
	}
	
	/**
	 * Argument 0 is the range that is aggregated, followed by pairs of range and criterion. With 5
	 * arguments there are 2 pairs, and a trailing unpaired argument is ignored.
	 */
	private Object multiCriteriaCount(FormulaNode fn, Cell callingCell) {		
		Object range = evaluate((FormulaNode) fn.getArguments().get(0), callingCell);
		if (range instanceof CellValue)
			return range;
		int offs = 1;
		int nargs = (fn.getArguments().size() - 1) / 2;
		Object[] ranges = new Object[nargs];
		String criteria[] = new String[nargs];
		Object[] values = new Object[nargs];
		Object criteriaVal;
		for (int i = 0; i < nargs; i ++) {
			// Pair i comes from arguments 2i+1 and 2i+2. Errors in the ranges are not checked
			// here, and only a criterion that fails text conversion ends the call.
			ranges[i] = evaluate((FormulaNode) fn.getArguments().get(i * 2 + offs), callingCell);		
			criteriaVal = evaluate((FormulaNode) fn.getArguments().get(i * 2 + offs + 1), callingCell);
			Object critereriaValStr = ValueConverter.toText(criteriaVal);
			if (critereriaValStr instanceof CellValue)
				return critereriaValStr;
			Object[] formulas = CriteriaParser.parse((String)critereriaValStr);
			criteria[i] = (String) formulas[0];
			values[i] = formulas[1];
		}
		// Uses function code 0 with the final flag true, and argument 0 as the range whose values
		// are aggregated.
		return CriteriaFunctions.evaluate(this, context.getWorkbook(), callingCell, range, ranges, criteria, values, 0, true);
	}
	
	/**
	 * Takes exactly two arguments, range and criterion, or throws. An empty criterion becomes 0,
	 * and a criterion that is not text is matched for equality.
	 */
	private Object singleCriteria(FormulaNode fn, Cell callingCell) {
		if (fn.getArguments() == null || fn.getArguments().size() != 2) {
			// The message names the sheet and address of the calling cell, so callingCell must be
			// non-null even on this error path.
			throw new FormulaException(5, "Invalid formula in " + callingCell.getRow().getSheet().getName() + ":" + callingCell.getAddress());
		}
		
		Object range = evaluate((FormulaNode) fn.getArguments().get(0), callingCell);
		Object criteriaVal = evaluate((FormulaNode) fn.getArguments().get(1), callingCell);
		if (criteriaVal == null) {
			criteriaVal = new Integer(0);
		}
			
		Object[] ranges = new Object[1];
		ranges[0] = range;
		String criteria[] = new String[1];
		Object[] values = new Object[1];
		// Text is parsed into an operator and a value. A number or Boolean keeps its type and is
		// compared with "=".
		if (criteriaVal instanceof String) {
			Object[] formulas = CriteriaParser.parse((String)criteriaVal);
			criteria[0] = (String) formulas[0];
			values[0] = formulas[1];
		} else {
			criteria[0] = "=";
			values[0] = criteriaVal;
		}
		// The tested range is also passed as the aggregate range, with code 2.
		return CriteriaFunctions.evaluate(this, context.getWorkbook(), callingCell, range, ranges, criteria, values, 2, false);
	}
	/**
	 * The arguments form only range and criterion pairs, with no separate aggregate range. The
	 * first range is used as the aggregate range, and an odd last argument is dropped.
	 */
	private Object multiCriteriaAverage(FormulaNode fn, Cell callingCell) {		
		int offs = 0;
		// For four arguments the pairs are (0,1) and (2,3). With fewer than two arguments nargs is
		// 0, and ranges[0] below is out of bounds.
		int nargs = fn.getArguments().size() / 2;
		Object[] ranges = new Object[nargs];
		String criteria[] = new String[nargs];
		Object[] values = new Object[nargs];
		Object criteriaVal;
		for (int i = 0; i < nargs; i ++) {
			ranges[i] = evaluate((FormulaNode) fn.getArguments().get(i * 2 + offs), callingCell);		
			criteriaVal = evaluate((FormulaNode) fn.getArguments().get(i * 2 + offs + 1), callingCell);
			Object critereriaValStr = ValueConverter.toText(criteriaVal);
			if (critereriaValStr instanceof CellValue)
				return critereriaValStr;
			Object[] formulas = CriteriaParser.parse((String)critereriaValStr);
			criteria[i] = (String) formulas[0];
			values[i] = formulas[1];
		}
		// Uses the first tested range as the aggregate range, with code 2 and the final flag true.
		return CriteriaFunctions.evaluate(this, context.getWorkbook(), callingCell, ranges[0], ranges, criteria, values, 2, true);
	}
	/**
	 * Uses the same layout as multiCriteriaCount, with argument 0 aggregated and then range and
	 * criterion pairs from argument 1 on, but passes function code 1 to CriteriaFunctions.
	 */
	private Object multiCriteriaMin(FormulaNode fn, Cell callingCell) {		
		Object range = evaluate((FormulaNode) fn.getArguments().get(0), callingCell);
		if (range instanceof CellValue)
			return range;
		int offs = 1;
		int nargs = (fn.getArguments().size() - 1) / 2;
		Object[] ranges = new Object[nargs];
		String criteria[] = new String[nargs];
		Object[] values = new Object[nargs];
		Object criteriaVal;
		for (int i = 0; i < nargs; i ++) {
			ranges[i] = evaluate((FormulaNode) fn.getArguments().get(i * 2 + offs), callingCell);		
			criteriaVal = evaluate((FormulaNode) fn.getArguments().get(i * 2 + offs + 1), callingCell);
			Object critereriaValStr = ValueConverter.toText(criteriaVal);
			if (critereriaValStr instanceof CellValue)
				return critereriaValStr;
			Object[] formulas = CriteriaParser.parse((String)critereriaValStr);
			criteria[i] = (String) formulas[0];
			values[i] = formulas[1];
		}
		return CriteriaFunctions.evaluate(this, context.getWorkbook(), callingCell, range, ranges, criteria, values, 1, true);
	}
	/**
	 * Takes exactly one argument, or throws. Null counts as blank, an error is passed through, and
	 * arrays are checked cell by cell.
	 */
	private Object isEmptyValue(FormulaNode fn, Cell callingCell) {
		if (fn.getArguments() == null || fn.getArguments().size() != 1) {
			throw new FormulaException(5, "Invalid formula in " + callingCell.getRow().getSheet().getName() + ":" + callingCell.getAddress());
		}
		Object val = evaluate((FormulaNode) fn.getArguments().get(0), callingCell);
		if (val == null) return true;
		if (val instanceof CellValue)
			return val;
		if (ArrayCheck.isArray(val)) {
			// An array goes to ArrayLogic as a whole value, and any other value goes to
			// ScalarLogic.
			return ArrayLogic.isBlank(context, val);
		} else {
			return ScalarLogic.isBlank(context, val);
		}
	}

	/**
	 * Inverse of the beta distribution for probability p, alpha and beta. A p outside [0,1] or a
	 * negative beta is #NUM!, and a value that does not convert is returned as is.
	 */
	private Object betaInverse(FormulaNode fn, Cell callingCell) {
		double prob, alpha, beta;
		
		Object val = evaluate((FormulaNode) fn.getArguments().get(0), callingCell);
		// resolveNumber must yield a Double. Anything else, including an error or null, becomes
		// the result as it is.
		val = ValueConverter.resolveNumber(val, context.getOptions().getLocale());
		if (val instanceof Double) prob = ((Double) val).doubleValue();
		else return val;
		// The bounds are inclusive, so p of exactly 0 or 1 passes.
		if (prob < 0.0 || prob > 1.0) return CellValue.Number;
		
		val = evaluate((FormulaNode) fn.getArguments().get(1), callingCell);
		val = ValueConverter.resolveNumber(val, context.getOptions().getLocale());
		// alpha has no range check in this method, unlike p and beta.
		if (val instanceof Double) alpha = ((Double) val).doubleValue();
		else return val;
		
		val = evaluate((FormulaNode) fn.getArguments().get(2), callingCell);
		val = ValueConverter.resolveNumber(val, context.getOptions().getLocale());
		if (val instanceof Double) beta = ((Double) val).doubleValue();
		else return val;
		// A beta of exactly 0 passes this check and reaches BetaMath.inverse.
		if (beta < 0.0) return CellValue.Number;
		
		return BetaMath.inverse(prob, alpha, beta);
	}
		
}
