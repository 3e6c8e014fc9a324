package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Writes the styles part: document defaults first, then the latent styles element.
 */
final class StylesPart extends AbstractWriter {

    private static final String STYLES_PART = "word/styles.xml";

    public final String getPartName() {
        return STYLES_PART;
    }

    public final String getContentType() {
        return STYLES_PART;
    }

    @Override
    final void writeBody(final ExportDocument document) throws XMLStreamException, IOException {
        // The factory is bound to this writer's context, so every element created here shares its
        // namespace setup.
        XmlFactory factory = XmlFactory.forContext(context);
        XmlElement styles = factory.createElement(new QualifiedName("w", "styles"));
        XmlElement docDefaults = factory.createElement(new QualifiedName("w", "docDefaults"));
        XmlElement latentStyles = factory.createElement(new QualifiedName("w", "latentStyles"));

        // Runs & paragraph default properties
        ElementPair2 pair2 = new ElementPair2(styles, docDefaults);
        // The defaults writer runs with styles as the parent and docDefaults as the child, so
        // defaults land inside w:styles.
        write(new ManifestEntryWriter(
                new DocDefaultsWriter(context, document.getContext()),
                pair2.getFirst(), pair2.getSecond()));

        ElementPair pair = new ElementPair(docDefaults, latentStyles);
        // This step runs nothing. The pair only fixes where latentStyles sits relative to
        // docDefaults.
        write(new ManifestEntryWriter(StreamStep.NOOP, pair));
        super.finish();
    }
}
