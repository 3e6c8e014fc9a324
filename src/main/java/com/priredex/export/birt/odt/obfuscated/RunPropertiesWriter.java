/*
 * Writes a text run's character formatting as one a:rPr element through a streaming XML handler.
 * Each property is resolved from the run's own style first and from a fixed defaults style second.
 * writeRun opens the element and calls writeTextProperties for the attributes and child elements.
 * It then lets RunContentWriter add any run content and closes the element. All lookups go through
 * the StyleResolver built once from the constructor's defaults, so one instance applies the same
 * defaults to every run it writes. The private per-property helpers follow the same lookup rules
 * that writeTextProperties applies inline.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.TextRun;
import com.priredex.export.birt37x.odp.obfuscated.TextStyle;
import com.priredex.export.birt37x.odp.obfuscated.BrushStyle;
import com.priredex.export.birt37x.odp.obfuscated.BaselineType;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.util.Locale;

import com.priredex.export.birt37x.odp.obfuscated.XmlStreamHandler;

/**
 * Keeps no per-run state: the handler, export context and resolver are set once, so one instance
 * can serve many runs written to the same stream.
 */
final class RunPropertiesWriter {

    /**
     * Shared output handler; each method writes at its current position, so the element being
     * written to must already be open when attribute-writing code runs.
     */
    final XmlStreamHandler writer;
    /**
     * Passed unchanged to RunContentWriter when a run has content; nothing else here reads it.
     */
    final ExportFormat context;
    /**
     * Supplies the fallback style, read as resolver.defaults, and the underline lookup; every
     * property branch dereferences resolver.defaults, so it must not be null.
     */
    private StyleResolver resolver;

    /**
     * The defaults style is handed to the resolver once here; nothing in this class replaces it
     * afterwards.
     */
    RunPropertiesWriter(XmlStreamHandler writer, ExportFormat context, TextStyle defaults) {
        this.writer = writer;
        this.context = context;
        this.resolver = new StyleResolver(defaults);
    }

    /**
     * Emits u only when the resolver returns an underline spec; the style goes through
     * underlineStyleName, so a constant without its own case still yields "sng".
     */
    private void writeUnderline(TextStyle props) throws javax.xml.stream.XMLStreamException {
        UnderlineSpec underline = resolver.underlineOf(props);
        if (underline != null) {
            writer.writeAttribute("u", underlineStyleName(underline.style));
        }
    }

    /**
     * Nests the colour as uFill > solidFill > srgbClr, and only when a spec exists and reports its
     * colour as set; a spec without a colour writes nothing here even if u was written.
     */
    private void writeUnderlineColor(TextStyle props) throws javax.xml.stream.XMLStreamException {
        UnderlineSpec underline = resolver.underlineOf(props);
        if (underline != null && underline.isColorSet()) {
            writer.startElement("a", "uFill");
            writer.startElement("a", "solidFill");
            writeColor(underline.color());
            writer.endElement();
            writer.endElement();
        }
    }

    /**
     * Writes one empty srgbClr element whose val comes from ColorFormatter.hex; the caller
     * supplies the enclosing fill element.
     */
    private void writeColor(java.awt.Color color) throws javax.xml.stream.XMLStreamException {
        writer.startElement("a", "srgbClr");
        writer.writeAttribute("val", ColorFormatter.hex(color));
        writer.endElement();
    }

    /**
     * The plain italic flag wins whenever the run or the defaults set it; only if neither does is
     * the complex-script flag read. Example: defaults set italic=false and the run sets only
     * italicCs=true, so isSet is true, value is false, and no i attribute is written. A false
     * result is never written as "0"; the attribute is left out.
     */
    private void writeItalic(TextStyle props) throws javax.xml.stream.XMLStreamException {
        boolean isSet = (props != null && props.hasItalic()) || resolver.defaults.hasItalic();
        if (isSet) {
            boolean value = (props != null && props.hasItalic())
                    ? props.isItalic() : resolver.defaults.isItalic();
            if (value) {
                writer.writeAttribute("i", "1");
            }
        } else {
            boolean isComplexSet = (props != null && props.hasItalicCs()) || resolver.defaults.hasItalicCs();
            if (isComplexSet) {
                boolean value = (props != null && props.hasItalicCs())
                        ? props.isItalicCs() : resolver.defaults.isItalicCs();
                if (value) {
                    writer.writeAttribute("i", "1");
                }
            }
        }
    }

    /**
     * Same precedence as writeItalic: the run value beats the default value, plain bold beats
     * complex-script bold, and only a true result writes b="1".
     */
    private void writeBold(TextStyle props) throws javax.xml.stream.XMLStreamException {
        boolean isSet = (props != null && props.hasBold()) || resolver.defaults.hasBold();
        if (isSet) {
            boolean value = (props != null && props.hasBold())
                    ? props.isBold() : resolver.defaults.isBold();
            if (value) {
                writer.writeAttribute("b", "1");
            }
        } else {
            boolean isComplexSet = (props != null && props.hasBoldCs()) || resolver.defaults.hasBoldCs();
            if (isComplexSet) {
                boolean value = (props != null && props.hasBoldCs())
                        ? props.isBoldCs() : resolver.defaults.isBoldCs();
                if (value) {
                    writer.writeAttribute("b", "1");
                }
            }
        }
    }

    /**
     * Baseline falls back on null rather than on a has-flag: a null run style or null run baseline
     * takes the default one, and null in both writes nothing.
     */
    private void writeBaseline(TextStyle props) throws javax.xml.stream.XMLStreamException {
        BaselineType vAlign = (props != null && props.baseline != null)
                ? props.baseline : resolver.defaults.baseline;
        if (vAlign != null) {
            writer.writeAttribute("baseline", ColorFormatter.baseline(vAlign));
        }
    }

    /**
     * The stored size is halved in float arithmetic before formatting, so 24 passes 12.0 and 21
     * passes 10.5 to SizeFormatter.format; the complex-script size is used only when neither style
     * sets the plain size.
     */
    private void writeFontSize(TextStyle props) throws javax.xml.stream.XMLStreamException {
        boolean isSet = (props != null && props.hasFontSize()) || resolver.defaults.hasFontSize();
        if (isSet) {
            float value = (props != null && props.hasFontSize())
                    ? props.fontSize / 2.0f : resolver.defaults.fontSize / 2.0f;
            writer.writeAttribute("sz", SizeFormatter.format(value));
        } else {
            boolean isComplexSet = (props != null && props.hasFontSizeCs()) || resolver.defaults.hasFontSizeCs();
            if (isComplexSet) {
                float value = (props != null && props.hasFontSizeCs())
                        ? props.complexFontSize / 2.0f : resolver.defaults.complexFontSize / 2.0f;
                writer.writeAttribute("sz", SizeFormatter.format(value));
            }
        }
    }

    /**
     * Single strike takes priority: if either style sets it, double strike is never read, so a run
     * with strike=false and defaults with dblStrike=true writes no strike attribute.
     */
    private void writeStrike(TextStyle props) throws javax.xml.stream.XMLStreamException {
        boolean isSet = (props != null && props.hasStrike()) || resolver.defaults.hasStrike();
        if (isSet) {
            boolean value = (props != null && props.hasStrike())
                    ? props.isSngStrike() : resolver.defaults.isSngStrike();
            if (value) {
                writer.writeAttribute("strike", "sngStrike");
            }
        } else {
            boolean isDoubleSet = (props != null && props.hasDoubleStrike()) || resolver.defaults.hasDoubleStrike();
            if (isDoubleSet) {
                boolean value = (props != null && props.hasDoubleStrike())
                        ? props.isDoubleStrike() : resolver.defaults.isDoubleStrike();
                if (value) {
                    writer.writeAttribute("strike", "dblStrike");
                }
            }
        }
    }

    /**
     * The tag is built as language-country: a locale with language "en" and country "US" gives
     * "en-US". A locale missing either part, such as language-only "en", writes no lang attribute.
     */
    private void writeLanguage(TextStyle props) throws javax.xml.stream.XMLStreamException {
        DocumentSettings settings = (props != null && props.language != null)
                ? props.language : resolver.defaults.language;
        if (settings != null && settings.locale != null) {
            Locale loc = settings.locale;
            if (!loc.getLanguage().isEmpty() && !loc.getCountry().isEmpty()) {
                writer.writeAttribute("lang", loc.getLanguage() + "-" + loc.getCountry());
            }
        }
    }

    /**
     * Maps an underline style to its attribute token; a null style makes the enum switch throw
     * NullPointerException before any case is tried.
     */
    private static String underlineStyleName(UnderlineStyle style) {
        switch (style) {
            case NONE: return "none";
            case SINGLE: return "sng";
            case DOUBLE: return "dbl";
            case DOTTED: return "dotted";
            case DASH: return "dash";
            case DASH_LONG: return "dashLong";
            case DASH_HEAVY: return "dashHeavy";
            case DASH_LONG_HEAVY: return "dashLongHeavy";
            case DOT_DASH: return "dotDash";
            case DASH_DOT_HEAVY: return "dotDashHeavy";
            case DOT_DOT_DASH: return "dotDotDash";
            case DASH_DOT_DOT_HEAVY: return "dotDotDashHeavy";
            case WAVE: return "wavy";
            case WAVE_HEAVY: return "wavyHeavy";
            case WAVE_DOUBLE: return "wavyDbl";
            case DOTTED_HEAVY: return "dottedHeavy";
            // Reached for any constant not listed above, which yields a single underline instead
            // of an exception.
            default: return "sng";
        }
    }

    /**
     * Takes the whole font family from the run when it has one, otherwise from the defaults,
     * without merging per script. A run family with only latin set therefore drops a default
     * eastAsia face. Each non-null face becomes its own empty element, in latin, ea, cs order.
     */
    private void writeFonts(TextStyle props) throws javax.xml.stream.XMLStreamException {
        BrushStyle font = (props != null && props.fontFamily != null)
                ? props.fontFamily : resolver.defaults.fontFamily;
        if (font != null) {
            if (font.latin != null) {
                writer.startElement("a", "latin");
                writer.writeAttribute("typeface", font.latin);
                writer.endElement();
            }
            if (font.eastAsia != null) {
                writer.startElement("a", "ea");
                writer.writeAttribute("typeface", font.eastAsia);
                writer.endElement();
            }
            if (font.complex != null) {
                writer.startElement("a", "cs");
                writer.writeAttribute("typeface", font.complex);
                writer.endElement();
            }
        }
    }

    /**
     * All caps beats small caps whenever either style sets the caps flag; a caps flag that is set
     * but false suppresses small caps as well.
     */
    private void writeCaps(TextStyle props) throws javax.xml.stream.XMLStreamException {
        boolean isSet = (props != null && props.hasCaps()) || resolver.defaults.hasCaps();
        if (isSet) {
            boolean value = (props != null && props.hasCaps())
                    ? props.isCaps() : resolver.defaults.isCaps();
            if (value) {
                writer.writeAttribute("cap", "all");
            }
        } else {
            boolean isSmallSet = (props != null && props.hasSmallCaps()) || resolver.defaults.hasSmallCaps();
            if (isSmallSet) {
                boolean value = (props != null && props.hasSmallCaps())
                        ? props.isSmallCaps() : resolver.defaults.isSmallCaps();
                if (value) {
                    writer.writeAttribute("cap", "small");
                }
            }
        }
    }

    /**
     * Has no secondary flag; only a resolved true writes noProof="1".
     */
    private void writeNoProof(TextStyle props) throws javax.xml.stream.XMLStreamException {
        boolean isSet = (props != null && props.hasNoProof()) || resolver.defaults.hasNoProof();
        if (isSet) {
            boolean value = (props != null && props.hasNoProof())
                    ? props.isNoProof() : resolver.defaults.isNoProof();
            if (value) {
                writer.writeAttribute("noProof", "1");
            }
        }
    }

    /**
     * Run properties may be null, and then every lookup uses the defaults alone; the run itself is
     * dereferenced directly and must not be null. Content is written after the formatting and
     * before the element closes, so it is nested inside the same a:rPr element.
     */
    final void writeRun(TextRun run) throws javax.xml.stream.XMLStreamException {
        TextStyle props = run.properties;
        writer.startElement("a", "rPr");
        writeTextProperties(props);
        // Without content the a:rPr element holds only the formatting written just above.
        if (run.hasContent()) {
            RunContentWriter.write(writer, context, run.content);
        }
        writer.endElement();
    }

    /**
     * Uses the run colour only when the run itself reports it set, otherwise the default colour,
     * wrapped as solidFill > srgbClr.
     */
    private void writeFontColor(TextStyle props) throws javax.xml.stream.XMLStreamException {
        boolean isSet = (props != null && props.hasFontColor()) || resolver.defaults.hasFontColor();
        if (isSet) {
            writer.startElement("a", "solidFill");
            writeColor((props != null && props.hasFontColor())
                    ? props.fontColor() : resolver.defaults.fontColor());
            writer.endElement();
        }
    }

    /**
     * Writes all attributes first (lang, strike, sz, baseline, b, i, cap, noProof, u) and only
     * then the child elements (solidFill, uFill, latin, ea, cs). With a streaming writer, starting
     * a child closes the parent's start tag, so an attribute moved below the first child could no
     * longer be attached. The caller must have just started the target element, as writeRun does
     * with a:rPr.
     */
    final void writeTextProperties(TextStyle props) throws javax.xml.stream.XMLStreamException {
        // The run language wins when non-null, otherwise the default is used; both locale parts
        // must be non-empty, so "fr" with country "FR" writes "fr-FR".
        DocumentSettings settings = (props != null && props.language != null)
                ? props.language : resolver.defaults.language;
        if (settings != null && settings.locale != null) {
            Locale loc = settings.locale;
            if (!loc.getLanguage().isEmpty() && !loc.getCountry().isEmpty()) {
                writer.writeAttribute("lang", loc.getLanguage() + "-" + loc.getCountry());
            }
        }

        // Single strike settles the result whenever either style sets it; double strike is read
        // only when neither does, and only a true value writes an attribute.
        boolean strikeSet = (props != null && props.hasStrike()) || resolver.defaults.hasStrike();
        if (strikeSet) {
            boolean value = (props != null && props.hasStrike())
                    ? props.isSngStrike() : resolver.defaults.isSngStrike();
            if (value) {
                writer.writeAttribute("strike", "sngStrike");
            }
        } else {
            boolean doubleStrikeSet = (props != null && props.hasDoubleStrike()) || resolver.defaults.hasDoubleStrike();
            if (doubleStrikeSet) {
                boolean value = (props != null && props.hasDoubleStrike())
                        ? props.isDoubleStrike() : resolver.defaults.isDoubleStrike();
                if (value) {
                    writer.writeAttribute("strike", "dblStrike");
                }
            }
        }

        // Example: the run leaves size unset and the defaults hold 22, so 11.0 is formatted; a run
        // value of 28 would win and give 14.0.
        boolean sizeSet = (props != null && props.hasFontSize()) || resolver.defaults.hasFontSize();
        if (sizeSet) {
            float value = (props != null && props.hasFontSize()) 
                    ? props.fontSize / 2.0f : resolver.defaults.fontSize / 2.0f;
            writer.writeAttribute("sz", SizeFormatter.format(value));
        } else {
            boolean sizeCsSet = (props != null && props.hasFontSizeCs()) || resolver.defaults.hasFontSizeCs();
            if (sizeCsSet) {
                float value = (props != null && props.hasFontSizeCs())
                        ? props.complexFontSize / 2.0f : resolver.defaults.complexFontSize / 2.0f;
                writer.writeAttribute("sz", SizeFormatter.format(value));
            }
        }

        // A null run baseline falls back to the default; if that is null as well, no baseline
        // attribute is written.
        BaselineType vAlign = (props != null && props.baseline != null)
                ? props.baseline : resolver.defaults.baseline;
        if (vAlign != null) {
            writer.writeAttribute("baseline", ColorFormatter.baseline(vAlign));
        }

        // The run's flag beats the default even when false: run bold=false with default bold=true
        // writes no b. Complex-script bold is consulted only when neither style sets plain bold.
        boolean boldSet = (props != null && props.hasBold()) || resolver.defaults.hasBold();
        if (boldSet) {
            boolean value = (props != null && props.hasBold())
                    ? props.isBold() : resolver.defaults.isBold();
            if (value) {
                writer.writeAttribute("b", "1");
            }
        } else {
            boolean boldCsSet = (props != null && props.hasBoldCs()) || resolver.defaults.hasBoldCs();
            if (boldCsSet) {
                boolean value = (props != null && props.hasBoldCs())
                        ? props.isBoldCs() : resolver.defaults.isBoldCs();
                if (value) {
                    writer.writeAttribute("b", "1");
                }
            }
        }

        // Example: neither style sets plain italic, the run leaves italicCs unset and the defaults
        // set italicCs=true, so the second branch writes i="1".
        boolean italicSet = (props != null && props.hasItalic()) || resolver.defaults.hasItalic();
        if (italicSet) {
            boolean value = (props != null && props.hasItalic())
                    ? props.isItalic() : resolver.defaults.isItalic();
            if (value) {
                writer.writeAttribute("i", "1");
            }
        } else {
            boolean italicCsSet = (props != null && props.hasItalicCs()) || resolver.defaults.hasItalicCs();
            if (italicCsSet) {
                boolean value = (props != null && props.hasItalicCs())
                        ? props.isItalicCs() : resolver.defaults.isItalicCs();
                if (value) {
                    writer.writeAttribute("i", "1");
                }
            }
        }

        // cap="all" needs a true caps flag; cap="small" is reached only when no style sets the
        // caps flag at all.
        boolean capsSet = (props != null && props.hasCaps()) || resolver.defaults.hasCaps();
        if (capsSet) {
            boolean value = (props != null && props.hasCaps())
                    ? props.isCaps() : resolver.defaults.isCaps();
            if (value) {
                writer.writeAttribute("cap", "all");
            }
        } else {
            boolean smallCapsSet = (props != null && props.hasSmallCaps()) || resolver.defaults.hasSmallCaps();
            if (smallCapsSet) {
                boolean value = (props != null && props.hasSmallCaps())
                        ? props.isSmallCaps() : resolver.defaults.isSmallCaps();
                if (value) {
                    writer.writeAttribute("cap", "small");
                }
            }
        }

        // Only a resolved true writes noProof; a false or unset value leaves the attribute out.
        boolean noProofSet = (props != null && props.hasNoProof()) || resolver.defaults.hasNoProof();
        if (noProofSet) {
            boolean value = (props != null && props.hasNoProof())
                    ? props.isNoProof() : resolver.defaults.isNoProof();
            if (value) {
                writer.writeAttribute("noProof", "1");
            }
        }

        // The last attribute; it must stay ahead of the solidFill and uFill children that follow.
        UnderlineSpec underline = resolver.underlineOf(props);
        if (underline != null) {
            writer.writeAttribute("u", underlineStyleName(underline.style));
        }

        // The first child element is written here, so every attribute must already be above this
        // point.
        boolean fontColorSet = (props != null && props.hasFontColor()) || resolver.defaults.hasFontColor();
        if (fontColorSet) {
            writer.startElement("a", "solidFill");
            writeColor((props != null && props.hasFontColor())
                    ? props.fontColor() : resolver.defaults.fontColor());
            writer.endElement();
        }

        // The resolver is queried again for the same props; the colour is written only when the
        // spec reports it as set, as uFill wrapping solidFill.
        UnderlineSpec ulSpec = resolver.underlineOf(props);
        if (ulSpec != null && ulSpec.isColorSet()) {
            writer.startElement("a", "uFill");
            writer.startElement("a", "solidFill");
            writeColor(ulSpec.color());
            writer.endElement();
            writer.endElement();
        }

        // The whole family comes from one side, run or defaults, and each non-null face is written
        // as its own typeface element in latin, ea, cs order.
        BrushStyle font = (props != null && props.fontFamily != null)
                ? props.fontFamily : resolver.defaults.fontFamily;
        if (font != null) {
            if (font.latin != null) {
                writer.startElement("a", "latin");
                writer.writeAttribute("typeface", font.latin);
                writer.endElement();
            }
            if (font.eastAsia != null) {
                writer.startElement("a", "ea");
                writer.writeAttribute("typeface", font.eastAsia);
                writer.endElement();
            }
            if (font.complex != null) {
                writer.startElement("a", "cs");
                writer.writeAttribute("typeface", font.complex);
                writer.endElement();
            }
        }
    }
}
