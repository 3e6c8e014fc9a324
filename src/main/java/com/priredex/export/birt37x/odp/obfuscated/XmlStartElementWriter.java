/*
 * Copies the start element the reader is on to the writer, keeping its prefix and, where the
 * reader can resolve it, the namespace URI. Attributes are not written by this class.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public final class XmlStartElementWriter implements XmlWritable {

	private final XMLStreamReader reader;
	private final XMLStreamWriter writer;

	public XmlStartElementWriter(XMLStreamReader reader, XMLStreamWriter writer) {
		this.reader = reader;
		this.writer = writer;
	}

	/**
	 * A write function for start-element event in XML stream.
	 */
	public final void write() throws XMLStreamException {
		final String localName;
		localName = reader.getLocalName();
		final String prefix;
		// Both branches end in writeQualifiedStart with the reader's prefix; a null prefix takes
		// the bare-name path there.
		if ((prefix = reader.getPrefix()) != null) {
			writeQualifiedStart(prefix, localName);
		} else {
			writeStartElement(localName);
		}
	}

	public final void writeQualifiedStart(String prefix, String localName) throws XMLStreamException {
		final String namespaceURI;
		// Three cases: a null or empty prefix writes the bare name, and a prefix the reader cannot
		// resolve is written literally as "prefix:name". Otherwise the prefix, name and URI go to
		// the writer.
		if (prefix == null || prefix.length() <= 0) {
			writer.writeStartElement(localName);
		} else if ((namespaceURI = reader.getNamespaceURI(prefix)) == null) {
			writer.writeStartElement(prefix + ":" + localName);
		} else {
			writer.writeStartElement(prefix, localName, namespaceURI);
		}
	}

	final void writeStartElement(String localName) throws XMLStreamException {
		writeQualifiedStart(reader.getPrefix(), localName);
	}
}
