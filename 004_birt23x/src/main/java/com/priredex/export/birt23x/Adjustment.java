package com.priredex.export.birt23x;

/**
 * One adjustment value of a preset shape, as a fraction of the shape size.
 */
final class Adjustment {
	private final float value;

	Adjustment(float value) {
		this.value = value;
	}

	public float getValue() {
		return value;
	}
}
