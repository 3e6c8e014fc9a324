/*
 * Lists text direction modes and gives each one its attribute value for XLSX and PPTX or its CSS
 * value for DOCX.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * Text direction (rotation) modes with their attribute and CSS values.
 *
 */
public enum TextDirection
{
	DEFAULT(null, null),

	VERTICAL("vert", "layout-flow:vertical"),

	VERTICAL_270("vert270", "layout-flow:vertical;mso-layout-flow-alt:bottom-to-top"),;

	private final String attrValue;
	private final String cssValue;

	private TextDirection(String attrValue, String cssValue)
	{
		this.attrValue = attrValue;
		this.cssValue = cssValue;
	}

	public final String valueFor(ExportFormat doctype)
	{
		switch (doctype)
		{
			case XLSX:
			case PPTX:
				return (attrValue);

			case DOCX:
				return (cssValue);
		}
		// Any other export format leaves the switch and throws. DEFAULT returns null even for a
		// supported format, because both of its values are null.
		throw new IllegalArgumentException("Export type " + doctype + " is not supported here.");
	}
}
