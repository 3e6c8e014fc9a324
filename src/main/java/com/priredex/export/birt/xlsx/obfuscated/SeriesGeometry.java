/*
 * Computes pixel positions for area-style chart series and fills the shapes between them, either
 * as flat polygons with label records or as 3D-shaded faces. The three layout entry points pick
 * the primary or alternate axis pair and build one point list per drawn series. drawLinePoints or
 * drawStackedBars then turns those lists into closed paths on the series area and outline. The two
 * paint entry points build pairs of edge points per category through Segments and makeEdgePoints,
 * then hand them to fillRegions or fillSeriesBands, which use lineIntersection, fillQuad and
 * fillStrip. Each entry point hands off to a sibling method when the base axis type is 2; that
 * sibling places categories with TickMath over their parsed values instead of at even steps. No
 * state is kept between calls, and each path calls prepare on the plot model before it reads
 * series data.
 */
package com.priredex.export.birt.xlsx.obfuscated;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Geometry of line, stacked line and 3D area series: computes the points of
 * each series and fills the regions between them.
 */
final class SeriesGeometry {

	public SeriesGeometry() {
	}

	/**
	 * Lays out one plain area series and returns the label records that drawLinePoints adds: each
	 * record is Object[4] holding the series index, point index, label anchor and base axis.
	 * offset is the pixel y the area closes down to, and origin is the value that sits on that
	 * line.
	 */
	static ArrayList layoutSeriesPoints(GraphicsContext impl, ChartRenderContext cm, Series orig, Bounds innerBounds, float offset, double origin, int count) throws Exception {

		ArrayList result = new ArrayList();
		// Two points are the least that span an area, so nothing is drawn below that.
		if (count < 2) {
			return result;
		}

		Axis baseAxis, valueAxis;
		// Axis index 1 selects the primary X/Y pair; any other value selects the alternate pair.
		if (orig.getAxisIndex() == 1) {
			baseAxis = cm.getAxisX();
			valueAxis = cm.getAxisY();
		} else {
			baseAxis = cm.getAxisXAlt();
			valueAxis = cm.getAxisYAlt();
		}

		// scaled base axis: positions come from the category values
		if (baseAxis.getType() == 2) {
			// The category-value path takes no count and walks the collected categories instead,
			// so count only serves the even-step layout below.
			return layoutSeriesPointsFloat(impl, cm, orig, innerBounds, offset, (float) origin);
		}

		// Must run before the data set is read below.
		cm.getPlotModel().prepare();

		double max, min, base;
		// On a log axis the bounds and the origin all move into log space, so the shift below
		// measures log distance from the origin.
		if (valueAxis.isLog()) {
			max = valueAxis.logOf(valueAxis.getMax());
			min = valueAxis.logOf(valueAxis.getMin());
			base = valueAxis.logOf(origin);
		} else {
			max = valueAxis.getMax();
			min = valueAxis.getMin();
			base = origin;
		}

		boolean hasOutline = orig.hasOutline();
		Stroke stroke = orig.getStroke();
		int interval = 0;
		int sections;
		// Points on a plain value axis sit on division lines, so n points make n-1 gaps (5 points,
		// 4 sections); on a category or stacked chart each point gets its own division.
		if (!(baseAxis.isCategory()) && !(cm.isStacked())) {
			sections = count - 1;
			sections = sections != 0 ? sections : 1;
		} else {
			sections = count;
		}
		// Example: a 400-pixel plot with 5 points on a value axis gives 100 pixels per step.
		double step = innerBounds.getWidth() / (double) sections;
		List lines = new ArrayList();
		int seriesIndex = orig.getIndex();

		ArrayList points = new ArrayList();

		DataSet dataSet = orig.getDataSet();
		for (int i = 0; i < count; i++) {

			DataPoint dp = dataSet.getPoint(i);

			// A one-pixel nudge is added to every x; on a category or stacked chart half a step
			// then centres the point in its division, e.g. step 100, i 2 gives 201 + 50 = 251
			// before the left edge is added.
			double x = (float) step * i + 1.0F;
			if (baseAxis.isCategory() || cm.isStacked()) {
				x += (float) (step / 2);
			}

			// An inverted base axis mirrors x inside the plot, so the first category lands at the
			// right edge.
			if (baseAxis.isInverted()) // reverse axis
			{
				x = innerBounds.getX() + innerBounds.getWidth() - x;
			} else {
				x = innerBounds.getX() + x;
			}

			// A missing value still gets a point, on the closing line, so the polygon keeps one
			// vertex per category.
			if (dp != null) {

				double value = dp.getValue();
				// Shift is the value's distance from the origin as a share of the axis range times
				// the plot height; e.g. range 0–100, height 200, value 50, origin 0 gives 100
				// pixels, subtracted from offset because screen y grows downward.
				double shift = ((valueAxis.isLog() ? valueAxis.logOf(value) : value) - base) / (max - min) * innerBounds.getHeight();
				double y;
				if (!(valueAxis.isInverted())) {
					y = offset - shift;
				} else {
					y = offset + shift;
				}

				Point dataPoint = new Point((float) x, (float) y);

				// Points go in category order; drawLinePoints relies on that to build the polygon.
				ListAdder.add(points, dataPoint);

				ValueLabel label = orig.getValueLabel();

				double upper = 0, lower = 0;
				float upperSize = 0, lowerSize = 0;
				if (label != null) {

					// Type 0 reads per-point upper and lower limits from two lists, type 1 uses
					// one fixed amount both ways, type 2 a percentage of the value's magnitude;
					// any other type leaves both at zero.
					switch (label.getType()) {

					case 0: {
						// per-point limits; an entry that fails to parse keeps the previous value
						double limit = 0;
						try {
							// A list shorter than i+1 gives zero for this point.
							limit = label.getPositive().size() > i
									? NumberUtil.toDouble(label.getPositive().get(i))
									: 0;
						} catch (Exception ex) {
						}
						upper = limit;
						// If the lower entry fails to parse, lower takes the upper limit just
						// read, since limit still holds it.
						try {
							limit = label.getNegative().size() > i
									? NumberUtil.toDouble(label.getNegative().get(i))
									: 0;
						} catch (Exception ex) {
						}
						lower = limit;
						break;
					}

					case 1:
						upper = label.getValue();
						lower = upper;
						break;

					case 2:
						// Example: label value 10 and a point value of -40 give 4 in each
						// direction.
						upper = label.getValue() * Math.abs(value) / 100;
						lower = upper;
						break;

					default:
						break;
					}

					// The limits are scaled with the same range-to-height ratio as the shift, e.g.
					// a limit of 5 on range 100 and height 200 gives 10 pixels.
					upperSize = (float) upper / (float) (max - min) * innerBounds.getHeight();

					lowerSize = (float) lower / (float) (max - min) * innerBounds.getHeight();

					// The label is placed against the final point with the pixel extents above and
					// below it.
					label.place(dataPoint, upperSize, lowerSize);
				}

			} else {

				// Null data sits on the closing line at offset, not at the origin value.
				ListAdder.add(points, new Point((float) x, offset));

			}
		}

		// The series becomes a single line; drawLinePoints walks the list of lines.
		ListAdder.add(lines, (Object) points);

		// Label records are added to result as the polygon is built.
		drawLinePoints(impl, orig, lines, offset, hasOutline, stroke, result, baseAxis, innerBounds);

		return result;
	}

	/**
	 * Category-value variant of layoutSeriesPoints: x comes from each category's parsed integer
	 * value through TickMath, so points can be unevenly spaced and arrive out of x order.
	 */
	private static ArrayList layoutSeriesPointsFloat(GraphicsContext impl, ChartRenderContext cm, Series orig, Bounds innerBounds, float offset, float origin) throws Exception {

		ArrayList result = new ArrayList();

		int axisIndex = orig.getAxisIndex();
		cm.getPlotModel().prepare();
		Axis baseAxis, valueAxis;
		ArrayList categories;
		// The X data feeds the primary axis pair and the Y data the alternate pair, both collected
		// in the context's mode.
		if (axisIndex == 1) {
			baseAxis = cm.getAxisX();
			valueAxis = cm.getAxisY();
			categories = CategoryValues.collect(cm.getPlotModel().getXData(), cm.getMode());
		} else {
			baseAxis = cm.getAxisXAlt();
			valueAxis = cm.getAxisYAlt();
			categories = CategoryValues.collect(cm.getPlotModel().getYData(), cm.getMode());
		}

		// This path does no log conversion; the shift is (value - origin) / (max - min) times the
		// height, worked in float.
		double min = valueAxis.getMin();
		double max = valueAxis.getMax();

		boolean hasOutline = orig.hasOutline();
		Stroke stroke = orig.getStroke();
		int categoryCount = categories.size();
		// Tick bounds are the base axis min and max truncated to int.
		int precision = baseAxis.getStepCount();
		int firstTick = (int) baseAxis.getMin();
		int lastTick = (int) baseAxis.getMax();
		int interval = 0;
		int sections;
		// As in the even-step layout, a centred chart gets one extra section so the last category
		// has a full division.
		if (!(baseAxis.isCategory()) && !(cm.isStacked())) {

			sections = TickMath.count(
					precision,
					lastTick, firstTick, cm.getMode());
			sections = sections != 0 ? sections : 1;

		} else {
			sections = TickMath.count(
					precision,
					lastTick, firstTick, cm.getMode()) + 1;

		}
		double step = innerBounds.getWidth() / (double) sections;
		float nextX = 0;
		ArrayList lines = new ArrayList();
		int seriesIndex = orig.getIndex();

		ArrayList points = new ArrayList();

		// The loop runs over the collected categories, and data point i is paired with category i.
		for (int i = 0; i < categoryCount; i++) {

			DataPoint dp = orig.getDataSet().getPoint(i);
			// The category text is parsed to an int, then turned into a tick with the axis step
			// count.
			int tick = TickMath.count(
					precision,
					IntParser.parse(BuilderText.toText(categories.get(i))),
					cm.getMode());
			// x is the step width times the tick count from the first tick to this category.
			float x = (float) (step * TickMath.count(
					precision,
					tick, firstTick, cm.getMode()));

			float followingX = (float) (step * TickMath.count(
					precision,
					TickMath.count(
							baseAxis.getStepCount(),
							baseAxis.getPrecision(),
							(int) baseAxis.getOffset(),
							tick, cm.getMode()),
					tick, cm.getMode()));

			// Centring and mirroring follow the same rules as in layoutSeriesPoints, but without
			// the one-pixel nudge.
			if (baseAxis.isCategory() || cm.isStacked()) {
				x += (float) (step / 2);
			}

			if (baseAxis.isInverted()) // reverse axis
			{
				x = innerBounds.getX() + innerBounds.getWidth() - x;
			} else {
				x = innerBounds.getX() + x;
			}

			if (dp != null) {

				float value = (float) dp.getValue();
				// Example: origin 0, value 25, range 0–50, height 200 gives a 100-pixel shift.
				float shift = (value - origin) / (float) (max - min) * innerBounds.getHeight();
				float y;
				if (!(valueAxis.isInverted())) {
					y = offset - shift;
				} else {
					y = offset + shift;
				}

				Point dataPoint = new Point(x, y);

				// keep the points ordered by x
				if (points.size() != 0) {
					int pos;
					// Inserts before the first stored point with a larger x, so equal x values
					// keep arrival order; e.g. stored x 10 and 30 with a new 20 puts it at index
					// 1.
					for (pos = 0; pos < points.size(); pos++) {

						if (points.get(pos) == null) {
							continue;
						}

						Point other = (Point) points.get(pos);
						if (dataPoint.getX() < other.getX()) {
							points.add(pos, dataPoint);
							break;
						}
					}

					// No larger x was found, so the point goes at the end; after an insert, pos
					// stays below the grown size.
					if (pos == points.size()) {
						ListAdder.add(points, dataPoint);
					}

				} else {
					ListAdder.add(points, dataPoint);
				}

				// Label limits follow the same type rules as in layoutSeriesPoints.
				ValueLabel label = orig.getValueLabel();

				double upper = 0, lower = 0;
				float upperSize = 0, lowerSize = 0;
				if (label != null) {

					switch (label.getType()) {

					case 0: {
						// per-point limits; an entry that fails to parse keeps the previous value
						double limit = 0;
						try {
							limit = label.getPositive().size() > i
									? NumberUtil.toDouble(label.getPositive().get(i))
									: 0;
						} catch (Exception ex) {
						}
						upper = limit;
						try {
							limit = label.getNegative().size() > i
									? NumberUtil.toDouble(label.getNegative().get(i))
									: 0;
						} catch (Exception ex) {
						}
						lower = limit;
						break;
					}

					case 1:
						upper = label.getValue();
						lower = upper;
						break;

					case 2:
						upper = label.getValue() * Math.abs(value) / 100;
						lower = upper;
						break;

					default:
						break;
					}

					// Label extents use the value axis range read directly, with no log
					// conversion.
					upperSize = (float) upper / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();

					lowerSize = (float) lower / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();

					label.place(dataPoint, upperSize, lowerSize);
				}

			} else {

				// Baseline points for null data are appended rather than sorted in, and later
				// points are compared against them like any other.
				ListAdder.add(points, new Point(x, offset));

			}
		}
		ListAdder.add(lines, (Object) points);

		drawLinePoints(impl, orig, lines, offset, hasOutline, stroke, result, baseAxis, innerBounds);

		return result;
	}

	/**
	 * Lays out one stacked area series together with the series directly below it, then returns
	 * the label records from drawStackedBars. baseline is where null values and the bottom of the
	 * lowest band go.
	 */
	static ArrayList layoutStackedPoints(GraphicsContext impl, ChartRenderContext cm, Series orig, Bounds innerBounds, float baseline, int count) throws Exception {
		ArrayList result = new ArrayList();

		// Fewer than two categories give no area, so the empty list returns before any drawing.
		if (count < 2) {
			return result;
		}
		int axisIndex = orig.getAxisIndex();
		Axis baseAxis, valueAxis;
		if (axisIndex == 1) {
			baseAxis = cm.getAxisX();
			valueAxis = cm.getAxisY();
		} else {
			baseAxis = cm.getAxisXAlt();
			valueAxis = cm.getAxisYAlt();
		}

		// layoutPercentPoints is the category-value variant of this method for the {1} stack.
		if (baseAxis.getType() == 2) {
			return layoutPercentPoints(impl, cm, orig, innerBounds, baseline, axisIndex);
		}

		// y of the value axis' zero line
		float offset;
		// The zero line sits max/(max - min) of the height below the top; e.g. range -50..150, top
		// 10, height 200 gives 160. When inverted it is measured up from the bottom.
		if (!(valueAxis.isInverted())) // reverse axis
		{
			offset = innerBounds.getY() + (float) valueAxis.getMax() / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();
		} else {
			offset = innerBounds.getBottom()
					- (float) valueAxis.getMax() / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();
		}

		final PlotModel pm = cm.getPlotModel();
		// Series data is prepared before the stack is read below.
		pm.prepare();
		valueAxis.getMin();
		valueAxis.getMax();

		boolean hasOutline = orig.hasOutline();
		Stroke stroke = orig.getStroke();
		int sections;
		// Even-step sectioning works as in layoutSeriesPoints.
		if (!(baseAxis.isCategory()) && !(cm.isStacked())) {
			sections = count - 1;
			sections = sections != 0 ? sections : 1;
		} else {
			sections = count;
		}

		// Step is the pixel width of one category division.
		double step = innerBounds.getWidth() / (double) sections;
		ArrayList lines = new ArrayList();

		// Stack positions from indexOf below index into this same filtered list, so subtotals add
		// exactly the series beneath.
		final List stack = pm.seriesList(axisIndex, new int[]{1});
		List drawn = new ArrayList();

		// the series directly below is drawn too, as the lower edge
		final int position = pm.indexOf(orig, axisIndex, new int[]{1});
		Series below = null;
		// A series at position 0 has nothing beneath it, so only orig is drawn and its band closes
		// on baseline.
		if (position > 0) {
			below = pm.seriesAt(position - 1, axisIndex, new int[]{1});
		}

		if (below != null) {
			ListAdder.add(drawn, below);
		}

		// drawn holds the lower series first and orig last; the lines list is built in the same
		// order, and drawStackedBars pairs them by index.
		ListAdder.add(drawn, orig);

		// Each drawn series is recomputed with its own subtotal so the lower line is the true top
		// of the band beneath.
		for (int i = 0; i < drawn.size(); i++) {

			Series current = (Series) drawn.get(i);
			// The position in the stack decides how many lower series are added into the subtotal.
			int index = pm.indexOf(current, axisIndex, new int[]{1});
			int seriesIndex = current.getIndex();
			ArrayList points = new ArrayList();
			// The data is read from the series found by id through the plot model.
			Series cur = pm.seriesById(seriesIndex);

			DataSet dataSet = cur.getDataSet();
			for (int i1 = 0; i1 < count; i1++) {

				DataPoint dp = dataSet.getPoint(i1);

				// x is worked exactly as in layoutSeriesPoints: one-pixel nudge, optional
				// half-step centring, then mirroring.
				double x = (float) step * i1 + 1.0F;

				if (baseAxis.isCategory() || cm.isStacked()) {
					x += (float) (step / 2);
				}

				if (baseAxis.isInverted()) // reverse axis
				{
					x = innerBounds.getX() + innerBounds.getWidth() - x;
				} else {
					x = innerBounds.getX() + x;
				}

				if (dp != null) {
					double value = dp.getValue();
					// Example: series below holding 10 and 20 with this value 5 give a subtotal of
					// 35.
					double subtotal = value;
					// add the values of the series stacked below
					for (int i3 = 0; i3 < index; i3++) {
						DataPoint dp2 = ((Series) stack.get(i3)).getDataSet().getPoint(i1);

						if (dp2 != null) {
							subtotal += dp2.getValue();
						}
					}

					// Height is the subtotal's magnitude as a share of the axis range times the
					// plot height; the sign picks the direction from the zero line.
					float height = (float) Math.abs(subtotal) / (float) (valueAxis.getMax() - valueAxis.getMin())
							* innerBounds.getHeight();
					float y;

					// A non-positive subtotal goes below the zero line on a normal axis and above
					// it when inverted; e.g. -20 on range 200 and height 200 lies 20 pixels below.
					if (!(valueAxis.isInverted())) // reverse axis
					{
						if (subtotal <= 0) {
							y = offset + height;
						} else {
							y = offset - height;
						}
					} else {
						if (subtotal <= 0) {
							y = offset - height;
						} else {
							y = offset + height;
						}
					}

					Point dataPoint = new Point((float) x, y);

					ListAdder.add(points, dataPoint);

					// Only orig gets its value label placed; the lower series is drawn just as an
					// edge.
					if (current.equals(orig)) {
						ValueLabel label = orig.getValueLabel();

						double upper = 0, lower = 0;
						float upperSize = 0, lowerSize = 0;
						if (label != null) {

							switch (label.getType()) {

							case 0: {
								// per-point limits; an entry that fails to parse keeps the previous value
								double limit = 0;
								try {
									limit = label.getPositive().size() > i1 ? NumberUtil.toDouble(label
											.getPositive().get(i1))
											: 0;
								} catch (Exception ex) {
								}
								upper = limit;
								try {
									limit = label.getNegative().size() > i1 ? NumberUtil
											.toDouble(label.getNegative().get(i1)) : 0;
								} catch (Exception ex) {
								}
								lower = limit;
								break;
							}

							case 1:
								upper = label.getValue();
								lower = upper;
								break;

							case 2:
								// The percentage is taken of this series' own value, not of the
								// stacked subtotal.
								upper = label.getValue() * Math.abs(value) / 100;
								lower = upper;
								break;

							default:
								break;
							}

							// Extents use the raw axis range, like the heights above.
							upperSize = (float) upper / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();

							lowerSize = (float) lower / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();

							label.place(dataPoint, upperSize, lowerSize);
						}
					}
				} else {

					// Null data is placed on baseline, which may differ from the zero line
					// computed above.
					ListAdder.add(points, new Point((float) x, baseline));

				}
			}
			ListAdder.add(lines, (Object) points);

		}

		// Only the last line in the list is filled; the earlier one serves as its lower edge.
		drawStackedBars(impl, drawn, lines, baseline, hasOutline, stroke, result, baseAxis);

		return result;
	}

	/**
	 * Category-value variant of layoutStackedPoints for the {1} stack: x comes from parsed
	 * category values and points are kept sorted by x.
	 */
	private static ArrayList layoutPercentPoints(GraphicsContext impl, ChartRenderContext cm, Series orig, Bounds innerBounds, float baseline, int axisIndex) throws Exception {
		ArrayList result = new ArrayList();

		// prepare stacked series samples to get the correct categories
		final PlotModel pm = cm.getPlotModel();
		pm.prepare();

		// Without any series in the {1} stack on this axis there is nothing to lay out; its
		// outline flag and stroke are used instead of those of orig.
		final Series first = cm.getPlotModel().seriesAt(axisIndex, 1);
		if (first == null) {
			return result;
		}

		Axis baseAxis, valueAxis;
		ArrayList categories;
		if (axisIndex == 1) {
			baseAxis = cm.getAxisX();
			valueAxis = cm.getAxisY();
			// Categories come from the X data for axis index 1 and from the Y data otherwise.
			categories = CategoryValues.collect(cm.getPlotModel().getXData(), cm.getMode());
		} else {
			baseAxis = cm.getAxisXAlt();
			valueAxis = cm.getAxisYAlt();
			categories = CategoryValues.collect(cm.getPlotModel().getYData(), cm.getMode());
		}

		// y of the value axis' zero line
		float offset;
		// The zero line is found the same way as in layoutStackedPoints.
		if (!(valueAxis.isInverted())) // reverse axis
		{
			offset = innerBounds.getY() + (float) valueAxis.getMax() / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();
		} else {
			offset = innerBounds.getBottom()
					- (float) valueAxis.getMax() / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();
		}

		valueAxis.getMin();
		valueAxis.getMax();

		boolean hasOutline = first.hasOutline();
		Stroke stroke = first.getStroke();
		int categoryCount = categories.size();
		int precision = baseAxis.getStepCount();
		int firstTick = (int) baseAxis.getMin();
		int lastTick = (int) baseAxis.getMax();
		int interval = 0;
		int sections;
		if (!(baseAxis.isCategory()) && !(cm.isStacked())) {
			// Sectioning follows TickMath over the truncated axis bounds, with one extra section
			// when centred.
			sections = TickMath.count(precision, lastTick, firstTick, cm.getMode());
			sections = sections != 0 ? sections : 1;
		} else {
			sections = TickMath.count(
					precision,
					lastTick, firstTick, cm.getMode()) + 1;

		}

		double step = innerBounds.getWidth() / (double) sections;

		ArrayList lines = new ArrayList();

		// Same filtered stack as layoutStackedPoints, so positions and subtotals agree between the
		// two paths.
		final List stack = pm.seriesList(axisIndex, new int[]{1});

		List drawn = new ArrayList();

		// the series directly below is drawn too, as the lower edge
		final int position = pm.indexOf(orig, axisIndex, new int[]{1});
		Series below = null;
		if (position > 0) {
			below = pm.seriesAt(position - 1, axisIndex, new int[]{1});
		}

		if (below != null) {
			ListAdder.add(drawn, below);
		}

		ListAdder.add(drawn, orig);

		// Draws the lower series first, then orig, one sorted point list each.
		for (int i = 0; i < drawn.size(); i++) {
			Series current = (Series) drawn.get(i);

			int index = pm.indexOf(current, axisIndex, new int[]{1});

			ArrayList points = new ArrayList();
			int seriesIndex = current.getIndex();
			Series cur = pm.seriesById(seriesIndex);

			// The loop is bounded by the collected categories, not by a caller-given count.
			for (int i1 = 0; i1 < categoryCount; i1++) {

				DataPoint dp = cur.getDataSet().getPoint(i1);
				int tick = TickMath.count(
						precision,
						IntParser.parse(BuilderText.toText(categories.get(i1))),
						cm.getMode());
				// x is the step width times the tick distance from the first tick; there is no
				// one-pixel nudge on this path.
				float x = (float) (step * TickMath.count(
						precision,
						tick, firstTick, cm.getMode()));

				float followingX = (float) (step * TickMath.count(
						precision,
						TickMath.count(
								baseAxis.getStepCount(),
								baseAxis.getPrecision(),
								(int) baseAxis.getOffset(),
								tick, cm.getMode()),
						tick, cm.getMode()));

				if (baseAxis.isCategory() || cm.isStacked()) {
					x += (float) (step / 2);
				}

				if (baseAxis.isInverted()) // reverse axis
				{
					x = innerBounds.getX() + innerBounds.getWidth() - x;
				} else {
					x = innerBounds.getX() + x;
				}

				// Subtotal and height are worked as in layoutStackedPoints.
				if (dp != null) {
					double value = dp.getValue();
					double subtotal = value;
					// add the values of the series stacked below
					for (int i3 = 0; i3 < index; i3++) {
						DataPoint dp2 = ((Series) stack.get(i3)).getDataSet().getPoint(i1);

						if (dp2 != null) {
							subtotal += dp2.getValue();
						}
					}

					// Example: subtotal 40 on range 0–200 and height 300 gives 60 pixels.
					float height = (float) Math.abs(subtotal) / (float) (valueAxis.getMax() - valueAxis.getMin())
							* innerBounds.getHeight();
					float y;

					if (!(valueAxis.isInverted())) // reverse axis
					{
						if (subtotal <= 0) {
							y = offset + height;
						} else {
							y = offset - height;
						}
					} else {
						if (subtotal <= 0) {
							y = offset - height;
						} else {
							y = offset + height;
						}
					}

					// Insertion by x works as in layoutSeriesPointsFloat, so category order in the
					// data does not have to match axis order.
					Point dataPoint = new Point(x, y);

					// keep the points ordered by x
					if (points.size() != 0) {
						int pos;
						for (pos = 0; pos < points.size(); pos++) {

							if (points.get(pos) == null) {
								continue;
							}

							Point other = (Point) points.get(pos);
							if (dataPoint.getX() < other.getX()) {
								points.add(pos, dataPoint);
								break;
							}
						}

						if (pos == points.size()) {
							ListAdder.add(points, dataPoint);
						}

					} else {
						ListAdder.add(points, dataPoint);
					}

					// Label limits are only worked out for orig.
					if (current.equals(orig)) {

						ValueLabel label = orig.getValueLabel();

						double upper = 0, lower = 0;
						float upperSize = 0, lowerSize = 0;
						if (label != null) {
							switch (label.getType()) {
							case 0: {
								// per-point limits; an entry that fails to parse keeps the previous value
								double limit = 0;
								try {
									limit = label.getPositive().size() > i1 ? NumberUtil.toDouble(label
											.getPositive().get(i1))
											: 0;
								} catch (Exception ex) {
								}
								upper = limit;
								try {
									limit = label.getNegative().size() > i1 ? NumberUtil
											.toDouble(label.getNegative().get(i1)) : 0;
								} catch (Exception ex) {
								}
								lower = limit;
								break;
							}

							case 1:
								upper = label.getValue();
								lower = upper;
								break;

							case 2:
								upper = label.getValue() * Math.abs(value) / 100;
								lower = upper;
								break;

							default:
								break;
							}

							upperSize = (float) upper / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();

							lowerSize = (float) lower / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();

							label.place(dataPoint, upperSize, lowerSize);
						}
					}

				} else {

					// Null data goes to baseline and is appended unsorted.
					ListAdder.add(points, new Point(x, baseline));

				}
			}
			ListAdder.add(lines, (Object) points);

		}

		// drawStackedBars fills orig's band down to the lower line.
		drawStackedBars(impl, drawn, lines, baseline, hasOutline, stroke, result, baseAxis);

		return result;
	}

	/**
	 * Stacked points where each value is shown as a percentage of the total of
	 * its category.
	 */
	static ArrayList layoutFullStackedPoints(GraphicsContext impl, ChartRenderContext cm, Series orig, Bounds innerBounds, float baseline, int count) throws Exception {
		// Works like layoutStackedPoints, but on the {2} stack and with each subtotal turned into
		// a percentage of its category's absolute total before scaling.
		ArrayList result = new ArrayList();

		// Fewer than two categories give no area, so the empty list returns before any drawing.
		if (count < 2) {
			return result;
		}

		int axisIndex = orig.getAxisIndex();
		Axis baseAxis, valueAxis;
		if (axisIndex == 1) {
			baseAxis = cm.getAxisX();
			valueAxis = cm.getAxisY();
		} else {
			baseAxis = cm.getAxisXAlt();
			valueAxis = cm.getAxisYAlt();
		}

		if (baseAxis.getType() == 2) {
			// The category-value variant handles a base axis of type 2.
			return layoutFullStackedPointsFloat(impl, cm, orig, innerBounds, baseline, axisIndex);
		}

		// y of the value axis' zero line
		float offset;
		// Zero line: max/(max - min) of the height below the top, or above the bottom when
		// inverted.
		if (!(valueAxis.isInverted())) // reverse axis
		{
			offset = innerBounds.getY() + (float) valueAxis.getMax() / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();
		} else {
			offset = innerBounds.getBottom()
					- (float) valueAxis.getMax() / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();
		}

		final PlotModel pm = cm.getPlotModel();
		pm.prepare();
		valueAxis.getMin();
		valueAxis.getMax();

		boolean hasOutline = orig.hasOutline();
		Stroke stroke = orig.getStroke();
		int interval = 0;
		int sections;
		// Sections follow the even-step rules of layoutSeriesPoints.
		if (!(baseAxis.isCategory()) && !(cm.isStacked())) {
			sections = count - 1;
			sections = sections != 0 ? sections : 1;
		} else {
			sections = count;
		}

		double step = innerBounds.getWidth() / (double) sections;

		ArrayList lines = new ArrayList();

		// The {2} filter selects the full-stack series; the index lookups below use the same
		// filter so positions match this list.
		final List stack = pm.seriesList(axisIndex, new int[]{2});
		List drawn = new ArrayList();

		// the series directly below is drawn too, as the lower edge
		final int position = pm.indexOf(orig, axisIndex, new int[]{2});

		Series below = null;
		// The series beneath orig supplies the lower edge of its band.
		if (position > 0) {
			below = pm.seriesAt(position - 1, axisIndex, new int[]{2});
		}

		if (below != null) {
			ListAdder.add(drawn, below);
		}

		ListAdder.add(drawn, orig);

		// Index 0 of lines belongs to the lower series when there is one, and to orig when it is
		// alone.
		for (int i = 0; i < drawn.size(); i++) {
			Series current = (Series) drawn.get(i);
			int index = pm.indexOf(current, axisIndex, new int[]{2});

			int seriesIndex = current.getIndex();
			ArrayList points = new ArrayList();
			Series cur = pm.seriesById(seriesIndex);

			DataSet dataSet = cur.getDataSet();
			// Loops over count categories, reading the current series' data set.
			for (int i1 = 0; i1 < count; i1++) {

				DataPoint dp = dataSet.getPoint(i1);

				double x = (float) step * i1 + 1.0F;

				if (baseAxis.isCategory() || cm.isStacked()) {
					x += (float) (step / 2);
				}

				if (baseAxis.isInverted()) // reverse axis
				{
					x = innerBounds.getX() + innerBounds.getWidth() - x;
				} else {
					x = innerBounds.getX() + x;
				}

				// A missing value copies the point at the same index from the nearest earlier
				// line, so this band closes onto the one beneath; the first drawn line falls back
				// to baseline.
				if (dp == null) {

					// reuse the point of the nearest series below
					for (int h = i; h > 0; h--) {
						// Only lines already built are read, since h starts at the current drawn
						// index.
						if (((ArrayList) lines.get(h - 1)).get(i1) != null) {
							ListAdder.add(
									points,
									(Point) ((ArrayList) lines.get(h - 1)).get(i1));
							break;
						}
					}

					// The first drawn line has no line beneath it, so baseline supplies the point.
					if (i == 0) {
						ListAdder.add(points, new Point((float) x, baseline));
					}

				} else {

					// The subtotal adds the signed values beneath, while the total below adds
					// magnitudes across the whole stack.
					double value = dp.getValue();
					double subtotal = value;
					double total = 0;

					// add the values of the series stacked below
					for (int i3 = 0; i3 < index; i3++) {
						// Stack positions below the current one add into the subtotal.
						DataPoint dp2 = ((Series) stack.get(i3)).getDataSet().getPoint(i1);

						if (dp2 != null) {
							subtotal += dp2.getValue();
						}
					}

					// Example: values 30, -60 and 30 give a total of 120, so each contributes a
					// share of that.
					for (int i3 = 0; i3 < stack.size(); i3++) {
						DataPoint dp2 = ((Series) stack.get(i3)).getDataSet().getPoint(i1);

						if (dp2 != null) {
							total += Math.abs(dp2.getValue());
						}
					}

					// The subtotal is turned into a percent of the total before scaling, e.g. 30
					// of a total 120 gives 25; a zero total gives no height.
					float height = total == 0 ? 0 : (float) Math.abs(subtotal) * 100.0F / (float) total
							/ (float) (valueAxis.getMax() - valueAxis.getMin())
							* innerBounds.getHeight();
					float y;

					// Direction follows the sign of the subtotal, as in layoutStackedPoints.
					if (!(valueAxis.isInverted())) // reverse axis
					{
						if (subtotal <= 0) {
							y = offset + height;
						} else {
							y = offset - height;
						}
					} else {
						if (subtotal <= 0) {
							y = offset - height;
						} else {
							y = offset + height;
						}
					}
					Point dataPoint = new Point((float) x, y);

					ListAdder.add(points, dataPoint);

					// Only orig places its value label.
					if (current.equals(orig)) {
						ValueLabel label = orig.getValueLabel();

						double upper = 0, lower = 0;
						float upperSize = 0, lowerSize = 0;
						if (label != null) {
							switch (label.getType()) {
							case 0: {
								// per-point limits; an entry that fails to parse keeps the previous value
								double limit = 0;
								try {
									limit = label.getPositive().size() > i1 ? NumberUtil.toDouble(label
											.getPositive().get(i1))
											: 0;
								} catch (Exception ex) {
								}
								upper = limit;
								try {
									limit = label.getNegative().size() > i1 ? NumberUtil
											.toDouble(label.getNegative().get(i1)) : 0;
								} catch (Exception ex) {
								}
								lower = limit;
								break;
							}

							case 1:
								upper = label.getValue();
								lower = upper;
								break;

							case 2:
								// Percentage labels use the series' own value before conversion to
								// a share of the total.
								upper = label.getValue() * Math.abs(value) / 100;
								lower = upper;
								break;

							default:
								break;
							}

							// Limits become percentages of the total too; e.g. a lower limit of 12
							// against a total of 120 gives 10, and a zero total gives zero.
							double lowerPercent = total == 0 ? 0 : lower * 100 / total;
							upperSize = total == 0 ? 0 : (float) (upper * 100 / total) / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();

							// The percent is then scaled by the axis range to pixels, like the
							// height.
							lowerSize = (float) lowerPercent / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();

							label.place(dataPoint, upperSize, lowerSize);
						}
					}

				}

			}

			// One point list per drawn series, in drawn order.
			ListAdder.add(lines, (Object) points);
		}
		// drawStackedBars fills orig's band using the previous line as its lower edge.
		drawStackedBars(impl, drawn, lines, baseline, hasOutline, stroke, result, baseAxis);

		return result;

	}

	/**
	 * Category-value variant of layoutFullStackedPoints: x from parsed category values, points
	 * kept sorted by x, percentages of each category's absolute total.
	 */
	private static ArrayList layoutFullStackedPointsFloat(GraphicsContext impl, ChartRenderContext cm, Series orig, Bounds innerBounds, float baseline, int axisIndex) throws Exception {
		ArrayList result = new ArrayList();

		// prepare stacked series samples to get the correct categories
		final PlotModel pm = cm.getPlotModel();
		pm.prepare();

		// An empty {2} stack on this axis returns no labels; otherwise the outline flag and stroke
		// come from the first full-stack series.
		final Series first = cm.getPlotModel().seriesAt(axisIndex, 2);
		if (first == null) {
			return result;
		}

		Axis baseAxis, valueAxis;
		ArrayList categories;
		if (axisIndex == 1) {
			baseAxis = cm.getAxisX();
			valueAxis = cm.getAxisY();
			categories = CategoryValues.collect(cm.getPlotModel().getXData(), cm.getMode());
		} else {
			baseAxis = cm.getAxisXAlt();
			valueAxis = cm.getAxisYAlt();
			categories = CategoryValues.collect(cm.getPlotModel().getYData(), cm.getMode());
		}

		// y of the value axis' zero line
		float offset;
		if (!(valueAxis.isInverted())) // reverse axis
		{
			offset = innerBounds.getY() + (float) valueAxis.getMax() / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();
		} else {
			offset = innerBounds.getBottom()
					- (float) valueAxis.getMax() / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();
		}

		valueAxis.getMin();
		valueAxis.getMax();

		// Styling comes from the first series in the stack, not from orig.
		boolean hasOutline = first.hasOutline();
		Stroke stroke = first.getStroke();
		int categoryCount = categories.size();
		int precision = baseAxis.getStepCount();
		int firstTick = (int) baseAxis.getMin();
		int lastTick = (int) baseAxis.getMax();
		int interval = 0;
		int sections;
		if (!(baseAxis.isCategory()) && !(cm.isStacked())) {
			// TickMath sections, with one more when centred.
			sections = TickMath.count(precision, lastTick, firstTick, cm.getMode());
			sections = sections != 0 ? sections : 1;
		} else {
			sections = TickMath.count(precision, lastTick, firstTick, cm.getMode()) + 1;
		}

		double step = innerBounds.getWidth() / (double) sections;

		ArrayList lines = new ArrayList();

		// This list and the index lookups below share the {2} filter.
		final List stack = pm.seriesList(axisIndex, new int[]{2});

		List drawn = new ArrayList();

		// the series directly below is drawn too, as the lower edge
		final int position = pm.indexOf(orig, axisIndex, new int[]{2});
		Series below = null;
		if (position > 0) {
			below = pm.seriesAt(position - 1, axisIndex, new int[]{2});
		}

		if (below != null) {
			ListAdder.add(drawn, below);
		}

		ListAdder.add(drawn, orig);

		// Lower series first, orig last, matching drawStackedBars' expectations.
		for (int i = 0; i < drawn.size(); i++) {
			Series current = (Series) drawn.get(i);

			int index = pm.indexOf(current, axisIndex, new int[]{2});

			ArrayList points = new ArrayList();
			int seriesIndex = current.getIndex();
			Series cur = pm.seriesById(seriesIndex);

			// Walks the collected categories, pairing data point i1 with category i1.
			for (int i1 = 0; i1 < categoryCount; i1++) {

				DataPoint dp = cur.getDataSet().getPoint(i1);
				int tick = TickMath.count(
						precision,
						IntParser.parse(BuilderText.toText(categories.get(i1))),
						cm.getMode());
				// x is the step width times the tick distance from the first tick.
				float x = (float) (step * TickMath.count(
						precision,
						tick, firstTick, cm.getMode()));

				float followingX = (float) (step * TickMath.count(
						precision,
						TickMath.count(
								baseAxis.getStepCount(),
								baseAxis.getPrecision(),
								(int) baseAxis.getOffset(),
								tick, cm.getMode()),
						tick, cm.getMode()));

				if (baseAxis.isCategory() || cm.isStacked()) {
					x += (float) (step / 2);
				}

				if (baseAxis.isInverted()) // reverse axis
				{
					x = innerBounds.getX() + innerBounds.getWidth() - x;
				} else {
					x = innerBounds.getX() + x;
				}

				// Unlike layoutFullStackedPoints, null data here goes to baseline rather than
				// reusing the line beneath.
				if (dp != null) {
					double value = dp.getValue();
					double subtotal = value;
					double total = 0;

					// add the values of the series stacked below
					for (int i3 = 0; i3 < index; i3++) {
						DataPoint dp2 = ((Series) stack.get(i3)).getDataSet().getPoint(i1);

						if (dp2 != null) {
							subtotal += dp2.getValue();
						}
					}

					// The total adds absolute values over the whole stack at this category.
					for (int i3 = 0; i3 < stack.size(); i3++) {
						DataPoint dp2 = ((Series) stack.get(i3)).getDataSet().getPoint(i1);

						if (dp2 != null) {
							total += Math.abs(dp2.getValue());
						}
					}

					// Example: subtotal 30 and total 120 give 25, which on range 0–100 with height
					// 200 is 50 pixels; a zero total gives no height.
					float height = total == 0 ? 0 : (float) Math.abs(subtotal) * 100.0F / (float) total
							/ (float) (valueAxis.getMax() - valueAxis.getMin())
							* innerBounds.getHeight();
					float y;

					if (!(valueAxis.isInverted())) // reverse axis
					{
						if (subtotal <= 0) {
							y = offset + height;
						} else {
							y = offset - height;
						}
					} else {
						if (subtotal <= 0) {
							y = offset - height;
						} else {
							y = offset + height;
						}
					}

					Point dataPoint = new Point(x, y);

					// keep the points ordered by x
					if (points.size() != 0) {
						int pos;
						// Inserts before the first point with a larger x; null entries are passed
						// over.
						for (pos = 0; pos < points.size(); pos++) {

							if (points.get(pos) == null) {
								continue;
							}

							Point other = (Point) points.get(pos);
							if (dataPoint.getX() < other.getX()) {
								points.add(pos, dataPoint);
								break;
							}
						}

						if (pos == points.size()) {
							ListAdder.add(points, dataPoint);
						}

					} else {
						ListAdder.add(points, dataPoint);
					}

					if (current.equals(orig)) {

						ValueLabel label = orig.getValueLabel();

						double upper = 0, lower = 0;
						float upperSize = 0, lowerSize = 0;
						if (label != null) {
							switch (label.getType()) {
							case 0: {
								// per-point limits; an entry that fails to parse keeps the previous value
								double limit = 0;
								try {
									limit = label.getPositive().size() > i1 ? NumberUtil.toDouble(label
											.getPositive().get(i1))
											: 0;
								} catch (Exception ex) {
								}
								upper = limit;
								try {
									limit = label.getNegative().size() > i1 ? NumberUtil
											.toDouble(label.getNegative().get(i1)) : 0;
								} catch (Exception ex) {
								}
								lower = limit;
								break;
							}

							case 1:
								upper = label.getValue();
								lower = upper;
								break;

							case 2:
								upper = label.getValue() * Math.abs(value) / 100;
								lower = upper;
								break;

							default:
								break;
							}

							// Label extents are converted to percentages of the total before
							// scaling.
							double lowerPercent = total == 0 ? 0 : lower * 100 / total;
							upperSize = total == 0 ? 0 : (float) (upper * 100 / total) / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();

							lowerSize = (float) lowerPercent / (float) (valueAxis.getMax() - valueAxis.getMin()) * innerBounds.getHeight();

							label.place(dataPoint, upperSize, lowerSize);
						}
					}

				} else {

					// Null points are appended at baseline without sorting.
					ListAdder.add(points, new Point(x, baseline));

				}
			}
			ListAdder.add(lines, (Object) points);

		}

		// Only orig's band is filled.
		drawStackedBars(impl, drawn, lines, baseline, hasOutline, stroke, result, baseAxis);

		return result;
	}

	/**
	 * Closes each line down to the baseline and registers the areas and the
	 * label positions; drop lines are drawn when the series has an outline.
	 */
	private static void drawLinePoints(GraphicsContext impl, Series orig, List lines, float offset, boolean hasOutline, Stroke stroke, ArrayList labels, Axis baseAxis, Bounds innerBounds) {
		// The clip starts one pixel below the plot top and is one pixel taller than the plot.
		Bounds clip = new Bounds(innerBounds.getX(), innerBounds.getY() + 1, innerBounds.getWidth(), innerBounds.getHeight() + 1);
		// Pending output is flushed before the clip is swapped; the saved clip is restored at the
		// end.
		impl.flush();
		ClipState saved = impl.getClip();
		impl.setClip(clip);
		// Each line gives one closed area on the series.
		for (int i = 0; i < lines.size(); i++) {
			ArrayList points = (ArrayList) lines.get(i);
			// A line needs two points to enclose an area.
			if (points.size() >= 2) {
				Point first = (Point) points.get(0);
				// The left edge runs from the first point straight down to the closing line.
				orig.getOutline().drawLine(first.getX(), first.getY(), first.getX(), offset);
				// The polygon holds the points left to right and then their drops onto offset in
				// reverse, so A, B, C become A, B, C, C', B', A'.
				Point[] polygon = new Point[2 * points.size()];
				ArrayFill.fill(polygon);
				for (int j = 0; j < points.size(); j++) {
					Point p = (Point) points.get(j);
					polygon[j] = p;
					// The mirrored slot holds the same x on the closing line.
					polygon[polygon.length - 1 - j] = new Point(p.getX(), offset);
					// Label record: series index, point index, anchor and base axis.
					Object[] label = new Object[4];
					label[0] = orig.getIndex();
					label[1] = j;
					// The anchor is midway between the point and the closing line, e.g. y 40 with
					// offset 200 gives 120.
					label[2] = new Point(p.getX(), (p.getY() + polygon[polygon.length - 1 - j].getY()) / 2.0F);
					label[3] = baseAxis;
					ListAdder.add(labels, (Object) label);
				}
				LinePath path = new LinePath();
				path.setPoints(polygon);
				// The same path goes to both the area fill and the outline.
				orig.getArea().addPath(path);
				orig.getOutline().addPath(path);
			}
		}
		if (hasOutline) {
			for (int i = 0; i < lines.size(); i++) {
				ArrayList points = (ArrayList) lines.get(i);
				// Drop lines are drawn only for interior points; the first already has its edge
				// from the outline above.
				for (int j = 1; j < points.size() - 1; j++) {
					Point p = (Point) points.get(j);
					stroke.drawLine(p.getX(), p.getY(), p.getX(), offset);
				}
			}
		}
		// Restores the clip saved before drawing.
		impl.setClip(saved);
	}

	/**
	 * Fills the area of the top series down to the series below it (or to the
	 * baseline); drop lines are drawn for all lines when an outline is set.
	 */
	private static void drawStackedBars(GraphicsContext impl, List drawn, List lines, float baseline, boolean hasOutline, Stroke stroke, ArrayList labels, Axis baseAxis) {
		// The loop runs once, for the last line, which is orig; any earlier line serves only as
		// the lower edge.
		for (int i = lines.size() - 1; i < lines.size(); i++) {
			ArrayList points = (ArrayList) lines.get(i);
			Series current = (Series) drawn.get(i);
			ArrayList below = null;
			// With a line beneath, the band closes onto it; otherwise it closes onto baseline.
			if (i > 0) {
				below = (ArrayList) lines.get(i - 1);
			}
			if (points.size() >= 2) {
				Point first = (Point) points.get(0);
				// The left edge is drawn from the first point down to baseline.
				current.getOutline().drawLine(first.getX(), first.getY(), first.getX(), baseline);
				Point[] polygon = new Point[2 * points.size()];
				ArrayFill.fill(polygon);
				for (int j = 0; j < points.size(); j++) {
					Point p = (Point) points.get(j);
					polygon[j] = p;
					// The lower edge is read point by point from the line beneath, so that line
					// needs at least as many points.
					if (below == null) {
						polygon[polygon.length - 1 - j] = new Point(p.getX(), baseline);
					} else {
						polygon[polygon.length - 1 - j] = (Point) below.get(j);
					}
					Object[] label = new Object[4];
					label[0] = current.getIndex();
					label[1] = j;
					// The anchor is midway between the top point and the matching lower-edge
					// point.
					label[2] = new Point(p.getX(), (p.getY() + polygon[polygon.length - 1 - j].getY()) / 2.0F);
					label[3] = baseAxis;
					ListAdder.add(labels, (Object) label);
				}
				LinePath path = new LinePath();
				path.setPoints(polygon);
				// The band path goes to the current series' area and outline.
				current.getArea().addPath(path);
				current.getOutline().addPath(path);
			}
		}
		if (hasOutline) {
			for (int i = 0; i < lines.size(); i++) {
				ArrayList points = (ArrayList) lines.get(i);
				// Drop lines are drawn for interior points of every line, including the line
				// beneath.
				for (int j = 1; j < points.size() - 1; j++) {
					Point p = (Point) points.get(j);
					stroke.drawLine(p.getX(), p.getY(), p.getX(), baseline);
				}
			}
		}
	}

	/**
	 * Draws all series of the primary axis pair as 3D shaded strips. For each category a bottom
	 * edge at height 0 and a top edge at the value are made through Segments and collected per
	 * series for fillRegions.
	 */
	static void paintSingleBarSeries(GraphicsContext impl, ChartRenderContext cm, float offset, double origin, int count) throws Exception {

		// Fewer than two categories draw nothing.
		if (count < 2) {
			return;
		}

		final PlotModel pm = cm.getPlotModel();
		pm.prepare();

		// This path always uses the primary axes, whatever axis each series is on.
		Axis valueAxis = cm.getAxisY();
		Axis baseAxis = cm.getAxisX();

		// A type 2 base axis is handled by the overload that places categories by value.
		if (baseAxis.getType() == 2) {
			paintSingleBarSeries(impl, cm, offset, origin);
			return;
		}

		// Gap and overlap are stored as percentages and become fractions.
		float barGap = cm.getBarGap() / 100f;
		float barOverlap = cm.getBarOverlap() / 100f;

		ArrayList labels = new ArrayList();

		int interval = 0;
		int sections;
		// A category or stacked chart centres each bar in its own division; otherwise the points
		// sit on division lines.
		boolean centered = baseAxis.isCategory() || cm.isStacked();

		if (centered) {
			sections = count;
		} else {
			sections = count - 1;
			sections = sections != 0 ? sections : 1;
		}

		// The layout's total length is split into equal divisions.
		float step = cm.getLayout().getTotal() / sections; // length of a category division

		// Example: step 80, gap 50% and overlap 25% give 80 * 0.5 / 1.25 = 32.
		float barWidth = (step * barGap) / (1 + barOverlap);

		ArrayList edges = new ArrayList();

		// Series are drawn one at a time in an order chosen from the view angle.
		List seriesList = pm.getSeries();

		// Angles in [0,90) or [180,270) take this branch and [90,180) or [270,360) the other; any
		// angle outside [0,360) draws nothing.
		if ((cm.getAngle() >= 0 && cm.getAngle() < 90)
				|| (cm.getAngle() >= 180 && cm.getAngle() < 270)) {
			for (int i = 0; i < seriesList.size(); i++) {

				// Series start from the last one in this branch, e.g. with 4 series i = 0 gives
				// position 3.
				int seriesPos = seriesList.size() - 1 - i;

				if (cm.getAngle() >= 180 && cm.getAngle() < 270) { // flip series as well
					seriesPos = seriesList.size() - 1 - seriesPos;
				}

				// An inverted base axis reverses series order once more, on top of any angle flip.
				if (cm.getBaseAxis().isInverted()) {
					seriesPos = seriesList.size() - 1 - seriesPos;
				}
				Series current = (Series) seriesList.get(seriesPos);

				int seriesIndex = current.getIndex();

				DataSet dataSet = current.getDataSet();

				DataPoint savedDp = null; // used for color

				for (int i3 = 0; i3 < count; i3++) {

					// Between 180 and 270 degrees categories are walked right to left as well.
					int reorderNumber = i3;

					if (cm.getAngle() >= 180 && cm.getAngle() < 270) {
						reorderNumber = count - 1 - reorderNumber;
					}

					// The bar's x comes from the reordered position, so the drawing order follows
					// the view.
					float offsetX = cm.getLayout().getStart() + step
							* reorderNumber;

					if (centered) {
						offsetX += step / 2; // center of category axis division
					}
					// The data index is mirrored for an inverted base axis while x stays put, so
					// values swap sides.
					int id = reorderNumber;
					if (baseAxis.isInverted()) {
						id = count - 1 - reorderNumber;
					}
					DataPoint dp = dataSet.getPoint(id);
					// Missing or null values draw at height 0 and leave savedDp unchanged; the
					// last real point supplies the series shading.
					double dv = 0;
					if ((dp != null) && !(dp.isNull())) {
						dv = dp.getValue();
						savedDp = dp;
					}

					// Offset is (origin - value) over the axis range times the unit length, e.g.
					// origin 0, value 50, range 100, unit 300 gives -150.
					float offsetY = (float) (origin - dv)
							/ (float) (valueAxis.getMax() - valueAxis.getMin())
							* cm.getLayout().getUnit();

					// invert the bars as well
					if (valueAxis.isInverted()) {
						offsetY = -offsetY;
					}

					// The bottom edge sits at height 0; series position and series count are
					// passed so each series gets its own depth.
					Point[] bottom = Segments.segment(
							impl,
							cm,
							offset,
							0.0F, offsetX, barWidth, seriesIndex + 1, seriesList.size());

					// Edges go in pairs, bottom then top, per category; fillRegions reads them two
					// at a time.
					ListAdder.add(edges, (Object) bottom);

					Point[] top = Segments.segment(
							impl,
							cm,
							offset,
							offsetY, offsetX,
							barWidth, seriesIndex + 1, seriesList.size());

					// Both edges are added even for missing data, so the pairs stay aligned.
					ListAdder.add(edges, (Object) top);

					// Only real values get a label record, of three entries: series index, data
					// index and anchor.
					if ((dp != null) && !(dp.isNull())) {
						Point pt = new Point(0, 0);
						// the visible side depends on the view angle

						if ((cm.getAngle() >= 90) && (cm.getAngle() < 270)) {
							pt.setX((bottom[1].getX() + top[1].getX()) / 2);
							pt.setY((bottom[1].getY() + top[1].getY()) / 2);
						} else {
							pt.setX((bottom[0].getX() + top[0].getX()) / 2);
							pt.setY((bottom[0].getY() + top[0].getY()) / 2);
						}

						ListAdder.add(labels, (Object) new Object[]{seriesIndex, id, pt});

					} else // pad
					{
						// The pad is an extra null after the pair; fillRegions strips nulls, so
						// pairing is unaffected.
						ListAdder.add(edges, (Object) null);
					}

				}

				// each series gets drawn.
				fillRegions(impl, cm, savedDp, edges);
				// Edges are cleared after each series so fillRegions never sees another series'
				// pairs.
				edges.clear();
				// Labels are drawn right after their series, then cleared.
				Segments.draw(impl, cm, labels);
				labels.clear();
			}
		} else if (((cm.getAngle() >= 90) && (cm.getAngle() < 180))
				|| ((cm.getAngle() >= 270) && (cm.getAngle() < 360))) {
			// Series start from the first one in this branch.
			for (int i = 0; i < seriesList.size(); i++) {
				// From 270 degrees on, the order is reversed, and an inverted base axis reverses
				// it once more.
				int seriesPos = i;

				if (cm.getAngle() >= 270 && cm.getAngle() < 360) { // flip series as well
					seriesPos = seriesList.size() - 1 - seriesPos;
				}

				if (cm.getBaseAxis().isInverted()) {
					seriesPos = seriesList.size() - 1 - seriesPos;
				}
				Series current = (Series) seriesList.get(seriesPos);

				int seriesIndex = current.getIndex();
				DataSet dataSet = current.getDataSet();

				DataPoint savedDp = null; // used for color

				for (int i3 = 0; i3 < count; i3++) {

					int reorderNumber = i3;

					// Between 270 and 360 degrees categories are walked right to left.
					if (cm.getAngle() >= 270 && cm.getAngle() < 360) {
						reorderNumber = count - 1 - reorderNumber;
					}

					float offsetX = cm.getLayout().getStart() + step
							* reorderNumber;

					if (centered) {
						offsetX += step / 2; // center of category axis division
					}

					int id = reorderNumber;
					if (baseAxis.isInverted()) {
						id = count - 1 - reorderNumber;
					}

					// The data index mirrors on an inverted base axis, as in the first branch.
					DataPoint dp = dataSet.getPoint(id);
					double dv = 0;
					if ((dp != null) && !(dp.isNull())) {
						dv = dp.getValue();
						savedDp = dp;
					}

					float offsetY = (float) (origin - dv)
							/ (float) (valueAxis.getMax() - valueAxis.getMin())
							* cm.getLayout().getUnit();

					// invert the bars as well
					if (valueAxis.isInverted()) {
						offsetY = -offsetY;
					}

					// The bottom and top edges are built the same way as in the first branch.
					Point[] bottom = Segments.segment(
							impl,
							cm,
							offset,
							0.0F, offsetX, barWidth, seriesIndex + 1, seriesList.size());

					ListAdder.add(edges, (Object) bottom);

					Point[] top = Segments.segment(
							impl,
							cm,
							offset,
							offsetY, offsetX,
							barWidth, seriesIndex + 1, seriesList.size());

					ListAdder.add(edges, (Object) top);

					if ((dp != null) && !(dp.isNull())) {
						Point pt = new Point(0, 0);
						// the visible side depends on the view angle

						if ((cm.getAngle() >= 90) && (cm.getAngle() < 270)) {
							pt.setX((bottom[1].getX() + top[1].getX()) / 2);
							pt.setY((bottom[1].getY() + top[1].getY()) / 2);
						} else {
							pt.setX((bottom[0].getX() + top[0].getX()) / 2);
							pt.setY((bottom[0].getY() + top[0].getY()) / 2);
						}

						ListAdder.add(labels, (Object) new Object[]{seriesIndex, id, pt});

					} else // pad
					{
						// The null pad follows the pair, as in the first branch.
						ListAdder.add(edges, (Object) null);
					}

				}
				// each series gets drawn.
				fillRegions(impl, cm, savedDp, edges);
				// Per-series cleanup so the next series starts with empty edges and labels.
				edges.clear();
				Segments.draw(impl, cm, labels);
				labels.clear();

			}
		}
	}

	/**
	 * Variant of paintSingleBarSeries for a base axis positioned by category
	 * values.
	 */
	private static void paintSingleBarSeries(GraphicsContext impl, ChartRenderContext cm, float offset, double origin) throws Exception {

		// Category-value variant: same drawing as the count-based paintSingleBarSeries, but it has
		// no two-category check and places each bar by its category's parsed value.
		final PlotModel pm = cm.getPlotModel();
		pm.prepare();

		Axis valueAxis = cm.getAxisY();
		Axis baseAxis = cm.getAxisX();

		float barGap = cm.getBarGap() / 100f;
		float barOverlap = cm.getBarOverlap() / 100f;

		ArrayList labels = new ArrayList();

		// Tick bounds are the base axis min and max truncated to int.
		int precision = baseAxis.getStepCount();
		int firstTick = (int) baseAxis.getMin();
		int lastTick = (int) baseAxis.getMax();
		int interval = 0;
		int sections;
		// When centred there is one more section than the tick count, so the last category gets a
		// full division.
		boolean centered = baseAxis.isCategory() || cm.isStacked();

		if (centered) {
			sections = TickMath.count(
					precision,
					lastTick, firstTick, cm.getMode()) + 1;

		} else {
			sections = TickMath.count(
					precision,
					lastTick, firstTick, cm.getMode());
			sections = sections != 0 ? sections : 1;

		}

		float step = cm.getLayout().getTotal() / sections; // length of a category division

		float barWidth = (step * barGap) / (1 + barOverlap);

		ArrayList edges = new ArrayList();

		List seriesList = pm.getSeries();
		// Categories always come from the X data here.
		ArrayList categories = CategoryValues.collect(
				cm.getPlotModel().getXData(), cm.getMode());

		// The collected categories bound every loop below.
		int categoryCount = categories.size();

		// Angle ranges pick the series order exactly as in the count-based method.
		if ((cm.getAngle() >= 0 && cm.getAngle() < 90)
				|| (cm.getAngle() >= 180 && cm.getAngle() < 270)) {
			for (int i = 0; i < seriesList.size(); i++) {
				int seriesPos = seriesList.size() - 1 - i;

				if (cm.getAngle() >= 180 && cm.getAngle() < 270) { // flip series as well
					seriesPos = seriesList.size() - 1 - seriesPos;
				}

				if (cm.getBaseAxis().isInverted()) {
					seriesPos = seriesList.size() - 1 - seriesPos;
				}
				Series current = (Series) seriesList.get(seriesPos);
				int seriesIndex = current.getIndex();

				DataSet dataSet = current.getDataSet();

				DataPoint savedDp = null; // used for color

				// With angles from 180 up to 270 the categories are walked in reverse.
				for (int i3 = 0; i3 < categoryCount; i3++) {

					int reorderNumber = i3;
					if (cm.getAngle() >= 180 && cm.getAngle() < 270) {
						reorderNumber = categoryCount - 1 - reorderNumber;
					}

					// The category's parsed value is converted to a tick, then its distance from
					// the truncated axis minimum is scaled by the step.
					float position = step * TickMath.count(
							precision,
							TickMath.count(
									precision,
									IntParser.parse(BuilderText.toText(categories.get(reorderNumber))),
									cm.getMode()),
							(int) baseAxis.getMin(), cm.getMode());

					float offsetX = cm.getLayout().getStart() + position;

					if (centered) {
						offsetX += step / 2;
					}

					// An inverted base axis mirrors the data index over the category count.
					int id = reorderNumber;
					if (baseAxis.isInverted()) {
						id = categoryCount - 1 - reorderNumber;
					}
					DataPoint dp = dataSet.getPoint(id);
					double dv = 0;
					if ((dp != null) && !(dp.isNull())) {
						dv = dp.getValue();
						savedDp = dp;
					}

					// Offset is measured from origin over the axis range, as in the count-based
					// method.
					float offsetY = (float) (origin - dv)
							/ (float) (valueAxis.getMax() - valueAxis.getMin())
							* cm.getLayout().getUnit();

					// invert the bars as well
					if (valueAxis.isInverted()) {
						offsetY = -offsetY;
					}

					Point[] bottom = Segments.segment(
							impl,
							cm,
							offset,
							0.0F, offsetX, barWidth, seriesIndex + 1, seriesList.size());

					ListAdder.add(edges, (Object) bottom);

					Point[] top = Segments.segment(
							impl,
							cm,
							offset,
							offsetY, offsetX,
							barWidth, seriesIndex + 1, seriesList.size());

					ListAdder.add(edges, (Object) top);

					// The label anchor is taken from the visible edge side.
					if ((dp != null) && !(dp.isNull())) {
						Point pt = new Point(0, 0);

						// the visible side depends on the view angle
						if ((cm.getAngle() >= 90) && (cm.getAngle() < 270)) {
							pt.setX((bottom[1].getX() + top[1].getX()) / 2);
							pt.setY((bottom[1].getY() + top[1].getY()) / 2);
						} else {
							pt.setX((bottom[0].getX() + top[0].getX()) / 2);
							pt.setY((bottom[0].getY() + top[0].getY()) / 2);
						}

						ListAdder.add(labels, (Object) new Object[]{seriesIndex, id, pt});

					} else // pad
					{
						// A pad is added after each pair with no real value.
						ListAdder.add(edges, (Object) null);
					}

				}
				// each series gets drawn.
				fillRegions(impl, cm, savedDp, edges);
				edges.clear();
				Segments.draw(impl, cm, labels);
				labels.clear();
			}
		} else if (((cm.getAngle() >= 90) && (cm.getAngle() < 180))
				|| ((cm.getAngle() >= 270) && (cm.getAngle() < 360))) {
			// This branch serves angles [90,180) and [270,360).
			for (int i = 0; i < seriesList.size(); i++) {

				int seriesPos = i;

				if (cm.getAngle() >= 270 && cm.getAngle() < 360) { // flip series as well
					seriesPos = seriesList.size() - 1 - seriesPos;
				}

				if (cm.getBaseAxis().isInverted()) {
					seriesPos = seriesList.size() - 1 - seriesPos;
				}
				Series current = (Series) seriesList.get(seriesPos);
				int seriesIndex = current.getIndex();

				DataSet dataSet = current.getDataSet();

				DataPoint savedDp = null; // used for color

				// Categories are reversed between 270 and 360 degrees.
				for (int i3 = 0; i3 < categoryCount; i3++) {

					int reorderNumber = i3;
					if (cm.getAngle() >= 270 && cm.getAngle() < 360) {
						reorderNumber = categoryCount - 1 - reorderNumber;
					}

					// Same value-based position as in the first branch.
					float position = step * TickMath.count(
							precision,
							TickMath.count(
									precision,
									IntParser.parse(BuilderText.toText(categories.get(reorderNumber))),
									cm.getMode()),
							(int) baseAxis.getMin(), cm.getMode());

					float offsetX = cm.getLayout().getStart() + position;

					if (centered) {
						offsetX += step / 2;
					}

					// Data index mirroring for an inverted base axis.
					int id = reorderNumber;
					if (baseAxis.isInverted()) {
						id = categoryCount - 1 - reorderNumber;
					}
					DataPoint dp = dataSet.getPoint(id);
					double dv = 0;
					if ((dp != null) && !(dp.isNull())) {
						dv = dp.getValue();
						savedDp = dp;
					}

					float offsetY = (float) (origin - dv)
							/ (float) (valueAxis.getMax() - valueAxis.getMin())
							* cm.getLayout().getUnit();

					// invert the bar
					if (valueAxis.isInverted()) {
						offsetY = -offsetY;
					}

					Point[] bottom = Segments.segment(
							impl,
							cm,
							offset,
							0.0F, offsetX, barWidth, seriesIndex + 1, seriesList.size());

					ListAdder.add(edges, (Object) bottom);

					Point[] top = Segments.segment(
							impl,
							cm,
							offset,
							offsetY, offsetX,
							barWidth, seriesIndex + 1, seriesList.size());

					ListAdder.add(edges, (Object) top);

					if ((dp != null) && !(dp.isNull())) {
						Point pt = new Point(0, 0);

						// the visible side depends on the view angle
						if ((cm.getAngle() >= 90) && (cm.getAngle() < 270)) {
							pt.setX((bottom[1].getX() + top[1].getX()) / 2);
							pt.setY((bottom[1].getY() + top[1].getY()) / 2);
						} else {
							pt.setX((bottom[0].getX() + top[0].getX()) / 2);
							pt.setY((bottom[0].getY() + top[0].getY()) / 2);
						}

						ListAdder.add(labels, (Object) new Object[]{seriesIndex, id, pt});

					} else // pad
					{
						// The pad keeps missing values distinct, but the pair before it is still
						// used.
						ListAdder.add(edges, (Object) null);
					}

				}
				// each series gets drawn.
				fillRegions(impl, cm, savedDp, edges);
				// Per-series reset before the next series.
				edges.clear();
				Segments.draw(impl, cm, labels);
				labels.clear();

			}
		}
	}

	/**
	 * Paints stacked series as bands. When val is set, each value is shown as
	 * a percentage of the total of its category.
	 */
	static void paintStackedBars(GraphicsContext impl, ChartRenderContext cm, float offset, double origin, int count, boolean val) throws Exception {

		// Draws all series stacked as 3D bands from one bottom edge line. Each category gets an
		// edge pair per series at the running subtotal, and val turns each subtotal into a
		// percentage of the category's absolute total.
		if (count < 2) {
			return;
		}

		// Series data is prepared before any values are read.
		final PlotModel pm = cm.getPlotModel();
		pm.prepare();

		Axis valueAxis = cm.getAxisY();
		Axis baseAxis = cm.getAxisX();

		// A type 2 base axis is handled by paintStackedBarsSingle.
		if (baseAxis.getType() == 2) {
			paintStackedBarsSingle(impl, cm, offset, origin, val);
			return;
		}

		// Percent settings are converted to fractions.
		float barGap = cm.getBarGap() / 100f;
		float barOverlap = cm.getBarOverlap() / 100f;
		float barSpacing = cm.getBarSpacing() / 100f;
		float unused = 0;

		// y of the value axis' zero line
		float offsetY;
		// Zero line: end - unit + max/(max - min) * unit, e.g. end 400, unit 300, range -100..200
		// gives 300; when inverted, end - 200 = 200.
		if (!valueAxis.isInverted()) {
			offsetY = cm.getLayout().getEnd()
					- cm.getLayout().getUnit()
					+ (float) valueAxis.getMax() / (float) (valueAxis.getMax() - valueAxis.getMin()) * cm.getLayout().getUnit();
		} else {
			offsetY = cm.getLayout().getEnd()
					- (float) valueAxis.getMax() / (float) (valueAxis.getMax() - valueAxis.getMin()) * cm.getLayout().getUnit();
		}

		ArrayList labels = new ArrayList();

		int interval = 0;
		int sections;
		// Centring and sectioning follow the same rule as paintSingleBarSeries.
		boolean centered = baseAxis.isCategory() || cm.isStacked();

		if (centered) {
			sections = count;
		} else {
			sections = count - 1;
			sections = sections != 0 ? sections : 1;
		}

		// Each division gets an equal share of the layout's total length.
		float step = cm.getLayout().getTotal() / sections; // length of a category division

		// Example: step 60, gap 80% and no overlap give 48.
		float barWidth = (step * barGap) / (1 + barOverlap);

		// the bottom edge line at the offset
		ArrayList bands = new ArrayList();
		// Base edges sit at the caller's offset and become band 0 in the bands list.
		ArrayList baseEdges = new ArrayList();

		// One base edge pair per category, at the same x positions as the series edges.
		for (int i = 0; i < count; i++) {

			float offsetX = cm.getLayout().getStart() + step * i;

			if (centered) {
				offsetX += step / 2; // center of category axis division
			}

			// makeEdgePoints returns a two-point edge for this x.
			ListAdder.add(baseEdges, (Object) makeEdgePoints(
					cm,
					offsetX, barWidth,
					offset, impl));

		}

		// fillSeriesBands treats entry 0 as the bottom line and each later entry as the top of one
		// series band.
		ListAdder.add(bands, (Object) baseEdges);

		List seriesList = pm.getSeries();
		// Holds the last shown point per series, used for its shading; a series with no shown
		// point stays null and is skipped.
		DataPoint[] shownPoints = new DataPoint[seriesList.size()];
		ArrayList previousEdges = null;

		// Series are stacked in list order, so position i adds the values of series 0..i-1.
		for (int i = 0; i < seriesList.size(); i++) {
			Series current = (Series) seriesList.get(i);
			int seriesIndex = current.getIndex();
			int stackPos = i;

			DataSet dataSet = current.getDataSet();

			ArrayList edges = new ArrayList();

			// The first series' labels measure from the base edges; later ones from the previous
			// series' edges.
			if (i == 0) {
				previousEdges = baseEdges;
			}

			// The category order is not reversed for the view angle here.
			for (int i3 = 0; i3 < count; i3++) {

				int pos = i3;
				float offsetX = cm.getLayout().getStart() + step * pos;

				if (centered) {
					offsetX += step / 2; // center of category axis division
				}

				// An inverted base axis mirrors the data index while x stays in place.
				int id = pos;
				if (baseAxis.isInverted()) {
					id = count - 1 - pos;
				}
				DataPoint dp = dataSet.getPoint(id);

				double unusedValue = 0;
				double subsum = 0;
				double total = 0;

				// A missing or null value leaves the subtotal at zero, so that edge lies on the
				// zero line.
				if ((dp != null) && !(dp.isNull())) {
					shownPoints[i] = dp;
					subsum = dp.getValue();
					// add the values of the series below
					for (int n = 0; n < stackPos; n++) {
						// Series below add their values at the same data index, null or not.
						DataPoint dp2 = ((Series) seriesList.get(n)).getDataSet().getPoint(id);

						if (dp2 != null) {
							subsum += dp2.getValue();
						}
					}
				}

				// The total is the sum of magnitudes over all series at this index, e.g. 20, -10,
				// 30 gives 60.
				for (int n = 0; n < seriesList.size(); n++) {
					DataPoint dp2 = ((Series) seriesList.get(n)).getDataSet().getPoint(id);

					if (dp2 != null) {
						total += Math.abs(dp2.getValue());
					}
				}

				float height;
				if (!val) {
					// Without percentages, height is the subtotal's magnitude over the axis range
					// times the unit length.
					height = (float) Math.abs(subsum) / (float) (valueAxis.getMax() - valueAxis.getMin()) * cm.getLayout().getUnit();
				} else {
					// With percentages a category totalling zero keeps its edge on the zero line,
					// so every band holds one edge per category.
					if (total == 0) {
						height = 0;
					} else {
						height = (float) Math.abs(subsum) * 100.0F / (float) total / (float) (valueAxis.getMax() - valueAxis.getMin()) * cm.getLayout().getUnit();
					}
				}

				float topY;
				if (!valueAxis.isInverted()) {
					// Non-positive subtotals go below the zero line, or above it when inverted.
					if (subsum <= 0) {
						topY = offsetY + height;
					} else {
						topY = offsetY - height;
					}
				} else {
					if (subsum <= 0) {
						topY = offsetY - height;
					} else {
						topY = offsetY + height;
					}
				}

				// Every category gets a top edge, shown or not, so each band has one pair per
				// category.
				Point[] top = makeEdgePoints(
						cm,
						offsetX, barWidth,
						topY, impl);

				ListAdder.add(edges, (Object) top);

				// Labels are only made for real values.
				if ((dp != null) && !(dp.isNull())) {
					Point pt = new Point(0, 0);
					// The edge pair of the band below, at the same category position.
					Point[] below = (Point[]) previousEdges.get(pos);

					// the visible side depends on the view angle
					if ((cm.getAngle() >= 90) && (cm.getAngle() < 270)) {
						// The anchor x comes from the visible side of the top edge, and y is
						// midway between that edge and the one below.
						pt.setX(top[1].getX());
						pt.setY((below[1].getY() + top[1].getY()) / 2);
					} else {
						pt.setX(top[0].getX());
						pt.setY((below[0].getY() + top[0].getY()) / 2);
					}

					ListAdder.add(labels, (Object) new Object[]{seriesIndex, id, pt});
				}
			}

			// This series' edges become the next band in the list.
			ListAdder.add(bands, (Object) edges);

			// The next series measures its label from these edges.
			previousEdges = edges;

		}

		// All bands are filled in one pass once every series is laid out.
		fillSeriesBands(impl, cm, shownPoints, bands);

		// Labels are drawn after the fills.
		Segments.draw(impl, cm, labels);

	}

	/**
	 * Variant of paintStackedBars for a base axis positioned by category
	 * values.
	 */
	static void paintStackedBarsSingle(GraphicsContext impl, ChartRenderContext cm, float offset, double origin, boolean val) throws Exception {

		// Category-value variant of paintStackedBars: categories come from the X data, bars are
		// placed by parsed value, and there is no two-category check.
		final PlotModel pm = cm.getPlotModel();
		pm.prepare();

		Axis valueAxis = cm.getAxisY();
		Axis baseAxis = cm.getAxisX();

		float barGap = cm.getBarGap() / 100f;
		float barOverlap = cm.getBarOverlap() / 100f;
		float barSpacing = cm.getBarSpacing() / 100f;
		float unused = 0;

		// y of the value axis' zero line
		float offsetY;
		// Zero line found the same way as in paintStackedBars.
		if (!valueAxis.isInverted()) {
			offsetY = cm.getLayout().getEnd()
					- cm.getLayout().getUnit()
					+ (float) valueAxis.getMax() / (float) (valueAxis.getMax() - valueAxis.getMin()) * cm.getLayout().getUnit();
		} else {
			offsetY = cm.getLayout().getEnd()
					- (float) valueAxis.getMax() / (float) (valueAxis.getMax() - valueAxis.getMin()) * cm.getLayout().getUnit();
		}

		ArrayList labels = new ArrayList();

		int precision = baseAxis.getStepCount();
		int firstTick = (int) baseAxis.getMin();
		int lastTick = (int) baseAxis.getMax();
		int interval = 0;
		int sections;
		boolean centered = baseAxis.isCategory() || cm.isStacked();

		// TickMath sections over the truncated axis bounds, one more when centred.
		if (centered) {
			sections = TickMath.count(precision, lastTick, firstTick, cm.getMode()) + 1;
		} else {
			sections = TickMath.count(precision, lastTick, firstTick, cm.getMode());
			sections = sections != 0 ? sections : 1;
		}

		float step = cm.getLayout().getTotal() / sections; // length of a category division

		float barWidth = (step * barGap) / (1 + barOverlap);

		// Categories bound every loop in this method.
		ArrayList categories = CategoryValues.collect(cm.getPlotModel().getXData(), cm.getMode());
		int categoryCount = categories.size();

		// the bottom edge line at the offset
		ArrayList bands = new ArrayList();
		ArrayList baseEdges = new ArrayList();

		// Base edges are made at each category's value-based position.
		for (int i = 0; i < categoryCount; i++) {
			// Position is the tick distance from the truncated axis minimum times the step.
			float position = step * TickMath.count(
					precision,
					TickMath.count(
							precision,
							IntParser.parse(BuilderText.toText(categories.get(i))),
							cm.getMode()),
					(int) baseAxis.getMin(), cm.getMode());
			float offsetX = cm.getLayout().getStart() + position;
			if (centered) {
				offsetX += step / 2;
			}
			// Edge pair on the offset line, band 0.
			ListAdder.add(baseEdges, (Object) makeEdgePoints(cm, offsetX, barWidth, offset, impl));
		}

		ListAdder.add(bands, (Object) baseEdges);

		List seriesList = pm.getSeries();
		// Last shown point per series, for shading; may stay null.
		DataPoint[] shownPoints = new DataPoint[seriesList.size()];
		ArrayList previousEdges = null;

		for (int i = 0; i < seriesList.size(); i++) {
			Series current = (Series) seriesList.get(i);
			int seriesIndex = current.getIndex();
			int stackPos = i;

			DataSet dataSet = current.getDataSet();

			ArrayList edges = new ArrayList();

			if (i == 0) {
				previousEdges = baseEdges;
			}

			// Same category positions as the base edges, so pairs line up by index.
			for (int i3 = 0; i3 < categoryCount; i3++) {

				int pos = i3;
				// Recomputes the same position as in the base-edge loop.
				float position = step * TickMath.count(
						precision,
						TickMath.count(
								precision,
								IntParser.parse(BuilderText.toText(categories.get(pos))),
								cm.getMode()),
						(int) baseAxis.getMin(), cm.getMode());
				float offsetX = cm.getLayout().getStart() + position;
				if (centered) {
					offsetX += step / 2;
				}

				// The data index mirrors on an inverted base axis.
				int id = pos;
				if (baseAxis.isInverted()) {
					id = categoryCount - 1 - pos;
				}
				DataPoint dp = dataSet.getPoint(id);

				double unusedValue = 0;
				double subsum = 0;
				double total = 0;

				// A missing value leaves the subtotal at zero, so its edge sits on the zero line.
				if ((dp != null) && !(dp.isNull())) {
					shownPoints[i] = dp;
					subsum = dp.getValue();
					// add the values of the series below
					for (int n = 0; n < stackPos; n++) {
						DataPoint dp2 = ((Series) seriesList.get(n)).getDataSet().getPoint(id);

						if (dp2 != null) {
							subsum += dp2.getValue();
						}
					}
				}

				// Here null-flagged points are left out of the total as well.
				for (int n = 0; n < seriesList.size(); n++) {
					DataPoint dp2 = ((Series) seriesList.get(n)).getDataSet().getPoint(id);

					if (dp2 != null && !dp2.isNull()) {
						total += Math.abs(dp2.getValue());
					}
				}

				float height;
				if (!val) {
					height = (float) Math.abs(subsum) / (float) (valueAxis.getMax() - valueAxis.getMin()) * cm.getLayout().getUnit();
				} else {
					// A zero total gives zero height in percent mode.
					if (total == 0) {
						height = 0;
					} else {
						height = (float) Math.abs(subsum) * 100.0F / (float) total / (float) (valueAxis.getMax() - valueAxis.getMin()) * cm.getLayout().getUnit();
					}
				}

				float topY;
				if (!valueAxis.isInverted()) {
					if (subsum <= 0) {
						topY = offsetY + height;
					} else {
						topY = offsetY - height;
					}
				} else {
					if (subsum <= 0) {
						topY = offsetY - height;
					} else {
						topY = offsetY + height;
					}
				}

				// Every category gets an edge pair, shown or not.
				Point[] top = makeEdgePoints(cm, offsetX, barWidth, topY, impl);

				ListAdder.add(edges, (Object) top);

				if ((dp != null) && !(dp.isNull())) {
					Point pt = new Point(0, 0);
					// Edge pair of the band beneath, at the same category index.
					Point[] below = (Point[]) previousEdges.get(pos);

					// the visible side depends on the view angle
					if ((cm.getAngle() >= 90) && (cm.getAngle() < 270)) {
						pt.setX(top[1].getX());
						pt.setY((below[1].getY() + top[1].getY()) / 2);
					} else {
						pt.setX(top[0].getX());
						pt.setY((below[0].getY() + top[0].getY()) / 2);
					}

					ListAdder.add(labels, (Object) new Object[]{seriesIndex, id, pt});
				}
			}

			// The next series labels against these edges.
			previousEdges = edges;
			ListAdder.add(bands, (Object) edges);

		}

		// Bands are filled after every series is laid out, then labels are drawn.
		fillSeriesBands(impl, cm, shownPoints, bands);

		Segments.draw(impl, cm, labels);

	}

	/**
	 * Fill up the regions formed by the bottom and top edge lines of a series.
	 * The list holds pairs of bottom and top edge points per category.
	 */
	private static void fillRegions(GraphicsContext impl, ChartRenderContext cm, DataPoint dp, List llp) {
		// pad entries carry no edge points
		llp = new ArrayList(llp);
		// The nulls are removed from a copy, so the caller's list is left untouched.
		llp.removeAll(Collections.singleton(null));
		// Fewer than four entries means fewer than two edge pairs, which enclose no region.
		if (llp.size() < 4) {
			return;
		}

		// The shading and outline come from dp, so without it nothing can be drawn.
		if (dp == null) {
			return;
		}

		// Entries come in pairs, bottom edge then top edge, so half the list length is the number
		// of categories; null pad entries were removed above.
		Point[] toY0 = new Point[llp.size() / 2];
		Point[] toY1 = new Point[llp.size() / 2];
		Point[] baseY0 = new Point[llp.size() / 2];
		Point[] baseY1 = new Point[llp.size() / 2];

		ArrayFill.fill(toY0);
		ArrayFill.fill(toY1);
		ArrayFill.fill(baseY0);
		ArrayFill.fill(baseY1);

		// From paintSingleBarSeries, the first entry of each pair is the bottom edge at height 0
		// and the second is the top edge at the value.
		for (int i = 0; i < llp.size(); i += 2) {
			Point[] first = (Point[]) llp.get(i);
			Point[] second = (Point[]) llp.get(i + 1);
			// Index 0 and index 1 of an edge are its two sides; separate arrays keep each side as
			// its own line.
			toY0[i / 2] = first[0]; // first edge point
			toY1[i / 2] = first[1]; // last edge point
			baseY0[i / 2] = second[0]; // first edge point
			baseY1[i / 2] = second[1]; // last edge point
		}

		// Each neighbouring pair of categories forms one segment, filled as one quad or split in
		// two.
		for (int i = 1; i < toY0.length; i++) {

			// Eight points: indices 0–3 form the quad from the first-entry edges, 4–7 the quad
			// from the second-entry edges.
			Point[] area = new Point[8];
			ArrayFill.fill(area);

			Point center1 = null;
			Point center2 = null;

			// check whether the two lines cross between the categories
			Point[] temp = new Point[]{center1};

			// The bottom and top side-0 lines cross when the value passes the origin between the
			// categories, e.g. 20 then -10 with origin 0.
			boolean flag = lineIntersection(
					toY0[i - 1],
					toY0[i], baseY0[i - 1], baseY0[i], temp);
			// lineIntersection always stores a point in the slot, even when it returns false.
			center1 = temp[0];

			// If only the side-0 lines cross, this segment gets no fill.
			if (flag) {
				// intersection ok, check other side
				Point[] temp2 = new Point[]{center2};
				// The side-1 lines are checked for the matching crossing.
				boolean flag2 = lineIntersection(
						toY1[i - 1],
						toY1[i], baseY1[i - 1], baseY1[i], temp2);
				center2 = temp2[0];

				// fill two sections divided by the crossing
				if (flag2) {
					// First half: from the left category up to the crossing points on both sides.
					area[0] = toY0[i - 1];
					area[1] = center1;
					area[2] = center2;
					area[3] = toY1[i - 1];
					area[4] = baseY0[i - 1];
					area[5] = center1;
					area[6] = center2;
					area[7] = baseY1[i - 1];
					fillQuad(impl, cm, dp, area);

					// Second half: from the crossing points to the right category.
					area[0] = center1;
					area[1] = toY0[i];
					area[2] = toY1[i];
					area[3] = center2;
					area[4] = center1;
					area[5] = baseY0[i];
					area[6] = baseY1[i];
					area[7] = center2;

					fillQuad(impl, cm, dp, area);
				}
			} else {
				// fill entire quad
				area[0] = toY0[i - 1];
				// No crossing: one quad spans both categories on each side.
				area[1] = toY0[i];
				area[2] = toY1[i];
				area[3] = toY1[i - 1];
				area[4] = baseY0[i - 1];
				area[5] = baseY0[i];
				area[6] = baseY1[i];
				area[7] = baseY1[i - 1];

				// fillQuad also adds the side face at the right-hand category.
				fillQuad(impl, cm, dp, area);
			}
		}

		// fill up the remaining strip
		fillStrip(impl, cm, dp, toY0, toY1, baseY0, baseY1);

	}

	/**
	 * Get the point of intersection of two lines
	 */
	private static boolean lineIntersection(Point high1, Point high2, Point higher1, Point higher2, Point[] area) {
		// The slot is filled with a new point first, so callers always get a non-null point; it
		// stays (0,0) on the early returns below.
		area[0] = new Point(0, 0);

		// A vertical segment would divide by zero in the slope, so it counts as no crossing.
		if ((high1.getX() == high2.getX()) || (higher1.getX() == higher2.getX())) {
			return false;
		}

		// the line to the top
		float m1 = (high1.getY() - high2.getY()) / (high1.getX() - high2.getX());
		// the constant in y = Mx + C where C = y - Mx
		float value1 = high1.getY() - m1 * high1.getX();

		// the line to the bottom
		float value2 = (higher1.getY() - higher2.getY())
				/ (higher1.getX() - higher2.getX());

		// the constant in y = Mx + C where C = y - Mx
		float value3 = higher1.getY()
				- value2 * higher1.getX();

		// Equal slopes mean parallel lines with no single crossing.
		if (m1 == value2) {
			return false;
		}

		// x = (c2 - c1) / (m1 - m2); e.g. y = x and y = -x + 10 meet at x = 5, y = 5.
		area[0].setX((value3 - value1) / (m1 - value2));
		// y is read back from the first line.
		area[0].setY(m1 * area[0].getX() + value1);

		// the intersection must lie between the two points of each line
		if (!((high1.getX() < area[0].getX() && high2.getX() > area[0].getX() && higher1
				.getX() < area[0].getX() && higher2.getX() > area[0].getX())
				|| (high1.getX() > area[0].getX()
						&& high2.getX() < area[0].getX()
						&& higher1.getX() > area[0].getX() && higher2.getX() < area[0]
						.getX()))) {
			// The crossing must lie strictly inside both x ranges, with both lines running the
			// same direction; touching an end point does not count.
			return false;
		}

		// The slot now holds a crossing inside both segments.
		return true;
	}

	/**
	 * Fills one segment of fillRegions as two faces and a side. area[0..3] and area[4..7] are the
	 * two quads, each in corner order, and dp supplies the shading and outline.
	 */
	private static void fillQuad(GraphicsContext impl, ChartRenderContext cm, DataPoint dp, Point[] area) {

		// Each face is filled with this shading and added to dp's outline.
		Shading os = dp.getShading();

		LinePath fa = new LinePath();

		fa.setPoints(area);

		// The outline shape is first set to the full eight-point path; each face is added as a
		// path afterwards.
		dp.getOutline().setShape(fa);

		// Set to 1 when the first quad lies lower on screen than the second.
		int orderOfFill = 0;

		// The sums of four y values compare the same way averages would, with no division.
		float upperYAverage = area[0].getY() + area[1].getY() + area[2].getY()
				+ area[3].getY();
		float lowerYAverage = area[4].getY() + area[5].getY() + area[6].getY()
				+ area[7].getY();

		// A larger y sum means lower on screen, since y grows downward.
		if (upperYAverage > lowerYAverage) {
			orderOfFill = 1;
		}

		// A positive baseline fills the upper quad first when it lies lower; a zero or negative
		// baseline takes the opposite order.
		if (cm.getBaseline() > 0) {

			// Both faces use the same factor 0.6666667F; only their order changes.
			if (orderOfFill == 1) {
				// upper half then lower half
				fa = new LinePath();
				fa.setPoints(new Point[]{area[0], area[1], area[2], area[3]});

				os.fill(fa, 0.6666667F);

				dp.getOutline().addPath(fa);

				fa = new LinePath();
				fa.setPoints(new Point[]{area[4], area[5], area[6], area[7]});
				os.fill(fa, 0.6666667F);

				dp.getOutline().addPath(fa);

			} else {
				// lower half then upper half
				fa = new LinePath();
				fa.setPoints(new Point[]{area[4], area[5], area[6], area[7]});
				os.fill(fa, 0.6666667F);

				dp.getOutline().addPath(fa);

				fa = new LinePath();
				fa.setPoints(new Point[]{area[0], area[1], area[2], area[3]});
				os.fill(fa, 0.6666667F);

				dp.getOutline().addPath(fa);

			}
		} else {
			// Opposite order from the positive-baseline case.
			if (orderOfFill != 1) {
				// upper half then lower half
				fa = new LinePath();
				fa.setPoints(new Point[]{area[0], area[1], area[2], area[3]});

				os.fill(fa, 0.6666667F);

				dp.getOutline().addPath(fa);

				fa = new LinePath();
				fa.setPoints(new Point[]{area[4], area[5], area[6], area[7]});
				os.fill(fa, 0.6666667F);

				dp.getOutline().addPath(fa);

			} else {
				// lower half then upper half
				fa = new LinePath();
				fa.setPoints(new Point[]{area[4], area[5], area[6], area[7]});
				os.fill(fa, 0.6666667F);

				dp.getOutline().addPath(fa);

				fa = new LinePath();
				fa.setPoints(new Point[]{area[0], area[1], area[2], area[3]});
				os.fill(fa, 0.6666667F);

				dp.getOutline().addPath(fa);
			}
		}
		// Every branch below fills the same side face with factor 0.5F; angles above 360 match
		// none of them and get no side face.
		if ((cm.getAngle() > 90) && (cm.getAngle() != 360)) {
			// The side face is built from points 1, 2, 6 and 5, the right-hand corners of both
			// quads.
			if ((cm.getAngle() > 90) && (cm.getAngle() <= 180)) {
				// the side facing the viewer
				fa = new LinePath();
				// The side face shares the quads' right-hand edges, so it closes the segment
				// there.
				fa.setPoints(new Point[]{area[1], area[2], area[6], area[5]});
				os.fill(fa, 0.5F);

				dp.getOutline().addPath(fa);

			} else if ((cm.getAngle() > 180) && (cm.getAngle() <= 270)) {
				// the side facing the viewer
				fa = new LinePath();
				fa.setPoints(new Point[]{area[1], area[2], area[6], area[5]});
				os.fill(fa, 0.5F);

				dp.getOutline().addPath(fa);

			} else if ((cm.getAngle() > 270) && (cm.getAngle() < 360)) {
				// the side facing the viewer
				fa = new LinePath();
				fa.setPoints(new Point[]{area[1], area[2], area[6], area[5]});
				os.fill(fa, 0.5F);

				dp.getOutline().addPath(fa);

			}
		} else {
			// the side facing the viewer
			fa = new LinePath();
			// Angles up to 90, and exactly 360, also fill this face.
			fa.setPoints(new Point[]{area[1], area[2], area[6], area[5]});
			os.fill(fa, 0.5F);

			dp.getOutline().addPath(fa);

		}
	}

	/**
	 * Fills the strip between the top and bottom line on the visible side.
	 */
	private static void fillStrip(GraphicsContext impl, ChartRenderContext cm, DataPoint dp, Point[] toY0, Point[] toY1, Point[] baseY0, Point[] baseY1) {
		// The shading comes from the series' representative point.
		Shading os = dp.getShading();
		// Angles in (90,270] use the side-1 lines; above 360 nothing is drawn; every other angle
		// uses the side-0 lines.
		if ((cm.getAngle() > 90) && (cm.getAngle() != 360)
				&& ((cm.getAngle() <= 270) || (cm.getAngle() >= 360))) {
			// This inner test is true for every angle in (90,270] and false above 360.
			if (((cm.getAngle() > 90) && (cm.getAngle() <= 180))
					|| ((cm.getAngle() > 180) && (cm.getAngle() <= 270))) {
				// The strip runs along one side's first-entry line and back along the second-entry
				// line.
				Point[] area = new Point[toY1.length * 2];
				ArrayFill.fill(area);

				// Points run left to right on one line, then back on the other, closing the
				// polygon.
				for (int i = 0; i < toY1.length; i++) {
					area[i] = toY1[i];
					area[area.length - 1 - i] = baseY1[i];
				}
				LinePath fa = new LinePath();

				fa.setPoints(area);
				// The strip is filled without a factor, unlike the quad faces.
				os.fill(fa);

				dp.getOutline().addPath(fa);
			}
		} else {
			// The side-0 lines form the strip for the remaining angles.
			Point[] area = new Point[toY0.length * 2];
			ArrayFill.fill(area);

			for (int i = 0; i < toY0.length; i++) {
				area[i] = toY0[i];
				area[area.length - 1 - i] = baseY0[i];
			}
			LinePath fa = new LinePath();

			fa.setPoints(area);
			os.fill(fa);

			dp.getOutline().addPath(fa);
		}
	}

	/**
	 * Create the two edge points of a bar at the given x and y.
	 */
	private static Point[] makeEdgePoints(ChartRenderContext ga, float offset, float brla, float offsetY, GraphicsContext impl) {
		// Builds the two points of a bar edge at one x and height.
		Point[] edgePoints = new Point[2];
		ArrayFill.fill(edgePoints);

		// The layout midpoint decides which pair of Segments selectors is used.
		float max = ga.getLayout().getMid();
		// An x at or left of the midpoint uses selectors 0 and 3; one to the right uses 1 and 2.
		if (offset <= max) {
			float span = 2.0F * (max - offset);
			// The span is twice the distance to the midpoint, e.g. midpoint 200 and x 150 give
			// 100.
			edgePoints[0] = Segments.segment(ga, offsetY, span, brla, 0);
			edgePoints[1] = Segments.segment(ga, offsetY, span, brla, 3);
		} else {
			// Right of the midpoint the span is measured the other way, e.g. x 260 gives 120.
			float span = 2.0F * (offset - max);
			edgePoints[0] = Segments.segment(ga, offsetY, span, brla, 1);
			edgePoints[1] = Segments.segment(ga, offsetY, span, brla, 2);
		}
		return edgePoints;
	}

	/**
	 * Fill up the bands between the different series and the plugs at their
	 * ends. The first entry of the list is the bottom edge line.
	 */
	private static void fillSeriesBands(GraphicsContext impl, ChartRenderContext cm, DataPoint[] lsp, List llll) {
		// Only the base line exists, so there is no band to fill.
		if (llll.size() < 2) {
			return;
		}

		// Entry 0 is the base edges; every later entry is the top of one series band.
		List category = (List) llll.get(0); // the bottom edge line

		if (llll.size() < 2) {
			return;
		}

		List second = (List) llll.get(1);

		// The top of the highest series is compared with the base line segment by segment.
		List ts = (List) llll.get(llll.size() - 1);

		// crossing points of the top line with the bottom line
		Point[] interY = null;

		// Each step compares category axisX-1 with category axisX.
		for (int axisX = 1; axisX < category.size(); axisX++) {

			// Only a baseline at or above zero fills these segment faces; a negative baseline
			// skips them.
			if (cm.getBaseline() >= 0) {

				int top = llll.size() - 1;
				// Entry k of the bands belongs to series k-1, so the top band uses the last shown
				// point.
				DataPoint dp = lsp[top - 1];
				if (dp == null) {
					continue;
				}
				Shading os = dp.getShading();

				// A one-slot array lets crossingPoints hand back the pair of crossing points.
				Point[][] crossing = new Point[][]{interY};

				// The crossing flag reports only the side-0 lines.
				boolean flag2 = crossingPoints(ts, category, axisX, crossing);
				interY = crossing[0];

				// A normal value axis fills the top band's face where it lies above the base at
				// both ends; an inverted one fills around the crossing.
				if (!(cm.getAxisY().isInverted())) {
					// the top line lies fully above the bottom line here
					if (isBelowBoth(ts, category, axisX)) {

						// The face is built from the top band's edges at both ends of the segment.
						List cat3 = (List) llll.get(top);

						// Four corners: the left edge's two sides, then the right edge's in
						// reverse so the path closes.
						Point[] stack = new Point[4];
						ArrayFill.fill(stack);

						Point[] left = (Point[]) cat3.get(axisX - 1);
						stack[0] = left[0];
						stack[1] = left[1];

						// The right edge is added in reverse order.
						Point[] right = (Point[]) cat3.get(axisX);
						stack[2] = right[1];
						stack[3] = right[0];

						LinePath stackArea = new LinePath();

						stackArea.setPoints(stack);
						// The face uses factor 0.6666667F, like the quads in fillQuad.
						os.fill(stackArea, 0.6666667F);

						dp.getOutline().addPath(stackArea);

					}

				} else if (flag2) {
					// On an inverted axis the face splits at the crossing points.
					List ptoni = (List) llll.get(top);

					Point[] waS = new Point[4];
					ArrayFill.fill(waS);

					Point[] test = (Point[]) ptoni.get(axisX - 1);
					// When the crossing lies lower on screen than the top edge's side 0, the base
					// edge is used for this end, otherwise the top edge.
					if (interY[0].getY() >= test[0].getY()) {
						Point[] base = (Point[]) category.get(axisX - 1);
						waS[0] = base[0];
						waS[1] = base[1];
						waS[2] = interY[1];
						waS[3] = interY[0];
					} else {
						// The top edge at the left category closes this face.
						waS[0] = test[0];
						waS[1] = test[1];
						waS[2] = interY[1];
						waS[3] = interY[0];
					}

					LinePath waArea = new LinePath();

					waArea.setPoints(waS);
					os.fill(waArea, 0.6666667F);

					dp.getOutline().addPath(waArea);

					// The right end is chosen the same way as the left.
					test = (Point[]) ptoni.get(axisX);
					if (interY[0].getY() >= test[0].getY()) {
						Point[] base = (Point[]) category.get(axisX);
						waS[0] = base[0];
						waS[1] = base[1];
						waS[2] = interY[1];
						waS[3] = interY[0];
					} else {
						waS[0] = test[0];
						waS[1] = test[1];
						waS[2] = interY[1];
						waS[3] = interY[0];
					}

					waArea = new LinePath();

					waArea.setPoints(waS);
					os.fill(waArea, 0.6666667F);

					dp.getOutline().addPath(waArea);

				}

			} else if (!(cm.getAxisY().isInverted())) {
			}

		}

		// now fill the plugs at the ends of each band
		for (int axisX = 1; axisX < llll.size(); axisX++) {

			// Plugs close the end of each band; band k is skipped when series k-1 shows no point.
			DataPoint dp = lsp[axisX - 1];
			if (dp == null) {
				continue;
			}
			Shading os = dp.getShading();

			// The lower edges come from the previous list and the upper ones from this band.
			List ptoni = (List) llll.get(axisX - 1);
			List ts1 = (List) llll.get(axisX);

			Point[] top, bottom;

			// Up to 180 degrees the plug sits at the last category, beyond that at the first.
			if (cm.getAngle() <= 180) {
				top = (Point[]) ptoni.get(ptoni.size() - 1);
				bottom = (Point[]) ts1.get(ts1.size() - 1);
			} else {
				top = (Point[]) ptoni.get(0);
				bottom = (Point[]) ts1.get(0);
			}

			LinePath plugArea = new LinePath();

			// Corners: both sides of the lower edge, then the upper edge in reverse.
			plugArea.setPoints(new Point[]{top[0], top[1], bottom[1], bottom[0]});
			// Plugs use factor 0.5F, like the side faces in fillQuad.
			os.fill(plugArea, 0.5F);

			dp.getOutline().addPath(plugArea);

		}

		// fill each band for the series ranges
		for (int axisX = 1; axisX < llll.size(); axisX++) {

			// Each band with a shown point is filled as one polygon.
			DataPoint dp = lsp[axisX - 1];
			if (dp == null) {
				continue;
			}
			Shading os = dp.getShading();

			List ptoni = (List) llll.get(axisX - 1);
			List ts1 = (List) llll.get(axisX);

			// Two points per category: the lower line left to right, then the upper line back.
			int length = ts1.size() * 2;
			Point[] waS = new Point[length];
			ArrayFill.fill(waS);

			// Both lists hold one pair per category, so the same index reaches the same category.
			for (int ch = 0; ch < ptoni.size(); ch++) {
				Point[] test = (Point[]) ptoni.get(ch);
				Point[] test2 = (Point[]) ts1.get(ch);

				// Angles in (90,270] and above 360 use side 1 of each edge; the rest use side 0.
				if ((cm.getAngle() > 90) && (cm.getAngle() != 360)
						&& ((cm.getAngle() <= 270) || (cm.getAngle() >= 360))) {
					// side view
					waS[ch] = test[1];
					waS[length - ch - 1] = test2[1];
				} else {
					waS[ch] = test[0];
					waS[length - ch - 1] = test2[0];
				}
			}

			LinePath waArea = new LinePath();

			waArea.setPoints(waS);
			// The band is filled with no factor and added to the outline.
			os.fill(waArea);

			dp.getOutline().addPath(waArea);
		}
	}

	/**
	 * Checks whether the first line lies above the second line at both ends
	 * of the segment ending at axisX.
	 */
	private static boolean isBelowBoth(List categoryStart, List al, int axisX) {
		// Compares the side-0 points of both lists at the two ends of the segment.
		Point temp0 = ((Point[]) categoryStart.get(axisX - 1))[0];
		Point temp1 = ((Point[]) categoryStart.get(axisX))[0];
		Point temp2 = ((Point[]) al.get(axisX - 1))[0];
		Point temp3 = ((Point[]) al.get(axisX))[0];

		// A smaller y is higher on screen, so true means the first list lies above the second at
		// both categories, e.g. y 50 and 60 against 120 and 130.
		if (temp0.getY() < temp2.getY() && temp1.getY() < temp3.getY()) {
			return true;
		}

		return false;
	}

	/**
	 * Computes where the two lines cross on both edges; the result reports
	 * the crossing on the first edge.
	 */
	private static boolean crossingPoints(List categoryStart, List al, int axisX, Point[][] interY) {
		// Side-0 points of both lines at the segment ends.
		Point temp0 = ((Point[]) categoryStart.get(axisX - 1))[0];
		Point temp1 = ((Point[]) categoryStart.get(axisX))[0];
		Point temp2 = ((Point[]) al.get(axisX - 1))[0];
		Point temp3 = ((Point[]) al.get(axisX))[0];

		Point[] temp = new Point[1];
		// Only this result is returned.
		boolean flag = lineIntersection(temp0, temp1, temp2, temp3, temp);
		Point lc0 = temp[0];

		// Side-1 points at the same segment ends.
		Point temp4 = ((Point[]) categoryStart.get(axisX - 1))[1];
		Point temp5 = ((Point[]) categoryStart.get(axisX))[1];
		Point temp6 = ((Point[]) al.get(axisX - 1))[1];
		Point temp7 = ((Point[]) al.get(axisX))[1];

		Point[] temp3x = new Point[1];
		// Its result is ignored; lc1 may be (0,0) or a crossing outside the segment.
		lineIntersection(temp4, temp5, temp6, temp7, temp3x);
		Point lc1 = temp3x[0];

		// The pair is side-0 crossing first, side-1 crossing second, as fillSeriesBands reads it.
		interY[0] = new Point[2];
		ArrayFill.fill(interY[0]);

		interY[0][0] = lc0;
		interY[0][1] = lc1;

		// Reports whether the side-0 lines really cross inside the segment.
		return flag;
	}

}
