/*
 * Keeps a map from BorderSide to SequenceNumber in which NULL is never stored and at most one
 * diagonal kind is present. equals and hashCode depend only on the map's contents, and clone
 * rebuilds a new map through putPattern.
 */
package com.priredex.export.birt23x;

import java.util.HashMap;
import java.util.Map;

final class PatternFillMap implements Cloneable {
    public static final PatternFillMap INSTANCE = new PatternFillMap();

    private Map<BorderSide, SequenceNumber> patterns =
        new HashMap<BorderSide, SequenceNumber>(6);

    public PatternFillMap() {
    }

    /**
     * Example: putting DIAGONAL_UP and then DIAGONAL_DOWN leaves only DIAGONAL_DOWN. Putting a key
     * that is already present replaces its value.
     */
    public void putPattern(BorderSide part, SequenceNumber fillId) {
        switch (part) {
        case NULL:
            break;
        case DIAGONAL_CROSS:
        case DIAGONAL_DOWN:
        case DIAGONAL_UP:
            // only one diagonal kind is kept at a time
            patterns.remove(BorderSide.DIAGONAL_CROSS);
            patterns.remove(BorderSide.DIAGONAL_DOWN);
            patterns.remove(BorderSide.DIAGONAL_UP);
        // The diagonal cases have no break, so they fall through to here and store the new entry
        // after the other diagonals are removed.
        default:
            patterns.put(part, fillId);
            break;
        }
    }

    /**
     * Returns the live map rather than a copy, so entries added through it skip the NULL and
     * diagonal rules of putPattern.
     */
    public Map<BorderSide, SequenceNumber> getPatterns() {
        return patterns;
    }

    public void clear() {
        patterns.clear();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash comes only from the map contents, so two instances that are equal under equals
        // hash the same.
        result = prime * result + ((patterns == null) ? 0 : patterns.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        PatternFillMap other = (PatternFillMap) obj;
        if (patterns == null) {
            if (other.patterns != null) {
                return false;
            }
        } else if (!patterns.equals(other.patterns)) {
            return false;
        }

        return true;
    }

    @Override
    protected PatternFillMap clone() throws CloneNotSupportedException {
        // The clone has its own map but shares the SequenceNumber values. Since the source holds
        // at most one diagonal, re-adding its entries through putPattern reproduces them
        // unchanged.
        PatternFillMap clone = new PatternFillMap();

        Map<BorderSide, SequenceNumber> map = getPatterns();
        for (BorderSide stripe : map.keySet()) {
            clone.putPattern(stripe, map.get(stripe));
        }

        return clone;
    }
}
