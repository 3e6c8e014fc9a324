/*
 * Writes the relationships list for one page. writeContent registers a step that walks the page's
 * shapes and emits a Relationship element for each picture, texture fill, frame hyperlink and
 * shape anchor it finds, under the Relationships element, then calls the base writer's finish.
 * writeRelationship builds each element from an integer id, a type suffix and a target.
 * addLinkRelation separates external hyperlinks from internal targets, whose type depends on the
 * export format given at construction. Subclasses supply serialize, which getEntryName applies to
 * the inherited context.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.BitmapFill;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;

abstract class RelationshipsPart extends TemplateWriter {

    /**
     * Selects the relationship type for internal links and is passed to each link target when its
     * address is formatted.
     */
    private final ExportFormat format;

    RelationshipsPart(ExportFormat format) {
        super();
        this.format = format;
    }

    @Override
    public final void writeContent(Page page) throws XMLStreamException, IOException {
        // page is effectively final, so the lambda below captures it directly.
        final ElementRef xmlWriter = ElementLookup.forWriter(writer).elementNamed(new QualifiedName("Relationships"));
        // The loop is wrapped in a step rather than run here, and the step is handed to an
        // ElementWriter along with the Relationships reference.
        StreamStep step = (() -> {
            // Each shape is checked in a fixed order: picture, frame hyperlinks, texture fill,
            // then anchor link. So its entries appear in that order, and a shape may yield several
            // entries or none.
            for (Shape shape : page.getItems()) {
                if (shape.type == ShapeType.PICTURE) {
                    this.writeRelationship(((PictureShape) shape).relationId, "image", "../media/" + ColorFormatter.imageFileName((PictureShape) shape), null, null);
                }
                if (shape.hasExtras()) {
                    this.writeLinks(shape.getExtras());
                }
                Fill fill;
                // Only a texture fill points to an image file; other fill types add no entry.
                if ((fill = shape.fillSettings).getType() == FillType.TEXTURE) {
                    BitmapFill imageFill = fill.getTexture();
                    this.writeRelationship(imageFill.getImageId(), "image", "../media/" + ColorFormatter.imageFileName(imageFill), null, null);
                }
                if (shape.hasKind()) {
                    this.addLinkRelation(shape.anchor);
                }
            }
        });
        this.addRule(new ElementWriter(step, ElementRef.ALWAYS_FALSE, xmlWriter));
        // finish runs right after the rule is added, so the rule must be registered first.
        super.finish();
    }

    /**
     * Builds the same per-shape step as writeContent for any page passed in.
     */
    private StreamStep createWriter(final Page page) {
        return () -> {
            for (Shape shape : page.getItems()) {
                if (shape.type == ShapeType.PICTURE) {
                    this.writeRelationship(((PictureShape) shape).relationId, "image", "../media/" + ColorFormatter.imageFileName((PictureShape) shape), null, null);
                }
                if (shape.hasExtras()) {
                    this.writeLinks(shape.getExtras());
                }
                Fill fill;
                if ((fill = shape.fillSettings).getType() == FillType.TEXTURE) {
                    BitmapFill imageFill = fill.getTexture();
                    this.writeRelationship(imageFill.getImageId(), "image", "../media/" + ColorFormatter.imageFileName(imageFill), null, null);
                }
                if (shape.hasKind()) {
                    this.addLinkRelation(shape.anchor);
                }
            }
        };
    }

    /**
     * Writes the same per-shape entries straight away rather than through a step, so
     * XMLStreamException reaches the caller directly.
     */
    private void addImageRelations(Page page) throws XMLStreamException {
        for (Shape shape : page.getItems()) {
            if (shape.type == ShapeType.PICTURE) {
                this.writeRelationship(((PictureShape) shape).relationId, "image", "../media/" + ColorFormatter.imageFileName((PictureShape) shape), null, null);
            }
            if (shape.hasExtras()) {
                this.writeLinks(shape.getExtras());
            }
            Fill fill;
            if ((fill = shape.fillSettings).getType() == FillType.TEXTURE) {
                BitmapFill imageFill = fill.getTexture();
                this.writeRelationship(imageFill.getImageId(), "image", "../media/" + ColorFormatter.imageFileName(imageFill), null, null);
            }
            if (shape.hasKind()) {
                this.addLinkRelation(shape.anchor);
            }
        }
    }

    /**
     * Adds one relationship per hyperlink of the frame; addLinkRelation decides for each whether
     * it is external.
     */
    void writeLinks(FrameProperties frame) throws XMLStreamException {
        for (HyperlinkTarget hyperlinkTarget : frame.getHyperlinks()) {
            this.addLinkRelation(hyperlinkTarget);
        }
    }

    private void writeShapeRelations(Shape shape) throws XMLStreamException {
        if (shape.hasKind()) {
            this.addLinkRelation(shape.anchor);
        }
    }

    private void addPictureRelation(PictureShape picture) throws XMLStreamException {
        int relationId = picture.relationId;
        this.writeRelationship(relationId, "image", "../media/" + ColorFormatter.imageFileName(picture), null, null);
    }

    private void addTextureRelation(BitmapFill texture) throws XMLStreamException {
        this.writeRelationship(texture.getImageId(), "image", "../media/" + ColorFormatter.imageFileName(texture), null, null);
    }

    /**
     * Emits one Relationship element. For id 3, type image and target ../media/pic.png, the
     * attributes are Id rId3, Type set to the relationships namespace ending in /image, and Target
     * ../media/pic.png. The extra attribute is written only when attrName is non-null.
     */
    void writeRelationship(int relationId, String type, String localName, String attrName, String attrValue) throws XMLStreamException {
        this.writer.startElement("Relationship");
        this.writer.writeAttribute("Id", "rId" + relationId);
        this.writer.writeAttribute("Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/" + type);
        this.writer.writeAttribute("Target", localName);
        if (attrName != null) {
            this.writer.writeAttribute(attrName, attrValue);
        }
        this.writer.endElement();
    }

    void addLinkRelation(HyperlinkTarget target) throws XMLStreamException {
        int ownerId = target.getOwnerId();
        boolean external;
        String relType;
        // External targets always get type hyperlink plus TargetMode External, marking them as
        // lying outside the package.
        if ((external = target.getType() == HyperlinkType.EXTERNAL)) {
            relType = "hyperlink";
        } else {
            relType = this.getRelationType();
        }
        // The address is formatted for this part's export format before either branch writes it,
        // and the owner id becomes the rId number.
        String targetValue = target.formatAddress(this.format);
        if (external) {
            this.writeRelationship(ownerId, relType, targetValue, "TargetMode", "External");
        } else {
            this.writeRelationship(ownerId, relType, targetValue, null, null);
        }
    }

    /**
     * PPTX links internal targets as slides and XLSX as hyperlinks. Any other format throws
     * IllegalArgumentException, but only when an internal link is actually written.
     */
    private String getRelationType() {
        switch (this.format) {
            case PPTX: {
                return "slide";
            }
            case XLSX: {
                return "hyperlink";
            }
            default: {
                throw new IllegalArgumentException("Type " + this.format + " is not supported here.");
            }
        }
    }

    /**
     * Passes the inherited context to the subclass's serialize, so the entry name follows whatever
     * page that context holds.
     */
    public final String getEntryName() {
        return this.serialize(this.context);
    }

    /**
     * Maps a page to the entry name under which this relationships part is stored.
     */
    abstract String serialize(Page page);

}
