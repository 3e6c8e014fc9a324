package com.priredex.export.birt23x;

/**
 * Base class for exceptions encountered during export process.
 */
class ExportException4 extends Exception
{
	/**
	 * Fixed serial version for the serialized form of this exception.
	 */
	private static final long serialVersionUID = 1L ;

	/**
	 * Creates a new default ExportException.
	 */
	public ExportException4()
	{
		super();
	}

	/**
	 * Creates a new ExportException with the indicated message.
	 *  
	 * @param message additional text
	 */
	public ExportException4( String message )
	{
		super( message );
	}

	/**
	 * Creates a new ExportException with the specified message and cause.
	 *  
	 * @param message additional text
	 * @param cause root cause
	 */
	public ExportException4( String message, Throwable cause )
	{
		super(message, cause);
	}

	/**
	 * Creates an ExportException that has root cause.
	 * @param cause the Throwable responsible
	 */
	public ExportException4( Throwable cause )
	{
		super( cause );
	}
}
