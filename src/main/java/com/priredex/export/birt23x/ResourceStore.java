/*
 * In-memory package contents, held in a LinkedHashMap from entry name to bytes. Every access
 * method normalizes the key the same way, so reads, writes and lookups agree on a name whichever
 * form the caller used.
 */
package com.priredex.export.birt23x;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The entries of a package by name, in the order they were first stored. A leading "/" in a key
 * is dropped, so "/word/document.xml" and "word/document.xml" name the same entry.
 */
final class ResourceStore {

	private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

	private static String normalize(String key) {
		// Only one slash is removed, so "//a" is stored as "/a".
		return key.startsWith("/") ? key.substring(1) : key;
	}

	/**
	 * A missing entry throws FileNotFoundException with the key as given; each call returns a new
	 * stream over the stored array.
	 */
	InputStream read(String key) throws FileNotFoundException {
		byte[] data = entries.get(normalize(key));
		if (data == null) {
			throw new FileNotFoundException(key);
		}
		return new ByteArrayInputStream(data);
	}

	/**
	 * Stores the bytes written so far; an existing entry is replaced and keeps its place.
	 */
	void write(String key, ByteArrayOutputStream data) {
		put(key, data.toByteArray());
	}

	void put(String key, byte[] data) {
		entries.put(normalize(key), data);
	}

	boolean contains(String key) {
		return entries.containsKey(normalize(key));
	}

	Set<String> keys() {
		// Returns the map's live key set in first-stored order, holding the names after
		// normalization.
		return entries.keySet();
	}

	/**
	 * Returns null when the entry is missing, unlike read, which throws.
	 */
	byte[] get(String key) {
		return entries.get(normalize(key));
	}
}
