/*
 * Enum of paper sizes in inches; the orientation follows from comparing the two sides.
 */
package com.priredex.export.birt.odt.obfuscated;

/**
 * Paper sizes in inches, as a page size takes them for its default.
 */
enum PageSetup {
    A4(8.27, 11.69);

    private final double width;
    private final double height;

    PageSetup(double width, double height) {
        this.width = width;
        this.height = height;
    }

    final double getWidth() {
        return width;
    }

    final double getHeight() {
        return height;
    }

    /**
     * A4 gives PORTRAIT since 8.27 is less than 11.69, and equal sides also give PORTRAIT.
     */
    final PageOrientation getOrientation() {
        return width > height ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT;
    }
}
