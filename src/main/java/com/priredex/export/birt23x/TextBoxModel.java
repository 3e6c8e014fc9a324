/*
 * Holds a shape's text frame settings with defaults that place text exactly in its bounds: top
 * alignment, zero insets, wrapping on, no auto-fit. ShapeWriter reads the paragraphs, insets,
 * wrapping and vertical alignment into the bodyPr and paragraphs of a txBody; the setters are
 * plain assignments with no checks.
 */
package com.priredex.export.birt23x;

import java.util.ArrayList;
import java.util.List;

/**
 * Text frame of a shape: its paragraphs and how they sit in the shape (insets, vertical
 * alignment, wrapping, text flow).
 */
final class TextBoxModel {

	private final List<ParagraphStyle> paragraphs = new ArrayList<ParagraphStyle>();
	/**
	 * TOP is the default, and hasVerticalAnchor reports false for it.
	 */
	private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;
	private ShapeStyle shapeStyle = ShapeStyle.DEFAULT;
	/**
	 * Insets in points. They start at zero, so text sits exactly in the frame it was given.
	 */
	private float leftInset;
	private float topInset;
	private float rightInset;
	private float bottomInset;
	private boolean wordWrap = true;
	private boolean autoFit = false;
	/** Whether the text follows the outline of the shape rather than its bounds. */
	private boolean fitToContour = false;

	public List<ParagraphStyle> getParagraphs() {
		// The live list; changing it changes the frame.
		return paragraphs;
	}

	public void addParagraph(ParagraphStyle paragraph) {
		paragraphs.add(paragraph);
	}

	/**
	 * Replaces all paragraphs by this one.
	 */
	public void setParagraph(ParagraphStyle paragraph) {
		paragraphs.clear();
		paragraphs.add(paragraph);
	}

	public boolean isFitToContour() {
		return fitToContour;
	}

	public boolean hasText() {
		// True as soon as one paragraph exists, even one without runs; ShapeWriter adds an empty
		// paragraph only when this is false.
		return !paragraphs.isEmpty();
	}

	public VerticalAlignment getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	/**
	 * Top is where text sits anyway, so only another alignment counts as an anchor to write.
	 */
	public boolean hasVerticalAnchor() {
		return verticalAlignment != VerticalAlignment.TOP;
	}

	public ShapeStyle getShapeStyle() {
		return shapeStyle;
	}

	public void resetShapeStyle() {
		this.shapeStyle = ShapeStyle.DEFAULT;
	}

	public float getLeftInset() {
		return leftInset;
	}

	public void setLeftInset(float leftInset) {
		this.leftInset = leftInset;
	}

	public float getTopInset() {
		return topInset;
	}

	public void setTopInset(float topInset) {
		this.topInset = topInset;
	}

	public float getRightInset() {
		return rightInset;
	}

	public void setRightInset(float rightInset) {
		this.rightInset = rightInset;
	}

	public float getBottomInset() {
		return bottomInset;
	}

	public void setBottomInset(float bottomInset) {
		this.bottomInset = bottomInset;
	}

	public boolean getWordWrap() {
		return wordWrap;
	}

	public void setWordWrap(boolean wordWrap) {
		this.wordWrap = wordWrap;
	}

	public boolean getAutoFit() {
		return autoFit;
	}

	public void setAutoFit(boolean autoFit) {
		this.autoFit = autoFit;
	}
}
