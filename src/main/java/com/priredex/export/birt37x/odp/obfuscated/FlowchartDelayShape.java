/*
 * A delay shape that is square on the left and rounded on the right: one X command with two points
 * draws the right half-ellipse from the top midpoint.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class FlowchartDelayShape extends PresetShape2
{
  public final String getTypeName()
  {
    return "flowchart-delay";
  }

  public final String getTextRect()
  {
    return "0,3163,18437,18437";
  }

  public final String getPath()
  {
    return "M 10800 0 X 21600 10800 10800 21600 L 0 21600 0 0 Z N"; } 
  public final String getVmlPath() { return "m10800,qx21600,10800,10800,21600l,21600,,xe";
  }
}
