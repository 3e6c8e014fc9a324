/*
 * Shape adjust giving half of what the guide value falls short of 1; a value of 1.2 gives -0.1.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.GuideValue;

final class HalvedComplementAdjust extends ShapeAdjust
{

    @Override
    public float evaluate(final GuideValue ratio)
    {
        // A value of 0.4 gives 0.3.
        return (1f - ratio.getValue()) / 2;
    }
}
