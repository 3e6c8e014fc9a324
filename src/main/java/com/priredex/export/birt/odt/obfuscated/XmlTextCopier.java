package com.priredex.export.birt.odt.obfuscated;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Copies text from an XML stream reader to an XML stream writer, optionally
 * replacing the reader's text with pending text.
 */
public class XmlTextCopier
{
	/** Set if there is pending text to be written */
	String pendingText = null;

	/** The reader all text sequences are read from. */
	final XMLStreamReader reader;

	/** The writer where all written text sequences are sent. */
	final XMLStreamWriter writer;

	/**
	 * Constructs the copier.
	 *
	 * @param reader the XML reader to copy from
	 * @param writer the XML writer to copy to
	 */
	public XmlTextCopier(XMLStreamReader reader, XMLStreamWriter writer)
	{
		this.reader = reader;
		this.writer = writer;
	}

	/**
	 * Sets the text to write instead of the reader's current text.
	 *
	 * @param text the text to write
	 */
	void setPendingText(String text)
	{
		// Passing null restores copying of the reader's own text. A pending text stays in force
		// for every later write until it is replaced.
		this.pendingText = text;
	}

	/**
	 * Writes the pending text if set, otherwise the reader's current text.
	 *
	 * @throws XMLStreamException if the write operation fails
	 */
	public void writePendingText() throws XMLStreamException
	{
		// An empty pending string still replaces the reader's text; only null falls back. Without
		// pending text the reader must be on a text event, or getText throws
		// IllegalStateException.
		final String text = null != this.pendingText ? this.pendingText : this.reader.getText();
		this.writeText(text);
	}

	/**
	 * Writes the specified text to the output.
	 *
	 * @param text the text to write
	 * @throws XMLStreamException if the write operation fails
	 */
	void writeText(String text) throws XMLStreamException
	{
		// writeCharacters escapes XML special characters, so the text is written as content, never
		// as markup.
		this.writer.writeCharacters(text);
	}
}
