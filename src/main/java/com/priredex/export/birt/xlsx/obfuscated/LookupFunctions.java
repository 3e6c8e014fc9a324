/*
 * Runs a horizontal table lookup in three steps: evaluateLookup evaluates the arguments and finds
 * the table, evalMatchDispatch picks a column by comparing the lookup value with the table's first
 * row, and the value at that column in the requested row is returned. A table given as a range
 * reference is read cell by cell from its sheet, while a table given as an array is indexed
 * directly. Failures come back as CellValue errors, except a wrong argument count, which throws.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.List;

/**
 * Evaluates a table lookup for {@link FormulaFunctions}: the lookup value is
 * searched in the first row of the table and the value at the requested row
 * index of the matching column is returned.
 */
class LookupFunctions {

  /**
   * Arguments are lookup value, table, one-based row index and an optional match mode; the row
   * index is evaluated before the table, and error values from the table or the mode are returned
   * unchanged.
   */
  static Object evaluateLookup(FormulaFunctions g, FormulaNode n, Cell t) {
    final List<FormulaNode> children = n.getChildren();
    // Three or four arguments are accepted; any other count, or no argument list at all, throws
    // with code 5 naming the sheet and cell.
    if (children == null || (children.size() != 4 && children.size() != 3)) {
      throw new FormulaException(5, "Invalid formula in " + t.getRow().getSheet().getName() + ":" + t.getAddress());
    }

    final Object lookupValueIndex = g.evaluate(children.get(0), t);
    if (lookupValueIndex == null)
      return CellValue.NA;

    boolean acending = true;
    final FormulaNode p = children.get(1);

    int rowColIndex = -1;
    final Object lni = g.evaluate(children.get(2), t);
    Object lookupValue =
        ValueConverter.toNumber(lni, g.context.getSettings().getLocale());
    if (!(lookupValue instanceof Double))
      return CellValue.Value;
    // The row index is truncated and made zero-based: 2.7 becomes index 1, and 0, 0.5 or any
    // negative value gives #VALUE!.
    rowColIndex = (int) NumberCoercer.toDouble(lookupValue) - 1;

    if (rowColIndex < 0)
      return CellValue.Value;

    // lookupValue is reused to hold the evaluated table; a null table is returned as null.
    lookupValue = g.evaluate(children.get(1), t);
    if (lookupValue == null) {
      return lookupValue;
    }
    if (lookupValue instanceof CellValue) {
      return lookupValue;
    }

    Object area;
    RangeValue rangeValue = new RangeValue();
    boolean areaReferenced = false;

    if (lookupValue instanceof RangeValue) {
      areaReferenced = true;
      rangeValue = (RangeValue) lookupValue;

      // Only the first row of the referenced range is needed for the search
      area = g.evaluateRange(n, g.context.getWorkbook().getSheet(rangeValue.sheetIndex), t, rangeValue.area.firstRow,
          rangeValue.area.firstRow, rangeValue.area.firstColumn, rangeValue.area.lastColumn);

      // A range on rows 4..6 holds three rows, so a row index of 4 (index 3) exceeds 6 - 4 and
      // gives #REF!.
      if (rowColIndex > rangeValue.area.lastRow - rangeValue.area.firstRow)
        return CellValue.Ref;
    } else {
      area = lookupValue;
    }

    if (!ArrayCheck.isArray(area)) {
      return CellValue.Ref;
    }

    if (children.size() == 4) {
      final Object match = g.evaluate(children.get(3), t);

      if (match instanceof CellValue)
        return match;

      // An exact match is forced by FALSE, a numeric 0 or an empty argument; a text mode gives #VALUE!.
      switch (match == null ? -1 : TypeCodes.typeCode(match.getClass())) {
        case -1: // empty: read as FALSE
          acending = false;
          break;
        case 3: // Boolean
          acending = (Boolean) match;
          break;
        case 14: // Double
          if (((Double) match).doubleValue() == 0.0)
            acending = false;
          break;
        case 16: // NumberValue
          if (CellAddress.toDouble((NumberValue) match, g.context.getSettings().getLocale()) == 0.0)
            acending = false;
          break;
        case 18: // String
          return CellValue.Value;
        default:
          break;
      }
    }

    // The match yields the zero-based column as a Double, or an error value that becomes the
    // lookup's result.
    final Object rci = evalMatchDispatch(g, lookupValueIndex, area, acending);
    if (rci instanceof Double) {
      lookupValue = rci;
    } else {
      return rci;
    }

    final int rowOrColIndex = (int) NumberCoercer.toDouble(lookupValue);

    // For a range, the answer is read from the sheet at firstRow plus the row index and
    // firstColumn plus the column; an absent cell gives null and a present one is resolved through
    // resolveValue.
    if (areaReferenced) {
      final Cell refCell = g.context.getWorkbook().getSheet(rangeValue.sheetIndex).getCells().getCell(
          rangeValue.area.firstRow + rowColIndex,
          rangeValue.area.firstColumn + rowOrColIndex);
      if (refCell == null)
        return null;
      return g.resolveValue(refCell);
    }
    final Object[] areaData = (Object[]) area;
    if (rowColIndex >= areaData.length)
      return CellValue.Ref;

    return ArrayAccess.elementAt(
        (Object[]) ArrayAccess.elementAt(areaData, rowColIndex), rowOrColIndex);
  }

  /**
   * Only the first row of area is searched; an error lookup value passes through, numbers go to
   * matchNumeric, text is compared after upper-casing both sides, and any other type gives
   * #VALUE!.
   */
  private static Object evalMatchDispatch(
      FormulaFunctions g, Object lookupValue, Object area, boolean acending) {
    if (lookupValue instanceof CellValue)
      return lookupValue;

    switch (TypeCodes.typeCode(lookupValue.getClass())) {
      case 14: {
        return matchNumeric(g, NumberCoercer.toDouble(lookupValue), (Object[]) area, acending);
      }
      case 16: {
        return matchNumeric(g, CellAddress.toDouble((NumberValue) lookupValue, g.context.getSettings().getLocale()),
            (Object[]) area, acending);
      }
      case 18:
        final String value = ((String) lookupValue).toUpperCase();
        int lastPartialMatch = -1;

        final Object[] oMatchArea = (Object[]) ArrayAccess.elementAt((Object[]) area, 0);

        // Empty cells are skipped and the first cell StringEscaper.matches accepts wins at once.
        // In approximate mode a cell whose text occurs inside the lookup text is remembered and
        // the last one is used when nothing matches, so "ABC" over ["A", "AB"] with no match gives
        // 1.
        for (int i = 0; i < oMatchArea.length; i++) {
          final Object oMatch = ArrayAccess.elementAt(oMatchArea, i);
          if (oMatch == null)
            continue;

          final String matchString = ObjectConverter.asString(oMatch).toUpperCase();

          if (StringEscaper.matches(matchString, value))
            return Double.valueOf(i);
          else if (acending && value.indexOf(matchString) != -1)
            lastPartialMatch = i;
        }

        if (acending) {
          if (lastPartialMatch != -1)
            return Double.valueOf(lastPartialMatch);
          else
            return CellValue.NA;
        } else
          return CellValue.NA;
      default:
        return CellValue.Value;
    }
  }

  /**
   * Approximate mode returns the last column whose number is below the lookup value, or the last
   * of a run of equal values; exact mode returns the first equal column. Cells that do not convert
   * to numbers are skipped, and #N/A comes back when nothing qualifies.
   */
  private static Object matchNumeric(FormulaFunctions g, double doubleValue, Object[] area, boolean acending) {
    if (acending) {
      int lastLessOrEqual = -1;
      final Object[] oMatchArea = (Object[]) ArrayAccess.elementAt(area, 0);
      final int length = oMatchArea.length;
      for (int i = 0; i < length; i++) {
        final Object oMatch = ArrayAccess.elementAt(oMatchArea, i);
        Object uMatchItem = null;
        if (oMatch == null)
          continue;

        uMatchItem = ValueConverter.toNumber(oMatch, g.context.getSettings().getLocale());

        if ((uMatchItem instanceof Double)) {
          final double matchItemValue = ((Double) uMatchItem).doubleValue();
          // A difference below Double.MIN_VALUE, the smallest positive double, holds only when the
          // two values are exactly equal.
          if (Math.abs(doubleValue - matchItemValue) < Double.MIN_VALUE) {
            if (i == length - 1)
              return Double.valueOf(i);
            else {
              // Advance to the last of the equal values that follow
              int lastEqualMatch = i;

              for (;;) {
                i++;

                if (i == length)
                  break;

                final Object oMatch2 = ArrayAccess.elementAt(oMatchArea, i);
                // After an equal run, an empty cell ends the run when the last equal index lies in
                // the second half of the row, and a non-numeric cell in the first half is stepped
                // over.
                if ((oMatch2 == null) && (lastEqualMatch >= length / 2))
                  return Double.valueOf(lastEqualMatch);

                final Object uMatchItem2 = ValueConverter.toNumber(oMatch2, g.context.getSettings().getLocale());

                if ((uMatchItem2 instanceof Double)) {
                  final double matchItem2Value = ((Double) uMatchItem2).doubleValue();

                  if (Math.abs(doubleValue - matchItem2Value) < Double.MIN_VALUE) {
                    lastEqualMatch = i;
                    continue;
                  } else
                    return Double.valueOf(lastEqualMatch);
                } else if (lastEqualMatch < length / 2) {
                  continue;
                } else
                  return Double.valueOf(lastEqualMatch);
              }

              return Double.valueOf(lastEqualMatch);
            }
          } else if (matchItemValue < doubleValue) {
            lastLessOrEqual = i;
            continue;
          } else
            continue;
        }
      }

      if (lastLessOrEqual != -1)
        return Double.valueOf(lastLessOrEqual);
      else
        return CellValue.NA;
    } else {
      final Object[] oMatchArea = (Object[]) ArrayAccess.elementAt(area, 0);
      for (int i = 0; i < oMatchArea.length; i++) {
        final Object oMatch = ArrayAccess.elementAt(oMatchArea, i);
        if (oMatch == null)
          continue;

        final Object uMatchItem = ValueConverter.toNumber(oMatch, g.context.getSettings().getLocale());

        if ((uMatchItem instanceof Double))
          if (Math.abs(doubleValue - ((Double) uMatchItem).doubleValue()) < Double.MIN_VALUE)
            return Double.valueOf(i);
      }

      return CellValue.NA;
    }
  }

}
