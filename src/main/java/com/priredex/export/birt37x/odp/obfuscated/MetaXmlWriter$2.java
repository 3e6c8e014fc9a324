/*
 * Stream step for keyword metadata: each comma-separated piece of the string, trimmed of
 * surrounding spaces, becomes its own element under the same qualified name.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

final class MetaXmlWriter$2 implements StreamStep {

	private String keywords;
	private QualifiedName name;
	private MetaXmlWriter owner;

	MetaXmlWriter$2(final MetaXmlWriter owner, final String keywords,
			final QualifiedName name) throws XMLStreamException {
		this.owner = owner;
		this.keywords = keywords;
		this.name = name;
	}
	@Override
	public void run() throws XMLStreamException, IOException {
		// "a, b," gives elements "a" and "b", since split drops trailing empty pieces; an empty
		// string still gives one empty element, and keywords must be non-null.
		final String[] keywords = this.keywords.split(",");
		for (final String keyword : keywords) {
			owner.writer.startElement(name.prefix, name.localName);
			owner.writer.writeCharacters(keyword.trim());
			owner.writer.endElement();
		}

	}
}
