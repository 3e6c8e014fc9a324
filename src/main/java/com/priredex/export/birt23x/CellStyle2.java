/*
 * Index handle into a CellStyleRegistry's list; two handles are equal exactly when their indexes
 * are, so they can serve as map keys. DEFAULT holds -1, which List.get rejects, so callers must
 * resolve it through the registry's default appearance and not through getStyle.
 */
package com.priredex.export.birt23x;

/**
 * Reference to a cell appearance held by the document's CellStyleRegistry, by its index there.
 */
final class CellStyle2 {

    /** Style of cells that were given none: the registry's default appearance. */
    static final CellStyle2 DEFAULT = new CellStyle2(-1);

    private final int index;

    CellStyle2(int index) {
        this.index = index;
    }

    int getIndex() {
        return index;
    }

    @Override
    public int hashCode() {
        return index;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CellStyle2 && ((CellStyle2) obj).index == index;
    }
}
