/*
 * A single handle sets the cube's depth $0, and the guide values derive from it the offsets that
 * the ODF path's three closed subpaths use; a VML path with its own formulas describes the same
 * figure.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Cube with a single depth handle measured from the top-left. PathFormula ?f11 and ?f12 are the right
 * and bottom edges.
 */
public final class CubeShape
  implements PresetShape
{
  public final String getTypeName()
  {
    return "cube";
  }

  public final VmlShapeStyle[] getInputHandles()
  {
    VmlShapeStyle handle = new VmlShapeStyle("topLeft,#0", null, "21600");
    handle.guide = "";
    return new VmlShapeStyle[] { handle };
  }

  public final VmlShapeStyle[] getOutputHandles()
  {
    VmlShapeStyle handle = new VmlShapeStyle("left $0", null, "21600");
    handle.guide = "true";
    return new VmlShapeStyle[] { handle };
  }

  public final String getTextRect()
  {
    return "0,@0,@1,21600";
  }

  public final String[] getGuideFormulas()
  {
    return new String[] { "val #0", "sum width 0 #0", "sum height 0 #0", "mid height #0", "prod @1 1 2", "prod @2 1 2", "mid width #0" };
  }

  public final String[] getGuideValues()
  {
    // With $0 = 5400 and top and left at 0, ?f1 and ?f2 are 5400 and ?f4 is 16200, so the top face
    // has corners (0,5400), (5400,0), (21600,0) and (16200,5400).
    return new String[] { "$0", "top+?f0", "left+?f0", "bottom-?f0", "right-?f0", "right-?f2", "?f5 /2", "?f2 +?f6", "bottom-?f1", "?f8 /2", "?f1 +?f9", "right", "bottom" };
  }

  public final String getPath()
  {
    // The outline comes first, then the top face, then the right face, which runs from ?f4 to the
    // right edge.
    return "M 0 ?f12 L 0 ?f1 ?f2 0 ?f11 0 ?f11 ?f3 ?f4 ?f12 Z N M 0 ?f1 L ?f2 0 ?f11 0 ?f4 ?f1 Z N M ?f4 ?f12 L ?f4 ?f1 ?f11 0 ?f11 ?f3 Z N"; } 
  public final String getVmlPath() { return "m@0,l0@0,,21600@1,21600,21600@2,21600,xem0@0nfl@1@0,21600,em@1@0nfl@1,21600e"; } 
  public final String getViewBox() { return "0 0 21600 21600";
  }
}
