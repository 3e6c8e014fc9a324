/*
 * Maps an adjustment value v to v / 2 for preset-geometry adjustments.
 */
package com.priredex.export.birt37x.odp.obfuscated;

final class HalvedFunction
extends GradientFunction {
    @Override
    public final float apply(GuideValue value) {
        // For example, 0.5 gives 0.25.
        return value.getValue() / 2.0f;
    }
}
