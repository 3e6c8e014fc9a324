/*
 * Holds a decoded raster image for a picture element on a sheet, together with its crop insets,
 * brightness and contrast, and re-encodes it on demand. One of the load overloads runs first and
 * sets both the image and formatName; toByteStream and getFormatName assert that both are set, so
 * calling them before loading trips the assertion when assertions are enabled. The brightness and
 * contrast setters keep their values within [-1, 1].
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.DashStyle;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Draws a picture on a workbook sheet.
 */
final class PictureShape extends LayoutElement
{
	private BufferedImage image;
	private String formatName;
	private CropInsets crop = new CropInsets();
	private float brightness = 0f;
	private float contrast = 0f;
	
	/**
	 * Creates a new PictureShape.
	 */
	PictureShape()
	{
		super(ShapeType.PICTURE);
		setName("Picture " + getSequenceId() );
		// A picture starts with no outline, but its border object still exists, so a caller can
		// turn a line on later.
		getBorder().setStyle(DashStyle.NO_LINE);
	}

	public void load(ImageInputStream stream) throws IOException
	{
		// The first reader that recognizes the stream decides the format name; when no reader
		// matches, the name falls back to png if the decoded image has an alpha channel, otherwise
		// jpeg.
		Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
		if (readers.hasNext())
		{
			ImageReader reader = readers.next();
			formatName = reader.getFormatName();
			// Passing true lets the reader discard data it has already passed; only image 0 of the
			// stream is read.
			reader.setInput(stream,true);
			image = reader.read(0, reader.getDefaultReadParam() );
		}
		else
		{
			image = ImageIO.read(stream);
			formatName  = image.getColorModel().hasAlpha() ? "png" : "jpeg";
		}
	}
	
	
	public void load(InputStream stream, String suffix) throws IOException
	{
		// A given suffix is trusted as the format with every dot removed, so ".png" becomes "png";
		// without a suffix, the stream is wrapped so the image readers can detect the format.
		if (suffix != null)
		{
			image = ImageIO.read(stream);
			formatName = suffix.replace(".", "");
		}
		else
		{
			ImageInputStream imageStream = ImageIO.createImageInputStream(stream);
			try
			{
				load( imageStream );
			}
			finally
			{
				// The wrapper is closed even when loading fails; ImageIO returns null when no
				// stream provider fits, hence the check.
				if (imageStream != null)
					imageStream.close();
			}
		}
	}

	
	ByteArrayOutputStream toByteStream() throws IOException
	{
		assert (image != null) && (formatName != null) ;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		ImageIO.write(image, formatName, byteStream);
		return byteStream;
	}
	
	public String getFormatName()
	{
		assert formatName != null ;
		return formatName;
	}

	public CropInsets getCrop()
	{
		return crop;
	}

	public void setCrop(CropInsets crop)
	{
		this.crop = crop;
	}
	
	public float getBrightness()
	{
		return brightness;
	}
	
	public void setBrightness(float brightness)
	{
		// The negated form also rejects NaN, which fails both comparisons; for example, 1.5 or NaN
		// throws, while -1 and 1 are accepted.
		if(!(brightness>=-1 && brightness<=1))
			throw new IllegalArgumentException("Brightness must be in the range [-1..1]");

		this.brightness = brightness;
	}
	
	public float getContrast()
	{
		return contrast;
	}
	
	public void setContrast(float contrast)
	{
		if(!(contrast>=-1 && contrast<=1))
			throw new IllegalArgumentException("Contrast must be in the range [-1..1]");

		this.contrast = contrast;
	}
}
