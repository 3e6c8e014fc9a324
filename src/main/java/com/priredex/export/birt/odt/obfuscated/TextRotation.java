package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This class is a static functional library for approximating the rotation
 * of text frames whose writing direction is vertical.
 *
 */
final class TextRotation
{
	private TextRotation()
	{
	}

	/**
	 * Using the specified vertical text mode, this method returns the
	 * rotation in degrees.
	 *
	 * @param vertical the {@link TextDirection} mode
	 * @return the assumed rotation
	 */
	static int getRotationAngle(TextDirection vertical)
	{
		int angle;
		// VERTICAL_270 gives 270 and VERTICAL gives 90. DEFAULT and any other constant give 0. A
		// null mode throws NullPointerException at the switch.
		switch (vertical)
		{
			case VERTICAL_270:
				angle = 270;
				break;

			case VERTICAL:
				angle = 90;
				break;

			case DEFAULT:
			default:
				angle = 0;
				break;
		}

		return angle;
	}

	/**
	 * @param shape is the Shape that the calculation is for
	 * @param writingDirection the writing direction of the text frame
	 * @return a {@link Point2D} describing text rotation start x and y.
	 */
	private static Point2D getRotatedOrigin(Shape shape, TextDirection writingDirection)
	{
		Rectangle2D container = shape.bounds;
		// rotatePoint takes a Rectangle2D.Double, so the shape's bounds are copied into one; the
		// shape's own rectangle is not passed on.
		Rectangle2D.Double bounds = new Rectangle2D.Double(container.getX(), container.getY(), container.getWidth(), container.getHeight());

		// Calculate the rotation around the center of the textframe
		int angle = TextRotation.getRotationAngle(writingDirection);

		// Determine the corner the rotated text starts from
		Point2D.Double corner = TextRotation.getStartCorner(bounds, writingDirection);

		// Rotate this point back about the center of the bounds
		Point2D result = ColorFormatter.rotatePoint(bounds, -angle, corner);
		return result;
	}

	/**
	 * Based on the writing direction, this method returns the starting corner,
	 * used for applied rotation calculations.
	 *
	 * @param directionAndBounds describes the bounds of the shape
	 * @param rotationAngle the writing direction of the text frame
	 * @return a {@link Point2D} representing the upper right corner, the lower
	 * left corner or the origin
	 */
	private static Point2D.Double getStartCorner(Rectangle2D.Double directionAndBounds, TextDirection rotationAngle)
	{
		Point2D.Double original;
		// VERTICAL_270 starts at the lower left corner (x, y + height) and VERTICAL at the upper
		// right (x + width, y). DEFAULT yields (0,0), not a corner of the bounds; with angle 0
		// that point comes back unchanged.
		switch (rotationAngle)
		{
			case VERTICAL_270:
				original = new Point2D.Double(directionAndBounds.getX(), directionAndBounds.getY()
						+ directionAndBounds.getHeight());
				break;

			case VERTICAL:
				original = new Point2D.Double(directionAndBounds.getX() + directionAndBounds.getWidth(), directionAndBounds.getY());
				break;

			case DEFAULT:
			default:
				original = new Point2D.Double();
				break;
		}

		return original;
	}
}
