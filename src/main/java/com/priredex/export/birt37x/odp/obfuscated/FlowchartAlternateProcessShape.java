/*
 * A rounded rectangle for flowchart export with no handles: the guide values hold fixed corner
 * offsets in place of an adjustable $0, and both an ODF path and a VML path are supplied.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class FlowchartAlternateProcessShape
  implements PresetShape
{
  public final String getTypeName()
  {
    return "flowchart-alternate-process";
  }

  public final VmlShapeStyle[] getInputHandles()
  {
    return new VmlShapeStyle[0];
  }

  public final VmlShapeStyle[] getOutputHandles()
  {
    return new VmlShapeStyle[0];
  }

  public final String getTextRect()
  {
    return "@3,@3,@4,@5";
  }

  public final String[] getGuideFormulas()
  {
    return new String[] { "val #0", "sum width 0 #0", "sum height 0 #0", "prod @0 2929 10000", "sum width 0 @3", "sum height 0 @3", "val width", "val height", "prod width 1 2", "prod height 1 2" };
  }

  public final String[] getGuideValues()
  {
    // With left and top at 0, ?f0 and ?f2 are both 2540, so each Y and X quadrant in the path
    // rounds its corner with that radius.
    return new String[] { "left+2540", "right-2540", "top+2540", "bottom-2540", "left+800", "right-800", "top+800", "bottom-800" };
  }

  public final String getPath()
  {
    return "M 0 ?f2 Y ?f0 0 L ?f1 0 X 21600 ?f2 L 21600 ?f3 Y ?f1 21600 L ?f0 21600 X 0 ?f3 Z N"; } 
  public final String getVmlPath() { return "m@0,qx0@0l0@2qy@0,21600l@1,21600qx21600@2l21600@0qy@1,xe"; } 
  public final String getViewBox() { return "0 0 21600 21600";
  }
}
