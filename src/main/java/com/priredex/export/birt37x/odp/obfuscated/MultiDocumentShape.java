/*
 * Fixed flowchart multi-document geometry: three sheets stacked about 1500 units apart, the front
 * one with a curved lower edge. Each path draws the outline first, then two unfilled polylines (nf
 * in VML, F in ODF) for the visible edges of the rear sheets, and the text rectangle covers only
 * the front sheet.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class MultiDocumentShape extends PresetShape2
{
	
	public final String getVmlPath( ) 
	{
	return "m,20465v810,317,1620,452,2397,725c3077,21325,3790,21417,4405,21597v1620,,2202,-180,2657,-272c7580,21280,8002,21010,8455,20917v422,-135,810,-405,1327,-542c10205,20150,10657,19967,11080,19742v517,-182,970,-407,1425,-590c13087,19017,13605,18745,14255,18610v615,-180,1262,-318,1942,-408c16975,18202,17785,18022,18595,18022r,-1670l19192,16252r808,l20000,14467r722,-75l21597,14392,21597,,2972,r,1815l1532,1815r,1860l,3675,,20465xem1532,3675nfl18595,3675r,12677em2972,1815nfl20000,1815r,12652e";
	
    }

	public final String getPath() 
	{
	return "M 0 3600 L 1500 3600 1500 1800 3000 1800 3000 0 21600 0 21600 14409 20100 14409 20100 16209 18600 16209 18600 18009 C 11610 17893 11472 20839 4833 21528 2450 21113 1591 20781 0 20300 Z N M 1500 3600 F L 18600 3600 18600 16209 N M 3000 1800 F L 20100 1800 20100 14409 N";
	
    }

	public final String getTypeName( ) 
	{
		return "flowchart-multidocument";	
	}
			
	public final String getTextRect( ) 
		{
			return "0,3675,18595,18022";
		}

}
