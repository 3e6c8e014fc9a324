/*
 * Rewrites ppt/presentation.xml from the template for the whole document. writeBody registers two
 * rules and then finishes. The first sets the slide size element's cx and cy to the canvas size
 * converted to EMU. The second appends a slide id entry to the slide id list for each page after
 * the first. Each entry's relationship id must match the one PresentationRelsWriter writes for the
 * same slide, so RID_BASE has to stay 10.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.PageSize;
import com.priredex.export.birt.odt.obfuscated.UnitConverter;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;

final class PresentationPartWriter
extends AbstractOdpShapeWriter {
    private static final String PRESENTATION_PATH = "ppt/presentation.xml";
    private static final int SLIDE_ID_BASE = 255;
    /**
     * Offset for relationship ids. With i starting at 2 it yields rId12 upward, matching the i +
     * 10 ids in PresentationRelsWriter.
     */
    private static int RID_BASE;

    @Override
    public final void writeBody(ExportDocument document) throws XMLStreamException, IOException {
        ElementLookup xmlFactory = ElementLookup.forWriter(super.writer);
        ElementRef slideSizeElement = xmlFactory.elementNamed(new QualifiedName("p", "sldSz"));
        SectionProperties slideSizeProperties = new SectionProperties(super.writer, slideSizeElement);
        AttributeSet attributes = new AttributeSet(this.writer.reader, this.writer.handler.writer);
        attributes.put(new Attribute(new QualifiedName("type"), null));
        PageSize pageInfo = document.getCanvas();
        Point2D.Double dimension = pageInfo.getSize();
        attributes.put(new Attribute(new QualifiedName("cx"), String.valueOf(UnitConverter.toEmu(dimension.getX()))));
        attributes.put(new Attribute(new QualifiedName("cy"), String.valueOf(UnitConverter.toEmu(dimension.getY()))));
        slideSizeProperties.attributes = attributes;
        this.addRule(slideSizeProperties);
        ElementRef slideIdListElement = xmlFactory.elementNamed(new QualifiedName("p", "sldIdLst"));
        // Read once here and captured by the step below, which reads the list only when its run
        // method is called.
        final List pages = document.getPages();
        final StreamStep stepper = new StreamStep() {

            @Override
            public final void run() throws XMLStreamException {
                // the first slide is already part of the template
                if (pages.size() != 1) {
                    // Slides are numbered from 2; with 3 pages this writes ids 257 and 258, with
                    // rId12 and rId13.
                    for (int i = 2; i < pages.size() + 1; ++i) {
                        PresentationPartWriter.this.writer.startElement("p", "sldId");
                        PresentationPartWriter.this.writer.writeAttribute("id", String.valueOf(i + 255));
                        PresentationPartWriter.this.writer.writeAttribute("r", "id", "rId" + String.valueOf(i + RID_BASE));
                        PresentationPartWriter.this.writer.handler.writer.writeEndElement();
                    }
                }
            }
        };
        // Registered after the slide size rule and before finish, so both rules are in place when
        // finish runs.
        ElementWriter entryWriter = new ElementWriter(stepper, ElementRef.ALWAYS_FALSE, slideIdListElement);
        this.addRule(entryWriter);
        super.finish();
    }

    /**
     * Builds a step identical to the one in writeBody for a given page list.
     */
    private StreamStep newSlideIdWriter(final List<Page> pages) {
        return new StreamStep() {

            @Override
            public final void run() throws XMLStreamException {
                if (pages.size() != 1) {
                    for (int i = 2; i < pages.size() + 1; ++i) {
                        PresentationPartWriter.this.writer.startElement("p", "sldId");
                        PresentationPartWriter.this.writer.writeAttribute("id", String.valueOf(i + 255));
                        PresentationPartWriter.this.writer.writeAttribute("r", "id", "rId" + String.valueOf(i + RID_BASE));
                        PresentationPartWriter.this.writer.handler.writer.writeEndElement();
                    }
                }
            }
        };
    }

    /**
     * Builds the same slide size attributes that writeBody puts on p:sldSz.
     */
    private AttributeSet buildSlideSizeAttributes(ExportDocument document) {
        AttributeSet attributes = new AttributeSet(this.writer.reader, this.writer.handler.writer);
        attributes.put(new Attribute(new QualifiedName("type"), null));
        PageSize pageInfo = document.getCanvas();
        Point2D.Double dimension = pageInfo.getSize();
        attributes.put(new Attribute(new QualifiedName("cx"), String.valueOf(UnitConverter.toEmu(dimension.getX()))));
        attributes.put(new Attribute(new QualifiedName("cy"), String.valueOf(UnitConverter.toEmu(dimension.getY()))));
        return attributes;
    }

    /**
     * The template entry that is read and the output entry that is written share one path.
     */
    @Override
    public final String getPartName() {
        return PRESENTATION_PATH;
    }

    @Override
    public final String getEntryName() {
        return PRESENTATION_PATH;
    }

    static {
        RID_BASE = 10;
    }
}
