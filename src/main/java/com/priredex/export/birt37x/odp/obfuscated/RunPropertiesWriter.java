/*
 * This code writes a w:rPr element for a TextStyle through an XmlStreamHandler. Most toggle
 * properties are emitted only when their set-check passes, with their boolean value as w:val. The
 * two font sizes are halved and scaled, and language tags, fonts and underline become child
 * elements with attributes. The order of children in the output follows the fixed order of the
 * checks in writeRunProperties. A separate static helper walks every page of an ExportDocument and
 * collects picture image names and texture fill names into a set.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.UnderlineSpec;
import com.priredex.export.birt.odt.obfuscated.UnderlineStyle;
import com.priredex.export.birt.odt.obfuscated.LanguageTags;
import com.priredex.export.birt.odt.obfuscated.ColorFormatter;

import java.awt.Color;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

class RunPropertiesWriter {

    /**
     * Every element goes through this handler. Each startElement call here is matched by one
     * endElement, so the handler's nesting stays balanced.
     */
    private XmlStreamHandler writer;

    RunPropertiesWriter(XmlStreamHandler writer) {
        this.writer = writer;
    }

    /**
     * A null style writes nothing at all, not even an empty w:rPr. Otherwise the whole method is
     * wrapped in a single start and end of w:rPr.
     */
    final void writeRunProperties(TextStyle style) throws XMLStreamException {
        if(style == null) {
            return;
        }

        this.writer.startElement("w", "rPr");
        if(style.isFlag1()) {
            // String.valueOf yields "true" or "false". So a style whose bold is marked set but off
            // writes w:b with val="false", while a style where bold is not set writes no w:b at
            // all.
            this.writeValueElement("w", "b", String.valueOf(style.hasFlag1()));
        }

        if(style.isFlag2()) {
            this.writeValueElement("w", "bCs", String.valueOf(style.hasFlag2()));
        }

        if(style.isFlag3()) {
            this.writeValueElement("w", "caps", String.valueOf(style.hasFlag3()));
        }

        Color color;
        if(style.isExtraFlag1()) {
            color = style.getColor();
            this.writeValueElement("w", "color", ColorFormatter.toUpperHexColor(color));
        }

        // primaryFlags marks which properties are set, secondaryFlags holds their values
        boolean flagSet = (style.primaryFlags & Integer.MIN_VALUE >>> 28) != 0;
        // The mask Integer.MIN_VALUE >>> 28 is 0x80000000 shifted unsigned by 28 bits, which gives
        // 0x8 (bit 3). A signed >> would instead give 0xFFFFFFF8 and test many bits. The w:cs
        // element is written empty, with no val, and only when that bit is set in both fields, so
        // a set-but-false value writes nothing.
        if(flagSet) {
            flagSet = (style.secondaryFlags & Integer.MIN_VALUE >>> 28) != 0;
            if(flagSet) {
                this.writer.writeEmptyElement("w", "cs");
            }
        }

        if(style.isFlag5()) {
            this.writeValueElement("w", "dstrike", String.valueOf(style.hasFlag5()));
        }

        // Integer.MIN_VALUE >>> 26 is 0x20 (bit 5). Unlike w:cs, emboss writes a val taken from
        // the same bit in secondaryFlags, so a false value is still emitted.
        flagSet = (style.primaryFlags & Integer.MIN_VALUE >>> 26) != 0;
        if(flagSet) {
            this.writeValueElement("w", "emboss", String.valueOf((style.secondaryFlags & Integer.MIN_VALUE >>> 26) != 0));
        }

        // Like w:cs, hidden is an empty element written only when the property is both set and
        // true.
        if(style.isFlag14() && style.hasFlag14()) {
            this.writer.writeEmptyElement("w", "hidden");
        }

        // Integer.MIN_VALUE >>> 23 is 0x100 (bit 8), tested the same way as emboss.
        flagSet = (style.primaryFlags & Integer.MIN_VALUE >>> 23) != 0;
        if(flagSet) {
            this.writeValueElement("w", "imprint", String.valueOf((style.secondaryFlags & Integer.MIN_VALUE >>> 23) != 0));
        }

        if(style.isFlag7()) {
            this.writeValueElement("w", "i", String.valueOf(style.hasFlag7()));
        }

        if(style.isFlag8()) {
            this.writeValueElement("w", "iCs", String.valueOf(style.hasFlag8()));
        }

        if(style.isFlag15()) {
            this.writeValueElement("w", "noProof", String.valueOf(style.hasFlag15()));
        }

        if(style.isFlag10()) {
            this.writeValueElement("w", "outline", String.valueOf(style.hasFlag10()));
        }

        if(style.isFlag11()) {
            this.writeValueElement("w", "shadow", String.valueOf(style.hasFlag11()));
        }

        // The width field is halved, passed through ColorFormatter.doubleScale, and then truncated toward
        // zero, so 25.0 becomes doubleScale(12.5) and any fractional part of the result is dropped.
        if(style.isExtraFlag2()) {
            float size = style.width;
            float points = (float) ColorFormatter.doubleScale(size / 2.0F);
            int rounded = (int)points;
            String sizeText = String.valueOf(rounded);
            this.writeValueElement("w", "sz", sizeText);
        }

        if(style.isExtraFlag3()) {
            // The complex-script size goes through the same halve, scale and truncate steps as
            // w:sz, but it reads the height field instead of width.
            float complexSize = style.height;
            float complexPoints = (float) ColorFormatter.doubleScale(complexSize / 2.0F);
            int complexRounded = (int)complexPoints;
            String complexSizeText = String.valueOf(complexRounded);
            this.writeValueElement("w", "szCs", complexSizeText);
        }

        if(style.isFlag12()) {
            this.writeValueElement("w", "smallCaps", String.valueOf(style.hasFlag12()));
        }

        if(style.isFlag13()) {
            this.writeValueElement("w", "strike", String.valueOf(style.hasFlag13()));
        }

        BaselineType baseline = style.outline;
        String value;
        if(baseline != null) {
            // The w:vertAlign text is whatever the baseline returns for the DOCX format. This
            // element is skipped when outline is null.
            value = baseline.getValue(ExportFormat.DOCX);
            this.writeValueElement("w", "vertAlign", value);
        }

        LanguageTags languages = style.pen;
        Locale languageLocale;
        Locale locale;
        Locale countryLocale;
        if(languages != null) {
            // Once language tags exist, w:lang is always opened, even if no attribute ends up
            // being written. A locale is written only when both its language and country are
            // non-empty, as language-country. For example, a locale with language "en" and country
            // "US" gives "en-US", while a language-only locale is skipped.
            this.writer.startElement("w", "lang");
            locale = languages.getPrimaryLocale();
            if(locale != null) {
                String part = locale.getLanguage();
                int length = part.length();
                if(length > 0) {
                    part = locale.getCountry();
                    length = part.length();
                    if(length > 0) {
                        StringBuilder builder = new StringBuilder();
                        languageLocale = languages.getPrimaryLocale();
                        part = languageLocale.getLanguage();
                        StringBuilder prefix = builder.append(part).append('-');
                        countryLocale = languages.getPrimaryLocale();
                        part = countryLocale.getCountry();
                        value = prefix.append(part).toString();
                        this.writer.writeAttribute("w", "val", value);
                    }
                }
            }

            // The secondary locale fills w:bidi and the tertiary locale fills w:eastAsia, using
            // the same non-empty language and country rule as w:val. Each getter is called again
            // to build the text rather than reusing the checked local.
            locale = languages.getSecondaryLocale();
            String part;
            if(locale != null) {
                part = locale.getLanguage();
                int length = part.length();
                if(length > 0) {
                    part = locale.getCountry();
                    length = part.length();
                    if(length > 0) {
                        StringBuilder builder = new StringBuilder();
                        languageLocale = languages.getSecondaryLocale();
                        part = languageLocale.getLanguage();
                        StringBuilder prefix = builder.append(part).append('-');
                        countryLocale = languages.getSecondaryLocale();
                        part = countryLocale.getCountry();
                        value = prefix.append(part).toString();
                        this.writer.writeAttribute("w", "bidi", value);
                    }
                }
            }

            locale = languages.getTertiaryLocale();
            if(locale != null) {
                part = locale.getLanguage();
                int length = part.length();
                if(length > 0) {
                    part = locale.getCountry();
                    length = part.length();
                    if(length > 0) {
                        StringBuilder builder = new StringBuilder();
                        languageLocale = languages.getTertiaryLocale();
                        part = languageLocale.getLanguage();
                        StringBuilder prefix = builder.append(part).append('-');
                        countryLocale = languages.getTertiaryLocale();
                        part = countryLocale.getCountry();
                        value = prefix.append(part).toString();
                        this.writer.writeAttribute("w", "eastAsia", value);
                    }
                }
            }

            this.writer.endElement();
        }

        BrushStyle fonts = style.brush;
        if(fonts != null) {
            // Each font attribute is written only when its field is non-null. The attribute order
            // is fixed by the sequence of checks below.
            this.writer.startElement("w", "rFonts");
            String font = fonts.latin;
            if(font != null) {
                this.writer.writeAttribute("w", "ascii", font);
            }

            font = fonts.latinTheme;
            if(font != null) {
                this.writer.writeAttribute("w", "asciiTheme", font);
            }

            font = fonts.complexScript;
            if(font != null) {
                this.writer.writeAttribute("w", "cs", font);
            }

            font = fonts.complexScriptTheme;
            if(font != null) {
                this.writer.writeAttribute("w", "cstheme", font);
            }

            // The latin and latinTheme fields are written a second time, as hAnsi and hAnsiTheme.
            // So one latin font fills both w:ascii and w:hAnsi.
            font = fonts.latin;
            if(font != null) {
                this.writer.writeAttribute("w", "hAnsi", font);
            }

            font = fonts.latinTheme;
            if(font != null) {
                this.writer.writeAttribute("w", "hAnsiTheme", font);
            }

            font = fonts.eastAsian;
            if(font != null) {
                this.writer.writeAttribute("w", "eastAsia", font);
            }

            font = fonts.eastAsianTheme;
            if(font != null) {
                this.writer.writeAttribute("w", "eastAsiaTheme", font);
            }

            this.writer.endElement();
        }

        UnderlineSpec underline = style.label;
        if(underline != null) {
            this.writer.startElement("w", "u");
            // The color attribute depends on isVisible. The w:val attribute is always written, so
            // an underline with a null line style still emits val="none".
            boolean hasColor = underline.isVisible();
            if(hasColor) {
                Color underlineColor = underline.getColor();
                String colorValue = ColorFormatter.toUpperHexColor(underlineColor);
                this.writer.writeAttribute("w", "color", colorValue);
            }

            XmlStreamHandler target = this.writer;
            UnderlineStyle type = underline.getLineStyle();
            String typeValue = underlineValue(type);
            target.writeAttribute("w", "val", typeValue);
            this.writer.endElement();
        }

        // This closes w:rPr, which was opened at the top of the method.
        this.writer.endElement();
    }

    /**
     * Each listed UnderlineStyle constant maps to a fixed attribute string, and null or any
     * unlisted constant falls back to "none". Most strings are the camel-cased constant name, but
     * some differ: DASH_HEAVY gives "dashedHeavy", and WAVE_DOUBLE and WAVE_HEAVY give
     * "wavyDouble" and "wavyHeavy".
     */
    private static String underlineValue(UnderlineStyle type) {
        if(type == null) {
            return "none";
        } else {
            switch(type) {
            case DASH:
                return "dash";
            case DASH_DOT_DOT_HEAVY:
                return "dashDotDotHeavy";
            case DASH_DOT_HEAVY:
                return "dashDotHeavy";
            case DASH_HEAVY:
                return "dashedHeavy";
            case DASH_LONG:
                return "dashLong";
            case DASH_LONG_HEAVY:
                return "dashLongHeavy";
            case DOT_DASH:
                return "dotDash";
            case DOT_DOT_DASH:
                return "dotDotDash";
            case DOTTED:
                return "dotted";
            case DOTTED_HEAVY:
                return "dottedHeavy";
            case DOUBLE:
                return "double";
            case NONE:
                return "none";
            case SINGLE:
                return "single";
            case THICK:
                return "thick";
            case WAVE:
                return "wave";
            case WAVE_DOUBLE:
                return "wavyDouble";
            case WAVE_HEAVY:
                return "wavyHeavy";
            case WORDS:
                return "words";
            default:
                return "none";
            }
        }
    }

    /**
     * The element takes the given prefix, but the val attribute always uses the "w" prefix.
     */
    private void writeValueElement(String prefix, String localName, String value) throws XMLStreamException {
        this.writer.startElement(prefix, localName);
        this.writer.writeAttribute("w", "val", value);
        this.writer.endElement();
    }

    private RunPropertiesWriter() {}

    /**
     * Each page's items are visited in order. A picture shape adds its image name, and any other
     * shape adds its texture name only when its fill type is TEXTURE. Because the result is a
     * HashSet, a name used by several shapes appears once, and the set has no defined order.
     */
    static Set<String> collectImageNames(ExportDocument document) {
        HashSet imageNames = new HashSet();
        Iterator pages = document.getPages().iterator();

        while(pages.hasNext()) {
            Page page = (Page)pages.next();

            for(Shape shape : page.getItems()) {
                ShapeType kind = shape.type;
                ShapeType pictureKind = ShapeType.PICTURE;
                if(kind == pictureKind) {
                    String imageName = ((PictureShape)shape).getImageName();
                    imageNames.add(imageName);
                } else {
                    // Only non-picture shapes are checked for a texture fill. A null fillSettings
                    // here throws a NullPointerException.
                    Fill fill = shape.fillSettings;
                    FillType fillType = fill.getType();
                    FillType textureType = FillType.TEXTURE;
                    if(fillType == textureType) {
                        // The texture is read only after the fill type is checked, so getTexture
                        // is reached only for TEXTURE fills.
                        String textureName = fill.getTexture().getName();
                        imageNames.add(textureName);
                    }
                }
            }
        }

        // The raw HashSet is returned as a Set<String>. It holds only the String names added in
        // the loop above.
        return imageNames;
    }
}
