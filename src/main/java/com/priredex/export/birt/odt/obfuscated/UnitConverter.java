/*
 * Stateless static conversions between points, centimetres, millimetres, inches, twips, EMU and
 * pixels. Each is a single multiplication or division with no range checks, and only
 * pointsToTwips, toEmu and roundToInt round.
 */
package com.priredex.export.birt.odt.obfuscated;

/**
 * Length conversions. The model measures in points (1/72 inch); the OpenDocument writers need
 * centimetres, the Office Open XML writers EMU (914400 to the inch), and page sizes convert to and
 * from pixels at a given resolution.
 */
public final class UnitConverter {

	private static final double POINTS_PER_INCH = 72.0;
	private static final double CM_PER_INCH = 2.54;
	/**
	 * 12700 is 914400 divided by 72, so toEmu and pointsToEmu agree apart from rounding.
	 */
	private static final double EMU_PER_POINT = 12700.0;
	private static final double EMU_PER_INCH = 914400.0;
	private static final double TWIPS_PER_POINT = 20.0;

	private UnitConverter() {
	}

	/**
	 * Points to centimetres. Example: 72 points give 2.54.
	 */
	public static double convert(double points) {
		// Example: 36 points are half an inch, which gives 1.27 cm.
		return points / POINTS_PER_INCH * CM_PER_INCH;
	}

	/**
	 * Points to centimetres, as convert: the name the DOM writers use.
	 */
	public static double pointsToCm(double points) {
		return convert(points);
	}

	/**
	 * Millimetres to centimetres. Example: 210 gives 21.
	 */
	public static double mmToCm(double mm) {
		return mm / 10.0;
	}

	/**
	 * Centimetres to points. Example: 2.54 gives 72.
	 */
	public static double cmToPoints(double cm) {
		return cm / CM_PER_INCH * POINTS_PER_INCH;
	}

	/**
	 * Inches to points. Example: 1 gives 72.
	 */
	public static double inchToPoints(double inch) {
		return inch * POINTS_PER_INCH;
	}

	/**
	 * Points to EMU, not rounded. Example: 72 points give 914400.
	 */
	public static double pointsToEmu(double points) {
		return points / POINTS_PER_INCH * EMU_PER_INCH;
	}

	/**
	 * Points to twips (1/20 point), rounded. Example: 12 points give 240.
	 */
	public static long pointsToTwips(double points) {
		// Math.round rounds ties upward, so 0.125 points make 2.5 twips and round to 3.
		return Math.round(points * TWIPS_PER_POINT);
	}

	/**
	 * Points to EMU, rounded. Example: 1 point gives 12700.
	 */
	public static long toEmu(double points) {
		// Example: 0.5 points give 6350.
		return Math.round(points * EMU_PER_POINT);
	}

	/**
	 * Points to pixels at dpi pixels per inch. Example: 72 points at 96 dpi give 96.
	 */
	public static double pointsToPixels(double points, int dpi) {
		// Example: 12 points at 96 dpi give 16 pixels.
		return points / POINTS_PER_INCH * dpi;
	}

	/**
	 * Pixels at dpi pixels per inch to points. Example: 96 pixels at 96 dpi give 72.
	 */
	public static double pixelsToPoints(double pixels, int dpi) {
		// dpi is an int but the division is done in double, so a dpi of 0 gives Infinity (or NaN
		// for 0 pixels) instead of throwing.
		return pixels / dpi * POINTS_PER_INCH;
	}

	/**
	 * Inches to pixels at dpi pixels per inch. Example: 1 inch at 96 dpi gives 96.
	 */
	public static double inchesToPixels(double inches, int dpi) {
		return inches * dpi;
	}

	/**
	 * Pixels at dpi pixels per inch to inches. Example: 192 pixels at 96 dpi give 2.
	 */
	public static double pixelsToInches(double pixels, int dpi) {
		return pixels / dpi;
	}

	/**
	 * Rounds half up to the nearest whole number. Example: 2.5 gives 3.
	 */
	public static int roundToInt(double value) {
		// Math.round rounds ties toward positive infinity, so -2.5 gives -2, not -3.
		return (int) Math.round(value);
	}
}
