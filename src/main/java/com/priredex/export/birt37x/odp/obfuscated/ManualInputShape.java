/*
 * Fixed flowchart manual-input geometry: a 21600 square whose top edge slopes from about 4300 at
 * the left to 0 at the right, with text kept below the low corner.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class ManualInputShape extends PresetShape2
{
	
	public final String getVmlPath( ) 
	{
		return "m,4292l21600,r,21600l,21600xe";

	 }

	public final String getPath() 
	{
		 return "M 0 4300 L 21600 0 21600 21600 0 21600 0 4300 Z N";
	}

	public final String getTypeName( ) 
	{
		return "flowchart-manual-input";	
	}
			
	public final String getTextRect( )
	{
		return "0,4291,21600,21600";
	}
}
