package com.priredex.export.birt.odt.obfuscated;

final class CtClosure8 extends ShapeAdjust
{
    @Override
    public float evaluate(final Ratio ratio)
    {
        // A value of 0.4 gives 0.2.
        return ratio.value() / 2;
    }
}
