/*
 * Holds a line's width, color and dash style. The setters keep width positive and ignore a null
 * color, while style may be set to null. Equality and hash code cover all three fields, and copy
 * gives a field-by-field clone that shares the Color and DashStyle instances with the original.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.awt.Color;

public final class Border implements Cloneable {

	/**
	 * Starts at 0.75; setWidth rejects zero and negative values with IllegalArgumentException.
	 */
	private float width = 0.75f;
	private Color color = Color.BLACK;
	/**
	 * Package-visible, and setStyle accepts null, so hashCode and equals handle a null style.
	 */
	DashStyle style = DashStyle.SOLID;

	public final float getWidth() {
		return width;
	}

	public final void setWidth(float newWidth) {
		if (newWidth <= 0) {
			throw new IllegalArgumentException("Width must be positive.");
		}
		width = newWidth;
	}

	public final Color getColor() {
		return color;
	}

	public final void setColor(Color newColor) {
		// A null color is dropped and the previous color stays, so getColor does not return null
		// through this setter.
		if (newColor != null) {
			color = newColor;
		}
	}

	public final DashStyle getStyle() {
		return style;
	}

	public final void setStyle(DashStyle newStyle) {
		style = newStyle;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int retVal = 1;
		retVal = (prime * retVal + (color == null ? 0 : color.hashCode()));
		retVal = (prime * retVal + (style == null ? 0 : style.hashCode()));
		// floatToIntBits is used in both hashCode and equals, so the two compare width the same
		// way, by bit pattern.
		retVal = (prime * retVal + Float.floatToIntBits(width));
		return retVal;
	}

	@Override
	public final boolean equals(Object objToCompare) {
		if (this == objToCompare) {
			return true;
		}
		if (objToCompare == null) {
			return false;
		}
		if (getClass() != objToCompare.getClass()) {
			return false;
		}
		final Border objAsBorder = (Border)objToCompare;
		if (color == null) {
			if (objAsBorder.color != null) {
				return false;
			}
		} else if (!color.equals(objAsBorder.color)) {
			return false;
		}
		if (style == null) {
			if (objAsBorder.style != null) {
				return false;
			}
		} else if (!style.equals(objAsBorder.style)) {
			return false;
		}
		if (Float.floatToIntBits(width) != Float.floatToIntBits(objAsBorder.width)) {
			return false;
		}
		return true;
	}

	public final Border copy() throws CloneNotSupportedException {
		Border cloned;
		try {
			// Any failure from Object.clone is rethrown as CloneNotSupportedException with its
			// localized message.
			cloned = (Border)super.clone();
		} catch (Exception toEndUser) {
			throw new CloneNotSupportedException(toEndUser.getLocalizedMessage());
		}
		return cloned;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
