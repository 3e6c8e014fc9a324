package com.priredex.export.birt.odt.obfuscated;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

final class PresentationPart extends AbstractXmlWriter
{
    private static final String PRESENTATION_PATH = "ppt/presentation.xml"; //$NON-NLS-1$

    /**
     * Slide ids are index plus 0xFF, so the second page gets id 257.
     */
    private static final int SLIDE_ID_BASE = 0xFF;
    /**
     * This offset must match the "rId" numbering in PresentationRelsPart, which adds 10 as well,
     * so page 2 maps to rId12 in both files.
     */
    private static int RID_BASE = 10;

    @Override
    public void writeContent(ExportDocument document) throws XMLStreamException, IOException
    {
        ElementLookup presentationLookup = ElementLookup.forWriter(writer);
        // The slide size is written in EMUs taken from the document canvas.
        ElementRef root = presentationLookup.findElement(new QName("p", "sldSz"));

        ElementNode sldSz = new ElementNode(writer, root);
        sldSz.setElement(buildSldSize(document));

        writeElement(sldSz);

        ElementRef sldIdRoot = presentationLookup.findElement(new QName("p", "sldIdLst"));
        List<Page> pages = document.getPages();
        ChildWriter slideList = createSlideIdWriter(pages);
        ContentPartWriter listWriter = new ContentPartWriter(slideList, ElementRef.NAMESPACES, sldIdRoot);
        writeChildren(listWriter);
        super.end();
    }

    private ChildWriter createSlideIdWriter(List<Page> pages)
    {
        return new ChildWriter()
        {
            @Override
            public void write() throws XMLStreamException
            {
                // The template already holds the first slide, so entries start at page 2 and a
                // single page adds nothing.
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

    private FooterWriter buildSldSize(ExportDocument document)
    {
        FooterWriter sldSz = new FooterWriter(writer.root, writer.output.namespaces);
        // The type attribute is added with a null value.
        sldSz.addAttribute(new Attribute(new AttributeName("type"), null));

        PageSize size = document.getCanvas();
        Point2D.Double dimensions = size.dimensions;
        sldSz.addAttribute(new Attribute(new AttributeName("cx"), String.valueOf(UnitConverter.toEmu(dimensions.getX()))));
        sldSz.addAttribute(new Attribute(new AttributeName("cy"), String.valueOf(UnitConverter.toEmu(dimensions.getY()))));

        return sldSz;
    }

    @Override
    public String getPartName()
    {
        return PRESENTATION_PATH;
    }

    public String getPartUri()
    {
        return PRESENTATION_PATH;
    }
}
