/*
 * A circular connector whose ODF path is a single U ellipse command centred at 10800,10800 and
 * sweeping 0 to 360 degrees; text sits in a smaller inner box.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class FlowchartConnectorShape extends PresetShape2
{
  public final String getTypeName()
  {
    return "flowchart-connector";
  }

  public final String getTextRect()
  {
    return "3163,3163,18437,18437";
  }

  public final String getPath()
  {
    return "U 10800 10800 10800 10800 0 360 Z N"; } 
  public final String getVmlPath() { return "m10800,qx,10800,10800,21600,21600,10800,10800,xe";
  }
}
