/*
 * Produces the package manifest part. writeBody registers an ElementWriter rule tied to the
 * manifest root element and then calls the base class's finish. The rule's step walks every page
 * and each of its shapes in order and writes one file-entry per image it finds. A picture shape
 * adds its own image, while any other shape adds an entry only when its fill is a texture. The
 * part name and the content entry name are both the fixed manifest path.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.BitmapFill;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;

public final class ManifestWriter extends AbstractOdpShapeWriter
{
    private static final String MANIFEST_PATH = "META-INF/manifest.xml";
    private static final String MANIFEST_ELEMENT = "manifest";

    @Override
    public final void writeBody(ExportDocument document) throws XMLStreamException, IOException
    {
        ElementLookup factory;
        // The root reference is resolved from this writer's own stream, and the step below writes
        // its entries through the same writer.
        ElementRef root = (factory = ElementLookup.forWriter(this.writer)).elementNamed(new QualifiedName("manifest", "manifest"));
        addRule(new ElementWriter(new StreamStep()
        {
            public final void run() throws XMLStreamException
            {
                Iterator<Page> iterator = document.getPages().iterator();
                while (iterator.hasNext())
                {
                    Page page;
                    for (Shape shape : (page = iterator.next()).getItems())
                    {
                        Fill fill = shape.fillSettings;
                        // Pictures are checked first, so a picture shape gets an entry from its
                        // picture data whatever its fill is.
                        if (shape.type == ShapeType.PICTURE)
                        {
                            PictureShape picture = (PictureShape)shape;

                            ManifestWriter.this.writer.startElement("manifest", "file-entry");
                            // The media type is the picture format appended to "image/", and
                            // full-path is the file name from ColorFormatter placed under
                            // "Pictures/".
                            ManifestWriter.this.writer.writeAttribute("manifest", "media-type", new StringBuilder("image/").append(picture.getFormat()).toString());
                            ManifestWriter.this.writer.writeAttribute("manifest", "full-path", new StringBuilder("Pictures/").append(ColorFormatter.imageFileName(picture)).toString());
                            WriterContext context;
                            (context = ManifestWriter.this.writer.handler).endElement();
                        }
                        else
                        {
                            // A non-picture shape whose fill is not a texture adds nothing to the
                            // manifest.
                            if (fill.getType() != FillType.TEXTURE)
                            {
                                continue;
                            }

                            BitmapFill imageFill = fill.getTexture();

                            ManifestWriter.this.writer.startElement("manifest", "file-entry");
                            // Texture entries take their media type from the bitmap's content type
                            // rather than from a picture format.
                            ManifestWriter.this.writer.writeAttribute("manifest", "media-type", new StringBuilder("image/").append(imageFill.getContentType()).toString());
                            ManifestWriter.this.writer.writeAttribute("manifest", "full-path", new StringBuilder("Pictures/").append(ColorFormatter.imageFileName(imageFill)).toString());
                            WriterContext context;
                            (context = ManifestWriter.this.writer.handler).endElement();
                        }
                    }

                }

            }
        }, ElementRef.ALWAYS_FALSE, root));
        super.finish();
    }

    /**
     * Writes a texture file entry with the same attributes as the texture branch inside writeBody.
     */
    private void writeImageFileEntry(BitmapFill imageFill) throws XMLStreamException
    {
        writer.startElement("manifest", "file-entry");
        writer.writeAttribute("manifest", "media-type", new StringBuilder("image/").append(imageFill.getContentType()).toString());
        writer.writeAttribute("manifest", "full-path", new StringBuilder("Pictures/").append(ColorFormatter.imageFileName(imageFill)).toString());
        WriterContext context;
        (context = this.writer.handler).endElement();
    }

    /**
     * Writes a picture file entry with the same attributes as the picture branch inside writeBody.
     */
    private void writePictureFileEntry(PictureShape picture) throws XMLStreamException
    {
        writer.startElement("manifest", "file-entry");
        writer.writeAttribute("manifest", "media-type", new StringBuilder("image/").append(picture.getFormat()).toString());
        writer.writeAttribute("manifest", "full-path", new StringBuilder("Pictures/").append(ColorFormatter.imageFileName(picture)).toString());
        WriterContext context;
        (context = this.writer.handler).endElement();
    }

    /**
     * Returns the same manifest path as getContentEntryName.
     */
    public final String getPartName()
    {
        return "META-INF/manifest.xml";
    }

    public final String getContentEntryName()
    {
        return "META-INF/manifest.xml";
    }
}
