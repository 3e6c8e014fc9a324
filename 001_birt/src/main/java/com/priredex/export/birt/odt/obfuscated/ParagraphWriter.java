package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import javax.xml.stream.XMLStreamException;

/**
 * Writes each page as an ODT paragraph containing the page's shapes.
 */
final class ParagraphWriter extends AbstractBlockPart {

    private ListWriter contentWriter;

    ParagraphWriter(XmlElementWriter writer, ContentStream cs, ExportDocument document) {
        super(writer, cs, document);
        this.contentWriter = new ListWriter(writer, ExportFormat.ODT, document.getContext());
    }

    @Override
    void writeParagraph(Page page) throws XMLStreamException {
        // The section is opened before the paragraph so the paragraph is written inside it.
        this.openSection();
        this.writer.startElement("text", "p");
        // This must match the "BR" + page number style written by OdtDocumentBuilder.writePage.
        this.writer.writeAttribute("text", "style-name", "BR" + page.getPageNumber());

        // Items are written in list order inside the one paragraph.
        for (Shape item : page.getItems()) {
            contentWriter.write(item);
        }

        this.writer.output.elements.end();
    }

    @Override
    void openSection() throws XMLStreamException {
        SectionOpener sectionOpener = new SectionOpener(this.writer.output.target);
        sectionOpener.open();
    }
}
