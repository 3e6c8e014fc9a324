/*
 * Describes one override rule for a template element: the condition picks the element, the
 * attribute set holds the replaced attributes, and the optional header and body steps stand in for
 * its start tag and its content.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ElementRef;

/**
 * A rule of the template copier: the start element where the condition holds is written with
 * the attribute set, which keeps the template's attributes and overrides the ones set on it. A
 * header step runs in place of the copied start tag (it opens the element itself, after what it
 * writes before it); a body step writes the element's content and closes it, in place of the
 * template's content.
 */
public final class SectionProperties {

	final ElementRef condition;
	public AttributeSet attributes;
	public StreamStep header;
	public StreamStep body;

	public SectionProperties(XmlStreamHandler writer, ElementRef condition) {
		this.condition = condition;
		// The attribute set reads from the handler's template reader and writes to the same
		// underlying writer that the copier uses.
		this.attributes = new AttributeSet(writer.reader, writer.handler.writer);
	}
}
