/*
 * Fixed flowchart or geometry: a circle filling the 21600 square, crossed by unfilled horizontal
 * and vertical diameters; ODF U draws the ellipse from its centre, its radii and angles 0 to 360.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class OrShape extends PresetShape2
{
	
	public final String getVmlPath( ) 
	{
		return "m10800,qx,10800,10800,21600,21600,10800,10800,xem,10800nfl21600,10800em10800,nfl10800,21600e";

	 }

	public final String getPath() 
	{
		 return "U 10800 10800 10800 10800 0 360 Z N M 0 10800 L 21600 10800 N M 10800 0 L 10800 21600 N";
	}
	
	public final String getTypeName( ) 
	{
		return "flowchart-or";
	}

	public final String getTextRect( ) 
	{
		return "3163,3163,18437,18437";		
	}			
	}
