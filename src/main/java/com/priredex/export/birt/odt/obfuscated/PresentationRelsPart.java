/*
 * Appends slide relationships to the presentation relationships part, one Relationship element for
 * each page after the first. writeBody registers the step against the Relationships root and then
 * calls finish. The Id values use the same i + 10 numbering that PresentationPart writes into its
 * sldId r:id attributes, and each Target names the matching slide file.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.AbstractOdpShapeWriter;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

final class PresentationRelsPart extends AbstractOdpShapeWriter
{
    private static final String RELS_PATH = "ppt/_rels/presentation.xml.rels"; //$NON-NLS-1$

    @Override
    public void writeBody(ExportDocument document) throws XMLStreamException, IOException
    {
        ElementLookup presentationLookup = ElementLookup.forWriter(writer);
        ElementRef root = presentationLookup.elementNamed(new QualifiedName("Relationships"));

        List<Page> pages = document.getPages();
        StreamStep relationship = createRelationWriter(pages);
        ElementWriter listWriter = new ElementWriter(relationship, ElementRef.ALWAYS_FALSE, root);
        addRule(listWriter);
        super.finish();
    }

    private StreamStep createRelationWriter(List<Page> pages)
    {
        return new StreamStep()
        {
            private static final String RID_BASE = "rId"; //$NON-NLS-1$
            // The Office Open XML relationship type for a slide.
            private static final String TYPE_BASE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide"; //$NON-NLS-1$
            private static final String TARGET_BASE = "slides/slide"; //$NON-NLS-1$

            @Override
            public void run() throws XMLStreamException
            {
                // A single page, or an empty list, produces no Relationship elements.
                if (pages.size() == 1)
                    return;
                // Relationship
                for (int i = 2; i < pages.size() + 1; i++)
                {
                    writer.startElement("Relationship"); //$NON-NLS-1$
                    writer.writeAttribute("Id", RID_BASE + String.valueOf(i + 10)); //$NON-NLS-1$

                    writer.writeAttribute("Type", TYPE_BASE); //$NON-NLS-1$
                    writer.writeAttribute("Target", TARGET_BASE + i + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
                    writer.endElement();
                }
            }
        };

    }

    @Override
    public String getPartName()
    {
        return RELS_PATH;
    }

    @Override
    public String getEntryName()
    {
        return RELS_PATH;
    }
}
