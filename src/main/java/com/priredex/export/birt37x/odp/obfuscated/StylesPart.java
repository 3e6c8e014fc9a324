/*
 * Writes the WordprocessingML styles part, word/styles.xml, with its own content type. writeBody
 * looks up the w:styles, w:docDefaults and w:latentStyles elements and adds two ElementWriter
 * rules. The first runs DocDefaultsWriter with the document context, using triggers built from the
 * styles/docDefaults pair. The second attaches a step that writes nothing to the
 * docDefaults/latentStyles pair. It then calls finish, so both rules must be added before that
 * call.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementPair;
import com.priredex.export.birt.odt.obfuscated.ElementRef;
import com.priredex.export.birt.odt.obfuscated.VmlWriter;

public final class StylesPart extends AbstractOdpShapeWriter {

    private static final String STYLES_PART = "word/styles.xml";

    public final String getPartName() {
        return STYLES_PART;
    }

    public final String getContentType() {
        return "application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml";
    }

    @Override
    public final void writeBody(final ExportDocument document) throws XMLStreamException, IOException {
        // All three element references come from one lookup bound to this part's writer.
        ElementLookup factory = ElementLookup.forWriter(writer);
        ElementRef styles = factory.elementNamed(new QualifiedName("w", "styles"));
        ElementRef docDefaults = factory.elementNamed(new QualifiedName("w", "docDefaults"));
        ElementRef latentStyles = factory.elementNamed(new QualifiedName("w", "latentStyles"));

        // Runs & paragraph default properties
        VmlWriter pair2 = new VmlWriter(styles, docDefaults);
        addRule(new ElementWriter(
                new DocDefaultsWriter(writer, document.getContext()),
                pair2.startTrigger(), pair2.endTrigger()));

        ElementPair pair = new ElementPair(docDefaults, latentStyles);
        // StreamStep.NOOP writes nothing for the docDefaults/latentStyles pair.
        addRule(new ElementWriter(StreamStep.NOOP, pair));
        // finish is called only after both rules are registered.
        super.finish();
    }
}
