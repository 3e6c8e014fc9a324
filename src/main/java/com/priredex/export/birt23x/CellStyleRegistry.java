/*
 * Interns cell appearances: lookupCellStyle returns the index of an equal appearance already in
 * the list, or appends the new one. Each distinct appearance therefore gets one stable index, in
 * order of first use. The default appearance is kept outside the list and stays null until it is
 * set.
 */
package com.priredex.export.birt23x;

import java.util.ArrayList;
import java.util.List;

/**
 * The cell appearances of a document, each registered once and referred to by a CellStyle2.
 */
final class CellStyleRegistry {

    private final List<CellAppearance> styles = new ArrayList<CellAppearance>();
    private CellAppearance defaultStyle;

    /**
     * @return the reference to the appearance, registered on first use
     */
    CellStyle2 lookupCellStyle(CellAppearance appearance) {
        // indexOf scans linearly and uses CellAppearance.equals, so registering A, B, then an
        // A-equal value gives indexes 0, 1, 0.
        int index = styles.indexOf(appearance);
        if (index < 0) {
            styles.add(appearance);
            index = styles.size() - 1;
        }
        return new CellStyle2(index);
    }

    CellAppearance getStyle(CellStyle2 style) {
        return styles.get(style.getIndex());
    }

    CellAppearance getDefaultStyle() {
        return defaultStyle;
    }

    void setDefaultStyle(CellAppearance defaultStyle) {
        this.defaultStyle = defaultStyle;
    }
}
