package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.AppPropertiesPart;
import com.priredex.export.birt37x.odp.obfuscated.ContentEntry;
import com.priredex.export.birt37x.odp.obfuscated.ContentTypesPart;
import com.priredex.export.birt37x.odp.obfuscated.CorePropertiesWriter;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.PackageEntryWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Packages a SpreadsheetML workbook from template.xlsx: the content types, the document
 * properties and the workbook with its relationships; the pictures go to xl/media.
 */
final class XlsxWriter extends PackageWriter {

	XlsxWriter() {
		super(ExportFormat.XLSX, "template.xlsx");
	}

	@Override
	protected List<PackageEntryWriter> getEntryWriters() {
		List<PackageEntryWriter> writers = new ArrayList<>();
		writers.add(new ContentTypesPart(ExportFormat.XLSX));
		writers.add(new AppPropertiesPart());
		writers.add(new CorePropertiesWriter());
		writers.add(new WorkbookPart());
		writers.add(new WorkbookRelsPart());
		return writers;
	}

	@Override
	protected List<ContentEntry> getManifestEntries(ExportDocument document) {
		return Collections.emptyList();
	}
}
