/*
 * Pairs a qualified attribute name with its string value; AttributeSet.put(Attribute) splits it
 * into prefix and local name.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * An attribute name with its value.
 */
public final class Attribute {

	public final QualifiedName name;
	public final String value;

	public Attribute(QualifiedName name, String value) {
		this.name = name;
		this.value = value;
	}
}
