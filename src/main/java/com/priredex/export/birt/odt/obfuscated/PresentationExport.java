/*
 * Describes the ODP package, which starts from the template.odp template. It supplies the
 * presentation content writer, an ODP styles writer, a meta writer and a settings writer, and adds
 * no extra manifest entries.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.ContentEntry;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.PackageEntryWriter;
import com.priredex.export.birt37x.odp.obfuscated.SettingsWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PresentationExport
    extends PackageWriter
{
    PresentationExport()
    {
        super( ExportFormat.ODP, "template.odp" );
    }

    @Override
    protected final List<PackageEntryWriter> getEntryWriters()
    {
        // A new list of new writer instances is built on every call, always in this order.
        List<PackageEntryWriter> writers = new ArrayList<>();
        writers.add( new PresentationContentWriter() );
        writers.add( new StylesXmlWriter( ExportFormat.ODP ) );
        writers.add( new MetaXmlWriter() );
        writers.add( new SettingsWriter() );
        return writers;
    }

    @Override
    protected final List<ContentEntry> getManifestEntries( ExportDocument document )
    {
        // Returns the immutable empty list, whatever the document holds.
        return Collections.emptyList();
    }
}
