/*
 * Holds the changeable drawing state of one shape: its type, bounds, rotation, flip, line and fill
 * settings, hyperlink target, name and stacking order, plus frame properties created on demand and
 * a fixed path formula. Each new shape takes the next id from IdGenerator as its zOrder and builds
 * its default label from the type and that id. The setters for line, fill, bounds and link ignore
 * null, so those fields keep their non-null defaults. getStartPoint and getEndPoint read the
 * bounds and the flip flag to give the two end points of a line.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.CustomShape;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class Shape {

    public final ShapeType type;
    public HyperlinkTarget anchor;
    public String label;
    public int zOrder;
    public Rectangle2D bounds;
    public boolean flipped = false;
    public boolean touched;
    public int angle;
    public Border lineSettings;
    public Fill fillSettings;
    private FrameProperties extras;
    public final PathFormula layout;

    /**
     * PathFormula.DEFAULT is the same path that ShapeFactory gives to kinds without their own
     * adjustments.
     */
    public Shape(ShapeType type) {
        this(type, PathFormula.DEFAULT);
    }

    public Shape(ShapeType type, PathFormula path) {
        this.anchor = HyperlinkTarget.NONE;
        // A fresh id is drawn on every construction, so zOrder follows creation order. The label
        // reuses it: a RECTANGLE with id 7 is named RECTANGLE7 when the type's toString gives the
        // constant name.
        this.zOrder = IdGenerator.getInstance().nextId();
        this.bounds = new Rectangle2D.Float();
        this.touched = false;
        this.angle = 0;
        this.lineSettings = new Border();
        this.fillSettings = new Fill();
        this.type = type;
        this.label = type.toString() + zOrder;
        this.layout = path;
    }

    /**
     * The object is created on the first call, so calling this only to check allocates it;
     * hasExtras checks without allocating.
     */
    public final FrameProperties getExtras() {
        if (extras == null) {
            extras = new FrameProperties();
        }
        return extras;
    }

    public final boolean hasExtras() {
        // False both when the extras were never created and when they exist but have no content.
        return this.extras != null && this.extras.hasContent();
    }

    public final ShapeType getType() {
        return type;
    }

    final String getLabel() {
        return label;
    }

    final void setLabel(String label) {
        this.label = label;
    }

    public final int getAngle() {
        return angle;
    }

    private void setAngle(int angle) {
        this.angle = angle;
    }

    public final Border getLineSettings() {
        return lineSettings;
    }

    private void setLineSettings(Border lineSettings) {
        if (lineSettings != null) {
        	this.lineSettings = lineSettings;
        }
    }

    public final Fill getFillSettings() {
        return fillSettings;
    }

    private void setFillSettings(Fill fillSettings) {
        if (fillSettings != null) {
        	this.fillSettings = fillSettings;
        }
    }

    final int getDepth() {
        return zOrder;
    }

    public final boolean hasKind() {
        // Any target other than NONE counts. Because setKind ignores null, the anchor cannot
        // become null through it.
        return anchor != HyperlinkTarget.NONE;
    }

    public final HyperlinkTarget getKind() {
        return anchor;
    }

    public final void setKind(HyperlinkTarget kind) {
        if (kind != null) {
        	this.anchor = kind;
        }
    }

    public final boolean isFlipped() {
        return flipped;
    }

    public final void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public final Rectangle2D getBounds() {
        return bounds;
    }

    private void setBounds(Rectangle2D bounds) {
        if (bounds != null) {
        	this.bounds = bounds;
        }
    }

    public static Shape createRectangle() {
        return new Shape(ShapeType.RECTANGLE);
    }

    private static Shape createEllipse() {
        return new Shape(ShapeType.ELLIPSE);
    }

    public static Shape createLine() {
        return new Shape(ShapeType.LINE);
    }

    private static CustomShape createGroup() {
        return new CustomShape();
    }

    public static PictureShape createText() {
        return new PictureShape();
    }

    public final boolean isTouched() {
        return touched;
    }

    public final void markTouched(boolean touched) {
        this.touched = true;
    }

    /**
     * @return Start point
     */
    public final Point2D getStartPoint() {
        // Flipped, the line runs from bottom-left to top-right; unflipped, from top-left to
        // bottom-right. For x=10, y=20, w=30, h=40, unflipped gives (10,20) to (40,60) and flipped
        // gives (10,60) to (40,20).
        Rectangle2D r = getBounds();
        if (isFlipped()) {
            return new Point2D.Double(r.getX(), r.getY() + r.getHeight());
        } else {
            return new Point2D.Double(r.getX(), r.getY());
        }

    }

    /**
     * @return End point
     */
    public final Point2D getEndPoint() {
        // Mirrors getStartPoint, so the two points always span a full diagonal of the bounds.
        Rectangle2D r = getBounds();
        if (isFlipped()) {
            return new Point2D.Double(r.getX() + r.getWidth(), r.getY());
        } else {
            return new Point2D.Double(r.getX() + r.getWidth(), r.getY() + r.getHeight());
        }
    }

    /**
     * @return The path formula
     */
    public final PathFormula getLayout() {
        return layout;
    }

}
