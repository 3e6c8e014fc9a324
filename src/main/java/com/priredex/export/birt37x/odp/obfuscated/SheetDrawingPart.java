/*
 * Fills the spreadsheet drawing template for each page. A rule registered on the xdr:wsDr element
 * writes, for every page item in order, an absolute anchor with the item's bounds converted to
 * EMU, then the item itself and an empty clientData element. Pictures go to a DrawingWriter and
 * all other shapes to a PptxShapeWriter, both bound to this writer and the shared document
 * context. The template is read from drawing1, while each page's output entry carries the page
 * number. A relationships part per page follows the same naming.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.DocumentContext;
import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.UnitConverter;

import java.awt.geom.Rectangle2D;

import javax.xml.stream.XMLStreamException;

/**
 * Writes the drawing of each sheet, xl/drawings/drawingN.xml, from the template's first drawing:
 * every shape and picture of the page in an absolute anchor at its position and size, in the
 * page's shape order.
 */
public final class SheetDrawingPart extends TemplateWriter {

    private final DocumentContext sharedContext;

    public SheetDrawingPart(ExportDocument document) {
        this.sharedContext = document.getContext();
    }

    @Override
    public final void writeContent(final Page page) throws XMLStreamException {
        // Both writers are built anew on each writeContent call, so nothing they hold carries over
        // from one page to the next.
        final PptxShapeWriter shapeWriter = new PptxShapeWriter(this.writer, ExportFormat.XLSX, this.sharedContext);
        final DrawingWriter pictureWriter = new DrawingWriter(this.writer, ExportFormat.XLSX);
        ElementRef drawing = ElementLookup.forWriter(this.writer).elementNamed(new QualifiedName("xdr", "wsDr"));
        this.addRule(new ElementWriter(() -> {
            // Each item gets one anchor whose children come in the order pos, ext, content,
            // clientData; a page with no items leaves the wsDr element without anchors.
            for (Shape shape : page.getItems()) {
                final Rectangle2D bounds = shape.bounds;
                writer.startElement("xdr", "absoluteAnchor");
                writer.startElement("xdr", "pos");
                writer.writeAttribute("x", String.valueOf(UnitConverter.toEmu(bounds.getX())));
                writer.writeAttribute("y", String.valueOf(UnitConverter.toEmu(bounds.getY())));
                writer.endElement();
                writer.startElement("xdr", "ext");
                writer.writeAttribute("cx", String.valueOf(UnitConverter.toEmu(bounds.getWidth())));
                writer.writeAttribute("cy", String.valueOf(UnitConverter.toEmu(bounds.getHeight())));
                writer.endElement();
                // The type field alone picks the writer, and an item marked PICTURE is cast to
                // PictureShape, so it must be one.
                if (shape.type == ShapeType.PICTURE) {
                    pictureWriter.writePicture((PictureShape) shape);
                } else {
                    shapeWriter.writeShape(shape);
                }
                writer.writeEmptyElement("xdr", "clientData");
                writer.endElement();
            }
        }, ElementRef.ALWAYS_FALSE, drawing));
    }

    @Override
    public final String getPartName() {
        return "xl/drawings/drawing1.xml";
    }

    @Override
    public final String getEntryName() {
        // Page 3 becomes xl/drawings/drawing3.xml, while getPartName keeps naming drawing1 as the
        // template every page is built from.
        return "xl/drawings/drawing" + this.context.pageNumber + ".xml";
    }

    /**
     * The relationships of each drawing: its pictures and textures in xl/media, and its links.
     */
    public static ContentEntry relationships() {
        return new RelationshipsPart(ExportFormat.XLSX) {

            @Override
            final String serialize(Page page) {
                // Gives the per-page relationships entry, so page 2 maps to drawing2.xml.rels
                // beside drawing2.xml.
                return "xl/drawings/_rels/drawing" + page.pageNumber + ".xml.rels";
            }

            @Override
            public final String getPartName() {
                return "xl/drawings/_rels/drawing1.xml.rels";
            }
        };
    }
}
