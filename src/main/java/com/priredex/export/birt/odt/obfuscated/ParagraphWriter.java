/*
 * Writes each page as one text:p element whose style-name is "BR" plus the page number, matching
 * the styles OdtDocumentBuilder writes. The page's shapes are written in list order by a
 * ShapeWriter2 for ODT. Before each page, handleElement calls finish, which opens a SectionOpener
 * on the underlying stream writer.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.AbstractXmlProcessor;
import com.priredex.export.birt37x.odp.obfuscated.BodyWriter;
import com.priredex.export.birt37x.odp.obfuscated.SectionOpener;
import com.priredex.export.birt37x.odp.obfuscated.ShapeWriter2;
import com.priredex.export.birt37x.odp.obfuscated.XmlStreamHandler;

/**
 * Writes each page as an ODT paragraph containing the page's shapes.
 */
final class ParagraphWriter extends AbstractXmlProcessor {

    private ShapeWriter2 contentWriter;

    ParagraphWriter(XmlStreamHandler writer, BodyWriter cs, ExportDocument document) {
        super(writer, cs, document);
        this.contentWriter = new ShapeWriter2(writer, ExportFormat.ODT, document.getContext());
    }

    @Override
    protected void handleElement(Page page) throws XMLStreamException {
        // finish runs first on every page, so a SectionOpener is opened before the paragraph
        // starts.
        this.finish();
        this.context.startElement("text", "p");
        this.context.writeAttribute("text", "style-name", "BR" + page.getPageNumber());

        // A page with no items still yields an empty text:p, because getItems returns a fresh
        // empty list.
        for (Shape item : page.getItems()) {
            contentWriter.writeShape(item);
        }

        this.context.endElement();
    }

    @Override
    protected void finish() throws XMLStreamException {
        // A new SectionOpener is created on each call, and nothing is kept between calls.
        SectionOpener sectionOpener = new SectionOpener(this.context.handler.writer);
        sectionOpener.open();
    }
}
