/*
 * A detached span node that holds only what is set on it. Children are kept in insertion order,
 * and the four bounds stay zero until their setters are called. It has no area and no parent. Its
 * style is an EmptyStyle, which reports itself empty, ignores property writes and returns null for
 * every property.
 */
package com.priredex.export.birt23x;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.css.dom.AbstractStyle;
import org.eclipse.birt.report.engine.css.engine.BIRTCSSEngine;
import org.w3c.dom.css.CSSValue;

class StyledTreeNode implements SpanNode {

	private List<SpanNode> children;
	private int top, bottom, left, right;
	private IStyle style;

	public StyledTreeNode() {
		children = new ArrayList<>();
		this.style = new EmptyStyle();
	}

	@Override
	public Iterator<SpanNode> childIterator() {
		return children.iterator();
	}

	@Override
	public Object getArea() {
		return null;
	}

	@Override
	public IStyle getStyle() {
		return style;
	}

	public void addChild(SpanNode node) {
		children.add(node);
	}

	@Override
	public SpanNode getParent() {
		return null;
	}

	/**
	 * Absolute Y and X are the stored top and left values, and bottom and right are returned
	 * exactly as set.
	 */
	@Override
	public int getAbsoluteY() {
		return top;
	}

	@Override
	public int getAbsoluteX() {
		return left;
	}

	@Override
	public int getBottom() {
		return bottom;
	}

	@Override
	public int getRight() {
		return right;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

	public void setRight(int right) {
		this.right = right;
	}

	/**
	 * Equal to any IStyle that reports itself empty; every EmptyStyle hashes to 0.
	 */
	static class EmptyStyle extends AbstractStyle {

		EmptyStyle() {
			super(new BIRTCSSEngine());
		}

		@Override
		public int hashCode() {
			return 0;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;

			if (!(obj instanceof IStyle))
				return false;

			return ((IStyle) obj).isEmpty();
		}

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public void setProperty(int propName, CSSValue value) {
		}

		@Override
		public CSSValue getProperty(int propName) {
			return null;
		}

	}
}
