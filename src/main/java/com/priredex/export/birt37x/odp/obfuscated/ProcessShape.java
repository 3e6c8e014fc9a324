/*
 * Fixed flowchart process geometry: a plain rectangle covering the whole 21600 square, which also
 * serves as its text rectangle.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class ProcessShape extends PresetShape2
{
	
	public final String getVmlPath( ) 
	{
		return "m,l,21600r21600,l21600,xe";

	 }

	public final String getPath() 
	{
		 return "M 0 0 L 21600 0 21600 21600 0 21600 0 0 Z N";
	}

	public final String getTypeName( ) 
	{
		return "flowchart-process";
	}
			
	public final String getTextRect( )
	{
		return "0,0,21600,21600";
	}
	}
