/*
 * Holds a whole zip package in memory. The constructor loads every file entry of the template into
 * a ResourceStore, part writers edit and add entries through getPackage, and writeTo streams the
 * store out as a new zip.
 */
package com.priredex.export.birt23x;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * One package being written: the template's entries read into a store, changed and added to by
 * the part writers, then written out as a zip.
 */
final class ZipPackageSession {

	private static final String MIMETYPE = "mimetype";

	private final ResourceStore store = new ResourceStore();

	/**
	 * Reads every entry of the template; the stream is closed afterwards.
	 */
	ZipPackageSession(InputStream template) throws IOException {
		ZipInputStream zip = new ZipInputStream(template);
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					// readAllBytes stops at the end of the current entry, so each name maps to
					// exactly that entry's bytes; directory entries are dropped.
					store.put(entry.getName(), zip.readAllBytes());
				}
			}
		} finally {
			zip.close();
		}
	}

	ResourceStore getPackage() {
		return store;
	}

	/**
	 * Writes the entries in template order, new ones after. An ODF "mimetype" entry goes first and
	 * uncompressed, as ODF requires. The stream is flushed but left open for its owner to close.
	 */
	void writeTo(OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		if (store.contains(MIMETYPE)) {
			byte[] data = store.get(MIMETYPE);
			ZipEntry entry = new ZipEntry(MIMETYPE);
			CRC32 crc = new CRC32();
			crc.update(data);
			// A STORED entry needs its size and CRC set before putNextEntry, which is why the CRC
			// is computed over the data first.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(data);
			zip.closeEntry();
		}
		for (String name : store.keys()) {
			// Skipped here because it was already written first; a second entry with the same name
			// would make ZipOutputStream throw.
			if (!name.equals(MIMETYPE)) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(store.get(name));
				zip.closeEntry();
			}
		}
		// finish writes the zip's central directory without closing out.
		zip.finish();
		out.flush();
	}
}
