/*
 * A flowchart decision diamond with fixed coordinates; its ODF path starts at the left midpoint,
 * while the diamond shape's path starts at the top, and both use the same VML path.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class FlowchartDecisionShape extends PresetShape2
{
  public final String getTypeName()
  {
    return "flowchart-decision";
  }

  public final String getTextRect()
  {
    return "5400,5400,16200,16200";
  }

  public final String getPath()
  {
    return "M 0 10800 L 10800 0 21600 10800 10800 21600 0 10800 Z N"; } 
  public final String getVmlPath() { return "m10800,l,10800,10800,21600,21600,10800xe";
  }
}
