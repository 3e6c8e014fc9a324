/*
 * Evaluates spreadsheet worksheet functions for the workbook export. Each evaluator takes a
 * FormulaNode and the origin Cell, evaluates its arguments through evaluate, and coerces them with
 * the workbook locale from context. It returns a Double, Boolean or String result, or a CellValue
 * error. An error found in any argument is returned at once, so the first error reached in
 * argument order wins; a wrong argument count instead throws FormulaException code 5 naming the
 * sheet and cell address. The shared state is context, which supplies the locale and sheet lookup,
 * and depth, which AVERAGE reads and resets; readCellBounds separately decodes one fixed 12-byte
 * bounds record.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;

/**
 * Holds the workbook context and per-evaluation state shared by the function evaluators below;
 * each evaluator recurses through evaluate for its arguments and uses context for every
 * locale-dependent coercion.
 */
class EvalContext
{
   int rowIndex;

   /**
    * Extra weight added to AVERAGE's divisor for a single non-array argument; average sets it back
    * to 0 after each argument and before returning, so a value left here cannot reach a later
    * call.
    */
   private int depth = 0;

   /**
    * Supplies the locale for every coercion and the sheet lookup used by SUBTOTAL ranges; every
    * evaluator dereferences it, so it has to be set before any of them runs.
    */
   WorkbookContext context;

   private boolean initialized = false;

   private ArrayList pending;

   /**
    * CEILING(value, significance) rounds value up to a multiple of significance.
    *
    * @param fn The function node whose value is to be computed
    * @param cell The origin cell to be used in calculating the value
    * @return Object
    */
   private final Object ceiling( final FormulaNode fn, final Cell cell )
   {
      // Exactly two arguments are required; any other count throws rather than producing an error
      // value in the cell.
      if ( fn.getArgs().size() != 2 )
      {
         throw new FormulaException( 5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getAddress() );
      }
      Object obj = evaluate( (FormulaNode) fn.getArgs().get( 0 ), cell );
      // An empty first or second argument makes the whole result 0, not an error.
      if ( obj == null )
      {
         return 0.0;
      }
      // coerceValue yields either an error CellValue, which is returned as the result, or a
      // number; the cast below expects that number to be a Double.
      obj = ValueConverter.coerceValue( obj, context.getSettings().getLocale() );
      if ( obj instanceof CellValue )
      {
         return obj;
      }
      final double value = ( (Double) obj ).doubleValue();
      // The significance is evaluated only after the value has coerced without error, so an error
      // in the first argument hides one in the second.
      obj = evaluate( (FormulaNode) fn.getArgs().get( 1 ), cell );
      if ( obj == null )
      {
         return 0.0;
      }
      obj = ValueConverter.coerceValue( obj, context.getSettings().getLocale() );
      if ( obj instanceof CellValue )
      {
         return obj;
      }
      final double sig = ( (Double) obj ).doubleValue();
      // A zero value or zero significance gives 0 before dividing, so there is never a division by
      // zero.
      if ( value == 0 || sig == 0 )
      {
         return 0.0;
      }
      // Dividing, rounding the quotient up and multiplying back gives the next multiple at or
      // above the value; CEILING(7, 2) gives 3.5, rounded up to 4, times 2, which is 8.
      final double d3 = Math.ceil( value / sig );
      // A negative quotient means value and significance differ in sign, e.g. CEILING(5, -2),
      // which gives a number error; CEILING(-5, -2) gives 2.5 rounded up to 3, times -2, which is
      // -6.
      if ( d3 < 0 )
      {
         // CEILING(-7, 2) also lands here: -3.5 rounds up to -3, which is negative, so mixed signs
         // give a number error.
         return CellValue.Number;
      }
      final double d5 = d3 * sig;
      return d5;
   }

   /**
    * AND(logical1, logical2, ...)
    * AND returns TRUE if all arguments are TRUE; FALSE if one or more arguments are FALSE.
    *
    * @param fn The function node whose value is to be computed
    * @param cell The origin cell to be used in calculating the value
    * @return Object
    */
   private final Object logicalAnd( final FormulaNode fn, final Cell cell )
   {
      // AND takes between 1 and 255 arguments; anything else throws instead of returning an error
      // value.
      if ( fn.getArgs().size() == 0 || fn.getArgs().size() > 255 )
      {
         throw new FormulaException( 5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getAddress() );
      }
      boolean b = true; // Stays true while every tested argument is true.
      int n1 = 0; // Number of arguments that were tested
      Object obj = null;
      FormulaNode root = null;
      // Every argument is visited in order; b only ever moves from true to false, while n1 counts
      // how many arguments held something that could be tested.
      for ( int index = 0; index < fn.getArgs().size(); index++ )
      {
         root = (FormulaNode) fn.getArgs().get( index );
         // An error value in any argument is returned unchanged, even after an earlier argument
         // made b false.
         obj = evaluate( root, cell );
         if ( obj == null )
         {
            // A missing argument counts as a tested FALSE, so AND(TRUE,) returns FALSE and not
            // TRUE.
            if ( root.getCodes()[0] == 22 ) // missing argument
            {
               b = false;
               n1++;
            }
            continue;
         }
         if ( obj instanceof CellValue )
         {
            return obj;
         }
         // Once b is false, later arguments are still evaluated so that an error in any of them is
         // returned instead of FALSE.
         if ( b || obj instanceof Object[] ) // If b = false, only arrays still need scanning for errors.
         {
            // Numbers count as FALSE only when exactly zero, so AND(2, TRUE) is TRUE and AND(0.0,
            // TRUE) is FALSE.
            switch ( TypeCodes.typeCode( obj.getClass() ) )
            {
               case 3: // Boolean
                  if ( !( ( (Boolean) obj ).booleanValue() ) )
                  {
                     b = false;
                  }
                  break;
               case 9: // Int32
                  if ( ( ( (Integer) obj ).intValue() ) == 0 )
                  {
                     b = false;
                  }
                  break;
               case 14: // Double
                  if ( ( ( (Double) obj ).doubleValue() ) == 0 )
                  {
                     b = false;
                  }
                  break;
               // A type 16 value leaves b unchanged but still leaves the switch, so it reaches the
               // count below.
               case 16:
                  break;
               // A reference that gives type 18 is skipped and not counted, but the same type from
               // a non-reference argument makes the whole result a value error.
               case 18:
                  if ( !ValueConverter.isReferenceToken( root.getCodes()[0] ) )
                  {
                     return CellValue.Value;
                  }
                  continue;
               default:
                  // A non-array value of any other type, such as text, is skipped without being
                  // counted.
                  if ( obj instanceof Object[] ) // Is an array of possibly more than one cell.
                  {
                     final Object[] objs = (Object[]) obj;
                     Object[] objs2 = null;
                     boolean counted = false; // Whether the array held a testable value
                     Object obj2 = null;
                     for ( int index2 = 0; index2 < objs.length; index2++ )
                     {
                        // Each element of the outer array is read as a row of cells; an empty row
                        // is skipped.
                        objs2 = (Object[]) ArrayAccess.elementAt( objs, index2 );
                        if ( objs2 == null )
                        {
                           continue;
                        }
                        for ( int i6 = 0; i6 < objs2.length; i6++ )
                        {
                           obj2 = ArrayAccess.elementAt( objs2, i6 );
                           if ( obj2 == null )
                           {
                              continue;
                           }
                           // An error anywhere inside the array is returned as the result, which
                           // is why the array is still scanned after b turns false.
                           if ( obj2 instanceof CellValue )
                           {
                              return obj2;
                           }
                           if ( !b )
                           {
                              continue; // If b = false, don't need to check any more arguments.
                           }
                           switch ( TypeCodes.typeCode( obj2.getClass() ) )
                           {
                              case 3: // Boolean
                                 if ( !( ( (Boolean) obj2 ).booleanValue() ) )
                                 {
                                    b = false;
                                 }
                                 counted = true;
                                 break;
                              case 9: // Int32
                                 if ( ( ( (Integer) obj2 ).intValue() ) == 0 )
                                 {
                                    b = false;
                                 }
                                 counted = true;
                                 break;
                              case 14: // Double
                                 if ( ( ( (Double) obj2 ).doubleValue() ) == 0.0 )
                                 {
                                    b = false;
                                 }
                                 counted = true;
                                 break;
                              default:
                                 break;
                           }
                        }

                     }

                     // An array adds to the tested count only if it held at least one logical or
                     // number; an array of text and blanks counts for nothing.
                     if ( counted )
                     {
                        n1++;
                     }
                  }
                  continue;
            }
         }
         // Reached for logical values, numbers and type 16 values, each adding one tested
         // argument.
         n1++;
      }

      // When no argument could be tested, such as only text or empty references, the result is a
      // value error and not TRUE.
      if ( n1 == 0 )
      {
         return CellValue.Value;
      }
      // Example: AND(TRUE, 1) tests two arguments with b still true and returns TRUE; AND(TRUE, 0)
      // returns FALSE.
      if ( b )
      {
         return Boolean.TRUE;
      }
      return Boolean.FALSE;
   }

   /**
    * Returns the average (AVERAGE function) of the arguments.
    * If an array argument contains text, logical values, or blank cells, those values are ignored;
    * however, cells with the value zero are included.
    *
    * @param formula The function node whose value is to be computed
    * @param cell The origin cell to be used in calculating the value
    * @return Object
    */
   private final Object average( final FormulaNode formula, final Cell cell )
   {
      // AVERAGE with no arguments throws instead of returning a division error.
      if ( formula.getArgs().size() == 0 )
      {
         throw new FormulaException( 5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getAddress() );
      }
      double d1 = 0;
      int divisor = 0; // The divisor used to calculate the average
      boolean objIsText;
      Object obj; // The value to be coerced
      // d1 accumulates the sum and divisor the number of values counted; the result is their
      // quotient.
      for ( int i1 = 0; i1 < formula.getArgs().size(); i1++ )
      {
         objIsText = true;
         final FormulaNode arg = (FormulaNode) formula.getArgs().get( i1 );
         obj = evaluate( arg, cell );
         if ( obj == null )
         {
            continue;
         }
         // A multi-cell array is averaged cell by cell: only Double and type 16 cells add to the
         // sum and the divisor, while text, logical values and blanks are skipped.
         if ( obj instanceof Object[][] ) // Is an array of more than one cell.
         {
            final Object[][] os = (Object[][]) obj;
            for ( int i3 = 0; i3 < os.length; i3++ )
            {
               final Object[] objs3 = os[i3];
               for ( int i4 = 0; i4 < objs3.length; i4++ )
               {
                  obj = objs3[i4];
                  if ( obj == null )
                  {
                     continue;
                  }
                  // An error in any cell of the array ends the average with that error.
                  if ( obj instanceof CellValue )
                  {
                     return obj;
                  }
                  switch ( TypeCodes.typeCode( obj.getClass() ) )
                  {
                     case 14: // Double
                        d1 += ( (Double) obj ).doubleValue();
                        divisor++;
                        break;
                     case 16:
                        // A type 16 cell is resolved to its number with the workbook locale before
                        // it is added.
                        d1 += ( CellAddress.resolveCellNumber( (CellRef) obj, context.getSettings().getLocale() ) );
                        divisor++;
                        break;
                     default:
                        continue;
                  }
               }

            }
         }
         else
         {
            if ( obj instanceof CellValue )
            {
               return obj;
            }
            if ( arg.getCodes() != null )
            {
               switch ( arg.getCodes()[0] )
               {
                  case 11:
                  case 23:
                  case 29:
                  case 33:
                  case 34:
                     objIsText = false;
                     break;
                  default:
                     break;
               }
            }

            obj = ValueConverter.toDouble( context, obj, objIsText );
            if ( obj instanceof CellValue )
            {
               return obj;
            }
            d1 += ( (Double) obj ).doubleValue();
            // The divisor grows by depth + 1 rather than 1, so a single argument can count as
            // several values; depth is reset after every argument and again before returning, so
            // it never carries over into the next argument or the next call.
            divisor += ( depth + 1 );
         }
         // Resetting here keeps the weight set while evaluating one argument from leaking into the
         // next one.
         depth = 0;
      }

      // When nothing was counted, for example only empty or text-only ranges, the result is a
      // division error rather than 0.
      if ( divisor == 0 )
      {
         return CellValue.Div;
      }
      // Example: AVERAGE(2, 4) with depth at 0 gives d1 = 6 and divisor = 2, so the result is 3.0.
      final Double result = d1 / (double) divisor;
      depth = 0;
      return result;
   }

   /**
    * Returns the corresponding cosine of a given numeric angle.
    *
    * @param fn The function node whose value is to be computed
    * @param cell The origin cell to be used in calculating the value
    * @return Object
    */
   private Object cos( final FormulaNode fn, final Cell cell )
   {
      // All six trigonometric helpers below share this shape: one argument, evaluate, coerce with
      // the workbook locale, then apply the Math function only to a Double.
      if ( fn.getArgs().size() != 1 )
      {
         throw new FormulaException( 5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getAddress() );
      }
      final FormulaNode node = (FormulaNode) fn.getArgs().get( 0 );
      Object obj = evaluate( node, cell );
      // Whatever the conversion gives that is not a Double, error or otherwise, is returned
      // unchanged.
      obj = ValueConverter.coerceValue( obj, context.getSettings().getLocale() );
      if ( obj instanceof Double )
      {
         // Math.cos takes radians, so COS(0) gives 1.0.
         return Math.cos( ( (Double) obj ).doubleValue() );
      }
      return obj;
   }

   /**
    * Returns the corresponding sine of a given numeric angle.
    *
    * @param fn The function node whose value is to be computed
    * @param cell The origin cell to be used in calculating the value
    * @return Object
    */
   private Object sin( final FormulaNode fn, final Cell cell )
   {
      if ( fn.getArgs().size() != 1 )
      {
         throw new FormulaException( 5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getAddress() );
      }
      final FormulaNode node = (FormulaNode) fn.getArgs().get( 0 );
      Object obj = evaluate( node, cell );
      obj = ValueConverter.coerceValue( obj, context.getSettings().getLocale() );
      if ( obj instanceof Double )
      {
         // Math.sin takes radians, so SIN of half of pi gives 1.0.
         return Math.sin( ( (Double) obj ).doubleValue() );
      }
      return obj;
   }

   /**
    * Returns the corresponding arccosine of a given numeric angle (an inverse cosine).
    *
    * @param fn The function node whose value is to be computed
    * @param cell The origin cell to be used in calculating the value
    * @return Object
    */
   private Object acos( final FormulaNode fn, final Cell cell )
   {
      if ( fn.getArgs().size() != 1 )
      {
         throw new FormulaException( 5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getAddress() );
      }
      final FormulaNode node = (FormulaNode) fn.getArgs().get( 0 );
      Object obj = evaluate( node, cell );
      obj = ValueConverter.coerceValue( obj, context.getSettings().getLocale() );
      // A non-Double result of the coercion, such as an error value, skips the range check and is
      // returned as it is.
      if ( obj instanceof Double )
      {
         final double d2 = ( (Double) obj ).doubleValue();
         // Arccosine is defined only on [-1, 1]; outside that range a number error is returned
         // instead of the NaN from Math.acos.
         if ( Math.abs( d2 ) > 1 )
         {
            return CellValue.Number;
         }
         // Math.acos returns an angle in radians between 0 and pi; ACOS(-1) gives pi.
         return Math.acos( d2 );
      }
      return obj;
   }

   /**
    * Returns the corresponding arcsine of a given numeric angle (an inverse sine).
    *
    * @param fn The function node whose value is to be computed
    * @param cell The origin cell to be used in calculating the value
    * @return Object
    */
   private Object asin( final FormulaNode fn, final Cell cell )
   {
      if ( fn.getArgs().size() != 1 )
      {
         throw new FormulaException( 5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getAddress() );
      }
      final FormulaNode node = (FormulaNode) fn.getArgs().get( 0 );
      Object obj = evaluate( node, cell );
      obj = ValueConverter.coerceValue( obj, context.getSettings().getLocale() );
      if ( obj instanceof Double )
      {
         final double d2 = ( (Double) obj ).doubleValue();
         // Same domain rule as arccosine: inputs beyond 1 in size give a number error instead of
         // NaN.
         if ( d2 > 1 || d2 < -1 )
         {
            return CellValue.Number;
         }
         // Math.asin returns an angle in radians between -pi/2 and pi/2; ASIN(1) gives pi/2.
         return Math.asin( ( (Double) obj ).doubleValue() );
      }
      return obj;
   }

   /**
    * Returns the hyperbolic sine of any real number.
    *
    * @param fn The function node whose value is to be computed
    * @param cell The origin cell to be used in calculating the value
    * @return Object
    */
   private Object sinh( final FormulaNode fn, final Cell cell )
   {
      if ( fn.getArgs().size() != 1 )
      {
         throw new FormulaException( 5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getAddress() );
      }
      final FormulaNode node = (FormulaNode) fn.getArgs().get( 0 );
      Object obj = evaluate( node, cell );
      obj = ValueConverter.coerceValue( obj, context.getSettings().getLocale() );
      if ( obj instanceof Double )
      {
         // No domain check is needed here, since hyperbolic sine is defined for every real number.
         return Math.sinh( ( (Double) obj ).doubleValue() );
      }
      return obj;
   }

   /**
    * Returns the hyperbolic cosine of any real number.
    *
    * @param fn The function node whose value is to be computed
    * @param cell The origin cell to be used in calculating the value
    * @return Object
    */
   private Object cosh( final FormulaNode fn, final Cell cell )
   {
      if ( fn.getArgs().size() != 1 )
      {
         throw new FormulaException( 5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getAddress() );
      }
      final FormulaNode node = (FormulaNode) fn.getArgs().get( 0 );
      Object obj = evaluate( node, cell );
      obj = ValueConverter.coerceValue( obj, context.getSettings().getLocale() );
      if ( obj instanceof Double )
      {
         // Hyperbolic cosine is defined for every real number and never below 1, so COSH(0) gives
         // 1.0.
         return Math.cosh( ( (Double) obj ).doubleValue() );
      }
      return obj;
   }

   /**
    * Evaluates the kth largest or smallest value in a range.
    *
    * @param fn The function node whose value is to be computed
    * @param cell The origin cell to be used in calculating the value
    * @param largest If true, the largest data value in the range is sought. If false, the smallest data value.
    * @return Object
    */
   private Object evaluateKthValue( final FormulaNode fn, final Cell cell, final boolean largest )
   {
      // Both a missing argument list and any count other than two throw.
      if ( fn.getArgs() == null || fn.getArgs().size() != 2 )
      {
         throw new FormulaException( 5, "Invalid formula in " + cell.getRow().getSheet().getName() + ":" + cell.getAddress() );
      }
      // The data argument is evaluated first, so an error in it is returned before k is ever
      // evaluated.
      Object obj = evaluate( (FormulaNode) fn.getArgs().get( 0 ), cell );
      if ( obj != null )
      {
         if ( obj instanceof CellValue )
         {
            return obj;
         }
         if ( obj instanceof CellRange )
         {
            // A range in the first argument is turned into its cell values so it can be scanned as
            // a two-dimensional array below.
            obj = evaluateReference( fn, (CellRange) obj, cell );
         }
      }

      // An error in k is returned only once the data argument is known to be error-free.
      final Object kObj = evaluate( (FormulaNode) fn.getArgs().get( 1 ), cell );
      if ( kObj != null && kObj instanceof CellValue )
      {
         return kObj;
      }
      if ( obj instanceof Object[][] )
      {
         final Object[][] objs = (Object[][]) obj; // The range of cells to be evaluated.
         if ( kObj instanceof Double )
         {
            // k is cut toward zero, so 2.9 picks the 2nd value; k of 0 or below is a number error.
            final int k = (int) NumberCoercer.asDouble( kObj ); // The k in KthSmallest or KthLargest.
            if ( k <= 0 )
            {
               return CellValue.Number;
            }
            final Object[] objs1 = objs[0];
            // The selector receives k and the inverted largest flag, is then fed every number in
            // the range and finally asked for a zero-based position.
            final KthSelector selector = new KthSelector( k, !largest );
            Object obj2 = null;
            for ( int row = 0; row < objs.length; row++ )
            {
               // Every row is read with the width of the first row, so all rows are expected to be
               // at least that wide.
               for ( int col = 0; col < objs1.length; col++ )
               {
                  obj2 = objs[row][col];
                  // Only Double cells are ranked; text, logical values and blanks are skipped and
                  // do not count toward k.
                  if ( obj2 instanceof Double )
                  {
                     selector.add( ( (Double) obj2 ).doubleValue() );
                  }
               }
            }
            // Asking for a k larger than the number of numeric cells, e.g. k = 5 among 3 numbers,
            // is a number error.
            if ( selector.size < k )
            {
               return CellValue.Number;
            }
            // The position passed is k - 1, so k = 2 asks the selector for index 1, the
            // second-ranked number.
            return selector.result( k - 1 );
         }
         // A range with a k that is not a Double, such as text or an empty argument, gives a value
         // error.
         return CellValue.Value;
      }

      // A single value is only valid for k = 1.
      if ( obj instanceof Double )
      {
         // Example: a single number 7 with k = 1 returns 7; the same number with k = 2 is a number
         // error.
         if ( kObj instanceof Double && (int) NumberCoercer.asDouble( kObj ) == 1 )
         {
            return obj;
         }
         return CellValue.Number;
      }
      // Any other data argument, including an empty one or text, gives a number error.
      return CellValue.Number;
   }

   /**
    * Reads one bounds record starting at index: two 4-byte rows, then two 2-byte columns, 12 bytes
    * in all.
    */
   void readCellBounds( final byte[] data, final int index, final int[] bounds, final int[] resultCols, final int[] resultRows, final int[] reserved )
   {
      // The four arrays act as out parameters filled only at index 0, so each must have at least
      // one slot; the first row goes to bounds and the last column to reserved.
      bounds[0] = ByteReader.readInt( data, index ); // first row
      resultRows[0] = ByteReader.readInt( data, index + 4 ); // last row
      resultCols[0] = ColumnReader.readShort( data, index + 8 ); // first column
      reserved[0] = ColumnReader.readShort( data, index + 10 ); // last column
   }

   /**
    * SUBTOTAL(code, ref1, ...): the first argument picks the function and whether hidden rows are
    * dropped, each further argument is either used as its evaluated value or walked cell by cell
    * on its sheet, and at the end codes 2 and 3 return a count while the others run a
    * CorrelationOps routine over the collected numbers.
    */
   private Object subtotal( final FormulaNode fn, Cell t )
   {
      Object obj = evaluate( (FormulaNode) fn.getArgs().get( 0 ), t );
      obj = ValueConverter.coerceNumber( obj, context.getSettings().getLocale() );
      if ( obj instanceof CellValue )
      {
         return obj;
      }
      // The code is cut toward zero before it is checked, so 9.7 acts as 9 and 109.5 as 109.
      final int value1 = (int) NumberCoercer.asDouble( obj );
      final boolean hideRows = value1 >= 100; // Function numbers from 100 on skip hidden rows
      // The remainder picks the function whatever the hidden-row flag: 9 and 109 both give 9, 102
      // and 2 both give COUNT.
      final int value = value1 % 100;
      // Accepted codes are 1 to 11 and 101 to 111; 0, 12 to 99 and anything above 111 give a value
      // error.
      if ( value1 > 111 || value1 < 1 || value > 11 )
      {
         return CellValue.Value;
      }
      // Collects the numbers for every code except 2 and 3, which only use the count.
      final ArrayList values = new ArrayList();
      Object tObj = null;
      Sheet sheet = null;
      int firstRow = 0;
      int count = 0;
      int firstCol = 0;
      int lastCol = 0;
      int lastRow;
      FormulaNode arg = null;
      // Starts at 1 because argument 0 is the function code, not data.
      for ( int i1 = 1; i1 < fn.getArgs().size(); i1++ )
      {
         arg = (FormulaNode) fn.getArgs().get( i1 );
         // The bounds and sheet are cleared for each argument so a previous range never applies to
         // a plain value.
         firstRow = 0;
         lastRow = 0;
         firstCol = 0;
         lastCol = 0;
         sheet = null;
         tObj = evaluate( (FormulaNode) fn.getArgs().get( i1 ), t );
         if ( tObj == null )
         {
            continue;
         }
         if ( tObj instanceof CellRange )
         {
            final CellRange cellRange = (CellRange) tObj;
            // The range is resolved by sheet name against the workbook's sheets; the bounds are
            // copied even when no sheet is found.
            sheet = context.getSheets().findSheet( cellRange.sheetName );
            firstRow = cellRange.bounds.firstRow;
            firstCol = cellRange.bounds.firstCol;
            lastRow = cellRange.bounds.lastRow;
            lastCol = cellRange.bounds.lastCol;
         }
         // Only a range whose sheet name resolves is walked cell by cell; a range on an unknown
         // sheet and any plain value fall through to this branch and are used as evaluated.
         if ( sheet == null ) // Not a range on a known sheet: use the evaluated value itself.
         {
            if ( tObj == null )
            {
               continue;
            }
            if ( tObj instanceof CellValue )
            {
               return tObj;
            }
            switch ( value )
            {
               case 2: // COUNT
                  switch ( TypeCodes.typeCode( tObj.getClass() ) )
                  {
                     case 14:
                     case 16:
                        count++;
                        continue;
                     default:
                        continue;
                  }
               case 3: // COUNTA
                  // For a plain argument, COUNTA adds one for any value that is neither null nor
                  // an error, so a whole array passed as one argument adds just 1.
                  count++;
                  break;
               default: // All functions besides COUNT and COUNTA.
                  switch ( TypeCodes.typeCode( tObj.getClass() ) )
                  {
                     case 14:
                        ListUtil.add( values, tObj );
                        continue;
                     case 16:
                        ListUtil.add( values, Double.valueOf( CellAddress.resolveCellNumber( (CellRef) tObj, context.getSettings().getLocale() ) ) );
                        continue;
                     default:
                        break;
                  }
                  if ( tObj instanceof double[][] )
                  {
                     double[][] d = (double[][]) tObj;
                     // The width of the first row is used for every row of the numeric array.
                     int maxCols = d[0].length;
                     for ( int i2 = 0; i2 < d.length; i2++ )
                     {
                        if ( d[i2] == null )
                        {
                           continue;
                        }
                        for ( int i5 = 0; i5 < maxCols; i5++ )
                        {
                           switch ( value )
                           {
                              case 2: // COUNT
                                 count++;
                                 break;
                              case 3: // COUNTA
                                 count++;
                                 break;
                              default: // All functions besides COUNT and COUNTA.
                                 ListUtil.add( values, Double.valueOf( d[i2][i5] ) );
                                 break;
                           }
                        }
                     }
                  }
                  // An array of cells adds only its Double and type 16 cells to the values; an
                  // error cell ends the subtotal with that error.
                  if ( tObj instanceof Object[][] )
                  {
                     Object[][] objs1 = (Object[][]) tObj;
                     Object obj6;
                     for ( int i3 = 0; i3 < objs1.length; i3++ )
                     {
                        Object[] objs2 = objs1[i3];
                        for ( int i4 = 0; i4 < objs2.length; i4++ )
                        {
                           obj6 = objs2[i4];
                           if ( obj6 == null )
                           {
                              continue;
                           }
                           if ( obj6 instanceof CellValue )
                           {
                              return obj6;
                           }
                           switch ( value )
                           {
                              case 2: // COUNT
                                 switch ( TypeCodes.typeCode( obj6.getClass() ) )
                                 {
                                    case 14:
                                    case 16:
                                       count++;
                                       continue;
                                    default:
                                       continue;
                                 }
                              case 3: // COUNTA
                                 count++;
                                 break;
                              default:
                                 switch ( TypeCodes.typeCode( obj6.getClass() ) )
                                 {
                                    case 14:
                                       ListUtil.add( values, obj6 );
                                       continue;
                                    case 16:
                                       ListUtil.add( values, Double.valueOf( CellAddress.resolveCellNumber( (CellRef) obj6, context.getSettings().getLocale() ) ) );
                                       continue;
                                    default:
                                       continue;
                                 }
                           }
                        }
                     }
                  }
                  break;
            }
            continue;
         }
         // The range is walked row by row and then column by column, both bounds inclusive.
         final MethodContext sheetContext = sheet.getSheetContext();
         tObj = null;
         for ( int row = firstRow; row <= lastRow; row++ )
         {
            // Rows and cells with no stored entry are skipped and never counted.
            final Row rowInfo = sheetContext.getRows().getRow( row );
            if ( rowInfo == null )
            {
               continue;
            }
            // Hidden rows are left out only for codes 101 to 111; codes 1 to 11 still include
            // them.
            if ( hideRows && rowInfo.isHidden() )
            {
               continue;
            }
            for ( int col = firstCol; col <= lastCol; col++ )
            {
               final Cell rangeCell = sheetContext.getCell( row, col );
               if ( rangeCell == null )
               {
                  continue;
               }
               // A nested SUBTOTAL in the range would add its own total on top of the cells it
               // already covers, so such cells are skipped; the check only matches formula text
               // that starts exactly with "=SUBTOTAL(".
               if ( rangeCell.isFormula() && rangeCell.getFormulaText().startsWith( "=SUBTOTAL(" ) )
               {
                  // Ignore any cell that uses the Subtotal function, so that
                  // values are not counted twice.
                  continue;
               }
               // The cell's own value is read through resolveValue, and an error there becomes the
               // subtotal's result.
               tObj = resolveValue( rangeCell );
               if ( tObj == null )
               {
                  continue;
               }
               if ( tObj instanceof CellValue )
               {
                  return tObj;
               }
               switch ( value )
               {
                  case 2: // COUNT
                     // COUNT adds only Double and type 16 cells; text and logical cells are passed
                     // over.
                     switch ( TypeCodes.typeCode( tObj.getClass() ) )
                     {
                        case 14:
                        case 16:
                           count++;
                           continue;
                        default:
                           continue;
                     }
                  case 3: // COUNTA
                     count++;
                     break;
                  default: // All functions besides COUNT and COUNTA.
                     switch ( TypeCodes.typeCode( tObj.getClass() ) )
                     {
                        case 14:
                           ListUtil.add( values, tObj );
                           break;
                        case 16:
                           ListUtil.add( values, Double.valueOf( CellAddress.resolveCellNumber( (CellRef) tObj, context.getSettings().getLocale() ) ) );
                           break;
                        default:
                           continue;
                     }
                     break;
               }
            }
         }
      }
      // Example: code 2 over cells holding 4, "x" and 7 counts 2 and returns 2.0; code 3 over the
      // same cells returns 3.0.
      if ( value == 2 || value == 3 )
      {
         tObj = (double) count;
      }
      else
      {
         // The collected Doubles are unboxed into a plain array before the chosen routine runs.
         final double[] doubs = ArrayCheck.asDoubles( ListUtil.toArray( values, double.class ) );
         switch ( value )
         {
            case 1:
               tObj = CorrelationOps.correlation( doubs );
               break;
            case 4:
               tObj = CorrelationOps.median( doubs );
               break;
            case 5:
               tObj = CorrelationOps.mode( doubs );
               break;
            case 6:
               tObj = CorrelationOps.quartile( doubs );
               break;
            case 7:
               tObj = CorrelationOps.variance( doubs );
               break;
            case 8:
               tObj = CorrelationOps.stdDev( doubs );
               break;
            case 9:
               tObj = CorrelationOps.count( doubs );
               break;
            case 10:
               tObj = CorrelationOps.mean( doubs );
               break;
            case 11:
               tObj = CorrelationOps.geoMean( doubs );
               break;
            default:
               tObj = CellValue.Value;
         }
      }
      return tObj;
   }

   /**
    * SUBSTITUTE(text, old, new[, instance]): the three text arguments are coerced to text in
    * order, and the first error among them is returned before any search.
    */
   private Object substitute( final FormulaNode fn, final Cell t )
   {
      Object obj1 = ValueConverter.coerceText( evaluate( (FormulaNode) fn.getArgs().get( 0 ), t ) );
      if ( obj1 instanceof CellValue )
      {
         return obj1;
      }
      final String s1 = ObjectConverter.toText( obj1 );
      obj1 = ValueConverter.coerceText( evaluate( (FormulaNode) fn.getArgs().get( 1 ), t ) );
      if ( obj1 instanceof CellValue )
      {
         return obj1;
      }
      final String s2 = ObjectConverter.toText( obj1 );
      obj1 = ValueConverter.coerceText( evaluate( (FormulaNode) fn.getArgs().get( 2 ), t ) );
      if ( obj1 instanceof CellValue )
      {
         return obj1;
      }
      final String s3 = ObjectConverter.toText( obj1 );
      // With exactly three arguments every match is replaced; the fourth argument selects a single
      // match, counting from 1.
      if ( fn.getArgs().size() == 3 )
      {
         return TextUtil.replaceAll( s1, s2, s3 );
      }
      obj1 = evaluate( (FormulaNode) fn.getArgs().get( 3 ), t );
      // A logical instance number is refused before number coercion, so TRUE never becomes
      // instance 1.
      if ( obj1 instanceof Boolean )
      {
         return CellValue.Value;
      }
      obj1 = ValueConverter.coerceNumber( obj1, context.getSettings().getLocale() );
      if ( obj1 instanceof CellValue )
      {
         return obj1;
      }
      // The instance number is cut toward zero, so 2.8 selects the second match; 0 or below gives
      // a value error.
      final int i1 = (int) NumberCoercer.asDouble( obj1 );
      if ( i1 <= 0 )
      {
         return CellValue.Value;
      }
      // i2 is where the next search starts and i3 how many matches have been found so far.
      int i2 = 0;
      int i3 = 0;
      while ( i3 < i1 )
      {
         // Searching from the end of the last match means overlapping matches are not counted;
         // "aaa" holds only one match of "aa".
         final int i4 = s1.indexOf( s2, i2 );
         if ( i4 == -1 )
         {
            // When fewer matches exist than the requested instance, the text comes back unchanged
            // rather than as an error.
            return s1;
         }
         i2 = i4 + s2.length();
         i3++;
      }
      // i2 ends just past the i1-th match, so stepping back by the search length gives where that
      // match starts. Example: "a-b-c" with "-" and instance 2 stops at i2 = 4, so i5 = 3 and the
      // result is "a-b" + new text + "c".
      final int i5 = i2 - s2.length();
      // The result keeps the text before the chosen match and after it, joining them around the
      // new text.
      final String s4 = s1.substring( 0, 0 + i5 );
      final String s5 = s1.substring( i2 );
      return ( s4 + s3 + s5 );
   }

   /**
    * Collects the numeric values of all arguments and applies the statistical function of the node to them.
    *
    * @param fn The FormulaNode to be evaluated.
    * @param cell The origin cell to be used in calculating the value
    * @return Object
    */
   private Object evaluateStatistic( final FormulaNode fn, final Cell cell, boolean treatTextAsZeros, boolean treatLogicalStringsAsNum, boolean ignoreBools, boolean ignoreStrings )
   {
      // Receives every number gathered from all arguments, in argument order.
      final ArrayList values = new ArrayList();
      for ( int index = 0; index < fn.getArgs().size(); index++ )
      {
         // collectValues appends the numbers of one argument to values following the four flags,
         // and returns an error value when it meets one.
         final Object obj = ValueConverter.collectValues( values, evaluate( (FormulaNode) fn.getArgs().get( index ), cell ), cell, treatTextAsZeros, treatLogicalStringsAsNum,
               ignoreBools, ignoreStrings, context.getSettings().getLocale(), false );
         // The first error found in any argument ends the evaluation before any statistic is
         // computed.
         if ( obj != null && obj instanceof CellValue )
         {
            // If one of the values in this range is an error, then return the error.
            return obj;
         }
      }
      // The gathered values are unboxed into a double array, so every entry must be a Double.
      final double[] data = new double[values.size()];
      for ( int index = 0; index < values.size(); index++ )
      {
         data[index] = ( (Double) values.get( index ) ).doubleValue();
      }
      // The statistic is chosen by function id; an id not listed gives null, not an error value.
      switch ( FUNCTION_NAMES.idOf( fn.getFunctionId() ) )
      {
         case 135:
            return CorrelationOps.skew( data );
         case 172:
            return CorrelationOps.skewPopulation( data );
         case 213:
            return CorrelationOps.kurtosis( data );
         case 238:
            // Values are cut toward zero before summarizing, so 2.7 counts as 2.
            final int[] ints = new int[data.length];
            for ( int index = 0; index < ints.length; index++ )
            {
               ints[index] = (int) data[index];
            }
            return StatisticsOps.summarize( ints );
         case 297:
            return CorrelationOps.sumSquares( data );
         case 305:
            return CorrelationOps.variance( data );
         case 309:
            return CorrelationOps.stdDev( data );
         case 311:
            return StatisticsOps.aggregate( data );
         case 335:
         case 336:
            // Ids 335 and 336 give the same mean, and 337 and 338 the same geometric mean.
            return CorrelationOps.mean( data );
         case 337:
         case 338:
            return CorrelationOps.geoMean( data );
         default:
            return null;
      }
   }

   /**
    * Calculates the distribution from five numeric arguments and two optional ones.
    *
    * @param fn The function node whose value is to be computed
    * @param cell The origin cell to be used in calculating the value
    * @return Object
    */
   private Object evaluateDistribution2( final FormulaNode fn, final Cell cell )
   {
      // The first five arguments are read without a size check, so fewer than five arguments fails
      // at the list lookup.
      final double[] params = new double[5];
      for ( int index = 0; index < 5; index++ )
      {
         Object obj = evaluate( (FormulaNode) fn.getArgs().get( index ), cell );
         if ( obj == null )
         {
            // An empty argument counts as 0 instead of being an error.
            params[index] = 0.0d;
            continue;
         }
         else if ( obj instanceof CellValue )
         {
            return obj;
         }
         // Each argument is converted with text not treated as text; a conversion error is
         // returned as the result.
         final Object double1 = ValueConverter.toDouble( context, obj, false );
         if ( double1 instanceof CellValue )
         {
            return double1;
         }
         params[index] = ( (Double) double1 ).doubleValue();
      }
      // 2.0 is used when the sixth argument is not given.
      double d1 = 2.0;
      if ( fn.getArgs().size() > 5 )
      {
         // The sixth argument is read through evalValue, and whatever is not an error is cast to
         // Double.
         final Object obj2 = evalValue( (FormulaNode) fn.getArgs().get( 5 ), cell );
         if ( obj2 instanceof CellValue )
         {
            return obj2;
         }
         d1 = ( (Double) obj2 ).doubleValue();
      }
      boolean cumulative = false;
      if ( fn.getArgs().size() > 6 )
      {
         // The seventh argument is coerced to a logical with the workbook locale; when it is
         // absent the non-cumulative form is used.
         final Object obj3 = ValueConverter.coerceBoolean( evaluate( (FormulaNode) fn.getArgs().get( 6 ), cell ), context.getSettings().getLocale() );
         if ( obj3 instanceof CellValue )
         {
            return obj3;
         }
         cumulative = ( (Boolean) obj3 ).booleanValue();
      }
      // The five parameters, the sixth value and the cumulative flag are passed in argument order.
      return DistributionFunctions.distribution( params[0], params[1], params[2], params[3], params[4], d1, cumulative );
   }

   /**
    * Evaluates the distribution, using 12 where the fifth argument is not given.
    *
    * @param fn The function node whose value is to be computed
    * @param cell The origin cell to be used in calculating the value
    * @return Object
    */
   private Object evaluateDistributionWithDefault( final FormulaNode fn, final Cell cell )
   {
      // The array is sized to the real argument count, so index 4 exists only when five or more
      // arguments are given, and the four fixed reads below need at least four arguments.
      final double[] values = new double[fn.getArgs().size()];
      for ( int index = 0; index < fn.getArgs().size(); index++ )
      {
         Object obj = evaluate( (FormulaNode) fn.getArgs().get( index ), cell );
         if ( obj == null )
         {
            values[index] = 0.0d;
            // An empty fifth argument passes 12 as the fifth, the same as a missing fifth argument.
            if ( index == 4 )
            {
               values[4] = 12.0d;
            }
            continue;
         }
         else if ( obj instanceof CellValue )
         {
            return obj;
         }
         // A conversion error in any argument is returned before the distribution is computed.
         final Object double1 = ValueConverter.toDouble( context, obj, false );
         if ( double1 instanceof CellValue )
         {
            return double1;
         }
         values[index] = ( (Double) double1 ).doubleValue();
      }
      // When only four arguments are given, 12 is passed as the fifth value.
      final double d2 = values.length > 4 ? values[4] : 12.0d;
      // Example: four arguments a, b, c, d call distributionDefault(a, b, c, d, 12.0); any
      // arguments after the fifth are evaluated but not passed on.
      return DistributionFunctions.distributionDefault( values[0], values[1], values[2], values[3], d2 );
   }

   /**
    * Builds a complex number from a real part, an imaginary part and an optional suffix, returning
    * the first error met among the arguments.
    */
   private Object complex( final FormulaNode fn, final Cell cell )
   {
      // COMPLEX(real_num, i_num, suffix) - the suffix defaults to "i".
      final double[] doubles = new double[2]; // There are two numeric arguments.
      for ( int index = 0; index < 2; index++ )
      {
         Object obj = evaluate( (FormulaNode) fn.getArgs().get( index ), cell );
         if ( obj == null )
         {
            // An empty real or imaginary part counts as 0.
            doubles[index] = 0.0d;
            continue;
         }
         else if ( obj instanceof CellValue )
         {
            return obj;
         }
         // Each part is converted with text not treated as text; a conversion error is returned as
         // the result.
         final Object double1 = ValueConverter.toDouble( context, obj, false );
         if ( double1 instanceof CellValue )
         {
            return double1;
         }
         doubles[index] = ( (Double) double1 ).doubleValue();
      }
      String str3 = "i";
      // Is there a suffix?
      if ( fn.getArgs().size() > 2 )
      {
         final Object obj = evaluate( (FormulaNode) fn.getArgs().get( 2 ), cell );
         // An empty suffix argument keeps the default "i".
         if ( obj != null )
         {
            if ( obj instanceof CellValue )
            {
               return obj;
            }
            // A given suffix is used as its text form without checking its content here.
            str3 = ObjectConverter.toText( obj );
         }
      }
      // Example: COMPLEX(3, -4) calls create(3.0, -4.0, "i").
      return ComplexNumbers.create( doubles[0], doubles[1], str3 );
   }

   /**
    * Converts a number as described by the two text arguments.
    *
    * @param fn The function node whose value is to be computed
    * @param cell The origin cell to be used in calculating the value
    * @return Object
    */
   private Object convertBase( final FormulaNode fn, final Cell cell )
   {
      Object obj = evaluate( (FormulaNode) fn.getArgs().get( 0 ), cell );
      // The number is converted with text not treated as text, the same flag as the other numeric
      // readers here; a conversion error is returned before the two unit texts are read.
      final Object number = ValueConverter.toDouble( context, obj, false );
      if ( number instanceof CellValue )
      {
         return number;
      }
      final double value = ( (Double) number ).doubleValue();
      // The two unit arguments are checked only for an error value and are otherwise used as their
      // text form.
      obj = evaluate( (FormulaNode) fn.getArgs().get( 1 ), cell );
      if ( obj instanceof CellValue )
      {
         return obj;
      }
      final String str = ObjectConverter.toText( obj );
      obj = evaluate( (FormulaNode) fn.getArgs().get( 2 ), cell );
      if ( obj instanceof CellValue )
      {
         return obj;
      }
      // The number and the two unit texts are passed in argument order, and the conversion's
      // result is returned as it is.
      return ComplexNumbers.convert( value, str, ObjectConverter.toText( obj ) );
   }
}
