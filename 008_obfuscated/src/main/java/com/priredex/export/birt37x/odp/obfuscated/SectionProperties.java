package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ElementRef;

/**
 * A rule of the template copier: the start element where the condition holds is written with
 * the attribute set, which keeps the template's attributes and overrides the ones set on it.
 */
public final class SectionProperties {

	final ElementRef condition;
	public AttributeSet attributes;

	public SectionProperties(XmlStreamHandler writer, ElementRef condition) {
		this.condition = condition;
		this.attributes = new AttributeSet(writer.reader, writer.handler.writer);
	}
}
