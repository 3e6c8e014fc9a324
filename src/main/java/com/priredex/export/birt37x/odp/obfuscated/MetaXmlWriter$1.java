/*
 * Stream step that, when run, writes one element named by the given qualified name, with the value
 * as its only text, through the owning writer's XML stream.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

final class MetaXmlWriter$1 implements StreamStep {
	private QualifiedName name;
	private String value;
	private MetaXmlWriter owner;

	MetaXmlWriter$1(final MetaXmlWriter owner, final QualifiedName name, final String value)
			throws XMLStreamException {
		this.owner = owner;
		this.name = name;
		this.value = value;
	}
	@Override
	public void run() throws XMLStreamException, IOException {
		owner.writer.startElement(name.prefix, name.localName);
		owner.writer.writeCharacters(value);
		owner.writer.endElement();
	}
}
