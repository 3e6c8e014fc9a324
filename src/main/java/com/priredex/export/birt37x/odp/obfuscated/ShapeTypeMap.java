/*
 * Builds a lookup from each ShapeType ordinal to a fixed number from 1 to 26 for the kinds handled
 * in ShapeFactory's switch, numbered in the order of its cases. Every other ordinal keeps 0. The
 * array is filled once, by the static initializer, when the class is first used, and is then read
 * by index.
 */
package com.priredex.export.birt37x.odp.obfuscated;

final class ShapeTypeMap {
    /**
     * Sized to the number of ShapeType constants, so every ordinal is a valid index. A 0 entry
     * means the type has no number assigned.
     */
    static final int[] ordinalMap = new int[ShapeType.values().length];

    static {
        // Each assignment sits in its own try, so a NoSuchFieldError for one constant, thrown when
        // the enum in use lacks it, leaves that entry at 0 and the rest still filled.
        try {
            ordinalMap[ShapeType.CUSTOM.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.PICTURE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.ARROW_LEFT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.ARROW_RIGHT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.ARROW_LEFT_RIGHT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.ARROW_DOWN.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.ARROW_UP.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.ARROW_UP_DOWN.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            // BRACE_LEFT and BRACE_RIGHT get separate numbers, 9 and 10, although they share one
            // case in the factory.
            ordinalMap[ShapeType.BRACE_LEFT.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.BRACE_RIGHT.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.ARROW_QUAD.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.TRIANGLE_ISOSCELES.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.MOON.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.FOLDER_CORNER.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.SMILEY_FACE.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.PARALLELOGRAM.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.HEXAGON.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.OCTAGON.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.CAN.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.CUBE.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.SUN.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.BRACKET_LEFT.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.BRACKET_RIGHT.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.BRACKET_PAIR.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinalMap[ShapeType.BRACE_PAIR.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            // BEVEL gets the highest number, so when every constant resolves, the assigned values
            // run from 1 to 26 without gaps.
            ordinalMap[ShapeType.BEVEL.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
    }
}
