package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Ties a StAX reader over the input to a WriterContext that writes to the zip stream. open must be
 * called before any other method, or handler is null.
 */
final class XmlStreamHandler {

	XMLStreamReader reader;
	WriterContext handler;

	/**
	 * Opens an XML stream for XML documents processing.
	 * 
	 * @param inputStream
	 *          Input stream (should be fed with XML data).
	 */
	final void open(InputStream inputStream, ZipOutputStream outputStream, String outputStreamCharset) throws XMLStreamException, FactoryConfigurationError, IOException {
		// The reader picks the input encoding itself. outputStreamCharset applies only to the
		// writer side.
		reader = XMLInputFactory.newInstance().createXMLStreamReader(inputStream);
		handler = new WriterContext(reader, outputStream, outputStreamCharset);
	}

	final void process() throws IOException, XMLStreamException {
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
		itsHandler.endElementWriter.write();
	}

	private void closeCurrent() throws XMLStreamException {
		final WriterContext itsHandler;
		itsHandler = this.handler;
		itsHandler.elementCloser.write();
	}

	final void startElement(String prefix, String localName) throws XMLStreamException {
		handler.startElement(prefix, localName);
	}

	final void writeStartElement(String localName) throws XMLStreamException {
		handler.startLocalElement(localName);
	}

	final void writeAttribute(String localName, String value) throws XMLStreamException {
		handler.writeAttribute(localName, value);
	}

	final void writeStartElementInNamespace(String prefix, String localName, String nsURI) throws XMLStreamException {
		handler.startElementInNamespace(prefix, localName, nsURI);
	}

	final void writeElement(String localName, String defaultNamespace) throws XMLStreamException {
		handler.startElementInNamespace(null, localName, defaultNamespace);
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
		handler.endElementWriter.write();
	}

	final void writeElementWithNamespace(String localName, String namespace, String defaultNamespace) throws XMLStreamException {
		final WriterContext handler;
		handler = this.handler;
		handler.startLocalElement(localName);
		handler.writeNamespace(namespace, defaultNamespace);
		handler.endElementWriter.write();
	}

	final void writeCharacters(String value) throws XMLStreamException {
		final WriterContext handler;
		handler = this.handler;
		// Text goes through the context's output rather than the raw writer, so any escaping
		// happens there.
		handler.output.writeText(value);
	}

	final void writeEmptyElement(String localName) throws XMLStreamException {
		final WriterContext handler;
		handler = this.handler;
		handler.writer.writeEmptyElement(localName);
	}

	final WriterContext getHandler() {
		return handler;
	}
}
