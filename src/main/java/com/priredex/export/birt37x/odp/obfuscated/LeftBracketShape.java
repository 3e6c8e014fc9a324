/*
 * A left bracket whose handle $0 sets how far down the curved ends reach; the ODF path is left
 * open, ending in N with no Z.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class LeftBracketShape
  implements PresetShape
{
  public final String getTypeName()
  {
    return "left-bracket";
  }

  public final VmlShapeStyle[] getInputHandles()
  {
    return new VmlShapeStyle[] { new VmlShapeStyle("topLeft,#0", null, "10800") };
  }

  public final VmlShapeStyle[] getOutputHandles()
  {
    return new VmlShapeStyle[] { new VmlShapeStyle("left $0", null, "10800") };
  }

  public final String getTextRect()
  {
    return "6326,@2,21600,@3";
  }

  public final String[] getGuideFormulas()
  {
    return new String[] { "val #0", "sum 21600 0 #0", "prod #0 9598 32768", "sum 21600 0 @2" };
  }

  public final String[] getGuideValues()
  {
    // With $0 = 2000 and a 21600 box, ?f0 is 1000, ?f1 is 2000 and ?f2 is 19600; each end curve
    // runs from a right-hand corner to the straight part, which lies between ?f1 and ?f2.
    return new String[] { "$0 /2", "top+$0", "bottom-$0", "top+?f0", "bottom-?f0" };
  }

  public final String getPath()
  {
    return "M 21600 0 C 10800 0 0 ?f3 0 ?f1 L 0 ?f2 C 0 ?f4 10800 21600 21600 21600 N"; } 
  public final String getVmlPath() { return "m21600,qx0@0l0@1qy21600,21600e"; } 
  public final String getViewBox() { return "0 0 21600 21600";
  }
}
