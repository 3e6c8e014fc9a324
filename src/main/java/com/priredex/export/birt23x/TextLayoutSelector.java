package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

/** Decides the matching text layout algorithm or the size adjustment iterator */
final class TextLayoutSelector {

	/** selects an adjustment iterator for a layout element */
	static AdjustmentIterator selectLayout(LayoutElement le) {

		// Only alternate process shapes get a vertical iterator with step 0.1; every other shape
		// uses the shared default.
		if (le.getType() == ShapeType.FLOWCHART_PROCESS_ALTERNATE) {
			/** returns a vertical iterator for alternate process shapes */
			return new AdjustmentIterator(AdjustmentIterator.Orientation.VERTICAL, 0.1f);
		}

		/** returns the default adjustment iterator */
		return AdjustmentIterator.DEFAULT;
	}
}
