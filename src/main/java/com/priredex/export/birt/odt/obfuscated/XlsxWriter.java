/*
 * Chooses the parts of a spreadsheet package and keeps one StyleRegistry per document, shared by
 * every worksheet writer and by the styles part. The hooks depend on order: prepare makes the
 * registry, getEntryWriters and getManifestEntries hand it out, and writeSettings finishes the
 * styles part from the filled registry.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.AppPropertiesPart;
import com.priredex.export.birt37x.odp.obfuscated.ContentEntry;
import com.priredex.export.birt37x.odp.obfuscated.ContentTypesPart;
import com.priredex.export.birt37x.odp.obfuscated.CorePropertiesWriter;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.PackageEntryWriter;
import com.priredex.export.birt37x.odp.obfuscated.SheetDrawingPart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Packages a SpreadsheetML workbook from template.xlsx: the content types, the document
 * properties, the workbook with its relationships, one worksheet and one drawing per page with
 * their relationships, and the styles part, written once the package is copied, when every cell
 * has its style; the pictures go to xl/media.
 */
final class XlsxWriter extends PackageWriter {

	/** The cell styles of this export, made anew for each document. */
	private StyleRegistry styles;
	private StylesPart stylesPart;

	XlsxWriter() {
		super(ExportFormat.XLSX, "template.xlsx");
	}

	@Override
	void prepare(ExportDocument document) {
		styles = new StyleRegistry(document);
	}

	@Override
	void writeSettings(ExportDocument document) throws XMLStreamException, IOException {
		// stylesPart is set only by getEntryWriters, so that call must come first; generate is
		// called before writeContent.
		stylesPart.generate();
		stylesPart.writeContent(document);
	}

	@Override
	protected List<PackageEntryWriter> getEntryWriters() {
		List<PackageEntryWriter> writers = new ArrayList<>();
		writers.add(new ContentTypesPart(ExportFormat.XLSX));
		writers.add(new AppPropertiesPart());
		writers.add(new CorePropertiesWriter());
		writers.add(new WorkbookPart());
		writers.add(new WorkbookRelsPart());
		// The styles part is kept in a field so that writeSettings can finish it later.
		stylesPart = new StylesPart(styles);
		writers.add(stylesPart);
		return writers;
	}

	@Override
	protected List<ContentEntry> getManifestEntries(ExportDocument document) {
		List<ContentEntry> entries = new ArrayList<>();
		// The per-page entries are the worksheet and the drawing, each with its relationships, and
		// every worksheet shares the same registry.
		entries.add(new WorksheetPart(styles));
		entries.add(WorksheetPart.relationships());
		entries.add(new SheetDrawingPart(document));
		entries.add(SheetDrawingPart.relationships());
		return entries;
	}
}
