/*
 * Evaluates spreadsheet formula functions: the text functions that take a prefix, a suffix or a
 * middle part, find or search, and replace, plus a conditional, a lookup, an index into arrays or
 * ranges, and a flag dispatcher. Each method takes a FormulaNode and the cell that holds it,
 * evaluates the argument nodes through evaluate2, coerces them with ValueCoercion and
 * ObjectConverter, and returns a String, Double, array, RangeRef or CellValue. Argument errors
 * come back as CellValue results, and only a wrong argument count throws FormulaException with
 * code 5. The array flag hands the text functions to TextFunctions helpers, while the scalar path
 * computes with String methods. The context field supplies the settings options for every coercion
 * and the sheets that range references are resolved against.
 */
package com.priredex.export.birt.xlsx.obfuscated;
import java.util.HashMap;

/**
 * Evaluates parsed formulas.
 */
class FormulaEvaluator {

	private int averageCount = 0;
	/**
	 * Read by nearly every method, for settings().options() in coercion and comparison and for
	 * sheets() when a RangeRef is turned into cells; it must be set before any evaluation.
	 */
	Workbook2 context;
	int mode;
	private FormulaTree context2;
	private HashMap nameCache, cache;
	private int[] dimensions;
	private boolean inProgress = false;

	/**
	 * Evaluates the specified text of LEFT function and returns the result.
	 * @param fn
	 *            the formula node object containing the LEFT function
	 * @param t
	 *            the cell that contains this formula.
	 * @param array
	 *            is an array formula or not
	 * @return the result of the evaluation
	 * @throws FormulaException
	 *             if there is a problem evaluating the formula.
	 */
	private Object evaluateLeft(FormulaNode fn, Cell t, boolean array) {
		// A null argument list or any count other than one or two throws with the workbook name
		// and cell address, before any argument is evaluated.
		if (fn.args() == null || (fn.args().size() != 1 && fn.args().size() != 2))
			throw new FormulaException(5,
					"Invalid formula in " + t.sheet().workbook().name() + ":" + t.address()); //$NON-NLS-1$ //$NON-NLS-2$

		int size = fn.args().size(); // 检测该Node的参数个数是LEFT的签名中的哪一个
		if (size == 1) {
			// An error value from the text argument is returned before any conversion to text.
			Object value = ValueCoercion.toValue(evaluate2((FormulaNode) fn.args().get(0), t));
			if (value instanceof CellValue)
				return value;
			// Conversion to text happens only after the error check, so toText never sees a
			// CellValue.
			String text = ObjectConverter.toText(value);
			// Array formulas hand the text to TextFunctions, and the branch below handles a single
			// string only.
			if (array)
				return TextFunctions.leftChar(text);
			else {
				// Empty text returns "" instead of calling substring(0, 1), which would fail.
				if (text.length() > 0)
					// size为1的情况下，返回firstChar
					return text.substring(0, 1);
				return "";//$NON-NLS-1$
			}
		}
		else if (size == 2) {
			// 将得到的参数强制转换为String类型
			Object value = ValueCoercion.toValue(evaluate2((FormulaNode) fn.args().get(0), t));
			// An error in the text returns before the count argument is evaluated, so an error in
			// the count is not reached in that case.
			if (value instanceof CellValue)
				return value;
			// 将得到的字符串数强制转换为double类型
			Object number = ValueCoercion.coerceNumber(evaluate2((FormulaNode) fn.args().get(1), t), context.settings()
					.options());
			// An error from coercing the count, for example non-numeric text, is returned as the
			// result.
			if (number instanceof CellValue)
				return number;
			// Here the text is converted only after the count has been coerced, which is the
			// reverse of the order in the RIGHT evaluation below.
			String text = ObjectConverter.toText(value);
			// The count is truncated toward zero: 2.9 takes 2 characters, and -0.5 becomes 0 and
			// yields "".
			int pos = (int) NumberUtil2.toDouble(number);
			// The array path receives the truncated count unchecked, so a negative count is left
			// to TextFunctions.left.
			if (array)
				return TextFunctions.left(text, pos);
			else {
				// A negative count gives #VALUE. A count at or beyond the length returns the whole
				// text, so LEFT("abc", 5) is "abc".
				if (pos < 0)
					return CellValue.Value;
				// For LEFT("abcdef", 3) pos is 3, which is less than 6, so substring(0, 3) gives
				// "abc".
				if (pos < text.length())
					return text.substring(0, 0 + pos);
				return text;
			}
		}
		throw new FormulaException(5, "Invalid formula."); //$NON-NLS-1$
	}

	/**
	 * Evaluates the specified text of RIGHT function and returns the result.
	 * @param fn
	 *            the formula node object containing the RIGHT function
	 * @param t
	 *            the cell that contains this formula.
	 * @param array
	 *            is an array formula or not
	 * @return the result of the evaluation
	 * @throws FormulaException
	 *             if there is a problem evaluating the formula.
	 */
	private Object evaluateRight(FormulaNode fn, Cell t, boolean array) {
		// Same arity rule as LEFT: one or two arguments, otherwise a FormulaException with the
		// cell address.
		if (fn.args() == null || (fn.args().size() != 1 && fn.args().size() != 2))
			throw new FormulaException(5,
					"Invalid formula in " + t.sheet().workbook().name() + ":" + t.address()); //$NON-NLS-1$ //$NON-NLS-2$

		int size = fn.args().size(); // 检测该Node的参数个数是RIGHT的签名中的哪一个
		if (size == 1) {
			// 将得到的参数强制转换为String类型
			Object value = ValueCoercion.toValue(evaluate2((FormulaNode) fn.args().get(0), t));
			// An error value of the text argument is returned before conversion, as in LEFT.
			if (value instanceof CellValue)
				return value;
			String text = ObjectConverter.toText(value);
			// For array formulas the whole text goes to TextFunctions.rightChar, and only the
			// scalar branch checks for empty text.
			if (array)
				return TextFunctions.rightChar(text);
			else {
				// For "abc" this takes substring(2, 3) = "c".
				if (text.length() > 0)
					// size为1的情况下，返回最后一个字符
					return text.substring(text.length() - 1, text.length() - 1 + 1);
				return "";//$NON-NLS-1$
			}
		}
		else if (size == 2) {
			// 将得到的参数强制转换为String类型
			Object value = ValueCoercion.toValue(evaluate2((FormulaNode) fn.args().get(0), t));
			// An error in the text returns before the count is evaluated at all.
			if (value instanceof CellValue)
				return value;
			// Unlike LEFT, the text is converted before the count argument is evaluated and
			// coerced.
			String text = ObjectConverter.toText(value);
			// 将得到的字符串数强制转换为double类型
			Object number = ValueCoercion.coerceNumber(evaluate2((FormulaNode) fn.args().get(1), t), context.settings()
					.options());
			if (number instanceof CellValue)
				return number;
			// The count is truncated toward zero the same way as in LEFT, so 2.9 takes 2
			// characters.
			int pos = (int) NumberUtil2.toDouble(number);
			if (array)
				return TextFunctions.right(text, pos);
			else {
				// A negative count gives #VALUE on the scalar path only; the array path above
				// passes it on unchanged.
				if (pos < 0)
					return CellValue.Value;
				// The start index is length minus count. RIGHT("abcdef", 2) gives substring(4, 6)
				// = "ef", and a count at or beyond the length returns the whole text.
				if (pos < text.length())
					return text.substring(text.length() - pos, text.length() - pos + pos);
				return text;
			}
		}
		throw new FormulaException(5,
				"Invalid formula in " + t.sheet().workbook().name() + ":" + t.address()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Evaluates the specified text of MID function and returns the result.
	 * @param fn
	 *            the formula node object containing the MID function
	 * @param t
	 *            the cell that contains this formula.
	 * @param array
	 *            is an array formula or not
	 * @return the result of the evaluation
	 * @throws FormulaException
	 *             if there is a problem evaluating the formula.
	 */
	private Object evaluateMid(FormulaNode fn, Cell t, boolean array) {
		// Exactly three arguments are required; any other count, or a null list, throws.
		if (fn.args() == null || fn.args().size() != 3)
			throw new FormulaException(5,
					"Invalid formula in " + t.sheet().workbook().name() + ":" + t.address()); //$NON-NLS-1$ //$NON-NLS-2$

		// All three arguments are evaluated before any of them is checked, so every argument node
		// is evaluated even when the result is an early error.
		Object text = evaluate2((FormulaNode) fn.args().get(0), t);
		Object indexObj = evaluate2((FormulaNode) fn.args().get(1), t);
		Object numberObj = evaluate2((FormulaNode) fn.args().get(2), t);
		// A missing start or count is checked before the text, so it gives #VALUE even when the
		// text is absent.
		if (indexObj == null || numberObj == null)
			return CellValue.Value;

		// A null text with a present start and count returns empty text rather than an error.
		if (text == null)
			return ""; //$NON-NLS-1$
		// An error value in the text is returned unchanged; errors in the start or count are
		// reported later through toNumber.
		if (text instanceof CellValue)
			return text;
		// 先将参数转为字符
		String textVal;
		// Code 3 is the boolean type code, as the cast shows, and a boolean text is rendered as
		// "TRUE" or "FALSE".
		switch (TypeCodes.of(text.getClass())) {
		case 3:
			textVal = ((Boolean) text) ? "TRUE" : "FALSE";//$NON-NLS-2$//$NON-NLS-1$
			break;
		default:
			// An array text argument is accepted only when it is 1x1, and its single element is
			// used. Larger arrays give #VALUE.
			if (ErrorUtil.isArray(text)) {
				Object[] arr = (Object[]) text;
				if (arr.length > 1)
					return CellValue.Value;
				arr = (Object[]) ArrayAccess.elementAt(arr, 0);
				if (arr.length > 1)
					return CellValue.Value;
				text = ArrayAccess.elementAt(arr, 0);
				if (text == null)
					return "";//$NON-NLS-1$
				if (text instanceof Boolean)
					textVal = ((Boolean) text) ? "TRUE" : "FALSE";//$NON-NLS-2$//$NON-NLS-1$
			}
			// Every non-boolean text, including the single element taken from a 1x1 array, is
			// turned into a string here.
			textVal = ObjectConverter.toText(text);
		}
		Object number;
		int firstChar = 0;
		// The start is coerced with the settings options; any result that is not a Double is an
		// error and is returned as it stands.
		number = ValueCoercion.toNumber(indexObj, context.settings().options());
		if (number instanceof Double) {
			// The start is 1-based in the formula. Start 0 or less, including 0.5 after
			// truncation, gives #VALUE.
			firstChar = (int) NumberUtil2.toDouble(number) - 1; // Excel的指针从1开始
			if (firstChar < 0)
				return CellValue.Value;
		}
		else
			return number;
		int howMany = 0;
		// The count is coerced the same way, and a non-Double result is returned as the error.
		number = ValueCoercion.toNumber(numberObj, context.settings().options());
		if (number instanceof Double) {
			// The count is truncated toward zero, so MID("abc", 2, 1.9) takes one character and
			// yields "b".
			howMany = (int) NumberUtil2.toDouble(number);
			// The array path gets the 1-based start back.
			if (array)
				return TextFunctions.mid(textVal, firstChar + 1, howMany);
			else {
				// A negative count gives #VALUE; a count of zero falls through and yields empty
				// text from substring(firstChar, firstChar).
				if (howMany < 0)
					return CellValue.Value;
				if (firstChar < 0)
					return textVal;
				// A start past the end yields empty text, e.g. MID("abc", 5, 1).
				if (firstChar >= textVal.length())
					return ""; //$NON-NLS-1$

				// The second test keeps a huge count on the to-the-end branch, because its sum
				// with firstChar could overflow int. For "abcdef" with start 3 and count 10 the
				// result is substring(2) = "cdef".
				if (howMany + firstChar <= textVal.length() && howMany <= textVal.length())
					return textVal.substring(firstChar, firstChar + howMany);
				else
					return textVal.substring(firstChar);
			}
		}
		else
			return number;
	}

	/**
	 * Evaluates the specified text of FIND function and returns the result.
	 * @param fn
	 *            the formula node object containing the FIND function
	 * @param t
	 *            the cell that contains this formula.
	 * @param array
	 *            is an array formula or not
	 * @return the result of the evaluation
	 * @throws FormulaException
	 *             if there is a problem evaluating the formula.
	 */
	private Object evaluateFind(FormulaNode fn, Cell t, boolean array) {
		// At least two arguments are required; any arguments past the third are never read.
		if (fn.args() == null || fn.args().size() < 2)
			throw new FormulaException(5,
					"Invalid formula in " + t.sheet().workbook().name() + ":" + t.address()); //$NON-NLS-1$ //$NON-NLS-2$

		Object findText = evaluate2((FormulaNode) fn.args().get(0), t);
		// 如果没有指定查找的字符，返回默认值1
		if (findText == null)
			return 1;
		else if (findText instanceof CellValue)
			return findText;
		else {
			// Search text and searched text are compared exactly as converted, with no change of
			// case.
			String searchText = ObjectConverter.toText(findText);
			// An empty search text matches at position 1. Note that these early returns give an
			// Integer 1, while matches below give a Double.
			if ("".equals(searchText))//$NON-NLS-1$
				return 1;

			// The searched text is evaluated only after the search text has passed its checks, so
			// a null or empty search text skips this evaluation.
			Object obj = evaluate2((FormulaNode) fn.args().get(1), t);
			if (obj == null)
				return CellValue.Value;
			else if (ErrorUtil.isArray(obj)) {
				Object[] temps = (Object[]) obj;
				// 数组的元素必须是标量，或者一个数组，只有1行1列
				if (temps.length > 1)
					return CellValue.Value;
				temps = (Object[]) ArrayAccess.elementAt(temps, 0);
				if (temps.length > 1)
					return CellValue.Value;
				obj = ArrayAccess.elementAt(temps, 0);
				if (obj == null)
					return CellValue.Value;
			}
			// The error check comes after the 1x1 unwrap, so an error held inside such an array is
			// also returned.
			if (obj instanceof CellValue)
				return obj;
			String wholeText = ObjectConverter.toText(obj);
			// An empty searched text gives #VALUE. This is checked only after an empty search text
			// has already returned 1.
			if ("".equals(wholeText)) //$NON-NLS-1$
				return CellValue.Value;

			// 如果FIND函数只传递两个参数，返回searchText出现在wholeText的位置
			if (fn.args().size() == 2) {
				// The array path passes both texts to TextFunctions.find and coerces its result
				// through toNumber with a false second flag.
				if (array)
					return ValueCoercion.toNumber(TextFunctions.find(searchText, wholeText), false);
				else {
					// indexOf is 0-based, and the result is made 1-based. Finding "b" in "abc"
					// gives 2.
					int pos = wholeText.indexOf(searchText);
					if (pos == -1)
						return CellValue.Value;
					else {
						++pos;
						return Double.valueOf(pos);
					}
				}
			}
			else { // 第3个参数用于指定查找的位置
				// A null third argument gives #VALUE instead of defaulting to the first position.
				Object startPosObj = evaluate2((FormulaNode) fn.args().get(2), t);
				if (startPosObj == null)
					return CellValue.Value;

				// ValueCoercion.toIndex turns the start into an index using the workbook context,
				// and a negative result marks an invalid start.
				int startPos = ValueCoercion.toIndex(context, startPosObj, true);
				if (startPos < 0)
					return CellValue.Value;
				if (array)
					return TextFunctions.find(searchText, wholeText, startPos + 1);

				// startPos is a 0-based index for indexOf, so the array path above receives it
				// back as startPos + 1. A start at or past the end makes indexOf return -1, which
				// gives #VALUE.
				int pos = wholeText.indexOf(searchText, startPos);
				// FIND("b", "abcb", 3) gives startPos 2 if toIndex yields the 0-based index,
				// indexOf then finds position 3, and 4.0 is returned.
				if (pos == -1)
					return CellValue.Value;
				else {
					++pos;
					return Double.valueOf(pos);
				}
			}
		}

	}

	/**
	 * Evaluates the specified text of SEARCH function and returns the result.
	 * @param fn
	 *            the formula node object containing the SEARCH function
	 * @param t
	 *            the cell that contains this formula.
	 * @param array
	 *            is an array formula or not
	 * @return the result of the evaluation
	 * @throws FormulaException
	 *             if there is a problem evaluating the formula.
	 */
	private Object evaluateSearch(FormulaNode fn, Cell t, boolean array) {
		// Same arity rule as FIND: two or more arguments, with only the first three read.
		if (fn.args() == null || fn.args().size() < 2)
			throw new FormulaException(5,
					"Invalid formula in " + t.sheet().workbook().name() + ":" + t.address()); //$NON-NLS-1$ //$NON-NLS-2$

		// A null search text returns Integer 1 before the searched text is evaluated.
		Object findText = evaluate2((FormulaNode) fn.args().get(0), t);
		// 如果没有指定查找的字符，返回默认值1
		if (findText == null)
			return 1;
		else if (findText instanceof CellValue)
			return findText;
		else {
			// SEARCH ignores case by upper-casing both the search text and the searched text. FIND
			// above compares them case-sensitively.
			String searchText = ObjectConverter.toText(findText).toUpperCase();
			// The empty check runs after upper-casing, and an empty search text returns Integer 1,
			// as in FIND.
			if ("".equals(searchText))//$NON-NLS-1$
				return 1;

			// Here an error is checked before the 1x1 unwrap, while FIND checks after it, so an
			// error held inside a 1x1 array goes on to toText.
			Object obj = evaluate2((FormulaNode) fn.args().get(1), t);
			if (obj == null)
				return CellValue.Value;
			else if (obj instanceof CellValue)
				return obj;
			else if (ErrorUtil.isArray(obj)) {
				Object[] temps = (Object[]) obj;
				// 数组的元素必须是标量，或者一个数组，只有1行1列
				if (temps.length > 1)
					return CellValue.Value;
				temps = (Object[]) ArrayAccess.elementAt(temps, 0);
				if (temps.length > 1)
					return CellValue.Value;
				obj = ArrayAccess.elementAt(temps, 0);
				if (obj == null)
					return CellValue.Value;
			}
			// For SEARCH("B", "abc") the upper-cased texts are "B" and "ABC", indexOf gives 1, and
			// 2.0 is returned.
			String wholeText = ObjectConverter.toText(obj).toUpperCase();
			if ("".equals(wholeText)) //$NON-NLS-1$
				return CellValue.Value;

			// 如果SEARCH函数只传递两个参数，返回searchText出现在wholeText的位置
			if (fn.args().size() == 2) {
				// The array path uses TextFunctions.search with the upper-cased texts and coerces
				// the result with a false flag.
				if (array)
					return ValueCoercion.toNumber(TextFunctions.search(searchText, wholeText), false);
				else {
					int pos = wholeText.indexOf(searchText);
					if (pos == -1)
						return CellValue.Value;
					else {
						++pos;
						return Double.valueOf(pos);
					}
				}
			}
			else { // 第3个参数用于指定查找的位置
				Object startPosObj = evaluate2((FormulaNode) fn.args().get(2), t);
				if (startPosObj == null)
					return CellValue.Value;

				// Unlike FIND, the start is coerced with toNumber and the settings options rather
				// than toIndex, and an error from it is returned.
				Object number = ValueCoercion.toNumber(startPosObj, context.settings().options());
				if (number instanceof CellValue)
					return number;

				// The 1-based start becomes a 0-based index. Start 0, or start past the text
				// length, is rejected below for the scalar path only.
				int startPos = (int) NumberUtil2.toDouble(number) - 1; // Excel的指针从1开始
				// The array path receives the start before the range check below, so start 0 or a
				// start past the end is left to TextFunctions.search.
				if (array)
					return TextFunctions.search(searchText, wholeText, startPos + 1);

				// SEARCH("c", "abc", 4) gives startPos 3, which equals the length 3, so #VALUE is
				// returned.
				if (startPos < 0 || startPos >= wholeText.length())
					return CellValue.Value;

				// The search begins at startPos, and the 0-based match index is made 1-based
				// below.
				int pos = wholeText.indexOf(searchText, startPos);
				if (pos == -1)
					return CellValue.Value;
				else {
					++pos;
					return Double.valueOf(pos);
				}
			}
		}
	}

	/**
	 * Evaluates the specified text of REPLACE function and returns the result.
	 * @param fn
	 *            the formula node object containing the REPLACE function
	 * @param t
	 *            the cell that contains this formula.
	 * @param array
	 *            is an array formula or not
	 * @return the result of the evaluation
	 * @throws FormulaException
	 *             if there is a problem evaluating the formula.
	 */
	private Object evaluateReplace(FormulaNode fn, Cell t, boolean array) {
		// Exactly four arguments are required: old text, start, count and new text.
		if (fn.args() == null || fn.args().size() != 4)
			throw new FormulaException(5,
					"Invalid formula in " + t.sheet().workbook().name() + ":" + t.address()); //$NON-NLS-1$ //$NON-NLS-2$

		CellValue cellValue = null;
		Object textObj = evaluate2((FormulaNode) fn.args().get(0), t);
		// ValueCoercion.toText reports an error through this one-element array and returns null.
		// The array acts as an out parameter, which is why cellValue is read back after the call.
		CellValue cellValues[] = { cellValue };
		cellValue = cellValues[0];
		// A null result from toText means the text could not be obtained, and cellValues[0] then
		// holds the error to return.
		String oldText = ValueCoercion.toText(textObj, t, cellValues);
		cellValue = cellValues[0];
		/*
		 * If the text cannot be obtained, return the error value
		 * reported through cellValues.
		 */
		if (oldText == null)
			return cellValue;
		// 计算起始位置
		Object obj = evaluate2((FormulaNode) fn.args().get(1), t);
		// A null start gives #VALUE.
		if (obj == null)
			return CellValue.Value;
		// The start goes through toIndex with a true flag, and the array path adds 1 back to it,
		// so it is used as a 0-based index into oldText.
		int startPos = ValueCoercion.toIndex(context, obj, true);
		if (startPos < 0)
			return CellValue.Value;
		// 计算字符数量
		obj = evaluate2((FormulaNode) fn.args().get(2), t);
		if (obj == null)
			return CellValue.Value;
		// The count goes through toIndex with a false flag, and a negative result gives #VALUE.
		int numChars = ValueCoercion.toIndex(context, obj, false);
		if (numChars < 0)
			return CellValue.Value;

		String newText;
		// The one-element array is reset to the current value before it serves as the out
		// parameter again for the new text.
		cellValues[0] = cellValue;
		// The new text is evaluated last, after the start and count are known to be valid.
		newText = ValueCoercion.toText(evaluate2((FormulaNode) fn.args().get(3), t), t, cellValues);
		cellValue = cellValues[0];
		// The array path returns before newText is checked for null, so TextFunctions.replace may
		// receive a null new text.
		if (array)
			return TextFunctions.replace(oldText, startPos + 1, numChars, newText);
		else if (newText == null)
			return cellValue;
		else if ("".equals(oldText))//$NON-NLS-1$
			return newText;
		else if (startPos >= oldText.length())
			return oldText + newText;
		else if (startPos + numChars > oldText.length())
			return oldText.substring(0, 0 + startPos) + newText;
		else
			return (oldText.substring(0, 0 + startPos) + newText) + oldText.substring(startPos + numChars);

	}

	/**
	 * Returns the text of the second argument if it is given and not null,
	 * otherwise the text of the first argument.
	 * @param fn
	 *            the formula node object
	 * @param t
	 *            the cell that contains this formula.
	 * @return the text, an error value, or null if the first argument is null
	 */
	private Object evaluateFirstText(FormulaNode fn, Cell t) {
		// A null first argument returns null, and the second argument is then never evaluated.
		Object value = evaluate2((FormulaNode) fn.args().get(0), t);
		if (value == null)
			return null;
		// An error in the first argument is returned even when a second argument would have
		// replaced it.
		value = ValueCoercion.toValue(value);
		if (value instanceof CellValue)
			return value;
		String result = ObjectConverter.toText(value);
		// A non-null second argument replaces the first text, so with arguments "a" and "b" the
		// result is "b"; a null second argument keeps "a".
		if (fn.args().size() > 1) {
			value = evaluate2((FormulaNode) fn.args().get(1), t);
			if (value != null) {
				Object obj = ValueCoercion.toValue(value);
				if (obj instanceof CellValue)
					return obj;
				result = ObjectConverter.toText(obj);
			}
		}
		return result;
	}

	/**
	 * Evaluates a lookup. With three arguments the lookup vector is scanned
	 * from its end for the last entry not greater than the lookup value, and
	 * the entry at the same position of the result range is returned.
	 * @param fn
	 *            the formula node object containing the lookup function
	 * @param t
	 *            the cell
	 * @return the result of the evaluation
	 * @throws FormulaException
	 *             if there is a problem evaluating the formula.
	 */
	private Object evaluateMatch(FormulaNode fn, Cell t) {
		// Fewer than two arguments, or a null argument list, throws with the cell address.
		if (fn.args() == null || fn.args().size() < 2) {
			throw new FormulaException(5, "Invalid formula in " + t.sheet().workbook().name() + ":" + t.address());
		}
		// Both leading arguments are evaluated before the argument count picks the two-argument
		// path.
		Object value0 = evaluate2((FormulaNode) fn.args().get(0), t);
		Object value1 = evaluate2((FormulaNode) fn.args().get(1), t);
		// With two arguments the whole match is done by LookupFunctions.match.
		if (fn.args().size() == 2)
			return LookupFunctions.match(value0, value1, context.settings().options());

		Object value2 = evaluate2((FormulaNode) fn.args().get(2), t);
		// A null lookup value gives #N/A. This is checked only after the third argument has been
		// evaluated.
		if (value0 == null)
			return CellValue.NA;

		// A result range of one cell, one row or one column passes this check; a result given as
		// an array is not checked here.
		if (value2 instanceof RangeRef) {
			RangeRef rr = (RangeRef) value2;
			// The result range must be a single row or a single column. Anything wider than one in
			// both directions gives #N/A.
			if (rr.area.firstRow != rr.area.lastRow && rr.area.firstCol != rr.area.lastCol)
				return CellValue.NA;
		}
		if (value0 instanceof Object[])
			// lookup value cannot be an array
			return CellValue.Value;
		// 从后往前找第一个不大于value0的值，返回结果区域中对应位置的值
		if (value1 instanceof Object[]) {
			Object[] values = (Object[]) value1;

			// 说明当做横向量看待---plain 1-dim array
			if (values.length == 1) {
				Object row = ArrayAccess.elementAt(values, 0);
				Object[] rows = (Object[]) row;

				for (int i = rows.length - 1; i >= 0; i--) {
					Object value3 = ArrayAccess.elementAt(rows, i);
					if (value3 != null) {
						// A non-negative comparison means this entry is not greater than the
						// lookup value. Scanning from the end returns the last such entry: for
						// {1,3,5} and lookup 4, index 1 is used.
						Object ret = ComparisonUtil.compare(value0, value3, context.settings().options(), true);
						// An error from the comparison, for example one caused by an error entry,
						// ends the lookup and is returned.
						if (ret instanceof CellValue)
							return ret;
						if ((Double) ret >= 0) {
							// The match at column i picks column i of the result range; when
							// nothing matches, the loop ends and #N/A is returned below.
							return cellValueAt(value2, 0, i);
						}
					}
				}
			}
			else {
				// Several outer elements mean a column vector, and the first entry of each row is
				// compared.
				for (int i = values.length - 1; i >= 0; i--) {
					Object value3 = ArrayAccess.elementAt((Object[]) ArrayAccess.elementAt(values, i), 0);
					// In the column case, null and error entries are skipped. The row case above
					// skips only nulls.
					if (value3 == null || value3 instanceof CellValue)
						continue;
					Object ret = ComparisonUtil.compare(value0, value3, context.settings().options(), true);
					if (ret instanceof CellValue)
						return ret;
					if ((Double) ret >= 0) {
						// The match at row i picks row i of the result range, so for entries
						// {1;3;5}, lookup 4 and result {"a";"b";"c"}, "b" is returned.
						return cellValueAt(value2, i, 0);
					}
				}
				return CellValue.NA;
			}

		}
		return CellValue.NA;
	}

	/**
	 * Returns the element at the given offset of an array, a range or a single value.
	 * @param obj
	 *            the array, range or single value
	 * @param row
	 *            the row offset
	 * @param column
	 *            the column offset
	 * @return the element, or null if the offset lies outside
	 */
	private Object cellValueAt(Object obj, int row, int column) {
		// A null source yields null for every offset.
		if (obj == null)
			return obj;
		if (ErrorUtil.isArray(obj)) {
			Object[] o = (Object[]) obj;
			// An offset outside an array gives null, not an error value.
			if (row >= o.length)
				return null;
			// The row offset is checked against the array length above, so the element read here
			// lies within the array.
			Object rowO = ArrayAccess.elementAt(o, row);
			// A nested array is a row of a two-dimensional array, so the column offset indexes
			// into it.
			if (ErrorUtil.isArray(rowO)) {
				o = (Object[]) rowO;
				if (column >= o.length) {
					return null;
				}
				return ArrayAccess.elementAt(o, column);
			}
			// A flat row element is treated as a single column, so only column 0 matches it.
			if (column == 0)
				return rowO;
			return null;
		}
		else if (obj instanceof RangeRef) {
			// The offsets are added to the range's top-left corner. For a range starting at B2,
			// offset (2, 0) reads B4, and the cell found there is evaluated with evaluateCell.
			RangeRef range = (RangeRef) obj;
			int r = range.area.firstRow + row;
			int c = range.area.firstCol + column;
			return evaluateCell(context.sheets().get(range.sheet).context().cellAt(r, c, false));

		}
		else if (row == 0 && column == 0)
			return obj;
		return null;
	}

	/**
	 * Evaluates a conditional; an array condition is evaluated element by element.
	 * @param fn
	 *            the formula node object containing the conditional
	 * @param t
	 *            the cell that contains this formula.
	 * @return the result of the evaluation
	 * @throws FormulaException
	 *             if there is a problem evaluating the formula.
	 */
	private Object evaluateIf(FormulaNode fn, Cell t) {
		// Two or three arguments are required: condition, true branch and optional false branch.
		if (fn.args() == null || (fn.args().size() != 2 && fn.args().size() != 3))
			throw new FormulaException(5,
					"Invalid formula in " + t.sheet().workbook().name() + ":" + t.address()); //$NON-NLS-1$ //$NON-NLS-2$

		// check for condition
		Object condition = evaluate2((FormulaNode) fn.args().get(0), t);
		// A null condition yields null and neither branch is evaluated.
		if (condition == null)
			return null;
		// An error condition is returned before either branch is evaluated.
		if (condition instanceof CellValue) {
			// 条件是错误
			return condition;
		}
		// An array condition yields an array of the same outer length, with each element chosen by
		// its own condition element.
		if (ErrorUtil.isArray(condition)) {
			Object[] conditions = (Object[]) condition;
			Object[][] results = new Object[conditions.length][];
			// 把条件和真条件应用到数组模板参数值及可能的假条件，对参数涉及的每个元素执行条件检测
			Object[] trueValue = null;
			Object thisTrueValue, thisCond;

			// In the array case both branch arguments are evaluated once, before the loop. The
			// scalar case below evaluates only the branch it picks.
			Object trueCondition = evaluate2((FormulaNode) fn.args().get(1), t);
			Object falseCondition = null;
			if (fn.args().size() == 3)
				falseCondition = evaluate2((FormulaNode) fn.args().get(2), t);
			for (int i = 0; i < conditions.length; i++) {
				// A null condition row leaves results[i] null.
				if (ArrayAccess.elementAt(conditions, i) == null)
					continue;
				Object[] values2inner = (Object[]) ArrayAccess.elementAt(conditions, i);
				results[i] = new Object[values2inner.length];
				for (int j = 0; j < values2inner.length; j++) {
					thisCond = ArrayAccess.elementAt(values2inner, j);
					// The first condition element that does not coerce to a boolean ends the whole
					// evaluation, and its error value is returned in place of the array.
					Object bCond = ValueCoercion.toBoolean(thisCond, context.settings().options());
					if ((bCond instanceof Boolean))
						thisCond = bCond;
					else
						return bCond;
					if ((Boolean) thisCond) {
						// A null true branch gives a null element for every true condition.
						if (trueCondition == null)
							thisTrueValue = null;
						else if (ErrorUtil.isArray(trueCondition)) {
							// An array branch is read at the same [i][j] position as the condition
							// element. A scalar branch is used as-is for every element.
							trueValue = (Object[]) ArrayAccess.elementAt((Object[]) trueCondition, i);
							thisTrueValue = ArrayAccess.elementAt(trueValue, j);
						}
						else
							thisTrueValue = trueCondition;
						results[i][j] = thisTrueValue;
					}
					else {
						// A false branch given as an array is read at the same [i][j] position as
						// the condition element.
						if (falseCondition != null && ErrorUtil.isArray(falseCondition)) {
							trueValue = (Object[]) ArrayAccess.elementAt((Object[]) falseCondition, i);
							thisTrueValue = ArrayAccess.elementAt(trueValue, j);
						}
						else if (fn.args().size() == 2)
							thisTrueValue = false;
						else
							// 假条件
							thisTrueValue = falseCondition;
						results[i][j] = thisTrueValue;
					}
				}
			}
			return (Object[]) results;
		}
		else {
			// A scalar condition is coerced to a boolean with the settings options, and a
			// non-boolean result is returned as the error.
			Object condition2 = ValueCoercion.toBoolean(condition, context.settings().options());
			if (!(condition2 instanceof Boolean))
				return condition2;
			// Only the chosen branch argument is evaluated, so an error in the other branch has no
			// effect.
			if ((Boolean) condition2) {
				// true condition
				return evaluate2((FormulaNode) fn.args().get(1), t);
			}
			else if (fn.args().size() == 2)// 检查是否有可选的假条件
				return false; // false by default
			else
				// false condition
				return evaluate2((FormulaNode) fn.args().get(2), t);
		}

	}

	/**
	 * Evaluates an index into an array or a range.
	 * @param fn
	 *            the formula node object containing the index function
	 * @param t
	 *            the cell that contains this formula.
	 * @return the result of the evaluation
	 * @throws FormulaException
	 *             if there is a problem evaluating the formula.
	 */
	private Object evaluateIndex(FormulaNode fn, Cell t) {
		if (fn.args() == null || (fn.args().size() < 2 && fn.args().size() > 4))
			throw new FormulaException(5,
					"Invalid formula in " + t.sheet().workbook().name() + ":" + t.address()); //$NON-NLS-1$ //$NON-NLS-2$

		Object o = null;
		// 获取array参数值
		o = evaluate2((FormulaNode) fn.args().get(0), t);
		// 获取行号
		Object columnIndex = new Double(1);
		Object rowIndex = new Double(1);
		if (fn.args().size() > 1) {
			FormulaNode node = (FormulaNode) fn.args().get(1);
			// A missing second argument keeps its default of 1.
			if (!node.isMissing()) {
				// 行号
				columnIndex = evaluate2(node, t);
				// The argument is coerced with the settings options, and an error value from the
				// coercion is returned at once.
				columnIndex = ValueCoercion.coerceNumber(columnIndex, context.settings().options());
				if (columnIndex != null && columnIndex instanceof CellValue) {
					return columnIndex;
				}
			}
		}
		// 指出引用的列，如果省略则需指定row_num
		if (fn.args().size() > 2) {
			FormulaNode node = (FormulaNode) fn.args().get(2);
			// A missing third argument keeps its default of 1.
			if (!node.isMissing()) {
				rowIndex = evaluate2(node, t);
				rowIndex = ValueCoercion.coerceNumber(rowIndex, context.settings().options());
				if (rowIndex != null && rowIndex instanceof CellValue) {
					return rowIndex;
				}
			}
		}
		// Four arguments always yield null here.
		if (fn.args().size() == 4)
			return null;
		// A null from either coercion fails this test and gives #VALUE.
		if (!(columnIndex instanceof Double && rowIndex instanceof Double))
			return CellValue.Value;

		// 对值进行处理
		if (ErrorUtil.isArray(o)) {
			Object[] array = (Object[]) o;

			// An empty array gives #REF.
			if (array.length == 0)
				return CellValue.Ref;
			int row = (int) NumberUtil2.toDouble(columnIndex);
			// A second argument of 0 selects a whole column by the third argument. A one-row array
			// yields just that element.
			if (row == 0) { // 获取第rowIndex列
				// The column count is taken from the first row only. {{1,2},{3,4}} with 0 and 2
				// gives dim2 1 and yields {{2},{4}}.
				int dim2 = (int) NumberUtil2.toDouble(rowIndex);
				dim2--; // 列指针从1开始
				Object[] rowArray = (Object[]) array[0];
				if (dim2 > (rowArray.length - 1))
					return CellValue.Ref;
				if (array.length == 1)
					return rowArray[dim2];
				Object[][] result = new Object[array.length][];
				for (int i = 0; i < array.length; i++) {
					Object[] tmp = (Object[]) array[i];
					result[i] = new Object[] { tmp[dim2] };
				}
				return result;
			}
			// The second argument is 1-based, so it becomes a 0-based row index here.
			row--; // 行指针从1开始
			if (row > (array.length - 1)) {
				// A one-row array lets the second argument index its columns. For {1,2,3} with
				// second argument 3, row becomes 2, which is past the single row, so rowArray[2] =
				// 3 is returned.
				if (array.length == 1) {
					Object[] rowArray = (Object[]) array[0];
					if (row < rowArray.length)
						return rowArray[row];
				}
				return CellValue.Ref;
			}

			else if (row < 0 || row > array.length)
				return CellValue.Ref;
			Object[] rowObject = (Object[]) array[row];
			// 获取列号
			int index = (int) NumberUtil2.toDouble(rowIndex);
			// 获取整行
			if (index == 0) {
				if (rowObject.length == 1)
					return rowObject[0];
				Object[][] result = new Object[1][];
				result[0] = rowObject;
				return result;
			}
			// {{1,2},{3,4}} with 2 and 1 gives row 1 and index 0, and so 3.
			index--;
			// 获取单元格的值
			if (index > (rowObject.length - 1))
				return CellValue.Ref;
			else
				return rowObject[index];
		}
		// o是一个单元格引用
		else {

			if (o instanceof RangeRef) {

				RangeRef ref = (RangeRef) o;
				// The range is resolved in the sheet that the RangeRef names, not in the sheet of
				// t.
				ParseContext ctxt = context.sheets().get(ref.sheet).context();
				// 注意：是否需要产生新的range对象
				CellRange area = ref.area;
				// As in the array case, the second argument selects the row and the third selects
				// the column.
				int row = (int) NumberUtil2.toDouble(columnIndex);
				int column = (int) NumberUtil2.toDouble(rowIndex);

				if (row == 0) {
					int temp;
					int firstCol = 0, lastCol = 0;
					// 检查列参数的有效性，若有效则跟起始列相加
					if (column != 0) {
						column--;
						temp = area.firstCol + column;
						firstCol = lastCol = temp;
					}
					else {
						firstCol = area.firstCol;
						lastCol = area.lastCol;
					}
					// A column past the end of the range gives #REF.
					if (firstCol > area.lastCol)
						return CellValue.Ref;
					// 只取引用的一列数据
					if (area.firstRow == area.lastRow) {
						Cell c = ctxt.cellAt(area.firstRow, firstCol);
						if (c != null)
							return evaluateCell(c);
						return null;
					}
					// function id 34: return the narrowed reference itself
					if (fn.function() != null) {
						// For function id 34 the narrowed bounds are written into ref.area itself
						// and the same RangeRef is returned; no copy of the range is made here.
						switch (functionTable.idOf(fn.function().id())) {
						case 34:
							area.firstCol = firstCol;
							area.lastCol = lastCol;
							ref.area = area;
							return ref;
						}
					}
					// Otherwise the chosen columns across all rows of the range are passed on to
					// evalNumericRange.
					return evalNumericRange(fn, ctxt.worksheet(), t, area.firstRow, area.lastRow, firstCol, lastCol,
							false);
				}
				else if (column == 0) {
					int temp;
					// The 1-based row becomes an offset from the first row, so for B2:D5 with 2
					// and 0 row 3 is selected.
					row--;
					temp = area.firstRow + row;
					int firstRow = temp;
					if (firstRow > area.lastRow)
						return CellValue.Ref;
					// 只取引用的一行数据
					if (area.firstCol == area.lastCol) {
						Cell c = ctxt.cellAt(firstRow, area.firstCol);
						if (c != null)
							return evaluateCell(c);
						return null;
					}
					if (fn.function() != null) {
						switch (functionTable.idOf(fn.function().id())) {
						// As in the column case, function id 34 narrows ref.area to the chosen row
						// and returns the same reference.
						case 34:
							area.firstRow = firstRow;
							area.lastRow = firstRow;
							ref.area = area;
							return ref;
						}
					}
					// Otherwise the whole selected row across the range's columns is passed on to
					// evalNumericRange.
					return evalNumericRange(fn, ctxt.worksheet(), t, firstRow, firstRow, area.firstCol, area.lastCol,
							false);
				}
				else {
					// Both 1-based arguments become 0-based offsets from the range's top-left
					// corner.
					row--;
					column--;
					// On a single-row range a nonzero row offset is reused as the column offset.
					// For example, on A1:E1 with second argument 3 and third argument 1, C1 is
					// selected.
					if (area.firstRow == area.lastRow && row > 0) {
						column = row;
						row = 0;
					}
					// Offsets past either the last row or the last column give #REF. For B2:D5
					// with 2 and 3, D3 is selected.
					if (area.firstRow + row > area.lastRow)
						return CellValue.Ref;
					if (area.firstCol + column > area.lastCol)
						return CellValue.Ref;
					int fRow = area.firstRow + row;
					int lCol = area.firstCol + column;
					// For function id 34 ref.area is narrowed to the single cell and the reference
					// is returned instead of the cell's value.
					if (fn.function() != null) {
						switch (functionTable.idOf(fn.function().id())) {
						case 34:
							area.firstRow = fRow;
							area.lastRow = fRow;
							area.firstCol = lCol;
							area.lastCol = lCol;
							ref.area = area;
							return ref;
						}
					}

					// The selected cell is evaluated with evaluateCell, and a null cell gives
					// null.
					Cell c = ctxt.cellAt(fRow, lCol);
					if (c != null)
						return evaluateCell(c);
					return null;

				}

			}
			else {
				// A single value is returned only for indexes 1 and 1. Every other case gives
				// #REF.
				if ((int) NumberUtil2.toDouble(columnIndex) == 1 && (int) NumberUtil2.toDouble(rowIndex) == 1)
					return o;
			}
		}
		// Reached when a single value is indexed with anything other than 1 and 1.
		return CellValue.Ref;
	}

	/**
	 * Calls {@code evaluateReference} with a flag taken from the optional
	 * second argument: true when it is missing, the boolean itself, false for a
	 * whole number and true for any other number.
	 * @param fn
	 *            the formula node object
	 * @param t
	 *            the cell that contains this formula.
	 * @return the result of the evaluation
	 * @throws FormulaException
	 *             if there is a problem evaluating the formula.
	 */
	private Object evaluateRound2(FormulaNode fn, Cell t) {
		// With one argument the flag is true.
		if (fn.args().size() == 1) {
			return evaluateReference(fn, t, true);
		}
		if (fn.args().size() == 2) {
			// A second argument that evaluates to null passes false, while an absent one passes
			// true.
			Object obj = evaluate2((FormulaNode) fn.args().get(1), t);
			if (obj == null)
				return evaluateReference(fn, t, false);
			// Only a boolean or a number sets the flag. Any other type gives #REF.
			switch (TypeCodes.of(obj.getClass())) {
			// Code 3 is the boolean type code, as the cast shows, and the boolean becomes the flag
			// unchanged.
			case 3:
				return evaluateReference(fn, t, (Boolean) obj);
			// Code 14 is read as a Double, as the cast shows.
			case 14:
				double value = ((Double) obj).doubleValue();
				// The value counts as whole only when it differs from its int truncation by less
				// than the smallest positive double. So 2.0 passes false and 2.5 passes true.
				if (Math.abs(value - (int) value) < Double.MIN_VALUE)
					return evaluateReference(fn, t, false);
				else
					return evaluateReference(fn, t, true);
			}
			// Any other type, text included, gives #REF without calling evaluateReference.
			return CellValue.Ref;
		}
		// Zero arguments, or more than two, throw with the cell address.
		throw new FormulaException(5,
				"Invalid formula in " + t.sheet().workbook().name() + ":" + t.address()); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
