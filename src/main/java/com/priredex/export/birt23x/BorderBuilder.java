/*
 * Lays out a tree of SpanNode boxes as a spreadsheet-style grid in a StyleSheet. Every distinct
 * snapped edge in the tree becomes a grid line, and consecutive lines give the column widths and
 * row heights. Each child box is then mapped to an inclusive range of cell indices. Containers are
 * filled after their children, so leaves claim cells first; a container only takes the cells still
 * at the default and draws borders just on its outer frame, while leaves that overlap an existing
 * merged region shrink onto its free part. The static build methods set grid and snap sizes before
 * buildGrid runs, because every edge is rounded with them.
 */
package com.priredex.export.birt23x;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.css.engine.value.css.CSSValueConstants;

class BorderBuilder {

  /**
   * Smallest grid step: grid sizes below it are raised to it, and snapTo only rounds when its step
   * exceeds it.
   */
  private static final int DEFAULT_STEP = 1;

  public static StyleSheet build(final SpanNode x) {
    return build(x, DEFAULT_STEP);
  }

  public static StyleSheet build(final SpanNode x, final int gridSize) {
    // A snap size of -1 turns column snapping off; only positive values turn it on.
    return build(x, gridSize, -1);
  }

  public static StyleSheet build(final SpanNode x, final int gridSize, final int snapSize) {
    final BorderBuilder builder = new BorderBuilder();
    builder.setGridSize(gridSize);
    builder.setSnapSize(snapSize);
    return builder.buildGrid(x);
  }

  /**
   * Rectangle used in two ways: first in layout coordinates, then, after toRegion, as inclusive
   * column and row indices of the sheet.
   */
  static class Bounds {
    int left;
    int top;
    int right;
    int bottom;

    /**
     * Swaps edges so that left <= right and top <= bottom; for example, left 80 and right 20
     * become left 20 and right 80.
     */
    void normalize() {
      int t;
      if (left > right) {
        t = left;
        left = right;
        right = t;
      }
      if (top > bottom) {
        t = top;
        top = bottom;
        bottom = t;
      }
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append('[');
      sb.append(left);
      sb.append(',');
      sb.append(' ');
      sb.append(top);
      sb.append(',');
      sb.append(' ');
      sb.append(right);
      sb.append(',');
      sb.append(' ');
      sb.append(bottom);
      sb.append(']');
      return sb.toString();
    }
  }

  /**
   * Rounding step for every edge, always at least 1 once setGridSize has run.
   */
  private int gridSize = 1;
  /**
   * Optional step for horizontal edges that also adds evenly spaced column lines; it has no effect
   * unless positive.
   */
  private int snapSize = -1;
  /**
   * Rounding threshold that snapTo uses for both gridSize and snapSize; it is 0 from the default
   * here and is recomputed in setGridSize.
   */
  private int halfGrid = gridSize / 2;

  private BorderBuilder() {
    // nothing to be done here
  }

  /**
   * Returns null for a null root, and a sheet with only the root's style when no usable edges were
   * collected.
   */
  private StyleSheet buildGrid(final SpanNode x) {
    if (x == null) {
      return null;
    }

    final StyleSheet sheet = StyleSheet.create("x", x.getStyle());
    final StyledValue defaultCell = sheet.getDefaultCell();

    final List xs = new java.util.ArrayList();
    final List ys = new java.util.ArrayList();
    collectLines(xs, ys, x);

    // With snapping on, adds a line every snapSize units from 0 up to, but not including, the last
    // edge, so areas without edges still get uniform columns; for example, snapSize 20 and last
    // edge 70 add 0, 20, 40 and 60. The sort before this is needed to read the largest edge.
    if (snapSize > 0 && xs.size() > 0) {
      Collections.sort(xs);
      final int lastEdge = ((Integer) xs.get(xs.size() - 1)).intValue();
      for (int i = 0; i < lastEdge; i+= snapSize) {
        final Integer integer = new Integer(i);
        if (!xs.contains(integer)) {
          xs.add(integer);
        }
      }
    }

    // After sorting, list positions become the column and row indices that toRegion later finds
    // with indexOf.
    Collections.sort(xs);
    Collections.sort(ys);

    int left = 0;
    int top = 0;
    final int lastX = xs.size() - 1;
    final int lastY = ys.size() - 1;

    if (xs.isEmpty() || ys.isEmpty()) {
      return sheet;
    }

    // set column sizes
    int previous = ((Integer) xs.get(0)).intValue();
    // Column i lies between lines i and i+1, so n lines give n-1 columns; for example, xs [0, 30,
    // 100] gives widths 30 and 70.
    for (int index = 0; index < lastX; index++) {
      left = previous;
      previous = ((Integer) xs.get(index + 1)).intValue();
      sheet.setColumnWidth(index, previous - left);
    }

    // set row sizes
    int prevYCoord = ((Integer) ys.get(0)).intValue();
    for (int index = 0; index < lastY; index++) {
      top = prevYCoord;
      prevYCoord = ((Integer) ys.get(index + 1)).intValue();
      sheet.setRowHeight(index, prevYCoord - top);
    }

    // apply recursive
    applyRecursive(xs, ys, sheet, defaultCell, x, x.getStyle(), 0, 0);

    // Columns added past the collected lines (sheet.maxColumn beyond xs) are given the snap width so
    // they do not fall back to a default size.
    if (snapSize > 0) {
      final int maxSet = sheet.maxColumn();
      for (int i = xs.size() - 1; i <= maxSet; i++) {
        sheet.setColumnWidth(i, snapSize);
      }
    }

    return sheet;
  }

  private void setSnapSize(final int snapSize) {
    this.snapSize = snapSize;
  }

  /**
   * Clamps the size to at least 1 and recomputes halfGrid: 10 gives halfGrid 5, and 0 or a
   * negative value gives 1 with halfGrid 0.
   */
  private void setGridSize(final int gridSize) {
    if (gridSize < DEFAULT_STEP) {
      this.gridSize = DEFAULT_STEP;
    } else {
      this.gridSize = gridSize;
    }
    this.halfGrid = this.gridSize / 2;
  }

  /**
   * Starts edge collection with zero offsets; dx and dy are added to every coordinate and stay the
   * same all the way down the recursion.
   */
  private void collectLines(final List<Integer> xs, final List<Integer> ys, final SpanNode x) {
    collectLines(xs, ys, x, 0, 0);
  }

  /**
   * Adds the snapped edges of x and all its descendants as distinct values; the order is arbitrary
   * until buildGrid sorts the lists.
   */
  private void collectLines(final List<Integer> xs, final List<Integer> ys, final SpanNode x, final int dx, final int dy) {

    final Bounds bounds = new Bounds();
    final SpanNode n = null;
    bounds.left = snap(x.getAbsoluteX() + dx);
    bounds.top = snap(x.getAbsoluteY() + dy);
    bounds.right = snap(x.getRight() + dx);
    bounds.bottom = snap(x.getBottom() + dy);

    // A box that snaps to zero width or height adds no lines, and its children are not visited;
    // toRegion drops the same boxes, so no region refers to a line that was never added.
    if (bounds.left == bounds.right || bounds.top == bounds.bottom) {
      return;
    }

    // With snapping on, horizontal edges are rounded with snapSize instead, the same way toRegion
    // rounds them, so that indexOf finds them.
    if (snapSize > 0) {
      bounds.left = snapTo(x.getAbsoluteX() + dx, snapSize);
      bounds.right = snapTo(x.getRight() + dx, snapSize);
    }

    Integer integer;
    integer = new Integer(bounds.left);
    if (!xs.contains(integer)) {
      xs.add(integer);
    }

    integer = new Integer(bounds.right);
    if (!xs.contains(integer)) {
      xs.add(integer);
    }

    integer = new Integer(bounds.top);
    if (!ys.contains(integer)) {
      ys.add(integer);
    }

    integer = new Integer(bounds.bottom);
    if (!ys.contains(integer)) {
      ys.add(integer);
    }

    final Iterator it = x.childIterator();
    while (it.hasNext()) {
      collectLines(xs, ys, (SpanNode) it.next(), dx, dy);
    }
  }

  /**
   * applyRecursive uses this to tell containers from leaves: any child at all makes x a container.
   */
  private boolean hasChildren(final SpanNode x) {
    return x.childIterator().hasNext();
  }

  /**
   * Fills a container's region after its children have been placed. Cells other than the sheet's
   * default cell object are left as they are. Each remaining cell gets the style with borders
   * switched off on every side that faces another cell of the region, so only the outer frame
   * shows. The cells get a null value.
   */
  private void applyBorders(final StyleSheet sheet, final StyledValue defaultCell, final Bounds bounds, final IStyle style) {
    int column = 0;
    int row = 0;
    IStyle s = null;
    for (row = bounds.top; row <= bounds.bottom; row++) {
      for (column = bounds.left; column <= bounds.right; column++) {
        if (sheet.cellAt(row, column, false) != defaultCell) {
          continue;
        }
        // hide the borders between cells inside the region
        s = null;
        if (column != bounds.left) {
          if (s == null) {
            s = PropertyStyle.copyOf(style);
          }
          s.setProperty(IStyle.STYLE_BORDER_LEFT_STYLE, CSSValueConstants.NONE_VALUE);
        }
        if (column != bounds.right) {
          if (s == null) {
            s = PropertyStyle.copyOf(style);
          }
          s.setProperty(IStyle.STYLE_BORDER_RIGHT_STYLE, CSSValueConstants.NONE_VALUE);
        }
        if (row != bounds.top) {
          if (s == null) {
            s = PropertyStyle.copyOf(style);
          }
          s.setProperty(IStyle.STYLE_BORDER_TOP_STYLE, CSSValueConstants.NONE_VALUE);
        }
        if (row != bounds.bottom) {
          if (s == null) {
            s = PropertyStyle.copyOf(style);
          }
          s.setProperty(IStyle.STYLE_BORDER_BOTTOM_STYLE, CSSValueConstants.NONE_VALUE);
        }
        // s is still null only for a cell that touches all four region edges, as in a 1×1 region,
        // and that cell reuses the given style without making a copy.
        sheet.setCell(row, column, null, s != null ? s : style);
      }
    }
  }

  /**
   * Uses the same border pattern as the overload above, but writes every cell of the region
   * whether or not it is already set; it is used for leaf regions that addRegion reports as not
   * overlapping.
   */
  private void applyBorders(final StyleSheet sheet, final Bounds bounds, final IStyle style) {
    int column = 0;
    int row = 0;
    IStyle s = null;
    for (row = bounds.top; row <= bounds.bottom; row++) {
      for (column = bounds.left; column <= bounds.right; column++) {
        // hide the borders between cells inside the region
        s = null;
        if (column != bounds.left) {
          if (s == null) {
            s = PropertyStyle.copyOf(style);
          }
          s.setProperty(IStyle.STYLE_BORDER_LEFT_STYLE, CSSValueConstants.NONE_VALUE);
        }
        if (column != bounds.right) {
          if (s == null) {
            s = PropertyStyle.copyOf(style);
          }
          s.setProperty(IStyle.STYLE_BORDER_RIGHT_STYLE, CSSValueConstants.NONE_VALUE);
        }
        if (row != bounds.top) {
          if (s == null) {
            s = PropertyStyle.copyOf(style);
          }
          s.setProperty(IStyle.STYLE_BORDER_TOP_STYLE, CSSValueConstants.NONE_VALUE);
        }
        if (row != bounds.bottom) {
          if (s == null) {
            s = PropertyStyle.copyOf(style);
          }
          s.setProperty(IStyle.STYLE_BORDER_BOTTOM_STYLE, CSSValueConstants.NONE_VALUE);
        }
        sheet.setCell(row, column, null, s != null ? s : style);
      }
    }
  }

  /**
   * Shrinks b to a free rectangle inside it and returns whether one exists. It scans row by row
   * for the first cell that is the default cell and has no border, collapses b to that cell, then
   * grows it one column right and one row down in turn while the whole new column or row is free.
   * For example, with columns 2..4, rows 1..2 and cell (1,2) taken: start at (1,3), grow to column
   * 4 if (1,4) is free, then to row 2 if (2,3) and (2,4) are free.
   */
  private boolean growRegion(final StyleSheet sheet, final Bounds b) {
    int i = 0;
    int j = 0;
    int row = 0;
    int col = 0;
    // maxRow holds the original right column and maxColumn the original bottom row; growth never
    // goes past them.
    int maxRow = b.right;
    int maxColumn = b.bottom;
    boolean doRow = false;
    boolean doColumn = false;
    boolean growable = false;
    final StyledValue defaultCell = sheet.getDefaultCell();

    outer: for (row = b.top; row <= b.bottom; row++) {
      for (col = b.left; col <= b.right; col++) {
        final StyledValue cell = sheet.cellAt(row, col, false);
        if (cell == defaultCell && !cell.hasBorder()) {
          doRow = doColumn = growable = true;
          break outer;
        }
      }
    }

    // If no free cell was found, row and col end one past the original bottom and right, and b
    // takes that position; applyRecursive only uses b when true is returned.
    b.left = col;
    b.top = row;
    b.right = b.left;
    b.bottom = b.top;

    // Growth alternates, so the rectangle widens and deepens in step instead of filling a whole
    // row first; it stops once both directions are blocked or capped.
    while (doRow || doColumn) {
      if (doRow) {
        if (b.right < maxRow) {
          col = b.right + 1;
          for (j = b.top; j <= b.bottom; j++) {
            final StyledValue cell = sheet.cellAt(j, col, false);
            if (cell != defaultCell || cell.hasBorder()) {
              doRow = false;
              break;
            }
          }
          if (doRow) {
            b.right++;
          }
        } else {
          doRow = false;
        }
      }
      if (doColumn) {
        if (b.bottom < maxColumn) {
          row = b.bottom + 1;
          for (i = b.left; i <= b.right; i++) {
            final StyledValue cell = sheet.cellAt(row, i, false);
            if (cell != defaultCell || cell.hasBorder()) {
              doColumn = false;
              break;
            }
          }
          if (doColumn) {
            b.bottom++;
          }
        } else {
          doColumn = false;
        }
      }
    }

    return growable;
  }

  /**
   * Writes a leaf into the grown region. A single cell gets the value and style directly; a larger
   * region is passed to addRegion again and, if that does not overlap, gets the border pattern and
   * the value in its top-left cell. If it overlaps, nothing is written.
   */
  private void applyCellStyle(final StyleSheet sheet, final SpanNode x, final Bounds b, final Object value, final IStyle style) {
    if (b.left == b.right && b.top == b.bottom) {
      sheet.setCell(b.top, b.left, value, style);
    } else if (b.right >= b.left && b.bottom >= b.top) {
      final BorderSpec region = sheet.addRegion(b.top, b.left, b.bottom, b.right);
      if (!region.isOverlapping()) {
        applyBorders(sheet, b, style);
        sheet.updateCellValue(b.top, b.left, value);
      }
    }
  }

  /**
   * Maps a node's box to inclusive cell indices, or returns null for a box that snaps to zero
   * width or height. Edges are rounded exactly as collectLines rounded them, so each one is among
   * the grid lines.
   */
  private Bounds toRegion(final List<Integer> xs, final List<Integer> ys,
                          final SpanNode x, final int dx, final int dy,
                          final StyleSheet sheet, final StyledValue defaultCell) {

    final int x_1 = x.getAbsoluteX() + dx;
    final int y_1 = x.getAbsoluteY() + dy;
    final int x_2 = x.getRight() + dx;
    final int y_2 = x.getBottom() + dy;
    final Bounds bounds = new Bounds();
    bounds.left = snap(x_1);
    bounds.top = snap(y_1);
    bounds.right = snap(x_2);
    bounds.bottom = snap(y_2);
    if (bounds.left == bounds.right || bounds.top == bounds.bottom) {
      return null;
    }

    if (snapSize > 0) {
      bounds.left = snapTo(x_1, snapSize);
      bounds.right = snapTo(x_2, snapSize);
    }

    bounds.normalize();

    // left and top become the index of the opening line, and right and bottom the index of the
    // closing line minus one; for example, xs [0, 50, 100] and a box from 50 to 100 give columns
    // 1..1.
    bounds.left = xs.indexOf(new Integer(bounds.left));
    bounds.top = ys.indexOf(new Integer(bounds.top));
    bounds.right = -1 + xs.indexOf(new Integer(bounds.right));
    bounds.bottom = -1 + ys.indexOf(new Integer(bounds.bottom));

    // With snapping on, a region whose top-left cell is taken slides right one column at a time,
    // keeping its width, until that cell is the default cell. A region that snapping collapsed
    // (left one past right, as when both horizontal edges round to the same line) is then widened
    // to one column.
    if (snapSize > 0) {
      StyledValue cell = sheet.cellAt(bounds.top, bounds.left, false);
      while (cell != defaultCell) {
        bounds.left++;
        bounds.right++;
        cell = sheet.cellAt(bounds.top, bounds.left, false);
      }
      if (bounds.left == bounds.right + 1) {
        bounds.right = bounds.left;
      }
    }

    return bounds;
  }

  /**
   * Places each child of x into the grid in iterator order, so earlier siblings claim cells before
   * later ones.
   */
  private void applyRecursive(final List<Integer> xs, final List<Integer> ys,
                              final StyleSheet sheet, final StyledValue defaultCell,
                              final SpanNode x, final IStyle style, final int dx,
                              final int dy) {

    Bounds bounds = null;
    SpanNode child  = null;
    IStyle childStyle = null;

    final Iterator it = x.childIterator();
    while (it.hasNext()) {
      child = (SpanNode) it.next();
      if ((bounds = toRegion(xs, ys, child, dx, dy, sheet, defaultCell)) == null) {
        continue;
      }
      // The child's own properties win, and properties it leaves unset or transparent come from
      // the inherited style, through PropertyStyle.fromStyles.
      childStyle = PropertyStyle.fromStyles(new IStyle[] { child.getStyle(), style });
      // A container recurses first so its descendants take their cells, then fills only the cells
      // still at the default.
      if (hasChildren(child)) {
        applyRecursive(xs, ys, sheet, defaultCell, child, childStyle, dx, dy);
        applyBorders(sheet, defaultCell, bounds, childStyle);
      } else {
        sheet.cellAt(bounds.top, bounds.left, false);
        // For a leaf, the node's area object becomes the cell value.
        final Object value = child.getArea();
        if (bounds.left == bounds.right && bounds.top == bounds.bottom) {
          sheet.setCell(bounds.top, bounds.left, value, childStyle);
        } else if (bounds.right >= bounds.left && bounds.bottom >= bounds.top) {
          // A multi-cell leaf becomes a merged region. If it overlaps an existing one, growRegion
          // picks a free rectangle inside it for applyCellStyle; if no cell is free, the leaf is
          // not written.
          final BorderSpec region = sheet.addRegion(bounds.top, bounds.left, bounds.bottom, bounds.right);
          if (region.isOverlapping()) {
            if (growRegion(sheet, bounds)) {
              applyCellStyle(sheet, child, bounds, value, childStyle);
            }
          } else {
            applyBorders(sheet, bounds, childStyle);
            sheet.updateCellValue(bounds.top, bounds.left, value);
          }
        }
      }
    } // while
  } // method

  /**
   * Rounds to a multiple of gridSize.
   */
  private int snap(final int value) {
    return snapTo(value, gridSize);
  }

  /**
   * Rounds value to a multiple of snapSize when snapSize is above 1, rounding up only when the
   * remainder exceeds halfGrid, which comes from gridSize in both uses. With step 10 and halfGrid
   * 5: 23 becomes 20, 27 becomes 30 and 25 becomes 20. Java's remainder keeps the sign, so -7
   * becomes 0.
   */
  private int snapTo(final int value, final int snapSize) {
    int x = value;
    if (snapSize > DEFAULT_STEP) {
      int s = x % snapSize;
      if (s > halfGrid) {
        s -= snapSize;
      }
      x -= s;
    }
    return x;
  }

}
