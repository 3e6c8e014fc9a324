/*
 * Builds, for each laid-out page, a tree of AreaGroup nodes keyed by report content, with each
 * area wrapped to carry its absolute position. startContent creates the shared map and stacks and
 * endContent drops them, so every other callback must run between the two. Entering a container
 * adds its offset, and its positioned bounds if it clips, to the stacks. pushArea puts all areas
 * of one IContent into one node. When a PageArea's group closes, text and image groups lose their
 * children, the page is emitted and the content map is reset for the next page.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IImageContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.content.ITextContent;
import org.eclipse.birt.report.engine.layout.area.IArea;
import org.eclipse.birt.report.engine.layout.area.IAreaVisitor;
import org.eclipse.birt.report.engine.layout.area.IContainerArea;
import org.eclipse.birt.report.engine.layout.area.IImageArea;
import org.eclipse.birt.report.engine.layout.area.ITextArea;
import org.eclipse.birt.report.engine.layout.area.impl.PageArea;
import org.eclipse.birt.report.engine.layout.pdf.font.FontInfo;

/**
 * Clip aware canvas.
 * 
 */
class ClipAwareAreaVisitor extends SpreadsheetEmitter
{
    /** Fast access */
    private Map<IContent, AreaGroup> contentNodes;
    /** Current container area. */
    private Stack<IArea> containerStack;
    /** Top most clip area. */
    private Stack<IArea> clipStack;
    /**
     * Body of the latest PageArea, kept until its node is created so the content-less body gets at
     * most one node per page.
     */
    private IArea bodyArea;

    ClipAwareAreaVisitor( ExportFormat format )
    {
        super( format );
    }

    @Override
    public void startContent( IReportContent content )
    {
        super.startContent( content );
        // The collections are built per report run; any other callback before the first
        // startContent fails on null fields.
        contentNodes = new HashMap<IContent, AreaGroup>( );
        containerStack = new Stack<IArea>( );
        clipStack = new Stack<IArea>( );
        bodyArea = null;
    }

    @Override
    public void endContent( IReportContent content )
    {
        // The parent finishes while the collections still exist; afterwards they are nulled, so
        // reuse needs a new startContent.
        super.endContent( content );
        contentNodes.clear( );
        contentNodes = null;
        containerStack.clear( );
        containerStack = null;
        clipStack.clear( );
        clipStack = null;
        bodyArea = null;
    }

    @Override
    public void startContainer( IContainerArea area )
    {
        // The clip area is positioned before this container joins containerStack, so its position
        // is its own X/Y plus its ancestors' positions.
        if ( area.needClip( ) )
            clipStack.push( offsetArea( (IArea) area ) );
        super.startContainer( area );
        // Pushed only after super.startContainer returns, so offsets computed during that call
        // exclude this container's position.
        containerStack.push( area );
    }

    @Override
    public void endContainer( IContainerArea area )
    {
        // Mirrors the pushes in startContainer; needClip must answer the same on entry and exit to
        // keep the clip stack in step.
        if ( area.needClip( ) )
            clipStack.pop( );
        containerStack.pop( );
        SpanNode group = areaStack.peek( );
        // Match exit area to group.
        IArea groupArea = resolveArea2( group.getArea( ) );
        // A group is closed only when its resolved area is this very container, compared by
        // identity; only nodes created with isEndContainer sit on areaStack.
        if ( groupArea == area )
        {
            areaStack.pop( );
            // Closing a page prunes text and image groups, emits the tree and clears contentNodes,
            // so content split over two pages starts a fresh group on the next page.
            if ( groupArea instanceof PageArea )
            {
                flushSubtree( group );
                emitPage( group );
                contentNodes.clear( );
            }
        }
    }

    /**
     * Delete unused children nodes for text and images.
     * 
     * @param root
     */
    private void flushSubtree( SpanNode root )
    {
        IArea area = toArea( root.getArea( ) );
        if ( ( (AreaGroup) root ).getChildCount( ) == 0 )
        {
            return;
        }
        // Text and image groups keep their node but drop every child; other groups recurse, and
        // childless groups end the walk early.
        if ( area instanceof IImageArea )
        {
            ( (AreaGroup) root ).clearChildren( );
            return;
        }
        if ( area instanceof ITextArea )
        {
            ( (AreaGroup) root ).clearChildren( );
            return;
        }
        Iterator<SpanNode> it = root.childIterator( );
        while ( it.hasNext( ) )
        {
            flushSubtree( it.next( ) );
        }
    }

    /**
     * Unwraps to the underlying engine area for identity checks: an OffsetArea gives its wrapped
     * area and a list resolves through its first element. Anything else yields null.
     */
    private IArea resolveArea2( Object area )
    {
        if ( area instanceof OffsetArea )
        {
            return ( (OffsetArea) area ).area;
        }
        if ( area instanceof IArea )
            return (IArea) area;
        if ( area instanceof List<?> )
        {
            return resolveArea2( ( (List<?>) area ).get( 0 ) );
        }
        return null;
    }

    /**
     * Tries to get text area, image area or the area itself.
     * 
     * @param area area, offset area or list of areas.
     * @return
     *         representative area.
     */
    private IArea toArea( Object area )
    {
        if ( area instanceof OffsetArea )
        {
            return ( (OffsetArea) area ).area;
        }
        if ( area instanceof IArea )
            return (IArea) area;
        if ( area instanceof List<?> )
        {
            // A list is not reduced to its first element: pickRepresentative prefers the text or
            // image area inside it.
            return pickRepresentative( (List) area );
        }
        return null;
    }

    /**
     *
     * Get return area from list.
     *
     * @param list list of areas.
     *
     * @return return representative area.
     *
     */
    private IArea pickRepresentative( List<IArea> list )
    {
        // The list must not be empty. Its first element decides the kind of content and is
        // returned unchanged when no element resolves to the wanted area type.
        IArea result = (IArea) list.get( 0 );
        if ( result.getContent( ) instanceof ITextContent )
        {
            // The first element resolving to an ITextArea is wrapped and given the full text of
            // its ITextContent. One node then carries the whole text even when layout split it
            // over several lines. The wrapper holds that area's own X/Y, not the accumulated
            // offset.
            for ( int i = 0; i < list.size( ); i++ )
            {
                IArea area = resolveArea2( list.get( i ) );
                if ( area instanceof ITextArea )
                {
                    LogicalOrderTextArea textArea = new LogicalOrderTextArea( (ITextArea) area );
                    textArea.text = ( (ITextContent) result.getContent( ) ).getText( );
                    result = textArea;
                    break;
                }
            }
        }
        else if ( result.getContent( ) instanceof IImageContent )
        {
            // For images the first IImageArea is returned as the engine area, without offset.
            for ( int i = 0; i < list.size( ); i++ )
            {
                IArea area = resolveArea2( list.get( i ) );
                if ( area instanceof IImageArea )
                {
                    result = area;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    protected Object resolveArea( Object area )
    {
        return toArea( area );
    }

    @Override
    protected void pushArea( IArea area, boolean isEndContainer )
    {
        IContent content = area.getContent( );
        // The remembered body is replaced each time a new page arrives.
        if ( area instanceof PageArea )
        {
            bodyArea = ( (PageArea) area ).getBody( );
        }
        IArea positioned = offsetArea( area );
        // Areas sharing one IContent, such as successive lines of a paragraph, share one group.
        // The first creates the node; later ones are appended and never pushed on areaStack,
        // whatever isEndContainer says.
        if ( content != null )
        {
            // grouped areas.
            AreaGroup groupElement = contentNodes.get( content );
            if ( groupElement != null )
            {
                groupElement.addChild( positioned );
            }
            else
            {
                groupElement = createNode( positioned, isEndContainer );
                contentNodes.put( content, groupElement );
            }
        }
        else if ( area == bodyArea )
        {
            // Among content-less areas only the page body gets a node; clearing bodyArea prevents
            // a second match, and all other content-less areas are dropped.
            createNode( positioned, isEndContainer );
            bodyArea = null;
        }
    }

    @Override
    protected SpanNode findAreaByContent( SpanNode rootNode, Object content )
    {
        // Depth-first, pre-order search below rootNode, which itself is not compared, for the
        // first group whose resolved area is the same object as content; null if none matches.
        Iterator<SpanNode> it = rootNode.childIterator( );
        while ( it.hasNext( ) )
        {
            SpanNode group = it.next( );
            if ( resolveArea2( group.getArea( ) ) == content )
                return group;
            group = findAreaByContent( group, content );
            if ( group != null )
                return group;
        }
        return null;
    }

    /**
     * Offset area using current offset
     *
     * @param area area.
     *
     */
    private IArea offsetArea( IArea area )
    {
        // Position elements.
        if ( !containerStack.isEmpty( ) )
        {
            // Starts at the area's own X/Y and adds each open container's X/Y: an area at (10,5)
            // inside containers at (100,50) and (20,0) ends at (130,55). With no open container
            // the area is returned unwrapped.
            OffsetArea offsetArea = new OffsetArea( area );
            for ( int i = containerStack.size( ) - 1; i >= 0; i-- )
            {
                IArea ctnArea = containerStack.get( i );
                offsetArea.offsetX += ctnArea.getX( );
                offsetArea.offsetY += ctnArea.getY( );
            }
            return offsetArea;
        }
        return area;
    }

    private AreaGroup createNode( IArea area, boolean isEndContainer )
    {
        AreaGroup groupElement = new AreaGroup( area );
        if ( !clipStack.isEmpty( ) )
            groupElement.setLastArea( clipStack.peek( ) );
        // Nodes nest under the group on top of areaStack; only those created with isEndContainer
        // are pushed, and endContainer pops them.
        AreaGroup parentNode = areaStack.isEmpty( ) ? null : (AreaGroup) areaStack.peek( );
        groupElement.setParent( parentNode );
        if ( parentNode != null )
        {
            parentNode.addChild( groupElement );
        }
        if ( isEndContainer )
        {
            areaStack.push( groupElement );
        }
        return groupElement;
    }

    /**
     * Area wrapper carrying an absolute position.
     *
     */
    static class OffsetArea implements IArea
    {

        /* Area to be offset */
        protected IArea area;

        /** Offset value. */
        private int offsetX, offsetY;

        /**
         * Offset area constructor.
         *
         * @param area area.
         */
        OffsetArea( IArea area )
        {
            // Starting from the area's own X/Y lets offsetArea add only the containers' positions
            // to these fields.
            this.area = area;
            // initialize offset.
            offsetX = area.getX( );
            offsetY = area.getY( );
        }

        @Override
        public void accept( IAreaVisitor visitor )
        {
            // Visitors reach the wrapped area; only getX and getY report the offset values.
            area.accept( visitor );
        }

        @Override
        public IContent getContent( )
        {
            return area.getContent( );
        }

        @Override
        public int getHeight( )
        {
            return area.getHeight( );
        }

        @Override
        public float getScale( )
        {
            return area.getScale( );
        }

        @Override
        public IStyle getStyle( )
        {
            return area.getStyle( );
        }

        @Override
        public int getWidth( )
        {
            return area.getWidth( );
        }

        @Override
        public int getX( )
        {
            return offsetX;
        }

        @Override
        public int getY( )
        {
            return offsetY;
        }

    }

    /**
     * Text area created from logical RTL order mutated text string.
     *
     */
    static class LogicalOrderTextArea extends OffsetArea implements ITextArea
    {
        private String text;
        private String logicalText;

        private static Method logicalOrderMethod;
        static
        {
            try
            {
                // Looked up once per class load as a no-argument method; if ITextArea lacks it,
                // the trace is printed and the field stays null.
                logicalOrderMethod = ITextArea.class.getDeclaredMethod( "getLogicalOrderText", (Class<?>[]) null );
            }
            catch ( Exception e )
            {
                logicalOrderMethod = null;
                e.printStackTrace( );
            }
        }

        LogicalOrderTextArea( ITextArea textArea )
        {
            super( textArea );
            // text may later be overwritten by pickRepresentative with the content's full text;
            // logicalText is unaffected.
            this.text = textArea.getText( );
            // If invoking the method throws, the trace is printed and logicalText stays null.
            if ( logicalOrderMethod != null )
            {
                try
                {
                    logicalText = (String) logicalOrderMethod.invoke( textArea, (Object[]) null );
                }
                catch ( Exception e )
                {
                    e.printStackTrace( );
                }
            }
            else
            {
                // Runs older BIRT.
                logicalText = text;
            }

        }

        @Override
        public FontInfo getFontInfo( )
        {
            return ( (ITextArea) area ).getFontInfo( );
        }

        @Override
        public String getText( )
        {
            return text;
        }

        /**
         * @return Text string in logical RTL order for excel cells.
         */
        public String getLogicalOrderText( )
        {
            return logicalText;
        }

    }

}
