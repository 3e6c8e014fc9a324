/*
 * Fixed flowchart preparation geometry: a hexagon with points at the left and right middles and
 * flat top and bottom edges, with text held between the slanted ends.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class PreparationShape extends PresetShape2
{
	
	public final String getVmlPath( ) 
	{
		return "m4353,l17214,r4386,10800l17214,21600r-12861,l,10800xe";

	 }

	public final String getPath() 
	{
		 return "M 4350 0 L 17250 0 21600 10800 17250 21600 4350 21600 0 10800 4350 0 Z N";
	}

	public final String getTypeName( ) 
	{
		return "flowchart-preparation";	
	}
			
	public final String getTextRect( )
	{
		return "4353,0,17214,21600";
	}
}
