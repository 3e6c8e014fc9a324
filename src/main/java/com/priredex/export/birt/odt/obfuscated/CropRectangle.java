/*
 * Holds four double offsets, left, top, right and bottom, all starting at 0.0. The setters are
 * private, so outside this class the public fields are the only way to change them.
 */
package com.priredex.export.birt.odt.obfuscated;

public final class CropRectangle
{
  public double left;
  public double top;
  public double right;
  public double bottom;
  
  public final double getLeft() {
    return this.left;
  }
  
  private void setLeft(final double left) {
    this.left = left;
  }
  
  public final double getTop() {
    return this.top;
  }
  
  private void setTop(final double top) {
    this.top = top;
  }
  
  public final double getRight() {
    return this.right;
  }
  
  private void setRight(final double right) {
    this.right = right;
  }
  
  public final double getBottom() {
    return this.bottom;
  }
  
  private void setBottom(final double bottom) {
    this.bottom = bottom;
  }
}
