package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.GuideValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p>AdjustmentIterator is a helper class, providing ordered
 * access to {@link GuideValue adjustments} associated
 * with a {@link LayoutElement}.
 * <p>
 *
 * <p>AdjustmentIterator uses {@link Orientation} enum to define direction which will be used to
 * generate layout element geometry related data.
 * </p>
 */
final class AdjustmentIterator implements Iterator<GuideValue> {

    /**
     * Enum Orientation represents
     * orientation settings, which may be used to determine
     * orientation value as it represented in formulas
     * and guides.
     */
    enum Orientation {
        VERTICAL,
        HORIZONTAL,
        MS_HORIZONTAL
    }

    /**
     * Shared instance with no adjustments and horizontal orientation.
     */
    public static final AdjustmentIterator DEFAULT = new AdjustmentIterator(Orientation.HORIZONTAL, null);

    private final Orientation orientation;
    private final List<GuideValue> adjustments;
    private final Iterator<GuideValue> cursor;

    /**
     * Null values give an empty list. Either way the list is unmodifiable, so callers cannot
     * change the defaults.
     */
    AdjustmentIterator(Orientation orient, float... values) {
        super();
        orientation = orient;
        if (values != null) {
            List<GuideValue> list = new ArrayList<GuideValue>(values.length);
            for(int i = 0; i < values.length; i++) {
                list.add(new GuideValue(values[i]));
            }
            adjustments = Collections.unmodifiableList(list);
        } else {
            adjustments = Collections.emptyList();
        }
        cursor = adjustments.iterator();
    }

    List<GuideValue> getAdjustments() {
        return adjustments;
    }

    Orientation getOrientation() {
        return orientation;
    }

    public int size() {
        return adjustments.size();
    }

    public boolean isEmpty() {
        return adjustments.isEmpty();
    }

    /**
     * Index is 0-based and must be below size(), or List.get throws.
     */
    public GuideValue getAdjustment(int index) {
        return adjustments.get(index);
    }

    @Override
    public boolean hasNext() {
        return cursor.hasNext();
    }

    @Override
    public GuideValue next() {
        return cursor.next();
    }

    @Override
    public void remove() {
        adjustments.iterator().remove();
    }

}
