/*
 * Supplies a bracket pair shape for export as an ODF enhanced-geometry path over a 21600-unit
 * square and a matching VML path, together with handles, formulas and a text rectangle; each
 * getter builds new arrays and handle objects on every call.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class BracketPairShape
  implements PresetShape
{
  public final String getTypeName()
  {
    return "bracket-pair";
  }

  public final VmlShapeStyle[] getInputHandles()
  {
    // This input handle gets an empty guide, while the output handle built below gets "true".
    VmlShapeStyle handle = new VmlShapeStyle("#0,topLeft", "10800", null);
    handle.guide = "";
    return new VmlShapeStyle[] { handle };
  }

  public final VmlShapeStyle[] getOutputHandles()
  {
    VmlShapeStyle handle = new VmlShapeStyle("$0 top", "10800", null);
    handle.guide = "true";
    return new VmlShapeStyle[] { handle };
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
    // Paths refer to these entries by index as ?fN, so reordering them changes the drawing; with
    // left at 0 and $0 = 3000, ?f0 is 3000 and the path starts 3000 units in on the top edge.
    return new String[] { "left+$0", "top+$0", "bottom-$0", "right-$0", "-(sin(45*(pi/180))*($0 -10800)-cos(45*(pi/180))*(0-10800))+10800", "?f4 -10800", "-$0", "?f6 -?f5", "left-?f7", "top-?f7", "right+?f7", "bottom+?f7", "left-?f5", "top-?f5", "right+?f5", "bottom+?f5" };
  }

  public final String getPath()
  {
    // Two open subpaths, each ended by N: one goes from ?f0 on the top edge through an X arc, down
    // the left side and through a Y arc, and the other mirrors it from ?f3 along the right side.
    return "M ?f0 0 X 0 ?f1 L 0 ?f2 Y ?f0 21600 N M ?f3 21600 X 21600 ?f2 L 21600 ?f1 Y ?f3 0 N";}  public final String getVmlPath(){  return  "m@0,nfqx0@0l0@2qy@0,21600em@1,nfqx21600@0l21600@2qy@1,21600em@0,nsqx0@0l0@2qy@0,21600l@1,21600qx21600@2l21600@0qy@1,xe";}  public final String getViewBox(){  return  "0 0 21600 21600";}}
