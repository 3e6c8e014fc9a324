/*
 * Lists standard paper sizes, each with a width, height and orientation. The ISO A sizes are given
 * in millimetres and converted with UnitConverter.mmToCm. The letter and ANSI sizes are passed as
 * plain numbers with no conversion, so the two groups are not in the same unit. CUSTOM has zero
 * width and height.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.PageOrientation;
import com.priredex.export.birt.odt.obfuscated.UnitConverter;

enum PaperSize {
    A0(UnitConverter.mmToCm(841), UnitConverter.mmToCm(1189),
        PageOrientation.PORTRAIT),
    A1(UnitConverter.mmToCm(594), UnitConverter.mmToCm(841),
        PageOrientation.PORTRAIT),
    A2(UnitConverter.mmToCm(420), UnitConverter.mmToCm(594),
        PageOrientation.PORTRAIT),
    A3(UnitConverter.mmToCm(297), UnitConverter.mmToCm(420),
        PageOrientation.PORTRAIT),
    A4(UnitConverter.mmToCm(210), UnitConverter.mmToCm(297),
        PageOrientation.PORTRAIT),
    A5(UnitConverter.mmToCm(148), UnitConverter.mmToCm(210),
        PageOrientation.PORTRAIT),
    A6(UnitConverter.mmToCm(105), UnitConverter.mmToCm(148),
        PageOrientation.PORTRAIT),
    LETTER(8.5, 11, PageOrientation.PORTRAIT),
    ANSI_A(8.5, 11, PageOrientation.PORTRAIT),
    LEGAL(8.5, 14, PageOrientation.PORTRAIT),
    /**
     * Only LEDGER and ANSI_B have a width greater than their height, and only those two are
     * LANDSCAPE; every other entry has width at most height and is PORTRAIT.
     */
    LEDGER(17, 11, PageOrientation.LANDSCAPE),
    ANSI_B(17, 11, PageOrientation.LANDSCAPE),
    ANSI_C(17, 22, PageOrientation.PORTRAIT),
    ANSI_D(22, 34, PageOrientation.PORTRAIT),
    ANSI_E(34, 44, PageOrientation.PORTRAIT),
    CUSTOM(0, 0, PageOrientation.PORTRAIT);

    private final PageOrientation orientation;

    /**
     * These are not final, but in this enum only the constructor assigns them.
     */
    private double width;
    private double height;

    private PaperSize(double width, double height, PageOrientation orientation) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    double getWidth() {
        return width;
    }

    double getHeight() {
        return height;
    }

    PageOrientation getOrientation() {
        return orientation;
    }
}
