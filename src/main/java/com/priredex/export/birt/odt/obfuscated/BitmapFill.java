package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.IdGenerator;
import com.priredex.export.birt37x.odp.obfuscated.ImageSize;
import com.priredex.export.birt37x.odp.obfuscated.TemplateLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A bitmap fill: the image bytes together with their alignment, mirroring,
 * offset and tiling attributes.
 */
public final class BitmapFill implements Cloneable
{
	// the image id is assigned on construction and copied by clone.
	private int imageId = IdGenerator.getInstance().nextId();

	/**
	 * Defaults are centered, not mirrored, zero offsets and tiled.
	 */
	private ImagePosition alignment = ImagePosition.CENTER;
	private MirrorType mirrorType = MirrorType.NONE;

	private byte[] imageBytes = null;

	private float xOffset = 0.0f;
	private float yOffset = 0.0f;

	private boolean tiled = true;

	private String contentType;

	private static byte[] defaultImageBytes;

	static
	{

		// An IOException while loading the resource is rethrown unchecked, so class initialization
		// fails and the class cannot be used.
		try
		{
			TemplateLoader.getInstance();
			InputStream stream = TemplateLoader.openResource("images/white16.png");
			StreamUtils.readAllBytes(stream);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Retrieves the content type string.
	 *
	 * @return the content type
	 */
	public final String getContentType()
	{
		return this.contentType;
	}

	/**
	 * The media file name: "image", the image id, a dot and the content type, as for pictures.
	 */
	public final String getName()
	{
		return "image" + imageId + "." + contentType;
	}

	public final int getImageId()
	{
		return this.imageId;
	}

	private void setImageId(int imageId)
	{
		this.imageId = imageId;
	}

	/** Loads the bitmap from the input stream. */
	private void loadImage(InputStream in) throws IOException, ExportException
	{
		byte[] newBytes = StreamUtils.readAllBytes(in);
		// The content type is detected before either field is set, so a failing detection leaves
		// the previous bytes and type unchanged.
		this.contentType = ImageFormats.detectFormat(newBytes);
		this.imageBytes = newBytes;
	}

	/**
	 * Return the internal byte array of the image bytes.
	 *
	 * @return the internal byte[]
	 */
	public final byte[] getImageBytes()
	{
		// Callers share this array with the fill and with all its clones; changing it changes them
		// all.
		return imageBytes;
	}

	/**
	 * Creates a ByteArrayOutputStream containing the image bytes.
	 *
	 * @return the new ByteArrayOutputStream
	 */
	private ByteArrayOutputStream copyBytesToStream() throws IOException
	{
		// Image bytes must be loaded first; writing a null array throws NullPointerException.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(imageBytes);
		out.flush();
		out.close();
		return out;
	}

	public final ImagePosition getAlignment()
	{
		return this.alignment;
	}

	private void setAlignment(ImagePosition alignment)
	{
		this.alignment = alignment;
	}

	public final MirrorType getMirrorType()
	{
		return this.mirrorType;
	}

	private void setMirrorType(MirrorType mirrorType)
	{
		this.mirrorType = mirrorType;
	}

	public final float getXOffset()
	{
		return this.xOffset;
	}

	private void setXOffset(float xOffset)
	{
		// Offsets are fractions in [0..1], both ends inclusive. NaN fails both comparisons and is
		// rejected.
		if (xOffset >= 0.0f && xOffset <= 1.0f)
		{
			this.xOffset = xOffset;
			return;
		}

		throw new IllegalArgumentException("X offset must be in the range [0..1]");
	}

	public final float getYOffset()
	{
		return this.yOffset;
	}

	private void setYOffset(float yOffset)
	{
		if (yOffset >= 0.0f && yOffset <= 1.0f)
		{
			this.yOffset = yOffset;
			return;
		}

		throw new IllegalArgumentException("Y offset must be in the range [0..1]");
	}

	/**
	 * Compares the specified image bitmap to this bitmap.
	 *
	 * @param nextBitmap the specified bitmap to compare with
	 * @return True if the bitmaps are equal otherwise false
	 */
	private boolean hasSameBytes(BitmapFill nextBitmap)
	{
		// Arrays.equals treats two null arrays as equal, so two fills without images match.
		return Arrays.equals(this.imageBytes, nextBitmap.imageBytes);
	}

	final ImageSize createRenderer()
	{
		ImageSize mgr = new ImageSize();
		// Needs loaded bytes; a null array makes the ByteArrayInputStream constructor throw
		// NullPointerException.
		mgr.setInput(new ByteArrayInputStream(imageBytes));
		mgr.read();
		return mgr;
	}

	public final boolean isTiled()
	{
		return this.tiled;
	}

	private void setTiled(boolean tiled)
	{
		this.tiled = tiled;
	}

	public final BitmapFill cloneImage() throws CloneNotSupportedException
	{
		try
		{
			// super.clone is shallow: the copy shares the imageBytes array and the imageId, so
			// both map to the same image file name.
			Object newObj = super.clone();
			return (BitmapFill) newObj;
		}
		catch (Exception ex)
		{
			throw new CloneNotSupportedException(ex.getLocalizedMessage());
		}
	}

	@Override
	protected final Object clone() throws CloneNotSupportedException
	{
		return this.cloneImage();
	}
}
