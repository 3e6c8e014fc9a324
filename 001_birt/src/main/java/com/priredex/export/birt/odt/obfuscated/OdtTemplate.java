package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ODT document template that produces a complete .odt package.
 */
final class OdtTemplate extends PackageWriter {

    OdtTemplate() {
        super(ExportFormat.ODT, "template.odt");
    }

    /**
     * ODT-specific content types: the document builder, the styles writer
     * and two further package parts.
     */
    @Override
    List<ContentType> getContentTypes() {
        // The writers are returned in this order: document builder, styles, then the two further
        // parts.
        List<ContentType> writers = new ArrayList<>();
        writers.add(new OdtDocumentBuilder());
        writers.add(new StylesXmlWriter(ExportFormat.ODT));
        writers.add(new SecondaryPartWriter());
        writers.add(new AuxiliaryPartWriter());
        return writers;
    }

    /**
     * No font faces for the ODT template.
     */
    @Override
    List<FontFace> getPackageParts(ExportDocument doc) {
        // An empty list means the package carries no font-face declarations.
        return Collections.emptyList();
    }
}
