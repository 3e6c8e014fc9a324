package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Root of a document: its sheets (one per page, slide or worksheet), the page setup, and the
 * choice of package writer for each output format.
 */
final class DocumentExporter {

	/**
	 * Sheets are numbered from 1 in insertion order; the constructor adds the first one, so the
	 * list is never empty.
	 */
	private final List<TableColumn2> sheets = new ArrayList<TableColumn2>();
	private PageSetup pageSetup = new PageSetup(PaperSize.A4);
	/**
	 * Language of the report's text; null when not known.
	 */
	private Locale locale;
	/** Cell appearances of spreadsheet cells. */
	private final CellStyleRegistry appProps = new CellStyleRegistry();
	/** Border lines of spreadsheet cells. */
	private final ElementIdRegistry coreProps = ElementIdRegistry.create();

	DocumentExporter() {
		addSheet();
	}

	TableColumn2 getFirstSheet() {
		return sheets.get(0);
	}

	TableColumn2 addSheet() {
		TableColumn2 sheet = new TableColumn2(sheets.size() + 1);
		sheets.add(sheet);
		return sheet;
	}

	/**
	 * Read-only view; sheets are added only through addSheet.
	 */
	List<TableColumn2> getSheets() {
		return Collections.unmodifiableList(sheets);
	}

	PageSetup getPageSetup() {
		return pageSetup;
	}

	void setPageSetup(PageSetup pageSetup) {
		this.pageSetup = pageSetup;
	}

	CellStyleRegistry getAppProps() {
		return appProps;
	}

	ElementIdRegistry getCoreProps() {
		return coreProps;
	}

	Locale getLocale() {
		return locale;
	}

	void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Writes the document in the given format.
	 */
	void export(ExportFormat format, OutputStream out) throws IOException, ExportException {
		DocumentTemplate template = createTemplate(format);
		template.write(this, out);
	}

	private DocumentTemplate createTemplate(ExportFormat format) {
		addWatermarks();
		switch (format) {
			case DOCX:
				return new DocxTemplate();
			case ODS:
				return new OdsTemplateFormat();
			case XLSX:
				return new XlsxTemplate();
			default:
				throw new IllegalArgumentException("Type " + format + " is not supported.");
		}
	}

	/**
	 * Adds the evaluation notice to every sheet, so calling it twice adds it twice.
	 */
	private void addWatermarks() {
		for (TableColumn2 sheet : sheets) {
			sheet.addCell(ShapeFactory2.createTextShape(pageSetup, "Quillmark Paperworks evaluation version",
					"Copyright 2010-2014 Quillmark Labs", "All rights reserved"));
		}
	}
}
