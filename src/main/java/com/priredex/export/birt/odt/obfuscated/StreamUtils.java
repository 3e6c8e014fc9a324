package com.priredex.export.birt.odt.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Internal stream utility class.
 */
public final class StreamUtils
{
    private StreamUtils()
    {
    }

    /**
     * Reads all bytes from stream.
     * @param a_inputStream a input stream
     * @return all bytes
     * @throws IOException i/o error
     */
    public static final byte[] readAllBytes(final InputStream a_inputStream) throws IOException
    {
        ByteArrayOutputStream streamBinnary = new ByteArrayOutputStream(BUFFER_SIZE);

        byte[] buffer = new byte[BUFFER_SIZE];

        int readed;
        // Reading stops on any result of zero or less, not only on -1 at end of stream, so a read
        // that returns 0 ends the loop early.
        while ((readed = a_inputStream.read(buffer, 0, BUFFER_SIZE)) > 0) {
            streamBinnary.write(buffer, 0, readed);
        }

        // The whole stream is held in memory; the initial capacity of 4096 bytes grows as needed.
        return streamBinnary.toByteArray();
    }

    /**
     * Copy stream from input to output.
     * @param a_inputStream a input stream
     * @param a_outputStream a output stream
     * @throws IOException i/o error
     */
    @SuppressWarnings("unused")
    private static void copyStream(final InputStream a_inputStream, final OutputStream a_outputStream)
            throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];

        int readed;
        // This has the same stop rule as readAllBytes and neither flushes nor closes either
        // stream.
        while ((readed = a_inputStream.read(buffer, 0, BUFFER_SIZE)) > 0) {
            a_outputStream.write(buffer, 0, readed);
        }
    }

    private static final int BUFFER_SIZE = 4096;
}
