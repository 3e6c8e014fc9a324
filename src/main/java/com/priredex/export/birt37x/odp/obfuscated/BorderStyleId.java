/*
 * Small integer key naming a border style in BorderRegistry; id 0 is the shared default, and
 * registered entries are numbered from list size plus one. Two ids are equal when their integers
 * are equal, whatever the instance, and the hash is 31 plus the id, so id 2 hashes to 33.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class BorderStyleId implements Cloneable {
    public static final BorderStyleId defaultId = new BorderStyleId(0);

    private int id;

    BorderStyleId(int id) {
        this.id = id;
    }

    private int getId() {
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
        final BorderStyleId other = (BorderStyleId) obj;
        if (id != other.id)
            return false;
        return true;
    }

    /**
     * All state is one int, so the shallow copy from Object.clone is complete; any failure is
     * rethrown as CloneNotSupportedException with the same message.
     */
    private BorderStyleId copy() throws CloneNotSupportedException {
        BorderStyleId newCopy = null;
        try {
            newCopy = (BorderStyleId) super.clone();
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
