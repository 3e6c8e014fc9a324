/*
 * Writes the WordprocessingML body for each page. Each shape becomes a w:r run. A picture is
 * written as a DrawingML anchor, filled in by the shape writer's drawingWriter. Any other shape is
 * written as VML inside w:pict, with style, stroke, fill, line or path geometry, an optional lock,
 * and an optional textbox. After the shapes come a bookmark named "Page#" plus the page number
 * and, on every page but the last, a page-break run; a ContentReader then continues through the
 * same stream writer. handleElement, onEmpty and finish override hooks of AbstractXmlProcessor and
 * write through its context.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.BitmapFill;
import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.CustomShape;
import com.priredex.export.birt.odt.obfuscated.UnitConverter;
import com.priredex.export.birt.odt.obfuscated.VmlWriter;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

final class SectionWriter extends AbstractXmlProcessor {
    /**
     * Created once in the constructor from the handler passed to it, then reused for every shape
     * on every page.
     */
    private ShapeWriter shapeWriter;

    SectionWriter(XmlStreamHandler writer, BodyWriter body, ExportDocument document) {
        super(writer, body, document);
        this.shapeWriter = new ShapeWriter(writer);
    }

    @Override
    protected final void handleElement(Page page) throws XMLStreamException {
        // Compares the page number with the page count, which treats numbers as 1-based: with
        // three pages, only page 3 skips the page break.
        boolean lastPage = page.pageNumber == this.body.getPages().size();
        for (Shape shape : page.getItems()) {
            ShapeWriter sw1 = this.shapeWriter;
            // Opens the run. Each branch opens two more elements (w:drawing and wp:anchor, or
            // w:pict and the shape element). The three endElement calls after the branch close
            // them in reverse: inner element, outer element, then the run.
            sw1.writer.startElement("w", "r");
            if (shape.type == ShapeType.PICTURE) {
                PictureShape picture = (PictureShape) shape;
                sw1.writer.startElement("w", "drawing");
                sw1.writer.startElement("wp", "anchor");
                sw1.writer.writeAttribute("allowOverlap", "true");
                sw1.writer.writeAttribute("layoutInCell", "false");
                sw1.writer.writeAttribute("behindDoc", "0");
                // relativeHeight adds 300000000 to the z-order, so zOrder 5 gives 300000005. The
                // VML branch uses the same offset for z-index.
                long orderZ = 300000000L + picture.zOrder;
                sw1.writer.writeAttribute("relativeHeight", String.valueOf(orderZ));
                sw1.writer.writeAttribute("locked", "0");
                sw1.writer.writeAttribute("simplePos", "0");
                sw1.writer.startElement("wp", "simplePos");
                sw1.writer.writeAttribute("x", "0");
                sw1.writer.writeAttribute("y", "0");
                sw1.writer.handler.endElement();
                Rectangle2D bounds = picture.bounds;
                // Position and extent come from bounds converted by UnitConverter.toEmu; the
                // horizontal and vertical offsets go through writePosOffset.
                sw1.writePosOffset("positionH", String.valueOf(UnitConverter.toEmu(bounds.getX())));
                sw1.writePosOffset("positionV", String.valueOf(UnitConverter.toEmu(bounds.getY())));
                sw1.writer.startElement("wp", "extent");
                sw1.writer.writeAttribute("cx", String.valueOf(UnitConverter.toEmu(bounds.getWidth())));
                sw1.writer.writeAttribute("cy", String.valueOf(UnitConverter.toEmu(bounds.getHeight())));
                sw1.writer.handler.endElement();
                sw1.writer.writeEmptyElement("wp", "wrapNone");
                sw1.writer.startElement("wp", "docPr");
                sw1.writer.writeAttribute("name", picture.label);
                // The docPr id reuses zOrder. The VML branch likewise uses zOrder for the shape id
                // and for the type reference, so zOrder 7 gives "#_x7".
                sw1.writer.writeAttribute("id", String.valueOf(picture.zOrder));
                sw1.writer.handler.endElement();
                sw1.writer.startElement("a", "graphic");
                sw1.writer.handler.writer.writeNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
                sw1.writer.startElement("a", "graphicData");
                sw1.writer.writeAttribute("uri", "http://schemas.openxmlformats.org/drawingml/2006/picture");
                sw1.drawingWriter.writePicture(picture);
                sw1.writer.handler.endElement();
                // Closes graphicData and graphic; anchor, drawing and the run are closed after the
                // branch.
                sw1.writer.handler.endElement();
            } else {
                sw1.writer.startElement("w", "pict");
                ShapeType type = shape.type;
                // A shapetype definition is written ahead of the shape only for types that
                // VmlWriter reports as extended.
                if (VmlWriter.isExtendedShape(type)) {
                    sw1.writeShapeType(shape);
                }

                // The element name comes from the shape type's DOCX mapping, so its prefix and
                // local name vary by type.
                QualifiedName el = type.forFormat(ExportFormat.DOCX);
                sw1.writer.startElement(el.prefix, el.localName);
                sw1.writer.writeAttribute("id", String.valueOf(shape.zOrder));
                sw1.writer.writeAttribute("type", "#_x" + shape.zOrder);
                Rectangle2D bounds = shape.bounds;
                long orderZ = 300000000L + shape.zOrder;
                int rotation = shape.angle;
                StringBuilder style = new StringBuilder();
                style.append("position:absolute;z-index:" + orderZ + ";");
                // Rotation is written only when non-zero, and flip:y only when the shape is
                // flipped.
                if (rotation != 0) {
                    style.append("rotation:" + rotation + ";");
                }

                if (shape.flipped) {
                    style.append("flip:y;");
                }

                style.append("mso-position-vertical-relative:page;");
                // Lines get no margin or size in the style, because their geometry goes into from
                // and to below. The int casts truncate, so an x of 12.7 gives "margin-left:12pt;".
                if (shape.type != ShapeType.LINE) {
                    style.append("margin-left:" + (int) bounds.getX() + "pt;");
                    style.append("margin-top:" + (int) bounds.getY() + "pt;");
                    style.append("width:" + (int) bounds.getWidth() + "pt;");
                    style.append("height:" + (int) bounds.getHeight() + "pt;");
                }

                if (shape.hasExtras()) {
                    FrameProperties textFrame = shape.getExtras();
                    style.append("v-text-anchor:" + textFrame.verticalAlign.valueFor(ExportFormat.DOCX) + ";");
                }

                String styles = style.toString();
                sw1.writer.writeAttribute("style", styles);
                HyperlinkTarget hyperlink = shape.anchor;
                // A button with an href is written only when hasKind is true; hyperlink is read
                // from shape.anchor and is used only then. Page-type targets get a "#" prefix,
                // while others use the formatted address unchanged.
                if (shape.hasKind()) {
                    sw1.writer.writeAttribute("o", "button", "t");
                    String tag;
                    if (hyperlink.getType() == HyperlinkType.PAGE) {
                        tag = "#";
                    } else {
                        tag = "";
                    }

                    sw1.writer.writeAttribute("href", tag + hyperlink.formatAddress(ExportFormat.DOCX));
                }

                Border penStyle = shape.lineSettings;
                // The stroke weight is the border width with "pt" appended, and the color is
                // formatted as a hash color.
                sw1.writer.writeAttribute("strokeweight", penStyle.getWidth() + "pt");
                sw1.writer.writeAttribute("strokecolor", ColorFormatter.toHashColor(penStyle.getColor()));
                // Only NO_LINE and SOLID set stroked here; any other style leaves it unset and
                // gets a dashed v:stroke child further down.
                switch (penStyle.getStyle()) {
                case NO_LINE:
                    sw1.writer.writeAttribute("stroked", "f");
                    break;
                case SOLID:
                    sw1.writer.writeAttribute("stroked", "t");
                    break;
                default:
                    break;
                }

                Fill fill = shape.fillSettings;
                // A gradient writes only the start color; the end color goes on the v:fill child as
                // color2.
                switch (fill.getType()) {
                case NO_FILL:
                    sw1.writer.writeAttribute("filled", "f");
                    break;
                case SOLID:
                    sw1.writer.writeAttribute("filled", "t");
                    sw1.writer.writeAttribute("fillcolor", ColorFormatter.toHashColor(fill.getColor()));
                    break;
                // A gradient leaves filled unset and writes only its start color here.
                case GRADIENT:
                    sw1.writer.writeAttribute("fillcolor", ColorFormatter.toHashColor(fill.getGradient().getStartColor()));
                    break;
                default:
                    break;
                }

                // A line draws from the top-left to the bottom-right corner of the bounds: (10,20)
                // with size 30x40 gives from (10,20) to (40,60). A custom path casts to
                // CustomShape, so that kind must be one.
                switch (type) {
                case LINE: {
                    Rectangle2D extents = shape.bounds;
                    Point2D.Double start = new Point2D.Double(extents.getX(), extents.getY());
                    sw1.writer.writeAttribute("from", ColorFormatter.toPointString(start));
                    Point2D.Double end = new Point2D.Double(extents.getX() + extents.getWidth(),
                            extents.getY() + extents.getHeight());
                    sw1.writer.writeAttribute("to", ColorFormatter.toPointString(end));
                    break;
                }
                case CUSTOM: {
                    String path = ShapeWriter.pathToString((CustomShape) shape);
                    sw1.writer.writeAttribute("path", path);
                    break;
                }
                default:
                    break;
                }

                // The v:fill child is always written. For NO_FILL and SOLID fills it gets no
                // attributes from the switch, only a possible opacity.
                fill = shape.fillSettings;
                sw1.writer.startElement("v", "fill");
                switch (fill.getType()) {
                case GRADIENT: {
                    GradientBase grad = fill.getGradient();
                    GradientType gt = grad.getGradientType();
                    sw1.writer.writeAttribute("type", gt.getName(ExportFormat.DOCX));
                    sw1.writer.writeAttribute("rotate", grad.isEnabled() ? "t" : "f");
                    sw1.writer.writeAttribute("color2", ColorFormatter.toHashColor(grad.getEndColor()));
                    switch (gt) {
                    case LINEAR: {
                        LinearGradient linearGradient = (LinearGradient) grad;
                        // The angle is rounded to the nearest integer and 360 is folded to 0
                        // before mapping. For example, 0 becomes 270, 90 becomes 180, and 300
                        // becomes 630 − 300 = 330.
                        int rounded = (int) (linearGradient.getAngle() + 0.5D);
                        int angle = rounded == 360 ? 0 : rounded;
                        // maps the gradient angle onto the VML fill angle
                        int offset = angle <= 270 ? 270 - angle : 630 - angle;
                        sw1.writer.writeAttribute("angle", String.valueOf(offset));
                        break;
                    }
                    case RADIAL:
                    case RECTANGULAR: {
                        RadialGradient radialGradient = (RadialGradient) grad;
                        float cx = radialGradient.getCenterX();
                        float cy = radialGradient.getCenterY();
                        // Locale.US keeps the decimal separator a dot, with at most three fraction
                        // digits, so centers 0.5 and 0.25 give "0.5,0.25".
                        NumberFormat format = NumberFormat.getInstance(Locale.US);
                        format.setMaximumFractionDigits(3);
                        sw1.writer.writeAttribute("focusposition", format.format((double) cx) + "," + format.format((double) cy));
                        sw1.writer.writeAttribute("focussize", "");
                        sw1.writer.writeAttribute("focus", "100%");
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case TEXTURE: {
                    BitmapFill texture = fill.getTexture();
                    sw1.writer.writeAttribute("type", "tile");
                    // The relationship id is "rId" plus the texture's image id, so image id 4
                    // gives "rId4".
                    sw1.writer.writeAttribute("r", "id", "rId" + texture.getImageId());
                    sw1.writer.writeAttribute("rotate", texture.isTiled() ? "t" : "f");
                    break;
                }
                default:
                    break;
                }

                // Opacity is written only for a positive transparency, as two digits of the opaque
                // share. Transparency 0.25 gives (int)(0.75 × 100) = 75, written as ".75".
                float alpha = fill.getTransparency();
                if (alpha > 0.0F) {
                    sw1.writer.writeAttribute("opacity",
                            String.format(Locale.US, ".%02d", (int) ((1.0F - alpha) * 100.0F)));
                }

                sw1.writer.handler.endElement();
                penStyle = shape.lineSettings;
                // Mirrors the stroke switch above: styles other than NO_LINE and SOLID get a
                // v:stroke child carrying their dash style.
                switch (penStyle.getStyle()) {
                case NO_LINE:
                case SOLID:
                    break;
                default:
                    sw1.writer.startElement("v", "stroke");
                    sw1.writer.writeAttribute("stroked", "t");
                    sw1.writer.writeAttribute("dashstyle", penStyle.getStyle().forFormat(ExportFormat.DOCX));
                    sw1.writer.handler.endElement();
                    break;
                }

                // A touched shape gets an o:lock element with every listed edit lock set to true.
                if (shape.touched) {
                    sw1.writer.startElement("o", "lock");
                    sw1.writer.writeAttribute("v:ext", "edit");
                    sw1.writer.writeAttribute("text", "t");
                    sw1.writer.writeAttribute("shapetype", "t");
                    sw1.writer.writeAttribute("aspectratio", "t");
                    sw1.writer.writeAttribute("ungrouping", "t");
                    sw1.writer.writeAttribute("rotation", "t");
                    sw1.writer.writeAttribute("cropping", "t");
                    sw1.writer.writeAttribute("verticies", "t");
                    sw1.writer.writeAttribute("grouping", "t");
                    sw1.writer.writeAttribute("selection", "t");
                    sw1.writer.handler.endElement();
                }

                // The textbox is written inside the shape element, before the shape element is
                // closed after the branch.
                if (shape.hasExtras()) {
                    sw1.textBoxWriter.writeTextbox(shape.getExtras());
                }
            }

            sw1.writer.handler.endElement();
            sw1.writer.handler.endElement();
            sw1.writer.handler.endElement();
        }

        // The bookmark id is the page number, and its name is "Page#" plus that number, so page 2
        // gets id 2 and the name "Page#2".
        this.context.startElement("w", "bookmarkStart");
        this.context.writeAttribute("w", "id", String.valueOf(page.pageNumber));
        this.context.writeAttribute("w", "name", "Page#" + page.pageNumber);
        this.context.handler.endElement();
        this.context.startElement("w", "bookmarkEnd");
        this.context.writeAttribute("w", "id", String.valueOf(page.pageNumber));
        this.context.handler.endElement();
        if (!lastPage) {
            this.context.startElement("w", "r");
            this.context.startElement("w", "br");
            this.context.writeAttribute("w", "type", "page");
            this.context.handler.endElement();
            this.context.handler.endElement();
        }

        (new ContentReader(this.context.handler.writer)).write();
    }

    /**
     * Writes the same bookmark pair that handleElement writes inline.
     */
    private void writeBookmark(Page page) throws XMLStreamException {
        this.context.startElement("w", "bookmarkStart");
        this.context.writeAttribute("w", "id", String.valueOf(page.pageNumber));
        this.context.writeAttribute("w", "name", "Page#" + page.pageNumber);
        this.context.handler.endElement();
        this.context.startElement("w", "bookmarkEnd");
        this.context.writeAttribute("w", "id", String.valueOf(page.pageNumber));
        this.context.handler.endElement();
    }

    /**
     * A template body without a paragraph to repeat: each page opens its own.
     */
    @Override
    protected final void onEmpty() throws XMLStreamException {
        this.context.startElement("w", "p");
    }

    @Override
    protected final void finish() throws XMLStreamException {
        // Both writers share the context's reader and underlying writer. The start element is
        // written before the attribute set.
        XmlStartElementWriter pr = new XmlStartElementWriter(this.context.reader, this.context.handler.writer);
        AttributeSet setParams = new AttributeSet(this.context.reader, this.context.handler.writer);
        pr.write();
        setParams.write();
    }
}
