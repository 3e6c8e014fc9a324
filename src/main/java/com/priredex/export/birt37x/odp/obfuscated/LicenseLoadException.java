/*
 * Subtype of LicenseException2 whose two constructors are both private, so it can be created only
 * from inside this class.
 */
package com.priredex.export.birt37x.odp.obfuscated;

@SuppressWarnings("unused")
final class LicenseLoadException extends LicenseException2 {

    private static final long serialVersionUID = 162911052010L;

    private LicenseLoadException(String message) {
        super(message);
    }

    private LicenseLoadException(Exception e) {
        super(e);
    }
}
