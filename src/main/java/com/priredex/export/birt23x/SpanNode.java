/*
 * Gives tree walkers a node's children, parent, style and area, and its box as absolute x and y
 * with right and bottom edges, all in layout units.
 */
package com.priredex.export.birt23x;

import java.util.Iterator;

import org.eclipse.birt.report.engine.content.IStyle;

/**
 * A node of the layout tree that is laid onto the sheet grid: its area (or areas), style, children
 * and absolute box in layout units.
 */
interface SpanNode
{
    Iterator<SpanNode> childIterator();

    /**
     * @return the area of the node, or a list of areas when several areas share one content
     */
    Object getArea();

    IStyle getStyle();

    SpanNode getParent();

    int getAbsoluteX();

    int getAbsoluteY();

    int getRight();

    int getBottom();
}
