/*
 * Builds the extended-properties part stored at docProps/app.xml. writeBody reads six values from
 * the document's model and passes each to writeProperty, which registers one rule under a shared
 * Properties element. Each rule pairs a Properties-parent and property-child match with a step
 * that writes a start element named after the property, the value as its text, and the matching
 * end element. All rules are added with addRule before finish is called at the end of writeBody.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.DocumentModel;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;
import com.priredex.export.birt.odt.obfuscated.VmlWriter;

public final class AppPropertiesPart extends AbstractOdpShapeWriter {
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
        ElementLookup fac = ElementLookup.forWriter(this.writer);
        // Every property rule below is scoped under this Properties reference, so each property
        // element is written as a child of Properties.
        ElementRef templ = fac.elementNamed(new QualifiedName("Properties"));
        this.writeProperty(fac, templ, "Application", m.application);
        this.writeProperty(fac, templ, "AppVersion", m.appVersion);
        this.writeProperty(fac, templ, "Company", m.company);
        this.writeProperty(fac, templ, "Manager", m.manager);
        this.writeProperty(fac, templ, "Template", m.template);
        // linksUpToDate is written as the text "true" or "false".
        this.writeProperty(fac, templ, "LinksUpToDate", Boolean.toString(m.linksUpToDate));
        this.finish();
    }

    /**
     * The VmlWriter joins the parent tag with the named child, and its start and end triggers
     * decide when the step runs. The step captures name and value, so it writes them whenever the
     * rule fires, not when the rule is registered.
     */
    private void writeProperty(ElementLookup fac, ElementRef tag, String name, String value) {
        ElementRef prop = fac.elementNamed(new QualifiedName(name));
        VmlWriter templ = new VmlWriter(tag, prop);
        StreamStep propertyWriter = new StreamStep() {
            public final void run() throws XMLStreamException {
                AppPropertiesPart.this.writer.handler.writer.writeStartElement(name);
                AppPropertiesPart.this.writer.writeCharacters(value != null ? value : null);
                AppPropertiesPart.this.writer.handler.endElement();
            }
        };
        this.addRule(new ElementWriter(propertyWriter, templ.startTrigger(), templ.endTrigger()));
    }

    /**
     * Returns the same write step that writeProperty builds inline, without registering a rule or
     * a trigger pair.
     */
    private StreamStep createProperty(String name, String value) {
        return new StreamStep() {
            public final void run() throws XMLStreamException {
                AppPropertiesPart.this.writer.handler.writer.writeStartElement(name);
                AppPropertiesPart.this.writer.writeCharacters(value != null ? value : null);
                AppPropertiesPart.this.writer.handler.endElement();
            }
        };
    }

    /**
     * getPath and getPartName both return the full part path; getSourcePath returns only its last
     * segment.
     */
    public final String getPath() {
        return "docProps/app.xml";
    }

    public final String getPartName() {
        return "docProps/app.xml";
    }

    @Override
    public final String getSourcePath() {
        return "app.xml";
    }
}
