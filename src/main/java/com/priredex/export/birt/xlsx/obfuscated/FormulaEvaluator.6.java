/*
 * Evaluates one spreadsheet function call by turning the node's name into an integer code and
 * routing it to the evaluator for that code. Many codes share an evaluator, and a trailing int,
 * boolean or string argument picks the variant. Names with no case go to an optional external
 * provider. The provider gets the evaluated arguments with internal error values converted to
 * external form, plus the context, worksheet, cell, argument texts and resolved references. A
 * string it returns that parses as an error is turned back into an error value. The file also
 * holds three evaluators: one that formats a value by a format string, a paired two-array
 * computation with a tolerance, and a binning computation over values and counts, all reading
 * workbook settings through the shared context.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Of the fields, the shown methods read only context and functionProvider. The context supplies
 * the workbook, its formula formatter and the settings (1904 date system, locale) used during
 * conversion and formatting.
 */
class FormulaEvaluator {
    int mode;
    private boolean inProgress = false;
    private HashMap nameCache;
    /**
     * Passed as-is to the external provider as the first entry of its context list, and used for
     * settings lookups during formatting and date conversion.
     */
    WorkbookContext context;
    private ArrayList operands;
    private int[] dimensions;
    /**
     * When null, any function name without a case in evaluate yields CellValue.Name instead of
     * calling out.
     */
    private Observer functionProvider;
    private int averageCount = 0;
    private HashMap cache;

    /**
     * Returns whatever the chosen evaluator returns, unchanged, so the result may be a boxed
     * number, string, boolean, array, NumberValue or CellValue error. Codes with no case, such as
     * 35, 71, 72 and anything above 349, fall to the default branch.
     */
    private Object evaluate(FormulaNode fn, Cell t) {
        switch (functionCodes.codeOf(fn.getName())) {
        case 0:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11: {
            // Codes 0 and 2 to 11 pass false, while code 1 alone passes true to the same
            // evaluator.
            return evalLookupAggregate(fn, t, false);
        }
        case 1: {
            return evalLookupAggregate(fn, t, true);
        }
        case 12: {
            // The int is passed straight to evalStatistic: codes 14, 15, 21 and 22 pass 1, and the
            // other codes from 12 to 22 pass 2.
            return evalStatistic(fn, t, 2);
        }
        case 13: {
            return evalStatistic(fn, t, 2);
        }
        case 14: {
            return evalStatistic(fn, t, 1);
        }
        case 15: {
            return evalStatistic(fn, t, 1);
        }
        case 16: {
            return evalStatistic(fn, t, 2);
        }
        case 17: {
            return evalStatistic(fn, t, 2);
        }
        case 18:
        case 19:
        case 20: {
            return evalStatistic(fn, t, 2);
        }
        case 21: {
            return evalStatistic(fn, t, 1);
        }
        case 22: {
            return evalStatistic(fn, t, 1);
        }
        case 23: {
            // evaluateTypeCheck is shared by codes 39, 149, 202, 203, 208, 210, 213 and 239. It
            // gets only the node and cell, so it must tell them apart from the node itself.
            return evalErrorType(fn, t);
        }
        case 24:
        case 32: {
            return evalRowOrColumn(fn, t);
        }
        case 25:
        case 26: {
            return evalArrayLength(fn, t);
        }
        case 27: {
            return evalConcatenate(fn, t);
        }
        case 28: {
            return evalCountA(fn, t);
        }
        case 29: {
            return evalCount(fn, t);
        }
        case 30: {
            return evaluateIf(fn, t);
        }
        case 31: {
            return evaluateOr(fn, t);
        }
        case 33: {
            return evaluateChoose(fn, t);
        }
        case 34: {
            return evaluateOffset(fn, t);
        }
        case 36: {
            return evaluateLookup(fn, t);
        }
        case 37: {
            // Codes 37 and 38 return boolean constants without evaluating any argument node.
            return true;
        }
        case 38: {
            return false;
        }
        case 39: {
            return evaluateTypeCheck(fn, t);
        }
        case 40: {
            return sum(fn, t);
        }
        case 41:
        case 87: {
            return average(fn, t);
        }
        case 42: {
            return evaluateIndirect(fn, t);
        }
        case 43: {
            return evaluateMaxA(fn, t);
        }
        case 44: {
            return evaluateMinA(fn, t);
        }
        case 45: {
            return evaluateMax(fn, t);
        }
        case 46: {
            return evaluateMin(fn, t);
        }
        case 47: {
            return logicalAnd(fn, t);
        }
        case 48: {
            return evaluateIndex(fn, t);
        }
        case 49: {
            // Codes 49 and 50 go to static helpers that receive this evaluator, so they can
            // evaluate their own argument nodes through it.
            return ExtendedLookup.evaluate(this, fn, t);
        }
        case 50: {
            return ExtendedReference.evaluate(this, fn, t);
        }
        case 51: {
            return evaluateWithHelper(fn, t);
        }
        case 52: {
            return evaluateMatch(fn, t);
        }
        case 53: {
            // Codes 53, 54, 55 and 88 reach the same method with the same parameters, so any
            // difference between them has to come from the node.
            return conditionalAggregate(fn, t);
        }
        case 54: {
            return conditionalAggregate(fn, t);
        }
        case 55:
        case 88: {
            return conditionalAggregate(fn, t);
        }
        case 56:
        case 57: {
            return sumIfs(fn, t);
        }
        case 58:
        case 59: {
            return countIfs(fn, t);
        }
        case 60: {
            return subtotal(fn, t);
        }
        case 61: {
            return evalExponentialFit(fn, t);
        }
        case 62: {
            return evalLogarithmicFit(fn, t);
        }
        case 63: {
            return evalLinearRegression(fn, t);
        }
        case 64: {
            return evalVectorProduct(fn, t);
        }
        case 65: {
            return evalIntercept(fn, t);
        }
        case 66: {
            return correlation(fn, t);
        }
        case 67: {
            return covariance(fn, t);
        }
        case 68: {
            return combineArrays(fn, t);
        }
        case 69: {
            return linearTrend(fn, t);
        }
        case 70: {
            return evalLength(fn, t, true);
        }
        case 73: {
            return evalAreas(fn, t);
        }
        case 74:
        case 75: {
            return evaluateSeriesFunction(fn, t);
        }
        case 76: {
            return buildAddress(fn, t);
        }
        case 77: {
            return arcCosine(fn, t);
        }
        case 78: {
            return evalAcosh(fn, t);
        }
        case 79:
        case 80: {
            return evalNumericFunction(fn, t);
        }
        case 81: {
            return evalAtan2(fn, t);
        }
        case 82: {
            return arcSine(fn, t);
        }
        case 83: {
            return evalAsinh(fn, t);
        }
        case 84: {
            return evalAtan(fn, t);
        }
        case 85: {
            return evalAcot(fn, t);
        }
        case 86: {
            return evalAcoth(fn, t);
        }
        case 89:
        case 90: {
            return averageIfs(fn, t);
        }
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 96:
        case 97:
        case 98:
        case 99:
        case 100: {
            return evalNumericFunction(fn, t);
        }
        case 101: {
            return evalRound(fn, t);
        }
        case 102: {
            return evalRoundUp(fn, t);
        }
        case 103: {
            return evalRoundDown(fn, t);
        }
        case 104: {
            return ceilingMultiple(fn, t);
        }
        case 105: {
            return evalCharFromCode(fn, t);
        }
        case 106: {
            return evalCode(fn, t);
        }
        case 107: {
            return evalClean(fn, t);
        }
        case 108: {
            // evaluateMatrixArgs gets 2 for codes 108 and 232 and 1 for codes 227 and 231.
            return evaluateMatrixArgs(fn, t, 2);
        }
        case 109: {
            return evalFloorMultiple(fn, t);
        }
        case 110: {
            return evalMod(fn, t);
        }
        case 111: {
            return evalQuotient(fn, t);
        }
        case 112: {
            return evalNumericFunction(fn, t);
        }
        case 113: {
            return evalPower(fn, t);
        }
        case 114: {
            return evalNumericFunction(fn, t);
        }
        case 115: {
            return convertUnits(fn, t);
        }
        case 116: {
            return evalDivision(fn, t);
        }
        case 117: {
            return cosine(fn, t);
        }
        case 118: {
            return hyperbolicSine(fn, t);
        }
        case 119: {
            return evalIsBlank(fn, t);
        }
        case 120:
        case 121:
        case 122:
        case 123:
        case 124:
        case 125:
        case 126:
        case 127: {
            return evalNumericFunction(fn, t);
        }
        case 128: {
            return evalNumericFunction(fn, t);
        }
        case 129: {
            return evaluateIntegerFromText(fn, t);
        }
        case 130: {
            return evaluateTextValue(fn, t);
        }
        case 131: {
            // evaluateArrayFunction gets a selector from 0 to 5: code 131 passes 0, 235 passes 1,
            // 343 passes 2, and 326, 327 and 328 pass 3, 4 and 5.
            return evaluateArrayFunction(fn, t, 0);
        }
        case 132: {
            return evalTwoNumbersWithFlag(fn, t);
        }
        case 133: {
            return evalTwoNumbers(fn, t);
        }
        case 134:
        case 135: {
            return evalNumericFunction(fn, t);
        }
        case 136: {
            // The four flags follow one of two patterns. Codes 136, 173, 214, 238, 297, 307, 331
            // and 333 pass (true, true, true, false), and codes 303, 305, 332 and 334 pass (false,
            // false, true, false).
            return evaluateNumericFunction(fn, t, true, true, true, false);
        }
        case 137: {
            return evalDivide(fn, t);
        }
        case 138: {
            return evalNumericFunction(fn, t);
        }
        case 139:
        case 140: {
            return formatDollar(fn, t);
        }
        case 141:
        case 142: {
            return evalNumericFunction(fn, t);
        }
        case 143: {
            return evalNumericFunction(fn, t);
        }
        case 144: {
            // Code 144 passes the node's own name on, while code 338 passes the fixed string
            // "WORKDAY" to the same method.
            return evaluateNamedFunction(fn, t, fn.getName());
        }
        case 145: {
            return evalNumericFunction(fn, t);
        }
        case 146: {
            return evalEdate(fn, t);
        }
        case 147:
        case 148: {
            return evalNumericFunction(fn, t);
        }
        case 149: {
            return evaluateTypeCheck(fn, t);
        }
        case 150: {
            return evalAndOr(fn, t);
        }
        case 151: {
            return evalExp(fn, t);
        }
        case 152: {
            return evalQuartile(fn, t);
        }
        case 153: {
            return evalNumericFunction(fn, t);
        }
        case 154: {
            return evalNumericFunction(fn, t);
        }
        case 155: {
            return evalNumericFunction(fn, t);
        }
        case 156: {
            return evalDateValue(fn, t);
        }
        case 157: {
            return evaluateFind(fn, t, false);
        }
        case 158: {
            return evaluateFind(fn, t, true);
        }
        case 159: {
            return evalTimeValue(fn, t);
        }
        case 160:
        case 161: {
            return evalNumericFunction(fn, t);
        }
        case 162: {
            return evalYear(fn, t);
        }
        case 163: {
            return evalMonth(fn, t);
        }
        case 164: {
            return evalDay(fn, t);
        }
        case 165: {
            return evalHour(fn, t);
        }
        case 166: {
            return evalMinute(fn, t);
        }
        case 167: {
            return evalSecond(fn, t);
        }
        case 168: {
            return evalDateDifference(fn, t);
        }
        case 169: {
            return evalNumericFunction(fn, t);
        }
        case 170: {
            return geometricMean(fn, t);
        }
        case 171: {
            return evalNumericFunction(fn, t);
        }
        case 172: {
            return harmonicMean(fn, t);
        }
        case 173: {
            return evaluateNumericFunction(fn, t, true, true, true, false);
        }
        case 174:
        case 175:
        case 176: {
            // evalTextFunction gets 2 for codes 184 and 193 and 1 for the other text codes in 174
            // to 192.
            return evalTextFunction(fn, t, 1);
        }
        case 177: {
            return evaluateFirstText(fn, t);
        }
        case 178: {
            return evalNumericFunction(fn, t);
        }
        case 179:
        case 180:
        case 181:
        case 182:
        case 183: {
            return evalTextFunction(fn, t, 1);
        }
        case 184: {
            return evalTextFunction(fn, t, 2);
        }
        case 185:
        case 186:
        case 187:
        case 188:
        case 189:
        case 190:
        case 191:
        case 192: {
            return evalTextFunction(fn, t, 1);
        }
        case 193: {
            return evalTextFunction(fn, t, 2);
        }
        case 194:
        case 195: {
            // Codes 194 and 195 both hand the constant 255 to evalStringArgs.
            return evalStringArgs(fn, t, 255);
        }
        case 196: {
            return evaluateRound2(fn, t);
        }
        case 197: {
            return evaluateLogarithm(fn, t);
        }
        case 198: {
            return evalNumericFunction(fn, t);
        }
        case 199: {
            return evaluateDistribution(fn, t);
        }
        case 200: {
            return evaluateStatistic(fn, t);
        }
        case 201: {
            return evaluateRange(fn, t);
        }
        case 202:
        case 203: {
            return evaluateTypeCheck(fn, t);
        }
        case 204: {
            return evaluateCellInfo(fn, t);
        }
        case 205:
        case 206: {
            return evaluateIfError(fn, t);
        }
        case 207: {
            return evaluateIsFormula(fn, t);
        }
        case 208: {
            return evaluateTypeCheck(fn, t);
        }
        case 209: {
            return evaluateIsReference(fn, t);
        }
        case 210: {
            return evaluateTypeCheck(fn, t);
        }
        case 211: {
            return evalNumericFunction(fn, t);
        }
        case 212: {
            return isCellReference(fn, t);
        }
        case 213: {
            return evaluateTypeCheck(fn, t);
        }
        case 214: {
            return evaluateNumericFunction(fn, t, true, true, true, false);
        }
        case 215: {
            return evalLength(fn, t, false);
        }
        case 216: {
            return evalDateDifference(fn, t);
        }
        case 217: {
            return evaluateDateOffset(fn, t, false);
        }
        case 218: {
            return evaluateDateOffset(fn, t, true);
        }
        case 219: {
            return evaluateWorkdays(fn, t, false);
        }
        case 220: {
            return evaluateWorkdays(fn, t, true);
        }
        case 221: {
            return evalLn(fn, t);
        }
        case 222: {
            return evalNumericFunction(fn, t);
        }
        case 223: {
            return evalLog10(fn, t);
        }
        case 224:
        case 225: {
            return evalNumericFunction(fn, t);
        }
        case 226: {
            return evaluateChangeCaseOrBool(fn, t, false);
        }
        case 227: {
            return evaluateMatrixArgs(fn, t, 1);
        }
        case 228: {
            return evalNumericFunction(fn, t);
        }
        case 229: {
            return evaluateTrim(fn, t, false);
        }
        case 230: {
            return evaluateTrim(fn, t, true);
        }
        case 231: {
            return evaluateMatrixArgs(fn, t, 1);
        }
        case 232: {
            return evaluateMatrixArgs(fn, t, 2);
        }
        case 233: {
            return evalMultiply(fn, t);
        }
        case 234: {
            return evalSumProduct(fn, t);
        }
        case 235: {
            return evaluateArrayFunction(fn, t, 1);
        }
        case 236: {
            return evalDateDifference(fn, t);
        }
        case 237: {
            return evalSumSquares(fn, t);
        }
        case 238: {
            return evaluateNumericFunction(fn, t, true, true, true, false);
        }
        case 239: {
            return evaluateTypeCheck(fn, t);
        }
        case 240: {
            // Code 240 yields the NA error value directly, whatever the arguments are.
            return CellValue.NA;
        }
        case 241: {
            return evalNumericFunction(fn, t);
        }
        case 242: {
            return evalInterest(fn, t);
        }
        case 243: {
            return evalFutureValue(fn, t);
        }
        case 244: {
            // Codes 244 and 325 build their value from NumberValue factory methods without looking
            // at any argument.
            return NumberValue.now();
        }
        case 245: {
            return evalNumericFunction(fn, t);
        }
        case 246: {
            return betaDistribution(fn, t);
        }
        case 247: {
            return evalPayment(fn, t);
        }
        case 248: {
            return evalPresentValue(fn, t);
        }
        case 249: {
            return evalFinancialB(fn, t);
        }
        case 250: {
            return evalFinancialC(fn, t);
        }
        case 251: {
            return evalNpv(fn, t);
        }
        case 252:
        case 253:
        case 254:
        case 255: {
            return evalNumericFunction(fn, t);
        }
        case 256:
        case 257:
        case 258:
        case 259: {
            return evalNumericFunction(fn, t);
        }
        case 260: {
            return evalEven(fn, t);
        }
        case 261: {
            return evalNumericFunction(fn, t);
        }
        case 262: {
            // Returns the same double value as Math.PI, boxed as a Double.
            return 3.141592653589793;
        }
        case 263: {
            return evalIf(fn, t);
        }
        case 264: {
            return evalOdd(fn, t);
        }
        case 265:
        case 266:
        case 267: {
            return evalNumericFunction(fn, t);
        }
        case 268: {
            return evalTruncate(fn, t);
        }
        case 269: {
            return evalInt(fn, t);
        }
        case 270: {
            return evalNumberValue(fn, t);
        }
        case 271: {
            return evalRate(fn, t);
        }
        case 272: {
            return evalSign(fn, t);
        }
        case 273: {
            return evalCorrelationType(fn, t);
        }
        case 274: {
            return evalNumericFunction(fn, t);
        }
        case 275: {
            return evalRatio(fn, t);
        }
        case 276: {
            return evalNumericFunction(fn, t);
        }
        case 277: {
            // A new unseeded Random is made on each call, so every evaluation gives a fresh value
            // in [0, 1).
            return new Random().nextDouble();
        }
        case 278: {
            return evalNumericFunction(fn, t);
        }
        case 279: {
            return evalProbability(fn, t);
        }
        case 280: {
            return evalRank(fn, t);
        }
        case 281: {
            return evalNumericFunction(fn, t);
        }
        case 282: {
            // The boolean picks between two variants of the same evaluator. The same pattern holds
            // for find (157/158), search (291/292), substitute (285/286), trim (229/230), date
            // offset (217/218), workdays (219/220) and length (70/215).
            return evaluateReplace(fn, t, false);
        }
        case 283: {
            return evaluateReplace(fn, t, true);
        }
        case 284: {
            return evalPercentile(fn, t);
        }
        case 285: {
            return evaluateSubstitute(fn, t, false);
        }
        case 286: {
            return evaluateSubstitute(fn, t, true);
        }
        case 287: {
            return evalNumericFunction(fn, t);
        }
        case 288: {
            // Codes 288, 289 and 290 pass 0, -1 and 1 to evaluateComparison.
            return evaluateComparison(fn, t, 0);
        }
        case 289: {
            return evaluateComparison(fn, t, -1);
        }
        case 290: {
            return evaluateComparison(fn, t, 1);
        }
        case 291: {
            return evaluateSearch(fn, t, false);
        }
        case 292: {
            return evaluateSearch(fn, t, true);
        }
        case 293: {
            return evalCurveFit(fn, t);
        }
        case 294: {
            return evalCosine(fn, t);
        }
        case 295: {
            return evalSine(fn, t);
        }
        case 296: {
            return hyperbolicCosine(fn, t);
        }
        case 297: {
            return evaluateNumericFunction(fn, t, true, true, true, false);
        }
        case 298: {
            return evalRatioSeries(fn, t);
        }
        case 299: {
            return evalAtanh(fn, t);
        }
        case 300: {
            return evalNumericFunction(fn, t);
        }
        case 301: {
            return evalNumericFunction(fn, t);
        }
        case 302: {
            return evalCorrelationTypeCheck(fn, t);
        }
        case 303: {
            return evaluateNumericFunction(fn, t, false, false, true, false);
        }
        case 304: {
            return evalCorrelationCheck(fn, t);
        }
        case 305: {
            return evaluateNumericFunction(fn, t, false, false, true, false);
        }
        case 306: {
            return evalMatrixFunction(fn, t);
        }
        case 307: {
            return evaluateNumericFunction(fn, t, true, true, true, false);
        }
        case 308: {
            return evalMatrixDeterminant(fn, t);
        }
        case 309: {
            return evalTan(fn, t);
        }
        case 310:
        case 311:
        case 312: {
            return evalNumericFunction(fn, t);
        }
        case 313: {
            return evalTanh(fn, t);
        }
        case 314: {
            return evalAsinhCheck(fn, t);
        }
        case 315: {
            return evalText(fn, t);
        }
        case 316: {
            return formatText(fn, t);
        }
        case 317: {
            return evalDistribution(fn, t);
        }
        case 318: {
            return evalInverseDistribution(fn, t);
        }
        case 319: {
            return evalUnitValue(fn, t);
        }
        case 320: {
            return transpose(fn, t);
        }
        case 321: {
            return evalWeekday(fn, t);
        }
        case 322: {
            return forecastLinear(fn, t);
        }
        case 323: {
            return evalVariance(fn, t);
        }
        case 324: {
            return evalStandardDeviation(fn, t);
        }
        case 325: {
            return NumberValue.today();
        }
        case 326: {
            return evaluateArrayFunction(fn, t, 3);
        }
        case 327: {
            return evaluateArrayFunction(fn, t, 4);
        }
        case 328: {
            return evaluateArrayFunction(fn, t, 5);
        }
        case 329: {
            return evaluateChangeCaseOrBool(fn, t, true);
        }
        case 330: {
            return evalAverageDeviation(fn, t);
        }
        case 331: {
            return evaluateNumericFunction(fn, t, true, true, true, false);
        }
        case 332: {
            return evaluateNumericFunction(fn, t, false, false, true, false);
        }
        case 333: {
            return evaluateNumericFunction(fn, t, true, true, true, false);
        }
        case 334: {
            return evaluateNumericFunction(fn, t, false, false, true, false);
        }
        case 335: {
            return evalMedian(fn, t);
        }
        case 336: {
            return evalFrequency(fn, t);
        }
        case 337: {
            return evalDays(fn, t);
        }
        case 338: {
            return evaluateNamedFunction(fn, t, "WORKDAY");
        }
        case 339:
        case 340: {
            return computeMatrixFunction(fn, t);
        }
        case 341:
        case 342: {
            return evaluateBinning(fn, t);
        }
        case 343: {
            return evaluateArrayFunction(fn, t, 2);
        }
        case 344:
        case 345:
        case 346: {
            return evalNumericFunction(fn, t);
        }
        case 347:
        case 348: {
            return evalErrorCheck(fn, t);
        }
        case 349: {
            return evalNumericFunction(fn, t);
        }
        default: {
            // Unknown functions are delegated to the external function provider, if any
            if (this.functionProvider == null) {
                // Without a provider the unknown name becomes CellValue.Name.
                return CellValue.Name;
            }
            // list collects the argument values. list2 becomes the positional context list:
            // context, worksheet, cell, argument texts and references, in that order, which the
            // provider receives as-is.
            final ArrayList<Object> list = new ArrayList<Object>();
            final ArrayList<Object> list2 = new ArrayList<Object>();
            ListUtil.add(list2, this.context);
            ListUtil.add(list2, t.getSheet().getWorksheet());
            ListUtil.add(list2, t);
            final ArrayList<String> list3 = new ArrayList<String>();
            final ReferenceCollector references = new ReferenceCollector();
            // Fills list, list3 and references together, one entry per argument, so index i in
            // each refers to the same argument.
            this.collectArguments(fn, t, list, list3, references);
            ListUtil.add(list2, (Object) list3);
            ListUtil.add(list2, references);
            // Both lists are handed over after all arguments have been evaluated, so every
            // argument is evaluated even if the provider ignores some.
            final Object result = this.functionProvider.invoke(fn.getName(), list, list2);
            // A string result is tried as error text. If ErrorCodes.parse sets the flag, the
            // matching CellValue is returned instead of the string. Any other result, including
            // null, is returned unchanged.
            if (result != null && result instanceof String) {
                int i = 0;
                // A one-element array serves as an out parameter so parse can report whether the
                // text matched an error.
                final boolean[] isError = { false };
                final CellValue error = ErrorCodes.parse((String) result, isError);
                if (isError[0]) {
                    return error;
                }
            }
            return result;
        }
        }
    }

    /**
     * Each argument is evaluated, then exactly one call appends to each of list (value), list2
     * (label) and references (reference). This keeps the three collections aligned by argument
     * position. With no argument list nothing is appended, so the provider sees three empty
     * collections.
     */
    private void collectArguments(final FormulaNode formulaNode, final Cell t, final ArrayList<Object> list, final ArrayList<String> list2, final ReferenceCollector references) {
        if (formulaNode.getArguments() != null) {
            for (int i = 0; i < formulaNode.getArguments().size(); ++i) {
                final FormulaNode fn = (FormulaNode) formulaNode.getArguments().get(i);
                // Arguments are evaluated left to right, in the order getArguments returns them.
                Object value = this.evaluateNode(fn, t);
                if (value != null) {
                    if (value instanceof CellValue) {
                        // A top-level error value is replaced by its external form before it
                        // reaches the provider.
                        value = ErrorCodes.toExternal((CellValue) value);
                    }
                    else if (ErrorUtil.isArray(value)) {
                        final Object[] items = (Object[]) value;
                        for (int j = 0; j < items.length; ++j) {
                            final Object item = ArrayAccess.get(items, j);
                            if (item != null) {
                                if (item instanceof CellValue) {
                                    ArrayAccess.set(items, ErrorCodes.toExternal((CellValue) item), j);
                                }
                                else if (ErrorUtil.isArray(item)) {
                                    final Object[] inner = (Object[]) item;
                                    for (int k = 0; k < inner.length; ++k) {
                                        final Object innerItem = ArrayAccess.get(inner, k);
                                        if (innerItem != null && innerItem instanceof CellValue) {
                                            ArrayAccess.set(inner, ErrorCodes.toExternal((CellValue) innerItem), k);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                ListUtil.add(list, value);
                // An argument without a name gets a label by rendering its tokens back to formula
                // text relative to the current cell. A named argument uses its name as the label.
                if (fn.getName() == null || "".equals(fn.getName())) {
                    String substring = this.context.getWorkbook().getFormulaFormatter().toFormulaText(0, fn.getTokens(), t.getRow(), t.getColumn(), false);
                    if (substring != null && !"".equals(substring)) {
                        // The first character of the rendered text is removed. A null or empty
                        // rendering is added as-is, so the label slot is still filled.
                        substring = substring.substring(1);
                    }
                    ListUtil.add(list2, substring);
                }
                else {
                    ListUtil.add(list2, fn.getName());
                }
                // The argument's tokens are resolved over their full range, from index 0 to length
                // - 1, relative to this cell and sheet. Only a result with exactly one reference
                // is recorded; zero or several become an unresolved null entry.
                if (fn.getTokens() != null) {
                    final ReferenceCollector resolved = new ReferenceCollector();
                    ReferenceResolver.resolve(fn.getTokens(), 0, fn.getTokens().length - 1, t.getRow(), t.getColumn(), this.context.getWorkbook(), t.getSheet(), resolved, false, null, t.getSheet().getWorksheet().getName());
                    if (resolved.size() == 1) {
                        references.add(resolved.get(0));
                    }
                    else {
                        references.addUnresolved(null);
                    }
                }
                else {
                    // An argument with no tokens still adds a null reference so references stays
                    // aligned with the values.
                    references.add((Object) null);
                }
            }
        }
    }

    /**
     * Needs exactly two arguments, a value and a format. Any other count throws FormulaException
     * with code 5 and the sheet:cell location. The value is sorted into a number (numeric stays
     * true) or a NumberValue date (numeric false), and then the format string decides how it is
     * rendered.
     */
    private Object formatText(final FormulaNode formulaNode, final Cell t) {
        if (formulaNode.getArguments() == null || formulaNode.getArguments().size() != 2) {
            throw new FormulaException(5, "Invalid formula in " + t.getSheet().getWorksheet().getName() + ":" + t.getReference());
        }
        Object value = this.evaluateNode((FormulaNode) formulaNode.getArguments().get(0), t);
        if (value == null) {
            // An empty first argument is formatted as the number 0.0. An error value is returned
            // without reading the format.
            value = 0.0;
        }
        else if (value instanceof CellValue) {
            return value;
        }
        boolean numeric = true;
        switch (TypeCodes.of(value.getClass())) {
            case 3: {
                // The casts show the type codes: 3 is a boolean, 14 a double, 16 a NumberValue and
                // 18 a string. A boolean returns "TRUE" or "FALSE" and ignores the format.
                return (boolean) value ? "TRUE" : "FALSE";
            }
            case 14: {
                break;
            }
            case 16: {
                numeric = false;
                break;
            }
            // Text that looks numeric is parsed and formatted as a number, and text that looks
            // like a date is parsed into a NumberValue and formatted as a date. Other text, or
            // text that fails to parse, is returned unchanged.
            case 18: {
                final String s = (String) value;
                if (SheetNameUtil.isNumber(s)) {
                    try {
                        value = DoubleFormatter.parse(s);
                        break;
                    }
                    catch (Exception ex) {
                        return value;
                    }
                }
                if (!SheetNameUtil.isDate(s)) {
                    return value;
                }
                try {
                    value = NumberValue.parse(s);
                    numeric = false;
                    break;
                }
                catch (Exception ex2) {
                    return value;
                }
            }
            default: {
                // Any other value type is returned as its text form, and the format argument is
                // never evaluated.
                return ObjectConverter.toText(value);
            }
        }
        Object value2 = this.evaluateNode((FormulaNode) formulaNode.getArguments().get(1), t);
        if (value2 == null) {
            // A null format gives an empty string, and an error in the format is passed back
            // unchanged.
            return "";
        }
        if (value2 instanceof CellValue) {
            return value2;
        }
        String s2 = null;
        switch (TypeCodes.of(value2.getClass())) {
            case 3: {
                // A boolean format is rejected with the Value error, and a numeric format is
                // turned into text and used as the pattern.
                return CellValue.Value;
            }
            case 18: {
                s2 = (String) value2;
                break;
            }
            case 14: {
                s2 = ObjectConverter.toText(value2);
                break;
            }
            default: {
                return ObjectConverter.toText(value2);
            }
        }
        // Elapsed-time formats applied to a plain number
        if (Splitter.containsAny(s2, NumberFormatter.ELAPSED_TIME_PATTERNS, 66) && numeric) {
            switch (functionCodes.codeOf(s2)) {
                case 350:
                case 351: {
                    // For format codes 350 and 351 the result is a double, not text. The value is
                    // multiplied by 24 and cut toward zero by the int cast, so 1.3 becomes 31.2
                    // and then 31.0, and -0.5 becomes -12.0.
                    return (double) (int) ((double) value * 24.0);
                }
                default: {
                    // Any other elapsed-time pattern rejects negative serials with the Value
                    // error. It converts non-negative ones to a date using the workbook's 1904
                    // setting and formats them as a date.
                    if ((double) value < 0.0) {
                        return CellValue.Value;
                    }
                    value = CellAddress.toDate((double) value, this.context.getSettings().isDate1904());
                    numeric = false;
                    break;
                }
            }
        }
        if (numeric) {
            // Plain numbers are formatted by the pattern, taking the 1904 date setting into
            // account.
            return NumberFormatter.formatNumber(s2, (double) value, this.context.getSettings().isDate1904());
        }
        // Dates use the first element that parseFormat returns for the pattern, together with the
        // workbook locale.
        return NumberFormatter.formatDate((String) NumberFormatter.parseFormat(s2, this.context.getSettings().getLocale())[0], (NumberValue) value, this.context.getSettings().getLocale(), this.context.getSettings().isDate1904());
    }

    /**
     * Reads the first two arguments by index, so it assumes at least two. The third argument is
     * evaluated even when an earlier check will reject the call. Both arguments must be 2-D arrays
     * of the same shape. They are flattened to double arrays and passed with the tolerance to
     * PairedSampleCalculator.
     */
    private Object computeMatrixFunction(final FormulaNode formulaNode, final Cell t) {
        final Object value = this.evaluateNode((FormulaNode) formulaNode.getArguments().get(0), t);
        final Object value2 = this.evaluateNode((FormulaNode) formulaNode.getArguments().get(1), t);
        // The tolerance defaults to 0.1. A third argument replaces it only when it evaluates to a
        // double; any other type, including an error, keeps 0.1.
        double doubleValue = 0.1;
        if (formulaNode.getArguments().size() == 3) {
            final Object toleranceValue = this.evaluateNode((FormulaNode) formulaNode.getArguments().get(2), t);
            if (toleranceValue != null) {
                switch (TypeCodes.of(toleranceValue.getClass())) {
                    case 14: {
                        doubleValue = (double) toleranceValue;
                        break;
                    }
                }
            }
        }
        if (value == null || value2 == null) {
            // Either argument evaluating to null gives the NA error, even before the array checks.
            return CellValue.NA;
        }
        if (ErrorUtil.isArray(value)) {
            if (ErrorUtil.isArray(value2)) {
                final Object[] rows = (Object[]) value;
                final int length = rows.length;
                // The width comes from the first row, and every row is read with that width.
                final int length2 = ((Object[]) ArrayAccess.get(rows, 0)).length;
                final double[] values = new double[length * length2];
                for (int i = 0; i < length; ++i) {
                    final Object[] row = (Object[]) ArrayAccess.get(rows, i);
                    for (int j = 0; j < length2; ++j) {
                        final Object item = ArrayAccess.get(row, j);
                        if (item != null) {
                            switch (TypeCodes.of(item.getClass())) {
                                case 14: {
                                    // Cells are stored in row-major order at i * width + j; in a
                                    // 2x3 array, row 1 column 2 lands at index 5. Null cells are
                                    // skipped and keep the array's default of 0.0.
                                    values[i * length2 + j] = (double) item;
                                    break;
                                }
                                case 16: {
                                    // Date values count as their serial numbers under the
                                    // workbook's 1904 setting. Any other non-null type stops the
                                    // scan with the Value error.
                                    values[i * length2 + j] = CellAddress.toSerial((NumberValue) item, this.context.getSettings().isDate1904());
                                    break;
                                }
                                default: {
                                    return CellValue.Value;
                                }
                            }
                        }
                    }
                }
                final Object[] otherRows = (Object[]) value2;
                // The shape check on the second array happens only after the first array has been
                // scanned, so a bad cell in the first gives Value before a size mismatch can give
                // Number.
                if (otherRows.length != length) {
                    return CellValue.Number;
                }
                if (((Object[]) ArrayAccess.get(otherRows, 0)).length != length2) {
                    return CellValue.Number;
                }
                final double[] otherValues = new double[values.length];
                for (int k = 0; k < length; ++k) {
                    final Object[] otherRow = (Object[]) ArrayAccess.get(otherRows, k);
                    for (int l = 0; l < length2; ++l) {
                        final Object otherItem = ArrayAccess.get(otherRow, l);
                        if (otherItem != null) {
                            switch (TypeCodes.of(otherItem.getClass())) {
                                case 14: {
                                    otherValues[k * length2 + l] = (double) otherItem;
                                    break;
                                }
                                case 16: {
                                    otherValues[k * length2 + l] = CellAddress.toSerial((NumberValue) otherItem, this.context.getSettings().isDate1904());
                                    break;
                                }
                                default: {
                                    return CellValue.Value;
                                }
                            }
                        }
                    }
                }
                final PairedSampleCalculator calculator = new PairedSampleCalculator();
                return calculator.calculate(values, otherValues, doubleValue);
            }
            else {
                // If only the first argument is an array, an error in the second is passed
                // through, and otherwise the result is the Number error.
                if (value2 instanceof CellValue) {
                    return value2;
                }
                return CellValue.Number;
            }
        }
        else {
            // If the first argument is not an array, its error takes priority. Otherwise an array
            // second argument gives Number and two scalars give NA.
            if (value instanceof CellValue) {
                return value;
            }
            if (ErrorUtil.isArray(value2)) {
                return CellValue.Number;
            }
            return CellValue.NA;
        }
    }

    /**
     * The first argument must coerce to a Double; any other coercion result is returned as-is and
     * the other arguments are not evaluated. The second argument supplies values and the third
     * supplies counts. Both lists are filled in parallel and passed with the first number to
     * DistributionCalculator.
     */
    private Object evaluateBinning(final FormulaNode formulaNode, final Cell t) {
        final Object coerced = ValueCoercion.toNumber(this.evaluateNode((FormulaNode) formulaNode.getArguments().get(0), t), this.context.getSettings().isDate1904());
        if (coerced instanceof Double) {
            final double doubleValue = (double) coerced;
            final Object value = this.evaluateNode((FormulaNode) formulaNode.getArguments().get(1), t);
            final Object value2 = this.evaluateNode((FormulaNode) formulaNode.getArguments().get(2), t);
            final ArrayList<Double> list = new ArrayList<Double>();
            final ArrayList<Double> list2 = new ArrayList<Double>();
            // A non-array second argument gives the Number error at the end.
            if (ErrorUtil.isArray(value)) {
                final Object[] rows = (Object[]) value;
                if (ErrorUtil.isArray(value2)) {
                    final Object[] countRows = (Object[]) value2;
                    // With two arrays, the row counts must match (else Number) and the first rows
                    // must have the same width (else Value). The other rows are then read by index
                    // up to each value row's own length.
                    if (rows.length != countRows.length) {
                        return CellValue.Number;
                    }
                    final Object[] firstRow = (Object[]) ArrayAccess.get(rows, 0);
                    final Object[] firstCountRow = (Object[]) ArrayAccess.get(countRows, 0);
                    if (firstRow.length != firstCountRow.length) {
                        return CellValue.Value;
                    }
                    for (int i = 0; i < rows.length; ++i) {
                        final Object[] row = (Object[]) ArrayAccess.get(rows, i);
                        final Object[] countRow = (Object[]) ArrayAccess.get(countRows, i);
                        for (int j = 0; j < row.length; ++j) {
                            final Object item = ArrayAccess.get(row, j);
                            // A null value cell or count cell gives the Value error. A cell that
                            // does not coerce to a Double returns its coercion result.
                            if (item == null) {
                                return CellValue.Value;
                            }
                            final Object number = ValueCoercion.toNumber(item, this.context.getSettings().isDate1904());
                            if (number instanceof Double) {
                                ListUtil.add(list, number);
                                final Object countItem = ArrayAccess.get(countRow, j);
                                if (countItem == null) {
                                    return CellValue.Value;
                                }
                                final Object count = ValueCoercion.toNumber(countItem, this.context.getSettings().isDate1904());
                                if (count instanceof Double) {
                                    // Array counts are floored, so 2.7 becomes 2.0 and -1.2
                                    // becomes -2.0. The count for each value is added right after
                                    // it, so list and list2 stay paired.
                                    ListUtil.add(list2, (double) Math.floor((double) count));
                                }
                                else {
                                    return count;
                                }
                            }
                            else {
                                return number;
                            }
                        }
                    }
                }
                else {
                    // A scalar count is coerced and added once, without flooring, and a non-Double
                    // coercion result is returned. The value array must then have exactly one row,
                    // or the result is Number.
                    final Object coercedCount = ValueCoercion.toNumber(value2, this.context.getSettings().isDate1904());
                    if (!(coercedCount instanceof Double)) {
                        return coercedCount;
                    }
                    else {
                        ListUtil.add(list2, coercedCount);
                        if (rows.length != 1) {
                            return CellValue.Number;
                        }
                        final Object[] singleRow = (Object[]) ArrayAccess.get(rows, 0);
                        // Only a one-element row adds a value. A single row with more elements
                        // adds none, so list stays empty while list2 holds the one count.
                        if (singleRow.length == 1) {
                            final Object firstNumber = ValueCoercion.toNumber(ArrayAccess.get(singleRow, 0), this.context.getSettings().isDate1904());
                            if (firstNumber instanceof Double) {
                                ListUtil.add(list, firstNumber);
                            }
                            else {
                                return firstNumber;
                            }
                        }
                    }
                }
                // The coerced first argument is passed together with the collected values and
                // counts.
                return DistributionCalculator.calculate(doubleValue, list, list2);
            }
            return CellValue.Number;
        }
        else {
            return coerced;
        }
    }
}
