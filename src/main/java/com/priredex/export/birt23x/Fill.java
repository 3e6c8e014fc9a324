/*
 * Holds how a shape's area is filled: a fill type, colour, transparency, gradient and texture,
 * starting as no fill in white with no gradient. Equality and hashing look only at the type and
 * colour. Cloning gives the copy its own gradient and texture from their clone methods.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.FillType;

import java.awt.Color;

final class Fill implements Cloneable {
    private FillType fillType = FillType.NO_FILL;

    private Color fillColor = Color.WHITE;
    private float transparency = 0f;

    private Gradient gradient = Gradient.NONE;

    private BackgroundImage texture = BackgroundImage.INSTANCE;

    public FillType getFillType() {
        return fillType;
    }

    public void setFillType(FillType fillType) {
        this.fillType = fillType;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        // A null colour keeps the current colour and switches the fill type to NO_FILL instead.
        if (fillColor != null) {
            this.fillColor = fillColor;
        } else {
            setFillType(FillType.NO_FILL);
        }
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        if (transparency < 0f && transparency > 1f)
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        this.transparency = transparency;
    }

    public Gradient getGradient() {
        return gradient;
    }

    public void setGradient(Gradient gradient) {
        this.gradient = gradient;
    }

    public BackgroundImage getTexture() {
        return texture;
    }

    public void setTexture(BackgroundImage texture) {
        this.texture = texture;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only colour and type feed the hash, matching equals, so two fills that differ only in
        // transparency, gradient or texture hash and compare as equal.
        result = prime * result + ((fillColor == null) ? 0 : fillColor.hashCode());
        result = prime * result + ((fillType == null) ? 0 : fillType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Fill other = (Fill) obj;
        if (fillColor == null) {
            if (other.fillColor != null)
                return false;
        } else if (!fillColor.equals(other.fillColor))
            return false;
        if (fillType == null) {
            if (other.fillType != null)
                return false;
        } else if (!fillType.equals(other.fillType))
            return false;
        return true;
    }

    @Override
    public Fill clone() throws CloneNotSupportedException {
        try {
            final Fill fill = (Fill) super.clone();
            // Gradient.NONE stays the same shared value; any other gradient is cloned so the copy
            // does not share it with this fill.
            fill.gradient = gradient == Gradient.NONE ? Gradient.NONE : gradient.clone();
            fill.texture = texture.clone();
            return fill;
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.getLocalizedMessage());
        }
    }
}
