/*
 * Deferred step that writes one element with the stored prefix and local name, holding the stored
 * text.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import javax.xml.stream.XMLStreamException;

final class TextElementWriter implements StreamStep
{
	private CorePropertiesWriter owner;
	private String name;
	private String value;
	private String text;

	TextElementWriter(CorePropertiesWriter owner, String nsURI, String name, String text) throws XMLStreamException
    {
		this.owner = owner;
		this.name = nsURI;
		this.value = name;
		this.text = text;
    }

	@Override
	public final void run() throws XMLStreamException
	{
		this.owner.writer.startElement(name, value);
		// A null text is written as an empty string, so the element is still emitted, just empty.
		this.owner.writer.writeCharacters(text != null ? text : "");
		XmlStreamHandler writer = this.owner.writer;
		writer.endElement();
	}
}
