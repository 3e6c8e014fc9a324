/*
 * Unchecked exception for export failures, carrying a message, a wrapped cause, or neither.
 */
package com.priredex.export.birt23x;

/** unchecked exception raised during an export */
final class ExportRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 104_7_0_60_520_10L;

	ExportRuntimeException(String msg) {
		super(msg);
	}

	ExportRuntimeException(Exception ex) {
		super(ex);
	}

	ExportRuntimeException() {
	}
}
