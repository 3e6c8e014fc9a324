/*
 * Supplies the ODP-specific parts of content writing. writeBody2 registers the streaming rules
 * that place the page bodies, and writePageStyle writes one drawing-page style per page.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Visibility;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.BodyWriter;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;

final class PresentationContentWriter
    extends AbstractContentXmlWriter
{
    PresentationContentWriter()
    {
        super( ExportFormat.ODP );
    }

    @Override
    final void writeBody2( ExportDocument document )
        throws XMLStreamException
    {
        ElementLookup doc;
        // The rules key on the template's draw:page and presentation:settings elements. The one
        // BodyWriter is both registered as a rule and handed to PresentationBodyWriter, so both
        // act on the same instance.
        final ElementRef page = ( doc = ElementLookup.forWriter( this.writer ) ).elementNamed( new QualifiedName( "draw", "page" ) );
        final ElementRef settings = doc.elementNamed( new QualifiedName( "presentation", "settings" ) );
        final ElementPair pair = new ElementPair( page, settings );
        final BodyWriter buffer = new BodyWriter( this.writer.reader, pair, pair );
        addRule( buffer );
        final PresentationBodyWriter bodyWriter = new PresentationBodyWriter( this.writer, buffer, document );
        addRule( new ElementWriter( bodyWriter, settings, ElementRef.ALWAYS_FALSE ) );
    }

    @Override
    final void writePageStyle( ExportDocument document, Page page )
        throws XMLStreamException
    {
        this.writer.startElement( "style", "style" );
        // This is the same getStyleName value that PresentationBodyWriter puts in draw:style-name,
        // which links each page to this style.
        this.writer.writeAttribute( "style", "name", AbstractContentXmlWriter.getStyleName( page ) );
        this.writer.writeAttribute( "style", "family", "drawing-page" );
        this.writer.startElement( "style", "drawing-page-properties" );
        // Only VISIBLE pages leave out the attribute; any other visibility value marks the slide
        // hidden.
        if ( page.visibility != Visibility.VISIBLE )
        {
            this.writer.writeAttribute( "presentation", "visibility", "hidden" );
        }
        this.writer.endElement();
        this.writer.endElement();
    }
}
