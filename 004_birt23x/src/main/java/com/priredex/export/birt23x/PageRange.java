package com.priredex.export.birt23x;

import java.util.ArrayList;
import java.util.List;

/**
 * Set of 1-based page numbers written as "1-3,5"; a null or blank range holds every page.
 */
final class PageRange {

    /** Pairs of first and last page, both included. */
    private final List<int[]> ranges = new ArrayList<int[]>();

    PageRange(String range) {
        if (range == null) {
            return;
        }
        for (String part : range.split(",")) {
            part = part.trim();
            if (part.length() == 0) {
                continue;
            }
            int dash = part.indexOf('-');
            if (dash < 0) {
                int page = Integer.parseInt(part);
                ranges.add(new int[] { page, page });
            } else {
                ranges.add(new int[] { Integer.parseInt(part.substring(0, dash).trim()),
                        Integer.parseInt(part.substring(dash + 1).trim()) });
            }
        }
    }

    boolean contains(int page) {
        if (ranges.isEmpty()) {
            return true;
        }
        for (int[] r : ranges) {
            if (page >= r[0] && page <= r[1]) {
                return true;
            }
        }
        return false;
    }
}
