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
            this.writer.writePage(page);
            List<Shape> shapes;
            for (Shape shape : shapes = page.getItems())
            {
                AbstractContentWriter writer1 = this.writer;
                Shape shape1 = shape;
                AbstractContentWriter writer2 = writer1;
                Shape shape2 = shape1;
                AbstractContentWriter writer3 = writer1;
                StyleWriter styleWriter = writer1.styleWriter;
                Shape shape3 = shape2;
                StyleWriter styleWriter1 = styleWriter;
                // Opens the graphic style element; it is closed by the first closer call after the
                // picture block, and the second closer call closes the element opened before it.
                styleWriter.xmlWriter.startElement("style", "style");
                XmlStreamHandler xmlWriter = styleWriter1.xmlWriter;
                StringBuilder builder = new StringBuilder("gr");
                Shape shape4 = shape3;
                // The style name is "gr" plus the z-order, so z-order 7 gives "gr7"; shapes
                // sharing a z-order would produce duplicate style names.
                xmlWriter.writeAttribute("style", "name", builder.append(shape3.zOrder).toString());
                styleWriter1.xmlWriter.writeAttribute("style", "family", "graphic");
                styleWriter1.xmlWriter.writeAttribute("style", "parent-style-name", "standart");
                Shape shape5 = shape3;
                StyleWriter styleWriter2 = styleWriter1;
                styleWriter1.xmlWriter.startElement("style", "graphic-properties");
                styleWriter2.xmlWriter.writeAttribute("style", "wrap", "run-through");
                styleWriter2.xmlWriter.writeAttribute("style", "run-through", "foreground");
                Shape shape6 = shape5;
                // Opacity is the complement of transparency: a transparency of 0.25 gives 0.75.
                float opacity = 1.0F - shape5.fillSettings.getTransparency();
                styleWriter2.xmlWriter.writeAttribute("draw", "opacity", ColorFormatter.toPercent(opacity));
                styleWriter2.xmlWriter.writeAttribute("draw", "auto-grow-height", "false");
                Shape shape7 = shape5;
                Border border = shape5.lineSettings;
                StyleWriter styleWriter3 = styleWriter2;
                DashStyle strokeType = border.getStyle();
                double width;
                String widthText = ColorFormatter.toCentimeters(width = UnitConverter.convert(border.getWidth()));
                styleWriter3.xmlWriter.writeAttribute("svg", "stroke-width", widthText);
                String colorText = ColorFormatter.toHashColor(border.getColor());
                styleWriter3.xmlWriter.writeAttribute("svg", "stroke-color", colorText);
                // The five dash types write a dashed stroke with the style value as the dash name;
                // every other stroke type writes its value directly as draw:stroke.
                switch (strokeType)
                {
                case DASH:
                case DASH_DOT:
                case DOT:
                case LONG_DASH:
                case LONG_DASH_DOT:
                    styleWriter3.xmlWriter.writeAttribute("draw", "stroke", "dash");
                    styleWriter3.xmlWriter.writeAttribute("draw", "stroke-dash", strokeType.forFormat(styleWriter3.units));
                    break;
                default:
                    styleWriter3.xmlWriter.writeAttribute("draw", "stroke", strokeType.forFormat(styleWriter3.units));
                }

                Shape shape8 = shape5;
                Fill lineFill = shape5.fillSettings;
                Shape shape9 = shape5;
                int zOrder = shape5.zOrder;
                Fill fill = lineFill;
                StyleWriter styleWriter4 = styleWriter3;
                FillType fillType = fill.getType();
                styleWriter4.xmlWriter.writeAttribute("draw", "fill", fillType.getValue(styleWriter4.units));
                // Only SOLID, GRADIENT and TEXTURE add a second fill attribute; other fill types
                // write draw:fill alone.
                if (fillType == FillType.SOLID)
                {
                    styleWriter4.xmlWriter.writeAttribute("draw", "fill-color", ColorFormatter.toHashColor(fill.getColor()));
                }
                else if (fillType == FillType.GRADIENT)
                {
                    // This name must match the draw:name written for the gradient definition
                    // further down, which uses the same "Gradient_" plus z-order.
                    styleWriter4.xmlWriter.writeAttribute("draw", "fill-gradient-name", new StringBuilder("Gradient_").append(zOrder).toString());
                }
                else if (fillType == FillType.TEXTURE)
                {
                    BitmapFill imageFill = fill.getTexture();
                    StyleWriter styleWriter5 = styleWriter4;
                    // The image name must match the fill-image element and the manifest entry,
                    // which use the same formatName result.
                    styleWriter4.xmlWriter.writeAttribute("draw", "fill-image-name", ColorFormatter.imageFileName(imageFill));
                    styleWriter5.xmlWriter.writeAttribute("draw", "fill-image-ref-point-x", ColorFormatter.toPercent(imageFill.getXOffset()));
                    styleWriter5.xmlWriter.writeAttribute("draw", "fill-image-ref-point-y", ColorFormatter.toPercent(imageFill.getYOffset()));
                    styleWriter5.xmlWriter.writeAttribute("draw", "fill-image-ref-point", imageFill.getAlignment().valueFor(styleWriter5.units));
                }

                if (shape5.hasExtras())
                {
                    FrameProperties frame = shape5.getExtras();
                    FrameProperties frame1 = frame;
                    FrameProperties frame2 = frame;

                    // Only the first paragraph sets the horizontal text alignment; this needs the
                    // frame to hold at least one paragraph, or get(0) throws.
                    Paragraph paragraph1 = frame.paragraphs.get(0);
                    Paragraph paragraph2 = paragraph1;
                    Paragraph paragraph3 = paragraph1;
                    ParagraphStyle paragraphProps = paragraph1.properties;
                    TextAlign textAlign;
                    if (paragraphProps != null)
                    {
                        ParagraphStyle paragraphProps1 = paragraphProps;
                        textAlign = paragraphProps.alignment;
                    }
                    else
                    {
                        textAlign = null;
                    }

                    TextAlign horizontalAlign = textAlign;
                    FrameProperties frame3 = frame1;
                    StyleWriter styleWriter6 = styleWriter4;
                    FrameProperties frame4 = frame3;
                    VerticalAlignment verticalAlign = frame3.verticalAlign;
                    styleWriter6.xmlWriter.writeAttribute("draw", "textarea-vertical-align", verticalAlign.valueFor(styleWriter6.units));
                    // Horizontal alignment is left out when the first paragraph has no properties
                    // or no alignment.
                    if (horizontalAlign != null)
                    {
                        styleWriter6.xmlWriter.writeAttribute("draw", "textarea-horizontal-align", horizontalAlign.valueFor(styleWriter6.units));
                    }

                    styleWriter6.xmlWriter.writeAttribute("draw", "fit-to-size", "false");
                    XmlStreamHandler xmlWriter1 = styleWriter6.xmlWriter;
                    FrameProperties frame5 = frame3;
                    xmlWriter1.writeAttribute("draw", "fit-to-contour", String.valueOf(frame3.fitToContour));
                    FrameProperties frame6 = frame3;
                    double paddingTop = UnitConverter.convert(frame3.topInset);
                    styleWriter6.xmlWriter.writeAttribute("fo", "padding-top", ColorFormatter.toCentimeters(paddingTop));
                    FrameProperties frame7 = frame3;
                    double paddingBottom = UnitConverter.convert(frame3.bottomInset);
                    styleWriter6.xmlWriter.writeAttribute("fo", "padding-bottom", ColorFormatter.toCentimeters(paddingBottom));
                    FrameProperties frame8 = frame3;
                    double paddingLeft = UnitConverter.convert(frame3.leftInset);
                    styleWriter6.xmlWriter.writeAttribute("fo", "padding-left", ColorFormatter.toCentimeters(paddingLeft));
                    FrameProperties frame9 = frame3;
                    double paddingRight = UnitConverter.convert(frame3.rightInset);
                    styleWriter6.xmlWriter.writeAttribute("fo", "padding-right", ColorFormatter.toCentimeters(paddingRight));
                }

                Shape shape10 = shape5;
                if (shape5.type == ShapeType.PICTURE)
                {
                    PictureShape picture = (PictureShape)shape5;
                    StyleWriter styleWriter7 = styleWriter4;
                    // Picture-only properties: gamma and the colour channels are fixed, while
                    // luminance and contrast come from the picture.
                    styleWriter4.xmlWriter.writeAttribute("graphicProps", "standard");
                    styleWriter7.xmlWriter.writeAttribute("draw", "luminance", ColorFormatter.toPercent(picture.getLuminance()));
                    styleWriter7.xmlWriter.writeAttribute("draw", "contrast", ColorFormatter.toPercent(picture.getContrast()));
                    styleWriter7.xmlWriter.writeAttribute("draw", "gamma", "100%");
                    styleWriter7.xmlWriter.writeAttribute("draw", "red", "0%");
                    styleWriter7.xmlWriter.writeAttribute("draw", "green", "0%");
                    styleWriter7.xmlWriter.writeAttribute("draw", "blue", "0%");
                    if (picture.hasClip())
                    {
                        CropRectangle clip = picture.getClip();
                        StyleWriter styleWriter8 = styleWriter7;
                        CropRectangle clip1 = clip;
                        double clipTop;
                        String clipTopText = ColorFormatter.toCentimeters(clipTop = UnitConverter.convert(clip.top));
                        CropRectangle clip2 = clip;
                        double clipRight;
                        String clipRightText = ColorFormatter.toCentimeters(clipRight = UnitConverter.convert(clip.right));
                        CropRectangle clip3 = clip;
                        double clipBottom;
                        String clipBottomText = ColorFormatter.toCentimeters(clipBottom = UnitConverter.convert(clip.bottom));
                        CropRectangle clip4 = clip;
                        double clipLeft;
                        String clipLeftText = ColorFormatter.toCentimeters(clipLeft = UnitConverter.convert(clip.left));
                        // fo:clip lists the insets in top, right, bottom, left order, for example
                        // "rect(0.1cm, 0, 0.2cm, 0)" if formatLength produces such text.
                        String clipValue = clipTopText + ", " + clipRightText + ", " + clipBottomText + ", " + clipLeftText;
                        styleWriter8.xmlWriter.writeAttribute("fo", "clip", new StringBuilder("rect(").append(clipValue).append(")").toString());
                    }

                    PictureShape picture1 = picture;
                    // Image opacity is derived from transparency in the same way as the shape
                    // opacity above.
                    float imageOpacity = 1.0F - picture.fillSettings.getTransparency();
                    styleWriter7.xmlWriter.writeAttribute("draw", "image-opacity", ColorFormatter.toPercent(imageOpacity));
                    styleWriter7.xmlWriter.writeAttribute("style", "horizontal-pos", "from-left");
                    styleWriter7.xmlWriter.writeAttribute("style", "vertical-pos", "from-top");
                    styleWriter7.xmlWriter.writeAttribute("style", "vertical-rel", "paragraph");
                    styleWriter7.xmlWriter.writeAttribute("style", "horizontal-rel", "paragraph");
                }

                XmlStreamHandler xmlWriter2;
                WriterContext context;
                (context = (xmlWriter2 = styleWriter4.xmlWriter).handler).endElement();

                XmlStreamHandler xmlWriter3;
                WriterContext context1;
                (context1 = (xmlWriter3 = styleWriter.xmlWriter).handler).endElement();
                if (shape2.hasExtras())
                {
                    FrameProperties frame = shape2.getExtras();
                    FrameProperties frame1 = frame;
                    FrameProperties frame2 = frame;

                    List<Paragraph> paragraphs;
                    for (Paragraph paragraph1 : paragraphs = frame.paragraphs)
                    {
                        Paragraph paragraph2 = paragraph1;
                        Paragraph paragraph3 = paragraph1;

                        ParagraphStyle properties;
                        DocumentContext defaults;
                        // A paragraph style is written only when the paragraph has properties that
                        // differ from the document defaults, so default paragraphs get no "P"
                        // style.
                        if ((properties = paragraph1.properties) != null && !(defaults = writer3.pageContext).paragraphProps.equals(properties))
                        {
                            StyleWriter styleWriter9 = writer3.styleWriter;
                            Paragraph paragraph4 = paragraph2;
                            StyleWriter styleWriter10 = styleWriter9;
                            Paragraph paragraph5 = paragraph4;
                            ParagraphStyle paragraphProps2 = paragraph4.properties;
                            StringBuilder builder1 = new StringBuilder("P");
                            Paragraph paragraph6 = paragraph4;
                            // The name is "P" plus the paragraph id, for example "P12".
                            String paragraphName = builder1.append(paragraph4.id).toString();
                            ParagraphStyle paragraphProps3 = paragraphProps2;
                            StyleWriter styleWriter11 = styleWriter9;
                            styleWriter9.xmlWriter.startElement("style", "style");
                            if (paragraphName != null)
                            {
                                styleWriter11.xmlWriter.writeAttribute("style", "name", paragraphName);
                            }

                            styleWriter11.xmlWriter.writeAttribute("style", "family", "paragraph");
                            styleWriter11.writeParagraphProperties(paragraphProps3);
                            XmlStreamHandler xmlWriter4;
                            WriterContext context2;
                            (context2 = (xmlWriter4 = styleWriter11.xmlWriter).handler).endElement();
                        }

                        Paragraph paragraph7 = paragraph2;
                        List<TextRun> runs;
                        for (TextRun run : runs = paragraph2.runs)
                        {
                            TextRun run1 = run;
                            TextRun run2 = run;

                            TextStyle textStyle;
                            DocumentContext defaults1;
                            // Run styles follow the same rule: only non-null styles that differ
                            // from the default run properties get a "T" style.
                            if ((textStyle = run.style) != null && !(defaults1 = writer3.pageContext).runProps.equals(textStyle))
                            {
                                StyleWriter styleWriter12 = writer3.styleWriter;
                                TextRun run3 = run1;
                                StyleWriter styleWriter13 = styleWriter12;
                                TextRun run4 = run3;
                                TextStyle textStyle1 = run3.style;
                                StringBuilder builder2 = new StringBuilder("T");
                                TextRun run5 = run3;
                                styleWriter12.writeNamedTextStyle(textStyle1, builder2.append(run3.id).toString());
                            }
                        }

                    }

                }

                Shape shape11 = shape2;
                Fill fill1;
                AbstractContentWriter writer4;
                if ((fill1 = shape2.fillSettings).getType() == FillType.TEXTURE)
                {
                    BitmapFill imageFill = fill1.getTexture();
                    writer4 = writer3;
                    writer3.writer.startElement("draw", "fill-image");
                    writer4.writer.writeAttribute("draw", "name", ColorFormatter.imageFileName(imageFill));
                    writer4.writer.writeAttribute("xlink", "href", new StringBuilder("Pictures/").append(ColorFormatter.imageFileName(imageFill)).toString());
                    writer4.writer.writeAttribute("xlink", "type", "simple");
                    writer4.writer.writeAttribute("xlink", "show", "embed");
                    writer4.writer.writeAttribute("xlink", "actuate", "onLoad");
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
                    Shape shape12 = shape2;
                    int zOrder1 = shape2.zOrder;
                    GradientBase gradient1 = gradient;
                    writer4 = writer3;
                    writer3.writer.startElement("draw", "gradient");
                    writer4.writer.writeAttribute("draw", "name", new StringBuilder("Gradient_").append(zOrder1).toString());
                    writer4.writer.writeAttribute("draw", "display-name", new StringBuilder("Gradient_").append(zOrder1).toString());
                    // The end offset, a fraction, becomes a rounded percentage: 0.125 gives 13%.
                    int borderPercent = (int)(gradient1.getEndOffset() * 100.0F + 0.5D);
                    writer4.writer.writeAttribute("draw", "border", borderPercent + "%");
                    GradientType gradientType = gradient1.getGradientType();
                    writer4.writer.writeAttribute("draw", "style", gradientType.getName(ExportFormat.ODP));
                    writer4.writer.writeAttribute("draw", "start-color", ColorFormatter.toHashColor(gradient1.getStartColor()));
                    writer4.writer.writeAttribute("draw", "end-color", ColorFormatter.toHashColor(gradient1.getEndColor()));
                    writer4.writer.writeAttribute("draw", "start-intensity", "100%");
                    writer4.writer.writeAttribute("draw", "end-intensity", "100%");
                    switch (gradientType)
                    {
                    case LINEAR:
                        LinearGradient linear = (LinearGradient)gradient1;
                        // The angle is rounded to whole degrees, and 360 is folded to 0.
                        int angle = (int)(linear.getAngle() + 0.5D);
                        int normalizedAngle = angle == 360 ? 0 : angle;
                        // draw:angle is written in tenths of a degree
                        int drawAngle = normalizedAngle <= 270 ? 270 - normalizedAngle : 630 - normalizedAngle;
                        // The stored angle is mirrored into the draw convention: 0 gives 270, 90
                        // gives 180, 300 gives 330; draw:angle is then written in tenths, so 270
                        // becomes "2700".
                        writer4.writer.writeAttribute("draw", "angle", String.valueOf(drawAngle * 10));
                        break;
                    case RADIAL:
                    case RECTANGULAR:
                        RadialGradient radial = (RadialGradient)gradient1;
                        float centerX = radial.getCenterX();
                        float centerY = radial.getCenterY();
                        // Centre fractions are truncated, not rounded, to percentages: 0.559 gives
                        // 55%.
                        writer4.writer.writeAttribute("draw", "cx", (int)(centerX * 100.0F) + "%");
                        writer4.writer.writeAttribute("draw", "cy", (int)(centerY * 100.0F) + "%");
                        break;
                    }
                }

                XmlStreamHandler xmlWriter5;
                WriterContext context3;
                (context3 = (xmlWriter5 = writer4.writer).handler).endElement();
            }

        }

    }
}
