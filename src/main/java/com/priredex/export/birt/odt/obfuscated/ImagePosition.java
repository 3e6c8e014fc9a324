package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * Alignment of an image within its fill area, with a short value and a
 * CSS value for each position.
 *
 */
public enum ImagePosition
{
	TOP_LEFT("tl", "top-left"),
	TOP("t", "top"),
	TOP_RIGHT("tr", "top-right"),
	LEFT("l", "left"),
	CENTER("ctr", "center"),
	RIGHT("r", "right"),
	BOTTOM_LEFT("bl", "bottom-left"),
	BOTTOM("b", "bottom"),
	BOTTOM_RIGHT("br", "bottom-right");

	private final String shortValue;
	private final String cssValue;

	private ImagePosition(String shortValue, String cssValue)
	{
		this.shortValue = shortValue;
		this.cssValue = cssValue;
	}

	public final String valueFor(ExportFormat doctype)
	{
		// Short codes are used where ExportFormat.isOoxml is true and CSS names otherwise;
		// no format makes this throw.
		if (ExportFormat.isOoxml(doctype))
		{
			return (shortValue);
		}
		else
		{
			return (cssValue);
		}
	}
}
