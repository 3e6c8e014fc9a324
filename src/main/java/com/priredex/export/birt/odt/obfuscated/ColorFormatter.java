package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.PictureShape;
import com.priredex.export.birt37x.odp.obfuscated.BaselineType;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Locale;

/**
 * Small utility class for formatting colors, units, angles, points and
 * image file names.
 *
 */
public final class ColorFormatter
{
	private ColorFormatter()
	{
	}

	/**
	 * Scale to thousandths.
	 */
	private static final double MILLI_SCALE = 1_000.0d;

	private static final double ANGLE_UNIT_FACTOR = 60_000.0d;

	private static final int PRECISION = 2;

	/** The upper case hex digits. */
	private static char[] UPPER_HEX_DIGITS =
	{
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
	};

	/** The lower case hex digits. */
	private static char[] LOWER_HEX_DIGITS =
	{
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	/**
	 * Converts an integer to an upper case hex string of 6 characters.
	 *
	 * @param intToHex
	 *            the int to Hex
	 * @return hex string.
	 */
	private static String toUpperHex(int intToHex)
	{
		// Set buffer size to desired width 6 char for hex 16777216
		char[] chars =
		{ '0', '0', '0', '0', '0', '0' };
		// Digits are written from the right, and unused leading places stay '0'. Example: 0x00FF00
		// gives "00FF00". Callers pass at most 24 bits; a wider value would run past index 0 and
		// throw ArrayIndexOutOfBoundsException.
		int charPos = 6;
		do
		{
			chars[--charPos] = UPPER_HEX_DIGITS[intToHex & 15];
			intToHex >>>= 4;
		}
		while (intToHex != 0);
		return new String(chars);
	}

	/**
	 * Converts an integer to a lower case hash hex string of 7 characters.
	 *
	 * @param intToHex
	 *            the int to Hex
	 * @return hash hex string.
	 */
	private static String toHashHex(int intToHex)
	{
		// Set buffer size to desired width 7 char for hash + hex 16777216
		char[] chars =
		{ '#', '0', '0', '0', '0', '0', '0' };
		// Index 0 holds '#'. A 24-bit value fills at most indices 1 to 6, so the '#' is never
		// overwritten. Example: RGB (255,128,0) gives "#ff8000".
		int charPos = 7;
		do
		{
			chars[--charPos] = LOWER_HEX_DIGITS[intToHex & 15];
			intToHex >>>= 4;
		}
		while (intToHex != 0);
		return new String(chars);
	}

	/**
	 * Formats the given value with three decimals followed by "cm".
	 *
	 * @param centimeters the input value
	 * @return the value as a string with the centimeter unit
	 */
	public static String toCentimeters(double centimeters)
	{
		// Locale.US forces '.' as the decimal separator whatever the default locale. Example: 2.5
		// gives "2.500cm".
		StringBuilder b = new StringBuilder(String.format(Locale.US, "%.3f", Double.valueOf(centimeters)));
		b.append("cm");
		return (b.toString());
	}

	/**
	 * Converts the specified color to the string format #rrggbb (hash sign
	 * and 2 hex digits per value for red, green and blue). There is no opacity
	 * information encoded in this value.
	 *
	 * @param color the color to convert
	 * @return a 7 character string
	 */
	public static final String toHashColor(Color color)
	{
		// The mask drops the alpha byte, so translucent and opaque colors format alike.
		return (ColorFormatter.toHashHex(0xffffff & color.getRGB()));
	}

	/**
	 * Converts the specified color to the string format RRGGBB (2 upper case
	 * hex digits per value for red, green and blue). There is no opacity
	 * information encoded in this value.
	 *
	 * @param color the color to convert
	 * @return a 6 character string
	 */
	public static final String toUpperHexColor(Color color)
	{
		return (ColorFormatter.toUpperHex(0x00ffffff & color.getRGB()));
	}

	/**
	 * Scales the value by 2 (half points).
	 *
	 * @return value in half points
	 */
	public static final double doubleScale(float floatOrDouble)
	{
		return floatOrDouble * 2.0f;
	}

	/**
	 * Converts the specified vertical alignment value to thousandths.
	 *
	 * @param verticalAlignment the vertical alignment
	 * @return the vertical alignment value in thousandths
	 */
	public static final String toMillisString(BaselineType verticalAlignment)
	{
		// The value is truncated, not rounded. Example: offset 0.25 gives "250".
		int degrees = (int) (MILLI_SCALE * verticalAlignment.getOffset());
		return String.valueOf(degrees);
	}

	static final double toAngleUnits(int degrees)
	{
		// Example: 90 degrees gives 5,400,000.0.
		return (double) degrees * ANGLE_UNIT_FACTOR;
	}

	/**
	 * Converts from degrees to the radian value of (360 - degrees).
	 *
	 * @param degrees the degrees is an angle unit
	 * @return a string representing the radian equivalent
	 */
	public static final String toRadianString(int degrees)
	{
		// Example: 90 gives 270 degrees, which is "4.7123889803847". 0 gives a full turn,
		// "6.2831853071796", not 0.
		int normalized = 360 - degrees;
		double floatRadian = Math.toRadians((double) normalized);
		return (String.format(Locale.US, "%.13f", Double.valueOf(floatRadian)));
	}

	/**
	 * Rotates the specified point by (degrees) about the center of the
	 * specified bounds. The rotation angle is in degrees.
	 *
	 * @param initialBounds
	 *            the bounds whose center is the rotation center
	 * @param angleInDegrees
	 *            positive degrees are applied clockwise
	 * @param originPoint
	 *            of rotation start
	 * @return point value after rotation
	 */
	public static final Point2D rotatePoint(Rectangle2D.Double initialBounds, final int angleInDegrees, Point2D.Double originPoint)
	{
		double centerX = initialBounds.getCenterX();
		double centerY = initialBounds.getCenterY();

		// The transform steps apply to the point in reverse order. The point is shifted to the
		// origin, rotated, then shifted back, so the rotation is about the center of the bounds.
		// Reordering them rotates about (0,0) instead.
		AffineTransform at = new AffineTransform();
		at.translate(centerX, centerY);
		double angleInRadians = Math.toRadians(angleInDegrees);
		at.rotate(angleInRadians);
		at.translate(-centerX, -centerY);
		Point2D transformed = at.transform(originPoint, new Point2D.Double());
		return transformed;
	}

	/**
	 * This method is responsible for coming up with the file name / image
	 * id for embedded images.
	 *
	 * @param imageShape the input shape
	 * @return a file name for the image
	 */
	public static final String imageFileName(PictureShape imageShape)
	{
		// The content type is appended unchanged after a dot. Example: id 7 gives "image7." plus
		// the type; a null type yields "image7.null".
		StringBuilder b = new StringBuilder("image");
		b.append(imageShape.imageId);
		b.append(".").append(imageShape.getFormat());
		return b.toString();
	}

	/**
	 * Formats a Point2D object to the following string format:
	 * integerX + "pt, " + integerY + "pt".
	 *
	 * @param pt the point to convert to a string
	 * @return the point in concise string notation
	 */
	public static final String toPointString(Point2D pt)
	{

		StringBuilder b = new StringBuilder();
		// Coordinates are truncated toward zero. Example: (12.9, -3.7) gives "12pt, -3pt".
		b.append((int) pt.getX());
		b.append("pt, ");
		b.append((int) pt.getY());
		b.append("pt");
		return (b.toString());
	}

	/**
	 * Scales, then converts to 1000ths of a percent.
	 *
	 * @param scaleFactor the percentage to scale
	 *
	 * @return the scaled value in 1000ths of a percent
	 */
	public static String toScaledString(double scaleFactor)
	{
		// Example: 0.5 gives "50000" and 1.0 gives "100000"; fractions below one unit are
		// truncated.
		int hundredthsPercentage = (int) (scaleFactor * 100.0d * 1_000.0d);
		return String.valueOf(hundredthsPercentage);
	}

	/**
	 * Converts the specified number to a percentage string.
	 *
	 * @param numberToScale the input number
	 * @return the formatted output
	 */
	public static String toPercent(float numberToScale)
	{
		// 1 ==> 100%
		StringBuilder b = new StringBuilder();
		// Truncated, not rounded. Example: 0.5 gives "50%".
		b.append((int) (numberToScale * 100.0f));
		b.append("%");
		return (b.toString());
	}

	/**
	 * This method is responsible for coming up with the file name / image
	 * id for embedded images.
	 *
	 * @param bitmapRun the input bitmap fill
	 *
	 * @return a file name for the image
	 */
	public static String imageFileName(BitmapFill bitmapRun)
	{
		// Clones share the image id, so they produce the same file name as the original.
		StringBuilder builder = new StringBuilder("image");
		builder.append(bitmapRun.getImageId());
		builder.append(".").append(bitmapRun.getContentType());
		return (builder.toString());
	}

	/**
	 * Maps the gradient value of the shape from the range -1..1 to 0..100,
	 * scales it by 1300 and appends "f".
	 *
	 * @param imageShape the input shape
	 * @return the formatted gradient value
	 */
	private static String toGradientString(PictureShape imageShape)
	{
		float gradientUnit = imageShape.getContrast();
		// Example: gradient -1 gives "0f", 0 gives 50 * 1300 = "65000f", and 1 gives "130000f".
		float gradientRange01 = (gradientUnit + 1.0f) / 2.0f;
		float gradientPct0100 = gradientRange01 * 100.0f;
		float multiplier = 1_300.0f;
		int gradient = (int) (gradientPct0100 * multiplier);
		StringBuilder buffer = new StringBuilder();
		buffer.append(gradient);
		buffer.append("f");
		return buffer.toString();
	}

	/**
	 * Generates the alpha representation to be set in the opacity field.
	 *
	 * @param imageShape the input shape
	 * @return the string value of the opacity numeral
	 */
	private static String toAlphaString(PictureShape imageShape)
	{
		// Example: alpha 1 gives 100 * 325 = "32500f", and 0.5 gives "16250f".
		float alpha0100 = imageShape.getLuminance() * 100.0f;
		float multiplier = 325.0f;
		int alpha = (int) (alpha0100 * multiplier);
		StringBuilder buffer = new StringBuilder();
		buffer.append(alpha);
		buffer.append("f");
		return buffer.toString();
	}

	/**
	 * Formats a Point2D object to the following string format:
	 * integerX + "," + integerY, with both coordinates scaled by 100.
	 *
	 * @param pt the point to convert to a string
	 * @return the point in concise string notation
	 */
	static String toPointPairString(Point2D pt)
	{

		StringBuilder b = new StringBuilder();
		// Example: (1.234, 5.678) gives "123,567", since each scaled value is truncated.
		b.append((int) (pt.getX() * 100.0D));
		b.append(",");
		b.append((int) (pt.getY() * 100.0D));
		return (b.toString());
	}
}
