/*
 * Wraps one fixed float adjustment; PathFormula builds these from raw values, and the gradient
 * functions read them through getValue.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * One adjustment value of a preset shape, as a fraction of the shape's extent.
 */
public final class GuideValue {

    private final float value;

    public GuideValue(float value) {
        this.value = value;
    }

    public final float getValue() {
        return value;
    }
}
