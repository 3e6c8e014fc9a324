/*
 * Lays out and paints area-style series and bar-style bands for a chart drawn onto a
 * GraphicsContext. The four layout entry points map each data point to a pixel, then keep each
 * path sorted by x. The pixel comes from category slots or, for a type-2 category axis, from
 * IndexMath distances to the axis minimum. They fill the band between the path and either the
 * baseline or the series stacked below it, and return label anchors as Object[4] records. The bar
 * routines build corner pairs per category, paint shaded faces and pass Object[3] label records to
 * PathBuilder.drawLabels. Each routine calls update() on the series collection before it walks the
 * data points.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static drawing helpers and declares no fields, so no state survives between calls;
 * every list a method fills is either passed in or built inside that call.
 */
final class ChartSeriesRenderer {

    public ChartSeriesRenderer() {
    }

    /**
     * Draws one plain area series and returns its label anchors. Each anchor is an Object[4] of
     * series index, position in the x-sorted path, the point midway between the data point and
     * baseY, and the category axis. baseY is the pixel row that stands for the value baseAngle, so
     * points rise above it in proportion to their value. With fewer than two points nothing is
     * drawn and the list comes back empty.
     */
    static ArrayList drawSeriesPoints(GraphicsContext gc, PlotContext plot, Series series,
                                      Bounds bounds, float baseY, double baseAngle, int pointCount) throws Exception {
        ArrayList<Object[]> labels = new ArrayList<Object[]>();
        // A band needs at least two points; this early return also keeps segCount below at one or
        // more.
        if (pointCount < 2) {
            return labels;
        }
        Axis catAxis;
        Axis valAxis;
        // Axis group 1 uses the primary axes; any other group value falls through to the secondary
        // pair.
        if (series.getAxisGroup() == 1) {
            catAxis = plot.getCategoryAxis();
            valAxis = plot.getValueAxis();
        } else {
            catAxis = plot.getSecondaryCategoryAxis();
            valAxis = plot.getSecondaryValueAxis();
        }
        // A type-2 category axis places points by category value instead of slot index, so the
        // date-axis layout takes over. It counts points from the category list rather than
        // pointCount, and receives baseAngle narrowed to float.
        if (catAxis.getType() == 2) {
            return layoutPointsByValue(gc, plot, series, bounds, baseY, (float) baseAngle);
        }
        // Refreshes the collection so the data sets read below are current.
        plot.getSeriesCollection().update();
        // On a logarithmic axis the bounds, and the base value next, move into log10 space so the
        // later proportion works on exponents. Example: an axis of 1..1000 becomes 0..3, so a
        // value of 100 with base 1 sits at 2/3 of the height above baseY.
        double axMax = valAxis.isLogarithmic() ? UnitUtil.log10(valAxis.getMax()) : valAxis.getMax();
        double axMin = valAxis.isLogarithmic() ? UnitUtil.log10(valAxis.getMin()) : valAxis.getMin();
        double startAngle = valAxis.isLogarithmic() ? UnitUtil.log10(baseAngle) : baseAngle;
        // Drop-line flag and style are handed unchanged to drawSeriesPaths, which strokes vertical
        // lines from the inner points down to baseY.
        boolean showMarkers = series.hasDropLines();
        Outline markerLine = series.getDropLineStyle();
        int firstIndex = 0;
        int segCount;
        // Centered or between-category layout gives each point its own slot and puts it in the
        // slot middle; otherwise points sit on slot edges, so n points span n-1 gaps. Example:
        // width 300 with 4 points gives segLen 75 and x offsets 38.5, 113.5, 188.5, 263.5 when
        // centered, and segLen 100 with offsets 1, 101, 201, 301 otherwise.
        if (catAxis.isBetweenCategories() || plot.isCategoryCentered()) {
            segCount = pointCount;
        } else {
            segCount = pointCount - 1;
            if (segCount == 0) {
                segCount = 1;
            }
        }
        // Slot width in pixels; each point's x is a multiple of it plus the fixed shifts below.
        double segLen = (double) bounds.getWidth() / segCount;
        // Holds one point list per band to draw; this routine fills exactly one.
        ArrayList<ArrayList<Point>> pathGroups = new ArrayList<ArrayList<Point>>();
        series.getIndex();
        ArrayList<Point> pathPoints = new ArrayList<Point>();
        DataSet dataset = series.getDataSet();
        // Index i serves as both the data-set position and the slot number.
        for (int i = 0; i < pointCount; i++) {
            DataPoint dp = dataset.getPoint(i);
            // segLen is narrowed to float before the multiply, and every point is shifted one
            // pixel right of its slot start.
            double xPos = (float) segLen * i + 1.0F;
            if (catAxis.isBetweenCategories() || plot.isCategoryCentered()) {
                xPos += (float) (segLen / 2.0);
            }
            double adjustedX;
            // A reversed category axis mirrors the offset from the right edge, so in edge layout
            // point 0 lands at bounds.getX() + width - 1.
            if (catAxis.isReversed()) {
                adjustedX = bounds.getX() + bounds.getWidth() - xPos;
            } else {
                adjustedX = bounds.getX() + xPos;
            }
            // Null or empty points still get a path entry, placed at baseY in the else branch, so
            // the band drops to the baseline there instead of bridging the gap.
            if (dp != null && !dp.isEmpty()) {
                double baseVal = baseY;
                double val = dp.getValue();
                // Pixel offset is (value - base) / axis span * height, taken in log space when the
                // axis is logarithmic. Example: axis 0..100, height 200, base 0 and value 25 give
                // 50 px.
                double adjustedYpx = ((valAxis.isLogarithmic() ? UnitUtil.log10(val) : val) - startAngle) / (axMax - axMin) * bounds.getHeight();
                double yPos;
                // A normal axis grows upward by subtracting from baseY; a reversed one adds, so
                // the same value plots below the base row.
                if (!valAxis.isReversed()) {
                    yPos = baseVal - adjustedYpx;
                } else {
                    yPos = baseVal + adjustedYpx;
                }
                Point point = new Point((float) adjustedX, (float) yPos);
                // Insertion keeps the path ordered by x, so on a reversed category axis, where
                // points arrive right to left, the list still ends up left to right.
                insertSortedPoint(point, pathPoints);
                DataLabels dl = series.getDataLabels();
                double offsetX = 0.0D;
                double offsetY = 0.0D;
                float labelRadX = 0.0f;
                float labelRadY = 0.0f;
                // Data labels get an offset pair in value units that depends on their type. Type 0
                // reads the i-th entries of the plus and minus lists, and type 1 uses one fixed
                // value for both. Type 2 takes that value as a percent of |val|. Any other type
                // leaves both offsets at zero.
                if (dl != null) {
                    switch (dl.getType()) {
                        case 0: {
                            double value = 0.0D;
                            try {
                                // A list shorter than i+1 yields 0; if conversion throws, value
                                // keeps its last content, which for the minus read is the plus
                                // offset just taken.
                                value = dl.getPlusValues().size() > i ? NumberUtil.toDouble(dl.getPlusValues().get(i)) : 0.0D;
                            } catch (Exception e) {
                                // an unreadable entry keeps the previous value
                            }
                            offsetX = value;
                            try {
                                value = dl.getMinusValues().size() > i ? NumberUtil.toDouble(dl.getMinusValues().get(i)) : 0.0D;
                            } catch (Exception e) {
                                // an unreadable entry keeps the previous value
                            }
                            offsetY = value;
                            break;
                        }
                        case 1:
                            offsetX = dl.getValue();
                            offsetY = offsetX;
                            break;
                        case 2:
                            // Example: a setting of 10 with val -40 gives 10 * 40 / 100 = 4 value
                            // units for both offsets.
                            offsetX = dl.getValue() * Math.abs(val) / 100.0D;
                            offsetY = offsetX;
                            break;
                        default:
                            break;
                    }
                    // Offsets become pixels with the same scale as the y mapping. Example: 5 units
                    // on a 0..100 axis that is 200 px tall give 10 px. On a logarithmic axis the
                    // span used here is the log10 span.
                    labelRadX = (float) offsetX / (float) (axMax - axMin) * bounds.getHeight();
                    labelRadY = (float) offsetY / (float) (axMax - axMin) * bounds.getHeight();
                    // The label is tied to the plotted point with both pixel radii before the band
                    // itself is drawn.
                    dl.attach(point, labelRadX, labelRadY);
                }
            } else {
                // An empty point sits on the baseline at its slot x and gets no data-label
                // offsets.
                insertSortedPoint(new Point((float) adjustedX, baseY), pathPoints);
            }
        }
        // Wraps the single path as the only band for drawSeriesPaths.
        ListUtil.add(pathGroups, (Object) pathPoints);
        // Fills and outlines the band, strokes drop lines when enabled, and appends one label
        // anchor per path point to labels.
        drawSeriesPaths(gc, series, pathGroups, baseY, showMarkers, markerLine, labels, catAxis);
        return labels;
    }

    /**
     * Date-axis form of drawSeriesPoints. Each point's x is segLen times the IndexMath distance
     * between its normalized category value and the axis minimum, and the point count is the size
     * of the category list. Values map linearly against baseZeroValue, with no log10 branch.
     * Returns the same Object[4] label anchors.
     */
    private static ArrayList layoutPointsByValue(GraphicsContext gc, PlotContext plot, Series series,
                                                 Bounds bounds, float baseY, float baseZeroValue) throws Exception {
        ArrayList<Object[]> labels = new ArrayList<Object[]>();
        // serisId selects both the axis pair and which category list is read.
        int serisId = series.getAxisGroup();
        plot.getSeriesCollection().update();
        Axis catAxis;
        Axis valAxis;
        ArrayList catNodes;
        if (serisId == 1) {
            catAxis = plot.getCategoryAxis();
            valAxis = plot.getValueAxis();
            // Categories are converted to a list under the plot's date mode; its size sets how
            // many points are drawn.
            catNodes = CategoryUtil.toList(plot.getSeriesCollection().getCategories(), plot.getDateMode());
        } else {
            catAxis = plot.getSecondaryCategoryAxis();
            valAxis = plot.getSecondaryValueAxis();
            catNodes = CategoryUtil.toList(plot.getSeriesCollection().getSecondaryCategories(), plot.getDateMode());
        }
        // Value-axis bounds are used as they stand; this layout has no logarithmic branch.
        double axMin = valAxis.getMin();
        double axMax = valAxis.getMax();
        boolean showMarkers = series.hasDropLines();
        Outline markerLine = series.getDropLineStyle();
        int pointCount = catNodes.size();
        // Base unit, the integer-cast axis bounds and the date mode feed every IndexMath call
        // below.
        int fullRange = catAxis.getBaseUnit();
        int axisMin = (int) catAxis.getMin();
        int axisMax = (int) catAxis.getMax();
        int firstIndex = 0;
        int segCount;
        if (catAxis.isBetweenCategories() || plot.isCategoryCentered()) {
            // Slot count is the IndexMath distance from axis minimum to maximum, plus one when
            // points sit in slot middles. Example: a reported distance of 4 gives 5 slots centered
            // and 4 otherwise; a distance of 0 in edge layout is raised to 1 to avoid dividing by
            // zero.
            segCount = IndexMath.distance(fullRange, axisMax, axisMin, plot.getDateMode()) + 1;
        } else {
            segCount = IndexMath.distance(fullRange, axisMax, axisMin, plot.getDateMode());
            if (segCount == 0) {
                segCount = 1;
            }
        }
        double segLen = (double) bounds.getWidth() / segCount;
        float lastAdjustedX = 0.0f;
        ArrayList<ArrayList<Point>> pathGroups = new ArrayList<ArrayList<Point>>();
        series.getIndex();
        ArrayList<Point> pathPoints = new ArrayList<Point>();
        // One path point per category node, empty ones included.
        for (int i = 0; i < pointCount; i++) {
            // The data set is read by loop index, so the i-th point pairs with the i-th category
            // node.
            DataPoint dp = series.getDataSet().getPoint(i);
            // The category node goes through ObjectConverter and IntConverter to an int, then is
            // normalized to the axis base unit under the date mode.
            int catIndex = IndexMath.normalize(fullRange, IntConverter.toInt(ObjectConverter.toValue(catNodes.get(i))), plot.getDateMode());
            // x offset is the slot length times the distance from the axis minimum, so gaps
            // between category values leave gaps in x. Example: segLen 20 and a distance of 3 put
            // the point 60 px in.
            float xPos = (float) (segLen * IndexMath.distance(fullRange, catIndex, axisMin, plot.getDateMode()));
            float xMax = (float) (segLen * IndexMath.distance(fullRange,
                    IndexMath.next(catAxis.getBaseUnit(), catAxis.getMajorUnitType(), (int) catAxis.getMajorUnit(), catIndex, plot.getDateMode()),
                    catIndex, plot.getDateMode()));
            if (catAxis.isBetweenCategories() || plot.isCategoryCentered()) {
                // Half-slot shift for mid-slot placement, as in the index-based layout.
                xPos += (float) (segLen / 2.0);
            }
            float extraX = 0.0F;
            float adjustedX;
            if (catAxis.isReversed()) {
                adjustedX = bounds.getX() + bounds.getWidth() - xPos;
            } else {
                adjustedX = bounds.getX() + xPos;
            }
            // Null or empty points fall to baseY in the else branch, keeping the path continuous.
            if (dp != null && !dp.isEmpty()) {
                float baseVal = baseY;
                float val = (float) dp.getValue();
                // Height is computed in float as (value - baseZeroValue) / axis span * height.
                // Example: axis 0..50, height 100, base 0 and value 20 give 40 px.
                float adjustedYpx = (val - baseZeroValue) / (float) (axMax - axMin) * bounds.getHeight();
                float yPos;
                if (!valAxis.isReversed()) {
                    yPos = baseVal - adjustedYpx;
                } else {
                    yPos = baseVal + adjustedYpx;
                }
                Point point = new Point(adjustedX, yPos);
                insertSortedPoint(point, pathPoints);
                DataLabels dl = series.getDataLabels();
                double offsetX = 0.0D;
                double offsetY = 0.0D;
                float labelRadX = 0.0f;
                float labelRadY = 0.0f;
                if (dl != null) {
                    // Label offsets follow the same three types as drawSeriesPoints; type 2 scales
                    // by the absolute value of this float value.
                    switch (dl.getType()) {
                        case 0: {
                            double value = 0.0D;
                            try {
                                value = dl.getPlusValues().size() > i ? NumberUtil.toDouble(dl.getPlusValues().get(i)) : 0.0D;
                            } catch (Exception e) {
                                // an unreadable entry keeps the previous value
                            }
                            offsetX = value;
                            try {
                                value = dl.getMinusValues().size() > i ? NumberUtil.toDouble(dl.getMinusValues().get(i)) : 0.0D;
                            } catch (Exception e) {
                                // an unreadable entry keeps the previous value
                            }
                            offsetY = value;
                            break;
                        }
                        case 1:
                            offsetX = dl.getValue();
                            offsetY = offsetX;
                            break;
                        case 2:
                            offsetX = dl.getValue() * Math.abs(val) / 100.0D;
                            offsetY = offsetX;
                            break;
                        default:
                            break;
                    }
                    // Pixel radii use the axis span read again from getMax() minus getMin().
                    labelRadX = (float) offsetX / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                    labelRadY = (float) offsetY / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                    dl.attach(point, labelRadX, labelRadY);
                }
            } else {
                // Empty or null points sit on baseY at their category x.
                insertSortedPoint(new Point(adjustedX, baseY), pathPoints);
            }
        }
        ListUtil.add(pathGroups, (Object) pathPoints);
        drawSeriesPaths(gc, series, pathGroups, baseY, showMarkers, markerLine, labels, catAxis);
        return labels;
    }

    /**
     * Draws one stacked-area series of stack type 1 and returns label anchors. A point's height is
     * cumulative: its value plus the values of every series ahead of it in the same axis group and
     * stack. That height is measured from the pixel row of value zero. The band is filled between
     * this series and the previous one in the stack, which is recomputed here to supply the lower
     * edge.
     */
    static ArrayList layoutStackedPoints(GraphicsContext gc, PlotContext plot, Series series,
                                         Bounds bounds, float baseY, int pointCount) throws Exception {
        ArrayList<Object[]> labels = new ArrayList<Object[]>();
        // Fewer than two points: nothing is drawn and the list stays empty.
        if (pointCount < 2) {
            return labels;
        }
        int serisId = series.getAxisGroup();
        int stackType = 1;
        Axis catAxis;
        Axis valAxis;
        if (serisId == 1) {
            catAxis = plot.getCategoryAxis();
            valAxis = plot.getValueAxis();
        } else {
            catAxis = plot.getSecondaryCategoryAxis();
            valAxis = plot.getSecondaryValueAxis();
        }
        // A type-2 category axis switches to the date-axis stacked layout, which reads its own
        // category list.
        if (catAxis.getType() == 2) {
            return layoutStackedSeries(gc, plot, series, bounds, baseY, serisId);
        }
        float baseOffset = 0.0F;
        float cdAnchorY;
        // cdAnchorY is the pixel row of value zero: top plus max/span of the height. Example: axis
        // -50..150, top 10 and height 200 give 10 + 150/200*200 = 160. A reversed axis measures
        // the same distance up from the bottom.
        if (!valAxis.isReversed()) {
            cdAnchorY = bounds.getY() + (float) valAxis.getMax() / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
        } else {
            cdAnchorY = bounds.getBottom() - (float) valAxis.getMax() / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
        }
        SeriesCollection collection = plot.getSeriesCollection();
        // Refresh before any series list or data set is read.
        collection.update();
        valAxis.getMin();
        valAxis.getMax();
        boolean showMarkers = series.hasDropLines();
        Outline markerLine = series.getDropLineStyle();
        int firstIndex = 0;
        int segCount;
        if (catAxis.isBetweenCategories() || plot.isCategoryCentered()) {
            segCount = pointCount;
        } else {
            segCount = pointCount - 1;
            if (segCount == 0) {
                segCount = 1;
            }
        }
        double segLen = (double) bounds.getWidth() / segCount;
        ArrayList<ArrayList<Point>> pathGroups = new ArrayList<ArrayList<Point>>();
        // allSeries lists the stack-type-1 series of this axis group in stack order; positions in
        // it decide which series add to the running sum.
        List allSeries = collection.getSeries(serisId, new int[]{1});
        ArrayList<Series> drawList = new ArrayList<Series>();
        // Position of this series in that list; 0 means it is the first layer and has no series
        // below.
        int seriesIdx = collection.indexOf(series, serisId, new int[]{1});
        Series baseSeries = null;
        if (seriesIdx > 0) {
            baseSeries = collection.getSeriesAt(seriesIdx - 1, serisId, new int[]{1});
        }
        // drawList holds at most two series: the previous layer, if any, then this one. Band k of
        // pathGroups belongs to drawList entry k.
        if (baseSeries != null) {
            ListUtil.add(drawList, baseSeries);
        }
        ListUtil.add(drawList, series);
        for (int s = 0; s < drawList.size(); s++) {
            Series drawSeries = (Series) drawList.get(s);
            // Each drawn series sums over the series ahead of its own position, so the lower
            // layer's path is its own stacked top.
            int allSeriesIdx = collection.indexOf(drawSeries, serisId, new int[]{1});
            int uniqueId = drawSeries.getIndex();
            ArrayList<Point> pathPoints = new ArrayList<Point>();
            // The data set is fetched from the collection by the series' index value rather than
            // taken from drawSeries directly.
            DataSet dataset = collection.getByIndex(uniqueId).getDataSet();
            for (int i = 0; i < pointCount; i++) {
                DataPoint dp = dataset.getPoint(i);
                double xPos = (float) segLen * i + 1.0F;
                if (catAxis.isBetweenCategories() || plot.isCategoryCentered()) {
                    xPos += (float) (segLen / 2.0);
                }
                double adjustedX;
                if (catAxis.isReversed()) {
                    adjustedX = bounds.getX() + bounds.getWidth() - xPos;
                } else {
                    adjustedX = bounds.getX() + xPos;
                }
                // For an empty point the path borrows the point at the same list position from the
                // layer below, so the upper edge closes onto the lower one. The first layer, or a
                // position with nothing to borrow, uses baseY. With two entries only s = 1 looks
                // back, at band 0.
                if (dp == null || dp.isEmpty()) {
                    Point blankPoint = new Point((float) adjustedX, baseY);
                    for (int st = s; st > 0; st--) {
                        if (((ArrayList) pathGroups.get(st - 1)).get(i) != null) {
                            blankPoint = (Point) ((ArrayList) pathGroups.get(st - 1)).get(i);
                            break;
                        }
                    }
                    if (s == 0) {
                        blankPoint = new Point((float) adjustedX, baseY);
                    }
                    insertSortedPoint(blankPoint, pathPoints);
                } else {
                    double val = dp.getValue();
                    double stackSum = val;
                    // Adds each earlier series' value at index i when its point is non-null, so an
                    // empty but non-null point still adds its getValue(). Example: values 10, 20
                    // and 5 in stack order give the third series a sum of 35.
                    for (int st = 0; st < allSeriesIdx; st++) {
                        DataPoint dp2 = ((Series) allSeries.get(st)).getDataSet().getPoint(i);
                        if (dp2 != null) {
                            stackSum += dp2.getValue();
                        }
                    }
                    // Pixel distance from the zero row uses |sum|, and the sign picks the side.
                    // Example: span 200, height 200 and sum -30 place the point 30 px below
                    // cdAnchorY on a normal axis, 30 px above on a reversed one.
                    float adjustedYpx = (float) Math.abs(stackSum) / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                    float yPos;
                    if (!valAxis.isReversed()) {
                        if (stackSum <= 0.0D) {
                            yPos = cdAnchorY + adjustedYpx;
                        } else {
                            yPos = cdAnchorY - adjustedYpx;
                        }
                    } else if (stackSum <= 0.0D) {
                        yPos = cdAnchorY - adjustedYpx;
                    } else {
                        yPos = cdAnchorY + adjustedYpx;
                    }
                    Point point = new Point((float) adjustedX, yPos);
                    insertSortedPoint(point, pathPoints);
                    // Only the requested series attaches data labels; the lower layer is drawn for
                    // its edge alone.
                    if (drawSeries.equals(series)) {
                        DataLabels dl = series.getDataLabels();
                        double offsetX = 0.0D;
                        double offsetY = 0.0D;
                        float labelRadX = 0.0f;
                        float labelRadY = 0.0f;
                        if (dl != null) {
                            switch (dl.getType()) {
                                case 0: {
                                    double value = 0.0D;
                                    try {
                                        value = dl.getPlusValues().size() > i ? NumberUtil.toDouble(dl.getPlusValues().get(i)) : 0.0D;
                                    } catch (Exception e) {
                                        // an unreadable entry keeps the previous value
                                    }
                                    offsetX = value;
                                    try {
                                        value = dl.getMinusValues().size() > i ? NumberUtil.toDouble(dl.getMinusValues().get(i)) : 0.0D;
                                    } catch (Exception e) {
                                        // an unreadable entry keeps the previous value
                                    }
                                    offsetY = value;
                                    break;
                                }
                                case 1:
                                    offsetX = dl.getValue();
                                    offsetY = offsetX;
                                    break;
                                case 2:
                                    // Type 2 uses this point's own value, not the stacked sum.
                                    offsetX = dl.getValue() * Math.abs(val) / 100.0D;
                                    offsetY = offsetX;
                                    break;
                                default:
                                    break;
                            }
                            // Offsets are scaled by the axis span only; the stacked sum plays no
                            // part in the radii.
                            labelRadX = (float) offsetX / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                            labelRadY = (float) offsetY / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                            dl.attach(point, labelRadX, labelRadY);
                        }
                    }
                }
            }
            // Bands are appended in drawList order, keeping pathGroups index-aligned with
            // drawList.
            ListUtil.add(pathGroups, (Object) pathPoints);
        }
        // drawSeriesPathsFromLists fills only the last band, using the previous band as its lower
        // edge.
        drawSeriesPathsFromLists(gc, drawList, pathGroups, baseY, showMarkers, markerLine, labels, catAxis);
        return labels;
    }

    /**
     * Date-axis form of layoutStackedPoints: x positions come from category values as in
     * layoutPointsByValue, and y from the same cumulative sums about the zero row. The drop-line
     * settings come from the first series of the stack.
     */
    private static ArrayList layoutStackedSeries(GraphicsContext gc, PlotContext plot, Series series,
                                                 Bounds bounds, float baseY, int serisId) throws Exception {
        ArrayList<Object[]> labels = new ArrayList<Object[]>();
        int stackType = 1;
        SeriesCollection collection = plot.getSeriesCollection();
        collection.update();
        // If the collection reports no first series for this axis group and stack type 1, the call
        // ends with an empty list and draws nothing.
        Series firstSeries = plot.getSeriesCollection().getFirstSeries(serisId, stackType);
        if (firstSeries == null) {
            return labels;
        }
        Axis catAxis;
        Axis valAxis;
        ArrayList catNodes;
        if (serisId == 1) {
            catAxis = plot.getCategoryAxis();
            valAxis = plot.getValueAxis();
            catNodes = CategoryUtil.toList(plot.getSeriesCollection().getCategories(), plot.getDateMode());
        } else {
            catAxis = plot.getSecondaryCategoryAxis();
            valAxis = plot.getSecondaryValueAxis();
            catNodes = CategoryUtil.toList(plot.getSeriesCollection().getSecondaryCategories(), plot.getDateMode());
        }
        float baseOffset = 0.0F;
        float cdAnchorY;
        // Zero row in pixels, same formula as layoutStackedPoints.
        if (!valAxis.isReversed()) {
            cdAnchorY = bounds.getY() + (float) valAxis.getMax() / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
        } else {
            cdAnchorY = bounds.getBottom() - (float) valAxis.getMax() / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
        }
        valAxis.getMin();
        valAxis.getMax();
        boolean showMarkers = firstSeries.hasDropLines();
        Outline markerLine = firstSeries.getDropLineStyle();
        // The category list, not the caller, fixes the point count.
        int pointCount = catNodes.size();
        int fullRange = catAxis.getBaseUnit();
        int axisMin = (int) catAxis.getMin();
        int axisMax = (int) catAxis.getMax();
        int firstIndex = 0;
        int segCount;
        if (catAxis.isBetweenCategories() || plot.isCategoryCentered()) {
            segCount = IndexMath.distance(fullRange, axisMax, axisMin, plot.getDateMode()) + 1;
        } else {
            segCount = IndexMath.distance(fullRange, axisMax, axisMin, plot.getDateMode());
            if (segCount == 0) {
                segCount = 1;
            }
        }
        double segLen = (double) bounds.getWidth() / segCount;
        float catStartX = 0.0f;
        ArrayList<ArrayList<Point>> pathGroups = new ArrayList<ArrayList<Point>>();
        // Series list and positions are filtered by stack type 1 within this axis group.
        List allSeries = collection.getSeries(serisId, new int[]{1});
        ArrayList<Series> drawList = new ArrayList<Series>();
        int seriesIdx = collection.indexOf(series, serisId, new int[]{1});
        Series baseSeries = null;
        if (seriesIdx > 0) {
            baseSeries = collection.getSeriesAt(seriesIdx - 1, serisId, new int[]{1});
        }
        if (baseSeries != null) {
            ListUtil.add(drawList, baseSeries);
        }
        ListUtil.add(drawList, series);
        // Band k belongs to drawList entry k; there are at most two bands.
        for (int s = 0; s < drawList.size(); s++) {
            Series drawSeries = (Series) drawList.get(s);
            int allSeriesIdx = collection.indexOf(drawSeries, serisId, new int[]{1});
            int uniqueId = drawSeries.getIndex();
            ArrayList<Point> pathPoints = new ArrayList<Point>();
            for (int i = 0; i < pointCount; i++) {
                // Reads the point through getByIndex on every iteration; the lookup key is the
                // series' index value.
                DataPoint dp = collection.getByIndex(uniqueId).getDataSet().getPoint(i);
                // Category values are converted and normalized the same way for every series, so
                // all layers share one set of x positions.
                int catIndex = IndexMath.normalize(fullRange, IntConverter.toInt(ObjectConverter.toValue(catNodes.get(i))), plot.getDateMode());
                float xPos = (float) (segLen * IndexMath.distance(fullRange, catIndex, axisMin, plot.getDateMode()));
                float xMax = (float) (segLen * IndexMath.distance(fullRange,
                        IndexMath.next(catAxis.getBaseUnit(), catAxis.getMajorUnitType(), (int) catAxis.getMajorUnit(), catIndex, plot.getDateMode()),
                        catIndex, plot.getDateMode()));
                if (catAxis.isBetweenCategories() || plot.isCategoryCentered()) {
                    xPos += (float) (segLen / 2.0);
                }
                float extraX = 0.0F;
                float adjustedX;
                if (catAxis.isReversed()) {
                    adjustedX = bounds.getX() + bounds.getWidth() - xPos;
                } else {
                    adjustedX = bounds.getX() + xPos;
                }
                // Blank points borrow the lower layer's point at the same list position, as in the
                // index-based stacked layout.
                if (dp == null || dp.isEmpty()) {
                    Point blankPoint = new Point(adjustedX, baseY);
                    for (int st = s; st > 0; st--) {
                        if (((ArrayList) pathGroups.get(st - 1)).get(i) != null) {
                            blankPoint = (Point) ((ArrayList) pathGroups.get(st - 1)).get(i);
                            break;
                        }
                    }
                    if (s == 0) {
                        blankPoint = new Point(adjustedX, baseY);
                    }
                    insertSortedPoint(blankPoint, pathPoints);
                } else {
                    double val = dp.getValue();
                    double stackSum = val;
                    // Running sum over the series ahead in stack order, matching the index-based
                    // stacked layout.
                    for (int st = 0; st < allSeriesIdx; st++) {
                        DataPoint dp2 = ((Series) allSeries.get(st)).getDataSet().getPoint(i);
                        if (dp2 != null) {
                            stackSum += dp2.getValue();
                        }
                    }
                    float adjustedYpx = (float) Math.abs(stackSum) / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                    float yPos;
                    if (!valAxis.isReversed()) {
                        if (stackSum <= 0.0D) {
                            yPos = cdAnchorY + adjustedYpx;
                        } else {
                            yPos = cdAnchorY - adjustedYpx;
                        }
                    } else if (stackSum <= 0.0D) {
                        yPos = cdAnchorY - adjustedYpx;
                    } else {
                        yPos = cdAnchorY + adjustedYpx;
                    }
                    Point point = new Point(adjustedX, yPos);
                    insertSortedPoint(point, pathPoints);
                    // Data labels are attached only for the requested series.
                    if (drawSeries.equals(series)) {
                        DataLabels dl = series.getDataLabels();
                        double offsetX = 0.0D;
                        double offsetY = 0.0D;
                        float labelRadX = 0.0f;
                        float labelRadY = 0.0f;
                        if (dl != null) {
                            switch (dl.getType()) {
                                case 0: {
                                    double value = 0.0D;
                                    try {
                                        value = dl.getPlusValues().size() > i ? NumberUtil.toDouble(dl.getPlusValues().get(i)) : 0.0D;
                                    } catch (Exception e) {
                                        // an unreadable entry keeps the previous value
                                    }
                                    offsetX = value;
                                    try {
                                        value = dl.getMinusValues().size() > i ? NumberUtil.toDouble(dl.getMinusValues().get(i)) : 0.0D;
                                    } catch (Exception e) {
                                        // an unreadable entry keeps the previous value
                                    }
                                    offsetY = value;
                                    break;
                                }
                                case 1:
                                    offsetX = dl.getValue();
                                    offsetY = offsetX;
                                    break;
                                case 2:
                                    offsetX = dl.getValue() * Math.abs(val) / 100.0D;
                                    offsetY = offsetX;
                                    break;
                                default:
                                    break;
                            }
                            // Radii scale with the axis span only, as in the index-based stacked
                            // layout.
                            labelRadX = (float) offsetX / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                            labelRadY = (float) offsetY / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                            dl.attach(point, labelRadX, labelRadY);
                        }
                    }
                }
            }
            ListUtil.add(pathGroups, (Object) pathPoints);
        }
        // Draws the top band against the lower layer and appends the label anchors.
        drawSeriesPathsFromLists(gc, drawList, pathGroups, baseY, showMarkers, markerLine, labels, catAxis);
        return labels;
    }

    /**
     * Draws one 100-percent stacked-area series of stack type 2. Each point's running sum is
     * divided by the total of absolute values of all series at that index and multiplied by 100,
     * so y is read on the value axis in percent. Like the plain stacked layout, it redraws the
     * previous layer to serve as the lower edge and returns Object[4] label anchors.
     */
    static ArrayList layoutPercentPoints(GraphicsContext gc, PlotContext plot, Series series,
                                         Bounds bounds, float baseY, int pointCount) throws Exception {
        ArrayList<Object[]> labels = new ArrayList<Object[]>();
        if (pointCount < 2) {
            return labels;
        }
        int serisId = series.getAxisGroup();
        int stackType = 2;
        Axis catAxis;
        Axis valAxis;
        if (serisId == 1) {
            catAxis = plot.getCategoryAxis();
            valAxis = plot.getValueAxis();
        } else {
            catAxis = plot.getSecondaryCategoryAxis();
            valAxis = plot.getSecondaryValueAxis();
        }
        // Type-2 category axis: hand off to the date-axis percent layout.
        if (catAxis.getType() == 2) {
            return layoutPercentSeries(gc, plot, series, bounds, baseY, serisId);
        }
        float baseOffset = 0.0F;
        float cdAnchorY;
        // Zero row in pixels, as in the plain stacked layout.
        if (!valAxis.isReversed()) {
            cdAnchorY = bounds.getY() + (float) valAxis.getMax() / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
        } else {
            cdAnchorY = bounds.getBottom() - (float) valAxis.getMax() / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
        }
        SeriesCollection collection = plot.getSeriesCollection();
        collection.update();
        valAxis.getMin();
        valAxis.getMax();
        boolean showMarkers = series.hasDropLines();
        Outline markerLine = series.getDropLineStyle();
        int firstIndex = 0;
        int segCount;
        if (catAxis.isBetweenCategories() || plot.isCategoryCentered()) {
            segCount = pointCount;
        } else {
            segCount = pointCount - 1;
            if (segCount == 0) {
                segCount = 1;
            }
        }
        double segLen = (double) bounds.getWidth() / segCount;
        ArrayList<ArrayList<Point>> pathGroups = new ArrayList<ArrayList<Point>>();
        // Series list and positions here are filtered by stack type 2.
        List allSeries = collection.getSeries(serisId, new int[]{2});
        ArrayList<Series> drawList = new ArrayList<Series>();
        int seriesIdx = collection.indexOf(series, serisId, new int[]{2});
        Series baseSeries = null;
        if (seriesIdx > 0) {
            baseSeries = collection.getSeriesAt(seriesIdx - 1, serisId, new int[]{2});
        }
        if (baseSeries != null) {
            ListUtil.add(drawList, baseSeries);
        }
        ListUtil.add(drawList, series);
        for (int s = 0; s < drawList.size(); s++) {
            Series drawSeries = (Series) drawList.get(s);
            int allSeriesIdx = collection.indexOf(drawSeries, serisId, new int[]{2});
            int uniqueId = drawSeries.getIndex();
            ArrayList<Point> pathPoints = new ArrayList<Point>();
            DataSet dataset = collection.getByIndex(uniqueId).getDataSet();
            for (int i = 0; i < pointCount; i++) {
                DataPoint dp = dataset.getPoint(i);
                double xPos = (float) segLen * i + 1.0F;
                if (catAxis.isBetweenCategories() || plot.isCategoryCentered()) {
                    xPos += (float) (segLen / 2.0);
                }
                double adjustedX;
                if (catAxis.isReversed()) {
                    adjustedX = bounds.getX() + bounds.getWidth() - xPos;
                } else {
                    adjustedX = bounds.getX() + xPos;
                }
                if (dp == null || dp.isEmpty()) {
                    Point blankPoint = new Point((float) adjustedX, baseY);
                    for (int st = s; st > 0; st--) {
                        if (((ArrayList) pathGroups.get(st - 1)).get(i) != null) {
                            blankPoint = (Point) ((ArrayList) pathGroups.get(st - 1)).get(i);
                            break;
                        }
                    }
                    if (s == 0) {
                        blankPoint = new Point((float) adjustedX, baseY);
                    }
                    insertSortedPoint(blankPoint, pathPoints);
                } else {
                    double val = dp.getValue();
                    double stackSum = val;
                    // totalVal gathers |value| over every stack-type-2 series in the group at this
                    // index, including series above this one.
                    double totalVal = 0.0D;
                    for (int st = 0; st < allSeriesIdx; st++) {
                        DataPoint dp2 = ((Series) allSeries.get(st)).getDataSet().getPoint(i);
                        if (dp2 != null) {
                            stackSum += dp2.getValue();
                        }
                    }
                    // Example: values 10, 30 and 60 give a total of 100; the second series has a
                    // sum of 40, so it plots at 40 percent.
                    for (int st = 0; st < allSeries.size(); st++) {
                        DataPoint dp2 = ((Series) allSeries.get(st)).getDataSet().getPoint(i);
                        if (dp2 != null) {
                            totalVal += Math.abs(dp2.getValue());
                        }
                    }
                    // Percent height is |sum| * 100 / total, then scaled by span and height.
                    // Example: 40 percent on a 0..100 axis 200 px tall is 80 px from the zero row.
                    // A zero total pins the point to the zero row.
                    float adjustedYpx = totalVal == 0.0D ? 0.0F : (float) Math.abs(stackSum) * 100.0F / (float) totalVal / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                    float yPos;
                    if (!valAxis.isReversed()) {
                        if (stackSum <= 0.0D) {
                            yPos = cdAnchorY + adjustedYpx;
                        } else {
                            yPos = cdAnchorY - adjustedYpx;
                        }
                    } else if (stackSum <= 0.0D) {
                        yPos = cdAnchorY - adjustedYpx;
                    } else {
                        yPos = cdAnchorY + adjustedYpx;
                    }
                    Point point = new Point((float) adjustedX, yPos);
                    insertSortedPoint(point, pathPoints);
                    if (drawSeries.equals(series)) {
                        DataLabels dl = series.getDataLabels();
                        double offsetX = 0.0D;
                        double offsetY = 0.0D;
                        float labelRadX = 0.0f;
                        float labelRadY = 0.0f;
                        if (dl != null) {
                            switch (dl.getType()) {
                                case 0: {
                                    double value = 0.0D;
                                    try {
                                        value = dl.getPlusValues().size() > i ? NumberUtil.toDouble(dl.getPlusValues().get(i)) : 0.0D;
                                    } catch (Exception e) {
                                        // an unreadable entry keeps the previous value
                                    }
                                    offsetX = value;
                                    try {
                                        value = dl.getMinusValues().size() > i ? NumberUtil.toDouble(dl.getMinusValues().get(i)) : 0.0D;
                                    } catch (Exception e) {
                                        // an unreadable entry keeps the previous value
                                    }
                                    offsetY = value;
                                    break;
                                }
                                case 1:
                                    offsetX = dl.getValue();
                                    offsetY = offsetX;
                                    break;
                                case 2:
                                    offsetX = dl.getValue() * Math.abs(val) / 100.0D;
                                    offsetY = offsetX;
                                    break;
                                default:
                                    break;
                            }
                            // Label offsets become percent of the total too. Example: offset 5
                            // with total 50 is 10 percent units, which is 20 px on a 0..100 axis
                            // 200 px tall. A zero total gives zero radii.
                            double scaledY = totalVal == 0.0D ? 0.0D : offsetY * 100.0D / totalVal;
                            labelRadX = totalVal == 0.0D ? 0.0F : (float) (offsetX * 100.0D / totalVal) / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                            labelRadY = (float) scaledY / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                            dl.attach(point, labelRadX, labelRadY);
                        }
                    }
                }
            }
            ListUtil.add(pathGroups, (Object) pathPoints);
        }
        drawSeriesPathsFromLists(gc, drawList, pathGroups, baseY, showMarkers, markerLine, labels, catAxis);
        return labels;
    }

    /**
     * Date-axis form of layoutPercentPoints: x comes from category values, and y from the running
     * sum as a percent of the total of absolute values at each index. Returns an empty list when
     * no first series exists for this axis group and stack type 2; otherwise that first series
     * supplies the drop-line settings.
     */
    private static ArrayList layoutPercentSeries(GraphicsContext gc, PlotContext plot, Series series,
                                                 Bounds bounds, float baseY, int serisId) throws Exception {
        ArrayList<Object[]> labels = new ArrayList<Object[]>();
        int stackType = 2;
        SeriesCollection collection = plot.getSeriesCollection();
        collection.update();
        // No first series for stack type 2 in this group ends the call with an empty list.
        Series firstSeries = plot.getSeriesCollection().getFirstSeries(serisId, stackType);
        if (firstSeries == null) {
            return labels;
        }
        Axis catAxis;
        Axis valAxis;
        ArrayList catNodes;
        if (serisId == 1) {
            catAxis = plot.getCategoryAxis();
            valAxis = plot.getValueAxis();
            catNodes = CategoryUtil.toList(plot.getSeriesCollection().getCategories(), plot.getDateMode());
        } else {
            catAxis = plot.getSecondaryCategoryAxis();
            valAxis = plot.getSecondaryValueAxis();
            catNodes = CategoryUtil.toList(plot.getSeriesCollection().getSecondaryCategories(), plot.getDateMode());
        }
        float baseOffset = 0.0F;
        float cdAnchorY;
        if (!valAxis.isReversed()) {
            cdAnchorY = bounds.getY() + (float) valAxis.getMax() / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
        } else {
            cdAnchorY = bounds.getBottom() - (float) valAxis.getMax() / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
        }
        valAxis.getMin();
        valAxis.getMax();
        boolean showMarkers = firstSeries.hasDropLines();
        Outline markerLine = firstSeries.getDropLineStyle();
        int pointCount = catNodes.size();
        int fullRange = catAxis.getBaseUnit();
        int axisMin = (int) catAxis.getMin();
        int axisMax = (int) catAxis.getMax();
        int firstIndex = 0;
        int segCount;
        if (catAxis.isBetweenCategories() || plot.isCategoryCentered()) {
            segCount = IndexMath.distance(fullRange, axisMax, axisMin, plot.getDateMode()) + 1;
        } else {
            segCount = IndexMath.distance(fullRange, axisMax, axisMin, plot.getDateMode());
            if (segCount == 0) {
                segCount = 1;
            }
        }
        double segLen = (double) bounds.getWidth() / segCount;
        float catStartX = 0.0f;
        ArrayList<ArrayList<Point>> pathGroups = new ArrayList<ArrayList<Point>>();
        List allSeries = collection.getSeries(serisId, new int[]{2});
        ArrayList<Series> drawList = new ArrayList<Series>();
        int seriesIdx = collection.indexOf(series, serisId, new int[]{2});
        Series baseSeries = null;
        if (seriesIdx > 0) {
            baseSeries = collection.getSeriesAt(seriesIdx - 1, serisId, new int[]{2});
        }
        if (baseSeries != null) {
            ListUtil.add(drawList, baseSeries);
        }
        ListUtil.add(drawList, series);
        // Same two-band loop as the other stacked layouts: the previous layer first, then this
        // series.
        for (int s = 0; s < drawList.size(); s++) {
            Series drawSeries = (Series) drawList.get(s);
            int allSeriesIdx = collection.indexOf(drawSeries, serisId, new int[]{2});
            int uniqueId = drawSeries.getIndex();
            ArrayList<Point> pathPoints = new ArrayList<Point>();
            for (int i = 0; i < pointCount; i++) {
                DataPoint dp = collection.getByIndex(uniqueId).getDataSet().getPoint(i);
                int catIndex = IndexMath.normalize(fullRange, IntConverter.toInt(ObjectConverter.toValue(catNodes.get(i))), plot.getDateMode());
                float xPos = (float) (segLen * IndexMath.distance(fullRange, catIndex, axisMin, plot.getDateMode()));
                float xMax = (float) (segLen * IndexMath.distance(fullRange,
                        IndexMath.next(catAxis.getBaseUnit(), catAxis.getMajorUnitType(), (int) catAxis.getMajorUnit(), catIndex, plot.getDateMode()),
                        catIndex, plot.getDateMode()));
                if (catAxis.isBetweenCategories() || plot.isCategoryCentered()) {
                    xPos += (float) (segLen / 2.0);
                }
                float extraX = 0.0F;
                float adjustedX;
                if (catAxis.isReversed()) {
                    adjustedX = bounds.getX() + bounds.getWidth() - xPos;
                } else {
                    adjustedX = bounds.getX() + xPos;
                }
                if (dp == null || dp.isEmpty()) {
                    Point blankPoint = new Point(adjustedX, baseY);
                    for (int st = s; st > 0; st--) {
                        if (((ArrayList) pathGroups.get(st - 1)).get(i) != null) {
                            blankPoint = (Point) ((ArrayList) pathGroups.get(st - 1)).get(i);
                            break;
                        }
                    }
                    if (s == 0) {
                        blankPoint = new Point(adjustedX, baseY);
                    }
                    insertSortedPoint(blankPoint, pathPoints);
                } else {
                    double val = dp.getValue();
                    double stackSum = val;
                    double totalVal = 0.0D;
                    // Running sum over the series ahead of this one in stack order.
                    for (int st = 0; st < allSeriesIdx; st++) {
                        DataPoint dp2 = ((Series) allSeries.get(st)).getDataSet().getPoint(i);
                        if (dp2 != null) {
                            stackSum += dp2.getValue();
                        }
                    }
                    // The total spans every series of the stack type, whatever its position.
                    for (int st = 0; st < allSeries.size(); st++) {
                        DataPoint dp2 = ((Series) allSeries.get(st)).getDataSet().getPoint(i);
                        if (dp2 != null) {
                            totalVal += Math.abs(dp2.getValue());
                        }
                    }
                    // A zero total keeps the point on cdAnchorY and avoids a division by zero.
                    float adjustedYpx = totalVal == 0.0D ? 0.0F : (float) Math.abs(stackSum) * 100.0F / (float) totalVal / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                    float yPos;
                    if (!valAxis.isReversed()) {
                        if (stackSum <= 0.0D) {
                            yPos = cdAnchorY + adjustedYpx;
                        } else {
                            yPos = cdAnchorY - adjustedYpx;
                        }
                    } else if (stackSum <= 0.0D) {
                        yPos = cdAnchorY - adjustedYpx;
                    } else {
                        yPos = cdAnchorY + adjustedYpx;
                    }
                    Point point = new Point(adjustedX, yPos);
                    insertSortedPoint(point, pathPoints);
                    // Labels attach only to the requested series.
                    if (drawSeries.equals(series)) {
                        DataLabels dl = series.getDataLabels();
                        double offsetX = 0.0D;
                        double offsetY = 0.0D;
                        float labelRadX = 0.0f;
                        float labelRadY = 0.0f;
                        if (dl != null) {
                            switch (dl.getType()) {
                                case 0: {
                                    double value = 0.0D;
                                    try {
                                        value = dl.getPlusValues().size() > i ? NumberUtil.toDouble(dl.getPlusValues().get(i)) : 0.0D;
                                    } catch (Exception e) {
                                        // an unreadable entry keeps the previous value
                                    }
                                    offsetX = value;
                                    try {
                                        value = dl.getMinusValues().size() > i ? NumberUtil.toDouble(dl.getMinusValues().get(i)) : 0.0D;
                                    } catch (Exception e) {
                                        // an unreadable entry keeps the previous value
                                    }
                                    offsetY = value;
                                    break;
                                }
                                case 1:
                                    offsetX = dl.getValue();
                                    offsetY = offsetX;
                                    break;
                                case 2:
                                    offsetX = dl.getValue() * Math.abs(val) / 100.0D;
                                    offsetY = offsetX;
                                    break;
                                default:
                                    break;
                            }
                            // Percent conversion of label offsets matches layoutPercentPoints.
                            double scaledY = totalVal == 0.0D ? 0.0D : offsetY * 100.0D / totalVal;
                            labelRadX = totalVal == 0.0D ? 0.0F : (float) (offsetX * 100.0D / totalVal) / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                            labelRadY = (float) scaledY / (float) (valAxis.getMax() - valAxis.getMin()) * bounds.getHeight();
                            dl.attach(point, labelRadX, labelRadY);
                        }
                    }
                }
            }
            ListUtil.add(pathGroups, (Object) pathPoints);
        }
        drawSeriesPathsFromLists(gc, drawList, pathGroups, baseY, showMarkers, markerLine, labels, catAxis);
        return labels;
    }

    /**
     * Inserts p before the first non-null entry with a strictly larger x, or appends it; entries
     * with equal x keep arrival order, and null entries are passed over. Example: with x values 10
     * and 30, x 20 goes to position 1 and x 30 is appended after the existing 30.
     */
    private static void insertSortedPoint(Point p, List pathPointsList) {
        int i;
        if (pathPointsList.size() != 0) {
            for (i = 0; i < pathPointsList.size(); i++) {
                if (pathPointsList.get(i) != null && p.getX() < ((Point) pathPointsList.get(i)).getX()) {
                    pathPointsList.add(i, p);
                    break;
                }
            }
            // The loop leaves i equal to size only when it ran to the end without inserting; after
            // an insert the list has grown, so i is below the new size.
            if (i == pathPointsList.size()) {
                pathPointsList.add(p);
            }
        } else {
            pathPointsList.add(p);
        }
    }

    /**
     * Returns the axis-aligned box around the points as x, y, width, height. An empty array gives
     * a zero box at the origin, and every entry must be non-null. Example: points (2,5) and (8,1)
     * give x 2, y 1, width 6, height 4.
     */
    static ClipState boundsOfPoints(Point[] pointsArray) {
        float minX = 0.0f, maxX = 0.0f, minY = 0.0f, maxY = 0.0f;
        if (pointsArray.length > 0) {
            minX = pointsArray[0].getX();
            maxX = pointsArray[0].getX();
            minY = pointsArray[0].getY();
            maxY = pointsArray[0].getY();
        }
        for (int i = 1; i < pointsArray.length; i++) {
            Point p = pointsArray[i];
            if (p.getX() < minX) {
                minX = p.getX();
            }
            if (p.getX() > maxX) {
                maxX = p.getX();
            }
            if (p.getY() < minY) {
                minY = p.getY();
            }
            if (p.getY() > maxY) {
                maxY = p.getY();
            }
        }
        return new ClipState(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Paints each band with two or more points as a polygon running along the path and back along
     * baseY, then strokes drop lines. It appends one label anchor per point to labels; bands with
     * fewer than two points add no anchors.
     */
    private static void drawSeriesPaths(GraphicsContext gc, Series series, List pathGroups, float baseY,
                                        boolean showMarkers, Outline markerLine, ArrayList labels,
                                        Axis catAxis) {
        for (int i = 0; i < pathGroups.size(); i++) {
            ArrayList pathPoints = (ArrayList) pathGroups.get(i);
            if (pathPoints.size() >= 2) {
                Point firstPoint = (Point) pathPoints.get(0);
                // A vertical edge from the first point down to baseY is stroked in the series
                // outline before the fill.
                BrushFactory.drawLine(gc, firstPoint.getX(), firstPoint.getY(), firstPoint.getX(), baseY, series.getOutline());
                // The polygon has 2n slots: the path in order, then baseline copies in reverse.
                // Example: for three points, slots 0..2 hold p0, p1, p2 and slots 3..5 hold the
                // baseline points under p2, p1, p0. Every slot is written by the loop.
                Point[] quadPaths = new Point[2 * pathPoints.size()];
                ArrayFill.fill(quadPaths);
                for (int j = 0; j < pathPoints.size(); j++) {
                    Point p = (Point) pathPoints.get(j);
                    quadPaths[j] = p;
                    // Mirror slot 2n-1-j holds the baseline point under p.
                    quadPaths[quadPaths.length - 1 - j] = new Point(p.getX(), baseY);
                    Object[] labelInfo = new Object[4];
                    labelInfo[0] = series.getIndex();
                    labelInfo[1] = Integer.valueOf(j);
                    // Label anchor is halfway between the point and its baseline twin, the middle
                    // of the band at that x.
                    labelInfo[2] = new Point(p.getX(), (p.getY() + quadPaths[quadPaths.length - 1 - j].getY()) / 2.0F);
                    labelInfo[3] = catAxis;
                    ListUtil.add(labels, (Object) labelInfo);
                }
                // Fill paint is sized to the polygon's bounding box, then the outline is stroked
                // over the fill.
                ClipState cs = boundsOfPoints(quadPaths);
                gc.fillPolygon(ShadeFactory.createPaint(series.getFill(), cs), quadPaths);
                gc.drawPolygon(BrushFactory.toBrush(series.getOutline()), quadPaths);
            }
        }
        if (showMarkers) {
            for (int i = 0; i < pathGroups.size(); i++) {
                ArrayList pathPoints = (ArrayList) pathGroups.get(i);
                // Drop lines go only to inner points, positions 1 through size-2.
                for (int j = 1; j < pathPoints.size() - 1; j++) {
                    Point p = (Point) pathPoints.get(j);
                    BrushFactory.drawLine(gc, p.getX(), p.getY(), p.getX(), baseY, markerLine);
                }
            }
        }
    }

    /**
     * Paints the last band of pathGroups using the band before it as the lower edge, or baseY when
     * there is only one band. allSeries must list the series in the same order as pathGroups. Drop
     * lines, when on, go to the inner points of every band, the lower one included.
     */
    private static void drawSeriesPathsFromLists(GraphicsContext gc, List allSeries, List pathGroups,
                                                 float baseY, boolean showMarkers, Outline markerLine,
                                                 ArrayList labels, Axis catAxis) {
        // only the topmost series is filled; the one below serves as its lower edge
        for (int i = pathGroups.size() - 1; i < pathGroups.size(); i++) {
            ArrayList pathPoints = (ArrayList) pathGroups.get(i);
            Series drawSeries = (Series) allSeries.get(i);
            ArrayList baseAry = null;
            // For a first layer there is no lower band, so the baseline closes the polygon.
            if (i > 0) {
                baseAry = (ArrayList) pathGroups.get(i - 1);
            }
            if (pathPoints.size() >= 2) {
                Point firstPoint = (Point) pathPoints.get(0);
                BrushFactory.drawLine(gc, firstPoint.getX(), firstPoint.getY(), firstPoint.getX(), baseY, drawSeries.getOutline());
                Point[] quadPaths = new Point[2 * pathPoints.size()];
                ArrayFill.fill(quadPaths);
                for (int j = 0; j < pathPoints.size(); j++) {
                    Point p = (Point) pathPoints.get(j);
                    quadPaths[j] = p;
                    if (baseAry == null) {
                        quadPaths[quadPaths.length - 1 - j] = new Point(p.getX(), baseY);
                    } else {
                        // The lower edge reuses the lower band's point at the same position j;
                        // both bands come from the same per-category loop and hold the same point
                        // count, so every mirror slot is filled.
                        quadPaths[quadPaths.length - 1 - j] = (Point) baseAry.get(j);
                    }
                    Object[] labelInfo = new Object[4];
                    labelInfo[0] = drawSeries.getIndex();
                    labelInfo[1] = Integer.valueOf(j);
                    // Label anchor sits halfway between this layer's point and the lower edge
                    // point, inside the visible band.
                    labelInfo[2] = new Point(p.getX(), (p.getY() + quadPaths[quadPaths.length - 1 - j].getY()) / 2.0F);
                    labelInfo[3] = catAxis;
                    ListUtil.add(labels, (Object) labelInfo);
                }
                ClipState cs = boundsOfPoints(quadPaths);
                gc.fillPolygon(ShadeFactory.createPaint(drawSeries.getFill(), cs), quadPaths);
                gc.drawPolygon(BrushFactory.toBrush(drawSeries.getOutline()), quadPaths);
            }
        }
        if (showMarkers) {
            for (int i = 0; i < pathGroups.size(); i++) {
                ArrayList pathPoints = (ArrayList) pathGroups.get(i);
                for (int j = 1; j < pathPoints.size() - 1; j++) {
                    Point p = (Point) pathPoints.get(j);
                    BrushFactory.drawLine(gc, p.getX(), p.getY(), p.getX(), baseY, markerLine);
                }
            }
        }
    }

    /**
     * Draws each series of the collection as its own band of faces across the categories, on the
     * primary axes. For every category it builds two edges with PathBuilder.buildEdge, one at
     * height zero and one at the point's height. Series by series, drawBarSegments then paints the
     * faces and PathBuilder.drawLabels the labels. The rotation quadrant decides the series order
     * and, in two quadrants, the category order; a rotation outside 0..359 draws nothing.
     */
    static void drawBarsSingle(GraphicsContext gc, PlotContext plot, float baseY, double baseAngle, int pointCount) throws Exception {
        if (pointCount < 2) {
            return;
        }
        SeriesCollection collection = plot.getSeriesCollection();
        collection.update();
        Axis valAxis = plot.getValueAxis();
        Axis catAxis = plot.getCategoryAxis();
        // A type-2 category axis is handled by drawStackedBarsSingle, which positions categories
        // by value.
        if (catAxis.getType() == 2) {
            drawStackedBarsSingle(gc, plot, baseY, baseAngle);
            return;
        }
        // Gap width and overlap are percents, and barWidth = segLen * gap / (1 + overlap).
        // Example: segLen 100, gap 150 and overlap 0 give 150; with overlap 50 it is 100.
        float barGroupPer = plot.getGapWidth() / 100.0f;
        float barSerOv = plot.getOverlap() / 100.0f;
        ArrayList<Object[]> labels = new ArrayList<Object[]>();
        int firstIndex = 0;
        boolean centered = catAxis.isBetweenCategories() || plot.isCategoryCentered();
        int segCount;
        if (centered) {
            segCount = pointCount;
        } else {
            segCount = pointCount - 1;
            if (segCount == 0) {
                segCount = 1;
            }
        }
        // Slot width spans the whole plot area, not a bounds argument.
        float segLen = plot.getPlotArea().getWidth() / segCount;
        float barWidth = segLen * barGroupPer / (1.0f + barSerOv);
        ArrayList pathGroups = new ArrayList();
        List allSeries = collection.getAllSeries();
        // Rotation in [0,90) or [180,270) draws series from last to first, and [180,270) flips
        // that back; a reversed series axis flips once more. Example with three series: rotation
        // 45 draws 2, 1, 0; rotation 200 draws 0, 1, 2; rotation 200 with a reversed series axis
        // draws 2, 1, 0.
        if (plot.getRotation() >= 0 && plot.getRotation() < 90 || plot.getRotation() >= 180 && plot.getRotation() < 270) {
            for (int s = 0; s < allSeries.size(); s++) {
                int sIndex = allSeries.size() - 1 - s;
                if (plot.getRotation() >= 180 && plot.getRotation() < 270) {
                    sIndex = allSeries.size() - 1 - sIndex;
                }
                if (plot.getSeriesAxis().isReversed()) {
                    sIndex = allSeries.size() - 1 - sIndex;
                }
                Series drawSeries = (Series) allSeries.get(sIndex);
                int uniqueId = drawSeries.getIndex();
                DataSet dataset = drawSeries.getDataSet();
                DataPoint referenceDP = null;
                for (int i = 0; i < pointCount; i++) {
                    int i2 = i;
                    // In [180,270) the categories are also walked right to left.
                    if (plot.getRotation() >= 180 && plot.getRotation() < 270) {
                        i2 = pointCount - 1 - i2;
                    }
                    // Left edge of slot i2, plus half a slot when centered. Example: left 50,
                    // segLen 100 and i2 2 give 250, or 300 centered.
                    float baseX = plot.getPlotArea().getLeft() + segLen * i2;
                    if (centered) {
                        baseX += segLen / 2.0F;
                    }
                    // A reversed category axis reads the data set from the far end while x stays
                    // tied to i2.
                    int dsIdx = i2;
                    if (catAxis.isReversed()) {
                        dsIdx = pointCount - 1 - i2;
                    }
                    DataPoint dp = dataset.getPoint(dsIdx);
                    double val = 0.0D;
                    // referenceDP ends up as the last non-empty point met; its fill and outline
                    // style every face of this series.
                    if (dp != null && !dp.isEmpty()) {
                        val = dp.getValue();
                        referenceDP = dp;
                    }
                    // barHeight = (base - value) / span * height, so values above the base give a
                    // negative number. Example: base 0, value 50, span 100 and height 200 give
                    // -100. A reversed value axis flips the sign.
                    float barHeight = (float) (baseAngle - val) / (float) (valAxis.getMax() - valAxis.getMin()) * plot.getPlotArea().getHeight();
                    if (valAxis.isReversed()) {
                        barHeight = -barHeight;
                    }
                    // Each category adds two entries, the base edge and the top edge. An empty
                    // point adds the same two entries, so the pairs stay aligned with categories.
                    Point[] p1 = PathBuilder.buildEdge(gc, plot, baseY, 0.0f, baseX, barWidth,
                            uniqueId + 1, allSeries.size());
                    // The base edge goes in first and the top edge second; drawBarSegments reads
                    // even entries as base and odd entries as top.
                    ListUtil.add(pathGroups, (Object) p1);
                    Point[] p2 = PathBuilder.buildEdge(gc, plot, baseY, barHeight, baseX, barWidth,
                            uniqueId + 1, allSeries.size());
                    ListUtil.add(pathGroups, (Object) p2);
                    if (dp != null && !dp.isEmpty()) {
                        Point labelPoint = new Point(0.0F, 0.0F);
                        // Label point is the midpoint of the matching corners of the base and top
                        // edges: corner 1 for rotation in [90,270), corner 0 otherwise.
                        if (plot.getRotation() >= 90 && plot.getRotation() < 270) {
                            labelPoint.setX((p1[1].getX() + p2[1].getX()) / 2.0F);
                            labelPoint.setY((p1[1].getY() + p2[1].getY()) / 2.0F);
                        } else {
                            labelPoint.setX((p1[0].getX() + p2[0].getX()) / 2.0F);
                            labelPoint.setY((p1[0].getY() + p2[0].getY()) / 2.0F);
                        }
                        // Bar label records are Object[3]: series index, data index and anchor
                        // point.
                        Object[] labelInfo = new Object[3];
                        labelInfo[0] = Integer.valueOf(uniqueId);
                        labelInfo[1] = Integer.valueOf(dsIdx);
                        labelInfo[2] = labelPoint;
                        ListUtil.add(labels, (Object) labelInfo);
                    }
                }
                // Faces and then labels are drawn per series, and both lists are cleared, so
                // drawBarSegments sees only this series' edge pairs and later series are painted
                // after earlier labels.
                drawBarSegments(gc, plot, referenceDP, pathGroups);
                pathGroups.clear();
                PathBuilder.drawLabels(gc, plot, labels);
                labels.clear();
            }
        } else if (plot.getRotation() >= 90 && plot.getRotation() < 180 || plot.getRotation() >= 270 && plot.getRotation() < 360) {
            for (int s = 0; s < allSeries.size(); s++) {
                int sIndex = s;
                if (plot.getRotation() >= 270 && plot.getRotation() < 360) {
                    sIndex = allSeries.size() - 1 - sIndex;
                }
                if (plot.getSeriesAxis().isReversed()) {
                    sIndex = allSeries.size() - 1 - sIndex;
                }
                Series drawSeries = (Series) allSeries.get(sIndex);
                int uniqueId = drawSeries.getIndex();
                DataSet dataset = drawSeries.getDataSet();
                DataPoint referenceDP = null;
                for (int i = 0; i < pointCount; i++) {
                    int i2 = i;
                    // In [270,360) categories run right to left.
                    if (plot.getRotation() >= 270 && plot.getRotation() < 360) {
                        i2 = pointCount - 1 - i2;
                    }
                    float baseX = plot.getPlotArea().getLeft() + segLen * i2;
                    if (centered) {
                        baseX += segLen / 2.0F;
                    }
                    int dsIdx = i2;
                    if (catAxis.isReversed()) {
                        dsIdx = pointCount - 1 - i2;
                    }
                    DataPoint dp = dataset.getPoint(dsIdx);
                    // In this branch a non-null empty point still contributes its value to the
                    // height; it gets no label and cannot become referenceDP.
                    double val = dp != null ? dp.getValue() : 0.0D;
                    if (dp != null && !dp.isEmpty()) {
                        val = dp.getValue();
                        referenceDP = dp;
                    }
                    float barHeight = (float) (baseAngle - val) / (float) (valAxis.getMax() - valAxis.getMin()) * plot.getPlotArea().getHeight();
                    if (valAxis.isReversed()) {
                        barHeight = -barHeight;
                    }
                    // Same base-then-top edge order as the first branch.
                    Point[] p1 = PathBuilder.buildEdge(gc, plot, baseY, 0.0f, baseX, barWidth,
                            uniqueId + 1, allSeries.size());
                    ListUtil.add(pathGroups, (Object) p1);
                    Point[] p2 = PathBuilder.buildEdge(gc, plot, baseY, barHeight, baseX, barWidth,
                            uniqueId + 1, allSeries.size());
                    ListUtil.add(pathGroups, (Object) p2);
                    if (dp != null && !dp.isEmpty()) {
                        Point labelPoint = new Point(0.0F, 0.0F);
                        if (plot.getRotation() >= 90 && plot.getRotation() < 270) {
                            labelPoint.setX((p1[1].getX() + p2[1].getX()) / 2.0F);
                            labelPoint.setY((p1[1].getY() + p2[1].getY()) / 2.0F);
                        } else {
                            labelPoint.setX((p1[0].getX() + p2[0].getX()) / 2.0F);
                            labelPoint.setY((p1[0].getY() + p2[0].getY()) / 2.0F);
                        }
                        Object[] labelInfo = new Object[3];
                        labelInfo[0] = Integer.valueOf(uniqueId);
                        labelInfo[1] = Integer.valueOf(dsIdx);
                        labelInfo[2] = labelPoint;
                        ListUtil.add(labels, (Object) labelInfo);
                    }
                }
                drawBarSegments(gc, plot, referenceDP, pathGroups);
                pathGroups.clear();
                PathBuilder.drawLabels(gc, plot, labels);
                labels.clear();
            }
        }
    }

    /**
     * Date-axis form of drawBarsSingle. Each category's x is segLen times the IndexMath distance
     * from the axis minimum to its normalized value, and the point count is the size of the
     * category list. Series order, rotation handling, edge building and per-series drawing match
     * drawBarsSingle.
     */
    private static void drawStackedBarsSingle(GraphicsContext gc, PlotContext plot, float baseY,
                                              double baseAngle) throws Exception {
        SeriesCollection collection = plot.getSeriesCollection();
        collection.update();
        Axis valAxis = plot.getValueAxis();
        Axis catAxis = plot.getCategoryAxis();
        float barGroupPer = plot.getGapWidth() / 100.0f;
        float barSerOv = plot.getOverlap() / 100.0f;
        ArrayList<Object[]> labels = new ArrayList<Object[]>();
        int fullRange = catAxis.getBaseUnit();
        int axisMin = (int) catAxis.getMin();
        int axisMax = (int) catAxis.getMax();
        int firstIndex = 0;
        boolean centered = catAxis.isBetweenCategories() || plot.isCategoryCentered();
        int segCount;
        if (centered) {
            // Slot count comes from the axis range distance, plus one when categories sit
            // mid-slot; a zero in edge layout is raised to one.
            segCount = IndexMath.distance(fullRange, axisMax, axisMin, plot.getDateMode()) + 1;
        } else {
            segCount = IndexMath.distance(fullRange, axisMax, axisMin, plot.getDateMode());
            if (segCount == 0) {
                segCount = 1;
            }
        }
        // Slot width and bar width follow drawBarsSingle's formulas.
        float segLen = plot.getPlotArea().getWidth() / segCount;
        float barWidth = segLen * barGroupPer / (1.0f + barSerOv);
        ArrayList pathGroups = new ArrayList();
        List allSeries = collection.getAllSeries();
        ArrayList catNodes = CategoryUtil.toList(plot.getSeriesCollection().getCategories(), plot.getDateMode());
        int n = catNodes.size();
        // Series and category ordering by rotation quadrant matches drawBarsSingle.
        if (plot.getRotation() >= 0 && plot.getRotation() < 90 || plot.getRotation() >= 180 && plot.getRotation() < 270) {
            for (int s = 0; s < allSeries.size(); s++) {
                int sIndex = allSeries.size() - 1 - s;
                if (plot.getRotation() >= 180 && plot.getRotation() < 270) {
                    sIndex = allSeries.size() - 1 - sIndex;
                }
                if (plot.getSeriesAxis().isReversed()) {
                    sIndex = allSeries.size() - 1 - sIndex;
                }
                Series drawSeries = (Series) allSeries.get(sIndex);
                int uniqueId = drawSeries.getIndex();
                DataSet dataset = drawSeries.getDataSet();
                DataPoint referenceDP = null;
                for (int i = 0; i < n; i++) {
                    int i2 = i;
                    if (plot.getRotation() >= 180 && plot.getRotation() < 270) {
                        i2 = n - 1 - i2;
                    }
                    // x offset comes from the category value; in [180,270) i2 walks the category
                    // list backwards.
                    float catOffset = segLen * IndexMath.distance(fullRange,
                            IndexMath.normalize(fullRange, IntConverter.toInt(ObjectConverter.toValue(catNodes.get(i2))), plot.getDateMode()),
                            (int) catAxis.getMin(), plot.getDateMode());
                    float baseX = plot.getPlotArea().getLeft() + catOffset;
                    if (centered) {
                        baseX += segLen / 2.0F;
                    }
                    // A reversed category axis reads the data set from the far end, while the
                    // category node still comes from i2.
                    int dsIdx = i2;
                    if (catAxis.isReversed()) {
                        dsIdx = n - 1 - i2;
                    }
                    DataPoint dp = dataset.getPoint(dsIdx);
                    double val = 0.0D;
                    if (dp != null && !dp.isEmpty()) {
                        val = dp.getValue();
                        referenceDP = dp;
                    }
                    // Height from base minus value, scaled as in drawBarsSingle.
                    float barHeight = (float) (baseAngle - val) / (float) (valAxis.getMax() - valAxis.getMin()) * plot.getPlotArea().getHeight();
                    if (valAxis.isReversed()) {
                        barHeight = -barHeight;
                    }
                    Point[] p1 = PathBuilder.buildEdge(gc, plot, baseY, 0.0f, baseX, barWidth,
                            uniqueId + 1, allSeries.size());
                    ListUtil.add(pathGroups, (Object) p1);
                    Point[] p2 = PathBuilder.buildEdge(gc, plot, baseY, barHeight, baseX, barWidth,
                            uniqueId + 1, allSeries.size());
                    ListUtil.add(pathGroups, (Object) p2);
                    if (dp != null && !dp.isEmpty()) {
                        Point labelPoint = new Point(0.0F, 0.0F);
                        if (plot.getRotation() >= 90 && plot.getRotation() < 270) {
                            labelPoint.setX((p1[1].getX() + p2[1].getX()) / 2.0F);
                            labelPoint.setY((p1[1].getY() + p2[1].getY()) / 2.0F);
                        } else {
                            labelPoint.setX((p1[0].getX() + p2[0].getX()) / 2.0F);
                            labelPoint.setY((p1[0].getY() + p2[0].getY()) / 2.0F);
                        }
                        Object[] labelInfo = new Object[3];
                        labelInfo[0] = Integer.valueOf(uniqueId);
                        labelInfo[1] = Integer.valueOf(dsIdx);
                        labelInfo[2] = labelPoint;
                        ListUtil.add(labels, (Object) labelInfo);
                    }
                }
                // Each series is painted and labelled before the next one starts.
                drawBarSegments(gc, plot, referenceDP, pathGroups);
                pathGroups.clear();
                PathBuilder.drawLabels(gc, plot, labels);
                labels.clear();
            }
        } else if (plot.getRotation() >= 90 && plot.getRotation() < 180 || plot.getRotation() >= 270 && plot.getRotation() < 360) {
            for (int s = 0; s < allSeries.size(); s++) {
                int sIndex = s;
                if (plot.getRotation() >= 270 && plot.getRotation() < 360) {
                    sIndex = allSeries.size() - 1 - sIndex;
                }
                if (plot.getSeriesAxis().isReversed()) {
                    sIndex = allSeries.size() - 1 - sIndex;
                }
                Series drawSeries = (Series) allSeries.get(sIndex);
                int uniqueId = drawSeries.getIndex();
                DataSet dataset = drawSeries.getDataSet();
                DataPoint referenceDP = null;
                for (int i = 0; i < n; i++) {
                    int i2 = i;
                    if (plot.getRotation() >= 270 && plot.getRotation() < 360) {
                        i2 = n - 1 - i2;
                    }
                    float catOffset = segLen * IndexMath.distance(fullRange,
                            IndexMath.normalize(fullRange, IntConverter.toInt(ObjectConverter.toValue(catNodes.get(i2))), plot.getDateMode()),
                            (int) catAxis.getMin(), plot.getDateMode());
                    float baseX = plot.getPlotArea().getLeft() + catOffset;
                    if (centered) {
                        baseX += segLen / 2.0F;
                    }
                    int dsIdx = i2;
                    if (catAxis.isReversed()) {
                        dsIdx = n - 1 - i2;
                    }
                    DataPoint dp = dataset.getPoint(dsIdx);
                    // As in drawBarsSingle's second branch, a non-null empty point still sets the
                    // height.
                    double val = dp != null ? dp.getValue() : 0.0D;
                    if (dp != null && !dp.isEmpty()) {
                        val = dp.getValue();
                        referenceDP = dp;
                    }
                    float barHeight = (float) (baseAngle - val) / (float) (valAxis.getMax() - valAxis.getMin()) * plot.getPlotArea().getHeight();
                    if (valAxis.isReversed()) {
                        barHeight = -barHeight;
                    }
                    Point[] p1 = PathBuilder.buildEdge(gc, plot, baseY, 0.0f, baseX, barWidth,
                            uniqueId + 1, allSeries.size());
                    ListUtil.add(pathGroups, (Object) p1);
                    Point[] p2 = PathBuilder.buildEdge(gc, plot, baseY, barHeight, baseX, barWidth,
                            uniqueId + 1, allSeries.size());
                    ListUtil.add(pathGroups, (Object) p2);
                    if (dp != null && !dp.isEmpty()) {
                        Point labelPoint = new Point(0.0F, 0.0F);
                        if (plot.getRotation() >= 90 && plot.getRotation() < 270) {
                            labelPoint.setX((p1[1].getX() + p2[1].getX()) / 2.0F);
                            labelPoint.setY((p1[1].getY() + p2[1].getY()) / 2.0F);
                        } else {
                            labelPoint.setX((p1[0].getX() + p2[0].getX()) / 2.0F);
                            labelPoint.setY((p1[0].getY() + p2[0].getY()) / 2.0F);
                        }
                        Object[] labelInfo = new Object[3];
                        labelInfo[0] = Integer.valueOf(uniqueId);
                        labelInfo[1] = Integer.valueOf(dsIdx);
                        labelInfo[2] = labelPoint;
                        ListUtil.add(labels, (Object) labelInfo);
                    }
                }
                drawBarSegments(gc, plot, referenceDP, pathGroups);
                pathGroups.clear();
                PathBuilder.drawLabels(gc, plot, labels);
                labels.clear();
            }
        }
    }

    /**
     * Draws all series as stacked layers across the categories on the primary axes. Each layer's
     * top edge sits at its cumulative height or, when dsBar is true, at its percent share of the
     * category total. pathGroups starts with a baseline layer at baseY, then gets one layer of end
     * pairs per series. drawAreaSeries paints the faces between neighbouring layers, and
     * PathBuilder.drawLabels draws the Object[3] labels afterwards.
     */
    static void drawBars(GraphicsContext gc, PlotContext plot, float baseY, double baseAngle,
                         int pointCount, boolean dsBar) throws Exception {
        if (pointCount < 2) {
            return;
        }
        SeriesCollection collection = plot.getSeriesCollection();
        collection.update();
        Axis valAxis = plot.getValueAxis();
        Axis catAxis = plot.getCategoryAxis();
        // Type-2 category axis: the date-axis variant positions categories by value.
        if (catAxis.getType() == 2) {
            drawBarsOnDateAxis(gc, plot, baseY, baseAngle, dsBar);
            return;
        }
        float barGroupPer = plot.getGapWidth() / 100.0f;
        float barSerOv = plot.getOverlap() / 100.0f;
        float serOvSep = plot.getGapDepth() / 100.0f;
        float baseOffset = 0.0f;
        float cdAnchorY;
        // cdAnchorY is the pixel row of value zero: bottom - height + max/span * height. Example:
        // plot area bottom 300, height 200 and axis -50..150 give 100 + 150 = 250. A reversed axis
        // measures max/span of the height up from the bottom, giving 150.
        if (!valAxis.isReversed()) {
            cdAnchorY = plot.getPlotArea().getBottom() - plot.getPlotArea().getHeight()
                    + (float) valAxis.getMax() / (float) (valAxis.getMax() - valAxis.getMin()) * plot.getPlotArea().getHeight();
        } else {
            cdAnchorY = plot.getPlotArea().getBottom()
                    - (float) valAxis.getMax() / (float) (valAxis.getMax() - valAxis.getMin()) * plot.getPlotArea().getHeight();
        }
        ArrayList<Object[]> labels = new ArrayList<Object[]>();
        int firstIndex = 0;
        boolean centered = catAxis.isBetweenCategories() || plot.isCategoryCentered();
        int segCount;
        if (centered) {
            segCount = pointCount;
        } else {
            segCount = pointCount - 1;
            if (segCount == 0) {
                segCount = 1;
            }
        }
        // Slot width and bar width follow drawBarsSingle's formulas.
        float segLen = plot.getPlotArea().getWidth() / segCount;
        float barWidth = segLen * barGroupPer / (1.0f + barSerOv);
        ArrayList pathGroups = new ArrayList();
        ArrayList endRCs = new ArrayList();
        // Baseline layer with one end pair per category at baseY; it is pathGroups[0] and the
        // lower reference for the first series' labels.
        for (int i = 0; i < pointCount; i++) {
            float baseX = plot.getPlotArea().getLeft() + segLen * i;
            if (centered) {
                baseX += segLen / 2.0F;
            }
            ListUtil.add(endRCs, (Object) buildBarEnds(plot, baseX, barWidth, baseY, gc));
        }
        ListUtil.add(pathGroups, (Object) endRCs);
        List allSeries = collection.getAllSeries();
        // dps[s] keeps a point of series s for styling; drawAreaSeries takes layer s+1's fill and
        // outline from it and skips a layer whose entry stays null.
        DataPoint[] dps = new DataPoint[allSeries.size()];
        ArrayList prevEnds = null;
        for (int s = 0; s < allSeries.size(); s++) {
            Series drawSeries = (Series) allSeries.get(s);
            int uniqueId = drawSeries.getIndex();
            int seriesIdx = s;
            DataSet dataset = drawSeries.getDataSet();
            ArrayList seriesEnds = new ArrayList();
            // prevEnds starts at the baseline and then trails one layer behind, feeding the label
            // midpoint.
            if (s == 0) {
                prevEnds = endRCs;
            }
            for (int i = 0; i < pointCount; i++) {
                int i2 = i;
                // Categories are not reordered by rotation here; only the category axis direction
                // changes which data index is read.
                float baseX = plot.getPlotArea().getLeft() + segLen * i2;
                if (centered) {
                    baseX += segLen / 2.0F;
                }
                int dsIdx = i2;
                if (catAxis.isReversed()) {
                    dsIdx = pointCount - 1 - i2;
                }
                DataPoint dp = dataset.getPoint(dsIdx);
                double ownValue = 0.0D;
                double stackSum = 0.0D;
                double totalVal = 0.0D;
                if (dp != null && !dp.isEmpty()) {
                    // Each later non-empty point overwrites dps[s], so it ends as the series' last
                    // non-empty point.
                    dps[s] = dp;
                    // Absolute values are summed, so negative numbers still stack upward. Example:
                    // values 10 and -20 give the second layer a sum of 30. An earlier series'
                    // non-null point adds even when empty. An empty own point leaves the sum at 0,
                    // so its end pair sits on the zero row.
                    stackSum = Math.abs(dp.getValue());
                    for (int st = 0; st < seriesIdx; st++) {
                        DataPoint dp2 = ((Series) allSeries.get(st)).getDataSet().getPoint(dsIdx);
                        if (dp2 != null) {
                            stackSum += Math.abs(Math.abs(dp2.getValue()));
                        }
                    }
                }
                // Category total of |value| over every series, counting any non-null point; only
                // percent mode reads it.
                for (int st = 0; st < allSeries.size(); st++) {
                    DataPoint dp2 = ((Series) allSeries.get(st)).getDataSet().getPoint(dsIdx);
                    if (dp2 != null) {
                        totalVal += Math.abs(dp2.getValue());
                    }
                }
                float barHeight;
                // Plain mode: height = sum / span * height. Example: sum 30, span 100 and height
                // 200 give 60 px above cdAnchorY.
                if (!dsBar) {
                    barHeight = (float) stackSum / (float) (valAxis.getMax() - valAxis.getMin()) * plot.getPlotArea().getHeight();
                } else {
                    // A category whose total is zero gets a zero height in percent mode to avoid
                    // dividing by zero. That series then sits on the zero row for the category.
                    if (totalVal == 0.0D) {
                        barHeight = 0.0F;
                    } else {
                        // Example: a sum of 40 out of a total of 100 on a 0..100 axis 200 px tall
                        // gives 80 px.
                        barHeight = (float) stackSum * 100.0F / (float) totalVal / (float) (valAxis.getMax() - valAxis.getMin()) * plot.getPlotArea().getHeight();
                    }
                }
                if (valAxis.isReversed()) {
                    barHeight = -barHeight;
                }
                // The end pair for this layer sits barHeight above the zero row; buildBarEnds
                // receives that row as its y.
                Point[] ends = buildBarEnds(plot, baseX, barWidth, cdAnchorY - barHeight, gc);
                ListUtil.add(seriesEnds, (Object) ends);
                if (dp != null && !dp.isEmpty()) {
                    Point labelPoint = new Point(0.0F, 0.0F);
                    // Label y is the midpoint between the previous layer's end and this layer's
                    // end at the same category, so it centres in the layer's own slice.
                    Point[] prev = (Point[]) prevEnds.get(i2);
                    if (plot.getRotation() >= 90 && plot.getRotation() < 270) {
                        labelPoint.setX(ends[1].getX());
                        labelPoint.setY((prev[1].getY() + ends[1].getY()) / 2.0F);
                    } else {
                        labelPoint.setX(ends[0].getX());
                        labelPoint.setY((prev[0].getY() + ends[0].getY()) / 2.0F);
                    }
                    Object[] labelInfo = new Object[3];
                    labelInfo[0] = Integer.valueOf(uniqueId);
                    labelInfo[1] = Integer.valueOf(dsIdx);
                    labelInfo[2] = labelPoint;
                    ListUtil.add(labels, (Object) labelInfo);
                }
            }
            ListUtil.add(pathGroups, (Object) seriesEnds);
            prevEnds = seriesEnds;
        }
        // All layers are painted together after the loop, then all labels.
        drawAreaSeries(gc, plot, dps, pathGroups);
        PathBuilder.drawLabels(gc, plot, labels);
    }

    /**
     * Date-axis form of drawBars: categories come from the collection's list and sit at segLen
     * times their IndexMath distance from the axis minimum. Stacking, percent mode and label
     * placement follow drawBars, except that the category total here counts only non-empty points.
     */
    private static void drawBarsOnDateAxis(GraphicsContext gc, PlotContext plot, float baseY, double baseAngle,
                                           boolean dsBar) throws Exception {
        SeriesCollection collection = plot.getSeriesCollection();
        collection.update();
        Axis valAxis = plot.getValueAxis();
        Axis catAxis = plot.getCategoryAxis();
        float barGroupPer = plot.getGapWidth() / 100.0f;
        float barSerOv = plot.getOverlap() / 100.0f;
        float serOvSep = plot.getGapDepth() / 100.0f;
        float baseOffset = 0.0f;
        float cdAnchorY;
        if (!valAxis.isReversed()) {
            cdAnchorY = plot.getPlotArea().getBottom() - plot.getPlotArea().getHeight()
                    + (float) valAxis.getMax() / (float) (valAxis.getMax() - valAxis.getMin()) * plot.getPlotArea().getHeight();
        } else {
            cdAnchorY = plot.getPlotArea().getBottom()
                    - (float) valAxis.getMax() / (float) (valAxis.getMax() - valAxis.getMin()) * plot.getPlotArea().getHeight();
        }
        ArrayList<Object[]> labels = new ArrayList<Object[]>();
        int fullRange = catAxis.getBaseUnit();
        int axisMin = (int) catAxis.getMin();
        int axisMax = (int) catAxis.getMax();
        int firstIndex = 0;
        boolean centered = catAxis.isBetweenCategories() || plot.isCategoryCentered();
        int segCount;
        if (centered) {
            segCount = IndexMath.distance(fullRange, axisMax, axisMin, plot.getDateMode()) + 1;
        } else {
            segCount = IndexMath.distance(fullRange, axisMax, axisMin, plot.getDateMode());
            if (segCount == 0) {
                segCount = 1;
            }
        }
        float segLen = plot.getPlotArea().getWidth() / segCount;
        float barWidth = segLen * barGroupPer / (1.0f + barSerOv);
        ArrayList catNodes = CategoryUtil.toList(plot.getSeriesCollection().getCategories(), plot.getDateMode());
        int n = catNodes.size();
        ArrayList pathGroups = new ArrayList();
        ArrayList endRCs = new ArrayList();
        // Baseline layer, positioned by category value.
        for (int i = 0; i < n; i++) {
            float catOffset = segLen * IndexMath.distance(fullRange,
                    IndexMath.normalize(fullRange, IntConverter.toInt(ObjectConverter.toValue(catNodes.get(i))), plot.getDateMode()),
                    (int) catAxis.getMin(), plot.getDateMode());
            float baseX = plot.getPlotArea().getLeft() + catOffset;
            if (centered) {
                baseX += segLen / 2.0F;
            }
            ListUtil.add(endRCs, (Object) buildBarEnds(plot, baseX, barWidth, baseY, gc));
        }
        ListUtil.add(pathGroups, (Object) endRCs);
        List allSeries = collection.getAllSeries();
        DataPoint[] dps = new DataPoint[allSeries.size()];
        ArrayList prevEnds = null;
        for (int s = 0; s < allSeries.size(); s++) {
            Series drawSeries = (Series) allSeries.get(s);
            int uniqueId = drawSeries.getIndex();
            int seriesIdx = s;
            DataSet dataset = drawSeries.getDataSet();
            ArrayList seriesEnds = new ArrayList();
            if (s == 0) {
                prevEnds = endRCs;
            }
            for (int i = 0; i < n; i++) {
                int i2 = i;
                float catOffset = segLen * IndexMath.distance(fullRange,
                        IndexMath.normalize(fullRange, IntConverter.toInt(ObjectConverter.toValue(catNodes.get(i2))), plot.getDateMode()),
                        (int) catAxis.getMin(), plot.getDateMode());
                float baseX = plot.getPlotArea().getLeft() + catOffset;
                if (centered) {
                    baseX += segLen / 2.0F;
                }
                int dsIdx = i2;
                if (catAxis.isReversed()) {
                    dsIdx = n - 1 - i2;
                }
                DataPoint dp = dataset.getPoint(dsIdx);
                double ownValue = 0.0D;
                double stackSum = 0.0D;
                double totalVal = 0.0D;
                if (dp != null && !dp.isEmpty()) {
                    dps[s] = dp;
                    // This point's absolute value starts the running sum; earlier series add their
                    // absolute values too.
                    ownValue = Math.abs(dp.getValue());
                    stackSum = ownValue;
                    for (int st = 0; st < seriesIdx; st++) {
                        DataPoint dp2 = ((Series) allSeries.get(st)).getDataSet().getPoint(dsIdx);
                        if (dp2 != null) {
                            stackSum += Math.abs(dp2.getValue());
                        }
                    }
                }
                for (int st = 0; st < allSeries.size(); st++) {
                    DataPoint dp2 = ((Series) allSeries.get(st)).getDataSet().getPoint(dsIdx);
                    // Empty points are left out of the total here.
                    if (dp2 != null && !dp2.isEmpty()) {
                        totalVal += Math.abs(dp2.getValue());
                    }
                }
                float ownHeight = (float) (baseAngle - ownValue) / (float) (valAxis.getMax() - valAxis.getMin()) * plot.getPlotArea().getHeight();
                float barHeight;
                if (!dsBar) {
                    barHeight = (float) stackSum / (float) (valAxis.getMax() - valAxis.getMin()) * plot.getPlotArea().getHeight();
                } else {
                    if (totalVal == 0.0D) {
                        barHeight = 0.0F;
                    } else {
                        // Same percent scaling as drawBars: 40 of a 100 total gives 40 percent of
                        // the axis.
                        barHeight = (float) stackSum * 100.0F / (float) totalVal / (float) (valAxis.getMax() - valAxis.getMin()) * plot.getPlotArea().getHeight();
                    }
                }
                if (valAxis.isReversed()) {
                    barHeight = -barHeight;
                }
                // Same end-pair placement as drawBars.
                Point[] ends = buildBarEnds(plot, baseX, barWidth, cdAnchorY - barHeight, gc);
                ListUtil.add(seriesEnds, (Object) ends);
                if (dp != null && !dp.isEmpty()) {
                    Point labelPoint = new Point(0.0F, 0.0F);
                    Point[] prev = (Point[]) prevEnds.get(i2);
                    if (plot.getRotation() >= 90 && plot.getRotation() < 270) {
                        labelPoint.setX(ends[1].getX());
                        labelPoint.setY((prev[1].getY() + ends[1].getY()) / 2.0F);
                    } else {
                        labelPoint.setX(ends[0].getX());
                        labelPoint.setY((prev[0].getY() + ends[0].getY()) / 2.0F);
                    }
                    Object[] labelInfo = new Object[3];
                    labelInfo[0] = Integer.valueOf(uniqueId);
                    labelInfo[1] = Integer.valueOf(dsIdx);
                    labelInfo[2] = labelPoint;
                    ListUtil.add(labels, (Object) labelInfo);
                }
            }
            // prevEnds is advanced before the layer is stored; pathGroups ends up as baseline,
            // series 0, series 1 and so on.
            prevEnds = seriesEnds;
            ListUtil.add(pathGroups, (Object) seriesEnds);
        }
        drawAreaSeries(gc, plot, dps, pathGroups);
        PathBuilder.drawLabels(gc, plot, labels);
    }

    /**
     * Paints one series band from alternating base and top edges, two list entries per category.
     * Corners 0 and 1 of each base edge go to bc and bd, and those of each top edge to ec and ed.
     * For each neighbouring category pair it paints one face pair, split in two where the base and
     * top lines cross, then the long faces via drawBarQuadPair. Fewer than two categories or no
     * referenceDP draws nothing.
     */
    private static void drawBarSegments(GraphicsContext gc, PlotContext plot,
                                        DataPoint referenceDP, List endRCs) {
        if (endRCs.size() < 4 || referenceDP == null) {
            return;
        }
        // half is the category count, since each category added exactly two entries.
        int half = endRCs.size() / 2;
        Point[] bc = new Point[half];
        Point[] bd = new Point[half];
        Point[] ec = new Point[half];
        Point[] ed = new Point[half];
        ArrayFill.fill(bc);
        ArrayFill.fill(bd);
        ArrayFill.fill(ec);
        ArrayFill.fill(ed);
        for (int i = 0; i < endRCs.size(); i += 2) {
            Point[] ps1 = (Point[]) endRCs.get(i);
            Point[] ps2 = (Point[]) endRCs.get(i + 1);
            bc[i / 2] = ps1[0];
            bd[i / 2] = ps1[1];
            ec[i / 2] = ps2[0];
            ed[i / 2] = ps2[1];
        }
        for (int i = 1; i < half; i++) {
            Point[] fgArray = new Point[8];
            ArrayFill.fill(fgArray);
            Point fc = null, fd = null;
            Point[] h0 = new Point[1];
            h0[0] = fc;
            // A crossing of the base and top lines along corner 0 means the value passes the base
            // between the two categories.
            boolean lc = intersectSegments(bc[i - 1], bc[i], ec[i - 1], ec[i], h0);
            fc = h0[0];
            if (lc) {
                Point[] h1 = new Point[1];
                h1[0] = fd;
                // The split also needs the corner-1 lines to cross; when corner 0 crosses but
                // corner 1 does not, this category pair paints nothing.
                boolean ld = intersectSegments(bd[i - 1], bd[i], ed[i - 1], ed[i], h1);
                fd = h1[0];
                if (ld) {
                    // First half, from category i-1 to the crossing points: slots 0..3 trace the
                    // base strip and 4..7 the top strip.
                    fgArray[0] = bc[i - 1];
                    fgArray[1] = fc;
                    fgArray[2] = fd;
                    fgArray[3] = bd[i - 1];
                    fgArray[4] = ec[i - 1];
                    fgArray[5] = fc;
                    fgArray[6] = fd;
                    fgArray[7] = ed[i - 1];
                    drawBarQuad(gc, plot, referenceDP, fgArray);
                    // Second half, from the crossing points to category i.
                    fgArray[0] = fc;
                    fgArray[1] = bc[i];
                    fgArray[2] = bd[i];
                    fgArray[3] = fd;
                    fgArray[4] = fc;
                    fgArray[5] = ec[i];
                    fgArray[6] = ed[i];
                    fgArray[7] = fd;
                    drawBarQuad(gc, plot, referenceDP, fgArray);
                }
            } else {
                // No crossing: one quad pair spans the whole gap between i-1 and i.
                fgArray[0] = bc[i - 1];
                fgArray[1] = bc[i];
                fgArray[2] = bd[i];
                fgArray[3] = bd[i - 1];
                fgArray[4] = ec[i - 1];
                fgArray[5] = ec[i];
                fgArray[6] = ed[i];
                fgArray[7] = ed[i - 1];
                drawBarQuad(gc, plot, referenceDP, fgArray);
            }
        }
        // The long faces are painted last, over the strips.
        drawBarQuadPair(gc, plot, referenceDP, bc, bd, ec, ed);
    }

    // Intersection of the lines b1-b2 and b3-b4; true only when it lies strictly inside both x ranges.
    private static boolean intersectSegments(Point b1, Point b2, Point b3, Point b4, Point[] out) {
        // out[0] is always replaced with a fresh point, so callers get a point even when the
        // result is false.
        out[0] = new Point(0.0F, 0.0F);
        // A vertical segment has no slope in this form and is reported as no crossing.
        if (b1.getX() == b2.getX() || b3.getX() == b4.getX()) {
            return false;
        }
        // Each line is put in slope-intercept form, y = slope * x + intercept.
        float slope1 = (b1.getY() - b2.getY()) / (b1.getX() - b2.getX());
        float inter1 = b1.getY() - slope1 * b1.getX();
        float slope2 = (b3.getY() - b4.getY()) / (b3.getX() - b4.getX());
        float inter2 = b3.getY() - slope2 * b3.getX();
        // Parallel lines never meet.
        if (slope1 == slope2) {
            return false;
        }
        // Example: (0,0)-(10,10) and (0,10)-(10,0) have slopes 1 and -1 and intercepts 0 and 10,
        // so x = 10 / 2 = 5 and y = 5.
        out[0].setX((inter2 - inter1) / (slope1 - slope2));
        out[0].setY(slope1 * out[0].getX() + inter1);
        // Both segments must run in the same x direction and hold the crossing x strictly between
        // their ends. A crossing at an end point, or segments running in opposite directions,
        // returns false.
        if (b1.getX() < out[0].getX() && b2.getX() > out[0].getX() && b3.getX() < out[0].getX() &&
                b4.getX() > out[0].getX() ||
                b1.getX() > out[0].getX() && b2.getX() < out[0].getX() && b3.getX() > out[0].getX() &&
                        b4.getX() < out[0].getX()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Paints the two four-point strips in barParts, slots 0..3 and 4..7, with the 0.6666667 shade.
     * It then paints the face joining slots 1, 2, 6 and 5 with the 0.5 shade, all in referenceDP's
     * fill and outline. Paint order depends on which strip has the larger summed y and on the sign
     * of the elevation.
     */
    private static void drawBarQuad(GraphicsContext gc, PlotContext plot, DataPoint referenceDP, Point[] barParts) {
        Fill df = referenceDP.getFill();
        Brush ob = BrushFactory.toBrush(referenceDP.getOutline());
        boolean posFlag;
        // posFlag is true when the first strip's four y values sum higher than the second's.
        if (barParts[0].getY() + barParts[1].getY() + barParts[2].getY() + barParts[3].getY() >
                barParts[4].getY() + barParts[5].getY() + barParts[6].getY() + barParts[7].getY()) {
            posFlag = true;
        } else {
            posFlag = false;
        }
        // Positive elevation paints the first strip first when posFlag holds; zero or negative
        // elevation inverts that, so the strip painted last covers the other.
        if (plot.getElevation() > 0) {
            if (posFlag) {
                LinePath path1 = new LinePath();
                Point[] ps1 = new Point[]{barParts[0], barParts[1], barParts[2], barParts[3]};
                path1.setPoints(ps1);
                gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1),
                        0.6666667F), path1);
                gc.drawPath(ob, path1);
                LinePath path2 = new LinePath();
                Point[] ps2 = new Point[]{barParts[4], barParts[5], barParts[6], barParts[7]};
                path2.setPoints(ps2);
                gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path2),
                        0.6666667F), path2);
                gc.drawPath(ob, path2);
            } else {
                LinePath path1 = new LinePath();
                Point[] ps1 = new Point[]{barParts[4], barParts[5], barParts[6], barParts[7]};
                path1.setPoints(ps1);
                gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1),
                        0.6666667F), path1);
                gc.drawPath(ob, path1);
                LinePath path2 = new LinePath();
                Point[] ps2 = new Point[]{barParts[0], barParts[1], barParts[2], barParts[3]};
                path2.setPoints(ps2);
                gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path2),
                        0.6666667F), path2);
                gc.drawPath(ob, path2);
            }
        } else {
            if (!posFlag) {
                LinePath path1 = new LinePath();
                Point[] ps1 = new Point[]{barParts[0], barParts[1], barParts[2], barParts[3]};
                path1.setPoints(ps1);
                gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1),
                        0.6666667F), path1);
                gc.drawPath(ob, path1);
                LinePath path2 = new LinePath();
                Point[] ps2 = new Point[]{barParts[4], barParts[5], barParts[6], barParts[7]};
                path2.setPoints(ps2);
                gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path2),
                        0.6666667F), path2);
                gc.drawPath(ob, path2);
            } else {
                LinePath path1 = new LinePath();
                Point[] ps1 = new Point[]{barParts[4], barParts[5], barParts[6], barParts[7]};
                path1.setPoints(ps1);
                gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1),
                        0.6666667F), path1);
                gc.drawPath(ob, path1);
                LinePath path2 = new LinePath();
                Point[] ps2 = new Point[]{barParts[0], barParts[1], barParts[2], barParts[3]};
                path2.setPoints(ps2);
                gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path2),
                        0.6666667F), path2);
                gc.drawPath(ob, path2);
            }
        }
        // Every branch paints the same face from slots 1, 2, 6 and 5; only a rotation above 360
        // reaches none of them.
        if (plot.getRotation() > 90 && plot.getRotation() != 360) {
            if (plot.getRotation() > 90 && plot.getRotation() <= 180) {
                LinePath path1 = new LinePath();
                Point[] ps1 = new Point[]{barParts[1], barParts[2], barParts[6], barParts[5]};
                path1.setPoints(ps1);
                gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1),
                        0.5F), path1);
                gc.drawPath(ob, path1);
            } else if (plot.getRotation() > 180 && plot.getRotation() <= 270) {
                LinePath path1 = new LinePath();
                Point[] ps1 = new Point[]{barParts[1], barParts[2], barParts[6], barParts[5]};
                path1.setPoints(ps1);
                gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1),
                        0.5F), path1);
                gc.drawPath(ob, path1);
            } else if (plot.getRotation() > 270 && plot.getRotation() < 360) {
                LinePath path1 = new LinePath();
                Point[] ps1 = new Point[]{barParts[1], barParts[2], barParts[6], barParts[5]};
                path1.setPoints(ps1);
                gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1),
                        0.5F), path1);
                gc.drawPath(ob, path1);
            }
        } else {
            LinePath path1 = new LinePath();
            Point[] ps1 = new Point[]{barParts[1], barParts[2], barParts[6], barParts[5]};
            path1.setPoints(ps1);
            gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1),
                    0.5F), path1);
            gc.drawPath(ob, path1);
        }
    }

    /**
     * Paints the long face of a band as one closed outline, the first array forward and the second
     * in reverse, with the unshaded fill. Rotation in (90,270] uses cAry1 and cAry2; up to 90, or
     * in (270,360], it uses bAry1 and bAry2; above 360 nothing is drawn. Example for three
     * categories: cAry1[0], [1], [2], then cAry2[2], [1], [0].
     */
    private static void drawBarQuadPair(GraphicsContext gc, PlotContext plot, DataPoint referenceDP,
                                        Point[] bAry1, Point[] cAry1, Point[] bAry2, Point[] cAry2) {
        Fill df = referenceDP.getFill();
        Brush ob = BrushFactory.toBrush(referenceDP.getOutline());
        if (plot.getRotation() > 90 && plot.getRotation() != 360 && (plot.getRotation() <= 270 || plot.getRotation() >= 360)) {
            if (plot.getRotation() > 90 && plot.getRotation() <= 180 || plot.getRotation() > 180 && plot.getRotation() <= 270) {
                Point[] mergedPoints = new Point[cAry1.length * 2];
                ArrayFill.fill(mergedPoints);
                for (int i = 0; i < cAry1.length; i++) {
                    mergedPoints[i] = cAry1[i];
                    mergedPoints[mergedPoints.length - 1 - i] = cAry2[i];
                }
                LinePath path1 = new LinePath();
                path1.setPoints(mergedPoints);
                gc.fillPath(ShadeFactory.createPaint(df,
                        PathFactory.getBounds(path1)), path1);
                gc.drawPath(ob, path1);
            }
        } else {
            Point[] mergedPoints = new Point[bAry1.length * 2];
            ArrayFill.fill(mergedPoints);
            for (int i = 0; i < bAry1.length; i++) {
                mergedPoints[i] = bAry1[i];
                mergedPoints[mergedPoints.length - 1 - i] = bAry2[i];
            }
            LinePath path1 = new LinePath();
            path1.setPoints(mergedPoints);
            gc.fillPath(ShadeFactory.createPaint(df,
                    PathFactory.getBounds(path1)), path1);
            gc.drawPath(ob, path1);
        }
    }

    /**
     * Returns two corner points for a category at baseX. h is twice the horizontal distance from
     * the plot area's centre x; corners 0 and 3 are used at or left of the centre, and 1 and 2 to
     * its right. Example: centre 200 and baseX 150 give h 100 with corners 0 and 3.
     */
    private static Point[] buildBarEnds(PlotContext plot, float baseX, float barWidth, float baseY, GraphicsContext gc) {
        Point[] out = new Point[2];
        ArrayFill.fill(out);
        float yend = plot.getPlotArea().getCenterX();
        if (baseX <= yend) {
            float h = 2.0F * (yend - baseX);
            out[0] = PathBuilder.corner(plot, baseY, h, barWidth, 0);
            out[1] = PathBuilder.corner(plot, baseY, h, barWidth, 3);
        } else {
            float h = 2.0F * (baseX - yend);
            out[0] = PathBuilder.corner(plot, baseY, h, barWidth, 1);
            out[1] = PathBuilder.corner(plot, baseY, h, barWidth, 2);
        }
        return out;
    }

    /**
     * Paints stacked layers from endRCs, whose entry 0 is the baseline and entry k the end pairs
     * of series k-1, one Point[2] per category. Three passes run in order: the top of the last
     * layer between neighbouring categories, an end face for every layer at one end, then a front
     * face for every layer across all categories. Layers whose dps entry is null are skipped in
     * every pass.
     */
    private static void drawAreaSeries(GraphicsContext gc, PlotContext plot, DataPoint[] dps, List endRCs) {
        if (endRCs.size() < 2) {
            return;
        }
        List firstEnds = (List) endRCs.get(0);
        if (endRCs.size() >= 2) {
            List secondEnds = (List) endRCs.get(1);
            List lastEnds = (List) endRCs.get(endRCs.size() - 1);
            Point[] intersectPoints = null;
            // Pass 1 runs only when elevation is zero or more; for negative elevation each branch
            // just moves on.
            for (int i = 1; i < firstEnds.size(); i++) {
                if (plot.getElevation() >= 0) {
                    int last = endRCs.size() - 1;
                    // The last layer belongs to the last series, so dps[last - 1] styles its top.
                    DataPoint dp = dps[last - 1];
                    if (dp == null) {
                        continue;
                    }
                    Fill df = dp.getFill();
                    Brush ob = BrushFactory.toBrush(dp.getOutline());
                    Point[][] h0 = new Point[1][];
                    h0[0] = intersectPoints;
                    // Crossing points of the last layer and the baseline between categories i-1
                    // and i are found on both corners; only the corner-0 result decides lc.
                    boolean lc = intersectStep(lastEnds, firstEnds, i, h0);
                    intersectPoints = h0[0];
                    if (!plot.getValueAxis().isReversed()) {
                        // On a normal axis the top strip is painted only when the last layer lies
                        // above the baseline, with smaller y on corner 0, at both categories.
                        if (isAboveBoth(lastEnds, firstEnds, i)) {
                            List listRC = (List) endRCs.get(last);
                            Point[] rightRC = new Point[4];
                            ArrayFill.fill(rightRC);
                            // Quad of the last layer's corners at i-1 and then at i, the second
                            // pair in reverse to close the outline around the strip.
                            Point[] high1 = (Point[]) listRC.get(i - 1);
                            rightRC[0] = high1[0];
                            rightRC[1] = high1[1];
                            Point[] high2 = (Point[]) listRC.get(i);
                            rightRC[2] = high2[1];
                            rightRC[3] = high2[0];
                            LinePath path1 = new LinePath();
                            path1.setPoints(rightRC);
                            gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1), 0.6666667F), path1);
                            gc.drawPath(ob, path1);
                        }
                    } else if (lc) {
                        List listRC = (List) endRCs.get(last);
                        Point[] rightRC = new Point[4];
                        ArrayFill.fill(rightRC);
                        Point[] high1 = (Point[]) listRC.get(i - 1);
                        // When the crossing is at or below the last layer's corner at i-1 (y not
                        // smaller), the piece starts from the baseline corners; otherwise it
                        // starts from the layer's corners.
                        if (intersectPoints[0].getY() >= high1[0].getY()) {
                            Point[] low1 = (Point[]) firstEnds.get(i - 1);
                            rightRC[0] = low1[0];
                            rightRC[1] = low1[1];
                            rightRC[2] = intersectPoints[1];
                            rightRC[3] = intersectPoints[0];
                            LinePath path1 = new LinePath();
                            path1.setPoints(rightRC);
                            gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1), 0.6666667F), path1);
                            gc.drawPath(ob, path1);
                        } else {
                            rightRC[0] = high1[0];
                            rightRC[1] = high1[1];
                            rightRC[2] = intersectPoints[1];
                            rightRC[3] = intersectPoints[0];
                            LinePath path1 = new LinePath();
                            path1.setPoints(rightRC);
                            gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1), 0.6666667F), path1);
                            gc.drawPath(ob, path1);
                        }
                        Point[] high2 = (Point[]) listRC.get(i);
                        // The same test picks the piece on the category-i side.
                        if (intersectPoints[0].getY() >= high2[0].getY()) {
                            Point[] low2 = (Point[]) firstEnds.get(i);
                            rightRC[0] = low2[0];
                            rightRC[1] = low2[1];
                            rightRC[2] = intersectPoints[1];
                            rightRC[3] = intersectPoints[0];
                            LinePath path1 = new LinePath();
                            path1.setPoints(rightRC);
                            gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1), 0.6666667F), path1);
                            gc.drawPath(ob, path1);
                        } else {
                            rightRC[0] = high2[0];
                            rightRC[1] = high2[1];
                            rightRC[2] = intersectPoints[1];
                            rightRC[3] = intersectPoints[0];
                            LinePath path1 = new LinePath();
                            path1.setPoints(rightRC);
                            gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1), 0.6666667F), path1);
                            gc.drawPath(ob, path1);
                        }
                    }
                } else if (!plot.getValueAxis().isReversed()) {
                    continue;
                }
            }
            // Pass 2, end faces: rotation up to 180 uses the last entry of each neighbouring layer
            // pair, otherwise the first. Each face joins corners 0 and 1 of the lower and upper
            // pair with the 0.5 shade.
            for (int i = 1; i < endRCs.size(); i++) {
                DataPoint dp = dps[i - 1];
                if (dp == null) {
                    continue;
                }
                Fill df = dp.getFill();
                Brush ob = BrushFactory.toBrush(dp.getOutline());
                List listRC = (List) endRCs.get(i - 1);
                List rightRC1 = (List) endRCs.get(i);
                Point[] leftRC;
                Point[] rightRC;
                if (plot.getRotation() <= 180) {
                    leftRC = (Point[]) listRC.get(listRC.size() - 1);
                    rightRC = (Point[]) rightRC1.get(rightRC1.size() - 1);
                } else {
                    leftRC = (Point[]) listRC.get(0);
                    rightRC = (Point[]) rightRC1.get(0);
                }
                LinePath path1 = new LinePath();
                path1.setPoints(new Point[]{leftRC[0], leftRC[1], rightRC[1], rightRC[0]});
                gc.fillPath(ShadeFactory.createShadedPaint(df, PathFactory.getBounds(path1),
                        0.5F), path1);
                gc.drawPath(ob, path1);
            }
            // Pass 3, front faces: the lower layer's corners run forward and the upper layer's in
            // reverse, with the unshaded fill.
            for (int i = 1; i < endRCs.size(); i++) {
                DataPoint dp = dps[i - 1];
                if (dp == null) {
                    continue;
                }
                Fill df = dp.getFill();
                Brush ob = BrushFactory.toBrush(dp.getOutline());
                List listRC = (List) endRCs.get(i - 1);
                List listRC2 = (List) endRCs.get(i);
                // count assumes both layers hold the same number of end pairs; each layer built by
                // the bar routines has one per category.
                int count = listRC2.size() * 2;
                Point[] fgPoints = new Point[count];
                ArrayFill.fill(fgPoints);
                for (int k = 0; k < listRC.size(); k++) {
                    Point[] leftRC = (Point[]) listRC.get(k);
                    Point[] rightRC = (Point[]) listRC2.get(k);
                    // Corner 1 is used for rotation in (90,270] or above 360 and corner 0
                    // otherwise, the same split as drawBarQuadPair.
                    if (plot.getRotation() > 90 && plot.getRotation() != 360 && (plot.getRotation() <= 270 || plot.getRotation() >= 360)) {
                        fgPoints[k] = leftRC[1];
                        fgPoints[count - k - 1] = rightRC[1];
                    } else {
                        fgPoints[k] = leftRC[0];
                        fgPoints[count - k - 1] = rightRC[0];
                    }
                }
                LinePath path1 = new LinePath();
                path1.setPoints(fgPoints);
                gc.fillPath(ShadeFactory.createPaint(df, PathFactory.getBounds(path1)),
                        path1);
                gc.drawPath(ob, path1);
            }
        }
    }

    /**
     * True when the first list's corner-0 point has the smaller y at both i-1 and i. Example: y 40
     * and 50 against 100 and 100 is true; 40 and 120 against 100 and 100 is false.
     */
    private static boolean isAboveBoth(List rightRC1A, List rightRC2A, int i) {
        Point p1 = ((Point[]) rightRC1A.get(i - 1))[0];
        Point p2 = ((Point[]) rightRC1A.get(i))[0];
        Point p3 = ((Point[]) rightRC2A.get(i - 1))[0];
        Point p4 = ((Point[]) rightRC2A.get(i))[0];
        if (p1.getY() < p3.getY() && p2.getY() < p4.getY()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds where the corner-0 lines of the two lists cross between positions i-1 and i, and also
     * the corner-1 lines, and stores both points in out[0] as a two-point array. Only the corner-0
     * test is returned. A point is stored for each corner even without a crossing, because
     * intersectSegments always writes one.
     */
    private static boolean intersectStep(List rightRC1A, List rightRC2A, int i, Point[][] out) {
        Point p1 = ((Point[]) rightRC1A.get(i - 1))[0];
        Point p2_1 = ((Point[]) rightRC1A.get(i))[0];
        Point p3 = ((Point[]) rightRC2A.get(i - 1))[0];
        Point p4 = ((Point[]) rightRC2A.get(i))[0];
        Point p = null;
        Point p2 = null;
        Point[] h0 = new Point[1];
        h0[0] = p;
        boolean lc = intersectSegments(p1, p2_1, p3, p4, h0);
        p = h0[0];
        Point p1_2 = ((Point[]) rightRC1A.get(i - 1))[1];
        Point p2_2 = ((Point[]) rightRC1A.get(i))[1];
        Point p3_2 = ((Point[]) rightRC2A.get(i - 1))[1];
        Point p4_2 = ((Point[]) rightRC2A.get(i))[1];
        Point[] h1 = new Point[1];
        h1[0] = p2;
        // Only the crossing point on corner 1 is kept; the returned flag comes from corner 0.
        intersectSegments(p1_2, p2_2, p3_2, p4_2, h1);
        p2 = h1[0];
        out[0] = new Point[2];
        ArrayFill.fill(out[0]);
        out[0][0] = p;
        out[0][1] = p2;
        return lc;
    }
}
