package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.DocumentModel;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Builds the docProps/app.xml part: one child element per property under a Properties root.
 */
final class AppPropertiesPart extends AbstractOdpShapeWriter {
    private static final String APP_PROPERTIES_PATH = "docProps/app.xml";
    private static final String LINKS_UP_TO_DATE = "LinksUpToDate";
    private static final String TEMPLATE = "Template";
    private static final String MANAGER = "Manager";
    private static final String COMPANY = "Company";
    private static final String APP_VERSION = "AppVersion";
    private static final String APPLICATION = "Application";

    @Override
    public final void writeBody(ExportDocument document) throws XMLStreamException, IOException {
        DocumentModel m = document.getModel();
        XmlFactory fac = XmlFactory.create(this.writer);
        XmlElement templ = fac.createElement(new QualifiedName("Properties"));
        // Properties are registered in this order, and finishEntry runs only after all six are
        // added.
        this.writeProperty(fac, templ, "Application", m.generator);
        this.writeProperty(fac, templ, "AppVersion", m.version);
        this.writeProperty(fac, templ, "Company", m.title);
        this.writeProperty(fac, templ, "Manager", m.author);
        this.writeProperty(fac, templ, "Template", m.lastAuthor);
        // readOnly is written as the text "true" or "false".
        this.writeProperty(fac, templ, "LinksUpToDate", Boolean.toString(m.readOnly));
        this.finishEntry();
    }

    private void writeProperty(XmlFactory fac, XmlElement tag, String name, String value) {
        XmlElement prop = fac.createElement(new QualifiedName(name));
        ElementPair2 templ = new ElementPair2(tag, prop);
        // Each step starts an element named after the property, writes its value and closes it. A
        // null value is passed to writeCharacters unchanged.
        StreamStep propertyWriter = new StreamStep() {
            public final void run() throws XMLStreamException {
                AppPropertiesPart.this.writer.handler.streamWriter.writeStartElement(name);
                AppPropertiesPart.this.writer.writeCharacters(value != null ? value : null);
                AppPropertiesPart.this.writer.handler.openElements.closeLast();
            }
        };
        this.addManifestEntry(new ManifestEntryWriter(propertyWriter, templ.getFirst(), templ.getSecond()));
    }

    /**
     * Builds the same step as writeProperty does, without registering it as a manifest entry.
     */
    private StreamStep createProperty(String name, String value) {
        return new StreamStep() {
            public final void run() throws XMLStreamException {
                AppPropertiesPart.this.writer.handler.streamWriter.writeStartElement(name);
                AppPropertiesPart.this.writer.writeCharacters(value != null ? value : null);
                AppPropertiesPart.this.writer.handler.openElements.closeLast();
            }
        };
    }

    /**
     * getPath and getPartName both return the full part path; getFileName returns only its last
     * segment.
     */
    public final String getPath() {
        return "docProps/app.xml";
    }

    public final String getPartName() {
        return "docProps/app.xml";
    }

    @Override
    public final String getFileName() {
        return "app.xml";
    }
}
