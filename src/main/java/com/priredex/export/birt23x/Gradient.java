package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.GradientType;

import java.awt.Color;

/**
 * Base class for gradient fills.
 *
 */
public abstract class Gradient implements Cloneable {
    /**
     * Marker for no gradient; callers compare against it by reference.
     */
    static final Gradient NONE = new Gradient(GradientType.NULL) {};

    private final GradientType type;

    private Color startColor = Color.BLACK;
    /**
     * Both stops default to 0.5, the middle of the fill.
     */
    private float startColorStop = 0.5f;
    private Color endColor = Color.WHITE;
    private float endColorStop = 0.5f;
    private boolean rotate = true;

    /**
     * Creates a gradient of the specified type with the default colors (a black
     * to white gradient with stops in the middle).
     *
     * @param type
     *     a gradient type
     */
    public Gradient(GradientType type) {
        this.type = type;
    }

    /**
     * Gets the start color of the gradient.
     *
     * @return the start gradient color
     */
    public Color getStartColor() {
        return startColor;
    }

    /**
     * Sets the start color of the gradient.
     *
     * @param color
     *     the start gradient color
     */
    public void setStartColor(Color color) {
        startColor = color;
    }

    /**
     * Gets the end color of the gradient.
     *
     * @return the end gradient color
     */
    public Color getEndColor() {
        return endColor;
    }

    /**
     * Sets the end color of the gradient.
     *
     * @param color
     *     the end gradient color
     */
    public void setEndColor(Color color) {
        endColor = color;
    }

    /**
     * Gets the type of this gradient.
     *
     * @return the gradient type
     */
    public GradientType getType() {
        return type;
    }

    public boolean isRotate() {
        return rotate;
    }

    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    public float getStartColorStop() {
        return startColorStop;
    }

    public void setStartColorStop(float startColorStop) {
        // Negated range check so that NaN is rejected as well as values outside [0..1].
        if (!(startColorStop >= 0 && startColorStop <= 1)) {
            throw new IllegalArgumentException(
                "Color stop must be in the range [0..1]");
        }

        this.startColorStop = startColorStop;
    }

    public float getEndColorStop() {
        return endColorStop;
    }

    public void setEndColorStop(float endColorStop) {
        if (!(endColorStop >= 0 && endColorStop <= 1)) {
            throw new IllegalArgumentException(
                "Color stop must be in the range [0..1]");
        }

        this.endColorStop = endColorStop;
    }

    /**
     * Shallow copy: Color values are shared, which is harmless because Color is immutable.
     */
    @Override
    protected Gradient clone() throws CloneNotSupportedException {
        try {
            return (Gradient) super.clone();
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.getLocalizedMessage());
        }
    }
}
