package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

final class KeyValueWriter implements ChildWriter {
	private MetaXmlWriter owner;
	private String values;
	private QName name;

	KeyValueWriter(MetaXmlWriter owner, String values, QName name) {
		this.owner = owner;
		this.values = values;
		this.name = name;
	}

	@Override
	public final void write() throws XMLStreamException, IOException {

		// Each entry is trimmed, so "a, b ,c" gives "a", "b" and "c". "a,,b" gives an empty
		// element in the middle, trailing commas are dropped, and a null value throws
		// NullPointerException.
		for (String key : values.split(",")) {
			owner.writer.startElement(name.prefix, name.localName);
			owner.writer.writeText(key.trim());
			owner.writer.endElement();
		}
	}
}
