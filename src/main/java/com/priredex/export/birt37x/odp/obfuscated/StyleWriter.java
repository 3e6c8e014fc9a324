/*
 * Writes the style elements of a presentation export through a shared XML handler: graphic styles
 * for shapes, paragraph styles and text styles. Each style is opened as a style element and given
 * a name and family. One properties element nested inside it carries attributes read from the
 * shape or style model, and the handler's context closes the elements in reverse order. Lengths
 * pass through UnitConverter and then ColorFormatter. Colours and percentages are formatted by
 * ColorFormatter, and enum values turn into attribute text through lookups given the units field.
 * Style names are built from model ids with gr, P or T prefixes, so anything that refers to these
 * styles must use the same ids.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.UnitConverter;
import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.BitmapFill;
import com.priredex.export.birt.odt.obfuscated.CropRectangle;
import com.priredex.export.birt.odt.obfuscated.UnderlineSpec;
import com.priredex.export.birt.odt.obfuscated.UnderlineStyle;
import com.priredex.export.birt.odt.obfuscated.LanguageTags;
import com.priredex.export.birt.odt.obfuscated.VerticalAlignment;

import java.awt.Color;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Keeps only the handler and units passed to the constructor; all element nesting lives in the
 * handler, so no other writes to the same handler may interleave while one of these methods has an
 * element open, or attributes land on the wrong element.
 */
final class StyleWriter
{
    /**
     * Shared handler for every write here; its handler field supplies the context whose endElement
     * closes the most recently started element.
     */
    final XmlStreamHandler xmlWriter;

    /**
     * Passed to each enum lookup (DashStyle.forFormat, FillType.getValue and the valueFor calls on
     * alignments) that turns a model value into the attribute text written here.
     */
    final ExportFormat units;

    /**
     * Prefix for style elements and their attributes; the other attributes use literal prefixes
     * such as draw, svg, fo and text.
     */
    private static final String styleTag = "style";

    /**
     * Stores both arguments unchecked, so a null handler only fails with a NullPointerException on
     * the first write.
     */
    StyleWriter(final XmlStreamHandler xmlWriter,final ExportFormat units)
    {
        this.xmlWriter = xmlWriter;

        this.units = units;
    }

    /**
     * Emits a complete graphic-family style for one shape, named gr plus its z-order: a shape with
     * zOrder 3 gets style gr3 and, if it has a gradient fill, refers to Gradient_3. The style
     * element and its graphic-properties child are both opened here, and the two endElement calls
     * at the end close both, so every attribute in between lands on graphic-properties. Line,
     * fill, text-area and picture settings are written in that order. lineSettings and
     * fillSettings are read without null checks.
     */
    final void writeGraphicStyle(Shape shape) throws XMLStreamException
    {
        WriterContext scope;

        xmlWriter.startElement(styleTag,"style");

        // The name depends only on zOrder, so two shapes with the same zOrder produce styles with
        // the same name.
        xmlWriter.writeAttribute(styleTag, "name", "gr"+shape.zOrder);

        xmlWriter.writeAttribute(styleTag,"family","graphic");

        xmlWriter.writeAttribute(styleTag, "parent-style-name", "standart");

        // Opened before any property attribute; every attribute written from here until the first
        // endElement goes on this element.
        xmlWriter.startElement(styleTag, "graphic-properties");

        // Wrap settings are fixed and identical for every shape.
        xmlWriter.writeAttribute(styleTag, "wrap", "run-through");
        xmlWriter.writeAttribute(styleTag, "run-through", "foreground");

        // Transparency is inverted into opacity: a transparency of 0.25 gives alpha 0.75, which
        // toPercent then formats.
        float alpha = 1f - shape.fillSettings.getTransparency();

        xmlWriter.writeAttribute("draw", "opacity", ColorFormatter.toPercent(alpha));

        xmlWriter.writeAttribute("draw", "auto-grow-height", "false");

        /*
         * LINE
         */
        Border lineSettings = shape.lineSettings;

        // Read once because the switch uses it both to choose the branch and to look up the dash
        // pattern name.
        DashStyle type = lineSettings.getStyle();

        // Width passes through UnitConverter.convert before toCentimeters formats it, the same
        // two-step conversion used for insets and clip edges below.
        xmlWriter.writeAttribute("svg", "stroke-width", ColorFormatter.toCentimeters(UnitConverter.convert(lineSettings.getWidth())));

        xmlWriter.writeAttribute("svg", "stroke-color", ColorFormatter.toHashColor(lineSettings.getColor()));

        // Dashed kinds need two attributes: stroke is set to dash, and the pattern name from
        // forFormat goes in stroke-dash. Every other kind writes its forFormat text directly as
        // the stroke value and writes no stroke-dash.
        switch( type )
        {
            case DASH:
            case DOT:
            case DASH_DOT:
            case LONG_DASH_DOT:
            case LONG_DASH:
                xmlWriter.writeAttribute("draw", "stroke", "dash");
                xmlWriter.writeAttribute("draw", "stroke-dash", type.forFormat(units));
                break;
            default:
                xmlWriter.writeAttribute("draw", "stroke", type.forFormat(units));
                break;
        }

        /*
         * FILL
         */
        Fill fillSettings = shape.fillSettings;

        // The same zOrder that named the style also names the gradient, which keeps the style and
        // its gradient paired.
        int zOrder = shape.zOrder;

        FillType fillType = fillSettings.getType();

        // fill is always written; only the three branches below add detail, so any other fill type
        // gets just this attribute.
        xmlWriter.writeAttribute("draw", "fill", fillType.getValue(units));

        if ( fillType == FillType.SOLID )
        {
            xmlWriter.writeAttribute("draw", "fill-color", ColorFormatter.toHashColor(fillSettings.getColor()));
        }
        else if ( fillType == FillType.GRADIENT )
        {
            // Refers to the gradient by name only, so a gradient definition named Gradient_ plus
            // the same zOrder must exist for the reference to resolve; zOrder 7 gives Gradient_7.
            xmlWriter.writeAttribute("draw", "fill-gradient-name", "Gradient_" + zOrder);
        }
        else if ( fillType == FillType.TEXTURE )
        {
            // Image name, reference-point offsets and alignment all come from the BitmapFill; the
            // offsets go through toPercent and the alignment goes through its units lookup.
            BitmapFill texture = fillSettings.getTexture();
            xmlWriter.writeAttribute("draw", "fill-image-name", ColorFormatter.imageFileName(texture));
            xmlWriter.writeAttribute("draw", "fill-image-ref-point-x", ColorFormatter.toPercent(texture.getXOffset()));
            xmlWriter.writeAttribute("draw", "fill-image-ref-point-y", ColorFormatter.toPercent(texture.getYOffset()));
            xmlWriter.writeAttribute("draw", "fill-image-ref-point", texture.getAlignment().valueFor(units));
        }

        // Text-area settings are written only when the shape carries extras; otherwise none of the
        // textarea or padding attributes appear.
        if ( shape.hasExtras() )
        {
            FrameProperties frame = shape.getExtras();

            TextAlign horizontalAlign = null;

            // Only the first paragraph is consulted, so its alignment stands for the whole text
            // area; the extras must hold at least one paragraph.
            Paragraph paragraph = frame.paragraphs.get(0);

            // A paragraph without properties leaves horizontalAlign null, which skips the
            // horizontal-align attribute below while the vertical one is still written.
            if ( paragraph.properties != null )
            {
                horizontalAlign = paragraph.properties.alignment;
            }

            VerticalAlignment verticalAlign = frame.verticalAlign;

            xmlWriter.writeAttribute("draw", "textarea-vertical-align", verticalAlign.valueFor(units));

            if ( horizontalAlign != null )
            {
                // horizontalAlign may be missing
                xmlWriter.writeAttribute("draw", "textarea-horizontal-align", horizontalAlign.valueFor(units));
            }

            // fit-to-size is always false, while fit-to-contour copies the frame flag as the text
            // true or false.
            xmlWriter.writeAttribute("draw", "fit-to-size", "false");
            xmlWriter.writeAttribute("draw", "fit-to-contour", String.valueOf(frame.fitToContour));

            // Insets are converted like the stroke width and written as padding on all four sides
            // in the order top, bottom, left, right.
            xmlWriter.writeAttribute("fo", "padding-top", ColorFormatter.toCentimeters(UnitConverter.convert(frame.topInset)));
            xmlWriter.writeAttribute("fo", "padding-bottom", ColorFormatter.toCentimeters(UnitConverter.convert(frame.bottomInset)));
            xmlWriter.writeAttribute("fo", "padding-left", ColorFormatter.toCentimeters(UnitConverter.convert(frame.leftInset)));
            xmlWriter.writeAttribute("fo", "padding-right", ColorFormatter.toCentimeters(UnitConverter.convert(frame.rightInset)));
        }

        // PICTURE SHAPE

        if ( shape.type == ShapeType.PICTURE )
        {
            // Relies on every shape of type PICTURE being a PictureShape; any other class with
            // that type makes the cast throw ClassCastException.
            PictureShape picture = (PictureShape) shape;

            xmlWriter.writeAttribute("graphicProps", "standard");

            // Luminance and contrast come from the picture, while gamma is fixed at 100% and the
            // red, green and blue adjustments at 0%.
            xmlWriter.writeAttribute("draw", "luminance", ColorFormatter.toPercent(picture.getLuminance()));
            xmlWriter.writeAttribute("draw", "contrast", ColorFormatter.toPercent(picture.getContrast()));

            xmlWriter.writeAttribute("draw", "gamma", "100%");
            xmlWriter.writeAttribute("draw", "red", "0%");
            xmlWriter.writeAttribute("draw", "green", "0%");
            xmlWriter.writeAttribute("draw", "blue", "0%");

            // The clip is written only when the picture reports one; without it no fo:clip
            // attribute appears.
            if ( picture.hasClip() )
            {
                CropRectangle clip = picture.getClip();

                // Edges are converted in the order top, right, bottom, left, which is the order in
                // which rect() lists them.
                String f1 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.top));
                String f2 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.right));
                String f3 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.bottom));
                String f4 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.left));

                // rect(<clipTop>, <clipRight>, <clipBottom>, <clipLeft>)
                String s = f1 + ", " + f2 + ", " + f3 + ", " + f4;

                xmlWriter.writeAttribute("fo", "clip", "rect(" + s + ")");
            }

            // picture is the same object as shape, so this inverts the same transparency as alpha
            // above: transparency 0.4 gives an image opacity of 0.6.
            float opacity = 1f - picture.fillSettings.getTransparency();

            xmlWriter.writeAttribute("draw", "image-opacity", ColorFormatter.toPercent(opacity));

            // Position is fixed, measured from the left and the top, relative to the paragraph.
            xmlWriter.writeAttribute(styleTag, "horizontal-pos", "from-left");
            xmlWriter.writeAttribute(styleTag, "vertical-pos", "from-top");
            xmlWriter.writeAttribute(styleTag, "vertical-rel", "paragraph");
            xmlWriter.writeAttribute(styleTag, "horizontal-rel", "paragraph");
        }

        // The first endElement closes graphic-properties and the second closes the style element;
        // both fetch the handler's context fresh.
        scope = xmlWriter.handler;
        scope.endElement();

        scope = this.xmlWriter.handler;
        scope.endElement();
    }

    /**
     * Writes the same graphic-properties element as the inner part of writeGraphicStyle, opening
     * and closing it here but not the surrounding style element. A style element must therefore
     * already be open and must be closed by the caller afterward.
     */
    private void writeGraphicProperties(Shape shape) throws XMLStreamException
    {
        xmlWriter.startElement(styleTag, "graphic-properties");

        xmlWriter.writeAttribute(styleTag, "wrap", "run-through");
        xmlWriter.writeAttribute(styleTag, "run-through", "foreground");

        // Same inversion as in writeGraphicStyle: transparency 0 gives full opacity 1.
        float alpha = 1f - shape.fillSettings.getTransparency();

        xmlWriter.writeAttribute("draw", "opacity", ColorFormatter.toPercent(alpha));

        xmlWriter.writeAttribute("draw", "auto-grow-height", "false");

        /*
         * LINE
         */
        Border lineSettings = shape.lineSettings;

        DashStyle type = lineSettings.getStyle();

        xmlWriter.writeAttribute("svg", "stroke-width", ColorFormatter.toCentimeters(UnitConverter.convert(lineSettings.getWidth())));

        xmlWriter.writeAttribute("svg", "stroke-color", ColorFormatter.toHashColor(lineSettings.getColor()));

        // Dashed kinds produce stroke=dash plus a stroke-dash name; all other kinds put their
        // forFormat text straight into stroke.
        switch( type )
        {
            case DASH:
            case DOT:
            case DASH_DOT:
            case LONG_DASH_DOT:
            case LONG_DASH:
                xmlWriter.writeAttribute("draw", "stroke", "dash");
                xmlWriter.writeAttribute("draw", "stroke-dash", type.forFormat(units));
                break;
            default:
                xmlWriter.writeAttribute("draw", "stroke", type.forFormat(units));
                break;
        }

        /*
         * FILL
         */
        Fill fillSettings = shape.fillSettings;

        // zOrder here only names the gradient reference, so it must match the zOrder used when the
        // gradient itself is written.
        int zOrder = shape.zOrder;

        FillType fillType = fillSettings.getType();

        xmlWriter.writeAttribute("draw", "fill", fillType.getValue(units));

        if ( fillType == FillType.SOLID )
        {
            xmlWriter.writeAttribute("draw", "fill-color", ColorFormatter.toHashColor(fillSettings.getColor()));
        }
        else if ( fillType == FillType.GRADIENT )
        {
            xmlWriter.writeAttribute("draw", "fill-gradient-name", "Gradient_" + zOrder);
        }
        else if ( fillType == FillType.TEXTURE )
        {
            BitmapFill texture = fillSettings.getTexture();
            xmlWriter.writeAttribute("draw", "fill-image-name", ColorFormatter.imageFileName(texture));
            xmlWriter.writeAttribute("draw", "fill-image-ref-point-x", ColorFormatter.toPercent(texture.getXOffset()));
            xmlWriter.writeAttribute("draw", "fill-image-ref-point-y", ColorFormatter.toPercent(texture.getYOffset()));
            xmlWriter.writeAttribute("draw", "fill-image-ref-point", texture.getAlignment().valueFor(units));
        }

        if ( shape.hasExtras() )
        {
            FrameProperties frame = shape.getExtras();

            TextAlign horizontalAlign = null;

            // Same rule as before: the alignment of the first paragraph stands for the whole text
            // area.
            Paragraph paragraph = frame.paragraphs.get(0);

            if ( paragraph.properties != null )
            {
                horizontalAlign = paragraph.properties.alignment;
            }

            VerticalAlignment verticalAlign = frame.verticalAlign;

            xmlWriter.writeAttribute("draw", "textarea-vertical-align", verticalAlign.valueFor(units));

            if ( horizontalAlign != null )
            {
                // horizontalAlign may be missing
                xmlWriter.writeAttribute("draw", "textarea-horizontal-align", horizontalAlign.valueFor(units));
            }

            xmlWriter.writeAttribute("draw", "fit-to-size", "false");
            xmlWriter.writeAttribute("draw", "fit-to-contour", String.valueOf(frame.fitToContour));

            xmlWriter.writeAttribute("fo", "padding-top", ColorFormatter.toCentimeters(UnitConverter.convert(frame.topInset)));
            xmlWriter.writeAttribute("fo", "padding-bottom", ColorFormatter.toCentimeters(UnitConverter.convert(frame.bottomInset)));
            xmlWriter.writeAttribute("fo", "padding-left", ColorFormatter.toCentimeters(UnitConverter.convert(frame.leftInset)));
            xmlWriter.writeAttribute("fo", "padding-right", ColorFormatter.toCentimeters(UnitConverter.convert(frame.rightInset)));
        }

        // PICTURE SHAPE

        if ( shape.type == ShapeType.PICTURE )
        {
            // The cast relies on shapes of type PICTURE being PictureShape instances.
            PictureShape picture = (PictureShape) shape;

            xmlWriter.writeAttribute("graphicProps", "standard");

            xmlWriter.writeAttribute("draw", "luminance", ColorFormatter.toPercent(picture.getLuminance()));
            xmlWriter.writeAttribute("draw", "contrast", ColorFormatter.toPercent(picture.getContrast()));

            xmlWriter.writeAttribute("draw", "gamma", "100%");
            xmlWriter.writeAttribute("draw", "red", "0%");
            xmlWriter.writeAttribute("draw", "green", "0%");
            xmlWriter.writeAttribute("draw", "blue", "0%");

            if ( picture.hasClip() )
            {
                CropRectangle clip = picture.getClip();

                String f1 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.top));
                String f2 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.right));
                String f3 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.bottom));
                String f4 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.left));

                // rect(<clipTop>, <clipRight>, <clipBottom>, <clipLeft>)
                String s = f1 + ", " + f2 + ", " + f3 + ", " + f4;

                xmlWriter.writeAttribute("fo", "clip", "rect(" + s + ")");
            }

            float opacity = 1f - picture.fillSettings.getTransparency();

            xmlWriter.writeAttribute("draw", "image-opacity", ColorFormatter.toPercent(opacity));

            xmlWriter.writeAttribute(styleTag, "horizontal-pos", "from-left");
            xmlWriter.writeAttribute(styleTag, "vertical-pos", "from-top");
            xmlWriter.writeAttribute(styleTag, "vertical-rel", "paragraph");
            xmlWriter.writeAttribute(styleTag, "horizontal-rel", "paragraph");
        }

        // Closes only graphic-properties, the one element this method opened.
        WriterContext scope = xmlWriter.handler;
        scope.endElement();
    }

    /**
     * Writes picture attributes onto whatever element is open, opening and closing none itself, so
     * it has to run while a graphic-properties element is open.
     */
    private void writePictureProperties(PictureShape picture) throws XMLStreamException
    {
        xmlWriter.writeAttribute("graphicProps", "standard");

        xmlWriter.writeAttribute("draw", "luminance", ColorFormatter.toPercent(picture.getLuminance()));
        xmlWriter.writeAttribute("draw", "contrast", ColorFormatter.toPercent(picture.getContrast()));

        xmlWriter.writeAttribute("draw", "gamma", "100%");
        xmlWriter.writeAttribute("draw", "red", "0%");
        xmlWriter.writeAttribute("draw", "green", "0%");
        xmlWriter.writeAttribute("draw", "blue", "0%");

        // Without a clip, only the colour, opacity and position attributes are written.
        if ( picture.hasClip() )
        {
            CropRectangle clip = picture.getClip();

            String f1 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.top));
            String f2 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.right));
            String f3 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.bottom));
            String f4 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.left));

            // rect(<clipTop>, <clipRight>, <clipBottom>, <clipLeft>)
            String s = f1 + ", " + f2 + ", " + f3 + ", " + f4;

            xmlWriter.writeAttribute("fo", "clip", "rect(" + s + ")");
        }

        // Opacity is one minus the picture's fill transparency, for example 0.1 gives 0.9.
        float opacity = 1f - picture.fillSettings.getTransparency();

        xmlWriter.writeAttribute("draw", "image-opacity", ColorFormatter.toPercent(opacity));

        xmlWriter.writeAttribute(styleTag, "horizontal-pos", "from-left");
        xmlWriter.writeAttribute(styleTag, "vertical-pos", "from-top");
        xmlWriter.writeAttribute(styleTag, "vertical-rel", "paragraph");
        xmlWriter.writeAttribute(styleTag, "horizontal-rel", "paragraph");
    }

    /**
     * Writes fo:clip on the open element as rect(top, right, bottom, left), each edge converted by
     * UnitConverter and formatted by toCentimeters.
     */
    private void writeClipRect(CropRectangle clip) throws XMLStreamException
    {
        String f1 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.top));
        String f2 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.right));
        String f3 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.bottom));
        String f4 = ColorFormatter.toCentimeters(UnitConverter.convert(clip.left));

        // rect(<clipTop>, <clipRight>, <clipBottom>, <clipLeft>)
        String s = f1 + ", " + f2 + ", " + f3 + ", " + f4;

        xmlWriter.writeAttribute("fo", "clip", "rect(" + s + ")");
    }

    /**
     * Writes text-area attributes on the open element. horizontalAlign is passed in separately, so
     * a null value omits only the horizontal-align attribute; the vertical one is always written
     * and needs a non-null frame.verticalAlign.
     */
    private void writeTextAreaProperties(FrameProperties frame, TextAlign horizontalAlign) throws XMLStreamException
    {
        VerticalAlignment verticalAlign = frame.verticalAlign;

        xmlWriter.writeAttribute("draw", "textarea-vertical-align", verticalAlign.valueFor(units));

        if ( horizontalAlign != null )
        {
            // horizontalAlign may be missing
            xmlWriter.writeAttribute("draw", "textarea-horizontal-align", horizontalAlign.valueFor(units));
        }

        xmlWriter.writeAttribute("draw", "fit-to-size", "false");
        xmlWriter.writeAttribute("draw", "fit-to-contour", String.valueOf(frame.fitToContour));

        xmlWriter.writeAttribute("fo", "padding-top", ColorFormatter.toCentimeters(UnitConverter.convert(frame.topInset)));
        xmlWriter.writeAttribute("fo", "padding-bottom", ColorFormatter.toCentimeters(UnitConverter.convert(frame.bottomInset)));
        xmlWriter.writeAttribute("fo", "padding-left", ColorFormatter.toCentimeters(UnitConverter.convert(frame.leftInset)));
        xmlWriter.writeAttribute("fo", "padding-right", ColorFormatter.toCentimeters(UnitConverter.convert(frame.rightInset)));
    }

    /**
     * Names the style P plus the paragraph's name, so a paragraph named 5 yields P5, and writes a
     * paragraph-family style. When paragraph.properties is null, writeParagraphProperties writes
     * nothing, and the style element is closed with only its name and family.
     */
    final void writeParagraphStyle(Paragraph paragraph) throws XMLStreamException
    {
        ParagraphStyle style = paragraph.properties;

        String name = "P" + paragraph.name;

        xmlWriter.startElement(styleTag,"style");

        if ( name != null )
        {
            xmlWriter.writeAttribute(styleTag, "name", name);
        }

        xmlWriter.writeAttribute(styleTag, "family", "paragraph");

        writeParagraphProperties(style);

        // Closes the style element; the inner paragraph-properties element was already closed by
        // writeParagraphProperties.
        WriterContext scope = xmlWriter.handler;
        scope.endElement();
    }

    /**
     * Produces the same output as writeParagraphStyle but takes the name from the caller; a null
     * name leaves out the name attribute.
     */
    private void writeNamedParagraphStyle(ParagraphStyle style, String name) throws XMLStreamException
    {
        xmlWriter.startElement(styleTag,"style");

        if ( name != null )
        {
            xmlWriter.writeAttribute(styleTag, "name", name);
        }

        xmlWriter.writeAttribute(styleTag, "family", "paragraph");

        writeParagraphProperties(style);

        WriterContext scope = xmlWriter.handler;
        scope.endElement();
    }

    /**
     * Each attribute is written only when the style reports it as set, so an unset margin produces
     * no attribute rather than a zero. Lengths are truncated to whole points by the int cast, so
     * 12.9 becomes 12pt. A null style writes nothing, not even the element.
     */
    final void writeParagraphProperties(ParagraphStyle style) throws XMLStreamException
    {
        if ( style != null )
        {
            xmlWriter.startElement(styleTag, "paragraph-properties");

            boolean flag;

            if ( flag = style.hasLineSpacing() )
            {
                float lineSpacing = style.getLineSpacing();

                // Line spacing goes out as whole points, so 14.5 is written as 14pt.
                xmlWriter.writeAttribute(styleTag, "line-spacing", String.valueOf((int) lineSpacing) + "pt");
            }

            TextAlign textAlign = style.alignment;

            // A null alignment leaves text-align out entirely.
            if ( textAlign != null )
            {
                xmlWriter.writeAttribute("fo", "text-align", textAlign.valueFor(units));
            }

            if ( style.hasMarginLeft() )
            {
                float marginLeft = style.getMarginLeft();

                xmlWriter.writeAttribute("fo", "margin-left", String.valueOf((int) marginLeft) + "pt");
            }

            if ( style.hasMarginRight() )
            {
                float marginRight = style.getMarginRight();

                xmlWriter.writeAttribute("fo", "margin-right", String.valueOf((int) marginRight) + "pt");
            }

            if ( style.hasIndent() )
            {
                float indent = style.getIndent();

                xmlWriter.writeAttribute("fo", "text-indent", String.valueOf((int) indent) + "pt");
            }

            // break-after is written only when it is set and true; a false value adds nothing,
            // just as an unset one does.
            if ( style.hasBreakAfter() )
            {
                boolean breakAfter = style.breakAfter;

                if ( breakAfter )
                {
                    xmlWriter.writeAttribute("fo", "break-after", "page");
                }
            }

            if ( style.hasBreakBefore() )
            {
                boolean breakBefore = style.breakBefore;

                if ( breakBefore )
                {
                    xmlWriter.writeAttribute("fo", "break-before", "page");
                }
            }

            // Paddings are truncated to whole points the same way as the margins.
            if ( style.hasPaddingRight() )
            {
                float padding = style.getPaddingRight();

                xmlWriter.writeAttribute("fo", "padding-right", String.valueOf((int) padding) + "pt");
            }

            if ( style.hasPaddingLeft() )
            {
                float padding = style.getPaddingLeft();

                xmlWriter.writeAttribute("fo", "padding-left", String.valueOf((int) padding) + "pt");
            }

            // writing-mode is rl for right-to-left and lr otherwise, written only when rtl is set.
            if ( style.hasRtl() )
            {
                boolean rightToLeft = style.rtl;

                xmlWriter.writeAttribute(styleTag, "writing-mode", rightToLeft ? "rl" : "lr");
            }

            // Closed inside the null check to match the start element, which is opened only for a
            // non-null style.
            WriterContext scope = xmlWriter.handler;
            scope.endElement();
        }
    }

    /**
     * Names the style T plus the run's id, so run 12 gives T12, and leaves the rest to
     * writeNamedTextStyle.
     */
    final void writeTextStyle(TextRun span) throws XMLStreamException
    {
        TextStyle style = span.style;

        String name = "T"+span.id;

        writeNamedTextStyle(style, name);
    }

    /**
     * Opens a text-family style with the given name, nests text-properties, then closes the style;
     * a null style leaves the style element with no child.
     */
    final void writeNamedTextStyle(TextStyle style, String name) throws XMLStreamException
    {
        xmlWriter.startElement(styleTag,"style");

        xmlWriter.writeAttribute(styleTag,"name", name);

        xmlWriter.writeAttribute(styleTag,"family","text");

        writeTextProperties(style);

        WriterContext scope = xmlWriter.handler;
        scope.endElement();
    }

    /**
     * Each group of attributes is written only when present: has-checks guard the booleans and
     * sizes, and null checks guard the baseline, font, locale and underline objects. Attributes go
     * on text-properties, which is opened and closed here only for a non-null style.
     */
    final void writeTextProperties(TextStyle style) throws XMLStreamException
    {
        if ( style != null )
        {
            xmlWriter.startElement(styleTag, "text-properties");

            // flag is reused by each boolean section in turn; each section assigns it before use,
            // so no value carries over between sections.
            boolean flag;

            // Once small caps are set, their value is written either way, as small-caps or normal.
            if ( style.hasSmallCaps() )
            {
                flag = style.isSmallCaps();

                xmlWriter.writeAttribute("fo", "font-variant", flag ? "small-caps" : "normal");
            }

            if ( style.hasColor() )
            {
                Color color = style.getColor();

                xmlWriter.writeAttribute("fo", "color", ColorFormatter.toHashColor(color));
            }

            if ( style.hasOutline() )
            {
                flag = style.isOutline();

                xmlWriter.writeAttribute(styleTag, "text-outline", String.valueOf(flag));
            }

            // A non-null baseline writes text-position as its offset percent followed by a fixed
            // 58% part, so an offset of 33 gives 33% 58%.
            BaselineType outline = style.outline;

            if ( outline != null )
            {
                int baseline = outline.getOffset();

                xmlWriter.writeAttribute(styleTag, "text-position", baseline+ "% 58%");
            }

            // Each script's font name is written only when set. When brush.name is present it
            // becomes the family for all three scripts; otherwise the script's own font name is
            // reused. With latin set to Arial and name null, both font-name and font-family are
            // Arial.
            BrushStyle brush = style.brush;

            if ( brush != null )
            {
                String fontName = brush.latin;

                if ( fontName != null )
                {
                    xmlWriter.writeAttribute(styleTag, "font-name", fontName);

                    String fontFamily = brush.name;

                    if ( fontFamily == null )
                    {
                        fontFamily = fontName;
                    }

                    xmlWriter.writeAttribute("fo", "font-family", fontFamily);
                }

                String fontNameComplex = brush.complexScript;

                if ( fontNameComplex != null )
                {
                    xmlWriter.writeAttribute(styleTag, "font-name-complex", fontNameComplex);

                    String fontFamily = brush.name;

                    if ( fontFamily == null )
                    {
                        fontFamily = fontNameComplex;
                    }

                    xmlWriter.writeAttribute("fo", "font-family-complex", fontFamily);
                }

                String fontNameAsian = brush.eastAsian;

                if ( fontNameAsian != null )
                {
                    xmlWriter.writeAttribute(styleTag, "font-name-asian", fontNameAsian);

                    String fontFamily = brush.name;

                    if ( fontFamily == null )
                    {
                        fontFamily = fontNameAsian;
                    }

                    xmlWriter.writeAttribute("fo", "font-family-asian", fontFamily);
                }
            }

            // width 25 gives 12.5, which the int cast truncates to 12pt.
            if ( style.hasFontSize() )
            {
                // stored in half-points
                float fontSize = style.width / 2.0F;

                xmlWriter.writeAttribute("fo", "font-size", (int) fontSize + "pt");
            }

            // The asian size, from height in half-points, is written for both asian and complex
            // scripts: 28 gives 14pt for each.
            if ( style.hasFontSizeAsian() )
            {
                float fontSize2 = style.height / 2.0F;

                xmlWriter.writeAttribute(styleTag, "font-size-asian", (int) fontSize2 + "pt");
                xmlWriter.writeAttribute(styleTag, "font-size-complex", (int) fontSize2 + "pt");
            }

            // The primary, secondary and tertiary locales feed the default, asian and complex
            // language attributes. Locale.getCountry returns an empty string when there is no
            // country, so the country attribute is then written empty.
            LanguageTags pen = style.pen;

            if ( pen != null )
            {
                Locale language = pen.getPrimaryLocale();

                if ( language != null )
                {
                    xmlWriter.writeAttribute("fo", "language", language.getLanguage());
                    xmlWriter.writeAttribute("fo", "country", language.getCountry());
                }

                Locale asianLanguage = pen.getSecondaryLocale();

                if ( asianLanguage != null )
                {
                    xmlWriter.writeAttribute(styleTag, "language-asian", asianLanguage.getLanguage());
                    xmlWriter.writeAttribute(styleTag, "country-asian", asianLanguage.getCountry());
                }

                Locale complexLanguage = pen.getTertiaryLocale();

                if ( complexLanguage != null )
                {
                    xmlWriter.writeAttribute(styleTag, "language-complex", complexLanguage.getLanguage());
                    xmlWriter.writeAttribute(styleTag, "country-complex", complexLanguage.getCountry());
                }
            }

            // Shadow is a fixed 2pt 2pt offset when on and none when off.
            if ( style.hasShadow() )
            {
                flag = style.isShadow();

                xmlWriter.writeAttribute(styleTag, "shadow", flag ? "2pt 2pt" : "none");
            }

            UnderlineSpec label = style.label;

            if ( label != null )
            {

                // One underline kind drives three switches: line count, pattern and weight.
                // DASH_LONG_HEAVY gives single, long-dash and bold; WAVE_DOUBLE gives double, wave
                // and no width; NONE gives none, solid and no width.
                UnderlineStyle type = label.getLineStyle();

                switch( type )
                {
                    case NONE:
                        xmlWriter.writeAttribute(styleTag, "text-underline-type", "none");
                        break;
                    case DOUBLE:
                    case WAVE_DOUBLE:
                        xmlWriter.writeAttribute(styleTag, "text-underline-type", "double");
                        break;
                    default:
                        xmlWriter.writeAttribute(styleTag, "text-underline-type", "single");
                        break;
                }

                // Heavy and light variants share a style name here, for example DASH_HEAVY and
                // DASH both give "dash". Weight is carried separately by the width switch below.
                switch( type )
                {
                    case WAVE_DOUBLE:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "wave");
                        break;
                    case DASH:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "dash");
                        break;
                    case DOTTED:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "dotted");
                        break;
                    case DASH_DOT_DOT_HEAVY:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "dot-dot-dash");
                        break;
                    case DASH_DOT_HEAVY:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "dot-dash");
                        break;
                    case DASH_HEAVY:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "dash");
                        break;
                    case DASH_LONG:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "long-dash");
                        break;
                    case DASH_LONG_HEAVY:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "long-dash");
                        break;
                    case DOT_DASH:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "dot-dash");
                        break;
                    case DOT_DOT_DASH:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "dot-dot-dash");
                        break;
                    case DOTTED_HEAVY:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "dotted");
                        break;
                    case WAVE:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "wave");
                        break;
                    case WAVE_HEAVY:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "wave");
                        break;
                    default:
                        xmlWriter.writeAttribute(styleTag, "text-underline-style", "solid");
                        break;
                }

                // Kinds not listed here, such as NONE, WAVE or WAVE_DOUBLE, write no width
                // attribute.
                switch( type )
                {
                    case DASH:
                    case DASH_LONG:
                    case DOT_DASH:
                    case DOT_DOT_DASH:
                        xmlWriter.writeAttribute(styleTag, "text-underline-width", "dash");
                        break;
                    case DASH_DOT_DOT_HEAVY:
                    case DASH_DOT_HEAVY:
                    case DASH_HEAVY:
                    case DASH_LONG_HEAVY:
                    case DOTTED_HEAVY:
                    case WAVE_HEAVY:
                        xmlWriter.writeAttribute(styleTag, "text-underline-width", "bold");
                        break;
                    case THICK:
                        xmlWriter.writeAttribute(styleTag, "text-underline-width", "thick");
                        break;
                    default:
                        break;
                }

                // The underline colour is written only when the label is visible; the other
                // underline attributes are written either way.
                if ( label.isVisible() )
                {
                    Color color = label.getColor();

                    xmlWriter.writeAttribute(styleTag, "text-underline-color", ColorFormatter.toHashColor(color));
                }
            }

            if ( style.hasBold() )
            {
                flag = style.isBold();

                xmlWriter.writeAttribute("fo", "font-weight", flag ? "bold" : "normal");
            }

            // Italic is applied to all three scripts at once, while the bold above covers only the
            // default script; asian and complex bold come from the separate flag below.
            if ( style.hasItalic() )
            {
                flag = style.isItalic();

                xmlWriter.writeAttribute("fo", "font-style", flag ? "italic" : "normal");
                xmlWriter.writeAttribute(styleTag, "font-style-asian", flag ? "italic" : "normal");
                xmlWriter.writeAttribute(styleTag, "font-style-complex", flag ? "italic" : "normal");
            }

            if ( style.hasBoldAsian() )
            {
                flag = style.isBoldAsian();

                xmlWriter.writeAttribute(styleTag, "font-weight-asian", flag ? "bold" : "normal");
                xmlWriter.writeAttribute(styleTag, "font-weight-complex", flag ? "bold" : "normal");
            }

            // display is written as the text true or false under the text prefix.
            if ( style.hasDisplay() )
            {
                flag = style.isDisplayed();

                xmlWriter.writeAttribute("text", "display", String.valueOf(flag));
            }
            // Closes text-properties; the enclosing style element is left for the caller to close.
            WriterContext scope = xmlWriter.handler;
            scope.endElement();
        }
    }

    /**
     * Writes the fill attributes for one fill onto the open element, following the same sequence
     * writeGraphicStyle has inline; zOrder is used only to name the gradient.
     */
    private void writeFill(Fill fillSettings, int zOrder) throws XMLStreamException
    {
        FillType fillType = fillSettings.getType();

        xmlWriter.writeAttribute("draw", "fill", fillType.getValue(units));

        if ( fillType == FillType.SOLID )
        {
            xmlWriter.writeAttribute("draw", "fill-color", ColorFormatter.toHashColor(fillSettings.getColor()));
        }
        else if ( fillType == FillType.GRADIENT )
        {
            xmlWriter.writeAttribute("draw", "fill-gradient-name", "Gradient_" + zOrder);
        }
        else if ( fillType == FillType.TEXTURE )
        {
            BitmapFill texture = fillSettings.getTexture();
            xmlWriter.writeAttribute("draw", "fill-image-name", ColorFormatter.imageFileName(texture));
            xmlWriter.writeAttribute("draw", "fill-image-ref-point-x", ColorFormatter.toPercent(texture.getXOffset()));
            xmlWriter.writeAttribute("draw", "fill-image-ref-point-y", ColorFormatter.toPercent(texture.getYOffset()));
            xmlWriter.writeAttribute("draw", "fill-image-ref-point", texture.getAlignment().valueFor(units));
        }
    }

    /**
     * Writes the four texture attributes onto the open element, with offsets as percentages and
     * alignment through the units lookup.
     */
    private void writeFillImage(BitmapFill texture) throws XMLStreamException
    {
        xmlWriter.writeAttribute("draw", "fill-image-name", ColorFormatter.imageFileName(texture));
        xmlWriter.writeAttribute("draw", "fill-image-ref-point-x", ColorFormatter.toPercent(texture.getXOffset()));
        xmlWriter.writeAttribute("draw", "fill-image-ref-point-y", ColorFormatter.toPercent(texture.getYOffset()));
        xmlWriter.writeAttribute("draw", "fill-image-ref-point", texture.getAlignment().valueFor(units));
    }

    /**
     * Writes stroke width, colour and kind for a border onto the open element; dashed kinds are
     * split into stroke=dash plus a stroke-dash name, and all others use their forFormat text as
     * the stroke.
     */
    private void writeStroke(Border s) throws XMLStreamException
    {
        DashStyle type = s.getStyle();

        xmlWriter.writeAttribute("svg", "stroke-width", ColorFormatter.toCentimeters(UnitConverter.convert(s.getWidth())));
        xmlWriter.writeAttribute("svg", "stroke-color", ColorFormatter.toHashColor(s.getColor()));

        switch( type )
        {
            case DASH:
            case DOT:
            case DASH_DOT:
            case LONG_DASH_DOT:
            case LONG_DASH:
                xmlWriter.writeAttribute("draw", "stroke", "dash");
                xmlWriter.writeAttribute("draw", "stroke-dash", type.forFormat(units));
                break;
            default:
                xmlWriter.writeAttribute("draw", "stroke", type.forFormat(units));
                break;
        }
    }

}
