/*
 * Writes the automatic styles that an OpenDocument drawing needs for every shape, page by page.
 * Graphic styles, paragraph styles and text styles go through the handler of writer.styleWriter,
 * while fill-image and gradient definitions go through writer.writer, a different handler field.
 * Style names are built from ids: "gr" and "Gradient_" from the shape's z-order, "P" from the
 * paragraph id and "T" from the run id. Each shape closes every element it opens before the next
 * shape starts, so run leaves the open-element depth of both handlers unchanged.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.UnitConverter;
import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.DocumentContext;
import com.priredex.export.birt.odt.obfuscated.BitmapFill;
import com.priredex.export.birt.odt.obfuscated.CropRectangle;
import com.priredex.export.birt.odt.obfuscated.VerticalAlignment;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * For every shape on every page, writes the shape's graphic style, then any paragraph and text
 * styles its frame needs, then a fill-image or gradient definition when its fill is a texture or
 * gradient.
 */
final class ShapeStylesStep implements StreamStep
{
    private ExportDocument document;
    private AbstractContentWriter writer;

    ShapeStylesStep(AbstractContentWriter writer, ExportDocument document) throws IOException, XMLStreamException
    {
        this.writer = writer;
        this.document = document;
    }

    public final void run() throws XMLStreamException, IOException
    {
        List<Page> pages;
        // Pages are visited from last to first; shapes within a page keep their list order.
        for (int i = (pages = this.document.getPages()).size() - 1; i >= 0; i--)
        {
            Page page = pages.get(i);
            // writePage is called for every page before its shapes' styles, even when the page has
            // no shapes.
            this.writer.writePage(page);
            List<Shape> shapes;
            for (Shape shape : shapes = page.getItems())
            {
                // The graphic style goes through the style writer's handler; the fill definitions
                // at the end of the loop use writer.writer instead.
                StyleWriter styleWriter = this.writer.styleWriter;
                // Opens the graphic style element; it is closed by the first closer call after the
                // picture block, and the second closer call closes the element opened before it.
                styleWriter.xmlWriter.startElement("style", "style");
                XmlStreamHandler xmlWriter = styleWriter.xmlWriter;
                StringBuilder builder = new StringBuilder("gr");
                // The style name is "gr" plus the z-order, so z-order 7 gives "gr7"; shapes
                // sharing a z-order would produce duplicate style names.
                xmlWriter.writeAttribute("style", "name", builder.append(shape.zOrder).toString());
                // The family and the parent style name are fixed, so every graphic style here has
                // the same parent.
                styleWriter.xmlWriter.writeAttribute("style", "family", "graphic");
                styleWriter.xmlWriter.writeAttribute("style", "parent-style-name", "standart");
                styleWriter.xmlWriter.startElement("style", "graphic-properties");
                // Wrapping is the same for every shape: the shape runs through text and sits in
                // the foreground.
                styleWriter.xmlWriter.writeAttribute("style", "wrap", "run-through");
                styleWriter.xmlWriter.writeAttribute("style", "run-through", "foreground");
                // Opacity is the complement of transparency: a transparency of 0.25 gives 0.75.
                float opacity = 1.0F - shape.fillSettings.getTransparency();
                styleWriter.xmlWriter.writeAttribute("draw", "opacity", ColorFormatter.toPercent(opacity));
                styleWriter.xmlWriter.writeAttribute("draw", "auto-grow-height", "false");
                Border border = shape.lineSettings;
                DashStyle strokeType = border.getStyle();
                double width;
                // The border width is converted by UnitConverter.convert and formatted as
                // centimetre text by toCentimeters.
                String widthText = ColorFormatter.toCentimeters(width = UnitConverter.convert(border.getWidth()));
                styleWriter.xmlWriter.writeAttribute("svg", "stroke-width", widthText);
                String colorText = ColorFormatter.toHashColor(border.getColor());
                styleWriter.xmlWriter.writeAttribute("svg", "stroke-color", colorText);
                // The five dash types write a dashed stroke with the style value as the dash name;
                // every other stroke type writes its value directly as draw:stroke.
                switch (strokeType)
                {
                case DASH:
                case DASH_DOT:
                case DOT:
                case LONG_DASH:
                case LONG_DASH_DOT:
                    styleWriter.xmlWriter.writeAttribute("draw", "stroke", "dash");
                    // forFormat maps the dash style to its dash name for the style writer's units.
                    styleWriter.xmlWriter.writeAttribute("draw", "stroke-dash", strokeType.forFormat(styleWriter.units));
                    break;
                default:
                    // Every style that is not one of the five dash types goes here, SOLID and
                    // NO_LINE among them.
                    styleWriter.xmlWriter.writeAttribute("draw", "stroke", strokeType.forFormat(styleWriter.units));
                }

                Fill fill = shape.fillSettings;
                int zOrder = shape.zOrder;
                FillType fillType = fill.getType();
                // draw:fill is written for every fill type; the second attribute below depends on
                // the type.
                styleWriter.xmlWriter.writeAttribute("draw", "fill", fillType.getValue(styleWriter.units));
                // Only SOLID, GRADIENT and TEXTURE add a second fill attribute; other fill types
                // write draw:fill alone.
                if (fillType == FillType.SOLID)
                {
                    styleWriter.xmlWriter.writeAttribute("draw", "fill-color", ColorFormatter.toHashColor(fill.getColor()));
                }
                else if (fillType == FillType.GRADIENT)
                {
                    // This name must match the draw:name written for the gradient definition
                    // further down, which uses the same "Gradient_" plus z-order.
                    styleWriter.xmlWriter.writeAttribute("draw", "fill-gradient-name", new StringBuilder("Gradient_").append(zOrder).toString());
                }
                else if (fillType == FillType.TEXTURE)
                {
                    BitmapFill imageFill = fill.getTexture();
                    // The image name must match the fill-image element and the manifest entry,
                    // which use the same formatName result.
                    styleWriter.xmlWriter.writeAttribute("draw", "fill-image-name", ColorFormatter.imageFileName(imageFill));
                    // The reference-point offsets are fractions written as percentages by
                    // toPercent, and the alignment is mapped for the style writer's units.
                    styleWriter.xmlWriter.writeAttribute("draw", "fill-image-ref-point-x", ColorFormatter.toPercent(imageFill.getXOffset()));
                    styleWriter.xmlWriter.writeAttribute("draw", "fill-image-ref-point-y", ColorFormatter.toPercent(imageFill.getYOffset()));
                    styleWriter.xmlWriter.writeAttribute("draw", "fill-image-ref-point", imageFill.getAlignment().valueFor(styleWriter.units));
                }

                // Text-area properties are written only for shapes with a text frame.
                if (shape.hasExtras())
                {
                    FrameProperties frame = shape.getExtras();

                    // Only the first paragraph sets the horizontal text alignment; this needs the
                    // frame to hold at least one paragraph, or get(0) throws.
                    Paragraph paragraph1 = frame.paragraphs.get(0);
                    ParagraphStyle paragraphProps = paragraph1.properties;
                    TextAlign textAlign;
                    if (paragraphProps != null)
                    {
                        textAlign = paragraphProps.alignment;
                    }
                    else
                    {
                        textAlign = null;
                    }

                    VerticalAlignment verticalAlign = frame.verticalAlign;
                    // Vertical alignment is written for every frame, unlike the horizontal
                    // alignment below.
                    styleWriter.xmlWriter.writeAttribute("draw", "textarea-vertical-align", verticalAlign.valueFor(styleWriter.units));
                    // Horizontal alignment is left out when the first paragraph has no properties
                    // or no alignment.
                    if (textAlign != null)
                    {
                        styleWriter.xmlWriter.writeAttribute("draw", "textarea-horizontal-align", textAlign.valueFor(styleWriter.units));
                    }

                    styleWriter.xmlWriter.writeAttribute("draw", "fit-to-size", "false");
                    XmlStreamHandler xmlWriter1 = styleWriter.xmlWriter;
                    xmlWriter1.writeAttribute("draw", "fit-to-contour", String.valueOf(frame.fitToContour));
                    // The four insets are converted and formatted the same way as the stroke
                    // width, and written as padding.
                    double paddingTop = UnitConverter.convert(frame.topInset);
                    styleWriter.xmlWriter.writeAttribute("fo", "padding-top", ColorFormatter.toCentimeters(paddingTop));
                    double paddingBottom = UnitConverter.convert(frame.bottomInset);
                    styleWriter.xmlWriter.writeAttribute("fo", "padding-bottom", ColorFormatter.toCentimeters(paddingBottom));
                    double paddingLeft = UnitConverter.convert(frame.leftInset);
                    styleWriter.xmlWriter.writeAttribute("fo", "padding-left", ColorFormatter.toCentimeters(paddingLeft));
                    double paddingRight = UnitConverter.convert(frame.rightInset);
                    styleWriter.xmlWriter.writeAttribute("fo", "padding-right", ColorFormatter.toCentimeters(paddingRight));
                }

                if (shape.type == ShapeType.PICTURE)
                {
                    // The cast needs every shape of type PICTURE to be a PictureShape.
                    PictureShape picture = (PictureShape)shape;
                    // Picture-only properties: gamma and the colour channels are fixed, while
                    // luminance and contrast come from the picture.
                    styleWriter.xmlWriter.writeAttribute("graphicProps", "standard");
                    styleWriter.xmlWriter.writeAttribute("draw", "luminance", ColorFormatter.toPercent(picture.getLuminance()));
                    styleWriter.xmlWriter.writeAttribute("draw", "contrast", ColorFormatter.toPercent(picture.getContrast()));
                    styleWriter.xmlWriter.writeAttribute("draw", "gamma", "100%");
                    styleWriter.xmlWriter.writeAttribute("draw", "red", "0%");
                    styleWriter.xmlWriter.writeAttribute("draw", "green", "0%");
                    styleWriter.xmlWriter.writeAttribute("draw", "blue", "0%");
                    // fo:clip is written only for a cropped picture.
                    if (picture.hasClip())
                    {
                        CropRectangle clip = picture.getClip();
                        double clipTop;
                        String clipTopText = ColorFormatter.toCentimeters(clipTop = UnitConverter.convert(clip.top));
                        double clipRight;
                        String clipRightText = ColorFormatter.toCentimeters(clipRight = UnitConverter.convert(clip.right));
                        double clipBottom;
                        String clipBottomText = ColorFormatter.toCentimeters(clipBottom = UnitConverter.convert(clip.bottom));
                        double clipLeft;
                        String clipLeftText = ColorFormatter.toCentimeters(clipLeft = UnitConverter.convert(clip.left));
                        // fo:clip lists the insets in top, right, bottom, left order, for example
                        // "rect(0.1cm, 0, 0.2cm, 0)" if formatLength produces such text.
                        String clipValue = clipTopText + ", " + clipRightText + ", " + clipBottomText + ", " + clipLeftText;
                        styleWriter.xmlWriter.writeAttribute("fo", "clip", new StringBuilder("rect(").append(clipValue).append(")").toString());
                    }

                    // Image opacity is derived from transparency in the same way as the shape
                    // opacity above.
                    float imageOpacity = 1.0F - picture.fillSettings.getTransparency();
                    styleWriter.xmlWriter.writeAttribute("draw", "image-opacity", ColorFormatter.toPercent(imageOpacity));
                    // Pictures are positioned from the left and top edges of the paragraph.
                    styleWriter.xmlWriter.writeAttribute("style", "horizontal-pos", "from-left");
                    styleWriter.xmlWriter.writeAttribute("style", "vertical-pos", "from-top");
                    styleWriter.xmlWriter.writeAttribute("style", "vertical-rel", "paragraph");
                    styleWriter.xmlWriter.writeAttribute("style", "horizontal-rel", "paragraph");
                }

                // Closes graphic-properties; every attribute from the opacity onwards belongs to
                // it, so all of them must be written before this call.
                XmlStreamHandler xmlWriter2;
                WriterContext context;
                (context = (xmlWriter2 = styleWriter.xmlWriter).handler).endElement();

                // Closes style:style, so the graphic style is complete before any paragraph or
                // text style starts and is never nested inside one.
                XmlStreamHandler xmlWriter3;
                WriterContext context1;
                (context1 = (xmlWriter3 = styleWriter.xmlWriter).handler).endElement();
                // The frame's paragraphs are walked again, this time all of them rather than only
                // the first.
                if (shape.hasExtras())
                {
                    FrameProperties frame = shape.getExtras();

                    List<Paragraph> paragraphs;
                    for (Paragraph paragraph1 : paragraphs = frame.paragraphs)
                    {
                        // equals compares the present flags as well as the values, so a paragraph
                        // style matches the defaults only when it sets the same properties to the
                        // same values.
                        ParagraphStyle properties;
                        DocumentContext defaults;
                        // A paragraph style is written only when the paragraph has properties that
                        // differ from the document defaults, so default paragraphs get no "P"
                        // style.
                        if ((properties = paragraph1.properties) != null && !(defaults = this.writer.pageContext).paragraphProps.equals(properties))
                        {
                            StyleWriter styleWriter9 = this.writer.styleWriter;
                            ParagraphStyle paragraphProps2 = paragraph1.properties;
                            StringBuilder builder1 = new StringBuilder("P");
                            // The name is "P" plus the paragraph id, for example "P12".
                            String paragraphName = builder1.append(paragraph1.id).toString();
                            // Each paragraph style is a complete style:style element of family
                            // paragraph, opened and closed in this block.
                            styleWriter9.xmlWriter.startElement("style", "style");
                            // paragraphName is built just above and is never null, so the name is
                            // always written.
                            if (paragraphName != null)
                            {
                                styleWriter9.xmlWriter.writeAttribute("style", "name", paragraphName);
                            }

                            styleWriter9.xmlWriter.writeAttribute("style", "family", "paragraph");
                            styleWriter9.writeParagraphProperties(paragraphProps2);
                            // Closes this paragraph style before its runs' text styles, or the
                            // next paragraph's style, begin.
                            XmlStreamHandler xmlWriter4;
                            WriterContext context2;
                            (context2 = (xmlWriter4 = styleWriter9.xmlWriter).handler).endElement();
                        }

                        List<TextRun> runs;
                        for (TextRun run : runs = paragraph1.runs)
                        {
                            // Text styles use run.id, so a run with id 12 gets the style "T12".
                            TextStyle textStyle;
                            DocumentContext defaults1;
                            // Run styles follow the same rule: only non-null styles that differ
                            // from the default run properties get a "T" style.
                            if ((textStyle = run.style) != null && !(defaults1 = this.writer.pageContext).runProps.equals(textStyle))
                            {
                                StyleWriter styleWriter12 = this.writer.styleWriter;
                                TextStyle textStyle1 = run.style;
                                StringBuilder builder2 = new StringBuilder("T");
                                styleWriter12.writeNamedTextStyle(textStyle1, builder2.append(run.id).toString());
                            }
                        }

                    }

                }

                Fill fill1;
                // Fill definitions come after the shape's text styles and go through
                // writer.writer; only TEXTURE and GRADIENT fills produce one.
                if ((fill1 = shape.fillSettings).getType() == FillType.TEXTURE)
                {
                    BitmapFill imageFill = fill1.getTexture();
                    // The name is the same imageFileName text that the graphic style wrote as
                    // draw:fill-image-name, which is how the style finds this definition.
                    this.writer.writer.startElement("draw", "fill-image");
                    this.writer.writer.writeAttribute("draw", "name", ColorFormatter.imageFileName(imageFill));
                    // The link points into the package's Pictures folder, so the image must be
                    // stored there under the same file name.
                    this.writer.writer.writeAttribute("xlink", "href", new StringBuilder("Pictures/").append(ColorFormatter.imageFileName(imageFill)).toString());
                    this.writer.writer.writeAttribute("xlink", "type", "simple");
                    this.writer.writer.writeAttribute("xlink", "show", "embed");
                    this.writer.writer.writeAttribute("xlink", "actuate", "onLoad");
                }
                else
                {
                    // Shapes whose fill is neither texture nor gradient skip to the next shape,
                    // because there is no element to close.
                    if (fill1.getType() != FillType.GRADIENT)
                    {
                        continue;
                    }

                    GradientBase gradient = fill1.getGradient();
                    int zOrder1 = shape.zOrder;
                    // Both name and display-name are "Gradient_" plus the z-order, for example
                    // "Gradient_7", matching the style's fill-gradient-name.
                    this.writer.writer.startElement("draw", "gradient");
                    this.writer.writer.writeAttribute("draw", "name", new StringBuilder("Gradient_").append(zOrder1).toString());
                    this.writer.writer.writeAttribute("draw", "display-name", new StringBuilder("Gradient_").append(zOrder1).toString());
                    // The end offset, a fraction, becomes a rounded percentage: 0.125 gives 13%.
                    int borderPercent = (int)(gradient.getEndOffset() * 100.0F + 0.5D);
                    this.writer.writer.writeAttribute("draw", "border", borderPercent + "%");
                    GradientType gradientType = gradient.getGradientType();
                    // The gradient style name comes from the ODP mapping, while DrawingShapeWriter
                    // uses the PPTX mapping.
                    this.writer.writer.writeAttribute("draw", "style", gradientType.getName(ExportFormat.ODP));
                    this.writer.writer.writeAttribute("draw", "start-color", ColorFormatter.toHashColor(gradient.getStartColor()));
                    this.writer.writer.writeAttribute("draw", "end-color", ColorFormatter.toHashColor(gradient.getEndColor()));
                    // Both intensities are fixed at full, so the two colours are used as they are.
                    this.writer.writer.writeAttribute("draw", "start-intensity", "100%");
                    this.writer.writer.writeAttribute("draw", "end-intensity", "100%");
                    // A type other than LINEAR, RADIAL or RECTANGULAR writes neither an angle nor
                    // a centre.
                    switch (gradientType)
                    {
                    case LINEAR:
                        LinearGradient linear = (LinearGradient)gradient;
                        // The angle is rounded to whole degrees, and 360 is folded to 0.
                        int angle = (int)(linear.getAngle() + 0.5D);
                        // For example, 359.6 gives (int) 360.1 = 360, which folds to 0, becomes
                        // 270 and is written as "2700".
                        int normalizedAngle = angle == 360 ? 0 : angle;
                        // draw:angle is written in tenths of a degree
                        int drawAngle = normalizedAngle <= 270 ? 270 - normalizedAngle : 630 - normalizedAngle;
                        // The stored angle is mirrored into the draw convention: 0 gives 270, 90
                        // gives 180, 300 gives 330; draw:angle is then written in tenths, so 270
                        // becomes "2700".
                        this.writer.writer.writeAttribute("draw", "angle", String.valueOf(drawAngle * 10));
                        break;
                    case RADIAL:
                    case RECTANGULAR:
                        // RADIAL and RECTANGULAR gradients must both be RadialGradient instances
                        // for this cast.
                        RadialGradient radial = (RadialGradient)gradient;
                        float centerX = radial.getCenterX();
                        float centerY = radial.getCenterY();
                        // Centre fractions are truncated, not rounded, to percentages: 0.559 gives
                        // 55%.
                        this.writer.writer.writeAttribute("draw", "cx", (int)(centerX * 100.0F) + "%");
                        this.writer.writer.writeAttribute("draw", "cy", (int)(centerY * 100.0F) + "%");
                        break;
                    }
                }

                // Closes the fill-image or gradient element; shapes with neither fill skipped this
                // iteration earlier, so this runs only when one of them was opened.
                XmlStreamHandler xmlWriter5;
                WriterContext context3;
                (context3 = (xmlWriter5 = this.writer.writer).handler).endElement();
            }

        }

    }
}
