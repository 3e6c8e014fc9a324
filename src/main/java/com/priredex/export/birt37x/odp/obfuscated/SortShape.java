/*
 * Fixed flowchart sort geometry: a diamond touching the middle of each side, split by an unfilled
 * horizontal line at mid-height, with text in the central 5400 to 16200 square.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class SortShape extends PresetShape2
{
	
	public final String getVmlPath( ) 
	{
		return "m10800,l,10800,10800,21600,21600,10800xem,10800nfl21600,10800e";
	}	

    public final String getPath() 
	{
		 return "M 0 10800 L 10800 0 21600 10800 10800 21600 Z N M 0 10800 L 21600 10800 N";
	}

	public final String getTypeName( ) 
	{
		return "flowchart-sort";
	}

	public final String getTextRect( )
	{
		return "5400,5400,16200,16200";
	}
}
