/*
 * Pairs a Key with an int index in final fields for use as a map or set key. equals compares both
 * the index and the key, and a null key is allowed and equals only another null key.
 */
package com.priredex.export.birt37x.odp.obfuscated;

final class IndexedKey {
	final Key key;
	final int index;

	IndexedKey(final Key key, final int index) {
		this.key = key;
		this.index = index;
	}

	final Key getKey() {
		return key;
	}

	final int getIndex() {
		return index;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + index;
		// Index and key feed the hash from the same fields that equals compares, so equal
		// instances always hash alike.
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final IndexedKey other = (IndexedKey) obj;
		if (index != other.index) return false;
		if (key == null) {
			if (other.key != null) return false;
		} else if (!key.equals(other.key)) return false;
		return true;
	}
}
