package com.priredex.export.birt.odt.obfuscated;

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

	final String valueFor(OutputFormat doctype)
	{
		// Mirroring exists only in formats that use short values; any other format throws, so
		// callers must check the format first.
		if (OutputFormat.usesShortValues(doctype))
		{
			return (shortValue);
		}
		else
		{
			throw new IllegalStateException("TextureMirrorType not supported in " + doctype);
		}
	}
}
