/*
 * A diamond with fixed coordinates: the ODF path joins the midpoints of the four sides of the
 * 21600 square, and text sits in the middle half of each axis.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class DiamondShape extends PresetShape2
{
  public final String getTypeName()
  {
    return "diamond";
  }

  public final String getTextRect()
  {
    return "5400,5400,16200,16200";
  }

  public final String getPath()
  {
    return "M 10800 0 L 21600 10800 10800 21600 0 10800 10800 0 Z N"; } 
  public final String getVmlPath() { return "m10800,l,10800,10800,21600,21600,10800xe"; }
}
