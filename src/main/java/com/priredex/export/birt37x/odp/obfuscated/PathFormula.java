/*
 * Holds a preset shape's adjustment values as GuideValue objects, together with a path type;
 * writers read them by index through getCount and get.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * The adjustment values of a preset shape, in the order the geometry writers read them; the path
 * type tells which axis the first of two values belongs to.
 */
public final class PathFormula {

    public enum PathType {
        VERTICAL, HORIZONTAL, MS_HORIZONTAL
    }

    /** No adjustment values: the preset's own defaults apply. */
    public static final PathFormula DEFAULT = new PathFormula(PathType.VERTICAL);

    private final PathType pathType;
    private final GuideValue[] values;

    public PathFormula(PathType pathType, float... values) {
        this.pathType = pathType;
        // With no values the array is empty and getCount returns 0, as with DEFAULT.
        this.values = new GuideValue[values.length];
        for (int i = 0; i < values.length; i++) {
            this.values[i] = new GuideValue(values[i]);
        }
    }

    public final int getCount() {
        return values.length;
    }

    public final GuideValue get(int index) {
        // An index outside 0 to getCount() - 1 throws ArrayIndexOutOfBoundsException.
        return values[index];
    }

    public final PathType getPathType() {
        return pathType;
    }
}
