/*
 * Checked exception for export failures that carries a wrapped cause, a message, or neither.
 */
package com.priredex.export.birt23x;

class ExportException extends Exception {
    private static final long serialVersionUID = 163011052010L;

    ExportException(Exception e) {
        super(e);
    }

    ExportException(String msg) {
        super(msg);
    }

    ExportException() {
        super();
    }
}
