/*
 * Describes a PPTX package built from the template.pptx entry. getEntryWriters lists the parts
 * written from the whole document, including the presentation part and its relationships that
 * register slides after the first. getManifestEntries lists the parts produced per page: a slide
 * relationships part whose output name follows the page number, and the slide part itself.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import java.util.ArrayList;
import java.util.List;

import com.priredex.export.birt.odt.obfuscated.PackageWriter;

public final class PptxTemplate
extends PackageWriter {
    public PptxTemplate() {
        super(ExportFormat.PPTX, "template.pptx");
    }

    @Override
    protected final List<PackageEntryWriter> getEntryWriters() {
        ArrayList<PackageEntryWriter> writers = new ArrayList<PackageEntryWriter>();
        writers.add(new ContentTypesPart(ExportFormat.PPTX));
        writers.add(new AppPropertiesPart());
        writers.add(new CorePropertiesWriter());
        writers.add(new PresentationPartWriter());
        writers.add(new PresentationRelsWriter());
        return writers;
    }

    @Override
    protected final List<ContentEntry> getManifestEntries(ExportDocument document) {
        ArrayList<ContentEntry> entries = new ArrayList<ContentEntry>();
        // getPartName names the template entry to read, while serialize names the output entry for
        // each page.
        entries.add(new RelationshipsPart(ExportFormat.PPTX){

            @Override
            final String serialize(Page page) {
                // Page 3 yields ppt/slides/_rels/slide3.xml.rels, read from the slide1 template
                // entry.
                return "ppt/slides/_rels/slide" + page.pageNumber + ".xml.rels";
            }

            @Override
            public final String getPartName() {
                return "ppt/slides/_rels/slide1.xml.rels";
            }
        });
        // The slide part takes the document so that its shape writers can share the document
        // context.
        entries.add(new SlidePartWriter(document));
        return entries;
    }

    /**
     * Builds the same slide relationships entry as the one created inline in getManifestEntries.
     */
    private ContentEntry slideRelsPart() {
        return new RelationshipsPart(ExportFormat.PPTX){

            @Override
            final String serialize(Page page) {
                return "ppt/slides/_rels/slide" + page.pageNumber + ".xml.rels";
            }

            @Override
            public final String getPartName() {
                return "ppt/slides/_rels/slide1.xml.rels";
            }
        };
    }
}
