package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes the default run properties as text properties with no surrounding style element.
 */
final class DefaultTextPropertiesStep implements StreamStep
{
    private StyleWriter styleWriter;
    private final StyleDefaults defaults;

    private DefaultTextPropertiesStep(XmlStreamHandler stream, ExportFormat format, StyleDefaults defaults)
    {
        this.defaults = defaults;
        styleWriter = new StyleWriter(stream, format);
    }

    public final void run() throws XMLStreamException, IOException
    {
        StyleDefaults defaults;
        TextStyle runProps = (defaults = this.defaults).runProps;
        styleWriter.writeTextProperties(runProps);
    }
}
