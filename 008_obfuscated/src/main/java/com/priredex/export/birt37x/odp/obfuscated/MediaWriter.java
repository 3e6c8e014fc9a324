package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.BitmapFill;
import com.priredex.export.birt.odt.obfuscated.ExportException;

import java.io.IOException;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.PackageWriter2;

/**
 * Utility for writing of media parts: images and textures
 */
public class MediaWriter {
	
	private static final String XLSX_MEDIA_DIR = "xl/media/";

	private static final String DOCX_MEDIA_DIR = "word/media/";

	private static final String PPTX_MEDIA_DIR = "ppt/media/";

	private static final String PICTURES_DIR = "Pictures/";
	
	private ZipOutputStream zipStream;
	
	private String mediaDir;

	public MediaWriter(final ZipOutputStream zipStream, final ExportFormat format) {
		super();
		this.zipStream = zipStream;
		// OpenDocument formats use "Pictures/", while each OOXML format uses its own media folder.
		// A format outside these cases leaves the folder null, and entry names would then begin
		// with "null".
		this.mediaDir = (ExportFormat.isOpenDocument(format) ? PICTURES_DIR : 
			format == ExportFormat.PPTX ? PPTX_MEDIA_DIR : 
			format == ExportFormat.DOCX ? DOCX_MEDIA_DIR : 
			format == ExportFormat.XLSX ? XLSX_MEDIA_DIR : null);
	}
	
	private static String mediaDirFor(final ExportFormat format) {
		return ExportFormat.isOpenDocument(format) 	? PICTURES_DIR : 
					   format == ExportFormat.PPTX	? PPTX_MEDIA_DIR : 
					   format == ExportFormat.DOCX	? DOCX_MEDIA_DIR : 
					   format == ExportFormat.XLSX	? XLSX_MEDIA_DIR : 
					   														null;
	}

	/**
	 * Writes the pictures and textures of the document
	 * 
	 * @param document
	 * @throws IOException if I/O error occurs, during interact with data source or 
	 * 						with zip stream.
	 * @throws ExportException if image can't exported and something had gone wrong.
	 * @throws XMLStreamException 
	 */
	public final void writeMedia(final ExportDocument document) throws IOException, ExportException, XMLStreamException {
		List<Page> pages = document.getPages();
		// Pages are visited from the last to the first. This order decides the order of entries in
		// the zip.
		for (int i = pages.size() - 1; i >= 0; i--) {
			List<Shape> shapes = pages.get(i).getItems();
			for (final Shape shape : shapes) {
				// The cast is valid only because the PICTURE type is used for PictureShape
				// instances.
				if (shape.type == ShapeType.PICTURE) {
					PictureShape pictureShape = (PictureShape) shape;
					String entryName = mediaDir + Formatter.formatName(pictureShape);
		            PackageWriter2.writeEntry(zipStream, entryName, pictureShape.getImageData());
				}
			}
		}
		// write textured background/shape fill
		writeTextureMedia(document);
	}
	
	private void writeTextureMedia(final ExportDocument document) throws IOException {
		List<Page> pages = document.getPages();
		for (int i = pages.size() - 1; i >= 0; i--) {
			List<Shape> shapes = pages.get(i).getItems();
			for (final Shape shape : shapes) {
				// The fill type is read from the shape's line settings. A texture entry is written
				// for each shape whose line settings use a texture fill.
				if (shape.lineSettings.getType() == FillType.TEXTURE) {
					BitmapFill texture = shape.lineSettings.getTexture();
					String entryName = mediaDir + Formatter.formatName(texture);
					PackageWriter2.writeEntry(zipStream, entryName, texture.getImageData());
				}
			}
		}
	}

	/**
	 * Write image to ZIP stream
	 * 
	 * @param picture
	 * @throws IOException
	 * @see #mediaDir
	 */
	private void writePicture(final PictureShape picture) throws IOException {
        String entryName = mediaDir + Formatter.formatName(picture);
        PackageWriter2.writeEntry(zipStream, entryName, picture.getImageData());
	}
	
	/**
	 * Store texture (as ZIP stream to zip package)
	 * 
	 * @param texture 
	 * @throws IOException 
	 * @see #mediaDir
	 */
	private void writeTexture(final BitmapFill texture) throws IOException {
		String entryName = mediaDir + Formatter.formatName(texture);
        PackageWriter2.writeEntry(zipStream, entryName, texture.getImageData());
	}

	private MediaWriter() {
		super();
	}
	
	/**
	 * Creates a shape of the given type with its default guides.
	 *
	 * @param fillType  Type of the shape
	 * @return  New shape of <code>fillType</code>
	 */
	private static Shape createFill(final ShapeType fillType) {
		switch (fillType) {
			case DEFAULT:
				return createDefaultFill();
			case PICTURE:
				return createPictureFill();

			case ZIGZAG:
				return new Shape(fillType,
						new PathFormula(PathFormula.PathType.HORIZONTAL, 0.5f, 0.25f));
			case ARROW_LEFT_RIGHT:
				return new Shape(fillType, 
						new PathFormula(PathFormula.PathType.HORIZONTAL, 0.5f, 0.25f));
			case PARALLELOGRAM:
				return new Shape(fillType, 
						new PathFormula(PathFormula.PathType.HORIZONTAL, 0.25f, 0.25f));
		
			case TRIANGLE:
				return new Shape(fillType, 
						new PathFormula(PathFormula.PathType.VERTICAL, 0.25f, 0.5f));
			case DIAMOND:
				return new Shape(fillType, 
						new PathFormula(PathFormula.PathType.VERTICAL, 0.25f, 0.5f));
			case HEXAGON:
				return new Shape(fillType, 
						new PathFormula(PathFormula.PathType.VERTICAL, 0.25f, 0.25f));
			case ROUND_1_RECTANGLE:
			case ROUND_2_SAME_RECTANGLE:
		        return new Shape(fillType, new PathFormula(PathFormula.PathType.MS_HORIZONTAL, .5f, .15f));
        
			case DONUT:
		        return new Shape(fillType, new PathFormula(PathFormula.PathType.VERTICAL, .45f, .35f, .2f));
        
			case BLOCK_ARC:
			case CLOUD_CALLOUT:
				return new Shape(fillType, new PathFormula(PathFormula.PathType.VERTICAL, 0.5f));
        
			case BAND:
				return new Shape(fillType, new PathFormula(PathFormula.PathType.VERTICAL, 0.75f));
			case WEDGE_ROUND_CALLOUT:
				return new Shape(fillType, new PathFormula(PathFormula.PathType.VERTICAL, 0.85f));
    
			case SMILEY:
			case STAR_32:
			case MOON:
			case STAR_5:
			case STAR_6:
			case STAR_8:
			case STAR_10:
			case STAR_16:
			case STAR_24:
				return new Shape(fillType, new PathFormula(PathFormula.PathType.VERTICAL, 0.25f));
    
			case SUN:
				return new Shape(fillType, new PathFormula(PathFormula.PathType.VERTICAL, 0.15f));
			case STAR_4:
				return new Shape(fillType, new PathFormula(PathFormula.PathType.VERTICAL, 0.05f));

		default:
			return new Shape(fillType);
		}
	}

	private static PictureShape createPictureFill() {
		return new PictureShape();
	}
	
	private static DefaultShape createDefaultFill() {
		return new DefaultShape();
	}

}
