package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Base for shapes without adjustments. PathFormula and handles are final and empty, and each call
 * builds a new empty array. Only the view box may be overridden.
 */
abstract class PresetShape2 implements PresetShape {
    public final String[] getGuideFormulas() {
        return new String[] {};
    }

    public final String[] getGuideValues() {
        return new String[] {};
    }

    /**
     * Shared 21600 square. Subclasses whose path leaves this range must override it.
     */
    public String getViewBox() {
        return "0 0 21600 21600";
    }

    public final VmlShapeStyle[] getInputHandles() {
        return new VmlShapeStyle[] {};
    }

    public final VmlShapeStyle[] getOutputHandles() {
        return new VmlShapeStyle[] {};
    }

}
