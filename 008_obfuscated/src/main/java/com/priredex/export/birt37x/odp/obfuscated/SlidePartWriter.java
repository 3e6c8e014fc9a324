package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.DocumentContext;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

final class SlidePartWriter
extends TemplateWriter {
    PptxShapeWriter shapeWriter;
    DrawingWriter pictureWriter;
    DocumentContext sharedContext;

    SlidePartWriter(ExportDocument document) {
        this.sharedContext = document.getContext();
    }

    @Override
    public final void writeContent(final Page page) throws XMLStreamException, IOException {
        // The writers are recreated for each page and bound to the current xmlWriter. The stepper
        // below uses them.
        this.shapeWriter = new PptxShapeWriter(this.xmlWriter, ExportFormat.PPTX, this.sharedContext);
        this.pictureWriter = new DrawingWriter(this.xmlWriter, ExportFormat.PPTX);
        XmlElement shapeTreeElement = XmlFactory.create(this.xmlWriter).element(new QualifiedName("p", "spTree"));
        StreamStep stepper = new StreamStep(){

            @Override
            public final void run() throws XMLStreamException {
                // Pictures go to the picture writer and all other shapes go to the shape writer,
                // in the page's shape order.
                for (Shape shape : page.getItems()) {
                    if (shape.type == ShapeType.PICTURE) {
                        SlidePartWriter.this.pictureWriter.writePicture((PictureShape)shape);
                        continue;
                    }
                    SlidePartWriter.this.shapeWriter.writeShape(shape);
                }
            }
        };
        ManifestEntryWriter entryWriter = new ManifestEntryWriter(stepper, XmlElement.EMPTY_ELEMENT, shapeTreeElement);
        this.writeManifest(entryWriter);
        Page page2 = page;
        SlidePartWriter slidePartWriter = this;
        // The p:sld section is written only for pages that are not visible. In practice show is
        // always "0" here.
        if (page2.visibility != Visibility.VISIBLE) {
            XmlElement slideElement = XmlFactory.create(slidePartWriter.xmlWriter).element(new QualifiedName("p", "sld"));
            SectionProperties slideSectionProps = new SectionProperties(slidePartWriter.xmlWriter, slideElement);
            AttributeSet attributes = new AttributeSet(slidePartWriter.xmlWriter.reader, slidePartWriter.xmlWriter.handler.namespaceContext);
            attributes.add("show", page2.visibility == Visibility.VISIBLE ? "1" : "0");
            slideSectionProps.attributes = attributes;
            this.writeSection(slideSectionProps);
        }
        Page page3 = page;
        SlidePartWriter slidePartWriter2 = this;
        XmlElement commonSlideDataElement = XmlFactory.create(slidePartWriter2.xmlWriter).element(new QualifiedName("p", "cSld"));
        SectionProperties commonSlideDataSectionProps = new SectionProperties(slidePartWriter2.xmlWriter, commonSlideDataElement);
        AttributeSet attributes = new AttributeSet(slidePartWriter2.xmlWriter.reader, slidePartWriter2.xmlWriter.handler.namespaceContext);
        // The page name becomes the cSld name attribute.
        attributes.add("name", page3.getPageName());
        commonSlideDataSectionProps.attributes = attributes;
        this.writeSection(commonSlideDataSectionProps);
        super.closeCurrent();
    }

    private SectionNode buildCommonSlideData(Page page) {
        XmlElement commonSlideDataElement = XmlFactory.create(this.xmlWriter).element(new QualifiedName("p", "cSld"));
        SectionProperties commonSlideDataSectionProps = new SectionProperties(this.xmlWriter, commonSlideDataElement);
        AttributeSet attributes = new AttributeSet(this.xmlWriter.reader, this.xmlWriter.handler.namespaceContext);
        attributes.add("name", page.getPageName());
        commonSlideDataSectionProps.attributes = attributes;
        return commonSlideDataSectionProps;
    }

    private SectionNode buildSlideVisibility(Page page) {
        XmlElement slideElement = XmlFactory.create(this.xmlWriter).element(new QualifiedName("p", "sld"));
        SectionProperties result = new SectionProperties(this.xmlWriter, slideElement);
        AttributeSet attributes = new AttributeSet(this.xmlWriter.reader, this.xmlWriter.handler.namespaceContext);
        attributes.add("show", page.visibility == Visibility.VISIBLE ? "1" : "0");
        result.attributes = attributes;
        return result;
    }

    private StreamStep newSlideWriter(final Page page) {
        return new StreamStep() {

            @Override
            public final void run() throws XMLStreamException {
                for (Shape shape : page.getItems()) {
                    if (shape.type == ShapeType.PICTURE) {
                        SlidePartWriter.this.pictureWriter.writePicture((PictureShape)shape);
                        continue;
                    }
                    SlidePartWriter.this.shapeWriter.writeShape(shape);
                }
            }
        };
    }

    /**
     * Same dispatch as the stepper in writeContent.
     */
    private void writeShapes(Page page) throws XMLStreamException {
        for (Shape shape : page.getItems()) {
            if (shape.type == ShapeType.PICTURE) {
                this.pictureWriter.writePicture((PictureShape)shape);
                continue;
            }
            this.shapeWriter.writeShape(shape);
        }
    }

    @Override
    public final String getPath() {
        // This is the template entry that is read for every slide.
        return "ppt/slides/slide1.xml";
    }

    @Override
    public final String getEntryName() {
        // This is the output entry for each page. It relies on context being set by
        // processTemplate.
        return "ppt/slides/slide" + this.context.number + ".xml";
    }
}
