/*
 * Static formatting helpers shared by the part writers, so media names, colours and units come out
 * the same in every part that refers to them. File names join a prefix, an id and the lower-cased
 * format name, and colours become two hex digits per channel. The remaining methods turn
 * fractions, picture brightness and contrast, and rotations into the units each format expects.
 */
package com.priredex.export.birt23x;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Locale;

/**
 * Formats values the way the part writers write them: colours, lengths, media file names and
 * picture settings.
 */
final class Formats {

	private Formats() {
	}

	/**
	 * Media name of a picture, from its id and image format; picture 7 in png gives "image7.png".
	 */
	static final String imageFileName(PictureShape picture) {
		// Lower-casing with the root locale turns "PNG" into "png" under any default locale, so
		// the name matches the relationship target and the content-type extension.
		return "image" + picture.getSequenceId() + "." + picture.getFormatName().toLowerCase(Locale.ROOT);
	}

	/**
	 * Media name of a fill texture. Equal textures share the id, so they share one file.
	 */
	static final String imageFileNameOf(BackgroundImage image) {
		return "texture" + image.getResolution() + "." + image.getFormatName().toLowerCase(Locale.ROOT);
	}

	/**
	 * Font sizes in half points, as DOCX writes them.
	 */
	static final float scaleByTwo(float value) {
		return value * 2;
	}

	/**
	 * "RRGGBB" without a leading "#", as OOXML writes colours.
	 */
	static final String hexRgb(Color color) {
		// Upper-case hex: red 255, green 128, blue 0 gives "FF8000".
		return String.format("%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * "#rrggbb", as ODF and VML write colours.
	 */
	static final String colorToHex(Color color) {
		// Lower-case hex with a "#": the same colour gives "#ff8000".
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Centimetres with three decimals and the unit, "1.270cm".
	 */
	static final String formatCm(double cm) {
		// Locale.ROOT keeps a dot as the decimal separator, whatever the default locale.
		return String.format(Locale.ROOT, "%.3fcm", cm);
	}

	/**
	 * A fraction in thousandths of a percent, as DrawingML writes percentages; 0.05 gives "5000".
	 */
	static final String formatPercentThousandths(double fraction) {
		// 0.05 * 100000 = 5000, rounded to the nearest whole number.
		return String.valueOf(Math.round(fraction * 100000));
	}

	/**
	 * VML black level of a picture from its brightness (-1..1), in 1/65536 units.
	 */
	static final String formatOffsetX(PictureShape picture) {
		// Brightness 0.5 gives 0.25 * 65536 = 16384, so "16384f"; brightness -1 gives "-32768f".
		return Math.round(picture.getBrightness() / 2 * 65536) + "f";
	}

	/**
	 * VML gain of a picture from its contrast (-1..1), in 1/65536 units: 1 at contrast 0, rising
	 * without bound towards contrast 1 and falling to 0 at contrast -1.
	 */
	static final String formatOffsetY(PictureShape picture) {
		float contrast = picture.getContrast();
		// Negative contrast scales the gain down linearly, so -0.5 gives 0.5, or 32768. Positive
		// contrast divides, so 0.5 gives 1/0.5 = 2, or 131072. The 1e-4 floor keeps contrast 1
		// from dividing by zero and caps the gain at 10000.
		double gain = contrast < 0 ? 1 + contrast : 1 / Math.max(1 - contrast, 1e-4);
		return Math.round(gain * 65536) + "f";
	}

	/**
	 * A fraction as a whole percentage, as ODF writes it: 0.75 gives "75%".
	 */
	static final String formatPercent(double fraction) {
		// 0.126 gives 12.6, which rounds to "13%".
		return Math.round(fraction * 100) + "%";
	}

	/**
	 * The ODF rotation angle, in radians counter-clockwise, of a shape turned clockwise by the
	 * given degrees.
	 */
	static final String formatRadians(int degrees) {
		// The sign is flipped to turn clockwise into counter-clockwise, so 90 degrees gives
		// "-1.570796".
		return String.format(Locale.ROOT, "%.6f", -Math.toRadians(degrees));
	}

	/**
	 * Where the point (the shape's top left corner) lies after the shape is turned clockwise by the
	 * given degrees about the centre of its bounds; ODF places a rotated shape by this point.
	 */
	static final Point2D rotatePosition(Rectangle2D bounds, int degrees, Point2D point) {
		double angle = Math.toRadians(degrees);
		double cx = bounds.getCenterX();
		double cy = bounds.getCenterY();
		double dx = point.getX() - cx;
		double dy = point.getY() - cy;
		// The offset from the centre is rotated; with y growing downwards, a positive angle turns
		// clockwise on screen. For bounds 0,0,100,50 (centre 50,25), point 0,0 and 90 degrees, dx
		// = -50 and dy = -25 give (50 + 25, 25 - 50) = (75, -25).
		return new Point2D.Double(cx + dx * Math.cos(angle) - dy * Math.sin(angle),
				cy + dx * Math.sin(angle) + dy * Math.cos(angle));
	}
}
