package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.UnderlineSpec;
import com.priredex.export.birt.odt.obfuscated.UnderlineStyle;
import com.priredex.export.birt.odt.obfuscated.LanguageTags;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

class RunPropertiesWriter2 {

    XmlStreamHandler writer;
    ExportFormat relations;
    private StyleResolver resolver;

    /**
     * The style given here becomes the resolver's base. Every per-span lookup falls back to it
     * when the span leaves a property unset.
     */
    RunPropertiesWriter2(XmlStreamHandler writer, ExportFormat relations, TextStyle style) {
        this.writer = writer;
        this.relations = relations;
        this.resolver = new StyleResolver(style);
    }

    private void writeUnderline(TextStyle style) throws XMLStreamException {
        // An unlisted enum constant falls to "sng". A null type would throw a NullPointerException
        // from the switch.
        UnderlineSpec underline = resolver.resolveTextStyle(style);
        if (underline != null) {
            XmlStreamHandler writer = this.writer;
            UnderlineSpec underlineCopy = underline;
            UnderlineStyle type = underline.getLineStyle();
            String value;
            switch (type) {
                case NONE: value = "none"; break;
                case SINGLE: value = "sng"; break;
                case DOUBLE: value = "dbl"; break;
                case THICK: value = "heavy"; break;
                case DOTTED: value = "dotted"; break;
                case DOTTED_HEAVY: value = "dottedHeavy"; break;
                case DASH: value = "dash"; break;
                case DASH_HEAVY: value = "dashHeavy"; break;
                case DASH_LONG: value = "dashLong"; break;
                case DASH_LONG_HEAVY: value = "dashLongHeavy"; break;
                case DOT_DASH: value = "dotDash"; break;
                case DASH_DOT_HEAVY: value = "dotDashHeavy"; break;
                case DOT_DOT_DASH: value = "dotDotDash"; break;
                case DASH_DOT_DOT_HEAVY: value = "dotDotDashHeavy"; break;
                case WAVE: value = "wavy"; break;
                case WAVE_DOUBLE: value = "wavyDbl"; break;
                case WAVE_HEAVY: value = "wavyHeavy"; break;
                default: value = "sng"; break;
            }
            writer.writeAttribute("u", value);
        }
    }

    /**
     * UnderlineSpec fill is a child element, so it must come after all attribute writers. It is
     * written only when the resolved underline reports a fill.
     */
    private void writeUnderlineFill(TextStyle style) throws XMLStreamException {
        UnderlineSpec underline = resolver.resolveTextStyle(style);
        if (underline != null && underline.isVisible()) {
            this.writer.startElement("a", "uFill");
            this.writer.startElement("a", "solidFill");
            writeSolidColor(underline.getColor());
            // Each scope.end closes the most recently started element. Two ends match the uFill
            // and solidFill starts; an unbalanced count would close a:rPr too early.
            this.writer.handler.endElement();
            this.writer.handler.endElement();
        }
    }

    /**
     * Opens srgbClr, sets its val attribute, and closes it. Callers must have a fill element
     * already open around it.
     */
    private void writeSolidColor(Color color) throws XMLStreamException {
        this.writer.startElement("a", "srgbClr");
        this.writer.writeAttribute("val", ColorFormatter.toUpperHexColor(color));
        this.writer.handler.endElement();
    }

    private void writeItalic(TextStyle style) throws XMLStreamException {
        StyleResolver resolverRef = this.resolver;
        TextStyle styleRef = style;
        StyleResolver resolverCopy = resolverRef;
        boolean flag;
        // Resolution rule used throughout: the span's own style wins only when it marks the
        // property as set. Otherwise the base style held by the resolver decides, and a null span
        // style always falls through to the base.
        if(!(flag = styleRef != null && styleRef.isFlag7())) {
            flag = resolverCopy.defaults.isFlag7();
        }
        // Once the first property pair is set at either level, its value decides alone. A
        // set-but-false italic therefore suppresses "i" even if the second pair is true. The
        // second pair is consulted only when the first is unset everywhere.
        if(flag) {
            StyleResolver resolverInner = this.resolver;
            TextStyle styleInner = style;
            if(styleInner != null && styleInner.isFlag7() ? styleInner.hasFlag7() : resolverInner.defaults.hasFlag7()) {
                this.writer.writeAttribute("i", "1");
            }
        }else {
            StyleResolver resolverInner = this.resolver;
            TextStyle styleInner = style;
            StyleResolver resolverInner2 = resolverInner;
            boolean flagInner;
            if(!(flagInner = styleInner != null && styleInner.isFlag8())) {
                flagInner = resolverInner2.defaults.isFlag8();
            }
            if(flagInner
            && (styleInner != null && styleInner.isFlag8() ? styleInner.hasFlag8() : resolverInner.defaults.hasFlag8())) 
            {
                this.writer.writeAttribute("i", "1");
            }
        }
    }

    private void writeBold(TextStyle style) throws XMLStreamException {
        StyleResolver resolverRef = this.resolver;
        TextStyle styleRef = style;
        StyleResolver resolverCopy = resolverRef;
        boolean flag;
        // Same precedence as writeItalic. If the first pair resolves to set-but-false, no "b" is
        // written and the second pair is ignored.
        if(!(flag = styleRef != null && styleRef.isFlag1())) {
            flag = resolverCopy.defaults.isFlag1();
        }
        if(flag) {
            StyleResolver resolverInner = this.resolver;
            TextStyle styleInner = style;
            if(styleInner != null && styleInner.isFlag1() ? styleInner.hasFlag1() : resolverInner.defaults.hasFlag1()) {
                this.writer.writeAttribute("b", "1");
            }
        }else {
            StyleResolver resolverInner = this.resolver;
            TextStyle styleInner = style;
            StyleResolver resolverInner2 = resolverInner;
            boolean flagInner;
            if(!(flagInner = styleInner != null && styleInner.isFlag2())) {
                flagInner = resolverInner2.defaults.isFlag2();
            }
            if(flagInner
            && (styleInner != null && styleInner.isFlag2() ? styleInner.hasFlag2() : resolverInner.defaults.hasFlag2()))
            {
                this.writer.writeAttribute("b", "1");
            }
        }
    }

    private void writeBaseline(TextStyle style) throws XMLStreamException {
        StyleResolver resolverRef = this.resolver;
        BaselineType baseline;
        TextStyle styleRef;
        TextStyle base;
        StyleResolver resolverCopy = resolverRef;
        // A null outline in the span style falls back to the base's outline. When both are null,
        // no baseline attribute is written.
        if((styleRef = style) != null) {
            BaselineType outline;
            TextStyle styleRef2 = styleRef;
            if((outline = styleRef.outline) != null) {
                baseline = outline;
            }else {
                baseline = (base = resolverCopy.defaults).outline;
            }
        }else {
            baseline = (base = resolverCopy.defaults).outline;
        }
        BaselineType baselineValue = baseline;
        if(baseline != null) {
            this.writer.writeAttribute("baseline", ColorFormatter.toMillisString(baselineValue));
        }
    }

    private void writeFontSize(TextStyle style) throws XMLStreamException {
        StyleResolver resolverRef = this.resolver;
        TextStyle styleRef = style;
        StyleResolver resolverCopy = resolverRef;
        boolean flag;
        if(!(flag = styleRef != null && styleRef.isExtraFlag2())) {
            flag = resolverCopy.defaults.isExtraFlag2();
        }
        // The stored value is halved before formatting, so a width of 24 becomes a size of 12.0.
        // The height branch is used only when the width pair is unset in both the span style and
        // the base. At most one "sz" attribute is written.
        if(flag) {
            StyleResolver resolverInner = this.resolver;
            TextStyle styleInner = style;
            StyleResolver resolverInner2 = resolverInner;
            float size;
            if(styleInner != null && styleInner.isExtraFlag2()) {
                TextStyle styleInner2 = styleInner;
                size = styleInner.width / 2.0f;
            }else {
                TextStyle base;
                size = (base = resolverInner2.defaults).width / 2.0f;
            }
            float sizeValue = size;
            this.writer.writeAttribute("sz", String.valueOf(Math.round(sizeValue * 100.0f)));
        }else {
            StyleResolver resolverRef2 = this.resolver;
            TextStyle styleRef3 = style;
            StyleResolver resolverCopy2 = resolverRef2;
            boolean flag2;
            if(!(flag2 = styleRef3 != null && styleRef3.isExtraFlag3())) {
                flag2 = resolverCopy2.defaults.isExtraFlag3();
            }
            if(flag2) {
                StyleResolver resolverInner3 = this.resolver;
                TextStyle styleInner3 = style;
                StyleResolver resolverInner4 = resolverInner3;
                float size2;
                if(styleInner3 != null && styleInner3.isExtraFlag3()) {
                    TextStyle styleInner4 = styleInner3;
                    size2 = styleInner3.height / 2.0f;
                }else {
                    TextStyle base2;
                    size2 = (base2 = resolverInner4.defaults).height / 2.0f;
                }
                float sizeValue2 = size2;
                this.writer.writeAttribute("sz", String.valueOf(Math.round(sizeValue2 * 100.0f)));
            }
        }
    }

    private void writeStrike(TextStyle style) throws XMLStreamException {
        StyleResolver resolverRef = this.resolver;
        TextStyle styleRef = style;
        StyleResolver resolverCopy = resolverRef;
        boolean flag;
        // The single-strike pair takes priority. The double-strike pair is checked only when the
        // first is unset at both levels, so both values are never emitted.
        if(!(flag = styleRef != null && styleRef.isFlag13())) {
            flag = resolverCopy.defaults.isFlag13();
        }
        if(flag) {
            StyleResolver resolverInner = this.resolver;
            TextStyle styleInner = style;
            if(styleInner != null && styleInner.isFlag13() ? styleInner.hasFlag13() : resolverInner.defaults.hasFlag13())
                this.writer.writeAttribute("strike", "sngStrike");
        }else {
            StyleResolver resolverInner = this.resolver;
            TextStyle styleInner = style;
            StyleResolver resolverInner2 = resolverInner;
            boolean flagInner;
            if(!(flagInner = styleInner != null && styleInner.isFlag5())) {
                flagInner = resolverInner2.defaults.isFlag5();
            }
            if(flagInner
            && (styleInner != null && styleInner.isFlag5() ? styleInner.hasFlag5() : resolverInner.defaults.hasFlag5()))
                this.writer.writeAttribute("strike", "dblStrike");
        }
    }

    private void writeLanguage(TextStyle style) throws XMLStreamException {
        StyleResolver resolverRef = this.resolver;
        LanguageTags pen;
        TextStyle styleRef;
        TextStyle base;
        StyleResolver resolverCopy = resolverRef;
        if((styleRef = style) != null) {
            LanguageTags penRef;
            TextStyle styleRef2 = styleRef;
            // The span's pen replaces the base pen as a whole. A span pen with a null locale does
            // not fall back to the base pen's locale.
            if((penRef = styleRef.pen) != null) {
                pen = penRef;
            }else {
                pen = (base = resolverCopy.defaults).pen;
            }
        }else {
            pen = (base = resolverCopy.defaults).pen;
        }
        LanguageTags penValue = pen;
        if(pen != null) {
            LanguageTags penValue2 = penValue;
            Locale locale;
            if((locale = penValue.getPrimaryLocale()) != null) {
                // A tag is written only when both parts are non-empty. For example, a locale with
                // language "en" and country "US" gives "en-US", while a language-only locale
                // writes nothing.
                if(locale.getLanguage().length() > 0 && locale.getCountry().length() > 0) {
                    this.writer.writeAttribute("lang", locale.getLanguage() + '-' + locale.getCountry());
                }
            }
        }
    }

    /**
     * This table repeats the mapping inside writeUnderline. A change to one must be made in the
     * other to keep both outputs the same.
     */
    private static String underlineName(UnderlineStyle type) {
        switch (type) {
            case NONE:
                return "none";
            case SINGLE:
                return "sng";
            case DOUBLE:
                return "dbl";
            case THICK:
                return "heavy";
            case DOTTED:
                return "dotted";
            case DOTTED_HEAVY:
                return "dottedHeavy";
            case DASH:
                return "dash";
            case DASH_HEAVY:
                return "dashHeavy";
            case DASH_LONG:
                return "dashLong";
            case DASH_LONG_HEAVY:
                return "dashLongHeavy";
            case DOT_DASH:
                return "dotDash";
            case DASH_DOT_HEAVY:
                return "dotDashHeavy";
            case DOT_DOT_DASH:
                return "dotDotDash";
            case DASH_DOT_DOT_HEAVY:
                return "dotDotDashHeavy";
            case WAVE:
                return "wavy";
            case WAVE_DOUBLE:
                return "wavyDbl";
            case WAVE_HEAVY:
                return "wavyHeavy";
            default:
                return "sng";
        }
    }

    private void writeFonts(TextStyle style) throws XMLStreamException {
        StyleResolver resolverRef = this.resolver;
        BrushStyle brush;
        TextStyle styleRef;
        TextStyle base;
        StyleResolver resolverCopy = resolverRef;
        if((styleRef = style) != null) {
            BrushStyle brushRef;
            TextStyle styleRef2 = styleRef;
            if((brushRef = styleRef.brush) != null) {
                brush = brushRef;
            }else {
                brush = (base = resolverCopy.defaults).brush;
            }
        }else {
            brush = (base = resolverCopy.defaults).brush;
        }
        BrushStyle brushValue = brush;
        if(brush != null) {
            BrushStyle brushValue2 = brush;
            String latinTypeface;
            // Typefaces are written in the order latin, ea, then cs, each only when its name is
            // non-null. The span's brush replaces the base brush entirely rather than merging per
            // script.
            if((latinTypeface = brush.latin) != null) {
                this.writer.startElement("a", "latin");
                this.writer.writeAttribute("typeface", latinTypeface);
                this.writer.handler.endElement();
            }
            BrushStyle brushValue3 = brush;
            String eastAsianTypeface;
            if((eastAsianTypeface = brush.eastAsian) != null) {
                this.writer.startElement("a", "ea");
                this.writer.writeAttribute("typeface", eastAsianTypeface);
                this.writer.handler.endElement();
            }
            BrushStyle brushValue4 = brush;
            String complexScriptTypeface = brush.complexScript;
            if(complexScriptTypeface != null) {
                this.writer.startElement("a", "cs");
                this.writer.writeAttribute("typeface", complexScriptTypeface);
                this.writer.handler.endElement();
            }
        }
    }

    private void writeCaps(TextStyle style) throws XMLStreamException {
        StyleResolver resolverRef = this.resolver;
        TextStyle styleRef = style;
        StyleResolver resolverCopy = resolverRef;
        boolean flag;
        // All-caps takes priority over small caps, with the same set-before-value rule as bold and
        // italic.
        if(!(flag = styleRef != null && styleRef.isFlag3())) {
            flag = resolverCopy.defaults.isFlag3();
        }
        if(flag) {
            StyleResolver resolverInner = this.resolver;
            TextStyle styleInner = style;
            if(styleInner != null && styleInner.isFlag3() ? styleInner.hasFlag3() : resolverInner.defaults.hasFlag3()) {
                this.writer.writeAttribute("cap", "all");
            }
        }else {
            StyleResolver resolverInner = this.resolver;
            TextStyle styleInner = style;
            StyleResolver resolverInner2 = resolverInner;
            boolean flagInner;
            if(!(flagInner = styleInner != null && styleInner.isFlag12())) {
                flagInner = resolverInner2.defaults.isFlag12();
            }
            if(flagInner
            && (styleInner != null && styleInner.isFlag12() ? styleInner.hasFlag12() : resolverInner.defaults.hasFlag12()))
            {
                this.writer.writeAttribute("cap", "small");
            }
        }
    }

    private void writeNoProof(TextStyle style) throws XMLStreamException {
        StyleResolver resolverRef = this.resolver;
        TextStyle styleRef = style;
        StyleResolver resolverCopy = resolverRef;
        boolean flag;
        if(!(flag = styleRef != null && styleRef.isFlag15())) {
            flag = resolverCopy.defaults.isFlag15();
        }
        // Only one pair is consulted here. If it is unset at both levels, nothing is written and
        // there is no fallback.
        if(flag) {
            StyleResolver resolverInner = this.resolver;
            TextStyle styleInner = style;
            if(styleInner != null && styleInner.isFlag15() ? styleInner.hasFlag15() : resolverInner.defaults.hasFlag15()) {
                this.writer.writeAttribute("noProof", "1");
            }
        }
    }

    /**
     * The hyperlink is written inside a:rPr, after all properties, so the rPr end must stay below
     * it.
     */
    final void writeRun(TextRun span) throws XMLStreamException {
        TextRun spanCopy = span;
        TextStyle style = span.style;
        this.writer.startElement("a", "rPr");
        writeAllRunProperties(style);
        if(span.hasHyperlink())
            PptxShapeWriter.writeHyperlink(this.writer, this.relations, span.hyperlink);
        this.writer.handler.endElement();
    }

    private void writeFillColor(TextStyle style) throws XMLStreamException {
        StyleResolver resolverRef = this.resolver;
        TextStyle styleRef = style;
        StyleResolver resolverCopy = resolverRef;
        boolean flag;
        if(!(flag = styleRef != null && styleRef.isExtraFlag1())) {
            flag = resolverCopy.defaults.isExtraFlag1();
        }
        // The fill is emitted as a solidFill child holding a single srgbClr. The colour comes from
        // whichever level won the flag check.
        if(flag) {
            this.writer.startElement("a", "solidFill");
            StyleResolver resolverInner = this.resolver;
            TextStyle styleInner = style;
            writeSolidColor(styleInner != null && styleInner.isExtraFlag1() ? styleInner.getColor() : resolverInner.defaults.getColor());
            this.writer.handler.endElement();
        }
    }

    /**
     * The order is fixed by the XML stream. Every call up to writeUnderline only adds attributes
     * to the open a:rPr. The later calls open child elements. If any attribute writer moved below
     * writeFillColor, it would run after a child element had been started, and the attribute could
     * no longer land on a:rPr.
     */
    final void writeAllRunProperties(TextStyle style) throws XMLStreamException {
        // attributes of a:rPr first, then its child elements
        writeLanguage(style);
        writeStrike(style);
        writeFontSize(style);
        writeBaseline(style);
        writeBold(style);
        writeItalic(style);
        writeCaps(style);
        writeNoProof(style);
        writeUnderline(style);
        writeFillColor(style);
        writeUnderlineFill(style);
        writeFonts(style);
    }

    private RunPropertiesWriter2() {
    }

    /**
     * Produces an empty xdr:wsDr root that carries only the xdr and a namespace declarations.
     */
    static byte[] createDrawingXml() throws XMLStreamException, IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        WriterContext ctx = new WriterContext(new XmlFactory2(), os);
        ctx.writer.writeStartDocument();
        ctx.startElement("xdr", "wsDr");
        ctx.writeAttribute("xmlns", "xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
        ctx.writeAttribute("xmlns", "a", "http://schemas.openxmlformats.org/drawingml/2006/main");
        ctx.endElement();
        ctx.writer.writeEndDocument();
        // The context is closed before the bytes are read, so any output it buffered reaches the
        // stream first.
        ctx.close();
        os.close();
        return os.toByteArray();
    }

    /**
     * Produces an empty Relationships root in the package relationships namespace, built the same
     * way as createDrawingXml.
     */
    static byte[] createRelationshipsXml() throws XMLStreamException, IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        WriterContext ctx = new WriterContext(new XmlFactory2(), os);
        ctx.writer.writeStartDocument();
        ctx.startElement("Relationships");
        ctx.writeAttribute("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships");
        ctx.endElement();
        ctx.writer.writeEndDocument();
        ctx.close();
        os.close();
        return os.toByteArray();
    }
}
