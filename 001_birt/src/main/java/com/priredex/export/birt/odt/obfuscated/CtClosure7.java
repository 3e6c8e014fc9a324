package com.priredex.export.birt.odt.obfuscated;

final class CtClosure7 extends ShapeAdjust
{

    @Override
    public float evaluate(final Ratio ratio)
    {
        // A value of 0.4 gives 0.3.
        return (1f - ratio.value()) / 2;
    }
}
