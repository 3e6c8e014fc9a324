package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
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
					String entryName = mediaDir + ColorFormatter.imageFileName(pictureShape);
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
				// A texture entry is written for each shape whose fill is a texture.
				if (shape.fillSettings.getType() == FillType.TEXTURE) {
					BitmapFill texture = shape.fillSettings.getTexture();
					String entryName = mediaDir + ColorFormatter.imageFileName(texture);
					PackageWriter2.writeEntry(zipStream, entryName, texture.getImageBytes());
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
        String entryName = mediaDir + ColorFormatter.imageFileName(picture);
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
		String entryName = mediaDir + ColorFormatter.imageFileName(texture);
        PackageWriter2.writeEntry(zipStream, entryName, texture.getImageBytes());
	}

	private MediaWriter() {
		super();
	}

}
