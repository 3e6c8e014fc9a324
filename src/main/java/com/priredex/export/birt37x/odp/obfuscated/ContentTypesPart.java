/*
 * Builds the package content-types part. It gathers image extensions from the pages' pictures and
 * textured fills, then registers rules under a Types root: one Default entry per distinct
 * extension, one Override per fixed property part, and per-page Overrides whose paths depend on
 * the export format. Each entry is a StreamStep that writes an element with two attributes. The
 * step is attached through addRule to the start and end triggers of a VmlWriter that matches the
 * root plus an element-and-attribute condition. finish is called only after every rule is added.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.AllCondition;
import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;
import com.priredex.export.birt.odt.obfuscated.VmlWriter;

public final class ContentTypesPart extends AbstractOdpShapeWriter {
    private static final String CONTENT_TYPES_PATH = "[Content_Types].xml";
    /**
     * Maps part names to their content types and is filled by the static block. Because it is a
     * HashMap, the three fixed Override rules are registered in hash order, not insertion order.
     */
    private static HashMap<String, String> OVERRIDE_TYPES = new HashMap<>();
    private final ExportFormat format;

    public ContentTypesPart(ExportFormat format) {
        this.format = format;
    }

    @Override
    public final void writeBody(ExportDocument document) throws XMLStreamException, IOException {
        ElementLookup fac = ElementLookup.forWriter(this.writer);
        ElementRef root = fac.elementNamed(new QualifiedName("Types"));
        // A set gives each extension a single Default entry even when many shapes share it: three
        // png pictures yield one png entry.
        Set<String> extensions = new HashSet<>();
        Iterator pagesIter = document.getPages().iterator();

        while (pagesIter.hasNext()) {
            Page page = (Page) pagesIter.next();
            for (Shape shape : page.getItems()) {
                // Pictures always add their extension; other shapes add one only when their fill,
                // taken from fillSettings, is a texture.
                if (shape.type == ShapeType.PICTURE) {
                    PictureShape pictureShape = (PictureShape) shape;
                    extensions.add(pictureShape.getFormat());
                } else {
                    Fill fill = shape.fillSettings;
                    if (fill.getType() == FillType.TEXTURE) {
                        extensions.add(fill.getTexture().getContentType());
                    }
                }
            }
        }

        for (String extension : extensions) {
            ElementRef defaultElem = fac.elementNamed(new QualifiedName("Default"));
            QualifiedName extensionAttr = new QualifiedName("Extension");
            ElementRef extensionAttrElem = fac.attributeValue(new Attribute(extensionAttr, extension));
            // Requires both the Default element and this Extension value, so each rule targets
            // only the entry for its own extension.
            AllCondition extensionPair = new AllCondition(defaultElem, extensionAttrElem);
            VmlWriter def = new VmlWriter(root, extensionPair);
            StreamStep defaultStep = this.createDefaultEntry(extension);
            this.addRule(new ElementWriter(defaultStep, def.startTrigger(), def.endTrigger()));
        }

        ElementRef override = fac.elementNamed(new QualifiedName("Override"));
        QualifiedName partName = new QualifiedName("PartName");
        for (String overrideEntry : OVERRIDE_TYPES.keySet()) {
            // Each fixed part gets its own rule, matched on the Override element plus its PartName
            // value.
            ElementRef overrideEntryElem = fac.attributeValue(new Attribute(partName, overrideEntry));
            AllCondition overrideEntryPair = new AllCondition(override, overrideEntryElem);
            VmlWriter entryPair = new VmlWriter(root, overrideEntryPair);
            StreamStep overriderStep = this.createOverrideEntry(overrideEntry, OVERRIDE_TYPES.get(overrideEntry));
            this.addRule(new ElementWriter(overriderStep, entryPair.startTrigger(), entryPair.endTrigger()));
        }

        // XLSX registers a sheet and a drawing Override for every page, and PPTX registers a slide
        // Override for every page. Any other format adds no per-page entries here.
        switch (this.format) {
        case XLSX:
            this.writeOverrides(root, document, "/xl/worksheets/sheet", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml");
            this.writeOverrides(root, document, "/xl/drawings/drawing", "application/vnd.openxmlformats-officedocument.drawing+xml");
            break;
        case PPTX:
            this.writeOverrides(root, document, "/ppt/slides/slide", "application/vnd.openxmlformats-officedocument.presentationml.slide+xml");
            break;
        default:
            break;
        }

        this.finish();
    }

    /**
     * The content type is derived from the extension, so "png" gives "image/png". The extension
     * must therefore be usable as an image subtype.
     */
    private StreamStep createDefaultEntry(final String extension) {
        return new StreamStep() {
            public final void run() throws XMLStreamException {
                ContentTypesPart.this.writer.startElement("Default");
                ContentTypesPart.this.writer.writeAttribute("Extension", extension);
                ContentTypesPart.this.writer.writeAttribute("ContentType", "image/" + extension);
                ContentTypesPart.this.writer.handler.endElement();
            }
        };
    }

    private StreamStep createOverrideEntry(final String partName, final String contentType) {
        return new StreamStep() {
            public final void run() throws XMLStreamException {
                ContentTypesPart.this.writer.startElement("Override");
                ContentTypesPart.this.writer.writeAttribute("PartName", partName);
                ContentTypesPart.this.writer.writeAttribute("ContentType", contentType);
                ContentTypesPart.this.writer.handler.endElement();
            }
        };
    }

    /**
     * Part numbers run from 1 to the page count. With three pages and path "/ppt/slides/slide",
     * this registers /ppt/slides/slide1.xml, slide2.xml and slide3.xml; with no pages it registers
     * nothing. The lookup and condition objects are rebuilt on each pass, and only the root is
     * shared across entries.
     */
    private void writeOverrides(ElementRef root, ExportDocument document, String path, String contentType) {
        List pages = document.getPages();

        for (int i = 1; i < pages.size() + 1; ++i) {
            String partName = path + i + ".xml";
            ElementLookup fac = ElementLookup.forWriter(this.writer);
            ElementRef override = fac.elementNamed(new QualifiedName("Override"));
            QualifiedName partNameAttr = new QualifiedName("PartName");
            ElementRef partNameAttrElem = fac.attributeValue(new Attribute(partNameAttr, partName));
            AllCondition overridePair = new AllCondition(override, partNameAttrElem);
            VmlWriter entryPair = new VmlWriter(root, overridePair);
            StreamStep stepWriter = this.createOverrideEntry(partName, contentType);
            this.addRule(new ElementWriter(stepWriter, entryPair.startTrigger(), entryPair.endTrigger()));
        }

    }

    public final String getPath() {
        return "[Content_Types].xml";
    }

    public final String getPartName() {
        return "[Content_Types].xml";
    }

    static {
        OVERRIDE_TYPES.put("/docProps/custom.xml", "application/vnd.openxmlformats-officedocument.custom-properties+xml");
        OVERRIDE_TYPES.put("/docProps/core.xml", "application/vnd.openxmlformats-package.core-properties+xml");
        OVERRIDE_TYPES.put("/docProps/app.xml", "application/vnd.openxmlformats-officedocument.extended-properties+xml");
    }
}
