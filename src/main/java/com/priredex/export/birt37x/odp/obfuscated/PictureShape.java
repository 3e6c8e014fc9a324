package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.CropRectangle;
import com.priredex.export.birt.odt.obfuscated.ExportException;
import com.priredex.export.birt.odt.obfuscated.ImageFormats;
import com.priredex.export.birt.odt.obfuscated.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture: the image bytes, their format, an optional clip and the luminance and contrast
 * adjustments. It has no outline. Its media file is "image" plus the image id, a dot and the
 * format, and relationId, the shape's z-order as the picture writers embed it, numbers its
 * package relationship.
 */
public final class PictureShape extends Shape {

    public final int imageId = IdGenerator.getInstance().nextId();
    public final int relationId = zOrder;
    private byte[] imageData;
    private String format;
    private CropRectangle clip;
    private float luminance = 0f;
    private float contrast = 0f;

    public PictureShape() {
        super(ShapeType.PICTURE);
        lineSettings.setStyle(DashStyle.NO_LINE);
    }

    /**
     * Reads all bytes and detects the format; data of an unknown format is refused.
     */
    public final void loadImage(InputStream in) throws IOException, ExportException {
        byte[] data = StreamUtils.readAllBytes(in);
        this.format = ImageFormats.detectFormat(data);
        this.imageData = data;
    }

    public final byte[] getImageData() {
        return imageData;
    }

    /** The format name as detected, for example "png" or "jpeg". */
    public final String getFormat() {
        return format;
    }

    public final String getImageName() {
        return "image" + imageId + "." + format;
    }

    public final ImageSize getImageSize() {
        ImageSize size = new ImageSize();
        size.setInput(new ByteArrayInputStream(imageData));
        size.read();
        return size;
    }

    public final boolean hasClip() {
        return clip != null;
    }

    /** Clip insets in points from the left, top, right and bottom edges of the image. */
    public final CropRectangle getClip() {
        return clip;
    }

    public final float getLuminance() {
        return luminance;
    }

    public final float getContrast() {
        return contrast;
    }
}
