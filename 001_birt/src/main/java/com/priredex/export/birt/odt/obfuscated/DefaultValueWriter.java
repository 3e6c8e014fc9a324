package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes one element through the owner's writer, with the value as its whole text content.
 */
final class DefaultValueWriter implements ChildWriter {
	private MetaXmlWriter owner;
	private QName name;
	private String value;

	DefaultValueWriter(MetaXmlWriter owner, QName name, String value) {
		this.owner = owner;
		this.name = name;
		this.value = value;
	}

	@Override
	public final void write() throws XMLStreamException, IOException {

		owner.writer.startElement(name.prefix, name.localName);
		// The value is written as given. Surrounding spaces are not trimmed.
		owner.writer.writeText(value);
		owner.writer.endElement();
	}
}
