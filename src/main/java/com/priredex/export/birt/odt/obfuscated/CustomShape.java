/*
 * A free-form Shape of type CUSTOM built from an ordered list of PathPoint entries plus a closed
 * flag that starts false. getPoints returns the live list, so changes made through it alter the
 * shape.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.util.ArrayList;
import java.util.List;

public final class CustomShape extends Shape
{
  List<PathPoint> points;
  boolean closed;
  
  public CustomShape() {
    super(ShapeType.CUSTOM);
    this.points = new ArrayList<PathPoint>();
    this.closed = false;
  }
  
  public final List<PathPoint> getPoints() {
    return this.points;
  }
  
  public final boolean isClosed() {
    return this.closed;
  }
  
  private void setClosed(final boolean closed) {
    this.closed = closed;
  }
}
