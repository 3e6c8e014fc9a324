/*
 * Stand-in for the outside licence provider that the licence loader asks for licence resources.
 * The provider itself is not part of this program; this stand-in provides no licence at all, so
 * the licence checks never pass and documents carry the evaluation watermark.
 */
package com.priredex.birt.license;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

public class License {

    public Enumeration<URL> getLicenseResources() {
        return Collections.emptyEnumeration();
    }

    public InputStream getLicenseStream(URL url) {
        throw new IllegalStateException("No licence is provided.");
    }
}
