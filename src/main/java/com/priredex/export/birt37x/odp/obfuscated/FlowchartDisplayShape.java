/*
 * A display shape with a pointed left end and a rounded right end; the ODF path uses one X
 * quadrant pair for the curve, while the VML path builds it from relative cubic segments.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class FlowchartDisplayShape extends PresetShape2
{
  public final String getTypeName()
  {
    return "flowchart-display";
  }

  public final String getTextRect()
  {
    return "3567,0,17955,21600";
  }

  public final String getPath()
  {
    return "M 3600 0 L 17800 0 X 21600 10800 17800 21600 L 3600 21600 0 10800 Z N"; } 
  public final String getVmlPath() { return "m17955,v862,282,1877,1410,2477,3045c21035,5357,21372,7895,21597,10827v-225,2763,-562,5300,-1165,7613c19832,20132,18817,21260,17955,21597r-14388,l,10827,3567,xe";
  }
}
