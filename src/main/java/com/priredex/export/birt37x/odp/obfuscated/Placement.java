/*
 * Ordered positions relative to an item; next steps forward one place and stays at AFTER once it
 * reaches the end.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public enum Placement {

	BEFORE, ON_IT, AFTER;

	public static Placement next(Placement placement) {
		int index;
		if ((index = placement.ordinal() + 1) >= values().length) {
			return AFTER;
		}
		return values()[index];
	}
}
