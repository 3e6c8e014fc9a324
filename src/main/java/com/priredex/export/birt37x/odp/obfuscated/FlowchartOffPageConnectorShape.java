/*
 * A pentagon that points down to the bottom centre: the sides end at y 17150 on the ODF path, and
 * the text box ends at 17255, above the point.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class FlowchartOffPageConnectorShape extends PresetShape2
{
  public final String getTypeName()
  {
    return "flowchart-off-page-connector";
  }

  public final String getTextRect()
  {
    return "0,0,21600,17255";
  }

  public final String getPath()
  {
    return "M 0 0 L 21600 0 21600 17150 10800 21600 0 17150 0 0 Z N"; } 
  public final String getVmlPath() { return "m,l21600,r,17255l10800,21600,,17255xe";
  }
}
