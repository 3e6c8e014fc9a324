/*
 * Fixed flowchart terminator geometry: a rounded bar with straight top and bottom edges and
 * elliptical ends reaching about 3470 units in from each side.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class TerminatorShape extends PresetShape2
{

	
	public final String getVmlPath( ) 
	{
		return "m3475,qx,10800,3475,21600l18125,21600qx21600,10800,18125,xe";
    }

	public final String getPath() 
	{
		 return "M 3470 21600 X 0 10800 3470 0 L 18130 0 X 21600 10800 18130 21600 Z N";
	}

	public final String getTypeName( ) 
	{
		return "flowchart-terminator";

	}
		
	
	public final String getTextRect( )
	{
		return "1018,3163,20582,18437";
	}
}
