package com.priredex.export.birt37x.odp.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A utility class for stream operations.
 */
final class StreamUtils {

    private static final int BUFFER_SIZE = 4096;

    private StreamUtils() {
        // private ctr for utility class
    }

    /**
     * Read all bytes from stream. The stream is not closed.
     *
     * @param is the given stream
     * @return source byte array
     * @throws IOException if I/O operation fails
     */
    static final byte[] readAll(InputStream is) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
        final byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = is.read(buffer, 0, BUFFER_SIZE)) > 0) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    /**
     * Same loop as readAll, but it writes to the given stream and closes neither stream.
     */
    private static void copy(InputStream is, OutputStream os) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = is.read(buffer, 0, BUFFER_SIZE)) > 0) os.write(buffer, 0, read);
    }

}
