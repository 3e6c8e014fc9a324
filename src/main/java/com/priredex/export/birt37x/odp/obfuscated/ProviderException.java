package com.priredex.export.birt37x.odp.obfuscated;

/**
 * A checked failure raised by a Provider. Only the no-argument and message constructors are
 * reachable from outside this class.
 */
final class ProviderException extends Exception {
	 
	private static final long serialVersionUID = 1L;
	 

	/**
	 * Creates an exception with no detail message and no cause.
	 */
	public ProviderException() {
		super();
	}

	/** 
	 * Constructs a ProviderException with the specified
	 * detail message.
	 * @param s the detail message
	 */
	public ProviderException(final String s) {
		super(s);
	}

	/** 
	 * Creates a <code>ProviderException</code> with the specified
	 * detail message and cause.
	 * 
	 * @param message the detail message (which is saved for later retrieval
	 *        by the {@link #getMessage()} method).
	 * @param cause the cause (which is saved for later retrieval by the
	 *        {@link #getCause()} method).  (A <tt>null</tt> value is
	 *        permitted, and indicates that the cause is nonexistent or
	 *        unknown.)
	 */
	private ProviderException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
	/** 
	 * Creates a <code>ProviderException</code> with the specified
	 * cause and a detail message of
	 * <code>(cause==null ? null : cause.toString())</code>
	 * (which typically contains the class and detail message of
	 * <tt>cause</tt>).
	 * 
	 * @param cause the cause (which is saved for later retrieval by the
	 * {@link #getCause()} method).  (A <tt>null</tt> value is
	 * permitted, and indicates that the cause is nonexistent or
	 * unknown.)
	 */
	private ProviderException(final Throwable cause) {
		super(cause);
	}

}
