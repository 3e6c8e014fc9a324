/*
 * Evaluates single spreadsheet-style functions for one cell and returns a Double, String, array,
 * boxed Integer, null or a CellValue error. Each eval method reads its argument nodes from fn.d(),
 * evaluates each one with evaluate2 against the same cell, and then sorts the result by type
 * through ValueCoercion or TypeCodes.a. The usual rule is that the first CellValue met is returned
 * at once, but evalCountA, evalCount and evalIsBlank absorb errors, and evalCellInfo replaces
 * them. All the methods share context, which supplies the settings value context.b().a() for every
 * coercion and the sheet lookups context.h(). Wrong argument counts are not error values: they
 * throw FormulaException with code 5, naming the sheet and the cell.
 */
package com.priredex.export.birt.xlsx.obfuscated;
import java.util.HashMap;

class FormulaEvaluator {

	/**
	 * Shared by every method: context.b().a() is passed to each coercion and number conversion,
	 * and context.h() resolves sheet indices, the current book id J() and external references E().
	 */
	Workbook2 context;
	private HashMap cache;
	private HashMap nameCache;
	private int[] dimensions;
	int mode;

	/**
	 * Evaluates three arguments in order. It stops at the first one that does not coerce to Double
	 * and returns that value unchanged. The first argument must be >= 0 and the second > 0,
	 * otherwise the result is CellValue.Number.
	 */
	private Object evalIf(FormulaNode fn, Cell cell) {
		Object rtn;
		// Each argument is evaluated only after the one before it has passed, so once an earlier
		// argument fails, no later argument node is ever evaluated.
		rtn = evaluate2((FormulaNode) fn.d().get(0), cell);
		rtn = ValueCoercion.f(rtn, context.b().a());
		if (rtn instanceof Double) {
			double aimed = ((Double) rtn).doubleValue();
			if (aimed < 0) {
				return CellValue.Number;
			}
			rtn = evaluate2((FormulaNode) fn.d().get(1), cell);
			rtn = ValueCoercion.f(rtn, context.b().a());
			if (rtn instanceof Double) {
				double dif = ((Double) rtn).doubleValue();
				if (dif <= 0) {
					return CellValue.Number;
				}
				rtn = evaluate2((FormulaNode) fn.d().get(2), cell);
				rtn = ValueCoercion.f(rtn, context.b().a());
				if (rtn instanceof Double) {
					boolean type = ((Double) rtn).doubleValue() == 0.0D ? false
							: true;
					// The first argument is truncated toward zero, so 3.7 is passed as 3. Any
					// nonzero third argument means true.
					return ComparisonOps.a((int) aimed, dif, type);
				}
				return rtn;
			}
			return rtn;
		}
		return rtn;
	}

	/**
	 * Same stop-at-first-non-number pattern as evalIf. A negative third argument yields
	 * CellValue.Number, and any nonzero flag means true.
	 */
	private Object evalPayment(FormulaNode fn, Cell cell) {
		Object rtn;
		// Only the third argument has a range check. rate and nper reach BetaMath.a with any
		// value, and a pv of exactly 0 is accepted.
		rtn = evaluate2((FormulaNode) fn.d().get(0), cell);
		rtn = ValueCoercion.f(rtn, context.b().a());
		if (rtn instanceof Double) {
			double rate = ((Double) rtn).doubleValue();
			rtn = evaluate2((FormulaNode) fn.d().get(1), cell);
			rtn = ValueCoercion.f(rtn, context.b().a());
			if (rtn instanceof Double) {
				double nper = ((Double) rtn).doubleValue();
				rtn = evaluate2((FormulaNode) fn.d().get(2), cell);
				rtn = ValueCoercion.f(rtn, context.b().a());
				if (rtn instanceof Double) {
					double pv = ((Double) rtn).doubleValue();
					if (pv < 0) {
						return CellValue.Number;
					}
					rtn = evaluate2((FormulaNode) fn.d().get(3), cell);
					rtn = ValueCoercion.f(rtn, context.b().a());
					if (rtn instanceof Double) {
						boolean type = ((Double) rtn).doubleValue() == 0.0D ? false
								: true;
						return BetaMath.a(rate, nper, pv, type);
					}
					return rtn;
				}
				return rtn;
			}
			return rtn;
		}
		return rtn;
	}

	/**
	 * The single argument is coerced with ValueCoercion.f, and a Double result is passed boxed to
	 * BetaMath.b. Any other result of the coercion, an error for example, is returned unchanged.
	 */
	private Object evalEven(FormulaNode fn, Cell cell) {
		Object rtn = evaluate2((FormulaNode) fn.d().get(0), cell);
		rtn = ValueCoercion.f(rtn, context.b().a());
		if (rtn instanceof Double) {
			return BetaMath.b(((Double) rtn));
		}
		return rtn;
	}

	/**
	 * Works like evalEven, except that the unboxed double goes to BetaMath.a.
	 */
	private Object evalOdd(FormulaNode fn, Cell cell) {
		Object rtn = evaluate2((FormulaNode) fn.d().get(0), cell);
		rtn = ValueCoercion.f(rtn, context.b().a());
		if (rtn instanceof Double) {
			return BetaMath.a(((Double) rtn).doubleValue());
		}
		return rtn;
	}

	/**
	 * Each usable value is divided by (1 + rate)^n. The period n starts at 1 and grows only when a
	 * value is actually used, so nulls and skipped types do not shift later periods. Example: rate
	 * 0.1 with values 110 and 121 gives 110/1.1 + 121/1.21 = 100 + 100 = 200.
	 */
	private Object evalNpv(FormulaNode fn, Cell cell) {
		double rtn = 0.0D;
		Object rate = null;

		rate = evaluate2((FormulaNode) fn.d().get(0), cell);

		// The rate uses ValueCoercion.e rather than f, and any CellValue that comes back ends the
		// call. The cast below relies on every other result being a Double.
		rate = ValueCoercion.e(rate, context.b().a());
		if (rate instanceof CellValue) {
			return rate;
		}
		double irr = ((Double) rate).doubleValue();
		// Double.MIN_VALUE is the smallest positive double, so this rejects any rate at or below
		// -1. At those rates the discount base 1 + rate is zero or negative, and the result is
		// CellValue.Div.
		if (irr + 1 < Double.MIN_VALUE) {
			return CellValue.Div;
		}

		Object value = null;
		double acc = 0.0D;
		int count = 1;
		// The loop starts at index 1 because child 0 is the rate. Example: rate 0 with the values
		// 5, null and 7 gives 5/1 + 7/1 = 12, because the null neither adds anything nor advances
		// count.
		for (int i = 1; i < fn.d().size(); i++) {
			value = evaluate2((FormulaNode) fn.d().get(i), cell);
			if (value == null) {
				continue;
			}
			if (value instanceof CellValue) {
				return value;
			}
			// The casts show which codes are handled: 14 is Double, 3 is Boolean, 16 is
			// NumberValue, 18 is String and 1 is an array. Any other code adds nothing and leaves
			// count unchanged.
			switch (TypeCodes.a(value.getClass())) {
			case 14:
				acc = ((Double) value).doubleValue();
				rtn = rtn + acc / Math.pow(1 + irr, count);
				count++;
				break;
			case 3:

				boolean bVal = ((Boolean) value).booleanValue();
				// TRUE adds 1 and FALSE adds 0, and both advance the period, so a FALSE still
				// pushes later values one period further out.
				acc = bVal ? 1 : 0;
				rtn = rtn + acc / Math.pow(1 + irr, count);
				count++;
				break;
			case 16:

				// A NumberValue is first turned into a double by CellAddress.a using the context
				// settings, and is then discounted like a plain number.
				acc = CellAddress.a((NumberValue) value, context.b().a());
				rtn = rtn + acc / Math.pow(1 + irr, count);
				count++;
				break;
			case 18:
				// Text counts only when SheetNameUtil.f accepts it and DoubleFormatter.a parses
				// it. Any other text makes the whole result CellValue.Value.
				String str = (String) value;
				if (SheetNameUtil.f(str)) {
					try {
						acc = DoubleFormatter.a(str);
						rtn = rtn + acc / Math.pow(1 + irr, count);
						count++;
					} catch (Exception e) {
						return CellValue.Value;
					}
				} else {
					return CellValue.Value;
				}
				break;
			// Arrays are walked row by row and share the same period counter. Inside an array,
			// only Double and NumberValue entries count; booleans and text are skipped, and an
			// error entry ends the whole result with that error.
			case 1:
				// The value is treated as an array only when ErrorUtil.a accepts it. Otherwise the
				// argument adds nothing.
				if (ErrorUtil.a(value)) {
					Object[] valuesArray = (Object[]) value;
					for (int j = 0; j < valuesArray.length; j++) {
						// Each row comes from ArrayAccess.a and is cast to Object[], so every
						// element of the outer array must itself be an array.
						Object[] valuesSubArray = (Object[]) ArrayAccess
								.a(valuesArray, j);
						for (int k = 0; k < valuesSubArray.length; k++) {
							value = ArrayAccess.a(valuesSubArray, k);
							if (value == null) {
								continue;
							}
							if (value instanceof CellValue) {
								return value;
							}
							switch (TypeCodes.a(value.getClass())) {
							case 14:
								acc = ((Double) value).doubleValue();
								rtn = rtn + acc / Math.pow(1 + irr, count);
								count++;
								break;
							case 16:
								acc = CellAddress.a((NumberValue) value,
										context.b().a());
								rtn = rtn + acc / Math.pow(1 + irr, count);
								count++;
								break;
							}
						}
					}
				}
				break;
			}
		}
		// The primitive sum is boxed to Double. When no value was used, the result is 0.0.
		return rtn;
	}

	/**
	 * Arguments fill five positional slots. Null, boolean and other non-numeric, non-text
	 * arguments leave their slot at 0.0, text yields CellValue.Value, and the first error argument
	 * is returned as is.
	 */
	private Object evalFinancialA(FormulaNode fn, Cell cell) {
		// Slot i holds argument i, so omitted trailing arguments stay 0.0, and an error in any
		// position ends the call before DistributionFunctions is reached.
		double[] values = new double[5];
		Object rtn = null;
		for (int i = 0; i < fn.d().size(); i++) {
			rtn = evaluate2((FormulaNode) fn.d().get(i), cell);
			if (rtn == null) {
				continue;
			}
			if (rtn instanceof CellValue) {
				return rtn;
			}
			switch (TypeCodes.a(rtn.getClass())) {
			case 14:
				values[i] = ((Double) rtn).doubleValue();
				break;
			case 18:
				return CellValue.Value;
			}
		}
		// All five slots are passed in argument order, whether or not they were filled.
		return DistributionFunctions.b(values[0], values[1], values[2],
				values[3], values[4]);
	}

	private Object evalFinancialB(FormulaNode fn, Cell cell) {
		double[] values = new double[5];
		Object rtn = null;
		for (int i = 0; i < fn.d().size(); i++) {
			// The arguments are gathered into slots exactly as in evalFinancialA.
			rtn = evaluate2((FormulaNode) fn.d().get(i), cell);
			if (rtn == null) {
				continue;
			}
			if (rtn instanceof CellValue) {
				return rtn;
			}
			switch (TypeCodes.a(rtn.getClass())) {
			case 14:
				values[i] = ((Double) rtn).doubleValue();
				break;
			case 18:
				return CellValue.Value;
			}
		}

		// Both leading slots being zero, including when they were omitted, is reported as
		// CellValue.Div before the calculation runs.
		if (values[0] == 0.0D && values[1] == 0.0D) {
			return CellValue.Div;
		}
		// This runs only when at least one of the first two slots is nonzero.
		return DistributionFunctions.c(values[0], values[1], values[2],
				values[3], values[4]);
	}

	/**
	 * The arguments are gathered as in evalFinancialA, with no zero check, and the result comes
	 * from DistributionFunctions.d.
	 */
	private Object evalFinancialC(FormulaNode fn, Cell cell) {
		double[] values = new double[5];
		Object rtn = null;
		for (int i = 0; i < fn.d().size(); i++) {
			rtn = evaluate2((FormulaNode) fn.d().get(i), cell);
			if (rtn == null) {
				continue;
			}
			if (rtn instanceof CellValue) {
				return rtn;
			}
			switch (TypeCodes.a(rtn.getClass())) {
			case 14:
				values[i] = ((Double) rtn).doubleValue();
				break;
			case 18:
				return CellValue.Value;
			}
		}
		return DistributionFunctions.d(values[0], values[1], values[2],
				values[3], values[4]);
	}

	/**
	 * Accepts 1 to 30 arguments, otherwise throws FormulaException code 5. Error values are
	 * ignored rather than returned, and any other non-error, non-array value counts as 1.
	 */
	private Object evalCountA(FormulaNode fn, Cell cell) {
		double count = 0.0D;
		Object rtn = null;

		// A null or empty argument list, or one with more than 30 entries, throws before anything
		// is evaluated.
		if (fn.d() == null || fn.d().size() == 0 || fn.d().size() > 30) {
			throw new FormulaException(5, "Invalid formula in "
					+ cell.b().j().l() + ":" + cell.o());
		}
		for (int i = 0; i < fn.d().size(); i++) {
			FormulaNode args = (FormulaNode) fn.d().get(i);
			rtn = evaluate2(args, cell);
			if (rtn == null) {
				continue;
			}
			switch (TypeCodes.a(rtn.getClass())) {
			case 14:
				// reference tokens contribute the evaluated value itself
				if ((args.e() != null) && (args.e().length > 0))
					switch (args.e()[0]) {
					// For these leading token codes the Double itself is added, so such an
					// argument that evaluates to 4.0 adds 4, while an argument under any other
					// code adds 1.
					case 23:
					case 35:
					case 36:
					case 37:
					case 45:
					case 59:
					case 67:
					case 68:
					case 69:
					case 77:
					case 91:
					case 99:
					case 100:
					case 101:
					case 109:
					case 123:
						count += ((Double) rtn).doubleValue();
						break;
					default:
						count += 1.0D;
						break;
					}
				else
					count += 1.0D;
				break;
			// Booleans and NumberValues each add 1, whatever their value.
			case 3:
			case 16:
				count += 1.0D;
				break;
			// Text counts only when SheetNameUtil.f accepts it.
			case 18:
				if (SheetNameUtil.f((String) rtn)) {
					count += 1.0D;
				}
				break;
			default:
				// Arrays add whatever ArrayLogic.c returns for them.
				if (rtn instanceof Object[]) {
					count += ArrayLogic.c(rtn);
				} else if (!(rtn instanceof CellValue)) {
					count += 1.0D;
				}
				break;
			}
		}
		// The running total is a double and is boxed to Double on return.
		return count;
	}

	/**
	 * Unlike evalCountA, every string counts. Values that are neither arrays nor one of the listed
	 * types, errors included, add nothing.
	 */
	private Object evalCount(FormulaNode fn, Cell cell) {
		double count = 0.0D;
		Object rtn = null;

		if (fn.d() == null || fn.d().size() == 0 || fn.d().size() > 30) {
			throw new FormulaException(5, "Invalid formula in "
					+ cell.b().j().l() + ":" + cell.o());
		}
		for (int i = 0; i < fn.d().size(); i++) {
			FormulaNode args = (FormulaNode) fn.d().get(i);
			rtn = evaluate2(args, cell);
			if (rtn == null) {
				continue;
			}

			switch (TypeCodes.a(rtn.getClass())) {
			case 14:
				// reference tokens contribute the evaluated value itself
				if ((args.e() != null) && (args.e().length > 0))
					switch (args.e()[0]) {
					// This list differs from evalCountA's. It adds 44, 58, 76, 90, 108 and 122 and
					// leaves out 23.
					case 35:
					case 36:
					case 37:
					case 44:
					case 45:
					case 58:
					case 59:
					case 67:
					case 68:
					case 69:
					case 76:
					case 77:
					case 90:
					case 91:
					case 99:
					case 100:
					case 101:
					case 108:
					case 109:
					case 122:
					case 123:
						count += ((Double) rtn).doubleValue();
						break;
					default:
						count += 1.0D;
						break;
					}
				else
					count += 1.0D;
				break;
			case 3:
				count += 1.0D;
				break;
			case 16:
				count += 1.0D;
				break;
			case 18:
				count += 1.0D;
				break;
			default:
				// Arrays go through ArrayLogic.d here, not ArrayLogic.c.
				if (rtn instanceof Object[])
					count += ArrayLogic.d(rtn);
				break;
			}
		}
		return count;
	}

	/**
	 * The result is 1.0 or 0.0, never a Boolean. A null or empty string gives 1.0, arrays are
	 * delegated to ArrayLogic.b, and every other value, including numbers and errors, gives 0.0.
	 */
	private Object evalIsBlank(FormulaNode fn, Cell cell) {
		Object rtn;
		// Only the first argument is evaluated, and any further arguments are ignored.
		rtn = evaluate2((FormulaNode) fn.d().get(0), cell);
		if (rtn != null) {
			if (rtn instanceof Object[]) {

				// The int returned by ArrayLogic.b is widened to double before boxing, so an array
				// result is a Double too.
				rtn = (double) ArrayLogic.b(rtn);
			} else if (rtn instanceof String) {

				String str = (String) rtn;
				if (str.length() == 0)
					rtn = 1.0D;
				else {
					rtn = 0.0D;
				}
			} else {
				rtn = 0.0D;
			}
		} else {
			rtn = 1.0D;
		}
		return rtn;
	}

	/**
	 * The first error argument aborts the join, and nulls add nothing. Booleans are spelled TRUE
	 * or FALSE in upper case, and NumberValue arguments go through CellAddress.a with the workbook
	 * context.
	 */
	private Object evalConcatenate(FormulaNode fn, Cell cell) {
		Object rtn = null;
		// The pieces are appended in argument order. With no arguments, or with only null results,
		// the builder stays empty.
		StringBuilder conn = new StringBuilder();

		for (int i = 0; i < fn.d().size(); i++) {
			rtn = evaluate2((FormulaNode) fn.d().get(i), cell);

			if (rtn == null) {
				continue;
			}
			if (rtn instanceof CellValue) {
				return rtn;
			}

			switch (TypeCodes.a(rtn.getClass())) {
			case 16:
				conn.append(CellAddress.a((NumberValue) rtn, context.b()
						.a()));
				break;
			case 3:
				if (((Boolean) rtn).booleanValue()) {
					conn.append("TRUE");
					break;
				}

				conn.append("FALSE");
				break;
			case 18:
				// Text and the default branch both go through ObjectConverter.a, so a Double is
				// appended in whatever form that converter gives it.
				conn.append(ObjectConverter.a(rtn));
				break;
			default:
				conn.append(ObjectConverter.a(rtn));
				break;
			}
		}

		// The result is always a String built from the builder, unless an error returned earlier.
		String ret = ObjectConverter.a(conn);
		return ret;
	}

	/**
	 * Walks up the parent chain to the root. It stops at the first ancestor whose name maps to 68
	 * in functionTable.
	 */
	private boolean isInArrayContext(FormulaNode fn) {
		boolean inArrayContext = false;
		// The search starts at the parent, so fn's own name is never tested. The walk ends when
		// c() returns null at the root.
		FormulaNode parent = fn.c();
		while (parent != null) {
			switch (functionTable.a(parent.b())) {
			case 68:
				inArrayContext = true;
				break;
			default:
				break;
			}
			if (inArrayContext)
				break;
			parent = parent.c();
		}
		return inArrayContext;
	}

	private Object evalArrayLength(FormulaNode fn, Cell cell) {
		Object rtn = null;
		// Anything other than exactly one argument throws, and the argument is checked before it
		// is evaluated.
		if (fn.d() == null || fn.d().size() != 1) {
			throw new FormulaException(5, "Invalid formula in "
					+ cell.b().j().l() + ":" + cell.o());
		}
		FormulaNode args = (FormulaNode) fn.d().get(0);
		// Tokens led by code 30 or 31 that have more than one byte answer 1 without being
		// evaluated.
		if (args.e() != null && args.e().length > 1) {
			switch (args.e()[0]) {
			case 29 + 1:
			case 29 + 2:
				return (double) 1.0D;
			}
		}
		rtn = evaluate2(args, cell);
		if (rtn instanceof CellValue)
			return rtn;
		// A null evaluation gives CellValue.Value rather than 0.
		if (rtn == null)
			return CellValue.Value;
		// An array yields its length as a Double. A plain number is returned as is, and anything
		// else is CellValue.Value.
		if (ErrorUtil.a(rtn)) {
			Object[] value = (Object[]) rtn;
			return (double) value.length;
		}
		switch (TypeCodes.a(rtn.getClass())) {
		case 14:
			return rtn;
		}
		return CellValue.Value;
	}

	/**
	 * With no argument, the name "ROW" yields the 1-based row and every other name yields the
	 * 1-based column, so index 0 gives 1.
	 */
	private Object evalRowOrColumn(FormulaNode fn, Cell cell) {
		Object rtn = null;
		// With no arguments, the position of the formula's own cell is used, and nothing is
		// evaluated.
		if (fn.d() == null || fn.d().size() == 0) {
			if ("ROW".equals(fn.b())) {
				return (double) (cell.g() + 1);
			}
			return (double) (cell.h() + 1);
		}

		if (fn.d().size() > 1) {
			throw new FormulaException(5, "Invalid formula in "
					+ cell.b().j().l() + ":" + cell.o());
		}
		FormulaNode args = (FormulaNode) fn.d().get(0);
		// These leading token codes throw before any evaluation happens.
		if (args.e() != null) {
			// The first byte is read without a length check, so these codes are rejected before
			// evaluate2 is ever reached.
			switch (args.e()[0]) {
			case 29:
			case 29 + 1:
			case 29 + 2:
			case 23:
				throw new FormulaException(5, "Invalid formula in "
						+ cell.b().j().l() + ":" + cell.o());
			}
		}
		rtn = evaluate2(args, cell);
		if (rtn instanceof CellValue)
			return rtn;
		if (rtn == null)
			return CellValue.Value;
		// A Double or an array is passed through unchanged. Strings, booleans and NumberValues all
		// yield CellValue.Value.
		switch (TypeCodes.a(rtn.getClass())) {
		case 14:
			return rtn;
		}
		if (rtn instanceof Object[]) {
			return rtn;
		}
		return CellValue.Value;
	}

	// Returns {row, column, book, sheet} for a single-cell reference token, or null
	private int[] resolveReference(FormulaNode ref, Cell cell) {
		int[] result = null;
		// Without a cell, slot 3 stays 0 for the codes that read it.
		int sheeetPtgSupbook = 0;
		if (cell != null)
			sheeetPtgSupbook = cell.b().j().ag();
		int refSheetId = context.h().J();
		// Leading codes outside these groups leave the result null, and callers treat that as an
		// unresolved reference.
		switch (ref.e()[0]) {
		case 36:
		case 68:
		case 100:
			result = new int[4];
			// The row is the unsigned 16-bit value read at offset 1, and the mask turns a signed
			// -1 into 65535.
			result[0] = (ByteUtil.e(ref.e(), 1) & 0xFFFF);
			result[1] = (ref.e()[3] & 0xFF);
			result[2] = refSheetId;
			result[3] = sheeetPtgSupbook;
			break;
		case 37:
		case 69:
		case 101:
			result = new int[4];
			result[0] = (ByteUtil.e(ref.e(), 1) & 0xFFFF);
			// This group keeps the row at offset 1 but reads the column byte at offset 5 instead
			// of 3.
			result[1] = (ref.e()[5] & 0xFF);
			result[2] = refSheetId;
			result[3] = sheeetPtgSupbook;
			break;
		case 59:
		case 91:
		case 123:
			result = new int[4];
			// In these groups the 16-bit index at offset 1 is translated through context.h().E()
			// into slots 2 and 3, so the row moves to offset 3 and the column to offset 7.
			int ext = ByteUtil.e(ref.e(), 1) & 0xFFFF;
			int s = context.h().E().d(ext);
			int e = context.h().E().e(ext);
			result[0] = (ByteUtil.e(ref.e(), 3) & 0xFFFF);
			result[1] = (ref.e()[7] & 0xFF);
			result[2] = s;
			result[3] = e;
			break;
		case 58:
		case 90:
		case 122:
			result = new int[4];
			int ext2 = ByteUtil.e(ref.e(), 1) & 0xFFFF;
			int s2 = context.h().E().d(ext2);
			int e2 = context.h().E().e(ext2);
			result[0] = (ByteUtil.e(ref.e(), 3) & 0xFFFF);
			// This group matches the one above except that the column byte is read at offset 5.
			result[1] = (ref.e()[5] & 0xFF);
			result[2] = s2;
			result[3] = e2;
			break;
		}
		return result;
	}

	/**
	 * Takes one or two arguments. The first must evaluate to a String, otherwise the result is
	 * CellValue.Value. An unmatched string, or a reference that does not resolve, yields "". Row
	 * and column results are boxed Integers.
	 */
	private Object evalCellInfo(FormulaNode fn, Cell cell) {
		Object rtn = null;

		// The count is read before any check, so a null fn.d() throws a NullPointerException
		// rather than FormulaException.
		int count = fn.d().size();
		if ((count != 1) && (count != 2)) {
			throw new FormulaException(5, "Invalid formula in "
					+ cell.b().j().l() + ":" + cell.o());
		}

		rtn = evaluate2((FormulaNode) fn.d().get(0), cell);
		if (rtn instanceof String) {
			String str = (String) rtn;
			// The selector is upper-cased before the lookup, so the match ignores case.
			switch (functionTable.a(str.toUpperCase())) {
			case 32:
				// The int result is autoboxed to Integer, not to Double, and it is 1-based.
				if (count == 1)
					return cell.g() + 1;
				// The second argument is resolved from its token bytes without being evaluated. A
				// null result falls through the break to "".
				int[] index = resolveReference((FormulaNode) fn.d().get(1), cell);
				if (index != null) {
					return index[0] + 1;
				}
				break;
			case 355:
				if (count == 1)
					return cell.h() + 1;
				int[] column = resolveReference((FormulaNode) fn.d().get(1),
						cell);
				if (column != null) {
					return column[1] + 1;
				}
				break;
			case 76:
				// The address is absolute: "$" + column letters + "$" + 1-based row.
				if (count == 1) {
					return "$" + CellAddress.a(cell.h()) + "$"
							+ IntConverter.a(cell.g() + 1);
				}
				FormulaNode args = (FormulaNode) fn.d().get(1);
				// Only the leading codes 36, 68 and 100 build an address, reading row and column
				// at the same offsets as resolveReference's first group. Every other token yields
				// "".
				if (args.e() != null) {
					switch (args.e()[0]) {
					case 36:
					case 68:
					case 100:
						int r = ByteUtil.e(args.e(), 1) & 0xFFFF;
						int c = args.e()[3] & 0xFF;
						return "$" + CellAddress.a(c) + "$"
								+ IntConverter.a(r + 1);
					}
				}
				break;
			case 356:
				String workBook = this.context.B();
				// A null or empty book name returns "" and omits the sheet name as well.
				if ((workBook == null) || ("".equals(workBook))) {
					return "";
				}
				// 92 is the backslash character. Without one, ind is -1 and the whole name is
				// bracketed, so "dir\\book.xls" becomes "dir\\[book.xls]" followed by the sheet
				// name.
				int ind = workBook.lastIndexOf(92);

				StringBuilder buf = new StringBuilder();
				// The prefix substring(0, ind + 1) keeps the backslash, and with ind = -1 the
				// prefix is empty.
				buf.append(workBook.substring(0, 0 + (ind + 1))).append('[')
						.append(workBook.substring(ind + 1))
						.append(']');

				if (fn.d().size() == 1) {
					buf.append(cell.b().j().l());
				} else {
					// Only a RangeRef result switches to the sheet at rr.b. Any other value,
					// errors included, falls back to the current sheet's name.
					Object ref = evaluate2((FormulaNode) fn.d().get(1), cell);
					if ((ref != null) && ((ref instanceof RangeRef))) {
						RangeRef rr = (RangeRef) ref;
						buf.append(this.context.h().d(rr.b)
								.l());
					} else {
						buf.append(cell.b().j().l());
					}
				}
				return ObjectConverter.a(buf);
			case 357:
				Cell cellRef = null;
				if (fn.d().size() == 1) {
					cellRef = cell;
				} else {
					int[] ref = resolveReference((FormulaNode) fn.d().get(1),
							cell);
					if (ref != null) {
						int sheetName = ref[2];
						int worksheet = ref[3];
						// Only references into the current book with an in-range sheet index are
						// looked up. Otherwise the result is "G".
						if (sheetName == this.context.h().J()
								&& worksheet >= 0
								&& worksheet < this.context.h().g()) {
							// The sheet comes from ref[3], the row from ref[0] and the column from
							// ref[1].
							cellRef = this.context.h()
									.d(ref[3]).h()
									.a(ref[0], ref[1]);
						}
					}
				}
				if (cellRef != null) {
					CellStyle cellStyle = cellRef.B();
					// A named format is matched after lower-casing, and unknown names give "G".
					// Without a name, the numeric format id is used, where unmatched ids also give
					// "G".
					if (cellStyle.N() != null) {
						switch (functionTable.a(cellStyle.N()
								.toLowerCase())) {
						case 359:
							return "G";
						case 360:
							return "F0";
						case 361:
							return ",0";
						case 362:
							return "F2";
						case 363:
							return ",2";
						case 364:
							return "C0";
						case 365:
							return "C0-";
						case 366:
							return "C2";
						case 367:
							return "C2-";
						case 368:
							return "P0";
						case 369:
							return "P2";
						case 370:
							return "S2";
						case 371:
						case 372:
						case 373:
							return "D4";
						case 374:
						case 375:
							return "D1";
						case 376:
						case 377:
							return "D2";
						case 378:
							return "D3";
						case 379:
							return "D5";
						case 380:
							return "D7";
						case 381:
							return "D6";
						case 382:
							return "D9";
						case 383:
							return "D8";
						}
						return "G";
					}
					// The ids 12 and 13, and any id above 22, are not listed, so they give "G"
					// just as an unknown name does.
					switch (cellStyle.J()) {
					case 0:
						return "G";
					case 1:
						return "F0";
					case 2:
						return "F2";
					case 8:
						return "C2-";
					case 7:
						return "C2";
					case 5:
						return "C0";
					case 6:
						return "C0-";
					case 3:
						return ",0";
					case 4:
						return ",2";
					case 10:
						return "P2";
					case 9:
						return "P0";
					case 11:
						return "S2";
					case 15:
						return "D1";
					case 21:
						return "D8";
					case 16:
						return "D2";
					case 14:
					case 22:
						return "D4";
					case 17:
						return "D3";
					case 18:
						return "D7";
					case 19:
						return "D6";
					case 20:
						return "D9";
					}
					return "G";
				}
				// "G" is also returned when the reference is out of range or does not resolve.
				return "G";
			case 358:
				int[] spRef1 = null;

				Cell cellRef1 = null;
				if (fn.d().size() == 1) {
					cellRef1 = cell;
				} else {
					spRef1 = resolveReference((FormulaNode) fn.d().get(1), cell);
					if (spRef1 != null) {
						int sheetName = spRef1[2];
						int worksheet = spRef1[3];
						if (sheetName == this.context.h().J()
								&& worksheet >= 0
								&& worksheet < this.context.h().g()) {
							cellRef1 = this.context.h()
									.d(spRef1[3]).h()
									.a(spRef1[0],
											spRef1[1]);
						}
					}
				}
				if (cellRef1 != null) {
					// Cells are resolved exactly as in the branch above, and the result is
					// whatever the cell's ab() returns.
					return cellRef1.ab();
				}
				// Returns null, not an error, when no cell resolves.
				return null;
			}

			// An upper-cased selector that functionTable maps to none of these codes lands here.
			return "";
		}

		// A non-string first argument gives CellValue.Value, and that includes an error, which is
		// replaced rather than passed on.
		return CellValue.Value;
	}

	/**
	 * The code must be 1 to 255 after truncation toward zero, so 65.9 becomes 65. TRUE counts as
	 * 1, while FALSE, null and other types yield CellValue.Value.
	 */
	private Object evalCharFromCode(FormulaNode fn, Cell cell) {
		Object rtn = null;
		rtn = evaluate2((FormulaNode) fn.d().get(0), cell);

		if (rtn == null) {
			return CellValue.Value;
		}
		if (rtn instanceof CellValue) {
			return rtn;
		}
		int code = 0;
		switch (TypeCodes.a(rtn.getClass())) {
		case 3:
			if (((Boolean) rtn).booleanValue())
				code = 1;
			else {
				return CellValue.Value;
			}
			break;
		case 14:
			code = (int) NumberUtil2.b(rtn);
			if ((code <= 0) || (code > 255)) {
				return CellValue.Value;
			}
			break;
		case 16:
			// A NumberValue is converted with the context settings and then truncated to an int.
			code = (int) CellAddress.a((NumberValue) rtn,
					this.context.b().a());
			if ((code <= 0) || (code > 255)) {
				return CellValue.Value;
			}
			break;
		case 18:
			String str = (String) rtn;
			if (SheetNameUtil.f(str)) {
				try {
					// Text must be accepted by SheetNameUtil.f and parsed by DoubleFormatter.a.
					// Any exception from parsing gives CellValue.Value.
					code = (int) DoubleFormatter.a(str);
					if ((code <= 0) || (code > 255))
						return CellValue.Value;
				} catch (Exception e) {
					return CellValue.Value;
				}
			} else
				return CellValue.Value;
			break;
		default:
			return CellValue.Value;
		}
		// The code is cast directly to a char, so 65 becomes "A", and every accepted code gives a
		// one-character string.
		return Character.toString((char) code);
	}

	/**
	 * Takes 2 to 30 arguments. The index is 1-based and truncated, so 2.9 picks fn.d().get(2), the
	 * second choice. An index at or beyond the argument count yields CellValue.Value. Only the
	 * chosen argument is evaluated.
	 */
	private Object evalChoose(FormulaNode fn, Cell cell) {
		Object rtn = null;

		if (fn.d() == null || fn.d().size() < 2 || fn.d().size() > 30) {
			throw new FormulaException(5, "Invalid formula in "
					+ cell.b().j().l() + ":" + cell.o());
		}
		int index = 0;
		rtn = evaluate2((FormulaNode) fn.d().get(0), cell);

		if (rtn == null) {
			return CellValue.Value;
		}
		// The index is coerced with ValueCoercion.f, and a String that survives coercion is
		// rejected below.
		rtn = ValueCoercion.f(rtn, this.context.b().a());
		if ((rtn instanceof CellValue)) {
			return rtn;
		}
		if ((rtn instanceof String)) {
			return CellValue.Value;
		}
		index = (int) NumberUtil2.b(rtn);
		if (index <= 0) {
			return CellValue.Value;
		}
		// Example: with three children, the index and two choices, an index of 3 gives
		// CellValue.Value, because only the indices 1 and 2 name a choice.
		if (index >= fn.d().size()) {
			return CellValue.Value;
		}
		// The chosen argument's result is returned without coercion, so it may be null, an array
		// or an error.
		return evaluate2((FormulaNode) fn.d().get(index), cell);
	}

}
