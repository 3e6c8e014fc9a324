/*
 * Builds a single straight segment for one cell border edge and also paints borders through the
 * inherited graphic context. buildPath reads the border's top and bottom styles, width and hidden
 * flag from the inherited shape. It compares the shape's width and height with the border width to
 * decide whether the edge runs vertically, horizontally or diagonally, then returns a LinePath
 * with one line whose ends are inset by amounts that depend on style, width and which style getter
 * was non-zero. The shape's direction field sets the endpoint order. paint switches the graphic
 * context to unit 4 around one different_width_border call and then restores the previous unit.
 */
package com.priredex.export.birt.xlsx.obfuscated;

/**
 * Declares no fields of its own: shape, graphic, offsetX and offsetY are inherited, and the class
 * adds only the constructor and its overrides of buildPath and paint.
 */
class CellBorderRenderer extends LineRenderer {

	/**
	 * Forwards every argument unchanged to the LineRenderer constructor and does no setup of its
	 * own, so any state that buildPath and paint read must already be set by the superclass.
	 */
	CellBorderRenderer(GraphicContext graphic, float X1, float Y1, Renderer renderer) {
		super(graphic, X1, Y1, renderer);
	}

	@Override
	LinePath buildPath(ScreenArea screen) {
		// TOP and LEFT are local zeros that are never reassigned, so every coordinate below is
		// shape.getX() or shape.getY() plus the computed inset; they add nothing to any result.
		float TOP = 0, LEFT = 0;
		// Starts at 1, so a border whose top and bottom style getters both return 0 takes the
		// style 1 branch of the diagonal switch and the default branches of the vertical and
		// horizontal switches.
		int lineStyle = 1;
		// fTop and fBottom record, as 0 or 1, which style getters returned a non-zero value.
		// Because lineStyle only changes when a flag is set, any lineStyle other than 1 means at
		// least one flag is 1. Several branches below depend on this.
		int fTop = 0;
		int fBottom = 0;
		LinePath Res;

		// The top style is read before the bottom style, so when both are non-zero the bottom
		// style becomes lineStyle and both flags are set; for example, top 3 and bottom 5 give
		// lineStyle 5, fTop 1 and fBottom 1.
		if (shape.getBorder().getTopStyle() != 0) {
			lineStyle = shape.getBorder().getTopStyle();
			fTop = 1;
		}
		// A bottom-only border leaves fTop at 0. The inset branches below mostly treat that case
		// as "no inset at the start".
		if (shape.getBorder().getBottomStyle() != 0) {
			lineStyle = shape.getBorder().getBottomStyle();
			fBottom = 1;
		}

		// The path is created before the hidden test, so a hidden border still gets a non-null,
		// empty LinePath back instead of null.
		Res = new LinePath();

		// All geometry is skipped for hidden borders; paint applies the same isHidden test before
		// drawing.
		if (!shape.getBorder().isHidden()) {
			PathPoint vPt2, vPt1;

			// Create all possible points. Not all would be used.
			vPt1 = new PathPoint();

			vPt2 = new PathPoint();

			// vertical segment
			if (shape.getWidth() <= shape.getBorder().getWidth()) {
				// This is the vertical case, where the shape is no wider than the border line.
				// Both ends share x = shape.getX() + screen.getWidth() / 2, for example 10 + 4 / 2
				// = 12. Every branch below moves both y ends down by the same amount, so the
				// segment length always equals shape.getHeight().
				switch (lineStyle) {
				case 5:
					// Style 5 keeps the unshifted range for borders up to width 1. A wider border
					// moves both ends down by half its width; for example, width 3 runs from
					// getY() + 1.5 to getY() + height + 1.5.
					if (shape.getBorder().getWidth() <= (float) 1.0) {
						vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
								.getY()
								+ TOP);
						vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
								.getY()
								+ TOP + shape.getHeight());
					} else {
						// The half-width shift is applied to both ends, so the segment keeps its
						// length and only slides down.
						vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
								.getY()
								+ TOP + shape.getBorder().getWidth() / 2);
						vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
								.getY()
								+ TOP + shape.getHeight() + shape.getBorder().getWidth() / 2);
					}
					break;
				// Styles 3 and 4 end up with the same result here: both ends move down when the
				// top flag is set and stay put for a bottom-only border. A lineStyle of 3 requires
				// some flag, so both flags being 0 cannot reach this case.
				case 3:
					// Thin borders (width up to 1) shift by five times the width; for example,
					// width 1 moves the range from [Y, Y + height] to [Y + 5, Y + height + 5].
					if (shape.getBorder().getWidth() <= 1) {
						// The both-flags and top-only branches compute identical points; only a
						// bottom-only border falls through to the unshifted else.
						if (fTop == 1 && fBottom == 1) {
							vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getBorder().getWidth() * 5);

							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getHeight() + shape.getBorder().getWidth() * 5);
						} else if (fTop == 1 && fBottom == 0) {
							vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getBorder().getWidth() * 5);

							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getHeight() + shape.getBorder().getWidth() * 5);
						} else {
							// This branch is reached only for a bottom-only border, which keeps
							// the plain range from getY() to getY() + height.
							vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP);
							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getHeight());
						}
					} else {
						// Thicker borders shift by 1.5 times the width plus 1; for example, width
						// 2 gives 1.5 * 2 + 1 = 4, so the range becomes [Y + 4, Y + height + 4].
						if (fTop == 1 && fBottom == 1) {
							vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + 1.5f * shape.getBorder().getWidth() + 1);
							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getHeight() + 1.5f * shape.getBorder().getWidth() + 1);
						} else if (fBottom == 0) {
							// Since both flags cannot be 0 when lineStyle is 3, this test passes
							// only for a top-only border, which gets the same 1.5 * width + 1
							// shift as the branch above.
							vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + 1.5f * shape.getBorder().getWidth() + 1);

							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getHeight() + 1.5f * shape.getBorder().getWidth() + 1);
						} else {
							// This is the bottom-only border: no shift.
							vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP);

							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getHeight());
						}
					}
					break;
				// Style 4 uses the same rules as style 3. A thin border with the top flag set
				// shifts by 5 * width; for example, width 0.5 gives 2.5.
				case 4:
					if (shape.getBorder().getWidth() <= 1) {
						// These are the thin style 4 branches: both-flags and top-only shift by 5
						// * width, and bottom-only stays unshifted.
						if (fTop == 1 && fBottom == 1) {
							vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getBorder().getWidth() * 5);

							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getHeight() + shape.getBorder().getWidth() * 5);
						} else if (fTop == 1 && fBottom == 0) {
							vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getBorder().getWidth() * 5);

							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getHeight() + shape.getBorder().getWidth() * 5);
						} else {
							vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP);
							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getHeight());
						}
					} else {
						// A thick style 4 border with the top flag set shifts by 1.5 * width + 1;
						// for example, width 4 gives 7.
						if (fTop == 1 && fBottom == 1) {
							vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + 1.5f * shape.getBorder().getWidth() + 1);
							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getHeight() + 1.5f * shape.getBorder().getWidth() + 1);
						} else if (fTop == 1 && fBottom == 0) {
							vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + 1.5f * shape.getBorder().getWidth() + 1);
							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getHeight() + 1.5f * shape.getBorder().getWidth() + 1);
						} else {
							// This is the bottom-only thick style 4 border; it stays unshifted.
							vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP);
							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
									.getY()
									+ TOP + shape.getHeight());
						}
					}
					break;
				// Every other style value, including the default 1, draws the unshifted
				// full-height segment through the centre column.
				default:
					vPt1 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
							.getY()
							+ TOP);
					vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() / 2, shape
							.getY()
							+ TOP + shape.getHeight());
				}
				// Direction 1 or 4 keeps the top-to-bottom order vPt1 then vPt2. Any other value,
				// including values outside 1 to 4, reverses it, so the vertical case always adds
				// exactly one line.
				if (shape.direction == 1 || shape.direction == 4) {
					Res.addLine(vPt1, vPt2);
				} else {
					Res.addLine(vPt2, vPt1);
				}
			} else // horizontal segment
			{
				// This is the horizontal case: the shape is wider than the border but no taller
				// than it. Both ends share y = shape.getY() + screen.getHeight() / 2, the vertical
				// centre of the screen area. The nominal span is screen.getWidth() from
				// shape.getX(), and each end is trimmed or extended by style and flags.
				if (shape.getHeight() <= shape.getBorder().getWidth()) {
					switch (lineStyle) {
					// Style 3 insets according to the flags. A thin border with both flags insets
					// both ends by 5 * width; for example, x 0, screen width 100 and border 1 give
					// 5 to 95. Top-only moves both ends right by 5 * width (5 to 105). Bottom-only
					// keeps the left end and pulls the right end in (0 to 95).
					case 3:
						if (shape.getBorder().getWidth() <= (float) 1.0) {
							if (fTop == 1 && fBottom == 1) {
								vPt1 = new PathPoint(shape.getX() + LEFT + shape.getBorder().getWidth()
										* 5, shape.getY() + TOP + screen.getHeight() / 2);
								vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth()
										- shape.getBorder().getWidth() * 5, shape.getY() + TOP + screen.getHeight() / 2);
							} else if (fTop == 1 && fBottom == 0) {
								// With only the top flag, the segment keeps its full length but
								// slides right: both ends get +5 * width.
								vPt1 = new PathPoint(shape.getX() + LEFT + shape.getBorder().getWidth()
										* 5, shape.getY() + TOP + screen.getHeight() / 2);
								vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() + shape.getBorder().getWidth()
										* 5, shape.getY() + TOP + screen.getHeight() / 2);
							} else {
								// This is a bottom-only thin border: the left end sits at the
								// shape origin and only the right end is pulled in.
								vPt1 = new PathPoint(shape.getX() + LEFT, shape.getY() + TOP
										+ screen.getHeight() / 2);
								vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() - 5 * shape.getBorder().getWidth(), shape.getY()
										+ TOP + screen.getHeight() / 2);
							}
						} else {
							// Thick style 3 borders use 1.5 * width + 1 in the same pattern. For
							// example, border 2 gives an amount of 4: both flags span 4 to 96,
							// top-only spans 4 to 104, and bottom-only spans the full 0 to 100.
							if (fTop == 1 && fBottom == 1) {
								vPt1 = new PathPoint(shape.getX() + LEFT + 1.5f * shape.getBorder().getWidth()
										+ 1, shape.getY() + TOP + screen.getHeight() / 2);
								vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() - (1.5f
										* shape.getBorder().getWidth() + 1), shape.getY() + TOP + screen.getHeight() / 2);
							} else if (fTop == 1 && fBottom == 0) {
								vPt1 = new PathPoint(shape.getX() + LEFT + 1.5f * shape.getBorder().getWidth()
										+ 1, shape.getY() + TOP + screen.getHeight() / 2);

								vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() + 1.5f
										* shape.getBorder().getWidth() + 1, shape.getY() + TOP + screen.getHeight() / 2);
							} else {
								// For thick style 3, a bottom-only border runs the whole screen
								// width with no inset at either end.
								vPt1 = new PathPoint(shape.getX() + LEFT, shape.getY() + TOP
										+ screen.getHeight() / 2);

								vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape.getY()
										+ TOP + screen.getHeight() / 2);
							}
						}
						break;
					// Style 4 repeats the thin pattern of style 3. It differs only for a thick
					// bottom-only border, whose right end is pulled in by 1.5 * width + 1 instead
					// of reaching the full width.
					case 4:
						// The thin style 4 branches match the thin style 3 branches point for
						// point: 5 * width insets or offsets chosen by the flags.
						if (shape.getBorder().getWidth() <= (float) 1.0) {
							if (fTop == 1 && fBottom == 1) {
								vPt1 = new PathPoint(shape.getX() + LEFT + shape.getBorder().getWidth()
										* 5, shape.getY() + TOP + screen.getHeight() / 2);
								vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth()
										- shape.getBorder().getWidth() * 5, shape.getY() + TOP + screen.getHeight() / 2);
							} else if (fTop == 1 && fBottom == 0) {
								vPt1 = new PathPoint(shape.getX() + LEFT + shape.getBorder().getWidth()
										* 5, shape.getY() + TOP + screen.getHeight() / 2);
								vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() + shape.getBorder().getWidth()
										* 5, shape.getY() + TOP + screen.getHeight() / 2);
							} else {
								vPt1 = new PathPoint(shape.getX() + LEFT, shape.getY() + TOP
										+ screen.getHeight() / 2);
								vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() - 5 * shape.getBorder().getWidth(), shape.getY()
										+ TOP + screen.getHeight() / 2);
							}
						} else {
							// For a thick style 4 border, 1.5 * width + 1 is the inset; for
							// example, border 3 gives 5.5, so a 100-wide area spans 5.5 to 94.5
							// with both flags and 5.5 to 105.5 with top only.
							if (fTop == 1 && fBottom == 1) {
								vPt1 = new PathPoint(shape.getX() + LEFT + shape.getBorder().getWidth()
										* 1.5f + 1, shape.getY() + TOP + screen.getHeight() / 2);
								vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() - (shape.getBorder().getWidth()
										* 1.5f + 1), shape.getY() + TOP + screen.getHeight() / 2);
							} else if (fTop == 1 && fBottom == 0) {
								vPt1 = new PathPoint(shape.getX() + LEFT + shape.getBorder().getWidth()
										* 1.5f + 1, shape.getY() + TOP + screen.getHeight() / 2);
								vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() + shape.getBorder().getWidth()
										* 1.5f + 1, shape.getY() + TOP + screen.getHeight() / 2);
							} else {
								vPt1 = new PathPoint(shape.getX() + LEFT, shape.getY() + TOP
										+ screen.getHeight() / 2);
								// The bottom-only thick border keeps the left end at the origin
								// and pulls the right end in; for example, border 2 gives 0 to 96
								// on a 100-wide area.
								vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() - (shape.getBorder().getWidth()
										* 1.5f + 1), shape.getY() + TOP + screen.getHeight() / 2);
							}
						}
						break;
					// Style 5 always starts at the left edge. Thin borders run the full screen
					// width. Thicker ones stop half a border width early; for example, width 100
					// with border 4 ends at x + 98.
					case 5:
						if (shape.getBorder().getWidth() <= (float) 1.0) {
							vPt1 = new PathPoint(shape.getX() + LEFT, shape.getY() + TOP
									+ screen.getHeight() / 2);
							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape.getY()
									+ TOP + screen.getHeight() / 2);
						} else {
							vPt1 = new PathPoint(shape.getX() + LEFT, shape.getY() + TOP
									+ screen.getHeight() / 2);
							vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth() - shape.getBorder().getWidth()
									/ 2, shape.getY() + TOP + screen.getHeight() / 2);
						}
						break;
					// All other styles, including 1, span the full screen width at the vertical
					// centre.
					default:
						vPt1 = new PathPoint(shape.getX() + LEFT, shape.getY() + TOP + screen.getHeight() / 2);
						vPt2 = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape.getY()
								+ TOP + screen.getHeight() / 2);
					}
					// Direction 1 or 2 draws left to right; any other value draws right to left.
					// Like the vertical case, this always adds exactly one line.
					if (shape.direction == 1 || shape.direction == 2) {
						Res.addLine(vPt1, vPt2);
					} else {
						Res.addLine(vPt2, vPt1);
					}
				} else // diagonal segment
				{
					// This is the diagonal case: the shape exceeds the border width in both width
					// and height. The arrays are scratch slots for endpoints. Slots 0 and 3 hold
					// the top-left to bottom-right diagonal, and slots 1 and 2 hold the
					// bottom-left to top-right one. Each style writes into one or two of these
					// arrays, and only two slots are filled per call.
					PathPoint[] aptPoint = new PathPoint[4];
					PathPoint[] aptPoint1 = new PathPoint[4];
					PathPoint[] aptPoint2 = new PathPoint[4];
					PathPoint[] aptPoint3 = new PathPoint[4];
					PathPoint[] aptPoint4 = new PathPoint[4];

					// The outer switch picks insets by style and the inner switch by
					// shape.direction. Directions 1 and 3 use the descending diagonal, and 2 and 4
					// the ascending one. Directions 1 and 2 add the line in slot order, and 3 and
					// 4 reverse it. The inner switches have no default and the outer default only
					// breaks, so other values leave the path empty.
					switch (lineStyle) {
					// Style 1 is the only diagonal style whose thin insets depend on the top and
					// bottom flags.
					case 1:
						switch (shape.direction) {
						case 1:
							// For a thick style 1 border in direction 1, a shallow shape (wider
							// than tall) runs exactly corner to corner. A steep shape moves the
							// start right by half the width and lifts the end by the full width;
							// for example, border 2 on a 50x100 area gives (1, 0) to (50, 98).
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint[0] = new PathPoint(shape.getX() + LEFT, shape
											.getY()
											+ TOP);
									aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
											.getY()
											+ TOP + screen.getHeight());
								} else {
									aptPoint[0] = new PathPoint(shape.getX() + LEFT
											+ shape.getBorder().getWidth() / 2, shape.getY() + TOP);

									aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
											.getY()
											+ TOP + screen.getHeight() - shape.getBorder().getWidth());
								}
							} else {
								// Thin style 1 borders move only the y ends on shallow shapes and
								// only the x ends on steep ones, by 4 * width or 1 * width chosen
								// by the flags. For example, border 1 with both flags on a 100x50
								// area gives (0, 4) to (100, 46).
								if (shape.getWidth() > shape.getHeight()) {
									if (fTop == 1 && fBottom == 1) {
										aptPoint[0] = new PathPoint(shape.getX() + LEFT, shape
												.getY()
												+ TOP + shape.getBorder().getWidth() * 4);
										aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
												.getY()
												+ TOP + screen.getHeight() - 4 * shape.getBorder().getWidth());
									} else if (fTop == 1 && fBottom == 0) {
										// With top only, the start drops by 4 * width but the end
										// rises by just 1 * width; with bottom only (else), the
										// start stays at the corner.
										aptPoint[0] = new PathPoint(shape.getX() + LEFT, shape
												.getY()
												+ TOP + shape.getBorder().getWidth() * 4);
										aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
												.getY()
												+ TOP + screen.getHeight() - 1 * shape.getBorder().getWidth());
									} else {
										aptPoint[0] = new PathPoint(shape.getX() + LEFT, shape
												.getY()
												+ TOP);
										aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
												.getY()
												+ TOP + screen.getHeight() - 4 * shape.getBorder().getWidth());
									}
								} else {
									// On steep shapes the inset is horizontal. Both flags give
									// (4w, 0) to (W - 4w, H). Top-only ends only 1 * width short
									// of the right edge. Bottom-only starts at the top-left
									// corner.
									if (fTop == 1 && fBottom == 1) {
										aptPoint[0] = new PathPoint(shape.getX() + LEFT + 4
												* shape.getBorder().getWidth(), shape.getY() + TOP);
										aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth() - 4
												* shape.getBorder().getWidth(), shape.getY() + TOP
												+ screen.getHeight());
									} else if (fTop == 1 && fBottom == 0) {
										aptPoint[0] = new PathPoint(shape.getX() + LEFT + 4
												* shape.getBorder().getWidth(), shape.getY() + TOP);
										aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth() - 1
												* shape.getBorder().getWidth(), shape.getY() + TOP
												+ screen.getHeight());
									} else {
										aptPoint[0] = new PathPoint(shape.getX() + LEFT, shape
												.getY()
												+ TOP);
										aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth() - 4
												* shape.getBorder().getWidth(), shape.getY() + TOP
												+ screen.getHeight());
									}
								}
							}
							// Direction 1 adds the descending diagonal from its top-left slot to
							// its bottom-right slot.
							Res.addLine(aptPoint[0], aptPoint[3]);
							break;
						case 2:
							// A thick style 1 border on the ascending diagonal runs exactly from
							// the bottom-left corner to the top-right corner, whatever the shape
							// orientation.
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ TOP + shape.getY());
									aptPoint1[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT, shape
											.getY()
											+ TOP);
								} else {
									aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen.getHeight() + TOP + shape.getY());
									aptPoint1[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape.getY() + TOP);
								}
							} else {
								// Thin ascending style 1 lines inset by 4 * width. For example,
								// both flags on a shallow 100x50 area give (0, 46) to (100, 4). A
								// bottom-only border starts one unit right of the left edge.
								if (shape.getWidth() > shape.getHeight()) {
									if (fTop == 1 && fBottom == 1) {
										aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen
												.getHeight()
												+ TOP + shape.getY() - 4 * shape.getBorder().getWidth());
										aptPoint1[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
												.getY()
												+ TOP + 4 * shape.getBorder().getWidth());
									} else if (fTop == 1 && fBottom == 0) {
										aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen.getHeight() + TOP + shape.getY() - 4
												* shape.getBorder().getWidth());
										aptPoint1[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape.getY() + TOP);
									} else {
										aptPoint1[1] = new PathPoint(shape.getX() + 1 + LEFT, screen
												.getHeight()
												+ TOP + shape.getY());
										aptPoint1[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
												.getY()
												+ TOP + 4 * shape.getBorder().getWidth());
									}
								} else {
									// On steep shapes the x ends take the inset instead. Both
									// flags inset both ends, top-only insets only the bottom-left
									// end, and bottom-only insets only the top-right end.
									if (fTop == 1 && fBottom == 1) {
										aptPoint1[1] = new PathPoint(shape.getX() + LEFT + 4
												* shape.getBorder().getWidth(), screen.getHeight() + TOP + shape.getY());
										aptPoint1[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT - 4
												* shape.getBorder().getWidth(), shape.getY() + TOP);
									} else if (fTop == 1 && fBottom == 0) {
										aptPoint1[1] = new PathPoint(shape.getX() + LEFT + 4
												* shape.getBorder().getWidth(), screen.getHeight() + TOP + shape.getY());
										aptPoint1[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape.getY() + TOP);
									} else {
										aptPoint1[1] = new PathPoint(shape.getX() + 1 + LEFT, screen.getHeight() + TOP + shape.getY());
										aptPoint1[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX() - 4
												* shape.getBorder().getWidth(), shape.getY() + TOP);
									}
								}
							}
							// Direction 2 adds the ascending diagonal from bottom-left to
							// top-right.
							Res.addLine(aptPoint1[1], aptPoint1[2]);
							break;
						case 3:
							// For a thick style 1 border in direction 3, both orientations compute
							// the same points: a start half a width right of the top-left corner
							// and an end one width above the bottom-right corner.
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder().getWidth()
											/ 2, shape.getY() + TOP);
									aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape.getY()
											+ TOP + screen.getHeight() - shape.getBorder().getWidth());
								} else {
									aptPoint[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder().getWidth()
											/ 2, shape.getY() + TOP);
									aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape.getY()
											+ TOP + screen.getHeight() - shape.getBorder().getWidth());
								}
							} else {
								// Thin direction 3 uses the 4 * width insets of direction 1 but
								// assigns them to the flags differently. On a shallow shape, a
								// top-only border starts at the corner and a bottom-only border
								// ends 1 unit above the bottom edge.
								if (shape.getWidth() > shape.getHeight()) {
									if (fTop == 1 && fBottom == 1) {
										aptPoint[0] = new PathPoint(shape.getX() + LEFT, shape
												.getY()
												+ TOP + 4 * shape.getBorder().getWidth());
										aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
												.getY()
												+ TOP + screen.getHeight() - 4 * shape.getBorder().getWidth());
									} else if (fTop == 1 && fBottom == 0) {
										aptPoint[0] = new PathPoint(shape.getX() + LEFT, shape
												.getY()
												+ TOP);
										aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
												.getY()
												+ TOP + screen.getHeight() - 4 * shape.getBorder().getWidth());
									} else {
										aptPoint[0] = new PathPoint(shape.getX() + LEFT, shape
												.getY()
												+ TOP + 4 * shape.getBorder().getWidth());
										aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(),
												shape.getY() + TOP + screen.getHeight() - 1);
									}
								} else {
									// On steep shapes the x insets are 4 * width at both ends with
									// both flags. Top-only has 1 * width at the start and 4 *
									// width at the end. Bottom-only has 4 * width at the start and
									// 1 * width at the end.
									if (fTop == 1 && fBottom == 1) {
										aptPoint[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
												.getWidth()
												* 4, shape.getY() + TOP);
										aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth()
												- shape.getBorder().getWidth() * 4, shape.getY() + TOP + screen.getHeight());
									} else if (fTop == 1 && fBottom == 0) {
										aptPoint[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
												.getWidth()
												* 1, shape.getY() + TOP);
										aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth()
												- shape.getBorder().getWidth() * 4, shape.getY() + TOP + screen.getHeight());
									} else {
										aptPoint[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
												.getWidth()
												* 4, shape.getY() + TOP);
										aptPoint[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth()
												- shape.getBorder().getWidth() * 1, shape.getY() + TOP + screen.getHeight());
									}
								}
							}
							// Direction 3 adds the descending diagonal in reverse, starting from
							// the bottom-right slot.
							Res.addLine(aptPoint[3], aptPoint[0]);
							break;
						case 4:
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ TOP + shape.getY());
									aptPoint1[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
											.getY()
											+ TOP);
								} else {
									aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ TOP + shape.getY());
									aptPoint1[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
											.getY()
											+ TOP);
								}
							} else {
								// Thin direction 4 insets by 4 * width at ends chosen by the
								// flags. On a shallow shape, top-only keeps the bottom-left corner
								// and lowers the top-right end. Bottom-only lifts the bottom-left
								// end and keeps the top-right corner.
								if (shape.getWidth() > shape.getHeight()) {
									if (fTop == 1 && fBottom == 1) {
										aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen
												.getHeight()
												+ TOP + shape.getY() - 4 * shape.getBorder().getWidth());
										aptPoint1[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
												.getY()
												+ TOP + 4 * shape.getBorder().getWidth());
									} else if (fTop == 1 && fBottom == 0) {
										aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen
												.getHeight()
												+ TOP + shape.getY());
										aptPoint1[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
												.getY()
												+ TOP + 4 * shape.getBorder().getWidth());
									} else {
										aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen.getHeight() + TOP + shape.getY() - 4
												* shape.getBorder().getWidth());
										aptPoint1[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
												.getY()
												+ TOP);
									}
								} else {
									// On steep shapes the x ends move instead. Both flags inset
									// both ends. Top-only keeps the left end and pulls the right
									// end in by 4 * width. Bottom-only pushes the left end in and
									// keeps the right corner.
									if (fTop == 1 && fBottom == 1) {
										aptPoint1[1] = new PathPoint(shape.getX() + LEFT + 4
												* shape.getBorder().getWidth(), screen.getHeight() + TOP + shape.getY());
										aptPoint1[2] = new PathPoint(screen.getWidth() - 4 * shape.getBorder().getWidth() + shape.getX() + LEFT, shape
												.getY()
												+ TOP);
									} else if (fTop == 1 && fBottom == 0) {
										aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen
												.getHeight() + shape.getY() + TOP);
										aptPoint1[2] = new PathPoint(screen
												.getWidth() - 4 * shape.getBorder().getWidth() + shape.getX() + LEFT, shape
												.getY()
												+ TOP);
									} else {
										aptPoint1[1] = new PathPoint(shape.getX() + 4
												* shape.getBorder().getWidth() + LEFT, screen.getHeight() + shape.getY() + TOP);
										aptPoint1[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT, shape
												.getY()
												+ TOP);
									}
								}
							}
							// Direction 4 adds the ascending diagonal reversed, starting from the
							// top-right slot.
							Res.addLine(aptPoint1[2], aptPoint1[1]);
							break;
						}
						// Ends the style 1 case once its direction switch is done. Without this
						// break, control would fall into the style 2 case and could add a second
						// line.
						break;
					// Style 2 ignores the top and bottom flags; only border width and shape
					// orientation change its endpoints.
					case 2:
						switch (shape.direction) {
						case 1:
							// A thick style 2 border in direction 1 starts half a width in from
							// the top-left corner on both axes and ends at the bottom-right
							// corner; for example, border 4 starts at (2, 2).
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint4[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint4[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
											.getY()
											+ TOP + screen.getHeight());
								} else {
									aptPoint4[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint4[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
											.getY()
											+ TOP + screen.getHeight());
								}
							} else {
								// Thin style 2 borders inset the y ends by 4 * width on shallow
								// shapes and the x ends on steep ones; for example, border 0.5 on
								// 100x50 gives (0, 2) to (100, 48).
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint4[0] = new PathPoint(shape.getX() + LEFT, shape
											.getY()
											+ TOP + shape.getBorder().getWidth() * 4);
									aptPoint4[3] = new PathPoint(shape.getX() + LEFT
											+ screen.getWidth(), shape.getY() + TOP + screen.getHeight()
											- 4 * shape.getBorder().getWidth());
								} else {
									aptPoint4[0] = new PathPoint(shape.getX() + LEFT
											+ shape.getBorder().getWidth() * 4, shape.getY() + TOP);
									aptPoint4[3] = new PathPoint(shape.getX() + LEFT
											+ screen.getWidth() - shape.getBorder().getWidth() * 4,
											shape.getY() + TOP + screen.getHeight());
								}
							}
							// Descending diagonal, added in slot order.
							Res.addLine(aptPoint4[0], aptPoint4[3]);
							break;
						case 2:
							// A thick ascending style 2 line runs between the exact bottom-left
							// and top-right corners.
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint4[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ TOP + shape.getY());
									aptPoint4[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
											.getY()
											+ TOP);
								} else {
									aptPoint4[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ TOP + shape.getY());
									aptPoint4[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
											.getY()
											+ TOP);
								}
							} else {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint4[1] = new PathPoint(shape.getX() + LEFT, screen.getHeight() + TOP
											+ shape.getY() - shape.getBorder().getWidth() * 4);
									aptPoint4[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape.getY()
											+ TOP + 4 * shape.getBorder().getWidth());
								} else {
									aptPoint4[1] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											* 4, screen.getHeight() + TOP + shape.getY());
									aptPoint4[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX()
											- shape.getBorder().getWidth() * 4, shape.getY() + TOP);
								}
							}
							// Ascending diagonal, added bottom-left first.
							Res.addLine(aptPoint4[1], aptPoint4[2]);
							break;
						case 3:
							// Direction 3 computes the same points as direction 1 for every width
							// and orientation; only the order in which they are added differs.
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint4[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint4[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
											.getY()
											+ TOP + screen.getHeight());
								} else {
									aptPoint4[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint4[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
											.getY()
											+ TOP + screen.getHeight());
								}
							} else {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint4[0] = new PathPoint(shape.getX() + LEFT, shape
											.getY()
											+ TOP + shape.getBorder().getWidth() * 4);
									aptPoint4[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
											.getY()
											+ TOP + screen.getHeight() - shape.getBorder().getWidth() * 4);
								} else {
									aptPoint4[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											* 4, shape.getY() + TOP);
									aptPoint4[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth()
											- shape.getBorder().getWidth() * 4, shape.getY() + TOP + screen.getHeight());
								}
							}
							// Same diagonal as direction 1, added bottom-right first.
							Res.addLine(aptPoint4[3], aptPoint4[0]);
							break;
						case 4:
							// Direction 4 likewise repeats the points of direction 2 and adds them
							// starting from the top-right.
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint4[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ TOP + shape.getY());
									aptPoint4[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
											.getY()
											+ TOP);
								} else {
									aptPoint4[1] = new PathPoint(shape.getX() + LEFT, screen.getHeight()
											+ shape.getY() + TOP);
									aptPoint4[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
											.getY()
											+ TOP);
								}
							} else {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint4[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ shape.getY() + TOP - shape.getBorder().getWidth() * 4);
									aptPoint4[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
											.getY()
											+ TOP + 4 * shape.getBorder().getWidth());
								} else {
									aptPoint4[1] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											* 4, screen.getHeight() + shape.getY() + TOP);
									aptPoint4[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX()
											- shape.getBorder().getWidth() * 4, shape.getY() + TOP);
								}
							}
							Res.addLine(aptPoint4[2], aptPoint4[1]);
							break;
						}
						// Ends style 2 so that control does not fall through into style 3.
						break;
					// Style 3 also ignores the flags. Its thin insets apply to both axes at once.
					case 3:
						switch (shape.direction) {
						case 1:
							// A thick style 3 border starts half a width in from the top-left
							// corner. It ends at the right edge, shape.getHeight() below the
							// origin; that end's y uses the shape's own height, not the screen
							// area's.
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint1[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint1[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
											.getY()
											+ TOP + shape.getHeight());
								} else {
									aptPoint1[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint1[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
											.getY()
											+ TOP + shape.getHeight());
								}
							} else {
								// Thin style 3 insets x and y at the start by 4 * width, pulls the
								// end's x in by 4 * width, and puts the end's y at shape height
								// plus 4 * width. For example, border 1, screen width 100 and
								// shape height 60 give (4, 4) to (96, 64).
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint1[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											* 4, shape.getY() + TOP + 4 * shape.getBorder().getWidth());
									aptPoint1[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth() - 4
											* shape.getBorder().getWidth(), shape.getY() + TOP + shape.getHeight() + 4
											* shape.getBorder().getWidth());
								} else {
									aptPoint1[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											* 4, shape.getY() + TOP + shape.getBorder().getWidth() * 4);
									aptPoint1[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth() - 4
											* shape.getBorder().getWidth(), shape.getY() + TOP + shape.getHeight() + 4
											* shape.getBorder().getWidth());
								}
							}
							Res.addLine(aptPoint1[0], aptPoint1[3]);
							break;
						case 2:
							// A thick ascending style 3 line runs between the exact corners for
							// both orientations.
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ shape.getY() + TOP);
									aptPoint1[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
											.getY()
											+ TOP);
								} else {
									aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ TOP + shape.getY());
									aptPoint1[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT, shape
											.getY()
											+ TOP);
								}
							} else {
								// Thin ascending lines inset both ends on both axes by 4 * width;
								// for example, border 1 on 100x50 gives (4, 46) to (96, 4).
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint1[1] = new PathPoint(shape.getX() + LEFT + 4
											* shape.getBorder().getWidth(), screen.getHeight() + shape.getY() - 4
											* shape.getBorder().getWidth() + TOP);
									aptPoint1[2] = new PathPoint(screen.getWidth() + shape.getX()
											- 4 * shape.getBorder().getWidth() + LEFT, shape.getY() + 4 * shape.getBorder().getWidth() + TOP);
								} else {
									aptPoint1[1] = new PathPoint(shape.getX() + LEFT + 4
											* shape.getBorder().getWidth(), screen.getHeight() + shape.getY() - 4
											* shape.getBorder().getWidth() + TOP);
									aptPoint1[2] = new PathPoint(screen.getWidth() + shape.getX()
											- 4 * shape.getBorder().getWidth() + LEFT, shape.getY() + 4 * shape.getBorder().getWidth() + TOP);
								}
							}
							Res.addLine(aptPoint1[1], aptPoint1[2]);
							break;
						// Direction 3 repeats the points of direction 1 in reverse order, and
						// direction 4 below repeats those of direction 2.
						case 3:
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint1[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint1[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
											.getY()
											+ TOP + shape.getHeight());
								} else {
									aptPoint1[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint1[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
											.getY()
											+ TOP + shape.getHeight());
								}
							} else {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint1[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											* 4, shape.getY() + TOP + shape.getBorder().getWidth() * 4);
									aptPoint1[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth() - shape.getBorder().getWidth()
											* 4, shape.getY() + TOP + shape.getHeight() + 4 * shape.getBorder().getWidth());
								} else {
									aptPoint1[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											* 4, shape.getY() + TOP + shape.getBorder().getWidth() * 4);
									aptPoint1[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth() - shape.getBorder().getWidth()
											* 4, shape.getY() + TOP + shape.getHeight() + 4 * shape.getBorder().getWidth());
								}
							}
							Res.addLine(aptPoint1[3], aptPoint1[0]);
							break;
						case 4:
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ shape.getY() + TOP);
									aptPoint1[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT, shape
											.getY()
											+ TOP);
								} else {
									aptPoint1[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ shape.getY() + TOP);
									aptPoint1[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT, shape
											.getY()
											+ TOP);
								}
							} else {
								if (shape.getWidth() > shape.getHeight()) {

									aptPoint1[1] = new PathPoint(shape.getX() + LEFT + 4
											* shape.getBorder().getWidth(), screen.getHeight() + shape.getY() + TOP - 4
											* shape.getBorder().getWidth());
									aptPoint1[2] = new PathPoint(screen.getWidth() + shape.getX() - 4
											* shape.getBorder().getWidth() + LEFT, shape.getY() + TOP + 4
											* shape.getBorder().getWidth());

								} else {
									aptPoint1[1] = new PathPoint(shape.getX() + LEFT + 4
											* shape.getBorder().getWidth(), screen.getHeight() + shape.getY() + TOP - 4
											* shape.getBorder().getWidth());
									aptPoint1[2] = new PathPoint(screen.getWidth() + shape.getX() - 4
											* shape.getBorder().getWidth() + LEFT, shape.getY() + TOP + 4
											* shape.getBorder().getWidth());
								}
							}
							Res.addLine(aptPoint1[2], aptPoint1[1]);
							break;
						}
						// Ends style 3 so that control does not fall through into style 4.
						break;
					// Style 4 also ignores the flags. Thick borders use 1.5 * width + 1 at the far
					// end of the descending diagonal, and thin borders use 5 * width on both axes
					// at both ends.
					case 4:
						switch (shape.direction) {
						case 1:
							// For example, a thick border of 2 on a 100x50 area starts at (1, 1)
							// and ends at (100 - 4, 50 - 4) = (96, 46).
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint3[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint3[3] = new PathPoint(shape.getX() + LEFT + screen
											.getWidth()
											- 1.5f * shape.getBorder().getWidth() - 1, shape.getY() + TOP + screen
											.getHeight()
											- 1.5f * shape.getBorder().getWidth() - 1);
								} else {
									aptPoint3[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint3[3] = new PathPoint(shape.getX() + LEFT + screen
											.getWidth()
											- 1.5f * shape.getBorder().getWidth() - 1, shape.getY() + TOP + screen
											.getHeight()
											- 1.5f * shape.getBorder().getWidth() - 1);
								}
							} else {
								// Thin borders inset both axes by 5 * width at both ends; for
								// example, border 1 on 100x50 gives (5, 5) to (95, 45).
								if (shape.getWidth() > shape.getHeight()) {

									aptPoint3[0] = new PathPoint(shape.getX() + LEFT + 5
											* shape.getBorder().getWidth(), shape.getY() + TOP + 5 * shape.getBorder().getWidth());
									aptPoint3[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth() - 5
											* shape.getBorder().getWidth(), shape.getY() + TOP + screen.getHeight() - 5
											* shape.getBorder().getWidth());

								} else {
									aptPoint3[0] = new PathPoint(shape.getX() + LEFT + 5
											* shape.getBorder().getWidth(), shape.getY() + TOP + 5 * shape.getBorder().getWidth());
									aptPoint3[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth() - 5
											* shape.getBorder().getWidth(), shape.getY() + TOP + screen.getHeight() - 5
											* shape.getBorder().getWidth());
								}
							}
							Res.addLine(aptPoint3[0], aptPoint3[3]);
							break;
						case 2:
							// Thick ascending style 4 lines use the corners. Thin ones inset both
							// ends by 5 * width on both axes, for example (5, 45) to (95, 5) for
							// border 1 on 100x50.
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint3[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ shape.getY() + TOP);
									aptPoint3[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
											.getY()
											+ TOP);
								} else {
									aptPoint3[1] = new PathPoint(shape.getX() + LEFT, screen.getHeight() + TOP + shape.getY());
									aptPoint3[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape.getY() + TOP);
								}
							} else {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint3[1] = new PathPoint(shape.getX() + LEFT + 5
											* shape.getBorder().getWidth(), screen.getHeight() + shape.getY() + TOP - 5
											* shape.getBorder().getWidth());
									aptPoint3[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX() - 5
											* shape.getBorder().getWidth(), shape.getY() + TOP + 5 * shape.getBorder().getWidth());
								} else {
									aptPoint3[1] = new PathPoint(shape.getX() + LEFT + 5
											* shape.getBorder().getWidth(), screen.getHeight() + TOP + shape.getY() - 5
											* shape.getBorder().getWidth());
									aptPoint3[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX() - 5
											* shape.getBorder().getWidth(), shape.getY() + TOP + 5 * shape.getBorder().getWidth());
								}
							}
							Res.addLine(aptPoint3[1], aptPoint3[2]);
							break;
						case 3:
							// Direction 3 reuses the points of direction 1 in reverse, and
							// direction 4 reuses those of direction 2.
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint3[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint3[3] = new PathPoint(shape.getX() + LEFT + screen
											.getWidth()
											- 1.5f * shape.getBorder().getWidth() - 1, shape.getY() + TOP + screen
											.getHeight()
											- 1.5f * shape.getBorder().getWidth() - 1);
								} else {
									aptPoint3[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint3[3] = new PathPoint(shape.getX() + LEFT + screen
											.getWidth()
											- 1.5f * shape.getBorder().getWidth() - 1, shape.getY() + TOP + screen
											.getHeight()
											- 1.5f * shape.getBorder().getWidth() - 1);
								}
							} else {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint3[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											* 5, shape.getY() + TOP + shape.getBorder().getWidth() * 5);
									aptPoint3[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth() - shape.getBorder()
											.getWidth()
											* 5, shape.getY() + TOP + screen.getHeight() - shape.getBorder().getWidth()
											* 5);

								} else {
									aptPoint3[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											* 5, shape.getY() + TOP + shape.getBorder().getWidth() * 5);
									aptPoint3[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth() - shape.getBorder()
											.getWidth()
											* 5, shape.getY() + TOP + screen.getHeight() - shape.getBorder().getWidth()
											* 5);
								}
							}
							Res.addLine(aptPoint3[3], aptPoint3[0]);
							break;
						case 4:
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint3[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ TOP + shape.getY());
									aptPoint3[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
											.getY()
											+ TOP);
								} else {
									aptPoint3[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ TOP + shape.getY());
									aptPoint3[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX(), shape
											.getY()
											+ TOP);
								}
							} else {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint3[1] = new PathPoint(shape.getX() + LEFT + 5
											* shape.getBorder().getWidth(), screen.getHeight() + TOP + shape.getY() - 5
											* shape.getBorder().getWidth());
									aptPoint3[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX() - 5
											* shape.getBorder().getWidth(), shape.getY() + TOP + 5 * shape.getBorder().getWidth());
								} else {
									aptPoint3[1] = new PathPoint(shape.getX() + LEFT + 5
											* shape.getBorder().getWidth(), screen.getHeight() + TOP + shape.getY() - 5
											* shape.getBorder().getWidth());
									aptPoint3[2] = new PathPoint(screen.getWidth() + LEFT + shape.getX() - 5
											* shape.getBorder().getWidth(), shape.getY() + TOP + 5 * shape.getBorder().getWidth());
								}
							}
							Res.addLine(aptPoint3[2], aptPoint3[1]);
							break;
						}
						// Ends style 4 so that control does not fall through into style 5.
						break;
					// Style 5 also ignores the flags. Thick borders pull both descending-diagonal
					// ends in by half the width on both axes. Thin borders use 4 * width on one
					// axis, chosen by orientation.
					case 5:
						switch (shape.direction) {
						case 1:
							// For example, border 4 on a 100x50 area gives (2, 2) to (98, 48).
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint2[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint2[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth()
											- shape.getBorder().getWidth() / 2, shape.getY() + TOP + screen.getHeight() - shape.getBorder()
											.getWidth()
											/ 2);
								} else {
									aptPoint2[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint2[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth()
											- shape.getBorder().getWidth() / 2, shape.getY() + TOP + screen.getHeight() - shape.getBorder()
											.getWidth()
											/ 2);
								}
							} else {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint2[0] = new PathPoint(shape.getX() + LEFT, shape
											.getY()
											+ TOP + shape.getBorder().getWidth() * 4);
									aptPoint2[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
											.getY()
											+ TOP + screen.getHeight() - shape.getBorder().getWidth() * 4);
								} else {
									aptPoint2[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											* 4, shape.getY() + TOP);
									aptPoint2[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth() - shape.getBorder()
											.getWidth()
											* 4, shape.getY() + TOP + screen.getHeight());
								}
							}
							Res.addLine(aptPoint2[0], aptPoint2[3]);
							break;
						case 2:
							// A thick ascending style 5 line in direction 2 uses the exact
							// corners.
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint2[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ shape.getY() + TOP);
									aptPoint2[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT, shape
											.getY()
											+ TOP);
								} else {
									aptPoint2[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ shape.getY() + TOP);
									aptPoint2[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT, shape
											.getY()
											+ TOP);
								}
							} else {
								// Thin ascending lines inset the y ends on shallow shapes and the
								// x ends on steep ones, by 4 * width.
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint2[1] = new PathPoint(shape.getX() + LEFT, screen.getHeight()
											+ shape.getY() + TOP - shape.getBorder().getWidth() * 4);
									aptPoint2[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT, shape.getY()
											+ TOP + 4 * shape.getBorder().getWidth());
								} else {
									aptPoint2[1] = new PathPoint(shape.getX() + LEFT + 4
											* shape.getBorder().getWidth(), screen.getHeight() + shape.getY() + TOP);
									aptPoint2[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT - 4
											* shape.getBorder().getWidth(), shape.getY() + TOP);
								}
							}
							Res.addLine(aptPoint2[1], aptPoint2[2]);
							break;
						// Direction 3 computes the same points as direction 1 and adds them in
						// reverse.
						case 3:
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint2[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint2[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth()
											- shape.getBorder().getWidth() / 2, shape.getY() + TOP + screen.getHeight() - shape.getBorder()
											.getWidth()
											/ 2);
								} else {
									aptPoint2[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											/ 2, shape.getY() + TOP + shape.getBorder().getWidth() / 2);
									aptPoint2[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth()
											- shape.getBorder().getWidth() / 2, shape.getY() + TOP + screen.getHeight() - shape.getBorder()
											.getWidth()
											/ 2);
								}
							} else {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint2[0] = new PathPoint(shape.getX() + LEFT, shape
											.getY()
											+ TOP + shape.getBorder().getWidth() * 4);
									aptPoint2[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth(), shape
											.getY()
											+ TOP + screen.getHeight() - shape.getBorder().getWidth() * 4);
								} else {
									aptPoint2[0] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											* 4, shape.getY() + TOP);
									aptPoint2[3] = new PathPoint(shape.getX() + LEFT + screen.getWidth() - shape.getBorder()
											.getWidth()
											* 4, shape.getY() + TOP + screen.getHeight());
								}
							}
							Res.addLine(aptPoint2[3], aptPoint2[0]);
							break;
						case 4:
							// In direction 4, a thick border on a shallow shape lifts the
							// bottom-left end by 4 * width, while direction 2 uses the corner
							// there; steep shapes use the corners in both directions.
							if (shape.getBorder().getWidth() > (float) 1.0) {
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint2[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ TOP + shape.getY() - shape.getBorder().getWidth() * 4);
									aptPoint2[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT, shape
											.getY()
											+ TOP);
								} else {
									aptPoint2[1] = new PathPoint(shape.getX() + LEFT, screen
											.getHeight()
											+ shape.getY() + TOP);
									aptPoint2[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT, shape
											.getY()
											+ TOP);
								}
							} else {
								// Thin direction 4 matches the 4 * width insets of direction 2 and
								// only reverses the order.
								if (shape.getWidth() > shape.getHeight()) {
									aptPoint2[1] = new PathPoint(shape.getX() + LEFT, screen.getHeight()
											+ shape.getY() + TOP - shape.getBorder().getWidth() * 4);
									aptPoint2[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT, shape.getY()
											+ TOP + shape.getBorder().getWidth() * 4);
								} else {
									aptPoint2[1] = new PathPoint(shape.getX() + LEFT + shape.getBorder()
											.getWidth()
											* 4, screen.getHeight() + TOP + shape.getY());
									aptPoint2[2] = new PathPoint(screen.getWidth() + shape.getX() + LEFT - shape.getBorder()
											.getWidth()
											* 4, shape.getY() + TOP);
								}
							}
							Res.addLine(aptPoint2[2], aptPoint2[1]);
							break;
						}
						break;
					// Any other style value adds nothing, which leaves the diagonal path empty.
					default:
						break;
					}
				}
			}
		}
		// The path holds one line for every visible vertical or horizontal edge. For a visible
		// diagonal edge it holds one only when both style and direction match a case; otherwise it
		// holds none.
		return Res;
	}

	/**
	 * paint does not call buildPath. It draws through different_width_border, placed at offsetX
	 * and offsetY and sized by the shape's extent rather than by a screen area.
	 */
	@Override
	void paint() {
		// Saves the unit of the shared graphic context so it can be put back after drawing.
		// Without the restore below, later painting on the same context would keep running in unit
		// 4.
		int oldUnit = graphic.getUnit();
		graphic.setUnit(4);
		// For a hidden border, paint only switches the unit and switches it back; nothing is
		// drawn.
		if (!shape.getBorder().isHidden()) {
			// The border argument is first passed through BorderStyles.prepareO, built from the
			// same border object that buildPath reads, and the extent width and height go in as
			// the last two arguments.
			different_width_border(graphic, BorderStyles.prepareO(shape
					.getBorder()), offsetX, offsetY, shape.getExtent()
					.getWidth(), shape.getExtent().getHeight());
		}
		// Restores the saved unit; it must stay after the drawing call so the draw runs in unit 4.
		graphic.setUnit(oldUnit);
	}

}
