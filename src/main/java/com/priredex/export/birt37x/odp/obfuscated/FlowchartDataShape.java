/*
 * A parallelogram data shape with fixed coordinates: its top edge starts 4230 units in on the ODF
 * path, and text stays between the slanted sides.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class FlowchartDataShape extends PresetShape2
{
  public final String getTypeName()
  {
    return "flowchart-data";
  }

  public final String getTextRect()
  {
    return "4321,0,17204,21600";
  }

  public final String getPath()
  {
    return "M 4230 0 L 21600 0 17370 21600 0 21600 4230 0 Z N"; } 
  public final String getVmlPath() { return "m4321,l21600,,17204,21600,,21600xe";
  }
}
