/*
 * Builds the styles.xml entry by registering streaming rules that rewrite the template's styles as
 * they pass through. writeBody adds the rules in a fixed order: page layout and master page first,
 * then one stroke-dash rule per DashStyle, then default-style rules chosen by exportType, and only
 * then does it call finish. StrokeDashHandler calls back into writeStrokeDash through access$000
 * to fill in each stroke-dash's attributes. exportType decides whether a page layout is written,
 * which default styles are added and which dash names are used.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.DashStyle;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.awt.geom.Point2D;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.AbstractOdpShapeWriter;
import com.priredex.export.birt37x.odp.obfuscated.Attribute;
import com.priredex.export.birt37x.odp.obfuscated.AttributeSet;
import com.priredex.export.birt37x.odp.obfuscated.DefaultStyleStep;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.SectionProperties;
import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

public final class StylesXmlWriter
    extends AbstractOdpShapeWriter
{

    private static final String STYLES_FILE_NAME = "styles.xml";
    /**
     * These are the namespace prefixes used to build qualified element and attribute names.
     */
    private static final String STYLE_NAMESPACE = "style";
    private static final String FO_NAMESPACE = "fo";
    private static final String DRAW_NAMESPACE = "draw";
    final ExportFormat exportType;

    public StylesXmlWriter( ExportFormat exportType )
    {
        this.exportType = exportType;
    }


    @Override
    public final void writeBody( final ExportDocument document )
        throws XMLStreamException, IOException
    {
        writePageLayout( document );

        final ElementRef styles =
            ElementLookup.forWriter( writer ).elementNamed( new QualifiedName( "office", "styles" ) );
        writeStrokeDashes( styles );

        final DocumentContext context = document.getContext();
        // ODT gets one unnamed paragraph default-style. ODS gets an unnamed graphic default-style
        // plus a style:style for table-cell named "Default". ODP gets a style:style for graphic
        // named "standard". Any other format adds none of these rules.
        if ( exportType == ExportFormat.ODT )
        {
            writeDefaultStyle( styles, context, "default-style", "paragraph", null );
        }
        else if ( exportType == ExportFormat.ODS )
        {
            writeDefaultStyle( styles, context, "default-style", "graphic", null );
            writeDefaultStyle( styles, context, "style", "table-cell", "Default" );
        }
        else if ( exportType == ExportFormat.ODP )
        {
            writeDefaultStyle( styles, context, "style", "graphic", "standard" );
        }
        // Runs only after all the rules above have been added.
        super.finish();
    }

    private void writeDefaultStyle( final ElementRef styles, final DocumentContext context, final String elementName,
                                    final String family, final String name )
    {
        ElementLookup doc;
        final ElementRef element = ( doc = ElementLookup.forWriter( writer ) ).elementNamed(
            new QualifiedName( STYLE_NAMESPACE, elementName ) );
        final ElementRef familyMatch =
            doc.attributeValue( new Attribute( new QualifiedName( STYLE_NAMESPACE, "family" ), family ) );
        // Matches a style:<elementName> element whose style:family equals family and, when a name
        // is given, whose style:name equals it too. For example, the ODS table-cell call matches
        // only a style:style with family "table-cell" and name "Default".
        final AllCondition match = new AllCondition( element, familyMatch );
        if ( name != null )
        {
            match.add( doc.attributeValue( new Attribute( new QualifiedName( STYLE_NAMESPACE, "name" ), name ) ) );
        }
        final RangeTracker scope = new RangeTracker( match, element );
        // A no-op step spans the matched element, from the tracker's start trigger to its end
        // trigger.
        addRule( new ElementWriter( StreamStep.NOOP, scope.startTrigger(), scope.endTrigger() ) );
        // the default style itself is written at the end of office:styles
        final DefaultStyleStep styleWriter =
            new DefaultStyleStep( writer, exportType, context, family, elementName, name );
        addRule( new ElementWriter( styleWriter, ElementRef.ALWAYS_FALSE, styles ) );
    }

    private void writePageLayout( final ExportDocument document )
    {
        // spreadsheets have no page layout of their own
        if ( exportType != ExportFormat.ODS )
        {
            final AttributeSet layoutAttributes = new AttributeSet( writer.reader, writer.handler.writer );
            final PageSize pageSize = document.getCanvas();
            // The orientation is written as its toString in lower case, so a value that prints as
            // PORTRAIT becomes "portrait".
            layoutAttributes.put( STYLE_NAMESPACE, "print-orientation", pageSize.orientation.toString()
                .toLowerCase() );
            // All four margins are zero and go through the same centimetre formatting as the page
            // size.
            layoutAttributes.put( FO_NAMESPACE, "margin-top", ColorFormatter.toCentimeters( 0.0 ) );
            layoutAttributes.put( FO_NAMESPACE, "margin-bottom", ColorFormatter.toCentimeters( 0.0 ) );
            layoutAttributes.put( FO_NAMESPACE, "margin-left", ColorFormatter.toCentimeters( 0.0 ) );
            layoutAttributes.put( FO_NAMESPACE, "margin-right", ColorFormatter.toCentimeters( 0.0 ) );

            Point2D.Double size = pageSize.getSizeInMillimeters();
            // Millimetres are divided by 10 to give centimetres; for example, a 210 x 297 mm
            // canvas gives 21.0 and 29.7.
            double width = size.getX() / 10.0;
            double height = size.getY() / 10.0;
            layoutAttributes.put( FO_NAMESPACE, "page-width", ColorFormatter.toCentimeters( width ) );
            layoutAttributes.put( FO_NAMESPACE, "page-height", ColorFormatter.toCentimeters( height ) );

            final ElementLookup doc = ElementLookup.forWriter( writer );
            final SectionProperties pageLayout =
                new SectionProperties( writer, doc.elementNamed( new QualifiedName( STYLE_NAMESPACE, "page-layout-properties" ) ) );
            // The collected attributes are attached to a rule keyed on
            // style:page-layout-properties.
            pageLayout.attributes = layoutAttributes;
            addRule( pageLayout );

            final AttributeSet masterAttributes = new AttributeSet( writer.reader, writer.handler.writer );
            // The master page's style:name comes from the document context's buildKey.
            masterAttributes.put( STYLE_NAMESPACE, "name", document.getContext().buildKey() );
            final SectionProperties master =
                new SectionProperties( writer, doc.elementNamed( new QualifiedName( STYLE_NAMESPACE, "master-page" ) ) );
            master.attributes = masterAttributes;
            addRule( master );
        }
    }

    /**
     * Adds one rule per DashStyle value that writes a draw:stroke-dash element inside
     * office:styles, where a named stroke-dash is matched.
     */
    private void writeStrokeDashes( final ElementRef styles )
    {
        final ElementLookup doc = ElementLookup.forWriter( writer );
        for ( DashStyle dash : DashStyle.values() )
        {
            final ElementRef strokeDash = doc.elementNamed( new QualifiedName( DRAW_NAMESPACE, "stroke-dash" ) );
            final QualifiedName nameAttribute = new QualifiedName( DRAW_NAMESPACE, "name" );
            final AttributePresentCondition named = new AttributePresentCondition( doc.context, nameAttribute );
            final AllCondition match = new AllCondition( strokeDash, named );
            // The range is a draw:stroke-dash element that carries a draw:name attribute, sought
            // within office:styles; each DashStyle value gets its own StrokeDashHandler on that
            // range.
            final VmlWriter within = new VmlWriter( styles, match );
            final StrokeDashHandler handler = new StrokeDashHandler( this, dash );
            addRule( new ElementWriter( handler, within.startTrigger(), within.endTrigger() ) );
        }
    }

    private void writeStrokeDash( final DashStyle dash )
        throws XMLStreamException
    {
        // draw:name comes from forFormat for this writer's export type, while draw:style is "rect"
        // for every dash.
        String name = dash.forFormat( exportType );
        writer.writeAttribute( DRAW_NAMESPACE, "name", name );
        writer.writeAttribute( DRAW_NAMESPACE, "style", "rect" );
        switch ( dash )
        {
            // DASH and LONG_DASH share identical attributes, so both produce the same pattern
            // under their own names.
            case DASH:
            case LONG_DASH:
                writer.writeAttribute( DRAW_NAMESPACE, "display-name", "Fine Dashed" );
                writer.writeAttribute( DRAW_NAMESPACE, "dots1", "1" );
                writer.writeAttribute( DRAW_NAMESPACE, "dots1-length", "0.508cm" );
                writer.writeAttribute( DRAW_NAMESPACE, "dots2", "1" );
                writer.writeAttribute( DRAW_NAMESPACE, "dots2-length", "0.508cm" );
                writer.writeAttribute( DRAW_NAMESPACE, "distance", "0.508cm" );
                return;
            // DOT sets only a single dot group and its spacing, with no dots1-length.
            case DOT:
                writer.writeAttribute( DRAW_NAMESPACE, "display-name", "Fine Dotted" );
                writer.writeAttribute( DRAW_NAMESPACE, "dots1", "1" );
                writer.writeAttribute( DRAW_NAMESPACE, "distance", "0.457cm" );
                return;
            case LONG_DASH_DOT:
                writer.writeAttribute( DRAW_NAMESPACE, "display-name", "2 Dots 1 Dash" );
                writer.writeAttribute( DRAW_NAMESPACE, "dots1", "2" );
                writer.writeAttribute( DRAW_NAMESPACE, "dots2", "1" );
                writer.writeAttribute( DRAW_NAMESPACE, "dots2-length", "0.203cm" );
                writer.writeAttribute( DRAW_NAMESPACE, "distance", "0.203cm" );
                return;
            case DASH_DOT:
                writer.writeAttribute( DRAW_NAMESPACE, "display-name", "Ultrafine 2 Dots 3 Dashes" );
                writer.writeAttribute( DRAW_NAMESPACE, "dots1", "2" );
                writer.writeAttribute( DRAW_NAMESPACE, "dots1-length", "0.051cm" );
                writer.writeAttribute( DRAW_NAMESPACE, "dots2", "3" );
                writer.writeAttribute( DRAW_NAMESPACE, "dots2-length", "0.254cm" );
                writer.writeAttribute( DRAW_NAMESPACE, "distance", "0.127cm" );
                // The first three cases return and this one breaks; nothing follows the switch, so
                // the effect is the same.
                break;
            // Any other DashStyle value, if one exists, gets only draw:name and draw:style.
            default:
                break;
        }
    }

    public final String getPartName()
    {
        // The part name and the entry name are both styles.xml.
        return STYLES_FILE_NAME;
    }

    public final String getEntryName()
    {
        return STYLES_FILE_NAME;
    }

    /**
     * Static entry point that lets StrokeDashHandler reach the private writeStrokeDash.
     */
    static void access$000( StylesXmlWriter stylesWriter, DashStyle dash )
        throws XMLStreamException
    {
        stylesWriter.writeStrokeDash( dash );
    }
}
