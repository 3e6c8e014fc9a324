/*
 * Captures one template element into an in-memory UTF-8 buffer as the copier streams past it. The
 * copier offers each event through startElement, endElement and characters, and a true result
 * means the event went into the buffer rather than being left for the part.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.priredex.export.birt.odt.obfuscated.ElementRef;

/**
 * A rule of the template copier: the element where the start condition holds is captured, with
 * its content, into output instead of the part, with prefixed names written as plain names.
 * AbstractXmlProcessor replays it once per page. openElements counts the captured elements, so
 * the last end tag of the buffer is the openElements-th.
 */
public final class BodyWriter {

	private final XMLStreamReader reader;
	private final ElementRef start;
	private final ElementRef end;
	public final ByteArrayOutputStream output = new ByteArrayOutputStream();
	public final XMLStreamWriter writer;
	public int openElements;
	/** depth inside the captured element, 0 outside */
	private int depth;

	public BodyWriter(XMLStreamReader reader, ElementRef start, ElementRef end) throws XMLStreamException {
		this.reader = reader;
		this.start = start;
		this.end = end;
		this.writer = XMLOutputFactory.newInstance().createXMLStreamWriter(output, "UTF-8");
	}

	/** Captures the reader's start element if it is or opens captured content. */
	boolean startElement() throws XMLStreamException {
		// Outside a capture only the start condition can begin one; inside, every nested start tag
		// is captured whatever the condition says.
		if (depth == 0 && !start.test()) {
			return false;
		}
		depth++;
		// Unlike depth, openElements only grows, so it totals every start tag captured.
		openElements++;
		writer.writeStartElement(WriterContext.qualify(reader.getPrefix(), reader.getLocalName()));
		for (int i = 0; i < reader.getNamespaceCount(); i++) {
			// Namespace declarations are written as plain xmlns-prefixed attributes, so the buffer
			// writer needs no namespace bindings of its own.
			writer.writeAttribute(WriterContext.qualify("xmlns", reader.getNamespacePrefix(i)), reader.getNamespaceURI(i));
		}
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			writer.writeAttribute(WriterContext.qualify(reader.getAttributePrefix(i), reader.getAttributeLocalName(i)),
					reader.getAttributeValue(i));
		}
		return true;
	}

	/** Captures the reader's end element if it closes captured content. */
	boolean endElement() throws XMLStreamException {
		if (depth == 0) {
			// The end condition is still evaluated on every end tag outside the capture, though
			// its result is ignored here.
			end.test();
			return false;
		}
		depth--;
		writer.writeEndElement();
		return true;
	}

	boolean characters() throws XMLStreamException {
		if (depth == 0) {
			return false;
		}
		writer.writeCharacters(reader.getText());
		return true;
	}
}
