/*
 * Integer key linking a CellFormat to its CellFormat2, with 0 as the default. Equality compares
 * only the integer, so two separately built ids with the same value are interchangeable, and the
 * hash is 31 plus the id.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class CellStyleId implements Cloneable {
    public static final CellStyleId DEFAULT = new CellStyleId(0);

    private int id;

    CellStyleId(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    @Override
    public final int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final CellStyleId other = (CellStyleId) obj;
        if (id != other.id)
            return false;
        return true;
    }

    /**
     * The only state is one int, so the shallow copy from Object.clone is complete; errors are
     * rethrown as CloneNotSupportedException.
     */
    private CellStyleId copy() throws CloneNotSupportedException {
        CellStyleId newCopy = null;
        try {
            newCopy = (CellStyleId) super.clone();
        } catch (Exception ce) {
            throw new CloneNotSupportedException(ce.getLocalizedMessage());
        }
        return newCopy;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
