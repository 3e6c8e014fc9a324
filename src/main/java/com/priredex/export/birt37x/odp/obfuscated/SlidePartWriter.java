/*
 * Writes one slide XML entry per page, each starting from the template's slide1.xml. writeContent
 * rebuilds the shape and picture writers for the current writer and then registers rules. Shapes
 * go into p:spTree, hidden pages get a show flag on p:sld, and p:cSld takes the page name. It then
 * calls finish. The output entry name follows the page number stored by
 * TemplateWriter.processTemplate.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.DocumentContext;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;

final class SlidePartWriter
extends TemplateWriter {
    /**
     * Replaced for every page in writeContent, and null until the first call.
     */
    PptxShapeWriter shapeWriter;
    DrawingWriter pictureWriter;
    /**
     * Taken from the document once and passed to each page's shape writer, so all slides share it.
     */
    DocumentContext sharedContext;

    SlidePartWriter(ExportDocument document) {
        this.sharedContext = document.getContext();
    }

    @Override
    public final void writeContent(final Page page) throws XMLStreamException, IOException {
        // The writers are recreated for each page and bound to the current writer. The stepper
        // below uses them.
        this.shapeWriter = new PptxShapeWriter(this.writer, ExportFormat.PPTX, this.sharedContext);
        this.pictureWriter = new DrawingWriter(this.writer, ExportFormat.PPTX);
        ElementRef shapeTreeElement = ElementLookup.forWriter(this.writer).elementNamed(new QualifiedName("p", "spTree"));
        StreamStep stepper = new StreamStep(){

            @Override
            public final void run() throws XMLStreamException {
                // Items are written in list order. A PICTURE item is cast to PictureShape and sent
                // to the picture writer, and any other item goes to the shape writer. An item
                // typed PICTURE that is not a PictureShape raises ClassCastException.
                for (Shape shape : page.getItems()) {
                    if (shape.type == ShapeType.PICTURE) {
                        SlidePartWriter.this.pictureWriter.writePicture((PictureShape)shape);
                        continue;
                    }
                    SlidePartWriter.this.shapeWriter.writeShape(shape);
                }
            }
        };
        ElementWriter entryWriter = new ElementWriter(stepper, ElementRef.ALWAYS_FALSE, shapeTreeElement);
        this.addRule(entryWriter);
        // Only non-visible pages get a p:sld rule; visible pages add none.
        if (page.visibility != Visibility.VISIBLE) {
            ElementRef slideElement = ElementLookup.forWriter(this.writer).elementNamed(new QualifiedName("p", "sld"));
            SectionProperties slideSectionProps = new SectionProperties(this.writer, slideElement);
            AttributeSet attributes = new AttributeSet(this.writer.reader, this.writer.handler.writer);
            // Inside this branch the page is never VISIBLE, so show is always 0 here.
            attributes.put("show", page.visibility == Visibility.VISIBLE ? "1" : "0");
            slideSectionProps.attributes = attributes;
            this.addRule(slideSectionProps);
        }
        ElementRef commonSlideDataElement = ElementLookup.forWriter(this.writer).elementNamed(new QualifiedName("p", "cSld"));
        SectionProperties commonSlideDataSectionProps = new SectionProperties(this.writer, commonSlideDataElement);
        AttributeSet attributes = new AttributeSet(this.writer.reader, this.writer.handler.writer);
        // Every page sets the p:cSld name, whether it is visible or not.
        attributes.put("name", page.getPageName());
        commonSlideDataSectionProps.attributes = attributes;
        this.addRule(commonSlideDataSectionProps);
        super.finish();
    }

    /**
     * Builds the same p:cSld rule as writeContent, without registering it.
     */
    private SectionProperties buildCommonSlideData(Page page) {
        ElementRef commonSlideDataElement = ElementLookup.forWriter(this.writer).elementNamed(new QualifiedName("p", "cSld"));
        SectionProperties commonSlideDataSectionProps = new SectionProperties(this.writer, commonSlideDataElement);
        AttributeSet attributes = new AttributeSet(this.writer.reader, this.writer.handler.writer);
        attributes.put("name", page.getPageName());
        commonSlideDataSectionProps.attributes = attributes;
        return commonSlideDataSectionProps;
    }

    /**
     * Unlike the branch in writeContent, this returns a rule for any page: show is 1 for visible
     * pages and 0 otherwise.
     */
    private SectionProperties buildSlideVisibility(Page page) {
        ElementRef slideElement = ElementLookup.forWriter(this.writer).elementNamed(new QualifiedName("p", "sld"));
        SectionProperties result = new SectionProperties(this.writer, slideElement);
        AttributeSet attributes = new AttributeSet(this.writer.reader, this.writer.handler.writer);
        attributes.put("show", page.visibility == Visibility.VISIBLE ? "1" : "0");
        result.attributes = attributes;
        return result;
    }

    /**
     * Builds a step equivalent to the one in writeContent for the given page.
     */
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
     * Needs shapeWriter and pictureWriter from an earlier writeContent call; before that call, the
     * first item raises NullPointerException.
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
    public final String getPartName() {
        return "ppt/slides/slide1.xml";
    }

    /**
     * context is the page given to processTemplate, so page number 4 gives ppt/slides/slide4.xml.
     */
    @Override
    public final String getEntryName() {
        return "ppt/slides/slide" + this.context.pageNumber + ".xml";
    }
}
