/*
 * Unchecked exception that PropertyMap throws when the signature entry is absent or a value type
 * cannot be written; as a RuntimeException it passes through callers without being declared.
 */
package com.priredex.export.birt37x.odp.obfuscated;

@SuppressWarnings("unused")
final class MissingSignatureException extends RuntimeException {

    private static final long serialVersionUID = 104706052010L;

    MissingSignatureException(String message) {
        super(message);
    }

    private MissingSignatureException(Exception e) {
        super(e);
    }

    MissingSignatureException() {

    }
}
