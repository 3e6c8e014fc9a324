/*
 * Fixed flowchart punched-tape geometry: a band whose top and bottom edges are waves. VML builds
 * them from relative (v) and absolute (c) cubic curves, while ODF uses absolute C curves with
 * straight vertical sides. The text rectangle runs from the top wave's lowest point, 4337, to the
 * bottom wave's highest, 17260.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class PunchedTapeShape extends PresetShape2
{

	public final String getVmlPath( ) 
	{
		return "m21597,19450v-225,-558,-750,-1073,-1650,-1545c18897,17605,17585,17347,16197,17260v-1500,87,-2700,345,-3787,645c11472,18377,10910,18892,10800,19450v-188,515,-750,1075,-1613,1460c8100,21210,6825,21425,5400,21597,3937,21425,2700,21210,1612,20910,675,20525,150,19965,,19450l,2147v150,558,675,1073,1612,1460c2700,3950,3937,4165,5400,4337,6825,4165,8100,3950,9187,3607v863,-387,1425,-902,1613,-1460c10910,1632,11472,1072,12410,600,13497,300,14697,85,16197,v1388,85,2700,300,3750,600c20847,1072,21372,1632,21597,2147xe";
     }

	public final String getPath() 
	{
		 return "M 0 2230 C 820 3990 3410 3980 5370 4360 7430 4030 10110 3890 10690 2270 11440 300 14200 160 16150 0 18670 170 20690 390 21600 2230 L 21600 19420 C 20640 17510 18320 17490 16140 17240 14710 17370 11310 17510 10770 19430 10150 21150 7380 21290 5290 21600 3220 21250 610 21130 0 19420 Z N";
	}

	public final String getTypeName( ) 
	{
		return "flowchart-punched-tape";
	}
			
	public final String getTextRect( )
	{
		return "0,4337,21600,17260";
	}
}
