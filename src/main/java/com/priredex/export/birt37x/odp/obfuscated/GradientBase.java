/*
 * Base for gradient fills, holding a fixed gradient type, start and end colors, two stop offsets
 * and an enabled flag. The defaults run from black to white with both offsets at 0.5 and the
 * gradient enabled. The offset setters reject values outside [0,1] with IllegalArgumentException.
 * copy is a shallow clone used by all subclasses, so the copy shares the Color objects and carries
 * subclass fields such as an angle or a center along.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.awt.Color;

public abstract class GradientBase implements Cloneable {
	
	/**
	 * Set once by the subclass constructor and never changed afterwards.
	 */
	private final GradientType gradientType;
	private Color startColor = Color.BLACK;
	private float startOffset = 0.5f;
	private Color endColor = Color.WHITE;
	private float endOffset = 0.5f;
	private boolean enabled = true;
	
	public GradientBase(final GradientType type) {
		super();
		this.gradientType = type;
	}

	public final Color getStartColor() {
		return this.startColor;
	}

	private void setStartColor(final Color value) {
		this.startColor = value;
	}

	public final Color getEndColor() {
		return this.endColor;
	}

	private void setEndColor(final Color value) {
		this.endColor = value;
	}

	public final GradientType getGradientType() {
		return this.gradientType;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	private void setEnabled(final boolean value) {
		this.enabled = value;
	}

	public final float getStartOffset() {
		return this.startOffset;
	}

	private void setStartOffset(final float value) {
		// Both bounds are inclusive: 0 and 1 are accepted, while 1.01 throws.
		if (value >= 0 && value <= 1) {
			this.startOffset = value;
		} else {
			throw new IllegalArgumentException("Color stop must be in the range [0..1]");
		}
	}

	public final float getEndOffset() {
		return this.endOffset;
	}

	private void setEndOffset(final float value) {
		if (value >= 0 && value <= 1) {
			this.endOffset = value;
		} else {
			throw new IllegalArgumentException("Color stop must be in the range [0..1]");
		}
	}

	/**
	 * Any failure from Object.clone is reported as CloneNotSupportedException with the cause's
	 * message.
	 */
	protected final GradientBase copy() throws CloneNotSupportedException {
		try {
			return (GradientBase)super.clone();
		} catch (Exception e) {
			throw new CloneNotSupportedException(e.getLocalizedMessage());
		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return this.copy();
	}
}
