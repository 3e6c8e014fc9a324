/*
 * Holds the placement and formatting of one drawn element on a sheet: shape type, bounds,
 * rotation, flip and lock flags, border, fill, text-box style, alignment and owner. Each instance
 * takes a sequence number from the shared RelationshipIdGenerator while its fields are
 * initialized, and the default name joins the type's string form with that number. The getters
 * return the stored objects themselves rather than copies, so a caller that changes the returned
 * bounds or style changes this element; ShapeRotationUtil relies on this when it fills in the
 * bounds of a new element in place.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

class LayoutElement {

	private Hyperlink alignment = Hyperlink.NONE;
	// sequence number, also part of the default name
	private int sequenceId = RelationshipIdGenerator.getInstance().nextId();
	/**
	 * Starts as the default name set in the constructor; setName replaces it with any string, null
	 * included.
	 */
	private String name;

	private final ShapeType type;
	private boolean flipped = false;
	private boolean locked = false;
	/**
	 * A Float rectangle at the origin with zero size until setBounds replaces it or a caller
	 * reshapes it in place through getBounds.
	 */
	private Rectangle2D bounds = new Rectangle2D.Float();
	private int rotation = 0;
	private BorderLine border = new BorderLine();
	private Fill fill = new Fill();
	private TextBoxModel cellStyle = new TextBoxModel();
	private final AdjustmentIterator owner;

	/**
	 * Elements built this way get AdjustmentIterator.DEFAULT as their owner.
	 */
	LayoutElement(ShapeType type) {
		this(type, AdjustmentIterator.DEFAULT);
	}

	LayoutElement(ShapeType type, AdjustmentIterator owner) {
		this.type = type;
		// Field initializers run before this body, so sequenceId is already assigned here; with
		// sequence number 7 the name is the type's toString followed by "7".
		this.name = type.toString() + sequenceId;
		this.owner = owner;
	}

	public TextBoxModel getCellStyle() {
		return cellStyle;
	}

	public ShapeType getType() {
		return type;
	}

	String getName() {
		return name;
	}

	void setName(String source) {
		this.name = source;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int source) {
		this.rotation = source;
	}

	public BorderLine getBorder() {
		return border;
	}

	public void setBorder(BorderLine source) {
		this.border = source;
	}

	public Fill getFill() {
		return fill;
	}

	public void setFill(Fill source) {
		this.fill = source;
	}

	int getSequenceId() {
		return sequenceId;
	}

	/**
	 * Any alignment other than Hyperlink.NONE, the initial value, counts as aligned.
	 */
	public boolean isAligned() {
		return alignment != Hyperlink.NONE;
	}

	public Hyperlink getAlignment() {
		return alignment;
	}

	public void setAlignment(Hyperlink source) {
		this.alignment = source;
	}

	public boolean isFlipped() {
		return flipped;
	}

	public void setFlipped(boolean source) {
		this.flipped = source;
	}

	public Rectangle2D getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle2D source) {
		this.bounds = source;
	}

	/**
	 * The three factories differ only in their ShapeType and all use the DEFAULT owner.
	 */
	public static LayoutElement newRectangle() {
		return new LayoutElement(ShapeType.RECTANGLE);
	}

	public static LayoutElement newEllipse() {
		return new LayoutElement(ShapeType.ELLIPSE);
	}

	public static LayoutElement newLine() {
		return new LayoutElement(ShapeType.LINE);
	}

	/**
	 * Groups and pictures come from their own classes, not from a LayoutElement built with a
	 * ShapeType.
	 */
	public static CustomShape2 newGroup() {
		return new CustomShape2();
	}

	public static PictureShape newPicture() {
		return new PictureShape();
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean source) {
		this.locked = source;
	}

	/**
	 * Unflipped, the start is the top-left corner; flipped, it is the bottom-left. With bounds x
	 * 10, y 20, width 30, height 40, a flipped element starts at (10, 60).
	 */
	public Point2D getStartPoint() {
		Rectangle2D bounds = getBounds();
		if (isFlipped()) {
			return new Point2D.Double(bounds.getX(), bounds.getY() + bounds.getHeight());
		}
		return new Point2D.Double(bounds.getX(), bounds.getY());
	}

	/**
	 * Mirrors getStartPoint: unflipped, the end is the bottom-right corner, (40, 60) for bounds
	 * 10, 20, 30, 40; flipped, it is the top-right corner, (40, 20), so flipping swaps the line's
	 * direction vertically.
	 */
	public Point2D getEndPoint() {
		Rectangle2D bounds = getBounds();
		if (isFlipped()) {
			return new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY());
		}
		return new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY() + bounds.getHeight());
	}

	public AdjustmentIterator getOwner(){
		return owner;
	}
}
