/*
 * Converts between strings and byte arrays in named character sets. getBytes and decodeBytes do
 * the work, and the other static methods each fix one charset name. Null input comes back as null,
 * and an unknown charset name becomes an IllegalStateException built by encodingError. Instances
 * carry a public byte array set by the four-argument constructor.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.UnsupportedEncodingException;

public class StringCodec {
	private String label;
	/** Binary data */
	public byte[] data;
	private String mimeType;
	private String comment;

	public StringCodec(String label, String mimeType, String comment,
			byte[] data) {
		super();
		// The caller's array is stored by reference, so later changes to it show through data.
		this.data = data;
	}

	StringCodec() {
		super();
	}

	private static byte[] getIso88591Bytes(String input) {
		return getBytes(input, "ISO-8859-1");
	}

	private static byte[] getAsciiBytes(String input) {
		return getBytes(input, "US-ASCII");
	}

	private static byte[] getUtf16Bytes(String input) {
		// Java's UTF-16 encoder writes a byte-order mark and big-endian units, so "A" becomes four
		// bytes here but only two with UTF-16BE or UTF-16LE.
		return getBytes(input, "UTF-16");
	}

	private static byte[] getUtf16BeBytes(String input) {
		return getBytes(input, "UTF-16BE");
	}

	private static byte[] getUtf16LeBytes(String input) {
		return getBytes(input, "UTF-16LE");
	}

	public static byte[] getUtf8Bytes(String input) {
		return getBytes(input, "UTF-8");
	}

	public static byte[] getBytes(String input, String encoding) {
		if (input == null) return null;

		try {
			return input.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			// The wrappers use only charsets that every Java platform must support, so this path
			// is reached only through a name supplied by the caller.
			throw encodingError(encoding, e);
		}
	}

	static IllegalStateException encodingError(String encoding,
			UnsupportedEncodingException e) {
		return new IllegalStateException(encoding + ": " + e);
	}

	public static String decodeBytes(byte[] bytes, String encoding) {
		if (bytes == null) return null;

		try {
			// Malformed input does not throw here: String replaces undecodable sequences with the
			// charset's replacement character.
			return new String(bytes, encoding);
		} catch (UnsupportedEncodingException e) {
			throw encodingError(encoding, e);
		}
	}

	private static String decodeIso88591(byte[] bytes) {
		return decodeBytes(bytes, "ISO-8859-1");
	}

	private static String decodeAscii(byte[] bytes) {
		return decodeBytes(bytes, "US-ASCII");
	}

	private static String decodeUtf16(byte[] bytes) {
		return decodeBytes(bytes, "UTF-16");
	}

	private static String decodeUtf16Be(byte[] bytes) {
		return decodeBytes(bytes, "UTF-16BE");
	}

	private static String decodeUtf16Le(byte[] bytes) {
		return decodeBytes(bytes, "UTF-16LE");
	}

	public static String decodeUtf8(byte[] bytes) {
		return decodeBytes(bytes, "UTF-8");
	}
}
