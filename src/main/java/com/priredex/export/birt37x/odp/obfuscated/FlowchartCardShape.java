/*
 * A card shape with its top-left corner cut off, drawn with fixed coordinates; the text box begins
 * below the cut, at y 4321.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class FlowchartCardShape extends PresetShape2
{
  public final String getTypeName()
  {
    return "flowchart-card";
  }

  public final String getTextRect()
  {
    return "0,4321,21600,21600";
  }

  public final String getPath()
  {
    return "M 4300 0 L 21600 0 21600 21600 0 21600 0 4300 4300 0 Z N"; } 
  public final String getVmlPath() { return "m4321,l21600,r,21600l,21600,,4338xe";
  }
}
