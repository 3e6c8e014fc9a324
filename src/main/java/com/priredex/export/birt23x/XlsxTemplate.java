/*
 * Assembles an XLSX workbook from template.xlsx. createBody supplies the visitor that stores
 * media, createParts the workbook, worksheet-relations, format and styles writers, and
 * createRelations the worksheet, drawing and image-relationship writers. The styles writer is
 * shared: createParts creates it and createRelations hands it to WorksheetWriter. createParts must
 * therefore run before createRelations, or the worksheet writer receives a null styles field.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Parts written for an XLSX workbook based on the XLSX template: one worksheet and one drawing per
 * sheet.
 */
final class XlsxTemplate extends DocumentTemplate {

	/** Written as a document part, then again with the formats of the sheets' cells. */
	private StylesWriter3 styles;

	XlsxTemplate() {
		super("template.xlsx");
	}

	@Override
	ElementVisitor createBody() {
		return new XlsxPackageBuilder(session);
	}

	@Override
	List<DocumentPart> createParts() {
		styles = new StylesWriter3(session);
		List<DocumentPart> parts = new ArrayList<DocumentPart>();
		parts.add(new WorkbookPartWriter(session));
		parts.add(new WorksheetRelationsWriter(session));
		parts.add(new FormatPartWriter(ExportFormat.XLSX, session));
		parts.add(styles);
		return parts;
	}

	@Override
	List<PartWriter> createRelations() {
		// The worksheet writer comes first: it gives each sheet its parts.
		List<PartWriter> relations = new ArrayList<PartWriter>();
		relations.add(new WorksheetWriter(session, styles));
		relations.add(new DrawingRelationshipWriter(session));
		relations.add(new DrawingWriter(session));
		relations.add(new DrawingImageRelsWriter(session));
		return relations;
	}

	@Override
	DocumentType getType() {
		return DocumentType.XLSX;
	}
}
