/*
 * Names the underline styles an UnderlineSpec can carry; the constants hold no values of their
 * own.
 */
package com.priredex.export.birt.odt.obfuscated;

/**
 * Enumeration of possible underlining styles.
 *
 */
public enum UnderlineStyle
{
	NONE,
	SINGLE,
	WORDS,
	DOUBLE,
	THICK,
	DOTTED,
	DOTTED_HEAVY,
	DASH,
	DASH_HEAVY,
	DASH_LONG,
	DASH_LONG_HEAVY,
	DOT_DASH,
	DASH_DOT_HEAVY,
	DOT_DOT_DASH,
	DASH_DOT_DOT_HEAVY,
	WAVE,
	WAVE_HEAVY,
	WAVE_DOUBLE
}
