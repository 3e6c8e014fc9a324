/*
 * Evaluates spreadsheet operators and functions: double-declining depreciation, plus, minus,
 * multiply, divide, TIME, TRUNC, case change, trim and number parsing. It also resolves cell
 * references and ranges for the function that encloses them. Each operator reads its operands from
 * the node's children by position, evaluates them, and converts them with ValueConverter under the
 * workbook date mode taken from context. Errors are returned as CalcError values rather than
 * thrown, and the first error found usually ends the evaluation. Reference and range methods read
 * cells from a ConstantPool and evaluate them through evaluateCell; the single-cell paths also
 * record dependencies with addDependency.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Evaluates formula nodes against workbook cells. Each operator reads its children through
 * evaluateNumeric, evaluateByType or evaluateText according to node types 1, 2 and 3; any other
 * type leaves the operand null.
 */
class FormulaEvaluator {
	int mode;
	
	private ArrayList operands;
	
	/**
	 * Supplies the date mode for every numeric conversion here, and the workbook name that is
	 * stamped on the ranges built by evalCellReference.
	 */
	WorkbookContext context;
	
	private HashMap nameCache;
	
	// ===================== Private evaluation methods ======================
	
	private Object evalDoubleDecliningDepreciation(FormulaNode node, Cell cell) {
		FormulaNode costNode = (FormulaNode)node.getChildren().get(0);
		FormulaNode salvageNode = (FormulaNode)node.getChildren().get(1);
		FormulaNode lifeNode = (FormulaNode)node.getChildren().get(2);
		FormulaNode periodNode = (FormulaNode)node.getChildren().get(3);
		// All four required arguments are evaluated before any check. Errors from them appear only
		// during conversion, in the order cost, salvage, life, period, so an error in cost hides
		// one in period.
		Object cost = evaluate(costNode, cell);
		Object salvage = (Object)evaluate(salvageNode, cell);
		Object life = (Object)evaluate(lifeNode, cell);
		Object period = (Object)evaluate(periodNode, cell);
		double costDbl;
		double salvageDbl;
		double lifeDbl;
		double periodDbl;
		double factorDbl;
		
		if (cost == null) {
			cost = new Double(0);
		}
		
		if (salvage == null) {
			salvage = new Double(0);
		}
		
		// An empty life means division by zero, so it returns CalcError.Div before any conversion.
		// Empty cost, salvage and period count as 0.
		if (life == null) {
			return CalcError.Div;
		}
		
		if (period == null) {
			period = new Double(0);
		}
		
		cost = ValueConverter.toDouble(cost, context.getSettings().getDateMode());
		
		if (cost instanceof CalcError) {
			return cost;
		}
		
		salvage = ValueConverter.toDouble(salvage, context.getSettings().getDateMode());
		
		if (salvage instanceof CalcError) {
			return salvage;
		}
		
		life = ValueConverter.toDouble(life, context.getSettings().getDateMode());
		
		if (life instanceof CalcError) {
			return life;
		}
		
		period = ValueConverter.toDouble(period, context.getSettings().getDateMode());
		
		if (period instanceof CalcError) {
			return period;
		}
		
		costDbl = ((Double)cost).doubleValue();
		salvageDbl = ((Double)salvage).doubleValue();
		lifeDbl = ((Double)life).doubleValue();
		
		// The earlier null check only catches an empty life. This test catches a life that
		// converts to 0.
		if (lifeDbl == 0) {
			return CalcError.Div;
		}
		
		periodDbl = ((Double)period).doubleValue();
		
		// The optional fifth argument is the rate factor, and it defaults to 2. An empty factor
		// counts as 0, which makes every period's depreciation 0.
		if (node.getChildren().size() > 4) {
			FormulaNode factorNode = (FormulaNode)node.getChildren().get(4);
			Object factor = ValueConverter.toDouble(evaluate(factorNode, cell), context.getSettings().getDateMode());
			
			if (factor == null) {
				factor = new Double(0);
			}
			else if (factor instanceof CalcError) {
				return factor;
			}
			
			factorDbl = ((Double)factor).doubleValue();
		}
		else {
			factorDbl = 2;
		}
		
		// depr starts at 0, so a period of 0 or less skips the loop and returns 0.
		double depr = 0;
		double accumulatedDepr = 0;
		
		// The loop runs ceil(period) times, so a period of 1.5 is treated as 2. Example with cost
		// 1000, salvage 100, life 5 and factor 2: period 1 gives 1000*2/5 = 400, and period 2
		// gives (1000-400)*2/5 = 240.
		for (int n=0; n<periodDbl; n++) {
			// Each period depreciates the remaining book value at the rate factor/life. Continuing
			// the example, period 3 gives (1000-640)*2/5 = 144.
			depr = (costDbl - accumulatedDepr) * factorDbl / lifeDbl;
			
			// Depreciation is capped so the accumulated total never drops the value below salvage.
			// If the cap is hit before the requested period, that period and every later one
			// return 0. If it is hit in the requested period, the capped remainder is returned.
			if (depr > costDbl - salvageDbl - accumulatedDepr) {
				depr = costDbl - salvageDbl - accumulatedDepr;
				
				if (n != periodDbl - 1) {
					return 0d;
				}
				
				break;
			}
			
			accumulatedDepr += depr;
		}
		
		return new Double(depr);
	}
	
	/**
	 * Handles both binary and unary plus. Binary addition shares ScalarLogic.addOrSubtract with
	 * evalSubtraction, and the boolean flag selects the operation.
	 */
	private Object evalAddition(FormulaNode node, Cell cell) {
		Object childVal1;
		Object childVal2;
		
		// Token id 3 marks a binary plus. Any other id is a unary plus, which passes the single
		// child through; only type-1 children are coerced to a double.
		if (node.getTokenIds()[0] == 3) {
			FormulaNode child1 = (FormulaNode)node.getChildren().get(0);
			FormulaNode child2 = (FormulaNode)node.getChildren().get(1);
			
			childVal1 = null;
			childVal2 = null;
			
			switch (child1.getNodeType()) {
				case 1:
					childVal1 = evaluateNumeric(child1, cell);
					break;
				case 2:
					childVal1 = evaluateByType(child1, cell);
					break;
				case 3:
					childVal1 = evaluateText(child1, cell);
			}
			
			switch (child2.getNodeType()) {
				case 1:
					childVal2 = evaluateNumeric(child2, cell);
					break;
				case 2:
					childVal2 = evaluateByType(child2, cell);
					break;
				case 3:
					childVal2 = evaluateText(child2, cell);
			}
			
			// Blank-as-zero only turns whitespace-only strings into 0. It applies only to binary
			// addition, and it is read from the calling cell's options, so a null cell skips it.
			if (cell != null && cell.getOptions().isBlankAsZero()) {
				if (childVal1 != null
					&& childVal1 instanceof String
					&& "".equals(((String)childVal1).trim())) {
					childVal1 = new Double(0d);
				}
				
				if (childVal2 != null
					&& childVal2 instanceof String
					&& "".equals(((String)childVal2).trim())) {
					childVal2 = new Double(0d);
				}
			}
			
			// Nulls, arrays and errors reach the helper unchanged, because this method does no
			// conversion or error check of its own.
			return ScalarLogic.addOrSubtract(context, childVal1, childVal2, true);
		}
		
		FormulaNode child = (FormulaNode)node.getChildren().get(0);
		
		switch (child.getNodeType()) {
			// Unary plus converts only type-1 children to a double. Type-2 and type-3 results are
			// returned as they are, so for them unary plus is the identity.
			case 1:
				return ValueConverter.toDouble(
					evaluateNumeric(child, cell),
					context.getSettings().getDateMode());
			case 2:
				return evaluateByType(child, cell);
			case 3:
				return evaluateText(child, cell);
			default:
				return null;
		}
	}
	
	/**
	 * Binary minus goes to the same helper as addition, with the flag false. Unary minus accepts
	 * different value types depending on the child's node type.
	 */
	private Object evalSubtraction(FormulaNode node, Cell cell) {
		// Token id 4 marks a binary minus. Any other id negates the single child.
		if (node.getTokenIds()[0] == 4) {
			FormulaNode child1 = (FormulaNode)node.getChildren().get(0);
			FormulaNode child2 = (FormulaNode)node.getChildren().get(1);
			
			Object childVal1 = null;
			Object childVal2 = null;
			
			switch (child1.getNodeType()) {
				case 1:
					childVal1 = evaluateNumeric(child1, cell);
					break;
				case 2:
					childVal1 = evaluateByType(child1, cell);
					break;
				case 3:
					childVal1 = evaluateText(child1, cell);
			}
			
			switch (child2.getNodeType()) {
				case 1:
					childVal2 = evaluateNumeric(child2, cell);
					break;
				case 2:
					childVal2 = evaluateByType(child2, cell);
					break;
				case 3:
					childVal2 = evaluateText(child2, cell);
			}
			
			return ScalarLogic.addOrSubtract(context, childVal1, childVal2, false);
		}
		
		FormulaNode child = (FormulaNode)node.getChildren().get(0);
		Object result;
		Object[] rowArr;
		
		switch (child.getNodeType()) {
			case 1:
				result = evaluateNumeric(child, cell);
				
				if (result == null) {
					return new Double(0);
				}
				
				if (result instanceof CalcError) {
					return result;
				}
				
				// The casts show that code 3 is a Boolean, 14 a Double, 16 a CellRef and 18 a
				// String. The same codes are used throughout the file.
				switch (TypeCodes.codeOf(result.getClass())) {
					case 3:
						// TRUE negates to -1 and FALSE to 0. A null operand gives 0, not an error.
						return new Double(((Boolean)result).booleanValue() ? -1 : 0);
					case 14:
						return new Double(-1 * ((Double)result).doubleValue());
					case 16:
						// A CellRef is negated through its numeric value under the workbook date
						// mode.
						return new Double(-1 * CellAddress.toNumber((CellRef)result, context.getSettings().getDateMode()));
					case 18:
						if (StringChecks.isNumber((String)result)) {
							// Numeric text is parsed and negated, so "12.5" gives -12.5 and "abc"
							// gives CalcError.Value.
							return new Double(-1 * NumberFormatter.parse((String)result));
						}
						
						return CalcError.Value;
					default:
						// For type-1 children, arrays are negated only when this node has a
						// parent; for type-2 children, only when isInArrayContext allows it.
						// Elements are rewritten in place, nulls are kept, and non-numeric
						// elements become CalcError.Value.
						if (node.getParent() != null && ArrayCheck.isArray(result)) {
							Object[] arr = (Object[])result;
							
							for (int n=0; n<arr.length; n++) {
								// Each element of the outer array is cast to a row array, so the
								// value is treated as two-dimensional.
								rowArr = (Object[])ArrayAccess.get(arr, n);
								
								for (int m=0; m<rowArr.length; m++) {
									Object val = ArrayAccess.get(rowArr, m);
									
									if (val == null) {
									}
									else {
										switch (TypeCodes.codeOf(val.getClass())) {
											case 3:
												if (((Boolean)val).booleanValue()) {
													ArrayAccess.set(rowArr, new Double(-1), m);
												}
												else {
													ArrayAccess.set(rowArr, new Double(0), m);
												}
												
												break;
											case 14:
												ArrayAccess.set(rowArr, new Double(-1 * ((Double)val).doubleValue()), m);
												break;
											case 16:
												ArrayAccess.set(rowArr, new Double(-1 * CellAddress.toNumber((CellRef)val, context.getSettings().getDateMode())), m);
												break;
											default:
												ArrayAccess.set(rowArr, CalcError.Value, m);
										}
									}
								}
							}
							
							return result;
						}
						
						return CalcError.Value;
				}
			case 2:
				result = evaluateByType(child, cell);
				
				if (result == null) {
					return new Double(0);
				}
				
				if (result instanceof CalcError) {
					return result;
				}
				
				// There is no Boolean case for type-2 children. A Boolean falls to the default
				// branch and, since it is not an array, gives CalcError.Value, whereas a type-1
				// TRUE would give -1.
				switch (TypeCodes.codeOf(result.getClass())) {
					case 14:
						return new Double(-1 * ((Double)result).doubleValue());
					case 16:
						return new Double(-1 * CellAddress.toNumber((CellRef)result, context.getSettings().getDateMode()));
					case 18:
						if (StringChecks.isNumber((String)result)) {
							return new Double(-1 * NumberFormatter.parse((String)result));
						}
						
						return CalcError.Value;
					default:
						if (ArrayCheck.isArray(result) && this.isInArrayContext(child)) {
							Object[] arr = (Object[])result;
							
							for (int n=0; n<arr.length; n++) {
								rowArr = (Object[])ArrayAccess.get(arr, n);
								
								for (int m=0; m<rowArr.length; m++) {
									Object val = ArrayAccess.get(rowArr, m);
									
									if (val == null) {
									}
									else {
										switch (TypeCodes.codeOf(val.getClass())) {
											case 3:
												if (((Boolean)val).booleanValue()) {
													ArrayAccess.set(rowArr, new Double(-1), m);
												}
												else {
													ArrayAccess.set(rowArr, new Double(0), m);
												}
												
												break;
											case 14:
												ArrayAccess.set(rowArr, new Double(-1 * ((Double)val).doubleValue()), m);
												break;
											case 16:
												ArrayAccess.set(rowArr, new Double(-1 * CellAddress.toNumber((CellRef)val, context.getSettings().getDateMode())), m);
												break;
											default:
												ArrayAccess.set(rowArr, CalcError.Value, m);
										}
									}
								}
							}
							
							return result;
						}
						
						return CalcError.Value;
				}
			case 3:
				result = evaluateText(child, cell);
				
				if (result == null) {
					return new Double(0);
				}
				
				if (result instanceof CalcError) {
					return result;
				}
				
				// A text-typed child can be negated only when it yields a Double. Every other type
				// is CalcError.Value.
				switch (TypeCodes.codeOf(result.getClass())) {
					case 14:
						return new Double(-1 * ((Double)result).doubleValue());
					case 16:
					case 18:
					default:
						return CalcError.Value;
				}
			default:
				return null;
		}
	}
	
	/**
	 * Scalar operands are multiplied as doubles, so 3 and 4 give 12. An array on either side sends
	 * the operation to ArrayLogic.multiply instead.
	 */
	private Object evalMultiply(FormulaNode node, Cell cell) {
		FormulaNode child1 = (FormulaNode)node.getChildren().get(0);
		FormulaNode child2 = (FormulaNode)node.getChildren().get(1);
		Object childVal1 = null;
		Object childVal2 = null;
		
		switch (child1.getNodeType()) {
			case 1:
				childVal1 = evaluateNumeric(child1, cell);
				break;
			case 2:
				childVal1 = evaluateByType(child1, cell);
				break;
			case 3:
				childVal1 = evaluateText(child1, cell);
		}
		
		switch (child2.getNodeType()) {
			case 1:
				childVal2 = evaluateNumeric(child2, cell);
				break;
			case 2:
				childVal2 = evaluateByType(child2, cell);
				break;
			case 3:
				childVal2 = evaluateText(child2, cell);
		}
		
		// A null left operand counts as 0. An array on the left goes to ArrayLogic before the
		// right side is checked, so ArrayLogic may receive a null right operand.
		if (childVal1 == null) {
			childVal1 = new Double(0);
		}
		else if (ArrayCheck.isArray(childVal1)) {
			return ArrayLogic.multiply(context, childVal1, childVal2);
		}
		else {
			childVal1 = ValueConverter.toDouble(childVal1, context.getSettings().getDateMode());
		}
		
		if (childVal1 instanceof CalcError) {
			return childVal1;
		}
		
		// A null right operand gives 0 without conversion. By this point the left side is already
		// a converted Double or has returned an error.
		if (childVal2 == null) {
			return new Double(0);
		}
		else if (ArrayCheck.isArray(childVal2)) {
			// When only the right side is an array, the left side has already been converted, so
			// ArrayLogic receives a Double scalar on the left.
			return ArrayLogic.multiply(context, childVal1, childVal2);
		}
		else {
			childVal2 = ValueConverter.toDouble(childVal2, context.getSettings().getDateMode());
		}
		
		if (childVal2 instanceof CalcError) {
			return childVal2;
		}
		
		return new Double(((Double)childVal1).doubleValue() * ((Double)childVal2).doubleValue());
	}
	
	/**
	 * The left operand is evaluated and checked before the right child is evaluated, so a
	 * left-side error means the right child is never evaluated.
	 */
	private Object evalDivide(FormulaNode node, Cell cell) {
		FormulaNode child1 = (FormulaNode)node.getChildren().get(0);
		FormulaNode child2 = (FormulaNode)node.getChildren().get(1);
		Object childVal1 = null;
		Object childVal2 = null;
		
		switch (child1.getNodeType()) {
			case 1:
				childVal1 = evaluateNumeric(child1, cell);
				break;
			case 2:
				childVal1 = evaluateByType(child1, cell);
				break;
			case 3:
				childVal1 = evaluateText(child1, cell);
		}
		
		// A left-side error returns before the right child is evaluated. A null numerator counts
		// as 0, but a null divisor gives CalcError.Div.
		if (childVal1 == null) {
			childVal1 = new Double(0);
		}
		else if (childVal1 instanceof CalcError) {
			return childVal1;
		}
		
		// Unlike evalMultiply, no ValueConverter conversion happens here, so both operands reach
		// ScalarLogic.divide or ArrayLogic.divide in their raw form.
		switch (child2.getNodeType()) {
			case 1:
				childVal2 = evaluateNumeric(child2, cell);
				break;
			case 2:
				childVal2 = evaluateByType(child2, cell);
				break;
			case 3:
				childVal2 = evaluateText(child2, cell);
		}
		
		if (childVal2 == null) {
			return CalcError.Div;
		}
		else if (childVal2 instanceof CalcError) {
			return childVal2;
		}
		
		// ArrayLogic is used if either side is an array. Otherwise ScalarLogic is used.
		if (!(childVal1 instanceof Object[]) && !(childVal2 instanceof Object[])) {
			return ScalarLogic.divide(context, childVal1, childVal2);
		}
		
		return ArrayLogic.divide(context, childVal1, childVal2);
	}
	
	/**
	 * Builds a fraction of a day from hour, minute and second. For example, 12:00:00 gives
	 * 43200/86400 = 0.5.
	 */
	private Object evalTime(FormulaNode node, Cell cell) {
		Object[] ch = new Object[3];
		int n;
		
		for (n=0; n<3; n++) {
			ch[n] = evaluate((FormulaNode)node.getChildren().get(n), cell);
			// Each argument is converted and checked before the next one is evaluated, so an error
			// in the hour stops evaluation before the minute.
			ch[n] = ValueConverter.toNumeric(ch[n], context.getSettings().getDateMode());
			
			if (ch[n] instanceof CalcError) {
				return ch[n];
			}
			
			// Numbers are truncated to int. A CellRef contributes only its hour, minute or second,
			// matching the argument position.
			switch (TypeCodes.codeOf(ch[n].getClass())) {
				case 14:
					// The int cast truncates toward zero, so 1.9 becomes 1 and -1.9 becomes -1.
					ch[n] = new Integer((int)NumberCoercer.toDouble(ch[n]));
					break;
				case 16:
					switch (n) {
						case 0:
							ch[0] = new Integer(((CellRef)ch[0]).getHour());
							break;
						case 1:
							ch[1] = new Integer(((CellRef)ch[1]).getMinute());
							break;
						case 2:
							ch[2] = new Integer(((CellRef)ch[2]).getSecond());
					}
					
					break;
				default:
					// Any value that is neither code 14 nor code 16 after conversion, such as a
					// Boolean or text, gives CalcError.Value.
					return CalcError.Value;
			}
		}
		
		int hour = ((Integer)ch[0]).intValue();
		int minute = ((Integer)ch[1]).intValue();
		int second = ((Integer)ch[2]).intValue();
		// Overflow carries upward and the hour wraps at 24. Example: hour 25, minute 0, second
		// 3661 becomes hour 2, minute 1, second 1, so daySec is 7261 and the result is 7261/86400.
		// Java's % keeps the sign, so negative inputs can leave daySec negative, and that case
		// gives CalcError.Number.
		minute += second / 60;
		second %= 60;
		hour += minute / 60;
		minute %= 60;
		// Reducing the hour modulo 24 discards whole days, so a non-negative result is always
		// below 1.
		hour %= 24;
		int daySec = hour * 3600 + minute * 60 + second;
		double time = daySec / 86400d;
		
		if (time < 0) {
			return CalcError.Number;
		}
		
		return new Double(time);
	}
	
	/**
	 * Truncates a number to a digit count taken from an optional second argument. Without that
	 * argument, exp stays 0 and the value is cut to a whole number.
	 */
	private Object evalTruncate(FormulaNode node, Cell cell) {
		Object ch1 = evaluate((FormulaNode)node.getChildren().get(0), cell);
		Object ch2 = null;
		double val;
		double fmt;
		int exp = 0;
		ch1 = ValueConverter.toNumeric(ch1, context.getSettings().getDateMode());
		
		if (ch1 instanceof CalcError) {
			return ch1;
		}
		
		if (node.getChildren().size() == 2) {
			ch2 = evaluate((FormulaNode)node.getChildren().get(1), cell);
			ch2 = ValueConverter.toNumeric(ch2, context.getSettings().getDateMode());
			
			if (ch2 instanceof CalcError) {
				return ch2;
			}
		}
		
		// After toNumeric, the value is read either as a CellRef, converted under the date mode,
		// or as a Double.
		if (ch1 instanceof CellRef) {
			val = CellAddress.toNumber((CellRef)ch1, context.getSettings().getDateMode());
		}
		else {
			val = ((Double)ch1).doubleValue();
		}
		
		// Zero is returned at once and skips the scaling below.
		if (val == 0) {
			return new Double(val);
		}
		
		if (ch2 != null) {
			// The digit count is truncated to int, so 1.9 digits means 1.
			exp = (int)NumberCoercer.toDouble(ch2);
		}
		
		// The scale is computed before exp is clamped, so a negative digit count truncates to the
		// left of the point. Example: 123.4 with exp -1 gives floor(12.34)/0.1 = 120. The clamped
		// exp is used only for the final rounding.
		fmt = Math.pow(10, exp);
		
		if (exp < 0) {
			exp = 0;
		}
		
		// Truncation goes toward zero, so positive values use floor and negative values use ceil.
		// Example: 3.789 with exp 2 gives 3.78, and -3.789 gives -3.78. PowerMath.round then trims
		// any floating-point residue left by the division.
		if (val > 0) {
			val = Math.floor(val * fmt) / fmt;
			return new Double(PowerMath.round(val, exp));
		}
		else {
			val = Math.ceil(val * fmt) / fmt;
			return new Double(PowerMath.round(val, exp));
		}
	}
	
	/**
	 * Serves both the upper-case and lower-case operations through the toUpper flag. The change
	 * uses String's default-locale conversion on the text from BuilderText.asString.
	 */
	private Object evalChangeCase(FormulaNode node, Cell cell, boolean toUpper) {
		Object val = evaluate((FormulaNode)node.getChildren().get(0), cell);
		
		// A null value becomes an empty string, while errors pass through unchanged.
		if (val == null) {
			return "";
		}
		
		if (val instanceof CalcError) {
			return val;
		}
		else if (toUpper) {
			return BuilderText.asString(val).toUpperCase();
		}
		else {
			return BuilderText.asString(val).toLowerCase();
		}
	}
	
	/**
	 * Trims leading and trailing whitespace from a single value, or from every element of an
	 * array.
	 */
	private Object evalTrimText(FormulaNode node, Cell cell) {
		Object val = evaluate((FormulaNode)node.getChildren().get(0), cell);
		
		// Null stays null here, unlike the case-change method. Arrays are trimmed in place, and
		// null rows and cells are skipped.
		if (val == null) {
			return null;
		}
		
		if (val instanceof CalcError) {
			return val;
		}
		else if (ArrayCheck.isArray(val)) {
			Object[] arr = (Object[])val;
			Object[] rowArr;
			Object rowVal;
			int row;
			int col;
			
			for (row=0; row<arr.length; row++) {
				rowArr = (Object[])ArrayAccess.get(arr, row);
				
				if (rowArr == null) {
					continue;
				}
				
				for (col=0; col<rowArr.length; col++) {
					rowVal = ArrayAccess.get(rowArr, col);
					
					if (rowVal != null) {
						// Array elements are turned into text with BuilderText.asString before
						// trimming, so a numeric element is stored back as a String. The scalar
						// branch uses ValueConverter.toText instead.
						ArrayAccess.set(rowArr, BuilderText.asString(rowVal).trim(), col);
					}
				}
			}
			
			return val;
		}
		else {
			// Only this scalar path can fail during conversion, which is why its result is checked
			// for CalcError.
			val = ValueConverter.toText(val);
			
			if (val instanceof CalcError) {
				return val;
			}
			
			return ((String)val).trim();
		}
	}
	
	/**
	 * Parses a value as a number. Text is stripped of commas, then parsed.
	 */
	private Object evalNumberValue(FormulaNode node, Cell cell) {
		Object val = evaluate((FormulaNode)node.getChildren().get(0), cell);
		
		// An empty value counts as 0 and Booleans are rejected. A String comes back from
		// StringChecks.parse only when the text is not numeric, so that result is an error.
		if (val == null) {
			return new Double(0);
		}
		
		switch (TypeCodes.codeOf(val.getClass())) {
			case 3:
				return CalcError.Value;
			case 18:
				String s = BuilderText.asString(val);
				s = StringUtils.replace(s, ",", null);
				
				if (s == null || "".equals(s)) {
					return CalcError.Value;
				}
				
				val = StringChecks.parse(s, true);
				
				if (val instanceof String) {
					return CalcError.Value;
				}
				
				return val;
			default:
				// Doubles, CellRefs, errors and arrays are returned exactly as evaluated, so an
				// error in the argument passes straight through.
				return val;
		}
	}
	
	/**
	 * Evaluates simple cell value; depending on the enclosing function
	 * the result may be a cell range instead of the cell's value
	 */
	private Object evalCellReference(FormulaNode parent, ConstantPool source, Cell cell, int refRow, int refCol) {
		Cell refCell;
		Object result;
		
		// A reference with no enclosing function always evaluates the cell and records it as a
		// dependency of the current cell.
		if (parent == null || parent.getParent() == null) {
			refCell = source.getCells().getCell(refRow, refCol, false);
			addDependency(cell, refCell);
			return evaluateCell(refCell);
		}
		
		// The enclosing function's name is looked up in functionIds, and the resulting code
		// decides whether the reference becomes a value, a range, a position or a count.
		switch (FormulaEvaluator.functionIds.lookup(parent.getParent().getName())) {
			case 36:
				// A reference used as the second argument of the enclosing function becomes a
				// one-cell CellRange, not the cell's value. This branch also sets the workbook
				// name and sheet, which the code-23 branch leaves unset.
				if (parent.getParent().getChildren().get(1) == parent) {
					CellRange rng = new CellRange();
					rng.bounds.firstRow = rng.bounds.lastRow = refRow;
					rng.bounds.firstColumn = rng.bounds.lastColumn = refCol;
					rng.sheetName = source.getSheetName();
					rng.workbookName = context.getWorkbook().getName();
					rng.sheet = source;
					return rng;
				}
				else {
					refCell = source.getCells().getCell(refRow, refCol, false);
					addDependency(cell, refCell);
				}
				
				// A referenced cell of type 7 yields null instead of its evaluated value.
				if (refCell.getCellType() == 7) {
					return null;
				}
				
				return evaluateCell(refCell);
			case 23:
				if (parent.getParent().getChildren().get(1) == parent) {
					CellRange rng = new CellRange();
					rng.bounds.firstRow = rng.bounds.lastRow = refRow;
					rng.bounds.firstColumn = rng.bounds.lastColumn = refCol;
					rng.sheetName = source.getSheetName();
					return rng;
				}
				else {
					refCell = source.getCells().getCell(refRow, refCol, false);
					addDependency(cell, refCell);
				}
				
				if (refCell.getCellType() == 7) {
					return null;
				}
				
				return evaluateCell(refCell);
			case 24:
				// Column and row indexes are zero-based, so code 24 and code 32 return them plus
				// one.
				return new Double(refCol + 1);
			// Codes 24, 25, 26 and 32 answer from the reference itself without reading the cell,
			// so no dependency is recorded for them.
			case 25:
			case 26:
				return new Double(1);
			case 27:
				refCell = source.getCells().getCell(refRow, refCol, false);
				addDependency(cell, refCell);
				return evaluateCell(refCell);
			case 28:
			case 29:
				refCell = source.getCells().getCell(refRow, refCol, false);
				addDependency(cell, refCell);
				result = evaluateCell(refCell);
				
				// An empty referenced cell contributes a count of 0.
				if (result == null) {
					return new Double(0);
				}
				
				// COUNTA counts any non-null value. The other counting case counts only values
				// with type code 14.
				if ("COUNTA".equals(parent.getParent().getName())) {
					return new Double(1);
				}
				
				if (TypeCodes.codeOf(result.getClass()) == 14) {
					return new Double(1);
				}
				
				return new Double(0);
			case 30:
			case 31:
				// findCell is used here so that a cell that does not exist returns null before any
				// dependency is recorded.
				refCell = source.getCells().findCell(refRow, refCol);
				
				if (refCell == null) {
					return null;
				}
				
				addDependency(cell, refCell);
				result = evaluateCell(refCell);
				
				// Under IF, any argument other than the condition gets the raw cell value. Only
				// the condition is coerced to a Boolean.
				if ("IF".equals(parent.getParent().getName())
						&& parent.getParent().getChildren().get(0) != parent) {
					return result;
				}
				// An empty cell used as a condition counts as FALSE.
				if (result == null) {
					return Boolean.FALSE;
				}
				if (TypeCodes.codeOf(result.getClass()) == 14) {
					// No finite positive double is smaller than Double.MIN_VALUE, so this test is
					// true only for an exact zero.
					if (Math.abs(((Double)result).doubleValue()) < Double.MIN_VALUE) {
						return Boolean.FALSE;
					}
					
					return Boolean.TRUE;
				}
				// A Boolean cell value is returned unchanged as the condition.
				if (TypeCodes.codeOf(result.getClass()) == 3) {
					return (Boolean)result;
				}
				
				// other values are looked up by their upper-case text
				String text = BuilderText.asString(result).toUpperCase();
				
				// Text is matched against the same functionIds table. Code 37 maps to TRUE, code
				// 38 maps to FALSE, and any other text yields null.
				switch (FormulaEvaluator.functionIds.lookup(text)) {
					case 37:
						return Boolean.TRUE;
					case 38:
						return Boolean.FALSE;
					default:
						return null;
				}
			case 32:
				return new Double(refRow + 1);
			case 33:
				refCell = source.getCells().getCell(refRow, refCol, false);
				addDependency(cell, refCell);
				
				switch (refCell.getCellType()) {
					case 7:
						return null;
					default:
						return evaluateCell(refCell);
				}
			case 34:
			case 35:
				// Codes 34 and 35 always produce a one-cell range carrying the workbook name,
				// sheet name and sheet. No cell is read, so no dependency is recorded.
				CellRange rng = new CellRange();
				rng.bounds.firstRow = rng.bounds.lastRow = refRow;
				rng.bounds.firstColumn = rng.bounds.lastColumn = refCol;
				rng.workbookName = context.getWorkbook().getName();
				rng.sheetName = source.getSheetName();
				rng.sheet = source;
				return rng;
			default:
				// Any other enclosing function gets the cell's value, with the same type-7 rule
				// used by codes 23 and 36.
				refCell = source.getCells().getCell(refRow, refCol, false);
				addDependency(cell, refCell);
				
				if (refCell.getCellType() == 7) {
					return null;
				}
				
				return evaluateCell(refCell);
		}
	}
	
	/**
	 * Evaluate a numeric range (double[][] matrix)
	 */
	private Object evalNumericRange(FormulaNode parent, ConstantPool source, Cell cell, int startRow, int endRow, int startCol, int endCol, boolean zerosForErrors, boolean zerosForBlanks) {
		// The matrix is sized from inclusive bounds. Example: rows 2..4 and columns 1..2 give a
		// 3x2 matrix.
		double[][] result = new double[endRow - startRow + 1][];
		Object cellVal;
		Cell curCell;
		RowData row;
		
		for (int n=0; n<=endRow-startRow; n++) {
			result[n] = new double[endCol - startCol + 1];
		}
		
		// Indexes are offset by startRow and startCol, so result[0][0] always holds the top-left
		// cell of the range.
		for (int rowId=startRow; rowId<=endRow; rowId++) {
			row = source.getCells().getRows().getRow(rowId);
			
			// Rows are allocated as zeros up front, so a missing row always reads as zeros, even
			// when zerosForBlanks is false. Only a missing cell inside a present row, or a null
			// cell value, returns CalcError.Value in that case.
			if (row == null) {
				continue;
			}
			
			for (int colId=startCol; colId<=endCol; colId++) {
				curCell = row.getCell(colId);
				
				if (curCell == null) {
					if (!zerosForBlanks) {
						// Returning here drops the partly filled matrix, so the caller receives
						// only the error.
						return CalcError.Value;
					}
					else {
						result[rowId - startRow][colId - startCol] = 0;
						continue;
					}
				}
				
				// Range cells are evaluated here but, unlike in evalCellReference, they are not
				// passed to addDependency.
				cellVal = evaluateCell(curCell);
				
				if (cellVal == null) {
					if (!zerosForBlanks) {
						return CalcError.Value;
					}
					else {
						result[rowId - startRow][colId - startCol] = 0;
						continue;
					}
				}
				
				// With zerosForErrors set, both errors and non-numeric values become 0. Without
				// it, the error itself is returned, and non-numeric values give CalcError.Value.
				if (cellVal instanceof CalcError) {
					if (zerosForErrors) {
						result[rowId - startRow][colId - startCol] = 0;
					}
					else {
						return cellVal;
					}
				}
				else {
					switch (TypeCodes.codeOf(cellVal.getClass())) {
						case 14:
							result[rowId - startRow][colId - startCol] = ((Double)cellVal).doubleValue();
							break;
						case 16:
							result[rowId - startRow][colId - startCol] = CellAddress.toNumber((CellRef)cellVal, context.getSettings().getDateMode());
							break;
						default:
							if (zerosForErrors) {
								result[rowId - startRow][colId - startCol] = 0;
							}
							else {
								return CalcError.Value;
							}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Evaluate a numeric range (double[][] matrix), stopping at the first error
	 */
	private Object evalNumericRangeStrict(FormulaNode parent, ConstantPool source, Cell cell, int startRow, int endRow, int startCol, int endCol) {
		double[][] result = new double[endRow - startRow + 1][];
		Object cellVal;
		Cell curCell;
		RowData row;
		
		for (int n=0; n<=endRow-startRow; n++) {
			result[n] = new double[endCol - startCol + 1];
		}
		
		for (int rowId=startRow; rowId<=endRow; rowId++) {
			row = source.getCells().getRows().getRow(rowId);
			
			if (row == null) {
				continue;
			}
			
			for (int colId=startCol; colId<=endCol; colId++) {
				curCell = row.getCell(colId);
				
				// Missing cells and empty values always read as 0 here, because this method has no
				// blank flag.
				if (curCell == null) {
					result[rowId - startRow][colId - startCol] = 0;
					continue;
				}
				
				cellVal = evaluateCell(curCell);
				
				if (cellVal == null) {
					result[rowId - startRow][colId - startCol] = 0;
					continue;
				}
				
				// Cells are scanned row by row, left to right, so the error returned is the first
				// one in that order.
				if (cellVal instanceof CalcError) {
					return cellVal;
				}
				else {
					switch (TypeCodes.codeOf(cellVal.getClass())) {
						case 14:
							result[rowId - startRow][colId - startCol] = ((Double)cellVal).doubleValue();
							break;
						case 16:
							result[rowId - startRow][colId - startCol] = CellAddress.toNumber((CellRef)cellVal, context.getSettings().getDateMode());
							break;
						// Non-numeric values are left at the pre-filled zero. Only a CalcError
						// stops the scan.
						default:
							break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Evaluate a range to a double[][] matrix, using zero for every
	 * value that is not a number
	 */
	private Object evalLenientRange(FormulaNode parent, ConstantPool source, Cell cell, int startRow, int endRow, int startCol, int endCol) {
		double[][] result = new double[endRow - startRow + 1][];
		Object cellVal;
		Cell curCell;
		RowData row;
		
		for (int n=0; n<=endRow-startRow; n++) {
			result[n] = new double[endCol - startCol + 1];
		}
		
		for (int rowId=startRow; rowId<=endRow; rowId++) {
			row = source.getCells().getRows().getRow(rowId);
			
			if (row == null) {
				continue;
			}
			
			for (int colId=startCol; colId<=endCol; colId++) {
				curCell = row.getCell(colId);
				
				// A missing cell keeps the zero that was filled in when the row was allocated.
				if (curCell == null) {
					continue;
				}
				
				cellVal = (Object)evaluateCell(curCell);
				
				// Only Double values are kept. Errors, text, and CellRef values all become 0,
				// unlike the other range methods, which convert CellRef through
				// CellAddress.toNumber.
				if (result != null && cellVal instanceof Double) {
					result[rowId - startRow][colId - startCol] = ((Double)cellVal).doubleValue();
				}
				else {
					result[rowId - startRow][colId - startCol] = 0;
				}
			}
		}
		
		return result;
	}
	
}
