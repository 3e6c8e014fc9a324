/*
 * The mirror image of the left bracket, with the same formulas and guide values but flipped x
 * coordinates, so the curves bulge right and the handle sits on the right edge.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class RightBracketShape
  implements PresetShape
{
  public final String getTypeName()
  {
    return "right-bracket";
  }

  public final VmlShapeStyle[] getInputHandles()
  {
    return new VmlShapeStyle[] { new VmlShapeStyle("bottomRight,#0", null, "10800") };
  }

  public final VmlShapeStyle[] getOutputHandles()
  {
    return new VmlShapeStyle[] { new VmlShapeStyle("right $0", null, "10800") };
  }

  public final String getTextRect()
  {
    return "0,@2,15274,@3";
  }

  public final String[] getGuideFormulas()
  {
    return new String[] { "val #0", "sum 21600 0 #0", "prod #0 9598 32768", "sum 21600 0 @2" };
  }

  public final String[] getGuideValues()
  {
    // With $0 = 2000, ?f3 is 1000 and ?f4 is 20600, the inner control points of the top and bottom
    // curves, while ?f1 and ?f2 bound the straight segment at x 21600.
    return new String[] { "$0 /2", "top+$0", "bottom-$0", "top+?f0", "bottom-?f0" };
  }

  public final String getPath()
  {
    return "M 0 0 C 10800 0 21600 ?f3 21600 ?f1 L 21600 ?f2 C 21600 ?f4 10800 21600 0 21600 N"; } 
  public final String getVmlPath() { return "m,qx21600@0l21600@1qy,21600e"; } 
  public final String getViewBox() { return "0 0 21600 21600";
  }
}
