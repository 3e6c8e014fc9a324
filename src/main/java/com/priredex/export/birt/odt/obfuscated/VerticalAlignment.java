package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * Enum that describes how to align text vertically within a textframe.
 *
 */
public enum VerticalAlignment
{
	/** Top aligned. */
	TOP("t", "top", "top"),

	/** Center aligned. */
	CENTER("ctr", "middle", "center"),

	/** Bottom aligned. */
	BOTTOM("b", "bottom", "bottom"),

	/** Text lines are distributed vertically to flush top and bottom
	 * text insets (like justified alignment for horizontal text).
	 */
	JUSTIFIED("just", "justify", "justify");

	private final String shortValue;
	private final String cssValue;
	private final String htmlValue;

	private VerticalAlignment(String shortValue, String cssValue, String htmlValue)
	{
		this.shortValue = shortValue;
		this.cssValue = cssValue;
		this.htmlValue = htmlValue;
	}

	public final String valueFor(ExportFormat fileType)
	{
		// The usesCssValues check runs first. Only formats it rejects reach the switch, where XLSX
		// and PPTX get the short code, DOCX the CSS value, and any other format throws.
		if (ExportFormat.isOpenDocument(fileType))
		{
			return (cssValue);
		}
		else
		{
			switch (fileType)
			{
				case XLSX:
				case PPTX:
					return (shortValue);
				case DOCX:
					return (cssValue);
			}
			throw new IllegalStateException("Type " + fileType + " is not supported here.");
		}
	}

	public final String getHtmlValue()
	{
		// The HTML value differs from the CSS value only for CENTER ("center" versus "middle").
		return htmlValue;
	}
}
