/*
 * Checked exception that carries only a message and no cause.
 */
package com.priredex.export.birt23x;

class ExportMessageException extends Exception {

    private static final long serialVersionUID = -6578159961299646926L;

    ExportMessageException(String message) {
        super(message);
    }

}
