package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import javax.xml.stream.XMLStreamException;

/**
 * Writes the presentation body, one draw:page per page with its elements drawn as shapes.
 */
final class PresentationBodyWriter
    extends AbstractPageBodyWriter
{
    private ShapeWriter shapeWriter;

    PresentationBodyWriter( OdfXmlWriter writer, ElementBuffer buffer, ExportDocument document )
    {
        super( writer, buffer, document );
        shapeWriter = new ShapeWriter( writer, ExportFormat.ODP, document.getContext() );
    }

    @Override
    final void writePage( Page page )
        throws XMLStreamException
    {
        for ( Shape element : page.getElements() )
        {
            shapeWriter.write( element );
        }
        // Pending elements are flushed after each page, so output from one page does not carry
        // over into the next.
        flushElements();
    }

    private void flushElements()
        throws XMLStreamException
    {
        new ElementFlusher( this.writer.state.context ).flush();
    }

    @Override
    final void writePrologue()
        throws XMLStreamException
    {
        // Both writers are created from the same stream and context before either one writes.
        final StartElementWriter startWriter = new StartElementWriter( this.writer.stream, this.writer.state.context );
        final FooterWriter attributes = new FooterWriter( this.writer.stream, this.writer.state.context );
        startWriter.write();
        attributes.write();
    }

    @Override
    final void writePageStart( Page page, StartElementWriter startWriter, FooterWriter attributes )
        throws XMLStreamException
    {
        startWriter.element( "draw", "page" );
        attributes.addAttribute( "draw", "name", page.getName() );
        attributes.addAttribute( "draw", "style-name", AbstractContentXmlWriter.getStyleName( page ) );
        // Every page uses the "Default" master page.
        attributes.addAttribute( "draw", "master-page-name", "Default" );
    }
}
