/*
 * Fills the presentation part of a slide package. It sets the slide size to the document canvas in
 * EMU and appends slide-id entries for each page after the first. writeBody registers both pieces
 * as rules against elements found through ElementLookup, then calls finish. The relationship ids
 * written here pair with the Id values that PresentationRelsPart writes, so the two classes must
 * stay in step.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.AbstractOdpShapeWriter;
import com.priredex.export.birt37x.odp.obfuscated.Attribute;
import com.priredex.export.birt37x.odp.obfuscated.AttributeSet;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.SectionProperties;
import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

final class PresentationPart extends AbstractOdpShapeWriter
{
    private static final String PRESENTATION_PATH = "ppt/presentation.xml"; //$NON-NLS-1$

    /**
     * Added to the page index to form each sldId id attribute; index 2 gives 257.
     */
    private static final int SLIDE_ID_BASE = 0xFF;
    /**
     * Added to the page index to form the r:id value; index 2 gives rId12, matching
     * PresentationRelsPart's own +10 offset.
     */
    private static int RID_BASE = 10;

    @Override
    public void writeBody(ExportDocument document) throws XMLStreamException, IOException
    {
        ElementLookup presentationLookup = ElementLookup.forWriter(writer);
        ElementRef root = presentationLookup.elementNamed(new QualifiedName("p", "sldSz"));

        SectionProperties sldSz = new SectionProperties(writer, root);
        sldSz.attributes = buildSldSize(document);

        // Rules are registered before finish, which is called last so both the size and the slide
        // list are in place when it runs.
        addRule(sldSz);

        ElementRef sldIdRoot = presentationLookup.elementNamed(new QualifiedName("p", "sldIdLst"));
        List<Page> pages = document.getPages();
        StreamStep slideList = createSlideIdWriter(pages);
        ElementWriter listWriter = new ElementWriter(slideList, ElementRef.ALWAYS_FALSE, sldIdRoot);
        addRule(listWriter);
        super.finish();
    }

    private StreamStep createSlideIdWriter(List<Page> pages)
    {
        return new StreamStep()
        {
            @Override
            public void run() throws XMLStreamException
            {
                // With one page nothing is written, and an empty list writes nothing either,
                // because the loop bound is never met.
                if (pages.size() == 1)
                    return;
                // sldId

                for (int i = 2; i < pages.size() + 1; i++)
                {
                    writer.startElement("p", "sldId");
                    writer.writeAttribute("id", String.valueOf(i + SLIDE_ID_BASE));
                    writer.writeAttribute("r", "id", "rId" + String.valueOf(i + RID_BASE));
                    writer.endElement();
                }
            }
        };
    }

    private AttributeSet buildSldSize(ExportDocument document)
    {
        AttributeSet sldSz = new AttributeSet(writer.reader, writer.handler.writer);
        sldSz.put(new Attribute(new QualifiedName("type"), null));

        PageSize size = document.getCanvas();
        Point2D.Double dimensions = size.dimensions;
        // cx and cy come from the canvas width and height, each converted to EMU through
        // UnitConverter.
        sldSz.put(new Attribute(new QualifiedName("cx"), String.valueOf(UnitConverter.toEmu(dimensions.getX()))));
        sldSz.put(new Attribute(new QualifiedName("cy"), String.valueOf(UnitConverter.toEmu(dimensions.getY()))));

        return sldSz;
    }

    @Override
    public String getPartName()
    {
        return PRESENTATION_PATH;
    }

    public String getEntryName()
    {
        return PRESENTATION_PATH;
    }
}
