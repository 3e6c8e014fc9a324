package com.priredex.export.birt37x.odp.obfuscated;

enum Placement {

	BEFORE, ON_IT, AFTER;

	static Placement next(Placement placement) {
		int index;
		if ((index = placement.ordinal() + 1) >= values().length) {
			return AFTER;
		}
		return values()[index];
	}
}
