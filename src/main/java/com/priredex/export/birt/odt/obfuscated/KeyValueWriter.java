/*
 * Splits a comma-separated string and writes one element per entry, all with the same qualified
 * name, through the owning MetaXmlWriter's stream writer.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

final class KeyValueWriter implements StreamStep {
	private MetaXmlWriter owner;
	private String values;
	private QualifiedName name;

	KeyValueWriter(MetaXmlWriter owner, String values, QualifiedName name) {
		this.owner = owner;
		this.values = values;
		this.name = name;
	}

	@Override
	public final void run() throws XMLStreamException, IOException {

		// For "a, b" this emits two elements holding "a" and "b"; split drops trailing empty
		// entries, but "a,,b" still yields an empty middle element.
		for (String key : values.split(",")) {
			owner.writer.startElement(name.prefix, name.localName);
			owner.writer.writeCharacters(key.trim());
			owner.writer.endElement();
		}
	}
}
