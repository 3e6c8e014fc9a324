/*
 * Turns a non-default text-box ShapeStyle into rotation of the shape itself. alignShapesToRotation
 * scans the sheet's elements, builds a rotated copy for each one whose style is not DEFAULT and
 * resets the original's style, then inserts each copy right after its original. The copy swaps
 * width and height, takes a rotation of 90 for VERTICAL, 270 for VERTICAL_270 and 0 otherwise, and
 * gets an origin found by rotating the original bounds about a corner chosen by rotationPivot.
 */
package com.priredex.export.birt23x;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Replaces shapes having a rotated text style by rotated copies.
 *
 */
final class ShapeRotationUtil {
    private ShapeRotationUtil() {}

    /**
     * Replaces every shape whose text box has a non-default shape style by a rotated copy
     * and resets the shape style of the original.
     *
     * @param column the sheet holding the shapes
     */
    static final void alignShapesToRotation(Sheet column) {
        // Maps each original to its copy; HashMap order is arbitrary, but each copy is inserted
        // relative to its own original, so the resulting sheet order does not depend on it.
        Map<LayoutElement, LayoutElement> shapes = new HashMap<LayoutElement, LayoutElement>();
        for (LayoutElement shape : column.getCells()){
            ShapeStyle style = shape.getCellStyle().getShapeStyle();
            if (style == ShapeStyle.DEFAULT) {
                continue;
            }

            LayoutElement replacement = rotateShape(shape, style);
            shapes.put(shape, replacement);
            // The original keeps its text but loses the style, so a later pass over the sheet does
            // not rotate it a second time.
            shape.getCellStyle().resetShapeStyle();
        }

        // Insertion runs in a separate loop so the sheet is not modified while its elements are
        // still being iterated above.
        for (LayoutElement shape : shapes.keySet()) {
            column.insertCellAfter(shape, shapes.get(shape));
        }
    }

    private static LayoutElement rotateShape(LayoutElement a2d, ShapeStyle styleCatalog) {
        // The copy gets its own sequence number and default name and the DEFAULT owner, not the
        // original's.
        LayoutElement temp = new LayoutElement(a2d.getType());
        Rectangle2D rect = temp.getBounds();

        // shape format = a2d's properties
        temp.setBorder(a2d.getBorder());
        // swap everything that renders a fill
        temp.setFill(a2d.getFill());

        // updated position and rotation
        Point2D corner = rotatedOrigin(a2d, styleCatalog);
        // Width and height are swapped for the rotated copy: an original 100 wide and 40 high
        // gives a copy 40 wide and 100 high at the rotated corner.
        rect.setRect(corner.getX(), corner.getY(), a2d.getBounds().getHeight(), a2d.getBounds().getWidth());
        temp.setRotation(rotationAngle(styleCatalog));

        // copy properties
        TextBoxModel temp1 = temp.getCellStyle();
        TextBoxModel tz = a2d.getCellStyle();
        // Only alignment, insets, word wrap and auto-fit are carried over; the copy's shape style
        // stays at its TextBoxModel default.
        temp1.setVerticalAlignment(tz.getVerticalAlignment());
        temp1.setLeftInset(tz.getLeftInset());
        temp1.setTopInset(tz.getTopInset());
        temp1.setRightInset(tz.getRightInset());
        temp1.setWordWrap(tz.getWordWrap());
        temp1.setAutoFit(tz.getAutoFit());
        temp1.setBottomInset(tz.getBottomInset());

        return temp;
    }

    private static int rotationAngle(ShapeStyle styleCatalog) {
        // Only the two vertical styles rotate; every other style yields 0, which makes
        // rotatePosition turn about the (0, 0) pivot from rotationPivot.
        switch (styleCatalog) {
            case VERTICAL:
                return 90;
            case VERTICAL_270:
                return 270;
            default:
                return 0;
        }
    }

    private static Point2D rotatedOrigin(LayoutElement textBox, ShapeStyle styleCatalog) {
        Rectangle2D bounds = textBox.getBounds();
        // The bounds may be a Float rectangle, as the default is, so they are copied into the
        // Double form that rotationPivot and rotatePosition take.
        Rectangle2D.Double bounds64 = new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());

        // The angle is passed negated, together with the pivot corner for the style.
        return Formats.rotatePosition(bounds64, -rotationAngle(styleCatalog), rotationPivot(bounds64, styleCatalog));
    }

    private static Point2D.Double rotationPivot(Rectangle2D.Double bounds, ShapeStyle styleCatalog) {
        // VERTICAL pivots on the top-right corner and VERTICAL_270 on the bottom-left: for bounds
        // x 10, y 20, width 100, height 40, these are (110, 20) and (10, 60).
        switch (styleCatalog) {
            case VERTICAL:
                return new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY());
            case VERTICAL_270:
                return new Point2D.Double(bounds.getX(), bounds.getY() + bounds.getHeight());
            default:
                return new Point2D.Double();
        }
    }
}
