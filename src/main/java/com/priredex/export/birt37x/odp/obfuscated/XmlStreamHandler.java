package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * Ties a StAX reader over the input to a WriterContext that writes to the zip stream. open must be
 * called before any other method, or handler is null. The writers of every part write through this
 * API: startElement, writeAttribute, writeEmptyElement, writeCharacters and endElement.
 */
public final class XmlStreamHandler {

	public XMLStreamReader reader;
	public WriterContext handler;

	/**
	 * Opens an XML stream for XML documents processing.
	 * 
	 * @param inputStream
	 *          Input stream (should be fed with XML data).
	 */
	public final void open(InputStream inputStream, ZipOutputStream outputStream, String outputStreamCharset) throws XMLStreamException, FactoryConfigurationError, IOException {
		// The reader picks the input encoding itself. outputStreamCharset applies only to the
		// writer side. Rules test their conditions on end elements too, where the reader shows
		// no attributes.
		reader = new StreamReaderDelegate(XMLInputFactory.newInstance().createXMLStreamReader(inputStream)) {
			public int getAttributeCount() {
				return isStartElement() ? super.getAttributeCount() : 0;
			}
		};
		handler = new WriterContext(reader, outputStream, outputStreamCharset);
	}

	public final void process() throws IOException, XMLStreamException {
		handler.process();
	}

	final XMLStreamReader getReader() {
		return reader;
	}

	final XMLStreamWriter getWriter() {
		final WriterContext itsHandler;

		itsHandler = this.handler;
		return itsHandler.writer;
	}

	final void finishElement() throws XMLStreamException {
		final WriterContext itsHandler;
		itsHandler = this.handler;
		itsHandler.endElement();
	}

	private void finish() throws XMLStreamException {
		final WriterContext itsHandler;
		itsHandler = this.handler;
		itsHandler.endElement();
	}

	public final void startElement(String prefix, String localName) throws XMLStreamException {
		handler.startElement(prefix, localName);
	}

	public final void startElement(String localName) throws XMLStreamException {
		handler.startElement(localName);
	}

	/** Writes an attribute without prefix on the element just started. */
	public final void writeAttribute(String localName, String value) throws XMLStreamException {
		handler.writeAttribute(localName, value);
	}

	public final void writeAttribute(String prefix, String localName, String value) throws XMLStreamException {
		handler.writeAttribute(prefix, localName, value);
	}

	/**
	 * Writes a start element with a namespace declaration, then closes it straight away through
	 * the end-element writer.
	 */
	private void writeElementFull(String prefix, String localName, String namespace, String defaultNamespace) throws XMLStreamException {
		final WriterContext handler;
		handler = this.handler;
		handler.startElement(prefix, localName);
		handler.writeNamespace(namespace, defaultNamespace);
		handler.endElement();
	}

	final void writeElementWithNamespace(String localName, String namespace, String defaultNamespace) throws XMLStreamException {
		final WriterContext handler;
		handler = this.handler;
		handler.startElement(localName);
		handler.writeNamespace(namespace, defaultNamespace);
		handler.endElement();
	}

	public final void writeCharacters(String value) throws XMLStreamException {
		final WriterContext handler;
		handler = this.handler;
		// Text goes through the context rather than the raw writer, which skips a null text.
		handler.writeText(value);
	}

	public final void writeEmptyElement(String localName) throws XMLStreamException {
		final WriterContext handler;
		handler = this.handler;
		handler.writer.writeEmptyElement(localName);
	}

	public final void writeEmptyElement(String prefix, String localName) throws XMLStreamException {
		handler.writeEmptyElement(prefix, localName);
	}

	/** Closes the element opened last. */
	public final void endElement() throws XMLStreamException {
		handler.endElement();
	}

	final WriterContext getHandler() {
		return handler;
	}
}
