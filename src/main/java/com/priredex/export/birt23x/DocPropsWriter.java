/*
 * Adds the app.xml, core.xml and custom.xml document-property parts under docProps/ in the
 * package, loading each one from a bundled resource of the same name.
 */
package com.priredex.export.birt23x;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

abstract class DocPropsWriter extends PackageWriter {

    private static final String DOC_PROPS_DIR = "docProps/";

    DocPropsWriter(ZipPackageSession session) {
        super(session);
    }

    @Override
    void writeParts() throws IOException {
        writeDocPropsEntry("app.xml");
        writeDocPropsEntry("core.xml");
        writeDocPropsEntry("custom.xml");
    }

    private void writeDocPropsEntry(String name) throws IOException {
        // An entry already in the package is kept as it is, so an earlier writer can supply its
        // own version of any of the three parts.
        if (!hasEntry(DOC_PROPS_DIR + name)) {
            byte[] rawBytes = StreamUtil.readAllBytes(ResourceLoader.getInstance().openResource(name));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(rawBytes);
            addEntry(baos, DOC_PROPS_DIR + name);
        }
    }

}
