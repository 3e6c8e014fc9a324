/*
 * Supplies PackageWriter with the ODP-specific parts: a list of five entry writers, a styles
 * writer fixed to the ODP format, and no extra manifest entries.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.priredex.export.birt.odt.obfuscated.PackageWriter;
import com.priredex.export.birt.odt.obfuscated.StylesXmlWriter;
import com.priredex.export.birt.odt.obfuscated.MetaXmlWriter;

/**
 * Packages an ODP template in the order content, styles, meta, manifest, settings.
 */
public final class OdpTemplate extends PackageWriter {

	public OdpTemplate() {
		super(ExportFormat.ODP, "template.odp");
	}

	@Override
	protected final List<PackageEntryWriter> getEntryWriters() {
		// A new list with new writer instances is built on every call.
		final List<PackageEntryWriter> writers = new ArrayList<PackageEntryWriter>();

		writers.add(new DrawPageWriter());
		writers.add(new StylesXmlWriter(ExportFormat.ODP));
		writers.add(new MetaXmlWriter());
		writers.add(new ManifestWriter());
		writers.add(new SettingsWriter());

		return writers;
	}

	@Override
	protected final List<ContentEntry> getManifestEntries(final ExportDocument document) {
		// Returns the shared immutable empty list for any document, so callers cannot add to the
		// result.
		return Collections.<ContentEntry>emptyList();
	}
}
