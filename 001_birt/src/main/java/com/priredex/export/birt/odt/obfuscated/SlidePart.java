package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.PictureShape;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;
import com.priredex.export.birt37x.odp.obfuscated.Visibility;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

final class SlidePart extends ZipPartWriter
{



    SlidePart(ExportDocument document)
    {
        options = document.getContext();
    }

    @Override
    public void writeBody(Page slide) throws XMLStreamException, IOException
    {
        // The writers are rebuilt for each body because they wrap the current writer.
        shapeWriter = new RunContentWriter(writer, ExportFormat.PPTX, options);
        pictureWriter = new PictureWriter(writer, ExportFormat.PPTX);

        ElementLookup slideLookup = ElementLookup.forWriter(writer);
        ElementRef shapesRoot = slideLookup.findElement(new QName("p", "spTree"));
        ContentPartWriter partWriter = new ContentPartWriter(createShapeListWriter(slide), ElementRef.NAMESPACES, shapesRoot);
        writeChildren(partWriter);

        // The sld element is written only for pages that are not visible, so show is always "0"
        // there.
        if (slide.visibility != Visibility.VISIBLE)
        {
            ElementBase sldElement = buildSldElement(slide);
            writeElement(sldElement);
        }
        ElementBase cSld = buildCSld(slide);
        writeElement(cSld);
        super.end();
    }

    private ElementBase buildCSld(Page slide)
    {
        QName cSld = new QName("p", "cSld");
        ElementLookup slideLookup = ElementLookup.forWriter(writer);
        ElementRef root = slideLookup.findElement(cSld);
        ElementNode cSldNode = new ElementNode(writer, root);

        FooterWriter cSldElement = new FooterWriter(this.writer.root, writer.output.namespaces);
        cSldElement.addAttribute("name", slide.getPageName());
        cSldNode.setElement(cSldElement);
        return cSldNode;
    }

    private ElementBase buildSldElement(Page slide)
    {
        QName sld = new QName("p", "sld");
        ElementLookup slideLookup = ElementLookup.forWriter(writer);
        ElementRef root = slideLookup.findElement(sld);
        ElementNode sldNode = new ElementNode(writer, root);

        FooterWriter sldElement = new FooterWriter(this.writer.root, writer.output.namespaces);
        sldElement.addAttribute("show", slide.visibility != Visibility.VISIBLE ? "0" : "1");
        sldNode.setElement(sldElement);
        return sldNode;
    }

    private ChildWriter createShapeListWriter(Page page)
    {
        return new ChildWriter()
        {
            @Override
            public void write() throws XMLStreamException
            {
                List<Shape> shapes = page.getItems();
                for (final Shape shape : shapes)
                {
                    // Pictures must be of type PictureShape, or the cast fails.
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

    public String getPartName()
    {
        // The template slide is always read from slide1.xml, whatever page is being written.
        return "ppt/slides/slide1.xml";
    }

    public String getPartUri()
    {
        // The output name uses the page number, so page 3 is written to ppt/slides/slide3.xml.
        return new StringBuilder("ppt/slides/slide").append(slide.pageNumber).append(".xml").toString();
    }

    RunContentWriter shapeWriter;
    PictureWriter pictureWriter;
    DocumentContext options;
}
