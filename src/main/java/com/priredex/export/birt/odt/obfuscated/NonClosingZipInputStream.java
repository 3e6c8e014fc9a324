package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * A ZipInputStream whose close() does nothing, so that several entries can
 * be read from it by consumers that close the stream they are given.
 *
 */
final class NonClosingZipInputStream extends ZipInputStream
{
	NonClosingZipInputStream(InputStream pathReader)
	{
		super(pathReader);
	}

	/**
	 * The owner must close the wrapped stream itself, since this close never releases it.
	 */
	@Override
	public final void close() throws IOException
	{
		// Intentionally ignored so the underlying ZIP stream stays open.
	}
}
