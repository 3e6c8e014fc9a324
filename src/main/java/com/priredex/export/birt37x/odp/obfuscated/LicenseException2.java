/*
 * Base checked exception for license failures; DocumentFinalizer catches it per license so one
 * failing license does not stop the others.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public class LicenseException2 extends Exception {

    private static final long serialVersionUID = 163011052010L;

    @SuppressWarnings("unused")
    public LicenseException2(String message) {
        super(message);
    }

    public LicenseException2(Exception e) {
        super(e);
    }

}
