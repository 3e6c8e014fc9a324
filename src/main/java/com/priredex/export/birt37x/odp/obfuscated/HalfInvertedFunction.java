/*
 * Maps an adjustment value v to (1 - v) / 2 for preset-geometry adjustments.
 */
package com.priredex.export.birt37x.odp.obfuscated;

final class HalfInvertedFunction
extends GradientFunction {
    @Override
    public final float apply(GuideValue value) {
        // For example, 0.2 gives 0.4.
        return (1.0f - value.getValue()) / 2.0f;
    }
}
