package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.DashStyle;

/**
 * A border line registered in the document's ElementIdRegistry; entries with the same style,
 * colour and width are one entry.
 */
final class ElementRef {

    /** The line of border sides without an entry: none. */
    static final ElementRef DEFAULT;

    static {
        BorderLine none = new BorderLine();
        none.setStyle(DashStyle.NO_LINE);
        DEFAULT = new ElementRef(none);
    }

    private final BorderLine line;
    private SequenceNumber sequenceNumber;

    ElementRef(BorderLine line) {
        this.line = line;
    }

    BorderLine getLine() {
        return line;
    }

    SequenceNumber getSequenceNumber() {
        return sequenceNumber;
    }

    void setSequenceNumber(SequenceNumber sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public int hashCode() {
        return line.getStyle().hashCode() ^ line.getColor().hashCode() ^ Float.floatToIntBits(line.getWidth());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementRef)) {
            return false;
        }
        BorderLine other = ((ElementRef) obj).line;
        return line.getStyle() == other.getStyle() && line.getColor().equals(other.getColor())
                && Float.floatToIntBits(line.getWidth()) == Float.floatToIntBits(other.getWidth());
    }
}
