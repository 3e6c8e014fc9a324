/*
 * Fixed flowchart stored-data geometry: a convex left side and a concave right side joined by
 * straight top and bottom edges. ODF draws each side with two X elliptical quadrants and VML with
 * cubic curves, and the text sits between the curved sides.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class StoredDataShape extends PresetShape2
{
	
	public final String getVmlPath( ) 
	{
		return "m3600,21597c2662,21202,1837,20075,1087,18440,487,16240,75,13590,,10770,75,8007,487,5412,1087,3045,1837,1465,2662,337,3600,l21597,v-937,337,-1687,1465,-2512,3045c18485,5412,18072,8007,17997,10770v75,2820,488,5470,1088,7670c19910,20075,20660,21202,21597,21597xe";
	
	 }

	public final String getPath() 
	{
		 return "M 3600 21600 X 0 10800 3600 0 L 21600 0 X 18000 10800 21600 21600 Z N";
	}

	public final String getTypeName( ) 
	{
		return "flowchart-stored-data";
	}
			
	public final String getTextRect( )
	{
		return "3600,0,17997,21600";
	}
}
