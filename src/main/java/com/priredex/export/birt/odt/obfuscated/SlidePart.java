/*
 * Writes one slide part. It adds the page's shapes under p:spTree, sets the slide's show flag on
 * p:sld only when the page is not visible, and puts the page name on p:cSld. writeContent
 * registers these as rules against elements found through ElementLookup and then calls finish. The
 * shape step reads the shapeWriter and pictureWriter fields when it runs, so both must be created
 * first. The entry name depends on the inherited context's page number.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.PictureShape;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;
import com.priredex.export.birt37x.odp.obfuscated.Visibility;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.AttributeSet;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.SectionProperties;
import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

import com.priredex.export.birt37x.odp.obfuscated.TemplateWriter;

final class SlidePart extends TemplateWriter
{



    SlidePart(ExportDocument document)
    {
        // The document context is kept so that each RunContentWriter made in writeContent receives
        // it.
        options = document.getContext();
    }

    @Override
    public void writeContent(Page slide) throws XMLStreamException, IOException
    {
        // Both writers are rebuilt on each call so they are bound to the current writer before the
        // shape step that uses them runs.
        shapeWriter = new RunContentWriter(writer, ExportFormat.PPTX, options);
        pictureWriter = new PictureWriter(writer, ExportFormat.PPTX);

        ElementLookup slideLookup = ElementLookup.forWriter(writer);
        ElementRef shapesRoot = slideLookup.elementNamed(new QualifiedName("p", "spTree"));
        ElementWriter partWriter = new ElementWriter(createShapeListWriter(slide), ElementRef.ALWAYS_FALSE, shapesRoot);
        addRule(partWriter);

        // Visible slides leave p:sld as it is; other slides get show written on it.
        if (slide.visibility != Visibility.VISIBLE)
        {
            SectionProperties sldElement = buildSldElement(slide);
            addRule(sldElement);
        }
        SectionProperties cSld = buildCSld(slide);
        addRule(cSld);
        super.finish();
    }

    private SectionProperties buildCSld(Page slide)
    {
        QualifiedName cSld = new QualifiedName("p", "cSld");
        ElementLookup slideLookup = ElementLookup.forWriter(writer);
        ElementRef root = slideLookup.elementNamed(cSld);
        SectionProperties cSldNode = new SectionProperties(writer, root);

        AttributeSet cSldElement = new AttributeSet(this.writer.reader, writer.handler.writer);
        cSldElement.put("name", slide.getPageName());
        cSldNode.attributes = cSldElement;
        return cSldNode;
    }

    private SectionProperties buildSldElement(Page slide)
    {
        QualifiedName sld = new QualifiedName("p", "sld");
        ElementLookup slideLookup = ElementLookup.forWriter(writer);
        ElementRef root = slideLookup.elementNamed(sld);
        SectionProperties sldNode = new SectionProperties(writer, root);

        AttributeSet sldElement = new AttributeSet(this.writer.reader, writer.handler.writer);
        // As called from writeContent, the slide is never visible here, so show is always written
        // as 0.
        sldElement.put("show", slide.visibility != Visibility.VISIBLE ? "0" : "1");
        sldNode.attributes = sldElement;
        return sldNode;
    }

    private StreamStep createShapeListWriter(Page page)
    {
        return new StreamStep()
        {
            @Override
            public void run() throws XMLStreamException
            {
                List<Shape> shapes = page.getItems();
                // Shapes are written in page item order; PICTURE items are cast to PictureShape
                // for the picture writer, and all other items go to the run content writer.
                for (final Shape shape : shapes)
                {
                    if (shape.type == ShapeType.PICTURE)
                        pictureWriter.writePicture((PictureShape) shape);
                    else
                        shapeWriter.writeShape(shape);
                }
            }
        };
    }

    private void writeShapes(Page slide) throws XMLStreamException
    {
        List<Shape> shapes = slide.getItems();
        for (final Shape shape : shapes)
        {
            if (shape.type == ShapeType.PICTURE)
                pictureWriter.writePicture((PictureShape) shape);
            else
                shapeWriter.writeShape(shape);
        }
    }

    /**
     * Returns the same name for every slide, unlike getEntryName.
     */
    public String getPartName()
    {
        return "ppt/slides/slide1.xml";
    }

    /**
     * Built from context.pageNumber; for example, page 3 gives ppt/slides/slide3.xml.
     */
    public String getEntryName()
    {
        return new StringBuilder("ppt/slides/slide").append(context.pageNumber).append(".xml").toString();
    }

    RunContentWriter shapeWriter;
    PictureWriter pictureWriter;
    DocumentContext options;
}
