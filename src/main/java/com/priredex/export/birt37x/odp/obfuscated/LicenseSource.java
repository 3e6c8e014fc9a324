/*
 * Forwards resource listing and stream opening to a License object from another package, created
 * once per LicenseSource; DocumentFinalizer reaches License through this class.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.birt.license.License;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

final class LicenseSource {

    License license = new License();

    public LicenseSource() {
    }

    public final Enumeration<URL> getLicenseResources() {
        return license.getLicenseResources();
    }

    public final InputStream getLicenseStream(URL url) {
        return license.getLicenseStream(url);
    }
}
