/*
 * Writes pictures and background textures as zip entries as they arrive, and records each entry
 * name with its format. writeParts then reopens META-INF/manifest.xml, adds one file-entry per
 * recorded picture and saves it back. writeParts must run after the image calls, because it reads
 * the list they fill. writeContainer adds nothing for ODS.
 */
package com.priredex.export.birt23x;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Writes the pictures and fill textures of an ODS package into Pictures/ and lists them in the
 * package manifest.
 */
final class OdsPackageBuilder extends PackageWriter {

	private static final String MANIFEST = "META-INF/manifest.xml";
	private static final String PICTURES = "Pictures/";

	private final ZipPackageSession session;
	/** Entry names of the pictures written, with their image format. */
	private final List<String[]> pictures = new ArrayList<String[]>();

	OdsPackageBuilder(ZipPackageSession session) {
		super(session);
		this.session = session;
	}

	@Override
	void writeImage(PictureShape element) throws IOException {
		String name = PICTURES + Formats.imageFileName(element);
		writeEntry(element.toByteStream(), name);
		pictures.add(new String[] { name, element.getFormatName() });
	}

	@Override
	void writeContainer(Sheet sheet) {
	}

	@Override
	void writeBlip(BackgroundImage image) throws IOException {
		String name = PICTURES + Formats.imageFileNameOf(image);
		writeEntry(image.encode(), name);
		pictures.add(new String[] { name, image.getFormatName() });
	}

	/**
	 * Adds a manifest entry for each picture written.
	 */
	@Override
	void writeParts() throws IOException {
		// With no pictures, the manifest is neither read nor rewritten.
		if (pictures.isEmpty()) {
			return;
		}
		try {
			Document manifest = XmlUtil.loadDocument(session.getPackage(), MANIFEST);
			Node root = XmlUtil.findDescendant(manifest, "manifest:manifest");
			for (String[] picture : pictures) {
				Element entry = manifest.createElement("manifest:file-entry");
				entry.setAttribute("manifest:full-path", picture[0]);
				// A format named PNG gives the media type image/png; Locale.ROOT keeps locale
				// rules, such as Turkish dotless i, out of the lowercasing.
				entry.setAttribute("manifest:media-type", "image/" + picture[1].toLowerCase(Locale.ROOT));
				root.appendChild(entry);
			}
			XmlUtil.saveDocument(session.getPackage(), MANIFEST, manifest);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}
}
