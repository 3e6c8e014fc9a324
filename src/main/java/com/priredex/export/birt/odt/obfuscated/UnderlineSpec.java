/*
 * Holds an underline's style, a visibility flag and an ARGB color, with equals and hashCode over
 * all three stored fields.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.awt.Color;

/**
 * Structure encapsulating underline attributes.
 *
 */
public final class UnderlineSpec
{
	UnderlineStyle lineStyle;

	private static final short VISIBLE_FLAG = 0x0001;
	private short flags;

	private int colorValue;

	private void setVisible(boolean visible)
	{
		this.flags |= VISIBLE_FLAG;
	}

	public final boolean isVisible()
	{
		return (this.flags & VISIBLE_FLAG) != 0;
	}

	private void setColor(Color color)
	{
		this.colorValue = color.getRGB();
		// A color whose alpha byte is zero is stored as 0, so every fully transparent color
		// compares and hashes the same; for example, 0x00FF0000 becomes 0.
		if ((this.colorValue & 0xff000000) == 0)
		{
			this.colorValue = 0;
		}

		// Setting a color also marks the underline visible.
		this.setVisible(true);
	}

	/** Returns the underline color, including its alpha. */
	public final Color getColor()
	{
		// The second argument keeps the stored alpha, so a stored 0 comes back as transparent
		// black.
		return new Color(colorValue, true);
	}

	private void setLineStyle(UnderlineStyle lineStyle)
	{
		this.lineStyle = lineStyle;
	}

	public final UnderlineStyle getLineStyle()
	{
		return lineStyle;
	}

	@Override
	public final int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + this.colorValue;
		result = prime * result + this.flags;
		result = prime * result + ((this.lineStyle == null) ? 0 : this.lineStyle.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (this.getClass() != obj.getClass())
		{
			return false;
		}
		UnderlineSpec other = (UnderlineSpec) obj;
		if (this.colorValue != other.colorValue)
		{
			return false;
		}
		if (this.flags != other.flags)
		{
			return false;
		}
		// Enum constants are singletons, so comparing the line style references gives the same
		// result as equals.
		if (this.lineStyle != other.lineStyle)
		{
			return false;
		}

		return true;
	}
}
