/*
 * Base class for items compared by style: two items are equal, and hash alike, exactly when their
 * styles are equal.
 */
package com.priredex.export.birt23x;

import org.eclipse.birt.report.engine.content.IStyle;

abstract class StyledItem {

	private IStyle style;

	/**
	 * Stores the argument unchecked, so a null style here makes isStyleEmpty, hashCode and equals
	 * throw.
	 */
	protected StyledItem(final IStyle style) {
		this.style = style;
	}

	public boolean isStyleEmpty() {
		return this.style.isEmpty();
	}

	public IStyle getStyle() {
		return this.style;
	}

	public void setStyle(final IStyle s) {
		// A null argument is replaced by a fresh PropertyStyle, so the style is never null after
		// this call.
		this.style = s == null ? PropertyStyle.create() : s;
	}

	@Override
	public int hashCode() {
		return this.style.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}

		// Any two StyledItem subclasses with equal styles compare equal, whatever their concrete
		// type.
		if (obj == null || !(obj instanceof StyledItem)) {
			return false;
		}

		final StyledItem si = (StyledItem) obj;

		return this.style.equals(si.getStyle());
	}
}
