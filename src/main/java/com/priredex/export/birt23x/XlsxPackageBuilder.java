/*
 * Stores each picture's bytes and each background image's bytes as zip entries under xl/media/,
 * with names from the Formats helpers.
 */
package com.priredex.export.birt23x;

import java.io.IOException;

/**
 * Writes the pictures and fill textures of an XLSX package into xl/media/, and its document
 * properties.
 */
final class XlsxPackageBuilder extends DocPropsWriter {

	XlsxPackageBuilder(ZipPackageSession session) {
		super(session);
	}

	@Override
	void writeImage(PictureShape element) throws IOException {
		writeEntry(element.toByteStream(), "xl/media/" + Formats.imageFileName(element));
	}

	@Override
	void writeContainer(Sheet sheet) {
	}

	@Override
	void writeBlip(BackgroundImage image) throws IOException {
		// Background images go through encode() rather than a raw byte stream, into the same
		// xl/media/ folder as pictures.
		writeEntry(image.encode(), "xl/media/" + Formats.imageFileNameOf(image));
	}
}
