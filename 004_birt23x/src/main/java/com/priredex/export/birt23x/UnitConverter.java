package com.priredex.export.birt23x;

/**
 * Conversions between the length units the formats use. A point is 1/72 inch.
 */
final class UnitConverter {

	private static final double CM_PER_INCH = 2.54;
	private static final double POINTS_PER_INCH = 72.0;
	private static final double EMU_PER_INCH = 914400.0;
	private static final double TWIPS_PER_POINT = 20.0;

	private UnitConverter() {
	}

	static final double mmToCm(double mm) {
		return mm / 10.0;
	}

	static final double pointsToCm(double points) {
		return points / POINTS_PER_INCH * CM_PER_INCH;
	}

	static final double cmToPoints(double cm) {
		return cm / CM_PER_INCH * POINTS_PER_INCH;
	}

	static final double inchToPoints(double inch) {
		return inch * POINTS_PER_INCH;
	}

	static final double inchToEmu(double inch) {
		return inch * EMU_PER_INCH;
	}

	static final double pointsToEmu(double points) {
		return inchToEmu(points / POINTS_PER_INCH);
	}

	static final long pointsToTwips(double points) {
		return Math.round(points * TWIPS_PER_POINT);
	}
}
