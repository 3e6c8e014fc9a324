/*
 * Tracks one bounding box for a BIRT area plus any extra areas merged into it, so layout code can
 * treat the group as a single node. The constructor seeds the box from the base area. addChild
 * grows the box to cover each added area, and setLastArea clips it to the last area's rectangle.
 * The edge getters add the offset of the nearest LayoutNode parent, or this node's own offset when
 * the parent is not a LayoutNode.
 */
package com.priredex.export.birt23x;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.report.engine.layout.area.IArea;

class AreaGroup extends LayoutNode {

	/**
	 * Extra areas merged by addChild. This stays null until the first one arrives, so getArea can
	 * return the bare base area.
	 */
	private List<IArea> children2;

	private IArea lastArea;

	private int minX, maxX;

	private int minY, maxY;

	public AreaGroup(final IArea area) {
		super(area);
		this.updateBounds(null);
	}

	public void setLastArea(final IArea area) {
		this.lastArea = area;
		// Clipping runs right away, so any children added before this call are cut back to the
		// last area's rectangle.
		this.expandBounds();
	}

	public void addChild(final IArea area) {
		if (area == null) {
			return;
		}
		// The list is created lazily, and null arguments never reach it.
		if (this.children2 == null) {
			this.children2 = new ArrayList<IArea>();
		}
		this.children2.add(area);
		this.updateBounds(area);
	}

	/**
	 * Despite the name, this narrows the box to its intersection with lastArea by raising the
	 * minimums and lowering the maximums. For example, box x 0..100 with lastArea x 20, width 50
	 * becomes 20..70.
	 */
	private void expandBounds() {
		if (this.lastArea != null) {
			this.minX = Math.max(this.minX, this.lastArea.getX());
			this.minY = Math.max(this.minY, this.lastArea.getY());
			this.maxX = Math.min(this.maxX, this.lastArea.getX() + this.lastArea.getWidth());
			this.maxY = Math.min(this.maxY, this.lastArea.getY() + this.lastArea.getHeight());
		}
	}

	private void updateBounds(final IArea child) {
		// A null child resets the box to the base area; a non-null child only pushes the edges
		// outward.
		if (child == null) {
			this.minX = this.area.getX();
			this.maxX = this.minX + this.area.getWidth();
			this.minY = this.area.getY();
			this.maxY = this.minY + this.area.getHeight();
		}
		else {
			if (child.getX() < this.minX) {
				this.minX = child.getX();
			}
			if (child.getX() + child.getWidth() > this.maxX) {
				this.maxX = child.getX() + child.getWidth();
			}
			if (child.getY() < this.minY) {
				this.minY = child.getY();
			}
			if (child.getY() + child.getHeight() > this.maxY) {
				this.maxY = child.getY() + child.getHeight();
			}
		}
		this.expandBounds();
	}

	public int getChildCount() {
		// Counts the inherited children list, not children2.
		if (this.children == null) {
			return 0;
		}
		return this.children.size();
	}

	public void clearChildren() {
		if (this.children != null) {
			this.children.clear();
			this.children = null;
		}
	}

	@Override
	public Object getArea() {
		// With nothing merged, returns the area itself; otherwise returns a new list with the base
		// area first, followed by the merged areas in insertion order.
		if (this.children2 == null || this.children2.size() == 0) {
			return this.area;
		}
		final List<IArea> l = new ArrayList<IArea>();
		l.add(this.area);
		l.addAll(this.children2);
		return l;
	}

	@Override
	public int getBottom() {
		return this.maxY + this.getOffsetY();
	}

	@Override
	public int getAbsoluteX() {
		return this.minX + this.getOffsetX();
	}

	@Override
	public int getRight() {
		return this.maxX + this.getOffsetX();
	}

	@Override
	public int getAbsoluteY() {
		return this.minY + this.getOffsetY();
	}

	@Override
	public int getOffsetX() {
		// Defers to the parent chain, so every node under the same LayoutNode parent shares that
		// parent's offset.
		return this.parent instanceof LayoutNode ? ((LayoutNode) this.parent).getOffsetX() : this.offsetX;
	}

	@Override
	public int getOffsetY() {
		return this.parent instanceof LayoutNode ? ((LayoutNode) this.parent).getOffsetY() : this.offsetY;
	}

}
