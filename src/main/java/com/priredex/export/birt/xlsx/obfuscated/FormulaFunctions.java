/*
 * Evaluates calls to built-in formula functions. evaluateFunction turns the called name into an
 * index through FunctionIds and sends each index to an evaluator, sometimes with a fixed flag or
 * count that picks a variant. A few indexes return constants directly, and names with no case go
 * to an optional custom resolver. Evaluators compute their arguments by calling evaluate on the
 * child nodes and return CellValue errors as their results. They read date mode and format info
 * from the shared workbook context, and the array evaluators flatten their inputs before passing
 * them to RateSolver or BetaMath.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

// Dispatches formula function nodes to their evaluators and holds helpers for collecting
// arguments and evaluating text and array functions.
class FormulaFunctions {

    int rowIndex;

    boolean dirty;

    private ArrayList cachedValues;

    private HashMap valueCache;

    private int[] bucketIndexes;

    /**
     * Optional hook for function names the switch does not handle. When it is null, those names
     * evaluate to CellValue.Name instead of calling out.
     */
    private FunctionResolver customFunctionResolver;

    private int depth = 0;

    /**
     * Shared workbook context. Every evaluator here reads date mode and format info from its
     * settings, and collectArguments uses its workbook to render argument text and walk
     * references.
     */
    WorkbookContext context;

    private boolean evaluating = false;

    private HashMap cache;

    private ArrayList pendingArgs;

    /**
     * Returns the value of one function-call node in the context of the given cell. The result can
     * be a Double, Boolean, String, date value, array or CellValue error, depending on the
     * evaluator chosen. Evaluators that take the node compute its arguments themselves, so how
     * each argument is evaluated is decided per function.
     */
    private Object evaluateFunction(FormulaNode node, Cell cell) {
        // The index comes from the node's name, not from its arguments. Several indexes can share
        // one evaluator, and the same evaluator can be reached with different flags, so changing a
        // case changes only the names mapped to that index.
        switch (FunctionIds.indexOf(node.getName())) {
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
            case 11:
                // Eleven indexes share the database evaluator with its flag off. Index 1 alone
                // reaches it with the flag on.
                return this.evalDatabaseFunction(node, cell, false);
            case 1:
                return this.evalDatabaseFunction(node, cell, true);
            case 12:
                // The third argument passed to evalMatrixFunction is 2 or 1 depending on the
                // index. Cases 12 and 13, for example, pass 2, while 14 and 15 pass 1.
                return this.evalMatrixFunction(node, cell, 2);
            case 13:
                return this.evalMatrixFunction(node, cell, 2);
            case 14:
                return this.evalMatrixFunction(node, cell, 1);
            case 15:
                return this.evalMatrixFunction(node, cell, 1);
            case 16:
                return this.evalMatrixFunction(node, cell, 2);
            case 17:
                return this.evalMatrixFunction(node, cell, 2);
            case 18:
            case 19:
            case 20:
                return this.evalMatrixFunction(node, cell, 2);
            case 21:
                return this.evalMatrixFunction(node, cell, 1);
            case 22:
                return this.evalMatrixFunction(node, cell, 1);
            case 23:
                return this.conditional(node, cell);
            case 24:
            case 32:
                return this.evaluateArrayFunction(node, cell);
            case 25:
            case 26:
                return this.evaluateArrays(node, cell);
            case 27:
                return this.evaluateIndirect(node, cell);
            case 28:
                return this.evalWeekday(node, cell);
            case 29:
                return this.evalAbs(node, cell);
            case 30:
                return this.evalAbsDiff(node, cell);
            case 31:
                return this.evalSquaredDiff(node, cell);
            case 33:
                return this.evalTrend(node, cell);
            case 34:
                return this.evalRangeFunction(node, cell);
            case 36:
                return this.evalChildValue(node, cell);
            case 37:
                // Indexes 37 and 38 return boxed Booleans without evaluating any argument nodes,
                // so an error inside an argument never shows up in the result.
                return true;
            case 38:
                return false;
            case 39:
                return this.evaluateInfoFunction(node, cell);
            case 40:
                return this.logicalAnd(node, cell);
            case 41:
                return this.evalLookupRange(node, cell);
            case 42:
                return this.indexLookup(node, cell);
            case 43:
                // The static helpers receive this evaluator, so they can evaluate argument nodes
                // through the same instance and context.
                return ArrayFunctions.evaluate(this, node, cell);
            case 44:
                return ReferenceFunctions.evaluate(this, node, cell);
            case 45:
                return this.matchLookup(node, cell);
            case 46:
                return this.criteriaFunction(node, cell);
            case 47:
                return this.singleCriteria(node, cell);
            case 48:
            case 87:
                return this.criteriaFunction(node, cell);
            case 49:
            case 50:
                return this.multiCriteriaCount(node, cell);
            case 51:
            case 52:
                return this.multiCriteriaAverage(node, cell);
            case 53:
                return this.subtotal(node, cell);
            case 54:
                return this.concatArrays(node, cell);
            case 55:
                return this.evalExponentialTrend(node, cell);
            case 56:
                return this.evalMatrixInverse(node, cell);
            case 57:
                return this.evalLinearRegression(node, cell);
            case 58:
                return this.evalSumProduct(node, cell);
            case 59:
                return this.evalSquaredDifference(node, cell);
            case 60:
                return this.frequencyDistribution(node, cell);
            case 61:
                return this.forecastPoint(node, cell);
            case 62:
                return this.linearTrend(node, cell);
            case 63:
                // The Boolean picks the variant of evaluateKthValue: index 63 passes true, and
                // index 214 further down passes false.
                return this.evaluateKthValue(node, cell, true);
            case 64:
            case 65:
                return this.average(node, cell);
            case 66:
                return this.evaluateMin(node, cell);
            case 67:
                return this.evaluateMinOfNumbers(node, cell);
            case 68:
                return this.evaluateMax(node, cell);
            case 69:
                return this.evaluateMaxOfNumbers(node, cell);
            case 70:
                return this.sumValues(node, cell);
            case 73:
                return this.evaluateCount(node, cell);
            case 74:
            case 75:
                return this.evaluateCountValues(node, cell);
            case 76:
                return this.evaluateRoundUp(node, cell);
            case 77:
                return this.evaluateRoundDown(node, cell);
            case 78:
                return this.evaluateRounding(node, cell);
            case 79:
            case 80:
                // evaluateOther is the shared target for many indexes spread through the switch.
                // Any change to it affects every one of those names at once.
                return this.evaluateOther(node, cell);
            case 81:
                return this.evaluateArgumentCount(node, cell);
            case 82:
                return this.asin(node, cell);
            case 83:
                return this.evaluateAtan(node, cell);
            case 84:
                return this.evaluateAtan2(node, cell);
            case 85:
                return this.evaluateQuotient(node, cell);
            case 86:
                return this.evaluateEven(node, cell);
            case 88:
            case 89:
                return this.multiCriteriaMin(node, cell);
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
                return this.evaluateOther(node, cell);
            case 100:
                return this.evalDistributionA(node, cell);
            case 101:
                return this.evalDistributionB(node, cell);
            case 102:
                return this.evalFourArgDistribution(node, cell);
            case 103:
                return this.ceiling(node, cell);
            case 104:
                return this.evaluateChar(node, cell);
            case 105:
                return this.evalPairDistributionB(node, cell);
            case 106:
                return this.evalPairDistributionC(node, cell);
            case 107:
                // evalNumericArgs is reached with a count of 2 here and for index 232, and with a
                // count of 1 for indexes 227 and 231.
                return this.evalNumericArgs(node, cell, 2);
            case 108:
                return this.evaluateChoose(node, cell);
            case 109:
                return this.evalQuartile(node, cell);
            case 110:
                return this.evalCorrelation(node, cell);
            case 111:
                return this.evaluateOther(node, cell);
            case 112:
                return this.complex(node, cell);
            case 113:
                return this.evaluateOther(node, cell);
            case 114:
                return this.convertBase(node, cell);
            case 115:
                return this.evalDivide(node, cell);
            case 116:
                return this.cos(node, cell);
            case 117:
                return this.cosh(node, cell);
            case 118:
                return this.evaluateIsBlank2(node, cell);
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
                return this.evaluateOther(node, cell);
            case 127:
                return this.evaluateOther(node, cell);
            case 128:
                return this.evaluateIntegerPart(node, cell);
            case 129:
                return this.evaluateDateDifference(node, cell);
            case 130:
                // evalElementwise gets a mode number from 0 to 5, depending on the index: 130
                // passes 0, 235 passes 1, 347 passes 2, and 330 to 332 pass 3 to 5.
                return this.evalElementwise(node, cell, 0);
            case 131:
                return this.evalTwoArgNumeric(node, cell);
            case 132:
                return this.evaluateDistributionWithDefault(node, cell);
            case 133:
            case 134:
                return this.evaluateOther(node, cell);
            case 135:
                // evaluateStatistic is reached with two flag sets. Indexes 135, 172, 213, 238,
                // 297, 311, 335 and 337 pass true, true, true, false, while 305, 309, 336 and 338
                // pass false, false, true, false.
                return this.evaluateStatistic(node, cell, true, true, true, false);
            case 136:
                return this.computeDdb(node, cell);
            case 137:
                return this.evaluateOther(node, cell);
            case 138:
            case 139:
                return this.evaluateDepreciation(node, cell);
            case 140:
            case 141:
                return this.evaluateOther(node, cell);
            case 142:
                return this.evaluateOther(node, cell);
            case 143:
                return this.evalNamedFunction(node, cell, node.getName());
            case 144:
                return this.evaluateOther(node, cell);
            case 145:
                return this.evalEdate(node, cell);
            case 146:
            case 147:
                return this.evaluateOther(node, cell);
            case 148:
                return this.evaluateInfoFunction(node, cell);
            case 149:
                return this.evalEquality(node, cell);
            case 150:
                return this.evaluateSumDivide(node, cell);
            case 151:
                return this.evaluateMultiply(node, cell);
            case 152:
                return this.evaluateOther(node, cell);
            case 153:
                return this.evaluateOther(node, cell);
            case 154:
                return this.evaluateOther(node, cell);
            case 155:
                return this.evaluateMedian(node, cell);
            case 156:
                // findText, leftText, textLength, midText, replaceText, rightText and searchText
                // are each reached twice, once with false and once with true, so each pair of
                // indexes shares one implementation.
                return this.findText(node, cell, false);
            case 157:
                return this.findText(node, cell, true);
            case 158:
                return this.evaluateTernaryNumeric(node, cell);
            case 159:
            case 160:
                return this.evaluateOther(node, cell);
            case 161:
                return this.round(node, cell);
            case 162:
                return this.mod(node, cell);
            case 163:
                return this.evalDistributionFive(node, cell);
            case 164:
                return this.evalPercentile(node, cell);
            case 165:
                return this.evaluatePayment(node, cell);
            case 166:
                return this.evalTernaryDistribution(node, cell);
            case 167:
                return this.evaluateOther(node, cell);
            case 168:
                return this.evalStatistic(node, cell);
            case 169:
                return this.geometricMean(node, cell);
            case 170:
                return this.evaluateOther(node, cell);
            case 171:
                return this.exponentialFit(node, cell);
            case 172:
                return this.evaluateStatistic(node, cell, true, true, true, false);
            case 173:
            case 174:
            case 175:
                return this.evaluateNumericUnary(node, cell, 1);
            case 176:
                return this.stringArgument(node, cell);
            case 177:
                return this.evaluateOther(node, cell);
            case 178:
            case 179:
            case 180:
            case 181:
            case 182:
                return this.evaluateNumericUnary(node, cell, 1);
            case 183:
                return this.evaluateNumericUnary(node, cell, 2);
            case 184:
            case 185:
            case 186:
            case 187:
            case 188:
            case 189:
            case 190:
            case 191:
                return this.evaluateNumericUnary(node, cell, 1);
            case 192:
                return this.evaluateNumericUnary(node, cell, 2);
            case 193:
            case 194:
                // Indexes 193 and 194 pass the fixed limit 255 to evaluateWithLimit.
                return this.evaluateWithLimit(node, cell, 255);
            case 195:
                return this.evaluateAddress(node, cell);
            case 196:
                return this.evaluateTextValue(node, cell);
            case 197:
                return this.evaluateOther(node, cell);
            case 198:
                return this.evaluateBoundedValue(node, cell);
            case 199:
                return this.evaluateDistribution(node, cell);
            case 200:
                return this.evaluateIsErrorValue(node, cell);
            case 201:
                return this.evaluateInfoFunction(node, cell);
            case 202:
                return this.evaluateIsErrorArray(node, cell);
            case 203:
            case 204:
                return this.evaluateIfError(node, cell);
            case 205:
                return this.evaluateIsNotAvailable(node, cell);
            case 206:
            case 207:
                return this.evaluateInfoFunction(node, cell);
            case 208:
                return this.evaluateIsNumber(node, cell);
            case 209:
                return this.evaluateInfoFunction(node, cell);
            case 210:
                return this.evaluateOther(node, cell);
            case 211:
                return this.evaluateIsReference(node, cell);
            case 212:
                return this.evaluateInfoFunction(node, cell);
            case 213:
                return this.evaluateStatistic(node, cell, true, true, true, false);
            case 214:
                return this.evaluateKthValue(node, cell, false);
            case 215:
                return this.evalStatistic(node, cell);
            case 216:
                return this.leftText(node, cell, false);
            case 217:
                return this.leftText(node, cell, true);
            case 218:
                return this.textLength(node, cell, false);
            case 219:
                return this.textLength(node, cell, true);
            case 220:
                return this.evaluateLnGamma(node, cell);
            case 221:
                return this.evaluateOther(node, cell);
            case 222:
                return this.evaluateLinest(node, cell);
            case 223:
            case 224:
                return this.evaluateOther(node, cell);
            case 225:
                return this.evalUpperLower(node, cell, false);
            case 226:
                return this.evaluateDelegated(node, cell);
            case 227:
                return this.evalNumericArgs(node, cell, 1);
            case 228:
                return this.evaluateOther(node, cell);
            case 229:
                return this.midText(node, cell, false);
            case 230:
                return this.midText(node, cell, true);
            case 231:
                return this.evalNumericArgs(node, cell, 1);
            case 232:
                return this.evalNumericArgs(node, cell, 2);
            case 233:
                return this.evaluateMod(node, cell);
            case 234:
                return this.evaluateMRound(node, cell);
            case 235:
                return this.evalElementwise(node, cell, 1);
            case 236:
                return this.evalStatistic(node, cell);
            case 237:
                return this.evaluateMultipleRound(node, cell);
            case 238:
                return this.evaluateStatistic(node, cell, true, true, true, false);
            case 239:
                return this.evaluateInfoFunction(node, cell);
            case 240:
                // Index 240 returns the NA error directly, without evaluating any arguments.
                return CellValue.NA;
            case 241:
                return this.evaluateOther(node, cell);
            case 242:
                return this.evalMatrixPair(node, cell);
            case 243:
                return this.isEmptyValue(node, cell);
            case 244:
                // Index 244 returns the current moment as a NumberValue, so the result changes
                // between evaluations.
                return NumberValue.now();
            case 245:
                return this.evaluateOther(node, cell);
            case 246:
                return this.betaInverse(node, cell);
            case 247:
                return this.evaluateUnaryMathTwo(node, cell);
            case 248:
                return this.evaluateDistributionFourArg(node, cell);
            case 249:
                return this.evaluateUnaryMathOne(node, cell);
            case 250:
                return this.evaluateUsDollar(node, cell);
            case 251:
                return this.evaluateNpv(node, cell);
            case 252:
            case 253:
            case 254:
            case 255:
                return this.evaluateOther(node, cell);
            case 256:
            case 257:
            case 258:
            case 259:
                return this.evaluateOther(node, cell);
            case 260:
                return this.evalCompare(node, cell);
            case 261:
                return this.evaluateOther(node, cell);
            case 262:
                // Index 262 returns the double value of pi as a literal, without evaluating any
                // arguments.
                return 3.141592653589793;
            case 263:
                return this.evaluateDistributionThreeArg(node, cell);
            case 264:
                return this.evalAdd(node, cell);
            case 265:
            case 266:
            case 267:
                return this.evaluateOther(node, cell);
            case 268:
                return this.evalForecast(node, cell);
            case 269:
                return this.evalProduct(node, cell);
            case 270:
                return this.evaluateProper(node, cell);
            case 271:
                return this.evaluateFiveArgFunctionTwo(node, cell);
            case 272:
                return this.evalDistribution(node, cell);
            case 273:
                return this.evaluateFiveArgFunctionOne(node, cell);
            case 274:
                return this.evaluateOther(node, cell);
            case 275:
                return this.evalMatch(node, cell);
            case 276:
                return this.evaluateOther(node, cell);
            case 277:
                // A new Random is created on each evaluation and returns a value in the range 0.0
                // inclusive to 1.0 exclusive. No seed is kept, so results cannot be reproduced
                // between runs.
                return new Random().nextDouble();
            case 278:
                return this.evaluateOther(node, cell);
            case 279:
                return this.evalRank(node, cell);
            case 280:
                return this.evalDistributionTail(node, cell);
            case 281:
                return this.evaluateOther(node, cell);
            case 282:
                return this.replaceText(node, cell, false);
            case 283:
                return this.replaceText(node, cell, true);
            case 284:
                return this.evaluateRepeat(node, cell);
            case 285:
                return this.rightText(node, cell, false);
            case 286:
                return this.rightText(node, cell, true);
            case 287:
                return this.evaluateOther(node, cell);
            case 288:
                // evaluateCompare gets 0, -1 or 1 for indexes 288, 289 and 290, so the three names
                // share one comparison routine.
                return this.evaluateCompare(node, cell, 0);
            case 289:
                return this.evaluateCompare(node, cell, -1);
            case 290:
                return this.evaluateCompare(node, cell, 1);
            case 291:
                return this.searchText(node, cell, false);
            case 292:
                return this.searchText(node, cell, true);
            case 293:
                return this.evalForecast2(node, cell);
            case 294:
                return this.evaluateToday(node, cell);
            case 295:
                return this.sin(node, cell);
            case 296:
                return this.sinh(node, cell);
            case 297:
                return this.evaluateStatistic(node, cell, true, true, true, false);
            case 298:
                return this.evalDifferenceQuotient(node, cell);
            case 299:
                return this.evaluateFTest(node, cell);
            case 300:
                return this.evaluateOther(node, cell);
            case 301:
                return this.evaluateOther(node, cell);
            case 302:
            case 303:
            case 304:
                return this.evaluateAverageA(node, cell);
            case 305:
                return this.evaluateStatistic(node, cell, false, false, true, false);
            case 306:
            case 307:
            case 308:
                return this.evaluateStdevA(node, cell);
            case 309:
                return this.evaluateStatistic(node, cell, false, false, true, false);
            case 310:
                return this.substitute(node, cell);
            case 311:
                return this.evaluateStatistic(node, cell, true, true, true, false);
            case 312:
                return this.evalCoefficient(node, cell);
            case 313:
                return this.evaluateWorkday(node, cell);
            case 314:
            case 315:
            case 316:
                return this.evaluateOther(node, cell);
            case 317:
                return this.evaluateYield(node, cell);
            case 318:
                return this.evaluateZTest(node, cell);
            case 319:
                return this.evaluateRatio(node, cell);
            case 320:
                return this.evalText(node, cell);
            case 321:
                return this.evalTime(node, cell);
            case 322:
                return this.evaluateSmall(node, cell);
            case 323:
                return this.evalPairDistributionA(node, cell);
            case 324:
                return this.transpose(node, cell);
            case 325:
                return this.evalTrim(node, cell);
            case 326:
                return this.linearFit(node, cell);
            case 327:
                return this.evalRound(node, cell);
            case 328:
                return this.evalTTest(node, cell);
            case 329:
                return NumberValue.today();
            case 330:
                return this.evalElementwise(node, cell, 3);
            case 331:
                return this.evalElementwise(node, cell, 4);
            case 332:
                return this.evalElementwise(node, cell, 5);
            case 333:
                return this.evalUpperLower(node, cell, true);
            case 334:
                return this.evalValue2(node, cell);
            case 335:
                return this.evaluateStatistic(node, cell, true, true, true, false);
            case 336:
                return this.evaluateStatistic(node, cell, false, false, true, false);
            case 337:
                return this.evaluateStatistic(node, cell, true, true, true, false);
            case 338:
                return this.evaluateStatistic(node, cell, false, false, true, false);
            case 339:
                return this.evaluateDistribution2(node, cell);
            case 340:
                return this.weekday(node, cell);
            case 341:
                return this.evalRowRange(node, cell);
            case 342:
                // Index 342 passes the fixed name "WORKDAY" to evalNamedFunction, while index 143
                // passes the node's own name.
                return this.evalNamedFunction(node, cell, "WORKDAY");
            case 343:
            case 344:
                return this.evalArrayPair(node, cell);
            case 345:
            case 346:
                return this.evalFloorArrays(node, cell);
            case 347:
                return this.evalElementwise(node, cell, 2);
            case 348:
            case 349:
            case 350:
                return this.evaluateOther(node, cell);
            case 351:
            case 352:
                return this.yearFrac(node, cell);
            case 353:
                return this.evaluateOther(node, cell);
            default:
                // Unknown function: hand it to the custom function resolver, if any.
                if (this.customFunctionResolver == null) {
                    // The default branch covers every index without a case. That includes indexes
                    // that fall in gaps of the switch, such as 35, 71 and 72, as well as names
                    // FunctionIds does not know.
                    return CellValue.Name;
                } else {
                    // args holds the evaluated argument values. callContext is filled in a fixed
                    // order: context, sheet, cell, argument texts, references. The resolver
                    // receives that order, so it must not change.
                    ArrayList args = new ArrayList();
                    ArrayList callContext = new ArrayList();
                    ListUtil.add(callContext, this.context);
                    ListUtil.add(callContext, cell.getTable().getSheet());
                    ListUtil.add(callContext, cell);
                    ArrayList argTexts = new ArrayList();
                    ReferenceCollector references = new ReferenceCollector(false);
                    // The argument texts and references are filled by collectArguments before they
                    // are added to callContext. The lists are therefore complete when the resolver
                    // sees them.
                    this.collectArguments(node, cell, args, argTexts, references);
                    ListUtil.add(callContext, (Object) argTexts);
                    ListUtil.add(callContext, references);
                    // The resolver is called with the raw function name and the evaluated
                    // arguments. Its result is returned almost as is; only a String result is
                    // checked further.
                    Object result = this.customFunctionResolver.resolve(node.getName(), args, callContext);
                    // A String result may be an error written as text. ErrorCodes.parse reports
                    // through the one-element isError array whether it recognised an error code.
                    if (result != null && result instanceof String) {
                        int i = 0;
                        boolean[] isError = new boolean[]{false};
                        // isError works as an out parameter. Only when its single slot is set is
                        // the parsed CellValue returned in place of the string.
                        CellValue error = ErrorCodes.parse((String) result, isError);
                        if (isError[0]) {
                            return error;
                        }
                    }
                    // A non-string result, or a string that was not an error code, goes back to
                    // the formula unchanged.
                    return result;
                }
        }
    }

    /**
     * Fills three lists for the custom resolver from the node's arguments, in argument order. It
     * adds one value to args and one text to argTexts per argument. It adds at least one entry to
     * references per argument, so positions stay aligned. If the node has no argument list, all
     * three lists stay empty.
     */
    private void collectArguments(FormulaNode node, Cell cell, ArrayList args, ArrayList argTexts, ReferenceCollector references) {
        // Arguments are evaluated in order, so any side effects of evaluate happen left to right.
        if (node.getArguments() != null) {
            for (int index = 0; index < node.getArguments().size(); ++index) {
                FormulaNode argument = (FormulaNode) node.getArguments().get(index);
                Object value = this.evaluate(argument, cell);
                // Error values are converted to their external form before the resolver sees them.
                // Other values are passed through unchanged.
                if (value != null && value instanceof CellValue) {
                    value = ErrorCodes.toExternal((CellValue) value);
                }
                ListUtil.add(args, value);
                // A named argument contributes its name as its text. Otherwise the argument's
                // tokens are rendered back into formula text relative to the cell's row and
                // column.
                if (argument.getName() != null && !"".equals(argument.getName())) {
                    ListUtil.add(argTexts, argument.getName());
                } else {
                    String text = this.context.getWorkbook().getFormulaRenderer().render(0, argument.getTokens(), cell.getRow(), cell.getColumn(), false);
                    // The first character of non-empty rendered text is dropped before it is
                    // stored. A null or empty rendering is stored as it is.
                    if (text != null && !"".equals(text)) {
                        text = text.substring(1);
                    }
                    ListUtil.add(argTexts, text);
                }
                // References found in the argument's tokens are walked relative to the calling
                // cell, within its table and sheet.
                if (argument.getTokens() != null) {
                    int countBefore = references.size();
                    ReferenceWalker.collect(argument.getTokens(), 0, argument.getTokens().length - 1, cell.getRow(), cell.getColumn(), this.context.getWorkbook(), cell.getTable(), references, false, null, cell.getTable().getSheet().getName());
                    // If the walk added nothing for this argument, a null is added. This gives
                    // each argument at least one entry in the references list.
                    if (references.size() == countBefore) {
                        references.add(null);
                    }
                } else {
                    // An argument with no tokens also gets a null reference entry, for the same
                    // positional reason.
                    references.add(null);
                }
            }
        }
    }

    /**
     * Formats a value with a format string and returns text. It needs exactly two arguments. The
     * first argument is turned into either a number or a date, and the second is reduced to a
     * format string. Numbers that meet a date-style format are turned into dates before
     * formatting.
     */
    private Object evalText(FormulaNode node, Cell cell) {
        if (node.getArguments() != null && node.getArguments().size() == 2) {
            Object value = this.evaluate((FormulaNode) node.getArguments().get(0), cell);
            // A missing first value is treated as 0.0. Errors in the first argument are returned
            // before the format argument is evaluated.
            if (value == null) {
                value = 0.0;
            } else if (value instanceof CellValue) {
                return value;
            }
            boolean numeric = true;
            switch (TypeCodes.codeOf(value.getClass())) {
                case 3:
                    // A Boolean value returns "TRUE" or "FALSE" at once. The format argument is
                    // never evaluated, so it cannot change this result.
                    return ((Boolean) value).booleanValue() ? "TRUE" : "FALSE";
                case 14:
                    // A Double goes on as a number. A NumberValue goes on as a date, with numeric
                    // cleared.
                    break;
                case 16:
                    numeric = false;
                    break;
                case 18:
                    String text = (String) value;
                    // A string that passes StringChecks.isNumber is parsed into a double and
                    // treated as a number. If parsing throws, the original string is returned.
                    if (StringChecks.isNumber(text)) {
                        try {
                            value = DoubleFormatter.parse(text);
                            break;
                        } catch (Exception e) {
                            return value;
                        }
                    } else if (StringChecks.isDate(text)) {
                        // A string that passes the date check is parsed into a NumberValue and
                        // formatted as a date. If parsing fails, the original string is returned.
                        try {
                            value = NumberValue.parse(text);
                            numeric = false;
                            break;
                        } catch (Exception e) {
                            return value;
                        }
                    } else {
                        // A string that is neither numeric nor a date is returned unchanged,
                        // without reading the format.
                        return value;
                    }
                default:
                    // Any other value type is returned as its text, and the format is never
                    // evaluated.
                    return ObjectConverter.toText(value);
            }
            Object formatValue = this.evaluate((FormulaNode) node.getArguments().get(1), cell);
            // A missing format gives an empty string, and an error in the format is returned as
            // the result.
            if (formatValue == null) {
                return "";
            } else if (formatValue instanceof CellValue) {
                return formatValue;
            } else {
                Object result = null;
                String format;
                switch (TypeCodes.codeOf(formatValue.getClass())) {
                    // A Boolean format is a Value error. A numeric format is used as its text
                    // form. Any other non-string format returns that format's own text instead of
                    // formatting the value.
                    case 3:
                        return CellValue.Value;
                    case 14:
                        format = ObjectConverter.toText(formatValue);
                        break;
                    case 18:
                        format = (String) formatValue;
                        break;
                    default:
                        return ObjectConverter.toText(formatValue);
                }
                // A date/time format applied to a plain number converts it to a date first.
                if (Splitter.containsAny(format, TextFormatter.DATE_TOKENS, 66) && numeric) {
                    // The format string itself is looked up in FunctionIds. Indexes 354 and 355
                    // return the whole part of value times 24. For example, 1.5 gives 36.0 and
                    // 0.26 gives 6.0, because the cast to int truncates.
                    switch (FunctionIds.indexOf(format)) {
                        case 354:
                        case 355:
                            return (double) ((int) ((Double) value * 24.0));
                        default:
                            // A negative number cannot become a date under a date-style format, so
                            // it yields a Value error. For example, -1 with such a format returns
                            // CellValue.Value.
                            if ((Double) value < 0.0) {
                                return CellValue.Value;
                            }

                            // The serial number is converted to a date using the workbook's date
                            // mode. From here on the value is formatted as a date, not a number.
                            value = CellAddress.toDate(((Double) value).doubleValue(), this.context.getSettings().getDateMode());
                            numeric = false;
                    }
                }
                // Numbers are formatted with the whole format string. Dates use only the first
                // element that TextFormatter.split returns for the format under the current format
                // info.
                if (numeric) {
                    return TextFormatter.formatNumber(format, ((Double) value).doubleValue(), this.context.getSettings().getDateMode());
                } else {
                    NumberValue date = (NumberValue) value;
                    return TextFormatter.formatDate((String) TextFormatter.split(format, this.context.getSettings().getFormatInfo())[0], date, this.context.getSettings().getFormatInfo(), this.context.getSettings().getDateMode());
                }
            }
        } else {
            // A call with a missing or extra argument is reported as a FormulaException with code
            // 5. The message names the sheet and the cell address.
            throw new FormulaException(5, "Invalid formula in " + cell.getTable().getSheet().getName() + ":" + cell.getAddress());
        }
    }

    /**
     * Takes two same-shaped 2-D arrays and an optional guess, which defaults to 0.1. Both arrays
     * are flattened in row-major order into double arrays, and RateSolver.solve is called with
     * them. It needs at least two arguments. Shape mismatches return Number, and items that are
     * neither numbers nor dates return Value.
     */
    private Object evalArrayPair(FormulaNode node, Cell cell) {
        Object first = this.evaluate((FormulaNode) node.getArguments().get(0), cell);
        Object second = this.evaluate((FormulaNode) node.getArguments().get(1), cell);
        double guess = 0.1;
        if (node.getArguments().size() == 3) {
            Object guessValue = this.evaluate((FormulaNode) node.getArguments().get(2), cell);
            if (guessValue != null) {
                // The guess is replaced only when the third argument is a Double. Any other type,
                // or null, silently keeps 0.1.
                switch (TypeCodes.codeOf(guessValue.getClass())) {
                    case 14:
                        guess = (Double) guessValue;
                        break;
                    default:
                        break;
                }
            }
        }
        // If either argument is null, the result falls through to NA at the end.
        if (first != null && second != null) {
            if (ArrayCheck.isArray(first)) {
                if (!ArrayCheck.isArray(second)) {
                    // When the first argument is an array and the second is not, an error in the
                    // second is returned. Otherwise the result is a Number error.
                    return second instanceof CellValue ? second : CellValue.Number;
                } else {
                    Object[] rows = (Object[])(Object[]) first;
                    int rowCount = rows.length;
                    // The column count is taken from the first row alone. Every later row is read
                    // with that same width.
                    int columnCount = ((Object[])(Object[]) ArrayAccess.get(rows, 0)).length;
                    // Row-major layout: the item at row r and column c goes to index r times
                    // columnCount plus c. In a 2 by 3 array, row 1 column 2 lands at index 5.
                    double[] firstValues = new double[rowCount * columnCount];
                    for (int row = 0; row < rowCount; ++row) {
                        Object[] rowValues = (Object[])(Object[]) ArrayAccess.get(rows, row);
                        for (int column = 0; column < columnCount; ++column) {
                            Object item = ArrayAccess.get(rowValues, column);
                            // A null item is skipped, so its slot keeps the default 0.0.
                            if (item != null) {
                                switch (TypeCodes.codeOf(item.getClass())) {
                                    case 14:
                                        firstValues[row * columnCount + column] = (Double) item;
                                        break;
                                    case 16:
                                        // Date items are converted to serial numbers with the
                                        // workbook's date mode, so they take part in the sums as
                                        // numbers.
                                        firstValues[row * columnCount + column] = CellAddress.toSerial((NumberValue) item, this.context.getSettings().getDateMode());
                                        break;
                                    // Text, Booleans or errors inside the first array end the call
                                    // with a Value error.
                                    default:
                                        return CellValue.Value;
                                }
                            }
                        }
                    }
                    Object[] secondRows = (Object[])(Object[]) second;
                    // The second array must match the first in row count and in the width of its
                    // first row. Otherwise the result is a Number error.
                    if (secondRows.length != rowCount) {
                        return CellValue.Number;
                    } else if (((Object[])(Object[]) ArrayAccess.get(secondRows, 0)).length != columnCount) {
                        return CellValue.Number;
                    } else {
                        // The second array is flattened the same way, into an array the same size
                        // as the first. This keeps the two aligned index by index.
                        double[] secondValues = new double[firstValues.length];
                        for (int row = 0; row < rowCount; ++row) {
                            Object[] rowValues = (Object[])(Object[]) ArrayAccess.get(secondRows, row);
                            for (int column = 0; column < columnCount; ++column) {
                                Object item = ArrayAccess.get(rowValues, column);
                                if (item != null) {
                                    switch (TypeCodes.codeOf(item.getClass())) {
                                        case 14:
                                            secondValues[row * columnCount + column] = (Double) item;
                                            break;
                                        case 16:
                                            secondValues[row * columnCount + column] = CellAddress.toSerial((NumberValue) item, this.context.getSettings().getDateMode());
                                            break;
                                        default:
                                            return CellValue.Value;
                                    }
                                }
                            }
                        }
                        // Both flattened arrays and the guess go to a new RateSolver. Its result
                        // is returned as is.
                        return new RateSolver().solve(firstValues, secondValues, guess);
                    }
                }
            } else if (first instanceof CellValue) {
                // A scalar error in the first argument is returned before the second argument is
                // checked.
                return first;
            } else {
                // A scalar first argument gives Number when the second is an array, and NA
                // otherwise.
                return ArrayCheck.isArray(second) ? CellValue.Number : CellValue.NA;
            }
        }
        // Reached only when the first or second argument evaluated to null.
        return CellValue.NA;
    }

    /**
     * Converts a rate from the first argument. It then builds two lists from the second and third
     * arguments: the second's items as numbers, and the third's items floored, when the third is
     * an array. It passes the rate and both lists to BetaMath.compute. It needs three arguments,
     * and the second must be an array.
     */
    private Object evalFloorArrays(FormulaNode node, Cell cell) {
        // The rate is converted using the workbook's date mode. If the conversion gives anything
        // other than a Double, that result is returned as is.
        Object rateValue = ValueConverter.toNumber(this.evaluate((FormulaNode) node.getArguments().get(0), cell), this.context.getSettings().getDateMode());
        if (rateValue instanceof Double) {
            double rate = (Double) rateValue;
            Object first = this.evaluate((FormulaNode) node.getArguments().get(1), cell);
            // An error in the second argument is returned before the third argument is evaluated.
            if (first != null && first instanceof CellValue) {
                return first;
            } else {
                Object second = this.evaluate((FormulaNode) node.getArguments().get(2), cell);
                if (second != null && second instanceof CellValue) {
                    return second;
                } else {
                    ArrayList values = new ArrayList();
                    ArrayList flooredValues = new ArrayList();
                    // A non-array second argument gives a Number error, even when it is a valid
                    // scalar.
                    if (ArrayCheck.isArray(first)) {
                        Object[] firstRows = (Object[])(Object[]) first;
                        if (ArrayCheck.isArray(second)) {
                            Object[] secondRows = (Object[])(Object[]) second;
                            // A row-count mismatch between the two arrays is a Number error. A
                            // mismatch in the width of the first rows is a Value error.
                            if (firstRows.length != secondRows.length) {
                                return CellValue.Number;
                            }
                            Object[] firstRow = (Object[])(Object[]) ArrayAccess.get(firstRows, 0);
                            Object[] secondRow = (Object[])(Object[]) ArrayAccess.get(secondRows, 0);
                            if (firstRow.length != secondRow.length) {
                                return CellValue.Value;
                            }
                            // Each row is walked across the width of its own row in the second
                            // argument. Items are read in pairs, so values and flooredValues grow
                            // together.
                            for (int row = 0; row < firstRows.length; ++row) {
                                Object[] firstItems = (Object[])(Object[]) ArrayAccess.get(firstRows, row);
                                Object[] secondItems = (Object[])(Object[]) ArrayAccess.get(secondRows, row);
                                for (int column = 0; column < firstItems.length; ++column) {
                                    Object firstItem = ArrayAccess.get(firstItems, column);
                                    // Empty items in either array are a Value error, not a zero.
                                    if (firstItem == null) {
                                        return CellValue.Value;
                                    }
                                    // Each item is converted using the workbook's date mode. If an
                                    // item does not convert to a Double, that conversion result is
                                    // returned at once.
                                    Object number = ValueConverter.toNumber(firstItem, this.context.getSettings().getDateMode());
                                    if (!(number instanceof Double)) {
                                        return number;
                                    }
                                    ListUtil.add(values, number);
                                    Object secondItem = ArrayAccess.get(secondItems, column);
                                    if (secondItem == null) {
                                        return CellValue.Value;
                                    }
                                    Object secondNumber = ValueConverter.toNumber(secondItem, this.context.getSettings().getDateMode());
                                    if (!(secondNumber instanceof Double)) {
                                        return secondNumber;
                                    }
                                    // Items from the third argument are rounded down with
                                    // Math.floor. For example, 2.7 becomes 2.0 and -1.2 becomes
                                    // -2.0.
                                    ListUtil.add(flooredValues, Double.valueOf(Math.floor(((Double) secondNumber).doubleValue())));
                                }
                            }
                        } else {
                            // A scalar third argument is converted and added as is, without
                            // flooring. Its conversion result is returned before the shape of the
                            // second argument is checked.
                            Object secondNumber = ValueConverter.toNumber(second, this.context.getSettings().getDateMode());
                            if (!(secondNumber instanceof Double)) {
                                return secondNumber;
                            }
                            ListUtil.add(flooredValues, secondNumber);
                            // With a scalar third argument, the second must have exactly one row.
                            // Otherwise the result is a Number error.
                            if (firstRows.length != 1) {
                                return CellValue.Number;
                            }
                            Object[] firstRow = (Object[])(Object[]) ArrayAccess.get(firstRows, 0);
                            // Only a one-by-one second array adds its single number to values. A
                            // wider single row adds nothing, so values stays empty.
                            if (firstRow.length == 1) {
                                Object number = ValueConverter.toNumber(ArrayAccess.get(firstRow, 0), this.context.getSettings().getDateMode());
                                if (!(number instanceof Double)) {
                                    return number;
                                }
                                ListUtil.add(values, number);
                            }
                        }
                        // The converted rate and the two lists go to BetaMath.compute. Its result
                        // is returned directly.
                        return BetaMath.compute(rate, values, flooredValues);
                    } else {
                        return CellValue.Number;
                    }
                }
            }
        } else {
            // The result of converting the rate is returned unchanged when it is not a Double.
            return rateValue;
        }
    }

}
