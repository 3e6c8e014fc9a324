/*
 * A GradientBase of type LINEAR that adds an angle, which defaults to 0.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class LinearGradient extends GradientBase {
	
	private float angle = 0f;
	
	public LinearGradient() {
		super(GradientType.LINEAR);
	}
	
	public final float getAngle() {
		return this.angle;
	}
	
	private void setAngle(final float value) {
		if (value < 0 && value >= 360)
			throw new IllegalArgumentException("Angle must be in the range [0..360]");
		this.angle = value;
	}
}
