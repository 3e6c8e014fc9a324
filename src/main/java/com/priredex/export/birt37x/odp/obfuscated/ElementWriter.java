/*
 * Holds one rule of the template copier: the step to run, plus the two element conditions that
 * decide where it runs.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ElementRef;

/**
 * A rule of the template copier: runs its step in place of the start element where the replace
 * condition holds, and before the end tag where the append condition holds (see WriterContext).
 */
public final class ElementWriter {

	final StreamStep step;
	final ElementRef replaceCondition;
	final ElementRef appendCondition;

	public ElementWriter(StreamStep step, ElementRef replaceCondition, ElementRef appendCondition) {
		this.step = step;
		this.replaceCondition = replaceCondition;
		this.appendCondition = appendCondition;
	}

	/**
	 * One range condition for both: tested on start and end elements, it replaces the elements
	 * where it holds.
	 */
	public ElementWriter(StreamStep step, ElementRef range) {
		// Both conditions are the same object, so a match on the start element and a match on its
		// end element both come from this one range.
		this(step, range, range);
	}
}
