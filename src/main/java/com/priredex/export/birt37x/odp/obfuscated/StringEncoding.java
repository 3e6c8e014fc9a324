/*
 * Converts between strings and bytes in named charsets. The public toBytes and toStringWithCharset
 * return null for null input. They turn an unknown charset name into an unchecked
 * IllegalStateException carrying the name and the original exception. The fixed-charset helpers
 * hand their work to StringCodec with a charset name written in place.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.UnsupportedEncodingException;

final class StringEncoding {

	private static byte[] toLatin1Bytes(String string) {
		return StringCodec.getBytes(string, "ISO-8859-1");
	}

	private static byte[] toAsciiBytes(String string) {
		return StringCodec.getBytes(string, "US-ASCII");
	}

	private static byte[] toUtf16Bytes(String string) {
		return StringCodec.getBytes(string, "UTF-16");
	}

	private static byte[] toUtf16BeBytes(String string) {
		return StringCodec.getBytes(string, "UTF-16BE");
	}

	private static byte[] toUtf16LeBytes(String string) {
		return StringCodec.getBytes(string, "UTF-16LE");
	}

	public static byte[] toUtf8Bytes(String string) {
		return StringCodec.getBytes(string, "UTF-8");
	}

	/**
	 * String.getBytes throws the checked UnsupportedEncodingException for an unknown name, and it
	 * is rethrown unchecked; toBytes("é", "UTF-8") gives two bytes.
	 */
	public static byte[] toBytes(String string, String encoding) {
		if (string == null) {
			return null;
		}
		byte[] bytes = null;
		try {
			bytes = string.getBytes(encoding);
		} catch (UnsupportedEncodingException unsupportedEncoding) {
			throw StringCodec.encodingError(encoding, unsupportedEncoding);
		}
		return bytes;
	}

	/**
	 * Builds a message made of the charset name, ": " and the exception's toString.
	 */
	private static IllegalStateException encodingError(String encoding, UnsupportedEncodingException e) {
		return new IllegalStateException((new StringBuilder()).append(encoding).append(": ").append(e).toString());
	}

	/**
	 * The reverse of toBytes: it decodes with the named charset, returns null for null input and
	 * throws IllegalStateException for an unknown name.
	 */
	public static String toStringWithCharset(byte[] bytes, String charset) {
		if (bytes == null) {
			return null;
		}
		String string;
		try {
			string = new String(bytes, charset);
		} catch (UnsupportedEncodingException e) {
			throw StringCodec.encodingError(charset, e);
		}
		return string;
	}

	private static String toLatin1String(byte[] bytes) {
		return StringCodec.decodeBytes(bytes, "ISO-8859-1");
	}

	private static String toAsciiString(byte[] bytes) {
		return StringCodec.decodeBytes(bytes, "US-ASCII");
	}

	private static String toUtf16String(byte[] bytes) {
		return StringCodec.decodeBytes(bytes, "UTF-16");
	}

	private static String toUtf16BeString(byte[] bytes) {
		return StringCodec.decodeBytes(bytes, "UTF-16BE");
	}

	private static String toUtf16LeString(byte[] bytes) {
		return StringCodec.decodeBytes(bytes, "UTF-16LE");
	}

	public static String toUtf8String(byte[] bytes) {
		return StringCodec.decodeBytes(bytes, "UTF-8");
	}
}
