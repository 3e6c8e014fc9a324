/*
 * Gradient that also carries a centre, given as fractions of the shape's width and height, for
 * types that spread out from a point; 0.5, 0.5 is the middle. The values are stored as given, with
 * no range check.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.GradientType;

/**
 * Radial or rectangular gradient around a centre given as fractions (0..1) of the shape's width
 * and height.
 */
final class CenteredGradient extends Gradient {

    private final float centerX;
    private final float centerY;

    CenteredGradient(GradientType type, float centerX, float centerY) {
        super(type);
        this.centerX = centerX;
        this.centerY = centerY;
    }

    float getCenterX() {
        return centerX;
    }

    float getCenterY() {
        return centerY;
    }
}
