/*
 * Fixed flowchart merge geometry: a downward triangle from both top corners to the bottom middle,
 * with text in the upper centre band from 5400 to 16200.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class MergeShape extends PresetShape2
{
	
	public final String getVmlPath( ) 
	{
		return "m,l21600,,10800,21600xe";
	 }
	
	public final String getPath() 
	{
		 return "M 0 0 L 21600 0 10800 21600 0 0 Z N";
	}

	public final String getTypeName( ) 
	{
		return "flowchart-merge";	
	}
			
	
	public final String getTextRect( )
	{
		return "5400,0,16200,10800";
	}
}
