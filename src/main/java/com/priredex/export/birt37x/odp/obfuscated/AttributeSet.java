/*
 * Lets a copier rewrite the attributes of a start tag as it passes through. Callers put
 * replacement values, kept by qualified name in insertion order, and then call write once the
 * writer has opened the element.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the namespaces and attributes of the reader's current start element (write), with the
 * values put here in place of the template's; a null value leaves the attribute out, and names the
 * element lacks are added after its own. set writes one attribute on the start tag open now.
 */
public final class AttributeSet {

	private final XMLStreamReader reader;
	private final XMLStreamWriter writer;
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public AttributeSet(XMLStreamReader reader, XMLStreamWriter writer) {
		this.reader = reader;
		this.writer = writer;
	}

	public void put(String prefix, String localName, String value) {
		values.put(WriterContext.qualify(prefix, localName), value);
	}

	public void put(String localName, String value) {
		values.put(localName, value);
	}

	public void put(Attribute attribute) {
		put(attribute.name.prefix, attribute.name.localName, attribute.value);
	}

	public void set(String prefix, String localName, String value) throws XMLStreamException {
		writer.writeAttribute(WriterContext.qualify(prefix, localName), value);
	}

	public void write() throws XMLStreamException {
		// Namespace declarations go first, copied unchanged from the template element.
		for (int i = 0; i < reader.getNamespaceCount(); i++) {
			writer.writeNamespace(reader.getNamespacePrefix(i), reader.getNamespaceURI(i));
		}
		Set<String> written = new HashSet<String>();
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			String name = WriterContext.qualify(reader.getAttributePrefix(i), reader.getAttributeLocalName(i));
			// A key that is present with a null value still overrides the template's value, so it
			// suppresses the attribute. For example, template a="1" b="2" with puts b=null and
			// c="3" writes a="1" and then c="3".
			String value = values.containsKey(name) ? values.get(name) : reader.getAttributeValue(i);
			// The name is recorded even when its value is left out, so the trailing loop does not
			// add it back.
			written.add(name);
			if (value != null) {
				writer.writeAttribute(name, value);
			}
		}
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (!written.contains(entry.getKey()) && entry.getValue() != null) {
				writer.writeAttribute(entry.getKey(), entry.getValue());
			}
		}
	}
}
