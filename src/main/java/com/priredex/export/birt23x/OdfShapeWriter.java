/*
 * Writes a layout element as an ODF drawing element into a DOM tree. writeShape takes the element
 * name from the shape type for the configured format and sets style, layer, anchor and z-order. It
 * then adds type-specific content (line endpoints, an image, a free-form path or enhanced
 * geometry), position and size in centimetres, a click action outside ODT, and text paragraphs.
 * Style names are built from element, paragraph and run ids with gr, P and T prefixes, so matching
 * style definitions must use the same ids.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.UnitConverter;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes drawing element and is used in odf writers.
 *
 */
final class OdfShapeWriter
{

    private final Document document;

    /** If not odt let's insert click action */
    private final ExportFormat format;
    /**
     * Shares this writer's DOM document, so the geometry it builds can be appended to shapes
     * created here.
     */
    private EnhancedGeometryWriter geometryWriter;

    /**
     *
     * Constructor.
     *
     * @param document document.
     * @param format document format.
     */
    OdfShapeWriter( Document document, ExportFormat format )
    {
        this.document = document;
        this.format = format;
        geometryWriter = new EnhancedGeometryWriter( document );
    }

    /**
     * Writes evene shape element.
     *
     * @param element evene shape element.
     * @param root root node.
     */
    void writeShape( LayoutElement element, Node root )
    {
        ShapeType type = element.getType( );

        QualifiedName name = type.forFormat( format );
        Element shape = document.createElement( name.prefix + ":" + name.localName );

        // The sequence id is both the graphic style suffix (gr7 for id 7) and the z-index, so
        // stacking follows sequence order.
        shape.setAttribute( "draw:style-name", "gr" + element.getSequenceId( ) ); //$NON-NLS-1$ //$NON-NLS-2$
        shape.setAttribute( "draw:layer", "layout" ); //$NON-NLS-1$ //$NON-NLS-2$
        shape.setAttribute( "text:anchor-type", "paragraph" ); //$NON-NLS-1$ //$NON-NLS-2$
        shape.setAttribute( "draw:z-index", String.valueOf( element.getSequenceId( ) ) ); //$NON-NLS-1$  //$NON-NLS-2$

        // ELLIPSE and RECTANGLE need no extra child because the element name already defines the
        // drawing; every type not listed falls to enhanced geometry.
        switch ( type )
        {
            case LINE:
            {
                writeLineEndpoints( shape, element );
                break;
            }
            case ELLIPSE:
            case RECTANGLE:
            {
                // Predefined drawing.
                break;
            }
            case PICTURE:
            {
                writeImageShape( shape, (PictureShape) element );
                break;
            }
            case CUSTOM:
            {
                writeFreeform( shape, (CustomShape2) element );
                break;
            }
            default:
                // Geometry path.
                geometryWriter.writeGeometry( shape, element );
        }
        // Position and size are written for every type, lines included, after the type-specific
        // content.
        writePosition( shape, element );
        // ODT output never gets a click action; other formats add a listener only when a hyperlink
        // is present.
        if ( format != ExportFormat.ODT )
        {
            // Add shape click action.
            writeClickAction( shape, element.getAlignment( ) );
        }
        TextBoxModel cellStyle = element.getCellStyle( );
        // Paragraphs are appended as direct children of the shape, after all other content.
        if ( cellStyle.hasText( ) )
        {
            writeTextBody( shape, cellStyle );
        }
        root.appendChild( shape );
    }

    private void writeFreeform( Element shape, CustomShape2 custom )
    {
        // Builds the path: the first point always starts with M, later points use L when isDown
        // and M otherwise, truncated to int. For example (0,0), (10,0 down), (10,10 down), closed,
        // gives M 0 0 L 10 0 L 10 10 Z. With fewer than two points no coordinates appear, leaving
        // only Z or an empty string.
        StringBuilder validPoints = new StringBuilder( );
        List<DirectedPoint> pathData = custom.getPoints( );
        // M x y L x y;
        int size = pathData.size( );
        if ( size >= 2 )
        {
            DirectedPoint point = pathData.get( 0 );
            validPoints.append( "M "); //$NON-NLS-1$
            validPoints.append( (int) point.getX2( ) + " " + (int) point.getY2( ) ); //$NON-NLS-1$
            for ( int i = 1; i < pathData.size( ); ++i )
            {
                point = pathData.get( i );
                validPoints.append( point.isDown( ) ? " L " : " M " ); //$NON-NLS-1$ //$NON-NLS-2$
                validPoints.append( (int) point.getX2( ) + " " + (int) point.getY2( ) ); //$NON-NLS-1$
            }
        }
        if ( custom.isClosed( ) )
        {
            validPoints.append( " Z" ); //$NON-NLS-1$
        }
        shape.setAttribute( "svg:d", validPoints.toString( ) ); //$NON-NLS-1$

        // finally.
        Rectangle2D bounds = custom.getBounds( );
        // The viewBox starts at 0 0 and spans the bounds' width and height truncated to int, the
        // box the path coordinates are drawn in.
        shape.setAttribute( "svg:viewBox", "0 0 " + (int) bounds.getWidth( ) + " " + (int) bounds.getHeight( )  ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void writeTextBody( Element rootElement, TextBoxModel textBox )
    {
        // Document body element.
        for ( ParagraphStyle paragraph : textBox.getParagraphs( ) )
        {
            // One text:p per paragraph, in paragraph order, with no wrapping text-box element.
            writeParagraph( rootElement, paragraph );
        }
    }

    private void writeParagraph( Element rootElement, ParagraphStyle paragraph )
    {
        Element pElement = document.createElement( "text:p" ); //$NON-NLS-1$
        pElement.setAttribute( "text:style-name", "P" + paragraph.getId( ) ); //$NON-NLS-1$ //$NON-NLS-2$
        for ( TextRun run : paragraph.getRuns( ) )
        {
            writeTextSpan( pElement, run );
        }
        rootElement.appendChild( pElement );
    }

    /**
     * Writes text spanning element inside text block.
     *
     * @param rootElement parent element. Note: , might be hyper link.
     * @param run text run to be written.
     */
    private void writeTextSpan( Element rootElement, TextRun run )
    {
        Element element = document.createElement( "text:span" ); //$NON-NLS-1$
        element.setAttribute( "text:style-name", "T" + run.getId( ) ); //$NON-NLS-1$ //$NON-NLS-2$

        Hyperlink hyperlink = run.getHyperlink( );
        // With a hyperlink the text goes into a text:a nested inside the span, so the span's T
        // style still covers it; otherwise the text sits directly in the span.
        if ( hyperlink != Hyperlink.NONE )
        {
            Element link = document.createElement( "text:a" ); //$NON-NLS-1$
            link.setAttribute( "xlink:href", hyperlink.getTarget( format ) ); //$NON-NLS-1$
            link.setTextContent( run.getText( ) );
            element.appendChild( link );
        }
        else
        {
            element.setTextContent( run.getText( ) );
        }
        rootElement.appendChild( element );
    }

    /**
     * Writes click action listener.
     *
     * @param element drawing element.
     * @param hyperlink hyper link.
     */
    private void writeClickAction( Element element, Hyperlink hyperlink )
    {
        if ( hyperlink != Hyperlink.NONE )
        {
            // An existing office:event-listeners child is reused so several listeners share one
            // container; it is created only when missing.
            Node listeners = XmlUtil.findNode( element, "office:event-listeners" ); //$NON-NLS-1$
            if ( listeners == null )
            {
                // no listeners coming.
                listeners = document.createElement( "office:event-listeners" ); //$NON-NLS-1$
                element.appendChild( listeners );
            }
            Element listener = document.createElement( "presentation:event-listener" ); //$NON-NLS-1$
            listener.setAttribute( "script:event-name", "dom:click" ); //$NON-NLS-1$ //$NON-NLS-2$
            listener.setAttribute( "presentation:action", "show" ); //$NON-NLS-1$ //$NON-NLS-2$
            listener.setAttribute( "xlink:href", hyperlink.getTarget( format ) ); //$NON-NLS-1$
            listener.setAttribute( "xlink:type", "simple" ); //$NON-NLS-1$ //$NON-NLS-2$
            listener.setAttribute( "xlink:show", "embed" ); //$NON-NLS-1$ //$NON-NLS-2$
            listener.setAttribute( "xlink:actuate", "onRequest" ); //$NON-NLS-1$ //$NON-NLS-2$
            listeners.appendChild( listener );
        }
    }

    private void writeImageShape( Element element, PictureShape image )
    {
        // The href names a Pictures/ entry built by Formats.imageFileName, so the image must be
        // stored in the package under that name. draw:image also gets an empty text:p child.
        String mediaName = "Pictures/" + Formats.imageFileName( image ); //$NON-NLS-1$
        Element drawElement = document.createElement( "draw:image" ); //$NON-NLS-1$
        drawElement.setAttribute( "xlink:href", mediaName ); //$NON-NLS-1$
        drawElement.setAttribute( "xlink:type", "simple" ); //$NON-NLS-1$ //$NON-NLS-2$
        drawElement.setAttribute( "xlink:show", "embed" ); //$NON-NLS-1$ //$NON-NLS-2$
        drawElement.setAttribute( "xlink:actuate", "onLoad" ); //$NON-NLS-1$ //$NON-NLS-2$
        drawElement.appendChild( document.createElement( "text:p" ) ); //$NON-NLS-1$
        element.appendChild( drawElement );
    }

    /**
     * Writes line end points.
     *
     * @param lineShape line shape element.
     * @param element layout element.
     */
    private static void writeLineEndpoints( Element lineShape, LayoutElement element )
    {
        Point2D p0 = element.getStartPoint( );
        Point2D p1 = element.getEndPoint( );
        // Endpoints arrive in points and are converted to centimetres with UnitConverter, then
        // formatted by Formats.formatCm.
        lineShape.setAttribute( "svg:x1", Formats.formatCm( UnitConverter.pointsToCm( p0.getX( ) ) ) ); //$NON-NLS-1$
        lineShape.setAttribute( "svg:y1", Formats.formatCm( UnitConverter.pointsToCm( p0.getY( ) ) ) ); //$NON-NLS-1$
        lineShape.setAttribute( "svg:x2", Formats.formatCm( UnitConverter.pointsToCm( p1.getX( ) ) ) ); //$NON-NLS-1$
        lineShape.setAttribute( "svg:y2", Formats.formatCm( UnitConverter.pointsToCm( p1.getY( ) ) ) ); //$NON-NLS-1$
    }

    /**
     * Write layout element position and size.
     *
     * @param shape shape element.
     * @param element current layout element.
     */
    private static void writePosition( Element shape, LayoutElement element )
    {
        int rotation = element.getRotation( );
        Rectangle2D bounds = element.getBounds( );
        double x = bounds.getX( );
        double y = bounds.getY( );

        // A rotated shape gets no svg:x or svg:y. Its position goes into draw:transform as a
        // rotation, then a translate to the point Formats.rotatePosition computes from the bounds,
        // in centimetres.
        if ( rotation != 0 )
        {
            String angle = Formats.formatRadians( rotation );
            // Post rotation position.
            Point2D point2d = Formats.rotatePosition(
                                        new Rectangle2D.Double( x, y, bounds.getWidth( ), bounds.getHeight( ) ),
                                        rotation,
                                        new Point2D.Double( x, y ) );
            double x1 = UnitConverter.pointsToCm( point2d.getX( ) );
            double y1 = UnitConverter.pointsToCm( point2d.getY( ) );

            shape.setAttribute( "draw:transform", //$NON-NLS-1$
                                "rotate (" + angle + ") " + "translate (" + Formats.formatCm( x1 ) + " " + Formats.formatCm( y1 ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        }
        else
        {
            double x1 = UnitConverter.pointsToCm( x );
            double y1 = UnitConverter.pointsToCm( y );
            shape.setAttribute( "svg:x", Formats.formatCm( x1 ) ); //$NON-NLS-1$
            shape.setAttribute( "svg:y", Formats.formatCm( y1 ) ); //$NON-NLS-1$
        }
        // Width and height always come from the unrotated bounds, in both branches.
        double width = UnitConverter.pointsToCm( bounds.getWidth( ) );
        double height = UnitConverter.pointsToCm( bounds.getHeight( ) );
        shape.setAttribute( "svg:width",   Formats.formatCm( width ) ); //$NON-NLS-1$
        shape.setAttribute( "svg:height",   Formats.formatCm( height ) ); //$NON-NLS-1$
    }
}
