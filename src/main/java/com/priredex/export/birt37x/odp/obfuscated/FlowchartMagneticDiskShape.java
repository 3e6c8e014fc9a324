/*
 * A vertical cylinder: the first ODF subpath outlines the body with Y quadrant pairs at top and
 * bottom, and the open second subpath draws the lower rim of the top ellipse, which dips to y
 * 6800.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class FlowchartMagneticDiskShape extends PresetShape2
{
  public final String getTypeName()
  {
    return "flowchart-magnetic-disk";
  }

  public final String getTextRect()
  {
    return "0,6782,21600,18209";
  }

  public final String getPath()
  {
    return "M 0 3400 Y 10800 0 21600 3400 L 21600 18200 Y 10800 21600 0 18200 Z N M 0 3400 Y 10800 6800 21600 3400 N"; } 
  public final String getVmlPath() { return "m10800,qx,3391l,18209qy10800,21600,21600,18209l21600,3391qy10800,xem,3391nfqy10800,6782,21600,3391e";
  }
}
