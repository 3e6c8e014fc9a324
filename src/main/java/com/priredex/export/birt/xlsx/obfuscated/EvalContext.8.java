/*
 * Evaluates spreadsheet worksheet functions. Each private method takes a FormulaNode and the Cell
 * it belongs to, evaluates the node's arguments through evaluate, and converts the results with
 * ValueConverter or NumberCoercer using the settings of the workbook held in workbookContext. The
 * plain numbers, vectors or matrices are then handed to helpers such as PolynomialRegression,
 * DistributionFunctions, TTestOps and CorrelationOps. Errors travel as CellValue objects:
 * arguments are mostly read left to right, and the first CellValue is returned unchanged, so later
 * arguments are never evaluated. A null from evaluate is usually passed back as null rather than
 * turned into an error. Some methods pick their branch from the position of the node's function
 * key in FUNCTION_IDS.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.Collections;

class EvalContext {
	
	private boolean enabled =false;
	
	/**
	 * workbookContext supplies the workbook whose settings are passed to every conversion below,
	 * so it must be set before any evaluation method runs, since each one dereferences it.
	 */
	int counter; WorkbookContext workbookContext;
	private ArrayList items;
 
	/**
	 * Needs at least two argument nodes, and a third is optional. The first two converted numbers
	 * are passed with the banker flag and the workbook settings to NumericOps.formatFixed.
	 */
	private Object evalFixed(FormulaNode fc,Cell cb) {

		// Each argument is converted in turn; the first that does not convert to Double is
		// returned as the result, so later arguments are not evaluated.
		Object val1 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(0),cb),
				this.workbookContext.getWorkbook().getSettings());

		if(val1 instanceof Double){
			double arg1 =((Double)val1).doubleValue();
			Object val2 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(1),cb),
					this.workbookContext.getWorkbook().getSettings());

			if(val2 instanceof Double){
				double arg2 =((Double)val2).doubleValue();
				boolean useBanker = false;

				if(fc.getArguments().size() > 2){
					Object val3 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(2),cb),
							this.workbookContext.getWorkbook().getSettings());
					if(val3 instanceof Double){
						// Any non-zero third argument selects the banker flag; a non-number third
						// argument is returned as the result.
						if(((Double)val3).doubleValue() != 0){useBanker = true;}
					} else { 
						return val3;
					}
				}

				// arg2 is passed as a double, so any truncation of the decimal count is left to
				// formatFixed.
				return NumericOps.formatFixed(arg1,arg2,useBanker,this.workbookContext.getWorkbook().getSettings());
			} else {
				return val2;
			}
		} else {
			return val1;
		}

	}
	
	/**
	 * Formats the first argument as a dollar string with thousands separators. The optional second
	 * argument sets the number of decimals and defaults to 2. Example: 1234.5 with the default
	 * precision is formatted with the pattern "#,##0.00", and -1234.5 gives the same digits
	 * wrapped as "($...)".
	 */
	private Object evalDollar(FormulaNode fc,Cell cb) {

		Object val1 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(0),cb),
				this.workbookContext.getWorkbook().getSettings());

		if (val1 instanceof CellValue){return val1;}

		// toNumber is relied on to give either a CellValue or a Double here; anything else fails
		// the cast.
		double val1d = ((Double)val1).doubleValue();
		int prec = 2;

		// A precision is read only when there are exactly two arguments; with more, the extra ones
		// are ignored and 2 is kept.
		if(fc.getArguments().size() == 2){
			Object val2 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(1),cb),
					this.workbookContext.getWorkbook().getSettings());
			if (val2 instanceof CellValue){return val2;}
			// The int cast truncates toward zero, so 2.9 becomes 2 and -1.5 becomes -1.
			prec  = (int)NumberCoercer.toDouble(val2);

		}

		// Precisions above 127 give #VALUE! before any format pattern is built.
		if(prec > 127){return CellValue.Value;}

		boolean isNeg = false;

		// Negative amounts are formatted from their absolute value and wrapped in parentheses
		// instead of a minus sign.
		if (val1d < 0) {
			isNeg = true;
			val1d = Math.abs(val1d);
		}

		if (prec >= 0) {
			String dfs = null;
			if(prec == 0){dfs = "#,##0";} else {
				// Example: prec 3 gives the pattern "#,##0.000".
				dfs = "#,##0."+StringUtils.repeat('0',prec);
			}

			if(isNeg){
				return "($"+NumberFormatter.format(val1d,dfs)+")";
			} else {
				return "$"+NumberFormatter.format(val1d,dfs);
			}
		} else {
			// negative precision rounds to tens, hundreds, ...
			val1d = (int)(val1d/Math.pow(10,-prec)+0.5)*Math.pow(10,-prec);
			// Example: prec -2 with 1250 gives (int)(12.5+0.5) = 13, times 100 = 1300. Rounding is
			// half up on the absolute value, so -1250 becomes "($1300)" in general format.
			if(isNeg){
				return "($"+NumberFormatter.formatGeneral(val1d)+")";
			} else {
				return "$"+NumberFormatter.formatGeneral(val1d);
			}
		}

	}
	
	/**
	 * Evaluates one node and converts it to a matrix only when the result is an Object[] array.
	 * Scalars, errors and null all give null, so callers see the same null for each of these
	 * cases.
	 */
	private double[][] evalMatrixArg(FormulaNode fc,Cell cb) {

		Object val1 = this.evaluate(fc,cb);
		if(val1 == null){return null;}

		if(val1 instanceof Object[]){
			return ValueConverter.toMatrix(val1,this.workbookContext.getWorkbook().getSettings());
		} else {
			return null;
		}
	}
	
	/**
	 * Evaluates one node and flattens it with toVector, passing true as the final flag. Any result
	 * that is not a double[], including an error CellValue, becomes null.
	 */
	private double[] evalVectorArg(FormulaNode fc,Cell cb) {

		Object val1 = this.evaluate(fc,cb);

		if(val1 == null){
			return null;
		} else {
			val1 = ValueConverter.toVector(val1,cb,this.workbookContext.getWorkbook().getSettings(),true);
			if (val1 instanceof double[]) {
				return (double[])val1;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * The first argument is converted to a matrix, transformed by
	 * PolynomialRegression.transformMatrix, and wrapped back as an array value. A non-array or
	 * null argument gives null.
	 */
	private Object evalMatrixTransform(FormulaNode fc,Cell cb) {

		double[][] X =null;
		X = this.evalMatrixArg((FormulaNode)fc.getArguments().get(0),cb);

		if(X == null){return null;}

		double[][] Y = PolynomialRegression.transformMatrix(X);
		return ValueConverter.wrapMatrix(Y);
	}
	
	/**
	 * Gathers every number from all arguments into one list with collectNumbers, which adds to al
	 * in place. The statistic is then chosen from the index of the function key.
	 */
	private Object evalListStatistic(FormulaNode fc,Cell cb) {

		ArrayList al = new ArrayList();

		int sz = fc.getArguments().size();

		for (int i = 0; i < sz; i++) {

			FormulaNode xn = (FormulaNode)fc.getArguments().get(i);
			Object val1 = this.evaluate(xn,cb);
			if (val1 == null){continue;}
			Object val2 = ValueConverter.collectNumbers(al,val1,cb,this.workbookContext.getWorkbook().getSettings());
			// A null result from collectNumbers is taken as nothing to report; a CellValue is an
			// error that ends the whole evaluation.
			if (val2 == null){continue;} else {
				if(val2 instanceof CellValue){
					return val2;
				}
			}

		}

		// darr is copied before the first branch sorts al, so the other branches receive the
		// values in collection order.
		double[] darr = new double[al.size()];
		for (int i = 0; i < darr.length; i++) {
			darr[i] = ((Double)al.get(i)).doubleValue();
		}

		// The index of the function key in FUNCTION_IDS selects the branch. A key that is not in
		// the list gives -1 and falls through to the #NAME? return.
		switch (FUNCTION_IDS.indexOf(fc.getFunctionKey())) {
		case 236:
			sz = al.size();
			// An empty list of numbers gives #NUM!.
			if (sz == 0) {return CellValue.Number;}

			// Sorting the whole list gives the median: the middle item for odd counts, the mean of
			// the two middle items for even counts. Example: {4,1,3,2} sorts to {1,2,3,4} and
			// gives (2+3)/2 = 2.5.
			Collections.sort(al);

			if (sz % 2 == 0) {
				return (((Double)al.get(sz / 2 - 1)).doubleValue() + 
						((Double)al.get(sz / 2)).doubleValue()) / 2.0;
			} else {
				// With an odd count the stored Double at the middle is returned; for example
				// {5,1,3} sorts to {1,3,5} and gives 3.
				return al.get(sz / 2);
			}

		case 168:
			return StatisticsOps.summarize(darr);
		case 215:
			return StatisticsOps.summarizeAlternate(darr);

		}

		// Function keys not handled above give #NAME?.
		return CellValue.Name;
	}
	
	/**
	 * Both arguments must be arrays of the same shape; their matching pairs are collected into
	 * xarr and yarr and passed to PolynomialRegression.pairStatistic. A null argument gives
	 * #VALUE!, and an array mixed with a scalar gives #N/A.
	 */
	private Object evalPairStatistic(FormulaNode fc,Cell cb) {
		Object lt = this.evaluate((FormulaNode)fc.getArguments().get(0),cb);
		if(lt == null){return CellValue.Value;}

		Object rt = this.evaluate((FormulaNode)fc.getArguments().get(1),cb);
		if(rt == null){return CellValue.Value;}

		if(lt instanceof Object[]){
			if(rt instanceof Object[]){
				Object[] lta = (Object[])lt;
				Object[] rta = (Object[])rt;
				if(ArrayLogic.sameShape(lta,rta)){
					ArrayList xarr = new ArrayList();
					ArrayList yarr = new ArrayList();

					// Any non-null value returned by collectPairs becomes the result in place of
					// the statistic.
					Object e = ArrayLogic.collectPairs(this.workbookContext,lta,rta,xarr,yarr);
					if(e != null){ return e;}

					// Fewer than two collected pairs give #DIV/0!.
					if(xarr.size() < 2){return CellValue.Div;}
					return PolynomialRegression.pairStatistic(xarr,yarr);
				} else { 
					// arrays not the same size/dims
					return CellValue.NA;
				}
			} else {
				return CellValue.NA;
			}
		}  else {
			// Scalar arguments are still converted so their own errors win over the #DIV/0! from
			// too few points.
			Object val1 = ValueConverter.toNumber(lt,
					this.workbookContext.getWorkbook().getSettings());
			if (val1 instanceof CellValue){return val1;} 
			// A scalar first argument with an array second argument gives #N/A, but only after the
			// first value has converted without error.
			if (rt instanceof Object[]){
				return CellValue.NA;
			} else {
				Object val2 = ValueConverter.toNumber(rt,
						this.workbookContext.getWorkbook().getSettings());
				if (val2 instanceof CellValue){return val2;}

				// single values give too few points
				return CellValue.Div;
			}
		}
	}
	
	/**
	 * Both arguments are flattened to vectors. If either one does not flatten, the result is null
	 * rather than an error, and the second argument is never evaluated when the first fails.
	 */
	private Object evalCorrelation(FormulaNode fc,Cell cb) {
		double[] lda = this.evalVectorArg((FormulaNode)fc.getArguments().get(0),cb);
		if(lda == null){return null;}

		double[] rda = this.evalVectorArg((FormulaNode)fc.getArguments().get(1),cb);
		if(rda == null){return null;}

		// Vectors of different lengths give #N/A.
		if(lda.length != rda.length){
			return CellValue.NA;
		}

		// Vectors of equal length go to PolynomialRegression.correlation, and its result, number
		// or error, is returned as is.
		return PolynomialRegression.correlation(lda,rda);
	}
	
	/**
	 * Both arguments are evaluated even when the first is null or an error; all conversion and
	 * error handling is left to ComparisonOps.combine with the workbook.
	 */
	private Object evalCombine(FormulaNode fc,Cell cb) {
		Object lv = this.evaluate((FormulaNode)fc.getArguments().get(0),cb);
		Object  rv = this.evaluate((FormulaNode)fc.getArguments().get(1),cb);

		return ComparisonOps.combine(lv,rv,this.workbookContext.getWorkbook());

	}
	
	/**
	 * Reads four to six arguments converted with coerceNumber, each evaluated only after the
	 * previous one became a Double, so the first non-number is returned. The optional fifth
	 * argument defaults to 0.0 and the optional sixth to false.
	 */
	private Object evalDistribution(FormulaNode fc,Cell cb) {

		int sz = fc.getArguments().size();

		Object val1 = ValueConverter.coerceNumber(this.evaluate((FormulaNode)fc.getArguments().get(0),cb),
				this.workbookContext.getWorkbook().getSettings());
		if(val1 instanceof Double){
			double arg1 =((Double)val1).doubleValue();
			Object val2 = ValueConverter.coerceNumber(this.evaluate((FormulaNode)fc.getArguments().get(1),cb),
					this.workbookContext.getWorkbook().getSettings());
			if(val2 instanceof Double){
				double arg2 =((Double)val2).doubleValue();

				Object val3 = ValueConverter.coerceNumber(this.evaluate((FormulaNode)fc.getArguments().get(2),cb),
						this.workbookContext.getWorkbook().getSettings());
				if(val3 instanceof Double){
					double arg3 =((Double)val3).doubleValue();

					// The second argument must lie between 1 and the third; this is checked before
					// the fourth argument is evaluated.
					if(arg2 < 1 || arg2 > arg3){return CellValue.Number;}

					// Reaching here means 1 <= arg2 <= arg3. For example, arg2 = 5 with arg3 = 3
					// has already returned #NUM!, leaving the fourth argument unevaluated.
					Object val4 = ValueConverter.coerceNumber(this.evaluate((FormulaNode)fc.getArguments().get(3),cb),
							this.workbookContext.getWorkbook().getSettings());
					if(val4 instanceof Double){
						double arg4 =((Double)val4).doubleValue();

						boolean cumulative = false;
						double arg5 = 0.0d;
						if(sz > 4){
							Object val5 = ValueConverter.coerceNumber(this.evaluate((FormulaNode)fc.getArguments().get(4),cb),
									this.workbookContext.getWorkbook().getSettings());
							if(val5 instanceof Double){
								arg5 =((Double)val5).doubleValue();
							} else { 
								return val5;
							}

							if(sz > 5){
								Object val6 = ValueConverter.coerceNumber(this.evaluate((FormulaNode)fc.getArguments().get(5),cb),
										this.workbookContext.getWorkbook().getSettings());
								if(val6 instanceof Double){
									if(((Double)val6).doubleValue() != 0){cumulative = true;}
								} else { 
									return val6;
								}
							}
						}

						// The optional sixth argument is passed as 1.0 or 0.0, never as its own
						// value.
						return DistributionFunctions.distribution(arg1,arg2,arg3,arg4,arg5,cumulative ? 1.0 : 0.0);


					} else { 
						return val4;
					}
				} else {
					return val3;
				}	
			} else {
				return val2;
			}
		} else {
			return val1;
		}
	}
	
	/**
	 * Multiplies every numeric argument and every Double or CellRef cell inside array arguments,
	 * returning the first error found. Nulls and unmatched types are skipped. The early zero
	 * returns box as Integer 0, while every other result is a Double.
	 */
	private Object evalProduct(FormulaNode fc,Cell cb) {
		double result = 1.0d;
		// Stays true until a factor is multiplied in.
		boolean isEmpty = true;
		int sz = fc.getArguments().size();
		for (int k = 0; k < sz; k++) {

			FormulaNode argNode = (FormulaNode)fc.getArguments().get(k);
			Object val = this.evaluate(argNode,cb);

			if (val == null) {continue;};

			if (val instanceof CellValue) {return val;}

			// TypeCodes.codeOf maps the value's class to a code. The branches cast code 14 to
			// Double, 16 to CellRef and 18 to String, and code 1 is checked further with
			// ArrayCheck.isArray.
			switch (TypeCodes.codeOf(val.getClass())) {

			case 14:
				double arg = ((Double)val).doubleValue();
				// Any zero factor ends the loop at once and returns 0, so errors in later
				// arguments are never seen.
				if(arg == 0.0d){return 0;}
				result *= arg;
				if(isEmpty){isEmpty = false;}
				break;

			case 16: // CellRef?
				CellRef cr = (CellRef)val;
				// A cell reference is read as a number under the workbook settings before it is
				// multiplied in.
				arg = CellAddress.toDouble(cr,this.workbookContext.getWorkbook().getSettings());
				if(arg == 0.0d){return 0;}
				result *= arg;
				if(isEmpty){isEmpty = false;}
				break;

			case 18: // Constant comes through as String 

				int[] cta = argNode.getTokenTypes();
				// A String is multiplied only when the argument's first token has type 23; other
				// strings fall through and are ignored.
				if(cta[0] == 23){
					String xval = (String)val;
					// A string that fails isNumeric, or passes it but then fails to parse, gives
					// #VALUE! instead of being skipped.
					if (StringChecks.isNumeric(xval)){
						try {
							result *= NumberFormatter.parse(xval);
							if(isEmpty){isEmpty = false;}
						} catch (Exception e){
							return CellValue.Value;
						}
					} else { return CellValue.Value;}
				}
				break;

			case 1: // possibly array

				// Each element of the outer array is read as a row array and its cells are walked.
				// Only Double and CellRef cells multiply in; strings inside arrays are skipped,
				// unlike top-level string constants.
				if(ArrayCheck.isArray(val)) {

					Object[] rva = (Object[])val;
					int rvaLen = rva.length;
					for(int i = 0; i < rvaLen; i++) {

						Object rvca[] = (Object[])ArrayAccess.get(rva,i);
						int eLen = rvca.length;

						for(int j = 0; j < eLen; j++){

							Object rv = ArrayAccess.get(rvca,j);
							if(rv == null){continue;}
							// An error inside the array stops the product at once, as at top
							// level.
							if(rv instanceof CellValue){return rv;}

							switch (TypeCodes.codeOf(rv.getClass())){

							case 14:

								double arg1 = ((Double)rv).doubleValue();
								if(arg1 == 0.0d){return 0;}
								result *= arg1;
								if(isEmpty){isEmpty = false;}
								break;

							case 16: // CellRef
								CellRef rvcr = (CellRef)rv;
								arg = CellAddress.toDouble(rvcr,this.workbookContext.getWorkbook().getSettings());
								if(arg == 0.0d){return 0;}
								result *= arg;
								if(isEmpty){isEmpty = false;}
								break;

							default:
								;

							}

						}


					}
				}
				break;  

			default:

			}

		}
		// With no numeric factor found the result is 0 rather than the empty product 1.
		return isEmpty ? 0.0d : result;
	}
	
	/**
	 * Squares the correlation of two equal-length vectors, so r = -0.8 gives 0.64 and the sign is
	 * lost. Null vector arguments give null, and errors from correlation pass through.
	 */
	private Object evalCorrelationSquared(FormulaNode fc,Cell cb) {

		double[] lda = this.evalVectorArg((FormulaNode)fc.getArguments().get(0),cb);
		if(lda == null){return null;}

		double[] rda = this.evalVectorArg((FormulaNode)fc.getArguments().get(1),cb);
		if(rda == null){return null;}

		if(lda.length != rda.length){
			return CellValue.NA;
		}

		Object r = PolynomialRegression.correlation(lda,rda);
		if(r instanceof CellValue){return r;}
		double rd = ((Double)r).doubleValue();
		return  rd * rd;
	}
	
	/**
	 * Both arguments are always evaluated, and everything else is delegated to
	 * ComparisonOps.combineAlternate with the workbook.
	 */
	private Object evalCombineAlternate(FormulaNode fc,Cell cb) {
		Object lv = this.evaluate((FormulaNode)fc.getArguments().get(0),cb);
		Object  rv = this.evaluate((FormulaNode)fc.getArguments().get(1),cb);

		return ComparisonOps.combineAlternate(lv,rv,this.workbookContext.getWorkbook());
	}
	
	/**
	 * Ranks the first argument among the numbers of a two-dimensional range given as the second
	 * argument, with an optional third argument choosing the order. An argument count outside 2 to
	 * 3 throws FormulaException code 5 naming the sheet and cell. Bad values return errors: a
	 * non-array range gives #NUM!, a non-Double value gives #VALUE!, and a value not found gives
	 * #N/A.
	 */
	private Object evalRank(FormulaNode fc,Cell cb) {
		if (fc.getArguments() == null || fc.getArguments().size() < 2 || fc.getArguments().size() > 3) {
			throw  new FormulaException(5,"Invalid formula in " + cb.getRow().getSheet().getName() + ":" + cb.getAddress());
		}


		Object val1 = this.evaluate((FormulaNode)fc.getArguments().get(0),cb);
		Object val2 = this.evaluate((FormulaNode)fc.getArguments().get(1),cb);

		if(val2 instanceof Object[][]){

			Object[][] oa = (Object[][])val2;
			if(val1 instanceof Double){
				double arg1 =((Double)val1).doubleValue();
				// Every row is read with the width of row 0, so the range is taken as rectangular.
				// Non-Double cells are left out of the ranking.
				Object[] oca  = oa[0];
				ArrayList al = new ArrayList();
				for(int i = 0; i < oa.length; i++){
					for(int j = 0; j < oca.length; j++){
						Object aObj = oa[i][j];
						if(aObj instanceof Double){ListAdder.add(al,aObj);}
					}
				}

				// Sorting ascending makes equal values adjacent, so the first match marks the
				// lowest position of a tie.
				Collections.sort(al);

				for(int i = 0; i < al.size(); i++){
					Double dn = (Double)al.get(i);
					if(dn.doubleValue() == arg1){

						// Descending rank skips past every tie before counting what is left.
						// Example: sorted {1,3,3,5} with value 3 ends at i=3, giving 4-3+1 = 2.
						if(fc.getArguments().size() != 3){

							// The index is moved past the matched element before ties are skipped,
							// so rv counts the tied group once.
							i++;
							while((i < al.size() && ((Double)al.get(i)).doubleValue() == arg1)){i++;}
							int rv = al.size() - i + 1;
							return (double)rv;

						} else {
							// The order argument is evaluated only once a match is found, so with
							// no match it is never read and #N/A is returned.
							Object val3 = this.evaluate((FormulaNode)fc.getArguments().get(2),cb);
							if(val3 instanceof Double){
								// The order value is truncated to int, so 0.4 counts as zero and
								// ranks descending.
								if((int)NumberCoercer.toDouble(val3) == 0){
									i++;
									while((i < al.size() && ((Double)al.get(i)).doubleValue() == arg1)){i++;}
									int rv = al.size() - i + 1;
									return (double)rv;									
								} else {
									// A non-zero third argument ranks ascending: the first match
									// at index 1 of {1,3,3,5} gives rank 2.
									int rv = i + 1;
									return (double)rv;
								}
							} else {
								return CellValue.Value;
							}
						}

					}
				}


				// The value was not in the range.
				return CellValue.NA;


			} else {
				return CellValue.Value;
			}

		} else {
			return CellValue.Number;
		}
	}
	
	/**
	 * Takes three to six arguments converted with toNumber; any other count throws
	 * FormulaException code 5. It returns the first conversion error in its evaluation order, then
	 * applies range checks and calls DistributionFunctions.distributionTail. Defaults are 0.0 for
	 * the fourth argument, 0 for the fifth flag and 0.1 for the sixth.
	 */
	private Object evalDistributionTail(FormulaNode fc,Cell cb) {
		int sz = fc.getArguments().size();

		if (fc.getArguments() == null || sz < 3 || sz > 6) {
			throw  new FormulaException(5,"Invalid formula in " + cb.getRow().getSheet().getName() + ":" + cb.getAddress());
		}

		Object val1 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(0),cb),
				this.workbookContext.getWorkbook().getSettings());

		if(val1 instanceof Double){

			double arg1 =((Double)val1).doubleValue();

			Object val2 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(1),cb),
					this.workbookContext.getWorkbook().getSettings());

			if(val2 instanceof Double){

				double arg2 =((Double)val2).doubleValue();
				double arg3 = 0.0d;
				double arg4 = 0.0d;
				boolean lowered = false;

				// With a non-negative second argument the fourth argument is read before the
				// third, so its error is returned first; lowered keeps it from being read twice.
				if(arg2 >= 0 && sz > 3){
					Object val4 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(3),cb),
							this.workbookContext.getWorkbook().getSettings());
					if(val4 instanceof Double){
						arg4 =((Double)val4).doubleValue();
						lowered = true;
					} else { 
						return val4;
					}
				}

				Object val3 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(2),cb),
						this.workbookContext.getWorkbook().getSettings());
				if(val3 instanceof Double){
					arg3 =((Double)val3).doubleValue();

					if(sz > 3){

						if(lowered == false){
							Object val4 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(3),cb),
									this.workbookContext.getWorkbook().getSettings());
							if(val4 instanceof Double){
								arg4 =((Double)val4).doubleValue();
							} else { 
								return val4;
							}
						}
					}

					double unTailed = 0;

					if(sz > 4){
						Object val5 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(4),cb),
								this.workbookContext.getWorkbook().getSettings());
						if(val5 instanceof Double){
							// Any non-zero fifth argument is passed as 1, and zero as 0.
							unTailed =((Double)val5).doubleValue() != 0 ? 1 : 0;
						} else { 
							return val5;
						}				
					}

					double decimals =0.1d;

					if(sz > 5){
						Object val6 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(5),cb),
								this.workbookContext.getWorkbook().getSettings());
						if(val6 instanceof Double){
							decimals = ((Double)val6).doubleValue();
							// A zero sixth argument is replaced by the default 0.1.
							decimals = decimals == 0 ? 0.1d : decimals;
						} else { 
							return val6;
						}
					}

					// These range checks run only after every argument has been converted, so
					// conversion errors take precedence.
					if(arg1 == 0){ return CellValue.Number;}
					// Example: a sixth argument of -1 or -2.5 gives #VALUE!, while -0.5 passes on.
					if(decimals <= -1) {return CellValue.Value;}

					return DistributionFunctions.distributionTail(arg1,arg2,arg3,arg4,unTailed,decimals);

				} else { 
					return val3;
				}

			} else {
				return val2;
			}

		} else {
			return val1;
		}
	}
	
	/**
	 * Builds a labelled seven-row table from a regression. The second argument holds the known
	 * values, flattened to one array, and the first supplies the x matrix; both go to
	 * PolynomialRegression.regression. A null or non-array second argument gives null.
	 */
	private Object evalRegressionReport(FormulaNode fc,Cell cb) {

		Object val2 = this.evaluate((FormulaNode)fc.getArguments().get(1),cb);
		if(val2 == null){return null;}

		if(val2 instanceof Object[]){

			double[][] known = ValueConverter.toMatrix(val2,this.workbookContext.getWorkbook().getSettings());

			// The known values are flattened row by row using the width of row 0. Example: a 2x3
			// range fills indexes 0..5 as row 0 then row 1.
			double[] flatKnown0 = known[0];
			double[] flatKnown = new double[known.length * flatKnown0.length];

			for(int ix = 0; ix < known.length; ix++){

				double[] xa = known[ix];

				for(int xix = 0; xix < flatKnown0.length; xix++){
					flatKnown[ix*flatKnown0.length+xix] = xa[xix];
				}			
			}

			// The first argument is evaluated after the second and converted with toMatrix
			// whatever its type.
			double[][] x = ValueConverter.toMatrix(this.evaluate((FormulaNode)fc.getArguments().get(0),cb),this.workbookContext.getWorkbook().getSettings());

			Object[][] resA = PolynomialRegression.regression(flatKnown,x);
			// The report is always seven rows of subSz columns; only column 0 is filled in rows 0,
			// 3, 4, 5 and 6.
			Object[][] result = new Object[7][];
			// subSz is the number of x columns and fixes the width of every report row. Example:
			// three x columns give rows of length 3, with the labels X(1) to X(3) in row 1.
			int subSz = x[0].length;

			for(int i = 0; i < 7; i++){

				result[i] = new Object[subSz];

				switch (i){

				case 0:
					Object[] ra = result[0];
					ra[0] = new String("Regressn Array ... "+7+" Rows x "+
							IntParser.format(subSz)+" Columns");
					break;

				case 1:
					ra = result[1];
					for(int j = 0; j < subSz;j++){
						ra[j] = new String("X("+IntParser.format(j+1)+") Coefficient");
					}
					break;

				case 2:
					ra = result[2];
					for(int j = 0; j < subSz;j++){
						// Coefficients are read in reverse, so X(1) takes the last entry before
						// the intercept in resA[0].
						ra[j] = resA[0][subSz-j-1];
					}
					break;

				case 3:
					ra = result[3];
					ra[0] = new String("Intercept");
					break;

				case 4:
					ra = result[4];
					// resA[0][subSz], just past the coefficients, is taken as the intercept.
					ra[0] = resA[0][subSz];
					break;

				case 5:
					ra = result[5];
					ra[0] = new String("Std Error");
					break;

				case 6:
					ra = result[6];
					// The standard error is read from resA[2][1].
					ra[0] = resA[2][1];
					break;
				}

			}	

			return result;

		} else {
			return null;
		}
	}
	
	/**
	 * Fits a regression on the logarithms of the known y values from the first argument, against
	 * optional x values from the second. It returns resA with its first row exponentiated. A null
	 * or non-array y argument gives null.
	 */
	private Object evalLogRegression(FormulaNode fc,Cell cb) {

		Object val2 = this.evaluate((FormulaNode)fc.getArguments().get(0),cb);
		if(val2 == null){return null;}

		if(val2 instanceof Object[]){

			double[][] known = ValueConverter.toMatrix(val2,this.workbookContext.getWorkbook().getSettings());

			double[] flatKnown0 = known[0];
			double[] flatKnown = new double[known.length * flatKnown0.length];

			for(int ix = 0; ix < known.length; ix++){

				double[] xa = known[ix];

				for(int xix = 0; xix < flatKnown0.length; xix++){
					flatKnown[ix*flatKnown0.length+xix] = xa[xix];
				}			
			}

			// Every known y must be positive because it is replaced by its logarithm; the first
			// value at or below zero gives #NUM!.
			for(int ix = 0; ix < flatKnown.length; ix++){
				if(flatKnown[ix] <= 0){
					return CellValue.Number;
				}
				flatKnown[ix] = Math.log(flatKnown[ix]);
			}

			// x is built from the second argument only when one exists; a missing or empty matrix
			// falls back to the default column below.
			double[][] x = fc.getArguments().size() > 1 ? ValueConverter.toMatrix(this.evaluate((FormulaNode)fc.getArguments().get(1),cb),this.workbookContext.getWorkbook().getSettings()) : null;
			if(x == null || x.length == 0){
				// default known x values are 1..n
				x = new double[flatKnown.length][];
				// Example: four y values give the x rows {1}, {2}, {3} and {4}.
				for(int i = 0; i < flatKnown.length; i++){
					double[] da = new double[1];
					da[0] = i + 1;
					x[i] = da;
				}

			} else {

				// A single row as long as the y values is turned into a column so each y has its
				// own row of x.
				if(x.length == 1 && x[0].length == flatKnown.length){
					x = PolynomialRegression.transpose(x);
				}
			}

			// resA is the table returned by regression. The loops below edit it in place, and the
			// same array is returned.
			Object[][] resA = PolynomialRegression.regression(flatKnown,x);

			// Coefficients are raised back with exp, since the fit was done on log y.
			for(int ix = 0; ix < resA[0].length; ix++){
				resA[0][ix] = new Double(Math.exp(((Double)resA[0][ix]).doubleValue()));		
			}

			// Rows 2 to 4 keep only their first two cells; the rest become the "#N/A" text.
			for(int ix = 2; ix < 5; ix++){
				Object[] oa = resA[ix];
				for(int ixx = 2; ixx < oa.length; ixx++){
					oa[ixx] = "#N/A";
				}
			}

			return resA;
		} else {
			return null;
		}
	}
	
	/**
	 * Flattens the first two arguments to vectors, reads a number from the third and optionally
	 * from a fourth, and passes them to CorrelationOps.forecast or forecastWithOption. Null
	 * arguments give null, and conversion errors are returned in argument order.
	 */
	private Object evalForecast(FormulaNode fc,Cell cb) {

		Object val1 = this.evaluate((FormulaNode)fc.getArguments().get(0),cb);
		if(val1 == null){return null;}

		val1 = ValueConverter.toVector(val1,cb,this.workbookContext.getWorkbook().getSettings(),true);
		if(val1 instanceof CellValue){return val1;}
		// toVector is relied on to return either a CellValue or a double[], so the cast comes only
		// after the error check.
		double[] x = (double [])val1;

		Object val2 = this.evaluate((FormulaNode)fc.getArguments().get(1),cb);
		if(val2 == null){return null;}

		val2 = ValueConverter.toVector(val2,cb,this.workbookContext.getWorkbook().getSettings(),true);
		if(val2 instanceof CellValue){return val2;}
		double[] known_x = (double [])val2;

		Object val3 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(2),cb),
				this.workbookContext.getWorkbook().getSettings());
		if(val3 instanceof CellValue){return val3;}
		// Will coerse val3 to Double and use that
		double dx = ((Double)val3).doubleValue();

		// A fourth argument routes to the variant that also takes it.
		if(fc.getArguments().size() > 3){
			Object val4 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(3),cb),
					this.workbookContext.getWorkbook().getSettings());
			if(val4 instanceof CellValue){return val4;}
			double moveDown = ((Double)val4).doubleValue();
			return CorrelationOps.forecastWithOption(x,known_x,dx,moveDown);
		} else {
			return CorrelationOps.forecast(x,known_x,dx);
		}
	}
	
	/**
	 * Flattens two samples, checks the tails and test-type arguments, and returns the result of
	 * TTestOps.tTest. A null sample gives null, and conversion errors are returned in argument
	 * order.
	 */
	private Object evalTTest(FormulaNode fc,Cell cb) {

		// 0: TTest range_x
		// 1: TTest range_y
		// 2: TTest tails : 1/2
		// 3: TTest type : 1 to 3
	
		Object val1 = this.evaluate((FormulaNode)fc.getArguments().get(0),cb);
		if(val1 == null){return null;}

		val1 = ValueConverter.toVector(val1,cb,this.workbookContext.getWorkbook().getSettings(),true);
		if(val1 instanceof CellValue){return val1;}
		double[] sample1 = (double [])val1;

		Object val2 = this.evaluate((FormulaNode)fc.getArguments().get(1),cb);
		if(val2 == null){return null;}

		val2 = ValueConverter.toVector(val2,cb,this.workbookContext.getWorkbook().getSettings(),true);
		if(val2 instanceof CellValue){return val2;}
		double[] sample2 = (double [])val2;

		Object val3 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(2),cb),
				this.workbookContext.getWorkbook().getSettings());
		if(val3 instanceof CellValue){return val3;}
		int tails = (int)NumberCoercer.toDouble(val3);
		// Tails must be 1 or 2 after truncation to int, so 2.7 counts as 2.
		if(tails != 1 && tails != 2) {return CellValue.Number;}

		Object val4 = ValueConverter.toNumber(this.evaluate((FormulaNode)fc.getArguments().get(3),cb),
				this.workbookContext.getWorkbook().getSettings());
		if(val4 instanceof CellValue){return val4;}
		// Example: 3.9 truncates to 3 and is allowed, while 0.5 truncates to 0 and gives #NUM!.
		int sampleType = (int)NumberCoercer.toDouble(val4);
		// The test type must truncate to 1, 2 or 3.
		switch (sampleType) {
		case 1:
		case 2:
		case 3:{
			break;
		}
		default:
			return CellValue.Number;
		}


		return TTestOps.tTest(sample1,sample2,tails,sampleType);
	}
	
	/**
	 * Converts the first tf arguments to matrices with toMatrixOrError, then picks a matrix
	 * operation from the index of the function key. The caller chooses tf; when tf is 1, Y stays
	 * null.
	 */
	private Object evalMatrixFunction(FormulaNode fc,Cell cb, int tf) {

		Object[] oa = new Object[tf];

		for(int i = 0;i < tf; i++){

			FormulaNode argNode = (FormulaNode)fc.getArguments().get(i);
			Object val  = this.evaluate(argNode,cb);

			// A null conversion result is stored as is, so X or Y may be null below.
			Object res = ValueConverter.toMatrixOrError(val,this.workbookContext.getWorkbook().getSettings());

			// The first argument that converts to an error ends evaluation; later ones are not
			// evaluated.
			if (res != null && res instanceof CellValue) {return res;}

			oa[i] = res;
		}

		double[][] X =  (double[][])oa[0];
		double[][] Y = null;
		if(tf > 1){Y = (double[][])oa[1];}

		switch (FUNCTION_IDS.indexOf(fc.getFunctionKey())) {
		case 107:
			return CorrelationOps.combineMatrices(X,Y);
		case 232:
			// For the product, the column count of X must equal the row count of Y.
			if (X[0].length != Y.length) {return CellValue.Value;}
			// Example: an X of 2x3 and a Y of 3x4 pass the check, while a Y of 2x4 gives #VALUE!.
			return ValueConverter.wrapMatrix(PolynomialRegression.multiply(X,Y));
		case 231:
			return ValueConverter.wrapMatrix(PolynomialRegression.inverse(X));
		case 227:
			if (X == null) {return null;}
			// The determinant needs a square matrix; other shapes give #VALUE!.
			if (X.length != X[0].length) {return CellValue.Value;}
			// Example: a 3x3 matrix reaches determinant, while a 2x3 matrix has already returned
			// #VALUE!.
			return PolynomialRegression.determinant(X);
		}

		// Function keys not handled here give null.
		return null;
	}
	
}
