/*
 * Writes the content.xml part of an ODP presentation export as ODF XML. writeBody creates a
 * StyleWriter, registers an ElementWriter rule that pairs a ShapeStylesStep with the
 * office:automatic-styles element, lets a subclass write the body through writeBody2, records the
 * document context and then calls finish. For each shape, writeGraphicStyle emits a graphic style
 * named from the shape's z-order. It then emits the paragraph and text styles that differ from the
 * document defaults, and finally the gradient or fill-image definition that the graphic style
 * refers to by name. Subclasses supply the body and the per-page output.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.UnitConverter;
import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.DocumentContext;
import com.priredex.export.birt.odt.obfuscated.BitmapFill;
import com.priredex.export.birt.odt.obfuscated.CropRectangle;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;

public abstract class AbstractContentWriter extends AbstractOdpShapeWriter {
    private static final String CONTENT_FILE_NAME = "content.xml";
    private static final String XLINK_PREFIX = "xlink";
    private static final String DRAW_PREFIX = "draw";
    private static final String STYLE_PREFIX = "style";
    /**
     * Replaced on every writeBody call with a StyleWriter built over the current writer and
     * format, and every style element in writeGraphicStyle is written through it.
     */
    StyleWriter styleWriter;
    /**
     * Taken from the exported document after writeBody2 returns; its default paragraph and run
     * properties decide which paragraph and text styles writeGraphicStyle leaves out.
     */
    protected DocumentContext pageContext;
    private ExportFormat format;

    protected AbstractContentWriter(ExportFormat format) {
        this.format = format;
    }

    @Override
    public void writeBody(final ExportDocument document) throws XMLStreamException, IOException {
        // writeGraphicStyle reads this field, so it is set before the style rule is registered or
        // the body is written.
        this.styleWriter = new StyleWriter(this.writer, this.format);
        final ElementLookup factory = ElementLookup.forWriter(this.writer);
        ShapeStylesStep step = new ShapeStylesStep(this, document);
        ElementRef root = ElementRef.ALWAYS_FALSE;
        ElementRef element = factory.elementNamed(new QualifiedName("office", "automatic-styles"));
        // The rule ties the shape-style step, built from this writer and the document, to the
        // office:automatic-styles element.
        addRule(new ElementWriter(step, root, element));
        writeBody2(document);
        // writeGraphicStyle dereferences pageContext when a shape carries text, so it depends on
        // this assignment having happened first.
        this.pageContext = document.getContext();
        finish();
    }

    /**
     * Subclass hook that writes the document body; it runs after the style rule is registered and
     * before pageContext is assigned.
     */
    protected abstract void writeBody2(final ExportDocument document) throws XMLStreamException;

    private StreamStep wrapWriter(final ExportDocument document) throws XMLStreamException {
        try {
            return new ShapeStylesStep(this, document);
        } catch (Throwable undeclared) {
            // rethrow lets any throwable escape even though only XMLStreamException is declared.
            throw rethrow(undeclared);
        }
    }

    /**
     * Subclass hook that writes the output for a single page.
     */
    protected abstract void writePage(final Page block) throws XMLStreamException, IOException;

    private void writeGraphicStyle(final Shape shape) throws XMLStreamException {
        final StyleWriter styleWriter = this.styleWriter;
        styleWriter.xmlWriter.startElement("style", "style");
        // The style name is "gr" plus the z-order, so zOrder 7 gives gr7; the same number also
        // keys the Gradient_ name further down.
        styleWriter.xmlWriter.writeAttribute("style", "name", new StringBuilder("gr").append(shape.zOrder).toString());
        styleWriter.xmlWriter.writeAttribute("style", "family", "graphic");
        styleWriter.xmlWriter.writeAttribute("style", "parent-style-name", "standart");
        styleWriter.xmlWriter.startElement("style", "graphic-properties");
        styleWriter.xmlWriter.writeAttribute("style", "wrap", "run-through");
        styleWriter.xmlWriter.writeAttribute("style", "run-through", "foreground");
        // The fill transparency is inverted into an opacity, so a transparency of 0.2 yields 0.8,
        // which toPercent then formats.
        final float transparency = 1.0f - shape.fillSettings.getTransparency();
        styleWriter.xmlWriter.writeAttribute("draw", "opacity", ColorFormatter.toPercent(transparency));
        styleWriter.xmlWriter.writeAttribute("draw", "auto-grow-height", "false");
        final Border strokeStyle = shape.lineSettings;
        final DashStyle style = strokeStyle.getStyle();
        // The stroke width is converted by UnitConverter and then written in centimeters.
        final double convert = UnitConverter.convert(strokeStyle.getWidth());
        styleWriter.xmlWriter.writeAttribute("svg", "stroke-width", ColorFormatter.toCentimeters(convert));
        styleWriter.xmlWriter.writeAttribute("svg", "stroke-color", ColorFormatter.toHashColor(strokeStyle.getColor()));
        // Dashed styles write stroke="dash" and put the style's format value in stroke-dash; every
        // other style puts its format value directly into draw:stroke.
        switch (style) {
            case DASH:
            case DASH_DOT:
            case DOT:
            case LONG_DASH:
            case LONG_DASH_DOT: {
                styleWriter.xmlWriter.writeAttribute("draw", "stroke", "dash");
                styleWriter.xmlWriter.writeAttribute("draw", "stroke-dash", style.forFormat(styleWriter.units));
                break;
            }
            default: {
                styleWriter.xmlWriter.writeAttribute("draw", "stroke", style.forFormat(styleWriter.units));
                break;
            }
        }
        final Fill fillSettings = shape.fillSettings;
        final int zOrder = shape.zOrder;
        final FillType type = fillSettings.getType();
        styleWriter.xmlWriter.writeAttribute("draw", "fill", type.getValue(styleWriter.units));
        if (type == FillType.SOLID) {
            styleWriter.xmlWriter.writeAttribute("draw", "fill-color", ColorFormatter.toHashColor(fillSettings.getColor()));
        }
        else if (type == FillType.GRADIENT) {
            // This must match the draw:name that writeGradient produces from the same zOrder, so
            // two shapes that share a z-order would share a gradient name.
            styleWriter.xmlWriter.writeAttribute("draw", "fill-gradient-name", new StringBuilder("Gradient_").append(zOrder).toString());
        }
        else if (type == FillType.TEXTURE) {
            final BitmapFill texture = fillSettings.getTexture();
            // The image name here matches the draw:name that writeBitmapFill writes for the same
            // texture.
            styleWriter.xmlWriter.writeAttribute("draw", "fill-image-name", ColorFormatter.imageFileName(texture));
            styleWriter.xmlWriter.writeAttribute("draw", "fill-image-ref-point-x", ColorFormatter.toPercent(texture.getXOffset()));
            styleWriter.xmlWriter.writeAttribute("draw", "fill-image-ref-point-y", ColorFormatter.toPercent(texture.getYOffset()));
            styleWriter.xmlWriter.writeAttribute("draw", "fill-image-ref-point", texture.getAlignment().valueFor(styleWriter.units));
        }
        if (shape.hasExtras()) {
            final FrameProperties textFrame = shape.getExtras();
            // A frame with extras needs at least one paragraph, because get(0) on an empty list
            // throws IndexOutOfBoundsException.
            final Paragraph firstParagraph = textFrame.paragraphs.get(0);
            final ParagraphStyle props = firstParagraph.properties;
            // Horizontal text alignment is taken from the first paragraph alone and is written
            // only when that paragraph has properties with an alignment.
            final TextAlign align = (props != null) ? props.alignment : null;
            styleWriter.xmlWriter.writeAttribute("draw", "textarea-vertical-align", textFrame.verticalAlign.valueFor(styleWriter.units));
            if (align != null) {
                styleWriter.xmlWriter.writeAttribute("draw", "textarea-horizontal-align", align.valueFor(styleWriter.units));
            }
            styleWriter.xmlWriter.writeAttribute("draw", "fit-to-size", "false");
            // The boolean is written as the text "true" or "false".
            styleWriter.xmlWriter.writeAttribute("draw", "fit-to-contour", String.valueOf(textFrame.fitToContour));
            styleWriter.xmlWriter.writeAttribute("fo", "padding-top", ColorFormatter.toCentimeters(UnitConverter.convert(textFrame.topInset)));
            styleWriter.xmlWriter.writeAttribute("fo", "padding-bottom", ColorFormatter.toCentimeters(UnitConverter.convert(textFrame.bottomInset)));
            styleWriter.xmlWriter.writeAttribute("fo", "padding-left", ColorFormatter.toCentimeters(UnitConverter.convert(textFrame.leftInset)));
            styleWriter.xmlWriter.writeAttribute("fo", "padding-right", ColorFormatter.toCentimeters(UnitConverter.convert(textFrame.rightInset)));
        }
        if (shape.type == ShapeType.PICTURE) {
            // The cast depends on every shape of type PICTURE being a PictureShape.
            final PictureShape pictureShape = (PictureShape) shape;
            styleWriter.xmlWriter.writeAttribute("graphicProps", "standard");
            styleWriter.xmlWriter.writeAttribute("draw", "luminance", ColorFormatter.toPercent(pictureShape.getLuminance()));
            styleWriter.xmlWriter.writeAttribute("draw", "contrast", ColorFormatter.toPercent(pictureShape.getContrast()));
            styleWriter.xmlWriter.writeAttribute("draw", "gamma", "100%");
            styleWriter.xmlWriter.writeAttribute("draw", "red", "0%");
            styleWriter.xmlWriter.writeAttribute("draw", "green", "0%");
            styleWriter.xmlWriter.writeAttribute("draw", "blue", "0%");
            if (pictureShape.hasClip()) {
                final CropRectangle clip = pictureShape.getClip();
                final String top = ColorFormatter.toCentimeters(UnitConverter.convert(clip.top));
                final String right = ColorFormatter.toCentimeters(UnitConverter.convert(clip.right));
                final String bottom = ColorFormatter.toCentimeters(UnitConverter.convert(clip.bottom));
                final String left = ColorFormatter.toCentimeters(UnitConverter.convert(clip.left));
                // The insets are joined in top, right, bottom, left order, which produces a value
                // like rect(a, b, c, d).
                final String rect = top + ", " + right + ", " + bottom + ", " + left;
                styleWriter.xmlWriter.writeAttribute("fo", "clip", new StringBuilder("rect(").append(rect).append(")").toString());
            }
            // This reads the same fillSettings as the draw:opacity value above, so image-opacity
            // and opacity come out equal.
            final float transparency2 = 1.0f - pictureShape.fillSettings.getTransparency();
            styleWriter.xmlWriter.writeAttribute("draw", "image-opacity", ColorFormatter.toPercent(transparency2));
            styleWriter.xmlWriter.writeAttribute("style", "horizontal-pos", "from-left");
            styleWriter.xmlWriter.writeAttribute("style", "vertical-pos", "from-top");
            styleWriter.xmlWriter.writeAttribute("style", "vertical-rel", "paragraph");
            styleWriter.xmlWriter.writeAttribute("style", "horizontal-rel", "paragraph");
        }
        // closes graphic-properties, then the graphic style
        styleWriter.xmlWriter.handler.endElement();
        styleWriter.xmlWriter.handler.endElement();
        if (shape.hasExtras()) {
            final FrameProperties textFrame = shape.getExtras();
            for (final Paragraph paragraph : textFrame.paragraphs) {
                final ParagraphStyle props = paragraph.properties;
                // A paragraph style is written only when the paragraph has properties that differ
                // from the document defaults; its name is "P" plus the paragraph id, so id 4 gives
                // P4.
                if (props != null && !this.pageContext.paragraphProps.equals(props)) {
                    final StyleWriter paragraphStyleWriter = this.styleWriter;
                    final String name = new StringBuilder("P").append(paragraph.id).toString();
                    paragraphStyleWriter.xmlWriter.startElement("style", "style");
                    if (name != null) {
                        paragraphStyleWriter.xmlWriter.writeAttribute("style", "name", name);
                    }
                    paragraphStyleWriter.xmlWriter.writeAttribute("style", "family", "paragraph");
                    paragraphStyleWriter.writeParagraphProperties(paragraph.properties);
                    paragraphStyleWriter.xmlWriter.handler.endElement();
                }
                for (final TextRun textSpan : paragraph.runs) {
                    final TextStyle spanStyle = textSpan.style;
                    // Text styles follow the same rule: a run's style is written only when it is
                    // non-null and differs from the default run properties, and it is named "T"
                    // plus the run id.
                    if (spanStyle != null && !this.pageContext.runProps.equals(spanStyle)) {
                        this.styleWriter.writeNamedTextStyle(textSpan.style, new StringBuilder("T").append(textSpan.id).toString());
                    }
                }
            }
        }
        // GradientBase and bitmap definitions are written after the graphic style closes, since they
        // are separate elements the style only names.
        final Fill shapeFill = shape.fillSettings;
        if (shapeFill.getType() == FillType.TEXTURE) {
            writeBitmapFill(shapeFill.getTexture());
        }
        else {
            if (shapeFill.getType() != FillType.GRADIENT) {
                // Solid fills and the other non-gradient, non-texture types need no separate
                // definition, so the method stops here.
                return;
            }
            final GradientBase gradient = shapeFill.getGradient();
            writeGradient(gradient, shape.zOrder);
        }
    }

    private void writeGradient(final GradientBase obj, final int n) throws XMLStreamException {
        final GradientBase gradientBase = obj;
        this.writer.startElement("draw", "gradient");
        this.writer.writeAttribute("draw", "name", new StringBuilder("Gradient_").append(n).toString());
        this.writer.writeAttribute("draw", "display-name", new StringBuilder("Gradient_").append(n).toString());
        // The start offset is rounded to a whole percent, so 0.254 becomes 25.9, truncates to 25
        // and is written as "25%".
        final int i = (int)(gradientBase.getStartOffset() * 100.0f + 0.5);
        this.writer.writeAttribute("draw", "border", i + "%");
        final GradientType type = gradientBase.getGradientType();
        this.writer.writeAttribute("draw", "style", type.getName(ExportFormat.ODP));
        this.writer.writeAttribute("draw", "start-color", ColorFormatter.toHashColor(gradientBase.getEndColor()));
        this.writer.writeAttribute("draw", "end-color", ColorFormatter.toHashColor(gradientBase.getStartColor()));
        this.writer.writeAttribute("draw", "start-intensity", "100%");
        this.writer.writeAttribute("draw", "end-intensity", "100%");
        switch (type) {
            case LINEAR: {
                final LinearGradient linearGradient = (LinearGradient)gradientBase;
                // The angle is rounded to whole degrees and 360 is folded to 0, then mapped as 270
                // minus the angle, or 630 minus it above 270. For example, 90 gives 180 and 300
                // gives 330. The result is written in tenths of a degree, so 180 becomes "1800".
                int n2 = (int)(linearGradient.getAngle() + 0.5);
                if (n2 == 360) {
                    n2 = 0;
                }
                int n3;
                if (n2 <= 270) {
                    n3 = 270 - n2;
                }
                else {
                    n3 = 630 - n2;
                }
                this.writer.writeAttribute("draw", "angle", String.valueOf(n3 * 10));
                break;
            }
            case RECTANGULAR:
            case RADIAL: {
                final RadialGradient radialGradient = (RadialGradient)gradientBase;
                final float centerX = radialGradient.getCenterX();
                final float centerY = radialGradient.getCenterY();
                // The centre coordinates are truncated rather than rounded, so 0.505 becomes 50.5
                // and is written as "50%".
                this.writer.writeAttribute("draw", "cx", (int)(centerX * 100.0f) + "%");
                this.writer.writeAttribute("draw", "cy", (int)(centerY * 100.0f) + "%");
                break;
            }
            default:
                break;
        }
        this.writer.handler.endElement();
    }

    /**
     * Writes the draw:fill-image entry that a TEXTURE fill style names; the link points to the
     * same file name under Pictures/ and is embedded when the document loads.
     */
    private void writeBitmapFill(final BitmapFill imageFill) throws XMLStreamException {
        this.writer.startElement("draw", "fill-image");
        this.writer.writeAttribute("draw", "name", ColorFormatter.imageFileName(imageFill));
        this.writer.writeAttribute("xlink", "href", new StringBuilder("Pictures/").append(ColorFormatter.imageFileName(imageFill)).toString());
        this.writer.writeAttribute("xlink", "type", "simple");
        this.writer.writeAttribute("xlink", "show", "embed");
        this.writer.writeAttribute("xlink", "actuate", "onLoad");
        this.writer.handler.endElement();
    }

    /**
     * This and getContentEntryName both report the same content.xml entry.
     */
    public final String getPartName() {
        return "content.xml";
    }

    public final String getContentEntryName() {
        return "content.xml";
    }

    static String getPageStyleName(final Page block) {
        // The page style name is "page" plus the page number, so page 3 gives page3.
        return new StringBuilder("page").append(block.pageNumber).toString();
    }

    /**
     * Static entry point that lets other code in this package call the private writeGraphicStyle
     * for a given writer and shape.
     */
    static void access$000(final AbstractContentWriter contentWriter, final Shape shape) throws XMLStreamException {
        contentWriter.writeGraphicStyle(shape);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // Because T is erased, this cast does not check anything at run time, so checked
        // throwables pass through undeclared; the RuntimeException return type lets callers write
        // throw rethrow(e).
        throw (T) thrown;
    }
}
