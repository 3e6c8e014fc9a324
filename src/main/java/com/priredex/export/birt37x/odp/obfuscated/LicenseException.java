/*
 * Checked license exception that can carry a payload object; as a subclass of LicenseException2 it
 * is caught by the catch blocks for that base type.
 */
package com.priredex.export.birt37x.odp.obfuscated;

@SuppressWarnings("ALL")
public final class LicenseException extends LicenseException2 {

    private static final long serialVersionUID2 = 163711052010L;
    /**
     * Starts as a fresh Object, not null, and is replaced only by the two-argument constructor.
     */
    public Object payload = new Object();

    public LicenseException(Exception e) {
        super(e);
    }

    @SuppressWarnings("SameParameterValue")
    LicenseException(String message, Object payload) {
        super(message);
        this.payload = payload;
    }

    public LicenseException(String message) {
        super(message);
    }
}
