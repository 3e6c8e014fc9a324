/*
 * A gradient that radiates from a center point, used for both the RADIAL and the RECTANGULAR type.
 * The private constructor takes the type, and the two private factory methods fix it to one of
 * those two values. The center coordinates default to 0,0, and their setters accept only fractions
 * in [0,1], throwing IllegalArgumentException otherwise.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class RadialGradient extends GradientBase {

    private float centerX = 0f;
    private float centerY = 0f;

    private static RadialGradient createRadial() {
    	return new RadialGradient(GradientType.RADIAL);
    }
    
    private static RadialGradient createRectangular() {
    	return new RadialGradient(GradientType.RECTANGULAR);
    }
    
	/**
	 * @param gradientType
	 */
	private RadialGradient(final GradientType gradientType) {
		super(gradientType);
	}

	public final float getCenterX() {
        return this.centerX;
    }

    private void setCenterX(final float value) {
        // The bounds are inclusive: 1 is accepted, while 1.2 or -0.1 throws.
        if (value >= 0 && value <= 1) {
            this.centerX = value;
        } else {
            throw new IllegalArgumentException("X coordinate must be in the range [0..1]");
        }
    }

    public final float getCenterY() {
        return this.centerY;
    }

    private void setCenterY(final float value) {
        // The same inclusive [0,1] check as for X applies to Y.
        if (value >= 0 && value <= 1) {
            this.centerY = value;
        } else {
            throw new IllegalArgumentException("Y coordinate must be in the range [0..1]");
        }
    }
    
}
