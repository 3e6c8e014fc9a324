/*
 * Static helper that drains an input stream into a byte array.
 */
package com.priredex.export.birt23x;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class StreamUtil {

	private StreamUtil() {
	}

	static final byte[] readAllBytes(final InputStream in) throws IOException {
		// A null stream yields an empty array instead of an exception.
		if (in == null) {
			return new byte[0];
		}
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			int b;
			// Reads one byte per call until end of stream.
			while ((b = in.read()) != -1) {
				bout.write(b);
			}
		}
		finally {
			// The input is closed even when a read throws.
			if (in != null) {
				in.close();
			}
			if (bout != null) {
				bout.close();
			}
		}
		return bout.toByteArray();
	}

}
