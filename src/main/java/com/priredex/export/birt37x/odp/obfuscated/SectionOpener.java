/*
 * Wraps a StAX writer so that a caller can force the pending start tag to close.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Completes a start tag still open on the writer, so that what follows is written as its content.
 */
public final class SectionOpener {

	private final XMLStreamWriter writer;

	public SectionOpener(XMLStreamWriter writer) {
		this.writer = writer;
	}

	public void open() throws XMLStreamException {
		// Writing empty text makes the writer emit the closing '>' of an open start tag without
		// adding any characters, so no more attributes can be added to that element afterwards.
		writer.writeCharacters("");
	}
}
