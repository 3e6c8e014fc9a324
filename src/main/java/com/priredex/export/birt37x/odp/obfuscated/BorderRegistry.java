/*
 * Keeps an ordered list of Border3 entries that always starts with the shared default, and hands
 * out style ids for new line settings. getOrAddBorder looks up an equal entry by lines and reuses
 * it; otherwise it numbers the new entry as list size plus one. With only the default present, the
 * first new entry gets id 2 and the next distinct one gets id 3.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class BorderRegistry {
    private List<Border3> borders = new LinkedList<Border3>();

    public static final BorderRegistry create() {
        return new BorderRegistry();
    }

    public BorderRegistry() {
        borders.add(getDefaultBorder());
    }

    /**
     * The default is rejected by identity; any other id is found by a linear equals search, and
     * null is returned when nothing matches.
     */
    public final Border3 getBorder(BorderStyleId id) {
        if (id == BorderStyleId.defaultId) {
            throw new IllegalArgumentException(
                    "Can't change default border style.");
        }
        for (Border3 border : borders) {
            if (border.getStyleId().equals(id)) {
                return border;
            }
        }
        return null;
    }

    private static Border3 getDefaultBorder() {
        return Border3.defaultBorder;
    }

    private Border3 getOrAddBorder(Border lines) {
        Border3 border = new Border3(lines);
        int index = borders.indexOf(border);
        if (index < 0) {
            border.setStyleId(new BorderStyleId(borders.size() + 1));
            borders.add(border);
            return border;
        } else {
            return borders.get(index);
        }
    }

    private List<Border3> getBorders() {
        return Collections.unmodifiableList(borders);
    }

}
