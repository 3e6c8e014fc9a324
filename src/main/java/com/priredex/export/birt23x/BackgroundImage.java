/*
 * Holds a decoded image and its placement settings: alignment, tiling, offsets in [0..1] and
 * visibility. load decodes a stream and records the format name, and encode writes the image back
 * in that same format. Both getFormatName and encode assert that load has already set these
 * fields. Every instance takes an id from RelationshipIdGenerator when it is constructed.
 */
package com.priredex.export.birt23x;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class BackgroundImage implements Cloneable {
    /**
     * One shared mutable instance, so setter calls on it are seen by every user of INSTANCE.
     */
    public static final BackgroundImage INSTANCE = new BackgroundImage();

    private BufferedImage image;
    private String formatName;

    /**
     * The id is taken when the instance is constructed. A clone keeps the same value, because
     * Object.clone copies fields as they are.
     */
    private int resolution = RelationshipIdGenerator.getInstance().nextId();
    private AnchorPosition alignment = AnchorPosition.CENTER;
    private TextureMirror tiling = TextureMirror.NONE;
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private boolean visible = true;

    public String getFormatName() {
        assert formatName != null;

        return formatName;
    }

    int getResolution() {
        return resolution;
    }

    void setResolution(int resolution) {
        this.resolution = resolution;
    }

    /**
     * Decodes only image index 0 with the first reader ImageIO offers. If no reader is found, it
     * falls back to ImageIO.read and picks the format from the image's alpha channel.
     */
    public void load(ImageInputStream stream) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
        if (readers.hasNext()) {
            ImageReader reader = readers.next();
            this.formatName = reader.getFormatName();
            // Passing true marks the stream as forward-only, so the reader may not seek back to
            // earlier data.
            reader.setInput(stream, true);
            ImageReadParam param = reader.getDefaultReadParam();
            this.image = reader.read(0, param);
        } else {
            this.image = ImageIO.read(stream);
            // No reader found: use PNG for images with alpha, JPEG otherwise.
            this.formatName = this.image.getColorModel().hasAlpha() ?
                                    "png" : "jpeg";
        }
    }

    /**
     * Re-encodes the decoded image with the recorded format into a new in-memory buffer on each
     * call.
     */
    ByteArrayOutputStream encode() throws IOException {
        assert image != null && formatName != null;

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ImageIO.write(image, formatName, data);

        return data;
    }

    public AnchorPosition getAlignment() {
        return alignment;
    }

    public void setAlignment(AnchorPosition alignment) {
        this.alignment = alignment;
    }

    public TextureMirror getTiling() {
        return tiling;
    }

    public void setTiling(TextureMirror tiling) {
        this.tiling = tiling;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offset) {
        // The negated range test also rejects NaN, because every comparison with NaN is false; for
        // example, 1.0 is accepted and 1.2 throws.
        if (!(offset >= 0 && offset <= 1.0f)) {
            throw new IllegalArgumentException(
                "X offset must be in the range [0..1]");
        }

        this.offsetX = offset;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offset) {
        // Same rule as the X offset: values outside [0..1] and NaN throw, and the old value is
        // kept.
        if (!(offset >= 0 && offset <= 1.0f)) {
            throw new IllegalArgumentException(
                "Y offset must be in the range [0..1]");
        }

        this.offsetY = offset;
    }

    /**
     * BufferedImage does not override equals, so this is true only when both objects hold the very
     * same image instance.
     */
    boolean sameImageAs(BackgroundImage image) {
        return image.image.equals(this.image);
    }

    BufferedImage getImage() {
        return image;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    protected BackgroundImage clone() throws CloneNotSupportedException {
        try {
            return (BackgroundImage)super.clone();
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.getLocalizedMessage());
        }
    }
}
