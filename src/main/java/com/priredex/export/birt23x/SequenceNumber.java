/*
 * Immutable wrapper of an int whose equality and hash code depend on the value alone, so it can
 * serve as a key in hash maps and sets.
 */
package com.priredex.export.birt23x;

/**
 * Number handed out by a registry for an entry; equal numbers name the same entry.
 */
final class SequenceNumber {

    private final int value;

    SequenceNumber(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // The value itself is the hash, so equal numbers always hash alike.
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SequenceNumber && ((SequenceNumber) obj).value == value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
