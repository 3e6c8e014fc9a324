package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Visibility;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import javax.xml.stream.XMLStreamException;

/**
 * Content writer for presentations, where every page becomes a draw:page.
 */
final class PresentationContentWriter
    extends AbstractContentXmlWriter
{
    PresentationContentWriter()
    {
        super( ExportFormat.ODP );
    }

    @Override
    final void writeBody( ExportDocument document )
        throws XMLStreamException
    {
        XmlDocument doc;
        // The template's elements from draw:page up to presentation:settings go into a buffer, and
        // the body is written at presentation:settings.
        final Selector page = ( doc = XmlDocument.create( this.writer ) ).createElement( new ElementName( "draw", "page" ) );
        final Selector settings = doc.createElement( new ElementName( "presentation", "settings" ) );
        final SelectorPair pair = new SelectorPair( page, settings );
        final ElementBuffer buffer = new ElementBuffer( this.writer.stream, pair, pair );
        addElement( buffer );
        final PresentationBodyWriter bodyWriter = new PresentationBodyWriter( this.writer, buffer, document );
        addElement( new HandlerRule( bodyWriter, settings, Selector.ANY ) );
    }

    @Override
    final void writePageStyle( ExportDocument document, Page page )
        throws XMLStreamException
    {
        this.writer.startElement( "style", "style" );
        this.writer.attribute( "style", "name", AbstractContentXmlWriter.getStyleName( page ) );
        this.writer.attribute( "style", "family", "drawing-page" );
        this.writer.startElement( "style", "drawing-page-properties" );
        // Anything other than VISIBLE, not just one hidden state, marks the slide as hidden.
        if ( page.visibility != Visibility.VISIBLE )
        {
            this.writer.attribute( "presentation", "visibility", "hidden" );
        }
        // Two end calls close drawing-page-properties and then style:style, matching the two
        // starts above.
        this.writer.state.elements.endElement();
        this.writer.state.elements.endElement();
    }
}
