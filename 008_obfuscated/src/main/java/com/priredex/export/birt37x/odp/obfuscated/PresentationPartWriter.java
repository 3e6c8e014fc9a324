package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.PageSize;

import java.awt.Dimension;
import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

final class PresentationPartWriter
extends AbstractOdpShapeWriter {
    private static final String PRESENTATION_PATH = "ppt/presentation.xml";
    private static final int SLIDE_ID_BASE = 255;
    private static int RID_BASE;

    @Override
    public final void writeBody(ExportDocument document) throws XMLStreamException, IOException {
        XmlFactory xmlFactory = XmlFactory.create(super.xmlWriter);
        XmlElement slideSizeElement = xmlFactory.element(new QualifiedName("p", "sldSz"));
        SectionProperties slideSizeProperties = new SectionProperties(super.xmlWriter, slideSizeElement);
        ExportDocument document2 = document;
        PresentationPartWriter presentationPartWriter = this;
        AttributeSet attributes = new AttributeSet(presentationPartWriter.xmlWriter.reader, presentationPartWriter.xmlWriter.handler.namespaceContext);
        // The type attribute is given a null value.
        attributes.add(new Attribute(new AttributeName("type"), null));
        PageSize pageInfo = document2.getCanvas();
        Dimension dimension = pageInfo.size;
        // The page size is converted to EMU, which is the unit OOXML uses for slide dimensions.
        attributes.add(new Attribute(new AttributeName("cx"), String.valueOf(Units.toEmu(dimension.getWidth()))));
        attributes.add(new Attribute(new AttributeName("cy"), String.valueOf(Units.toEmu(dimension.getHeight()))));
        slideSizeProperties.attributes = attributes;
        this.writeSection(slideSizeProperties);
        XmlElement slideIdListElement = xmlFactory.element(new QualifiedName("p", "sldIdLst"));
        final List pages = document.getPages();
        final StreamStep stepper = new StreamStep() {

            @Override
            public final void run() throws XMLStreamException {
                // the first slide is already part of the template
                if (pages.size() != 1) {
                    // Slide 1 already exists in the template, so ids start at slide 2. That slide
                    // gets id 257 and rId12, which must match the rIds written by
                    // PresentationRelsWriter.
                    for (int i = 2; i < pages.size() + 1; ++i) {
                        PresentationPartWriter.this.xmlWriter.startElement("p", "sldId");
                        PresentationPartWriter.this.xmlWriter.writeElement("id", String.valueOf(i + 255));
                        PresentationPartWriter.this.xmlWriter.writeStartElementInNamespace("r", "id", "rId" + String.valueOf(i + RID_BASE));
                        PresentationPartWriter.this.xmlWriter.handler.streamWriter.writeEndElement();
                    }
                }
            }
        };
        ManifestEntryWriter entryWriter = new ManifestEntryWriter(stepper, XmlElement.EMPTY_ELEMENT, slideIdListElement);
        this.writeManifest(entryWriter);
        super.closeCurrent();
    }

    private StreamStep newSlideIdWriter(final List<Page> pages) {
        return new StreamStep() {

            @Override
            public final void run() throws XMLStreamException {
                if (pages.size() != 1) {
                    // Same loop as the stepper in writeBody. Keep the id and rId arithmetic
                    // identical in both.
                    for (int i = 2; i < pages.size() + 1; ++i) {
                        PresentationPartWriter.this.xmlWriter.startElement("p", "sldId");
                        PresentationPartWriter.this.xmlWriter.writeElement("id", String.valueOf(i + 255));
                        PresentationPartWriter.this.xmlWriter.writeStartElementInNamespace("r", "id", "rId" + String.valueOf(i + RID_BASE));
                        PresentationPartWriter.this.xmlWriter.handler.streamWriter.writeEndElement();
                    }
                }
            }
        };
    }

    private AttributeSet buildSlideSizeAttributes(ExportDocument document) {
        AttributeSet attributes = new AttributeSet(this.xmlWriter.reader, this.xmlWriter.handler.namespaceContext);
        attributes.add(new Attribute(new AttributeName("type"), null));
        PageSize pageInfo = document.getCanvas();
        Dimension dimension = pageInfo.size;
        attributes.add(new Attribute(new AttributeName("cx"), String.valueOf(Units.toEmu(dimension.getWidth()))));
        attributes.add(new Attribute(new AttributeName("cy"), String.valueOf(Units.toEmu(dimension.getHeight()))));
        return attributes;
    }

    @Override
    public final String getPath() {
        return PRESENTATION_PATH;
    }

    @Override
    public final String getEntryName() {
        return PRESENTATION_PATH;
    }

    static {
        // RID_BASE must equal the 10 that PresentationRelsWriter adds, or the slide ids will
        // reference relationships that do not exist.
        RID_BASE = 10;
    }
}
