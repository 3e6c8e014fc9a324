/*
 * Holds a version number and a list of blacklisted user ids, and turns them into a byte array with
 * Java object-stream primitives.
 */
package com.priredex.export.birt23x;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

final class LicenseBlacklist {

	private int version;

	LicenseBlacklist(final int version) {
		this.version = version;
	}

	LicenseBlacklist() {
		this.version = 1;
	}

	/**
	 * Starts empty. addToBlacklist accepts duplicates and keeps insertion order.
	 */
	private List<String> blacklist = new ArrayList<String>();

	/**
	 * Serializes this object to a byte array, appending a signature.
	 * 
	 * @return the serialized bytes
	 */
	byte[] serialize() throws IOException {
		final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		final ObjectOutputStream objectOut = new ObjectOutputStream(byteOut);

		// Byte layout: the int version, then each id followed by the id prefixed with "S", each as
		// modified UTF-8, then the fixed trailer string.
		objectOut.writeInt(this.version);

		for (final String s : this.blacklist) {
			objectOut.writeUTF(s);
			objectOut.writeUTF(String.valueOf("S" + s));
		}

		objectOut.writeUTF("examplecorp license black list signature");

		objectOut.flush();
		byteOut.close();

		return byteOut.toByteArray();
	}

	int getVersion() {
		return this.version;
	}

	void setVersion(final int version) {
		this.version = version;
	}

	List<String> getBlacklist() {
		// Returns a copy, so callers cannot change the stored list.
		return new ArrayList<String>(this.blacklist);
	}

	void addToBlacklist(final String userId) {
		this.blacklist.add(userId);
	}
}
