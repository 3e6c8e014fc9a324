/*
 * Writes only the text properties of the shared defaults context and opens no element of its own.
 * The caller must already have opened the element these properties belong to, and must close it
 * afterwards.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.DocumentContext;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

final class DefaultTextPropertiesStep implements StreamStep
{
    private StyleWriter styleWriter;
    private final DocumentContext defaults;

    private DefaultTextPropertiesStep(XmlStreamHandler stream, ExportFormat format, DocumentContext defaults)
    {
        this.defaults = defaults;
        styleWriter = new StyleWriter(stream, format);
    }

    public final void run() throws XMLStreamException, IOException
    {
        DocumentContext defaults;
        TextStyle runProps = (defaults = this.defaults).runProps;
        styleWriter.writeTextProperties(runProps);
    }
}
