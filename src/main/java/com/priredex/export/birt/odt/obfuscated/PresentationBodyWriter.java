/*
 * Writes the body of each presentation page as the ODP content streams through. handleRoot opens a
 * draw:page element with the page name, its style name and the fixed master page "Default".
 * handleElement renders each shape of the page through a single ShapeWriter and then runs a
 * ContentReader on the handler's writer. finish writes the current start element and its
 * attributes from the reader. All of these overrides of AbstractXmlProcessor hooks write to the
 * same context writer.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.AbstractXmlProcessor;
import com.priredex.export.birt37x.odp.obfuscated.AttributeSet;
import com.priredex.export.birt37x.odp.obfuscated.BodyWriter;
import com.priredex.export.birt37x.odp.obfuscated.ContentReader;
import com.priredex.export.birt37x.odp.obfuscated.XmlStartElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.XmlStreamHandler;

final class PresentationBodyWriter
    extends AbstractXmlProcessor
{
    /**
     * Built once per body writer, for the ODP format and the document's context, and reused for
     * every page and shape.
     */
    private ShapeWriter shapeWriter;

    PresentationBodyWriter( XmlStreamHandler writer, BodyWriter buffer, ExportDocument document )
    {
        super( writer, buffer, document );
        shapeWriter = new ShapeWriter( writer, ExportFormat.ODP, document.getContext() );
    }

    @Override
    protected final void handleElement( Page page )
        throws XMLStreamException
    {
        for ( Shape element : page.getElements() )
        {
            shapeWriter.write( element );
        }
        flushElements();
    }

    private void flushElements()
        throws XMLStreamException
    {
        new ContentReader( this.context.handler.writer ).write();
    }

    @Override
    protected final void finish()
        throws XMLStreamException
    {
        final XmlStartElementWriter startWriter = new XmlStartElementWriter( this.context.reader, this.context.handler.writer );
        final AttributeSet attributes = new AttributeSet( this.context.reader, this.context.handler.writer );
        startWriter.write();
        attributes.write();
    }

    @Override
    protected final void handleRoot( Page page, XmlStartElementWriter startWriter, AttributeSet attributes )
        throws XMLStreamException
    {
        startWriter.writeQualifiedStart( "draw", "page" );
        attributes.set( "draw", "name", page.getName() );
        // This is the same name that getStyleName gives the page's drawing-page style, which is
        // what links the page to that style.
        attributes.set( "draw", "style-name", AbstractContentXmlWriter.getStyleName( page ) );
        attributes.set( "draw", "master-page-name", "Default" );
    }
}
