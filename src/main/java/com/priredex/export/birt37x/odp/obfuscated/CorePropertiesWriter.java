/*
 * Builds the docProps/core.xml part from the document model's metadata. writeBody looks up the
 * cp:coreProperties element, then for each of six text fields and three dates resolves a named
 * child element. For each one it registers an ElementWriter rule that ties a deferred write step
 * to that parent/child pair's start and end triggers. The steps are TextElementWriter and
 * DateElementWriter objects that hold this writer as owner and write through its writer field when
 * run. All nine rules are registered before super.finish() is called.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.DocumentModel;

import java.io.IOException;
import java.util.Date;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;
import com.priredex.export.birt.odt.obfuscated.VmlWriter;

public final class CorePropertiesWriter extends AbstractOdpShapeWriter
{
    private static final String CORE_PATH = "docProps/core.xml";

    @Override
	public final void writeBody(ExportDocument document) throws XMLStreamException, IOException
    {
        DocumentModel documentMetadata = document.getModel();
        ElementLookup xmlFactory = ElementLookup.forWriter(this.writer);
        ElementRef coreProperties = xmlFactory.elementNamed(new QualifiedName("cp", "coreProperties"));

        writeTextElement(xmlFactory, coreProperties, "dc",      "creator", documentMetadata.creator);
        writeTextElement(xmlFactory, coreProperties, "dc",      "description", documentMetadata.description);
        writeTextElement(xmlFactory, coreProperties, "cp",      "keywords", documentMetadata.keywords);
        writeTextElement(xmlFactory, coreProperties, "cp",      "lastModifiedBy", documentMetadata.lastModifiedBy);
        writeTextElement(xmlFactory, coreProperties, "dc",      "subject", documentMetadata.subject);
        writeTextElement(xmlFactory, coreProperties, "dc",      "title", documentMetadata.title);
        // created and modified pass true and get xsi:type="dcterms:W3CDTF"; lastPrinted passes
        // false and is written without that attribute.
        writeDateElement(xmlFactory, coreProperties, "dcterms", "created", documentMetadata.creationDate, true);
        writeDateElement(xmlFactory, coreProperties, "cp",      "lastPrinted", documentMetadata.printDate, false);
        writeDateElement(xmlFactory, coreProperties, "dcterms", "modified", documentMetadata.date, true);

        super.finish();
    }

    /**
     * Shared by the six text fields: the child QName is built from the same prefix and name that
     * the step later writes, so the looked-up element and the emitted element match.
     */
    private void writeTextElement(ElementLookup factory, ElementRef element, String prefix, String name, String value) throws XMLStreamException, IOException
    {
        ElementRef child = factory.elementNamed(new QualifiedName(prefix, name));

        VmlWriter pair = new VmlWriter(element, child);
        StreamStep textElement = textElement(prefix, name, value);
        addRule(new ElementWriter(textElement, pair.startTrigger(), pair.endTrigger()));
    }

    private void writeDateElement(ElementLookup factory, ElementRef element, String prefix, String name, Date date, boolean asisattype) throws XMLStreamException, IOException
    {
        ElementRef child = factory.elementNamed(new QualifiedName(prefix, name));

        VmlWriter pair = new VmlWriter(element, child);
        StreamStep dateElement = dateElement(prefix, name, date, asisattype);
        addRule(new ElementWriter(dateElement, pair.startTrigger(), pair.endTrigger()));
    }

    private StreamStep dateElement(String textNsPrefix, String name, Date date, boolean asisattype) throws XMLStreamException
    {
        // The constructor takes the flag before the date, the reverse of this method's parameter
        // order.
        return new DateElementWriter(this, textNsPrefix, name, asisattype, date);
    }

    private StreamStep textElement(String string, String string2, String string3) throws XMLStreamException
    {
        return new TextElementWriter(this, string, string2, string3);
    }

	public final String getPartName()
    {
    	return CORE_PATH;
    }
    
    /**
     * Returns the same constant as getPartName; only getSourcePath differs.
     */
    public final String getPartUri()
    {
        return CORE_PATH;
    }

	@Override
	public final String getSourcePath()
	{
		// This is only the file name, without the docProps/ folder that getPartName includes.
		return "core.xml";
	}
}
