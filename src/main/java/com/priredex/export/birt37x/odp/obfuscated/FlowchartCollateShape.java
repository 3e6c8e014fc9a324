/*
 * A collate shape, two triangles meeting at the centre, drawn as a single closed ODF path whose
 * edges cross diagonally from corner to corner.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class FlowchartCollateShape extends PresetShape2
{
  public final String getTypeName()
  {
    return "flowchart-collate";
  }

  public final String getTextRect()
  {
    return "5400,5400,16200,16200";
  }

  public final String getPath()
  {
    return "M 0 0 L 21600 21600 0 21600 21600 0 0 0 Z N"; } 
  public final String getVmlPath() { return "m21600,21600l,21600,21600,,,xe";
  }
}
