package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.DashStyle;

import javax.xml.stream.XMLStreamException;

/**
 * Writes one complete draw:stroke-dash element for a single dash value whenever its rule fires.
 */
final class StrokeDashHandler
    implements ElementHandler
{
    private DashStyle dash;
    private StylesXmlWriter stylesWriter;

    StrokeDashHandler( StylesXmlWriter stylesWriter, DashStyle dash )
    {
        this.stylesWriter = stylesWriter;
        this.dash = dash;
    }

    @Override
    public final void handle()
        throws XMLStreamException
    {
        stylesWriter.writer.startElement( "draw", "stroke-dash" );
        StylesXmlWriter.access$000( stylesWriter, dash );
        // Closes the element opened in this method, so start and end tags stay balanced.
        stylesWriter.writer.state.elements.endElement();
    }
}
