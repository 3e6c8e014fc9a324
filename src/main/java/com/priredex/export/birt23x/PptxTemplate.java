/*
 * PPTX template built on the "template.pptx" package. PptxWriter writes the body, and five part
 * writers produce the document-level parts. The relations list holds a per-slide relationships
 * writer followed by a SlideWriter.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.util.ArrayList;
import java.util.List;

/** Specific export template of pptx export [Powerpoint] */
final class PptxTemplate extends DocumentTemplate {

	PptxTemplate() {
		super("template.pptx");
	}

	@Override
	DocumentType getType() {
		return DocumentType.PPTX;
	}

	@Override
	ElementVisitor createBody() {
		return new PptxWriter(session);
	}

	@Override
	List<DocumentPart> createParts() {
		List<DocumentPart> parts = new ArrayList<>();
		parts.add(new FormatPartWriter(ExportFormat.PPTX, session));
		parts.add(new SettingsWriter(session));
		parts.add(new PptxStylesWriter(session));
		parts.add(new PresentationXmlWriter(session));
		parts.add(new PresentationPartWriter(session));
		return parts;
	}

	@Override
	List<PartWriter> createRelations() {
		List<PartWriter> relations = new ArrayList<>();
		relations.add(createSlideRelations(session));
		relations.add(new SlideWriter(session));
		return relations;
	}

	/**
	 * Each visited sheet points partName at that slide's relationships part, so the sheet with
	 * index 3 writes "/ppt/slides/_rels/slide3.xml.rels".
	 */
	private PartWriter createSlideRelations(final ZipPackageSession session) {
		// The relationships part of each slide; nothing is left to write for the whole document.
		return new FormatRelationshipsWriter(session, ExportFormat.PPTX) {

			@Override
			public void visitFrame(Sheet sheet) {
				String path = "/ppt/slides/_rels/slide";
				path += sheet.getIndex() + ".xml.rels";
				this.partName = path;
			}

			@Override
			public void visitTextBox(DocumentExporter exporter) {
				// do nothing
			}
		};
	}
}
