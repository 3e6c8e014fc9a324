/*
 * Supplies a can shape with one adjustable handle, $0, as an ODF path and a VML path; the view box
 * is 88 units wide and 21600 high, and the x coordinates in getPath fit that width.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class CanShape
  implements PresetShape
{
  public final String getTypeName()
  {
    return "can";
  }

  public final VmlShapeStyle[] getInputHandles()
  {
    return new VmlShapeStyle[] { new VmlShapeStyle("center,#0", "10800", null) };
  }

  public final VmlShapeStyle[] getOutputHandles()
  {
    return new VmlShapeStyle[] { new VmlShapeStyle("?f7 $0", null, "10800") };
  }

  public final String getTextRect()
  {
    return "0,@0,21600,@2";
  }

  public final String[] getGuideFormulas()
  {
    return new String[] { "val #0", "prod #0 1 2", "sum height 0 @1" };
  }

  public final String[] getGuideValues()
  {
    // Every entry derives from $0: with $0 = 4000, ?f0 is 2000, ?f1 is about 1091, ?f3 is 19600,
    // ?f5 is about 3091 and ?f6 is 4000.
    return new String[] { "$0 *2/4", "?f0 *6/11", "?f0 -?f1", "21600-?f0", "?f3 +?f1", "?f0 +?f1", "$0 *2/2", "44" };
  }

  public final String getPath()
  {
    // The first subpath outlines the body from the top centre at x 44, and the second draws the
    // closed top ellipse, which reaches down to ?f6.
    return "M 44 0 C 20 0 0 ?f2 0 ?f0 L 0 ?f3 C 0 ?f4 20 21600 44 21600 68 21600 88 ?f4 88 ?f3 L 88 ?f0 C 88 ?f2 68 0 44 0 Z N M 44 0 C 20 0 0 ?f2 0 ?f0 0 ?f5 20 ?f6 44 ?f6 68 ?f6 88 ?f5 88 ?f0 88 ?f2 68 0 44 0 Z N"; } 
  public final String getVmlPath() { return "m10800,qx0@1l0@2qy10800,21600,21600@2l21600@1qy10800,xem0@1qy10800@0,21600@1nfe"; } 
  public final String getViewBox() { return "0 0 88 21600";
  }
}
