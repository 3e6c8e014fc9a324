/*
 * Builds the pptx package on top of DocPropsWriter. Images and background images are written under
 * ppt/media. For every sheet after the first, the template's slide1.xml and its relationships part
 * are copied to a slide with that sheet's number. Sheets are numbered from 1, and the copies have
 * to be made before slide 1 is filled.
 */
package com.priredex.export.birt23x;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Pptx package builder: the media of the slides, the parts of each slide after the first, which
 * start as copies of the template's first slide, and the document properties.
 */
final class PptxWriter extends DocPropsWriter {

	private static final String SLIDE = "ppt/slides/slide";
	private static final String SLIDE_RELATIONSHIPS = "ppt/slides/_rels/slide";

	private final ZipPackageSession session;

	PptxWriter(ZipPackageSession session) {
		super(session);
		this.session = session;
	}

	@Override
	void writeImage(PictureShape element) throws IOException {
		writeEntry(element.toByteStream(), "ppt/media/" + Formats.imageFileName(element));
	}

	/**
	 * Runs before any part is written, so the copies are of the empty template slide.
	 */
	@Override
	void writeContainer(Sheet sheet) throws IOException {
		if (sheet.getIndex() > 1) {
			copy(SLIDE + "1.xml", SLIDE + sheet.getIndex() + ".xml");
			copy(SLIDE_RELATIONSHIPS + "1.xml.rels", SLIDE_RELATIONSHIPS + sheet.getIndex() + ".xml.rels");
		}
	}

	@Override
	void writeBlip(BackgroundImage image) throws IOException {
		writeEntry(image.encode(), "ppt/media/" + Formats.imageFileNameOf(image));
	}

	private void copy(String from, String to) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The whole source part is buffered and handed to addEntry under the new name.
		data.write(session.getPackage().get(from));
		addEntry(data, to);
	}
}
