/*
 * A horizontal drum: the first ODF subpath is the outline with elliptic ends, and the second, left
 * open with N, draws the inner curve of the right end; text stays between the end caps.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class FlowchartDirectAccessStorageShape extends PresetShape2
{
  public final String getTypeName()
  {
    return "flowchart-direct-access-storage";
  }

  public final String getTextRect()
  {
    return "3581,0,14438,21600";
  }

  public final String getPath()
  {
    return "M 18200 0 X 21600 10800 18200 21600 L 3400 21600 X 0 10800 3400 0 Z N M 18200 0 X 14800 10800 18200 21600 N"; } 
  public final String getVmlPath() { return "m21600,10800qy18019,21600l3581,21600qx,10800,3581,l18019,qx21600,10800xem18019,21600nfqx14438,10800,18019,e";
  }
}
