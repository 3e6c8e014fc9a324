/*
 * Holds a version number and an ordered list of string entries and turns them into bytes that a
 * signature can be checked against. Entries are appended in order through addEntry. serialize
 * writes the version, then each entry twice (once as is and once with an "S" prefix), then a fixed
 * trailer string, so the output depends on both the version and the order of entries.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class BlackList {
    public int version = 1;
    List<String> entries = new ArrayList<String>();

    private BlackList(int version) {
        this.version = version;
    }

    BlackList() {
    }

    /**
     * Serializes the black list: converts it to a byte array to be verified by
     * the signature
     */
    final byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);

        oos.writeInt(this.version);
        for (String val : this.entries) {
            oos.writeUTF(val);
            oos.writeUTF(String.valueOf(new StringBuilder("S").append(val)));
        }
        oos.writeUTF("acmesoft license black list signature");
        oos.flush();
        baos.close();

        return baos.toByteArray();
    }

    final int getVersion() {
        return version;
    }

    final void setVersion(int version) {
        this.version = version;
    }

    /**
     * Returns a copy, so callers cannot change the stored entries through the returned list.
     */
    public final List<String> getEntries() {
        return new ArrayList<String>(entries);
    }

    final void addEntry(String entry) {
        entries.add(entry);
    }

}
