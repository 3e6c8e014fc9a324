/*
 * Pairs a Border line description with the BorderStyleId it is registered under. equals and
 * hashCode look only at the lines, never at the id, so two entries with the same lines but
 * different ids compare equal; BorderRegistry relies on this to find an existing entry by its
 * lines. clone goes through copy, which also copies the lines, so the clone does not share them
 * with the original.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class Border3 implements Cloneable {
    /**
     * Shared entry with id zero whose lines are set to no line; BorderRegistry places it first in
     * every registry.
     */
    public static final Border3 defaultBorder = new Border3(
            BorderStyleId.defaultId);

    private BorderStyleId styleId;
    private Border lines = new Border();

    Border3(Border lines) {
        this.lines = lines;
    }

    private Border3(BorderStyleId styleId) {
        this.styleId = styleId;
        lines.style = DashStyle.NO_LINE;
    }

    public final Border getLines() {
        return lines;
    }

    private void setLines(Border lines) {
        this.lines = lines;
    }

    @Override
    public final int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + ((lines == null) ? 0 : lines.hashCode());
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
        final Border3 other = (Border3) obj;
        if (lines == null) {
            if (other.lines != null)
                return false;
        } else if (!lines.equals(other.lines))
            return false;
        return true;
    }

    private Border3 copy() throws CloneNotSupportedException {
        Border3 newCopy = null;
        try {
            newCopy = (Border3) super.clone();
            newCopy.lines = lines.copy();
        } catch (Exception ce) {
            throw new CloneNotSupportedException(ce.getLocalizedMessage());
        }

        return newCopy;
    }

    public final BorderStyleId getStyleId() {
        return styleId;
    }

    final void setStyleId(BorderStyleId styleId) {
        this.styleId = styleId;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
