/*
 * Writes one metadata element holding a single text value through the owning MetaXmlWriter's
 * shared stream writer, as a step that MetaXmlWriter wraps in an ElementWriter.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

final class DefaultValueWriter implements StreamStep {
	private MetaXmlWriter owner;
	private QualifiedName name;
	private String value;

	DefaultValueWriter(MetaXmlWriter owner, QualifiedName name, String value) {
		this.owner = owner;
		this.name = name;
		this.value = value;
	}

	@Override
	public final void run() throws XMLStreamException, IOException {

		// Start, text and end happen in one step, so each run emits one complete element for the
		// stored name and value.
		owner.writer.startElement(name.prefix, name.localName);
		owner.writer.writeCharacters(value);
		owner.writer.endElement();
	}
}
