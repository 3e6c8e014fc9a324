package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.ContentEntry;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.ManifestWriter;
import com.priredex.export.birt37x.odp.obfuscated.PackageEntryWriter;
import com.priredex.export.birt37x.odp.obfuscated.SettingsWriter;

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
    protected List<PackageEntryWriter> getEntryWriters() {
        // The writers are returned in this order: document builder, styles, then the two further
        // parts.
        List<PackageEntryWriter> writers = new ArrayList<>();
        writers.add(new OdtDocumentBuilder());
        writers.add(new StylesXmlWriter(ExportFormat.ODT));
        writers.add(new ManifestWriter());
        writers.add(new SettingsWriter());
        return writers;
    }

    /**
     * No font faces for the ODT template.
     */
    @Override
    protected List<ContentEntry> getManifestEntries(ExportDocument doc) {
        // An empty list means the package carries no font-face declarations.
        return Collections.emptyList();
    }
}
