/*
 * Closes the element the wrapped writer opened most recently, as an XmlWritable whose write call
 * emits that single end tag.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the end tag of the element opened last on the writer.
 */
public final class ContentReader implements XmlWritable {

	private final XMLStreamWriter writer;

	public ContentReader(XMLStreamWriter writer) {
		this.writer = writer;
	}

	public final void write() throws XMLStreamException {
		writer.writeEndElement();
	}
}
