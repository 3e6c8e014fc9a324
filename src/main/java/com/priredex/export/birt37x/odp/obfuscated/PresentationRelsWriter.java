/*
 * Rewrites ppt/_rels/presentation.xml.rels so the presentation part can reach each slide beyond
 * the first. writeBody registers one rule on the Relationships root, whose step appends a slide
 * Relationship for each extra page, then finishes the entry.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;

final class PresentationRelsWriter
extends AbstractOdpShapeWriter {
    private static final String RELS_PATH = "ppt/_rels/presentation.xml.rels";

    @Override
    public final void writeBody(ExportDocument document) throws XMLStreamException, IOException {
        List pages = document.getPages();
        StreamStep stepper = this.newRelationsWriter(pages);
        ElementRef root = ElementLookup.forWriter(super.writer).elementNamed(new QualifiedName("Relationships"));
        ElementWriter writer = new ElementWriter(stepper, ElementRef.ALWAYS_FALSE, root);
        super.addRule(writer);
        super.finish();
    }

    private StreamStep newRelationsWriter(final List<Page> pages) {
        return new StreamStep() {

            @Override
            public final void run() throws XMLStreamException {
                // the first slide is already part of the template
                if (pages.size() != 1) {
                    // With 3 pages this writes rId12 to slides/slide2.xml and rId13 to
                    // slides/slide3.xml. The offset 10 must equal RID_BASE in
                    // PresentationPartWriter, or the ids in the slide id list will not match
                    // these.
                    for (int i = 2; i < pages.size() + 1; ++i) {
                        PresentationRelsWriter.this.writer.startElement("Relationship");
                        PresentationRelsWriter.this.writer.writeAttribute("Id", "rId" + String.valueOf(i + 10));
                        PresentationRelsWriter.this.writer.writeAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide");
                        PresentationRelsWriter.this.writer.writeAttribute("Target", "slides/slide" + i + ".xml");
                        PresentationRelsWriter.this.writer.handler.writer.writeEndElement();
                    }
                }
            }
        };
    }

    /**
     * The template entry and the output entry use the same path.
     */
    @Override
    public final String getPartName() {
        return RELS_PATH;
    }

    @Override
    public final String getEntryName() {
        return RELS_PATH;
    }
}
