/*
 * Resolves paragraph properties by preferring a given style over a fixed set of defaults. Each
 * property has a has method that is true when either style carries it. Its getter takes the given
 * style's value when that style has one, and otherwise the default's. A null given style means
 * every value comes from the defaults.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.UnitConverter;

class ParagraphPropertyResolver
{
    /**
     * Must be non-null before any resolver call, since every method dereferences it when the given
     * style is null or lacks the property.
     */
    ParagraphStyle defaults;

    ParagraphPropertyResolver(ParagraphStyle defaults)
    {
        this.defaults = defaults;
    }

    final TextAlign getAlignment(ParagraphStyle effective)
    {
        // Alignment is checked for null rather than with a has method, so the result is null only
        // when both styles leave it unset.
        return effective != null && effective.alignment != null ? effective.alignment : defaults.alignment;
    }

    final boolean hasIndent(ParagraphStyle effective)
    {
        // && binds tighter than ||, so this reads as (effective has it) or (defaults have it).
        return effective != null && effective.hasIndent() || defaults.hasIndent();
    }

    final float getIndent(ParagraphStyle effective)
    {
        // If effective has no indent and the defaults hold 10, the result is 10; if effective
        // holds 4, the defaults are ignored.
        return effective != null && effective.hasIndent() ? effective.getIndent() : defaults.getIndent();
    }
    final boolean hasHangingPunct(ParagraphStyle effective)
    {

        return effective != null && effective.hasHangingPunct() || defaults.hasHangingPunct();
    }

    final float getHangingPunct(ParagraphStyle effective)
    {
        return effective != null && effective.hasHangingPunct() ? effective.getHangingPunct() : defaults.getHangingPunct();
    }

    final boolean hasMarginLeft(ParagraphStyle effective)
    {
        return effective != null && effective.hasMarginLeft() || defaults.hasMarginLeft();
    }

    final float getMarginLeft(ParagraphStyle effective)
    {
        return effective != null && effective.hasMarginLeft() ? effective.getMarginLeft() : defaults.getMarginLeft();
    }

    final boolean hasMarginRight(ParagraphStyle effective)
    {
        return effective != null && effective.hasMarginRight() || defaults.hasMarginRight();
    }

    final float getMarginRight(ParagraphStyle effective)
    {
        return effective != null && effective.hasMarginRight() ? effective.getMarginRight() : defaults.getMarginRight();
    }

    final boolean hasRtl(ParagraphStyle effective)
    {
        return effective != null && effective.hasRtl() || defaults.hasRtl();
    }

    final boolean isRtl(ParagraphStyle effective)
    {
        // rtl is read from the field directly; the hasRtl check only decides whose field is used.
        return effective != null && effective.hasRtl() ? effective.rtl : defaults.rtl;
    }

    final boolean hasSpaceAfter(ParagraphStyle effective)
    {
        return effective != null && effective.hasSpaceAfter() || defaults.hasSpaceAfter();
    }

    final float getSpaceAfter(ParagraphStyle effective)
    {
        return effective != null && effective.hasSpaceAfter() ? effective.getSpaceAfter() : defaults.getSpaceAfter();
    }



    final boolean hasSpaceBefore(ParagraphStyle effective)
    {

        return effective != null && effective.hasSpaceBefore() || defaults.hasSpaceBefore();



    }

    final float getSpaceBefore(ParagraphStyle effective)
    {

        return effective != null && effective.hasSpaceBefore() ? effective.getSpaceBefore() : defaults.getSpaceBefore();

    }

    final boolean hasLineSpacing(ParagraphStyle effective)
    {

        return effective != null && effective.hasLineSpacing() || defaults.hasLineSpacing();

    }

    final float getLineSpacing(ParagraphStyle effective)
    {

        return effective != null && effective.hasLineSpacing() ? effective.getLineSpacing() : defaults.getLineSpacing();

    }

    ParagraphPropertyResolver()
    {
    }

    static double roundToHundredths(double value)
    {

        // If inchesToPixels gives 96 for a value of 1.0: 96 / 7 = 13.714..., times 100 is 1371.43,
        // ceil of 1371.93 is 1372, giving 13.72.
        double pixel = UnitConverter.inchesToPixels(value, (short) 96);
        double temp = pixel / 7.0 * 100.0;
        double step = Math.ceil(temp + 0.5);

        return step / 100.0;

    }
    static double toDouble(float v)
    {
        return v;
    }
}
