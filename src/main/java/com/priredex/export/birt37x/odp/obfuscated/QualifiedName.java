/*
 * Holds an optional prefix together with a local name, as for prefixed XML names. The pair is
 * compared and hashed by value, so instances can serve as map keys, and a null part matches only
 * another null part.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Both fields are public and mutable, so changing one after the instance is stored as a hash key
 * changes its hash.
 */
public final class QualifiedName {

    public String prefix;
    public String localName;

    public QualifiedName(String prefix, String localName) {
        super();
        this.prefix = prefix;
        this.localName = localName;
    }

    /**
     * Leaves prefix null, so equals keeps this apart from any prefixed name with the same local
     * name.
     */
    public QualifiedName(String name) {
        super();
        this.localName = name;
    }

    final String getLocalName() {
        return this.localName;
    }

    final String getPrefix() {
        return this.prefix;
    }

    private boolean hasPrefix() {
        return this.prefix != null;
    }

    @Override
    public final int hashCode() {
        // Mixes the local name first, then the prefix, with multiplier 31, and a null part adds 0.
        // For new QualifiedName("a") the result is 31*(31+"a".hashCode()).
        int result = 1;
        result = 31 * result + (this.localName == null ? 0 : this.localName.hashCode());
        result = 31 * result + (this.prefix == null ? 0 : this.prefix.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses an exact class match; since the class is final, this amounts to an instanceof test
        // plus the null check above.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        QualifiedName other = (QualifiedName) obj;
        if (this.localName == null) {
            if (other.localName != null) {
                return false;
            }
        } else if (!this.localName.equals(other.localName)) {
            return false;
        }
        if (this.prefix == null) {
            if (other.prefix != null) {
                return false;
            }
        } else if (!this.prefix.equals(other.prefix)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return this.prefix + ":" + this.localName;
    }

}
