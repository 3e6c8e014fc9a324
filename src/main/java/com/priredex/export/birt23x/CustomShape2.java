/*
 * Custom-type layout element whose outline is a list of directed points, plus a flag for whether
 * the path closes back to its start. The list is created once and handed out live, so callers
 * build the path by adding to it. closed starts false.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Free-form shape drawn through a list of points; each point either draws to itself or moves.
 */
final class CustomShape2 extends LayoutElement {

	private final List<DirectedPoint> points = new ArrayList<DirectedPoint>();
	private boolean closed = false;

	CustomShape2() {
		super(ShapeType.CUSTOM);
	}

	/**
	 * The live list; callers add points to it.
	 */
	public List<DirectedPoint> getPoints() {
		return points;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}
}
