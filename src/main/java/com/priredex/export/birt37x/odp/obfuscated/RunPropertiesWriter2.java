/*
 * Writes the DrawingML run-properties element a:rPr for a text run through an XmlStreamHandler,
 * and also builds two small standalone XML parts in memory. writeRun opens a:rPr, hands the run's
 * style to writeAllRunProperties, adds any hyperlink and closes the element. writeAllRunProperties
 * calls one writer per property, emitting all attributes before any child element. Each property
 * writer checks the run's TextStyle first and falls back to resolver.defaults when the style is
 * null or leaves that property unset, so defaults fill gaps property by property. Two static
 * methods return an empty spreadsheet-drawing root and an empty relationships root as byte arrays.
 */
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

    /**
     * Receives every start, attribute and end call; elements are closed through its handler field.
     */
    XmlStreamHandler writer;
    /**
     * Passed unchanged to PptxShapeWriter.writeHyperlink when a run carries a hyperlink.
     */
    ExportFormat relations;
    /**
     * Supplies the defaults style consulted by every property writer and resolves underline specs.
     */
    private StyleResolver resolver;

    /**
     * The StyleResolver built from the given style supplies the defaults that stand in for any
     * property a run's own style leaves unset.
     */
    RunPropertiesWriter2(XmlStreamHandler writer, ExportFormat relations, TextStyle style) {
        this.writer = writer;
        this.relations = relations;
        this.resolver = new StyleResolver(style);
    }

    /**
     * Resolves the underline for the style through the resolver and writes its line style as the u
     * attribute token; nothing is written when the resolver returns null. Any constant not listed
     * in the switch writes sng.
     */
    private void writeUnderline(TextStyle style) throws XMLStreamException {
        UnderlineSpec underline = resolver.resolveTextStyle(style);
        if (underline != null) {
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
            this.writer.writeAttribute("u", value);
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
            // The nesting is uFill, then solidFill, then srgbClr; srgbClr is closed inside
            // writeSolidColor, and these two calls close solidFill and then uFill.
            this.writer.handler.endElement();
            this.writer.handler.endElement();
        }
    }

    /**
     * Writes an a:srgbClr element with val from ColorFormatter.toUpperHexColor; shared by the run
     * fill and the underline fill.
     */
    private void writeSolidColor(Color color) throws XMLStreamException {
        this.writer.startElement("a", "srgbClr");
        this.writer.writeAttribute("val", ColorFormatter.toUpperHexColor(color));
        this.writer.handler.endElement();
    }

    /**
     * Resolution works in two tiers. The Flag7 pair is consulted first: isFlag7 says whether a
     * source sets it and hasFlag7 gives its value, taken from the style when the style sets it and
     * otherwise from defaults. Only when neither style nor defaults sets Flag7 is the Flag8 pair
     * tried the same way. Either tier writes i=1, and a tier that is set but false writes nothing
     * and does not fall through to the next.
     */
    private void writeItalic(TextStyle style) throws XMLStreamException {
        boolean flag;
        if(!(flag = style != null && style.isFlag7())) {
            flag = this.resolver.defaults.isFlag7();
        }
        if(flag) {
            if(style != null && style.isFlag7() ? style.hasFlag7() : this.resolver.defaults.hasFlag7()) {
                this.writer.writeAttribute("i", "1");
            }
        }else {
            boolean flagInner;
            if(!(flagInner = style != null && style.isFlag8())) {
                flagInner = this.resolver.defaults.isFlag8();
            }
            if(flagInner
            && (style != null && style.isFlag8() ? style.hasFlag8() : this.resolver.defaults.hasFlag8())) 
            {
                this.writer.writeAttribute("i", "1");
            }
        }
    }

    /**
     * Same two-tier lookup as writeItalic, with Flag1 then Flag2, both writing b=1. For example, a
     * null style whose defaults set Flag1 with hasFlag1 false writes no b attribute, even if
     * defaults also set Flag2 true.
     */
    private void writeBold(TextStyle style) throws XMLStreamException {
        boolean flag;
        if(!(flag = style != null && style.isFlag1())) {
            flag = this.resolver.defaults.isFlag1();
        }
        if(flag) {
            if(style != null && style.isFlag1() ? style.hasFlag1() : this.resolver.defaults.hasFlag1()) {
                this.writer.writeAttribute("b", "1");
            }
        }else {
            boolean flagInner;
            if(!(flagInner = style != null && style.isFlag2())) {
                flagInner = this.resolver.defaults.isFlag2();
            }
            if(flagInner
            && (style != null && style.isFlag2() ? style.hasFlag2() : this.resolver.defaults.hasFlag2()))
            {
                this.writer.writeAttribute("b", "1");
            }
        }
    }

    /**
     * Takes the style's outline as a whole value, or defaults.outline when the style is null or
     * its outline is null. The baseline attribute is written only when the chosen value is
     * non-null, formatted by ColorFormatter.toMillisString.
     */
    private void writeBaseline(TextStyle style) throws XMLStreamException {
        BaselineType baseline;
        TextStyle base;
        if(style != null) {
            BaselineType outline;
            if((outline = style.outline) != null) {
                baseline = outline;
            }else {
                baseline = (base = this.resolver.defaults).outline;
            }
        }else {
            baseline = (base = this.resolver.defaults).outline;
        }
        if(baseline != null) {
            this.writer.writeAttribute("baseline", ColorFormatter.toMillisString(baseline));
        }
    }

    /**
     * Prefers width, halved, when ExtraFlag2 is set by the style or defaults; otherwise it uses
     * height, halved, under ExtraFlag3. The sz value is the halved size times 100, rounded: width
     * 24 gives 12.0 and sz 1200, and width 21 gives 10.5 and sz 1050. With neither flag set
     * anywhere, no sz is written.
     */
    private void writeFontSize(TextStyle style) throws XMLStreamException {
        boolean flag;
        if(!(flag = style != null && style.isExtraFlag2())) {
            flag = this.resolver.defaults.isExtraFlag2();
        }
        if(flag) {
            float size;
            if(style != null && style.isExtraFlag2()) {
                size = style.width / 2.0f;
            }else {
                TextStyle base;
                size = (base = this.resolver.defaults).width / 2.0f;
            }
            this.writer.writeAttribute("sz", String.valueOf(Math.round(size * 100.0f)));
        }else {
            boolean flag2;
            if(!(flag2 = style != null && style.isExtraFlag3())) {
                flag2 = this.resolver.defaults.isExtraFlag3();
            }
            if(flag2) {
                float size2;
                if(style != null && style.isExtraFlag3()) {
                    size2 = style.height / 2.0f;
                }else {
                    TextStyle base2;
                    size2 = (base2 = this.resolver.defaults).height / 2.0f;
                }
                this.writer.writeAttribute("sz", String.valueOf(Math.round(size2 * 100.0f)));
            }
        }
    }

    /**
     * The Flag13 tier writes strike=sngStrike. Only when no source sets Flag13 is Flag5 checked,
     * writing strike=dblStrike, so at most one strike attribute is written.
     */
    private void writeStrike(TextStyle style) throws XMLStreamException {
        boolean flag;
        if(!(flag = style != null && style.isFlag13())) {
            flag = this.resolver.defaults.isFlag13();
        }
        if(flag) {
            if(style != null && style.isFlag13() ? style.hasFlag13() : this.resolver.defaults.hasFlag13())
                this.writer.writeAttribute("strike", "sngStrike");
        }else {
            boolean flagInner;
            if(!(flagInner = style != null && style.isFlag5())) {
                flagInner = this.resolver.defaults.isFlag5();
            }
            if(flagInner
            && (style != null && style.isFlag5() ? style.hasFlag5() : this.resolver.defaults.hasFlag5()))
                this.writer.writeAttribute("strike", "dblStrike");
        }
    }

    /**
     * Picks the style's pen or, when that is absent, defaults.pen, then reads its primary locale.
     * lang is written only when both language and country are non-empty: language en with country
     * US gives en-US, while a locale with only en writes nothing.
     */
    private void writeLanguage(TextStyle style) throws XMLStreamException {
        LanguageTags pen;
        TextStyle base;
        if(style != null) {
            LanguageTags penRef;
            if((penRef = style.pen) != null) {
                pen = penRef;
            }else {
                pen = (base = this.resolver.defaults).pen;
            }
        }else {
            pen = (base = this.resolver.defaults).pen;
        }
        if(pen != null) {
            Locale locale;
            if((locale = pen.getPrimaryLocale()) != null) {
                if(locale.getLanguage().length() > 0 && locale.getCountry().length() > 0) {
                    this.writer.writeAttribute("lang", locale.getLanguage() + '-' + locale.getCountry());
                }
            }
        }
    }

    /**
     * Returns the same tokens as the switch in writeUnderline, including sng for any constant not
     * listed.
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

    /**
     * The brush is chosen as a whole. A style brush that has a latin typeface but no ea typeface
     * does not borrow ea from defaults.brush. Each non-null typeface becomes an empty a:latin,
     * a:ea or a:cs child, in that order.
     */
    private void writeFonts(TextStyle style) throws XMLStreamException {
        BrushStyle brush;
        TextStyle base;
        if(style != null) {
            BrushStyle brushRef;
            if((brushRef = style.brush) != null) {
                brush = brushRef;
            }else {
                brush = (base = this.resolver.defaults).brush;
            }
        }else {
            brush = (base = this.resolver.defaults).brush;
        }
        if(brush != null) {
            String latinTypeface;
            if((latinTypeface = brush.latin) != null) {
                this.writer.startElement("a", "latin");
                this.writer.writeAttribute("typeface", latinTypeface);
                this.writer.handler.endElement();
            }
            String eastAsianTypeface;
            if((eastAsianTypeface = brush.eastAsian) != null) {
                this.writer.startElement("a", "ea");
                this.writer.writeAttribute("typeface", eastAsianTypeface);
                this.writer.handler.endElement();
            }
            String complexScriptTypeface = brush.complexScript;
            if(complexScriptTypeface != null) {
                this.writer.startElement("a", "cs");
                this.writer.writeAttribute("typeface", complexScriptTypeface);
                this.writer.handler.endElement();
            }
        }
    }

    /**
     * The Flag3 tier writes cap=all. Only when no source sets Flag3 does the Flag12 tier decide,
     * writing cap=small.
     */
    private void writeCaps(TextStyle style) throws XMLStreamException {
        boolean flag;
        if(!(flag = style != null && style.isFlag3())) {
            flag = this.resolver.defaults.isFlag3();
        }
        if(flag) {
            if(style != null && style.isFlag3() ? style.hasFlag3() : this.resolver.defaults.hasFlag3()) {
                this.writer.writeAttribute("cap", "all");
            }
        }else {
            boolean flagInner;
            if(!(flagInner = style != null && style.isFlag12())) {
                flagInner = this.resolver.defaults.isFlag12();
            }
            if(flagInner
            && (style != null && style.isFlag12() ? style.hasFlag12() : this.resolver.defaults.hasFlag12()))
            {
                this.writer.writeAttribute("cap", "small");
            }
        }
    }

    /**
     * Single tier: noProof=1 is written when Flag15 is set by the style or defaults and the chosen
     * source's hasFlag15 is true.
     */
    private void writeNoProof(TextStyle style) throws XMLStreamException {
        boolean flag;
        if(!(flag = style != null && style.isFlag15())) {
            flag = this.resolver.defaults.isFlag15();
        }
        if(flag) {
            if(style != null && style.isFlag15() ? style.hasFlag15() : this.resolver.defaults.hasFlag15()) {
                this.writer.writeAttribute("noProof", "1");
            }
        }
    }

    /**
     * Produces one complete a:rPr element for the span: properties first, then the hyperlink child
     * if hasHyperlink reports one, then the closing tag. The property writers treat a null
     * span.style as "take everything from defaults".
     */
    final void writeRun(TextRun span) throws XMLStreamException {
        TextStyle style = span.style;
        this.writer.startElement("a", "rPr");
        writeAllRunProperties(style);
        if(span.hasHyperlink())
            PptxShapeWriter.writeHyperlink(this.writer, this.relations, span.hyperlink);
        this.writer.handler.endElement();
    }

    /**
     * Writes an a:solidFill around the colour only when ExtraFlag1 is set by the style or
     * defaults. The colour comes from whichever source sets it, and the style wins when both do.
     */
    private void writeFillColor(TextStyle style) throws XMLStreamException {
        boolean flag;
        if(!(flag = style != null && style.isExtraFlag1())) {
            flag = this.resolver.defaults.isExtraFlag1();
        }
        if(flag) {
            this.writer.startElement("a", "solidFill");
            writeSolidColor(style != null && style.isExtraFlag1() ? style.getColor() : this.resolver.defaults.getColor());
            this.writer.handler.endElement();
        }
    }

    /**
     * Moving any attribute writer below writeFillColor would place an attribute after a child
     * element has started, which a javax.xml.stream writer cannot do. Among the children,
     * solidFill, uFill and then latin/ea/cs follow the sequence the rPr schema requires.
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
        // The fill child must precede uFill and the font children in the rPr sequence.
        writeFillColor(style);
        writeUnderlineFill(style);
        writeFonts(style);
    }

    /**
     * Leaves writer, relations and resolver null, so an instance built here cannot write runs.
     */
    private RunPropertiesWriter2() {
    }

    /**
     * Builds an in-memory XML document containing only an empty xdr:wsDr root that declares the
     * xdr and a namespace prefixes, and returns its bytes.
     */
    static byte[] createDrawingXml() throws XMLStreamException, IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        WriterContext ctx = new WriterContext(new XmlFactory2(), os);
        ctx.writer.writeStartDocument();
        ctx.startElement("xdr", "wsDr");
        // Namespace declarations are written as ordinary attributes with the xmlns prefix, so they
        // must come after startElement and before endElement.
        ctx.writeAttribute("xmlns", "xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
        ctx.writeAttribute("xmlns", "a", "http://schemas.openxmlformats.org/drawingml/2006/main");
        ctx.endElement();
        ctx.writer.writeEndDocument();
        // The bytes are read only after both the context and the stream are closed;
        // ByteArrayOutputStream keeps its contents after close.
        ctx.close();
        os.close();
        return os.toByteArray();
    }

    /**
     * Follows the same pattern as createDrawingXml, producing an empty Relationships root whose
     * default namespace is the package-relationships namespace.
     */
    static byte[] createRelationshipsXml() throws XMLStreamException, IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        WriterContext ctx = new WriterContext(new XmlFactory2(), os);
        ctx.writer.writeStartDocument();
        ctx.startElement("Relationships");
        // The two-argument form writes a plain xmlns attribute, declaring the default namespace
        // rather than a prefix.
        ctx.writeAttribute("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships");
        ctx.endElement();
        ctx.writer.writeEndDocument();
        ctx.close();
        os.close();
        return os.toByteArray();
    }
}
