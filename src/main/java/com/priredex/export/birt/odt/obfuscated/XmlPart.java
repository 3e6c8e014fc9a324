package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

/**
 * Describes one entry of the output zip and where its content comes from.
 */
public interface XmlPart {
	/** @return zip part name */
	String getPartName();

	/** @return path of the resource the part is loaded from, or null */
	String getSourcePath();

	/** Opens the part's source stream */
	InputStream openStream() throws XMLStreamException, IOException;

	String getContentType();

	/** @return whether this part is read from the input package rather than from its own source. */
	boolean isPassthrough();
}
