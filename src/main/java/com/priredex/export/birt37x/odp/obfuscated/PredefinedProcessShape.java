/*
 * Fixed flowchart predefined-process geometry: a 21600 square with an unfilled vertical line near
 * each side, and text only in the band between them, from 2610 to 18990.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class PredefinedProcessShape extends PresetShape2
{
	
	public final String getVmlPath( ) 
	{
		return "m,l,21600r21600,l21600,xem2610,nfl2610,21600em18990,nfl18990,21600e";
     }
	
	public final String getPath() 
	{
		 return "M 0 0 L 21600 0 21600 21600 0 21600 Z N M 2540 0 L 2540 21600 N M 19060 0 L 19060 21600 N";
	}

	public final String getTypeName( ) 
	{
		return "flowchart-predefined-process";
	}

	public final String getTextRect( ) 
	{
		return "2610,0,18990,21600";
	}			
}
