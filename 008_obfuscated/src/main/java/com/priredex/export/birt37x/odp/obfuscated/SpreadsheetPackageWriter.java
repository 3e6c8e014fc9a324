package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SpreadsheetPackageWriter extends PackageWriter {

	/**
	 * Initialize Spreadsheet package.
	 */
	SpreadsheetPackageWriter() {
		// Entries are written over the bundled ODS template.
		super(ExportFormat.ODS, "template.ods");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	final List<PackageEntryWriter> getEntryWriters() {
		final List<PackageEntryWriter> packageWriterList = new ArrayList<PackageEntryWriter>();

		// entity-onlies
		packageWriterList.add(new SpreadsheetContentWriter());
		packageWriterList.add(new StylesXmlWriter(ExportFormat.ODS));

		// normal writters
		packageWriterList.add(new ManifestWriter());
		packageWriterList.add(new SettingsXmlWriter());

		return packageWriterList;
	}

	/** {@inheritDoc} */
	@Override
	final List<ContentEntry> getManifestEntries(final ExportDocument model) {
		// we want nothing here
		return Collections.emptyList();
	}

}
