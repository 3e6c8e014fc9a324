/*
 * Fixed flowchart internal-storage geometry: a 21600-unit square with one vertical and one
 * horizontal unfilled line near 4230, and text placed below and to the right of them.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class InternalStorageShape extends PresetShape2
{
	
	public final String getVmlPath( ) 
	{
		return "m,l,21600r21600,l21600,xem4236,nfl4236,21600em,4236nfl21600,4236e";
	 }

	public final String getPath() 
	{
		 return "M 0 0 L 21600 0 21600 21600 0 21600 Z N M 4230 0 L 4230 21600 N M 0 4230 L 21600 4230 N";
	}

	public final String getTypeName( ) 
	{
		return "flowchart-internal-storage";
	}
			
	
	public final String getTextRect( )
	{
		return "4236,4236,21600,21600";
	}
}
