/*
 * Holds a shape fill: a FillType, a transparency, and the data for each kind of fill, namely a
 * color, a gradient or a texture. The getters for the kind-specific parts create a default on
 * first access (white, a linear gradient, an empty BitmapFill) and store it, so they never return
 * null. Passing null to any of the three setters switches the type to NO_FILL and leaves the old
 * value in place. Equality and hashCode look only at type and color.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.BitmapFill;

import java.awt.Color;

public final class Fill implements Cloneable {
	
	/**
	 * A new fill starts as NO_FILL until a type is set.
	 */
	private FillType type = FillType.NO_FILL;
	private float transparency;
	// SOLID
	private Color color;
	// GRADIENT
	private GradientBase gradient;
	// TEXTURE
	private BitmapFill texture;
	
	public Fill() {
		super();
	}

	public final FillType getType() {
		return type;
	}

	public final void setType(final FillType value) {
		this.type = value;
	}

	public final Color getColor() {
		// The white default is stored, so later calls return the same object.
		if (this.color == null) {
			this.color = Color.WHITE;
		}
		return this.color;
	}

	public final void setColor(final Color value) {
		// A null value leaves the stored color unchanged and turns the fill off instead.
		if (value != null) {
			this.color = value;
		} else {
			this.type = FillType.NO_FILL;
		}
	}

	public final float getTransparency() {
		return this.transparency;
	}

	private void setTransparency(final float value) {
		if (value < 0 && value > 1) {
			throw new IllegalArgumentException("Transparency must be in the range [0..1]");
		}
		this.transparency = value;
	}

	public final GradientBase getGradient() {
		// The stored default is a LinearGradient, so a gradient fill with no explicit gradient
		// behaves as linear.
		if (this.gradient == null) {
			this.gradient = new LinearGradient();
		}
		return this.gradient;
	}

	private void setGradient(final GradientBase value) {
		if (value != null) {
			this.gradient = value;
		} else {
			this.type = FillType.NO_FILL;
		}
	}

	/**
	 * A missing texture becomes an empty BitmapFill on first access.
	 */
	public final BitmapFill getTexture() {
		if (this.texture == null) {
			this.texture = new BitmapFill();
		}
		return this.texture;
	}

	private void setTexture(final BitmapFill value) {
		if (value != null) {
            this.texture = value;
        } else {
        	this.type = FillType.NO_FILL;
        }
	}
	
    /** 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode() {
        // Only color and type are hashed, matching equals, so fills that differ only in gradient,
        // texture or transparency are equal and share a hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.color == null) ? 0 : this.color.hashCode());
        result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
        return result;
    }

    /** 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final Fill other = (Fill) obj;
        if (this.color == null) {
            if (other.color != null) {
                return false;
            }
        } else if (!this.color.equals(other.color)) {
            return false;
        }
        if (this.type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!this.type.equals(other.type)) {
            return false;
        }
        return true;
    }

	/**
	 * GradientBase and texture are copied as well. If either is null, the failure is reported as a
	 * CloneNotSupportedException.
	 */
	public final Fill copy() throws CloneNotSupportedException {
		try {
			// super.clone gives a shallow copy; gradient and texture are then replaced with copies
			// so the new fill does not share them with this one.
			Fill fill = (Fill) super.clone();
			fill.gradient = gradient.copy();
			fill.texture = texture.cloneImage();
			return fill;
		} catch (Exception e) {
			throw new CloneNotSupportedException(e.getLocalizedMessage());
		}
	}

	/** 
	 * Copies this fill together with its gradient and texture.
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public final Object clone() throws CloneNotSupportedException {
		// Delegates to copy, so clone and copy have the same copying and error behaviour.
		return this.copy();
	}
	
}
