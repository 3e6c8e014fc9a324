package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.DashStyle;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.awt.geom.Point2D;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes styles.xml by registering rules that rewrite the template's styles part while it streams
 * through; the page layout, stroke dashes and default styles are registered before process runs.
 */
final class StylesXmlWriter
    extends AbstractXmlWriter
{

    private static final String STYLES_FILE_NAME = "styles.xml";
    private static final String STYLE_NAMESPACE = "style";
    private static final String FO_NAMESPACE = "fo";
    private static final String DRAW_NAMESPACE = "draw";
    final ExportFormat exportType;

    StylesXmlWriter( ExportFormat exportType )
    {
        this.exportType = exportType;
    }


    @Override
    public final void write( final ExportDocument document )
        throws XMLStreamException, IOException
    {
        // Page layout rules are added first, so they are registered ahead of the stroke-dash and
        // default-style rules.
        writePageLayout( document );

        final Selector styles =
            XmlDocument.create( writer ).createElement( new ElementName( "office", "styles" ) );
        writeStrokeDashes( styles );

        final DocumentContext context = document.getContext();
        // Each format gets the default styles its template expects; any other format gets none,
        // only the page layout and dashes.
        if ( exportType == ExportFormat.ODT )
        {
            writeDefaultStyle( styles, context, "default-style", "paragraph", null );
        }
        else if ( exportType == ExportFormat.ODS )
        {
            writeDefaultStyle( styles, context, "default-style", "graphic", null );
            // Spreadsheets also need a named "Default" table-cell style besides the graphic
            // default.
            writeDefaultStyle( styles, context, "style", "table-cell", "Default" );
        }
        else if ( exportType == ExportFormat.ODP )
        {
            writeDefaultStyle( styles, context, "style", "graphic", "standard" );
        }
        // Nothing is written until this runs; every rule above only takes effect during
        // processing.
        super.process();
    }

    /**
     * Registers two rules: one that drops any existing matching default style from the template,
     * and one that writes a fresh one at the end of office:styles.
     */
    private void writeDefaultStyle( final Selector styles, final DocumentContext context, final String elementName,
                                    final String family, final String name )
    {
        XmlDocument doc;
        final Selector element = ( doc = XmlDocument.create( writer ) ).createElement(
            new ElementName( STYLE_NAMESPACE, elementName ) );
        final Selector familyMatch =
            doc.createAttribute( new AttributeValue( new AttributeName( STYLE_NAMESPACE, "family" ), family ) );
        final AllOf match = new AllOf( element, familyMatch );
        // With a null name only element and family must match, so any style of that family is
        // dropped.
        if ( name != null )
        {
            match.add( doc.createAttribute( new AttributeValue( new AttributeName( STYLE_NAMESPACE, "name" ), name ) ) );
        }
        final ElementScope scope = new ElementScope( match, element );
        addElement( new HandlerRule( ElementHandler.NOOP, new KClosure( scope ), new KClosure2( scope ) ) );
        // the default style itself is written at the end of office:styles
        final DefaultStyleWriter styleWriter =
            new DefaultStyleWriter( writer, exportType, context, family, elementName, name );
        addElement( new HandlerRule( styleWriter, Selector.ANY, styles ) );
    }

    private void writePageLayout( final ExportDocument document )
    {
        // spreadsheets have no page layout of their own
        if ( exportType != ExportFormat.ODS )
        {
            final FooterWriter layoutAttributes = new FooterWriter( writer.stream, writer.state.context );
            final PageSize pageSize = document.getCanvas();
            layoutAttributes.attribute( STYLE_NAMESPACE, "print-orientation", pageSize.orientation.toString()
                .toLowerCase() );
            // All margins are zero, so the page area is the full canvas.
            layoutAttributes.attribute( FO_NAMESPACE, "margin-top", UnitConverter.format( 0.0 ) );
            layoutAttributes.attribute( FO_NAMESPACE, "margin-bottom", UnitConverter.format( 0.0 ) );
            layoutAttributes.attribute( FO_NAMESPACE, "margin-left", UnitConverter.format( 0.0 ) );
            layoutAttributes.attribute( FO_NAMESPACE, "margin-right", UnitConverter.format( 0.0 ) );

            Point2D.Double size = pageSize.getSizeInMillimeters();
            double width = size.getX() / 10.0;
            double height = size.getY() / 10.0;
            layoutAttributes.attribute( FO_NAMESPACE, "page-width", UnitConverter.format( width ) );
            layoutAttributes.attribute( FO_NAMESPACE, "page-height", UnitConverter.format( height ) );

            final XmlDocument doc = XmlDocument.create( writer );
            final ElementNode pageLayout =
                new ElementNode( writer, doc.createElement( new ElementName( STYLE_NAMESPACE, "page-layout-properties" ) ) );
            pageLayout.footer = layoutAttributes;
            addElement( pageLayout );

            final FooterWriter masterAttributes = new FooterWriter( writer.stream, writer.state.context );
            // The master page is named by the context key.
            masterAttributes.attribute( STYLE_NAMESPACE, "name", document.getContext().buildKey() );
            final ElementNode master =
                new ElementNode( writer, doc.createElement( new ElementName( STYLE_NAMESPACE, "master-page" ) ) );
            master.footer = masterAttributes;
            addElement( master );
        }
    }

    /**
     * Adds one rule per DashStyle value that writes a draw:stroke-dash element inside
     * office:styles, where a named stroke-dash is matched.
     */
    private void writeStrokeDashes( final Selector styles )
    {
        final XmlDocument doc = XmlDocument.create( writer );
        for ( DashStyle dash : DashStyle.values() )
        {
            final Selector strokeDash = doc.createElement( new ElementName( DRAW_NAMESPACE, "stroke-dash" ) );
            final AttributeName nameAttribute = new AttributeName( DRAW_NAMESPACE, "name" );
            final HasAttribute named = new HasAttribute( doc.registry, nameAttribute );
            final AllOf match = new AllOf( strokeDash, named );
            final Within within = new Within( styles, match );
            final StrokeDashHandler handler = new StrokeDashHandler( this, dash );
            addElement( new HandlerRule( handler, within.getStart(), within.getEnd() ) );
        }
    }

    /**
     * Writes the attributes of one dash element; the caller has already opened the element and
     * closes it afterwards.
     */
    private void writeStrokeDash( final DashStyle dash )
        throws XMLStreamException
    {
        // The dash name depends on the export type.
        String name = dash.getName( exportType );
        writer.attribute( DRAW_NAMESPACE, "name", name );
        writer.attribute( DRAW_NAMESPACE, "style", "rect" );
        switch ( dash )
        {
            // DASH and LONG_DASH share one pattern, so both come out looking the same.
            case DASH:
            case LONG_DASH:
                writer.attribute( DRAW_NAMESPACE, "display-name", "Fine Dashed" );
                writer.attribute( DRAW_NAMESPACE, "dots1", "1" );
                writer.attribute( DRAW_NAMESPACE, "dots1-length", "0.508cm" );
                writer.attribute( DRAW_NAMESPACE, "dots2", "1" );
                writer.attribute( DRAW_NAMESPACE, "dots2-length", "0.508cm" );
                writer.attribute( DRAW_NAMESPACE, "distance", "0.508cm" );
                return;
            case DOT:
                writer.attribute( DRAW_NAMESPACE, "display-name", "Fine Dotted" );
                writer.attribute( DRAW_NAMESPACE, "dots1", "1" );
                writer.attribute( DRAW_NAMESPACE, "distance", "0.457cm" );
                return;
            case LONG_DASH_DOT:
                writer.attribute( DRAW_NAMESPACE, "display-name", "2 Dots 1 Dash" );
                writer.attribute( DRAW_NAMESPACE, "dots1", "2" );
                writer.attribute( DRAW_NAMESPACE, "dots2", "1" );
                writer.attribute( DRAW_NAMESPACE, "dots2-length", "0.203cm" );
                writer.attribute( DRAW_NAMESPACE, "distance", "0.203cm" );
                return;
            case DASH_DOT:
                writer.attribute( DRAW_NAMESPACE, "display-name", "Ultrafine 2 Dots 3 Dashes" );
                writer.attribute( DRAW_NAMESPACE, "dots1", "2" );
                writer.attribute( DRAW_NAMESPACE, "dots1-length", "0.051cm" );
                writer.attribute( DRAW_NAMESPACE, "dots2", "3" );
                writer.attribute( DRAW_NAMESPACE, "dots2-length", "0.254cm" );
                writer.attribute( DRAW_NAMESPACE, "distance", "0.127cm" );
                break;
            // Any other value gets only name and style, with no dot attributes.
            default:
                break;
        }
    }

    public final String getFileName()
    {
        return STYLES_FILE_NAME;
    }

    public final String getEntryName()
    {
        return STYLES_FILE_NAME;
    }

    /**
     * Lets StrokeDashHandler call the private writeStrokeDash.
     */
    static void access$000( StylesXmlWriter stylesWriter, DashStyle dash )
        throws XMLStreamException
    {
        stylesWriter.writeStrokeDash( dash );
    }
}
