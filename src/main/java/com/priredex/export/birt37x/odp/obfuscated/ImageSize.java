/*
 * Reads an image's pixel dimensions: setInput supplies the stream, read decodes it with ImageIO,
 * and the getters return the result. Both sizes stay 0 until a decodable image has been read.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * The pixel size of an image, read from its bytes.
 */
public final class ImageSize {

    private InputStream input;
    private int width;
    private int height;

    public final void setInput(InputStream input) {
        this.input = input;
    }

    /**
     * Reads the image; a format that ImageIO cannot read leaves the size at 0 x 0.
     */
    public final void read() {
        try {
            // setInput must be called first; the whole image is decoded just to learn its size.
            BufferedImage image = ImageIO.read(input);
            // ImageIO returns null for a format it cannot read, and this leaves any size read
            // earlier in place.
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
            }
        } catch (IOException e) {
            // A read error is turned into an unchecked exception that keeps the message and the
            // cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
