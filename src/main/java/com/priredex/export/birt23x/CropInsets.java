/*
 * Mutable holder of four crop amounts in points, one per picture edge. All start at 0, which means
 * no cropping, and the setters accept any value without checks.
 */
package com.priredex.export.birt23x;

/**
 * Amounts cut from each edge of a picture, in points.
 */
final class CropInsets {
	private float left;
	private float top;
	private float right;
	private float bottom;

	public float getLeft() {
		return left;
	}

	public void setLeft(float left) {
		this.left = left;
	}

	public float getTop() {
		return top;
	}

	public void setTop(float top) {
		this.top = top;
	}

	public float getRight() {
		return right;
	}

	public void setRight(float right) {
		this.right = right;
	}

	public float getBottom() {
		return bottom;
	}

	public void setBottom(float bottom) {
		this.bottom = bottom;
	}
}
