/*
 * Identifies image data by comparing fixed bytes at fixed offsets, and returns the file extension
 * of the first format whose pattern matches. It throws ExportException for empty or unmatched
 * data. Each private check guards its own minimum length before it compares bytes. getLightness
 * separately computes the lightness of an AWT color as the mean of its largest and smallest
 * channel.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportException;

import java.awt.Color;

final class ImageTypes {
	private static String jpegType = "jpeg";
	private static String gifType = "gif";
	private static String pngType = "png";

	private static String bmpType = "bmp";
	private static String dibType = "dib";

	private static String emfType = "emf";
	private static String pictType = "pict";
	private static String wmfType = "wmf";
	private static String unknownType = "xxx";

	/**
	 * Gets the image type from image data.
	 *
	 * @param data
	 *            the image data
	 *
	 * @return the image type's file extension
	 *
	 * @throws ExportException
	 *             if the data is empty or of an unsupported type
	 */
	static String detectImageType(byte[] data) throws ExportException {
		// Null and empty input are rejected before any check, so every helper can assume at least
		// one byte. Each helper still tests its own minimum length, so a short array yields false
		// instead of an index exception.
		if (data == null || data.length == 0) {
			throw new ExportException("The image doesn't contain data."); //$NON-NLS-1$
		} else if (ImageTypes.isJpeg(data)) {
			return jpegType;
		} else if (ImageTypes.isGif(data)) {
			return gifType;
		} else if (ImageTypes.isPng(data)) {
			return pngType;
		} else if (ImageTypes.isBmp(data)) {
			return bmpType;
		} else if (ImageTypes.isDib(data)) {
			return dibType;
		} else if (ImageTypes.isEmf(data)) {
			return emfType;
		} else if (ImageTypes.isPict(data)) {
			return pictType;
		} else if (isWmf(data)) {
			return wmfType;
		} else {
			throw new ExportException("This image type is not supported."); //$NON-NLS-1$
		}
	}

	private static boolean isWmf(byte[] data) {
		if (data.length < 4) {
			return false;
		}

		boolean hasPattern = false;

		// Either of two distinct four-byte prefixes counts as a match.
		if (data[0] == (byte) 0xd7 && data[1] == (byte) 0xcd
				&& data[2] == (byte) 0xc6 && data[3] == (byte) 0x9a) {
			hasPattern = true;
		} else if (data[0] == (byte) 0x01 && data[1] == (byte) 0x00
				&& data[2] == (byte) 0x09 && data[3] == (byte) 0x00) {
			hasPattern = true;
		}

		return hasPattern;
	}

	private static boolean isEmf(byte[] data) {
		// The compared bytes sit at offsets 40 to 47, so 48 bytes are the minimum.
		if (data.length < 48) {
			return false;
		}

		boolean hasPattern = false;

		if (data[40] == (byte) 0x20 && data[41] == (byte) 0x45
				&& data[42] == (byte) 0x4d && data[43] == (byte) 0x46
				&& data[44] == (byte) 0x00 && data[45] == (byte) 0x00
				&& data[46] == (byte) 0x01 && data[47] == (byte) 0x00) {
			hasPattern = true;
		}

		return hasPattern;
	}

	private static boolean isGif(byte[] data) {
		if (data.length < 4) {
			return false;
		}

		boolean hasPattern = false;

		if (data[0] == (byte) 0x47 && data[1] == (byte) 0x49
				&& data[2] == (byte) 0x46 && data[3] == (byte) 0x38) {
			hasPattern = true;
		}

		return hasPattern;
	}

	private static boolean isJpeg(byte[] data) {
		if (data.length < 3) {
			return false;
		}

		boolean hasPattern = false;

		// The (byte) casts are needed because Java bytes are signed: data[0] holds -1 for 0xff, so
		// comparing it with the int 0xff would never be true.
		if (data[0] == (byte) 0xff && data[1] == (byte) 0xd8
				&& data[2] == (byte) 0xff) {
			hasPattern = true;
		}

		return hasPattern;
	}

	private static boolean isBmp(byte[] data) {
		if (data.length < 2) {
			return false;
		}

		boolean hasPattern = false;

		// Any one of six two-byte prefixes matches.
		if ((data[0] == (byte) 0x42 && data[1] == (byte) 0x41)
				|| (data[0] == (byte) 0x42 && data[1] == (byte) 0x4d)
				|| (data[0] == (byte) 0x49 && data[1] == (byte) 0x43)
				|| (data[0] == (byte) 0x50 && data[1] == (byte) 0x49)
				|| (data[0] == (byte) 0x43 && data[1] == (byte) 0x49)
				|| (data[0] == (byte) 0x43 && data[1] == (byte) 0x50)) {
			hasPattern = true;
		}

		return hasPattern;
	}

	private static boolean isDib(byte[] data) {
		if (data.length < 2) {
			return false;
		}

		boolean hasPattern = false;

		if (data[0] == (byte) 0x28 && data[1] == (byte) 0x00) {
			hasPattern = true;
		}

		return hasPattern;
	}

	private static boolean isPict(byte[] data) {
		// Bytes 522 to 527 are compared, so at least 528 bytes are required.
		if (data.length < 528) {
			return false;
		}

		boolean hasPattern = false;

		if (data[522] == (byte) 0x00 && data[523] == (byte) 0x11
				&& data[524] == (byte) 0x02 && data[525] == (byte) 0xff
				&& data[526] == (byte) 0x0c && data[527] == (byte) 0x00) {
			hasPattern = true;
		}

		return hasPattern;
	}

	private static boolean isPng(byte[] data) {
		if (data.length < 8) {
			return false;
		}

		boolean hasPattern = false;

		if (data[0] == (byte) 0x89 && data[1] == (byte) 0x50
				&& data[2] == (byte) 0x4E && data[3] == (byte) 0x47
				&& data[4] == (byte) 0x0D && data[5] == (byte) 0x0A
				&& data[6] == (byte) 0x1A && data[7] == (byte) 0x0A) {
			hasPattern = true;
		}

		return hasPattern;
	}

	private static float getLightness(Color color) {
		float r = color.getRed() / 255.0f;
		float g = color.getGreen() / 255.0f;
		float b = color.getBlue() / 255.0f;

		float max = r;
		float min = r;
		if (g > r) {
			max = g;
		}
		if (b > max) {
			max = b;
		}
		if (g < r) {
			min = g;
		}
		if (b < min) {
			min = b;
		}

		// Example: Color(255, 0, 0) gives r 1, g 0, b 0. max stays 1 and min drops to 0 at the
		// green test, so the result is 0.5. Alpha is ignored and the result lies between 0 and 1.
		return (max + min) / 2.0f;
	}
}
