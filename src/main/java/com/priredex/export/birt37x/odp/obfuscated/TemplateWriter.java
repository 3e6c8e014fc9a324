/*
 * Base for package entries built per page from a template entry. processTemplate stores the page,
 * begins the entry, calls the subclass's writeContent and then finishes.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.Page;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamException;

public abstract class TemplateWriter
extends AbstractZipWriter
implements ContentEntry {
    protected Page context;

    public final void processTemplate(InputStream inputStream, ZipOutputStream entryStream, Page page) throws XMLStreamException, IOException {
        // Set before anything else, so subclass code that reads context, such as an entry name,
        // sees this page.
        this.context = page;
        super.beginEntry(inputStream, entryStream);
        this.writeContent(page);
        super.finish();
    }

    public abstract void writeContent(Page page) throws XMLStreamException, IOException;
}
