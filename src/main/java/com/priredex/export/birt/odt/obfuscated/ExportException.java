/*
 * Checked exception for export failures, built from a message or from a causing exception.
 */
package com.priredex.export.birt.odt.obfuscated;

public final class ExportException extends Exception 
{
	private static final long serialVersionUID = 201003021002L;
	
	public ExportException(String message) 
	{
		super(message);
	}
	
	public ExportException(Exception x) 
	{
		super(x);
	}
	
	private ExportException(Error e) 
	{
		super(e.getCause());
	}
	
}
