/*
 * Resolves text style values by falling back from a given style to one fixed defaults style.
 * Object-valued resolvers return the style's field unless the style or that field is null. The
 * resolveIs methods return true when either the style or the defaults report the flag. The
 * remaining resolvers use an is-flag only to choose the source, then read the matching has-flag,
 * width, height or color from it.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.UnderlineSpec;
import com.priredex.export.birt.odt.obfuscated.LanguageTags;

import java.awt.Color;

final class StyleResolver {

	/**
	 * Dereferenced on every fallback, so it must be non-null whenever a null or unset style is
	 * passed.
	 */
	final TextStyle defaults;

	StyleResolver(TextStyle defaults) {
		this.defaults = defaults;
	}

	final UnderlineSpec resolveTextStyle(TextStyle style) {
		UnderlineSpec t;
		// A null style and a null label both fall back; the result can still be null when the
		// defaults' label is null.
		if (style == null || (t = style.label) == null) {
			t = defaults.label;
		}
		return t;
	}

	final BaselineType resolveBorderStyle(TextStyle style) {
		BaselineType b;
		if (style == null || (b = style.outline) == null) {
			b = defaults.outline;
		}
		return b;
	}

	final LanguageTags resolveFillStyle(TextStyle style) {
		LanguageTags f;
		if (style == null || (f = style.pen) == null) {
			f = defaults.pen;
		}
		return f;
	}

	final BrushStyle resolveShadowStyle(TextStyle style) {
		BrushStyle s;
		if (style == null || (s = style.brush) == null) {
			s = defaults.brush;
		}
		return s;
	}
	
	/*
	 * TextStyle FLAGS
	 * ======================== */

	final boolean resolveIsVisible(TextStyle style) {
		boolean v;
		// A style can only turn a flag on: style false with defaults true gives true, so a style
		// never overrides a true default with false.
		if ( ! (v = style != null && style.isExtraFlag1()) )
			v = defaults.isExtraFlag1();
		return v;
	}

	public final boolean resolveIsBold(TextStyle shapeStyle) {
		boolean b2;
		if ( ! (b2 = shapeStyle != null && shapeStyle.isFlag15()) )
			b2 = defaults.isFlag15();
		return b2;
	}

	final boolean resolveIsItalic(TextStyle style) {
		boolean i;
		if ( ! (i = style != null && style.isFlag12()) )
			i = defaults.isFlag12();
		return i;
	}

	final boolean resolveIsUnderlined(TextStyle style) {
		boolean u;
		if ( ! (u = style != null && style.isFlag3()) )
			u = defaults.isFlag3();
		return u;
	}

	final boolean resolveIsStrikethrough(TextStyle style) {
		boolean s;
		if ( ! (s = style != null && style.isFlag5()) )
			s = defaults.isFlag5();
		return s;
	}

	final boolean resolveIsSubscript(TextStyle style) {
		boolean s;
		if ( ! (s = style != null && style.isFlag13()) )
			s = defaults.isFlag13();
		return s;
	}
	
	
	/**
	 * The rule from resolveIsVisible applies to every resolveIs method in this class: true from
	 * the style or else the defaults' value.
	 */
	final boolean resolveIsFilled(TextStyle style) {
		boolean f;
		if ( ! (f = style != null && style.isExtraFlag3()) )
			f = defaults.isExtraFlag3();
		return f;
	}
	
	final boolean resolveIsOutlined(TextStyle style) {
		boolean o;
		if ( ! (o = style != null && style.isExtraFlag2()) )
			o = defaults.isExtraFlag2();
		return o;
	}

	final boolean resolveIsShadowed(TextStyle style) {
	    boolean s;
	    if ( ! (s = style != null && style.isFlag2()) )
	        s = defaults.isFlag2();
	    return s;
	}
	
	final boolean resolveIsRotated(TextStyle style) {
		boolean u;
		if ( ! (u = style != null && style.isFlag1()) )
			u = defaults.isFlag1();
		return u;
	}
	
	final boolean resolveIsFlipped(TextStyle style) {
		boolean u;
		if ( ! (u = style != null && style.isFlag8()) )
			u = defaults.isFlag8();
		return u;
	}
	final boolean resolveIsHidden(TextStyle style) {
		boolean u;
		if ( ! (u = style != null && style.isFlag7()) )
			u = defaults.isFlag7();
		return u;
	}
	
	// The value is taken from the style only when the style sets the matching flag,
	// otherwise from the defaults.

	final boolean resolveNestedFlagN(TextStyle style) {
		// A style with isFlag7 true and hasFlag7 false returns false even when the defaults'
		// hasFlag7 is true.
		if (style != null && style.isFlag7()) {
			return style.hasFlag7();
		}
		return defaults.hasFlag7();
	}

	final boolean resolveNestedFlagP(TextStyle style) {
		if (style != null && style.isFlag8()) {
			return style.hasFlag8();
		}
		return defaults.hasFlag8();
	}

	final boolean resolveNestedFlagB(TextStyle style) {
		if (style != null && style.isFlag1()) {
			return style.hasFlag1();
		}
		return defaults.hasFlag1();
	}

	final boolean resolveNestedFlagD(TextStyle style) {
		if (style != null && style.isFlag2()) {
			return style.hasFlag2();
		}
		return defaults.hasFlag2();
	}

	/**
	 * Dividing by 2f gives a float half, e.g. width 7 gives 3.5; the source is chosen by
	 * isExtraFlag2, not by a width check.
	 */
	final float resolveHalfWidth(TextStyle style) {
		if (style != null && style.isExtraFlag2()) {
			return style.width / 2f;
		}
		return defaults.width / 2f;
	}

	/**
	 * The source is chosen by isExtraFlag3, e.g. height 10 from the chosen style gives 5.0.
	 */
	final float resolveHalfHeight(TextStyle style) {
		if (style != null && style.isExtraFlag3()) {
			return style.height / 2f;
		}
		return defaults.height / 2f;
	}

	/**
	 * isFlag13 chooses style or defaults, and hasFlag13 of that one is returned.
	 */
	final boolean resolveDoubleLine(TextStyle style2) {
		if (style2 != null && style2.isFlag13()) {
			return style2.hasFlag13();
		}
		return defaults.hasFlag13();
	}

	final boolean resolveRoundCorners(TextStyle style2) {
		if (style2 != null && style2.isFlag5()) {
			return style2.hasFlag5();
		}
		return defaults.hasFlag5();
	}

	final boolean resolveDashed(TextStyle style2) {
		if (style2 != null && style2.isFlag3()) {
			return style2.hasFlag3();
		}
		return defaults.hasFlag3();
	}

	final boolean resolveHeavy(TextStyle style2) {
		if (style2 != null && style2.isFlag12()) {
			return style2.hasFlag12();
		}
		return defaults.hasFlag12();
	}
	
	final boolean resolveWaveFlag(TextStyle style2) {
		if (style2 != null && style2.isFlag15()) {
			return style2.hasFlag15();
		}
		return defaults.hasFlag15();
	}

	/**
	 * isExtraFlag1 chooses the style's color; otherwise the defaults' color is returned.
	 */
	final Color resolveFillColor(TextStyle style2) {
		if (style2 != null && style2.isExtraFlag1()) {
			return style2.getColor();
		}
		return defaults.getColor();
	}

}
