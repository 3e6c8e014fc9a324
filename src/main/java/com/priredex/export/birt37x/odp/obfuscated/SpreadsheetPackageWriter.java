/*
 * Configures the ODS package for the shared package writer: the constructor passes the format and
 * template name, getEntryWriters supplies the content, styles, manifest and settings writers in
 * that order, and getManifestEntries adds no extra manifest entries.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.priredex.export.birt.odt.obfuscated.PackageWriter;
import com.priredex.export.birt.odt.obfuscated.StylesXmlWriter;

public final class SpreadsheetPackageWriter extends PackageWriter {

	/**
	 * Initialize Spreadsheet package.
	 */
	public SpreadsheetPackageWriter() {
		super(ExportFormat.ODS, "template.ods");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final List<PackageEntryWriter> getEntryWriters() {
		// A new mutable list is built on each call, so no state is shared between calls or
		// exports.
		final List<PackageEntryWriter> packageWriterList = new ArrayList<PackageEntryWriter>();

		// entity-onlies
		packageWriterList.add(new SpreadsheetContentWriter());
		packageWriterList.add(new StylesXmlWriter(ExportFormat.ODS));

		// normal writters
		packageWriterList.add(new ManifestWriter());
		packageWriterList.add(new SettingsWriter());

		return packageWriterList;
	}

	/** {@inheritDoc} */
	@Override
	protected final List<ContentEntry> getManifestEntries(final ExportDocument model) {
		// we want nothing here
		return Collections.emptyList();
	}

}
