/*
 * Declares how a licence stream is handed to a document: a rejected licence raises
 * LicenseException2, and a failed read raises IOException.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;
import java.io.InputStream;

/**
 * A document that takes licences: each one is checked when it is loaded and kept for the checks
 * made when the document is written.
 */
public interface LicenseHolder {

    void loadLicense(InputStream license) throws LicenseException2, IOException;
}
