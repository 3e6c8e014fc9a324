package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.GradientType;

/**
 * Gradient along a straight line, turned by an angle in degrees.
 */
final class LinearGradient extends Gradient {

    private final double angle;

    LinearGradient(double angle) {
        super(GradientType.LINEAR);
        this.angle = angle;
    }

    double getAngle() {
        return angle;
    }
}
