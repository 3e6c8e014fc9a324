/*
 * Chooses the parts of a word-processing package: the base class receives the format and
 * template.docx, and this subclass only supplies the entry writers. There are no per-page entries,
 * so all page content goes through the single document part writer.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.AppPropertiesPart;
import com.priredex.export.birt37x.odp.obfuscated.ContentEntry;
import com.priredex.export.birt37x.odp.obfuscated.ContentTypesPart;
import com.priredex.export.birt37x.odp.obfuscated.CorePropertiesWriter;
import com.priredex.export.birt37x.odp.obfuscated.DocumentPartWriter;
import com.priredex.export.birt37x.odp.obfuscated.DocumentRelsWriter;
import com.priredex.export.birt37x.odp.obfuscated.DocumentSettingsWriter;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.PackageEntryWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Packages a WordprocessingML document from template.docx: the content types, the document
 * properties, the document body with its relationships, the styles and the settings parts; the
 * pictures go to word/media.
 */
final class DocxWriter extends PackageWriter {

	DocxWriter() {
		super(ExportFormat.DOCX, "template.docx");
	}

	@Override
	protected List<PackageEntryWriter> getEntryWriters() {
		List<PackageEntryWriter> writers = new ArrayList<>();
		writers.add(new ContentTypesPart(ExportFormat.DOCX));
		writers.add(new AppPropertiesPart());
		writers.add(new CorePropertiesWriter());
		writers.add(new DocumentPartWriter());
		writers.add(new DocumentRelsWriter());
		// Fully qualified because this package has its own StylesPart, the one XlsxWriter builds
		// with a style registry.
		writers.add(new com.priredex.export.birt37x.odp.obfuscated.StylesPart());
		writers.add(new DocumentSettingsWriter());
		return writers;
	}

	/**
	 * The document body is one part, so there is no part per page.
	 */
	@Override
	protected List<ContentEntry> getManifestEntries(ExportDocument document) {
		// The returned list is immutable, so a caller that adds to it gets
		// UnsupportedOperationException.
		return Collections.emptyList();
	}
}
