/*
 * Names the ODF part styles.xml in prepare and, in write, lets StylesWriter add the gradients the
 * exporter's shapes use to that part's document for the given format.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * The styles part of an ODF package: the gradients that the shapes' fills name are added to its
 * office:styles.
 */
final class StylesPartWriter extends PartWriterBase implements DocumentPart {

	private final ExportFormat format;

	StylesPartWriter(ZipPackageSession session, ExportFormat format) {
		super(session);
		this.format = format;
	}

	@Override
	public void prepare(DocumentExporter exporter) {
		partName = "styles.xml";
	}

	@Override
	public void write(DocumentExporter exporter) {
		new StylesWriter(xmlDocument, format).writeStyles(exporter);
	}
}
