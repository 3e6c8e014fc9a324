/*
 * Pairs a 2D point with a Direction that defaults to DOWN when none is given; the float and double
 * constructors wrap the coordinates in the matching Point2D subtype.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.Direction;

import java.awt.geom.Point2D;

final class DirectedPoint {
    private Point2D point;
    private Direction direction = Direction.DOWN;

    /**
     * The delegated constructor overwrites the field initializer, also with DOWN.
     */
    public DirectedPoint(Point2D point) {
        this(point, Direction.DOWN);
    }

    public DirectedPoint(double px, double py) {
        this(new Point2D.Double(px, py));
    }

    public DirectedPoint(float px, float py) {
        this(new Point2D.Float(px, py));
    }

    public DirectedPoint(Point2D point, Direction direction) {
        this.point = point;
        this.direction = direction;
    }

    public Point2D getPoint() {
        return point;
    }

    public void setPoint(Point2D point) {
        this.point = point;
    }

    public boolean isDown() {
        return direction == Direction.DOWN;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * getX2 and getY2 read through getPoint, so they reflect any point later set with setPoint.
     */
    public double getX2() {
        return getPoint().getX();
    }

    public double getY2() {
        return getPoint().getY();
    }
}
