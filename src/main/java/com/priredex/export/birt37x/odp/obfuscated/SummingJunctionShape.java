/*
 * Fixed flowchart summing-junction geometry: a circle filling the square with two unfilled
 * diagonals crossing at the centre; the text rectangle is the inner square bounded by the diagonal
 * ends.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class SummingJunctionShape extends PresetShape2
{
	
	public final String getVmlPath( ) 
	{
		return "m10800,qx,10800,10800,21600,21600,10800,10800,xem3163,3163nfl18437,18437em3163,18437nfl18437,3163e";

	 }

	public final String getPath() 
	{
		 return "U 10800 10800 10800 10800 0 360 Z N M 3100 3100 L 18500 18500 N M 3100 18500 L 18500 3100 N";
	}

	public final String getTypeName( ) 
	{
		return "flowchart-summing-junction";
	}
			
	
	
	public final String getTextRect( )
	{
		return "3163,3163,18437,18437";
	}
}
