/*
 * A document shape with a wavy bottom edge: the ODF path draws the wave as one C command holding
 * two cubic segments, from the right side at 17360 to the left at 20120, while the VML path uses
 * many short curves; text stops above the wave, at 17322.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class FlowchartDocumentShape extends PresetShape2
{
  public final String getTypeName()
  {
    return "flowchart-document";
  }

  public final String getTextRect()
  {
    return "0,0,21600,17322";
  }

  public final String getPath()
  {
    return "M 0 0 L 21600 0 21600 17360 C 13050 17220 13340 20770 5620 21600 2860 21100 1850 20700 0 20120 Z N"; } 
  public final String getVmlPath() { return "m,20172v945,400,1887,628,2795,913c3587,21312,4342,21370,5060,21597v2037,,2567,-227,3095,-285c8722,21197,9325,20970,9855,20800v490,-228,945,-400,1472,-740c11817,19887,12347,19660,12875,19375v567,-228,1095,-513,1700,-740c15177,18462,15782,18122,16537,17950v718,-113,1398,-398,2228,-513c19635,17437,20577,17322,21597,17322l21597,,,xe";
  }
}
