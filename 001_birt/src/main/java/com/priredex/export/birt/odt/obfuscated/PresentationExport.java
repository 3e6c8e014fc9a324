package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presentation export: builds the package from template.odp and writes content, styles, meta and
 * settings entries.
 */
final class PresentationExport
    extends AbstractExportFormat
{
    PresentationExport()
    {
        super( ExportFormat.ODP, "template.odp" );
    }

    @Override
    final List<PackageEntryWriter> getWriters()
    {
        List<PackageEntryWriter> writers = new ArrayList<>();
        writers.add( new PresentationContentWriter() );
        writers.add( new StylesXmlWriter( ExportFormat.ODP ) );
        writers.add( new MetaXmlWriter() );
        writers.add( new SettingsXmlWriter() );
        return writers;
    }

    @Override
    final List<ResourceEntry> getResources( ExportDocument document )
    {
        // Presentations contribute no extra resources to the package.
        return Collections.emptyList();
    }
}
