/*
 * Base for parts written into a zip package from a template: writePart fixes the order as store
 * slide, copy template, write body, finish.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamException;

abstract class ZipPartWriter extends TemplatePart implements FontFace
{
    public final void writePart(final InputStream target, final ZipOutputStream output, Page slide) throws XMLStreamException, IOException
    {
        // The slide is stored before writeBody runs, so subclasses can read it there.
        this.slide = slide;
        super.copyTemplate(target, output);
        writeBody(slide);
        super.finish();
    }

    abstract void writeBody(Page slide) throws XMLStreamException, IOException;

    Page slide;
}
