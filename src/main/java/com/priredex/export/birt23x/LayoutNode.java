package com.priredex.export.birt23x;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.layout.area.IArea;

/**
 * Representation of an elements appearing in a BIRT layout tree.
 */
class LayoutNode implements SpanNode
{
    protected IArea area;
    protected SpanNode parent;
    protected List<SpanNode> children;
    protected int offsetX;
    protected int offsetY;
    
    /**
     * Creates a new LayoutNode.
     * 
     * @param area an area in report layout tree
     */
    public LayoutNode( IArea area )
    {
        this.area = area;
    }

    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#childIterator()
     */
    public Iterator<SpanNode> childIterator()
    {
        // Children are created lazily; a node without children returns an empty iterator.
        if( this.children == null )
            return Collections.<SpanNode>emptyList().iterator();
        return this.children.iterator();
    }

    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#getArea()
     */
    public Object getArea()
    {
        return this.area;
    }

    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#getStyle()
     */
    public IStyle getStyle()
    {
        return this.area.getStyle();
    }

    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#addChild(com.priredex.export.birt23x.SpanNode)
     */
    public void addChild(SpanNode child)
    {
        // The list is created on the first child.
        if( this.children == null )
            this.children = new ArrayList<SpanNode>();
        this.children.add(child);
    }

    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#setParent(com.priredex.export.birt23x.SpanNode)
     */
    public void setParent(SpanNode parent)
    {
        this.parent = parent;
    }

    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#getParent()
     */
    public SpanNode getParent()
    {
        return this.parent;
    }
    
    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#getAbsoluteX()
     */
    public int getAbsoluteX()
    {
        // Sums positions up the parent chain. For example, a parent at 100 with area x 20 and
        // offset 5 gives 125.
        if( this.parent != null)
            return this.parent.getAbsoluteX() + this.area.getX() + this.offsetX;
        return this.area.getX() + this.offsetX;
    }
    
    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#getAbsoluteY()
     */
    public int getAbsoluteY()
    {
        if( this.parent != null)
            return this.parent.getAbsoluteY() + this.area.getY() + this.offsetY;
        return this.area.getY() + this.offsetY;
    }
    
    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#getRight()
     */
    public int getRight()
    { 
        // The right edge is the absolute x plus the area width; the offset is already included in
        // getAbsoluteX.
        return getAbsoluteX() + this.area.getWidth() ;
    }
    
    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#getBottom()
     */
    public int getBottom()
    {
        return getAbsoluteY() + this.area.getHeight() ;
    }

    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#setOffsetX(int)
     */
    public void setOffsetX(int offsetX)
    {
        this.offsetX = offsetX;
    }
    
    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#setOffsetY(int)
     */
    public void setOffsetY(int offsetY)
    {
        this.offsetY = offsetY;
    }
    
    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#getOffsetX()
     */
    public int getOffsetX()
    {
        return this.offsetX;
    }
    
    /* (non-Javadoc)
     * @see com.priredex.export.birt23x.SpanNode#getOffsetY()
     */
    public int getOffsetY()
    {
        return this.offsetY;
    }
    
    /**
     * Returns a diagnostic description of this LayoutNode's properties.
     * 
     * @return area and absolute bounds as text
     */
    @Override
    public String toString()
    {
        return "Data: " + this.area + ", Left: " + getAbsoluteX() +
            ", Right: " + getRight() + ", Top: " + getAbsoluteY() + ", Bottom: " + getBottom();
    }
}
