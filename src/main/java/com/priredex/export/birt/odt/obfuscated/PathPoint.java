/*
 * One point of a free-form path with a Direction, which defaults to DOWN when only a point is
 * given. getX2 and getY2 go through getPoint, so the point must be set first; the package-private
 * no-argument constructor leaves both fields null.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.awt.geom.Point2D;

public class PathPoint
{
  Point2D point;
  Direction direction;
  private static String US_ASCII_CHARSET = "US-ASCII";
  private static String UTF16_CHARSET = "UTF-16";
  private static String UTF16BE_CHARSET = "UTF-16BE";
  private static String UTF16LE_CHARSET = "UTF-16LE";
  private static String UTF8_CHARSET = "UTF-8";
  private static String LATIN1_CHARSET = "ISO-8859-1";
  
  PathPoint() {
  }
  
  public PathPoint(final Point2D point) {
    this(point, Direction.DOWN);
  }
  
  private PathPoint(final double x, final double y) {
    this(new Point2D.Double(x, y));
  }
  
  private PathPoint(final float x, final float y) {
    this(new Point2D.Float(x, y));
  }
  
  public PathPoint(final Point2D point, final Direction direction) {
    // The DOWN default is overwritten at once, so a null direction argument stays null and isDown
    // then returns false.
    this.direction = Direction.DOWN;
    this.point = point;
    this.direction = direction;
  }
  
  public Point2D getPoint() {
    return this.point;
  }
  
  public void setPoint(final Point2D point) {
    this.point = point;
  }
  
  public boolean isDown() {
    return this.direction == Direction.DOWN;
  }
  
  public void setDirection(final Direction direction) {
    this.direction = direction;
  }
  
  public double getX2() {
    return this.getPoint().getX();
  }
  
  public double getY2() {
    return this.getPoint().getY();
  }
}
