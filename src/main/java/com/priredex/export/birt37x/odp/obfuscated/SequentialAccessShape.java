/*
 * Fixed flowchart sequential-access geometry: a circle whose lower-right part runs into a straight
 * tail along the bottom edge; VML draws it with one arc (ar) plus lines, ODF with cubic curves.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class SequentialAccessShape extends PresetShape2
{
	
	public final String getVmlPath( ) 
	{
		return "ar,,21600,21600,18685,18165,10677,21597l20990,21597r,-3432xe";
	}

	public final String getPath() 
	{
		 return "M 20980 18150 L 20980 21600 10670 21600 C 4770 21540 0 16720 0 10800 0 4840 4840 0 10800 0 16740 0 21600 4840 21600 10800 21600 13520 20550 16160 18670 18170 Z N";
	}

	public final String getTypeName( ) 
	{
		return "flowchart-sequential-access";
	}
			
	
	
	public final String getTextRect( )
	{
		return "3163,3163,18437,18437";
	}
}
