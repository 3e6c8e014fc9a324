/*
 * An upward-pointing triangle with fixed coordinates and its apex at the top centre; text sits in
 * the lower half, between x 5400 and 16200.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class FlowchartExtractShape extends PresetShape2
{
  public final String getTypeName()
  {
    return "flowchart-extract";
  }

  public final String getTextRect()
  {
    return "5400,10800,16200,21600";
  }

  public final String getPath()
  {
    return "M 10800 0 L 21600 21600 0 21600 10800 0 Z N"; } 
  public final String getVmlPath() { return "m10800,l21600,21600,,21600xe";
  }
}
