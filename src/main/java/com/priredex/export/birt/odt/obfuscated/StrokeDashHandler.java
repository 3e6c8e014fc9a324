/*
 * Acts as a StreamStep that, when run, emits one draw:stroke-dash element for its DashStyle. It
 * opens the element on the styles writer, lets StylesXmlWriter fill in that dash's attributes
 * through access$000, and then closes the element.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.DashStyle;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

final class StrokeDashHandler
    implements StreamStep
{
    private DashStyle dash;
    private StylesXmlWriter stylesWriter;

    StrokeDashHandler( StylesXmlWriter stylesWriter, DashStyle dash )
    {
        this.stylesWriter = stylesWriter;
        this.dash = dash;
    }

    @Override
    public final void run()
        throws XMLStreamException
    {
        stylesWriter.writer.startElement( "draw", "stroke-dash" );
        StylesXmlWriter.access$000( stylesWriter, dash );
        stylesWriter.writer.endElement();
    }
}
