/*
 * Lists the mirror modes of a tiled bitmap fill and maps each one to its short attribute value.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * Mirroring applied to a tiled bitmap fill.
 *
 */
enum MirrorType
{
	NONE("none"),
	HORIZONTAL("x"),
	VERTICAL("y"),
	BOTH("xy");

	private final String shortValue;

	private MirrorType(String shortValue)
	{
		this.shortValue = shortValue;
	}

	final String valueFor(ExportFormat doctype)
	{
		// Only formats for which ExportFormat.isOoxml is true get a value; any other format
		// throws.
		if (ExportFormat.isOoxml(doctype))
		{
			return (shortValue);
		}
		else
		{
			throw new IllegalStateException("TextureMirrorType not supported in " + doctype);
		}
	}
}
