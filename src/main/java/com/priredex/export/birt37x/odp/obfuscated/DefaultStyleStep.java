/*
 * Writes one style element for a given ODF style family. It opens the element under the supplied
 * element name and tags it with the family and, if set, a name. It then emits the paragraph and
 * text properties held in the shared defaults context and closes the element.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.DocumentContext;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public final class DefaultStyleStep implements StreamStep
{
    private StyleWriter styleWriter;
    private final DocumentContext defaults;
    private final XmlStreamHandler xmlWriter;
    private String family;
    private String elementName;
    private String name;

    /**
     * The style writer shares this step's stream handler, so the properties it writes go inside
     * the element that run opens.
     */
    public DefaultStyleStep(XmlStreamHandler xmlWriter, ExportFormat format, DocumentContext defaults, String family, String elementName, String name)
    {
        this.xmlWriter = xmlWriter;
        this.defaults = defaults;
        this.family = family;
        this.elementName = elementName;
        this.name = name;
        styleWriter = new StyleWriter(xmlWriter, format);
    }

    public final void run() throws XMLStreamException, IOException
    {
        DocumentContext defaults;
        ParagraphStyle paragraphProps = (defaults = this.defaults).paragraphProps;
        DocumentContext defaults1;
        TextStyle runProps = (defaults1 = this.defaults).runProps;
        this.xmlWriter.startElement("style", elementName);
        this.xmlWriter.writeAttribute("style", "family", family);
        // When name is null the element carries only the family attribute.
        if (name != null)
        {
            this.xmlWriter.writeAttribute("style", "name", name);
        }

        // Paragraph properties are written before text properties, and both come from the same
        // defaults context read at the top of run.
        styleWriter.writeParagraphProperties(paragraphProps);
        styleWriter.writeTextProperties(runProps);
        XmlStreamHandler xmlWriter;
        WriterContext context;
        (context = (xmlWriter = this.xmlWriter).handler).endElement();
    }
}
