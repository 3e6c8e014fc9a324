package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Maps each shape kind's ordinal to a fixed switch index from 1 to 26; kinds not listed map to 0.
 */
final class ShapeTypeMap {
    /**
     * Sized from the enum at class load, so every ordinal is a valid index.
     */
    static final int[] ordinalMap = new int[ShapeKind.values().length];

    static {
        try {
            // Each entry sits in its own try so that a constant missing from the enum at run time
            // skips only that entry instead of failing class initialization.
            ordinalMap[ShapeKind.CUSTOM.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.PICTURE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.ARROW_LEFT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.ARROW_RIGHT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.ARROW_LEFT_RIGHT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.ARROW_DOWN.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.ARROW_UP.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.ARROW_UP_DOWN.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.BRACE_LEFT.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.BRACE_RIGHT.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.ARROW_QUAD.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.TRIANGLE_ISOSCELES.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.MOON.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.FOLDER_CORNER.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.SMILEY_FACE.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.PARALLELOGRAM.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.HEXAGON.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.OCTAGON.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.CAN.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.CUBE.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.SUN.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.BRACKET_LEFT.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.BRACKET_RIGHT.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.BRACKET_PAIR.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.BRACE_PAIR.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeKind.BEVEL.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
    }
}
