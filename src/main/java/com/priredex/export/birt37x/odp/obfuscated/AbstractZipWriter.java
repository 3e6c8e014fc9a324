/*
 * Provides the shared plumbing for writers that copy one XML part of a template into an output zip
 * while editing it. The output stream is kept between beginEntry and finish, and writer stays null
 * until beginEntry runs, so addRule and finish must come after it. isPassthrough and openStream
 * both follow from getSourcePath, where null means the part is taken from the template itself.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.XmlPart;

/**
 * Base of the part writers: beginEntry opens the output entry and the copier over the template
 * part, the subclass registers its rules through addRule (or writes through writer), and finish
 * copies the template through the rules and closes the entry. A part read from the template only
 * names it in getPartName; a part made from a resource names that in getSourcePath.
 */
public abstract class AbstractZipWriter implements XmlPart {

	public XmlStreamHandler writer;
	private ZipOutputStream output;

	public final void beginEntry(InputStream input, ZipOutputStream output) throws XMLStreamException, IOException {
		this.output = output;
		// The entry is opened before any XML is written, so the copied part lands inside it.
		output.putNextEntry(new ZipEntry(getEntryName()));
		writer = new XmlStreamHandler();
		writer.open(input, output, "UTF-8");
	}

	/** Copies the rest of the template part and closes the entry; a second call does nothing. */
	public void finish() throws XMLStreamException, IOException {
		// This checks the reader's position instead of a flag: at END_DOCUMENT the template has
		// already been copied and the entry closed, so nothing is written or closed twice.
		if (writer.reader.getEventType() == XMLStreamConstants.END_DOCUMENT) {
			return;
		}
		writer.process();
		writer.handler.close();
		output.closeEntry();
	}

	public final void addRule(ElementWriter rule) {
		writer.handler.addRule(rule);
	}

	public final void addRule(SectionProperties rule) {
		writer.handler.addRule(rule);
	}

	public final void addRule(BodyWriter rule) {
		writer.handler.addRule(rule);
	}

	/** The name of the entry written; the template part's name unless a part is written per page. */
	public String getEntryName() {
		return getPartName();
	}

	public String getSourcePath() {
		return null;
	}

	public InputStream openStream() throws XMLStreamException, IOException {
		// This only has a stream to open when getSourcePath is non-null; the default null path
		// makes the part passthrough instead.
		return TemplateLoader.openResource(getSourcePath());
	}

	public String getContentType() {
		return null;
	}

	public boolean isPassthrough() {
		return getSourcePath() == null;
	}
}
