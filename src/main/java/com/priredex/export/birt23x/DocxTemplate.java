/*
 * Describes a Word document export built on the template.docx template. It supplies a
 * DocxPackageBuilder as the body visitor, a fixed list of part writers, and no relation writers.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class DocxTemplate extends DocumentTemplate {

	DocxTemplate() {
		super("template.docx");
	}

	@Override
	ElementVisitor createBody() {
		return new DocxPackageBuilder(this.session);
	}

	@Override
	List<DocumentPart> createParts() {
		// A new list on every call, holding the main document, relationships, DOCX format, styles
		// and settings writers in this order, all sharing the same session.
		final List<DocumentPart> list = new ArrayList<DocumentPart>();
		list.add(new DocxWriter(this.session));
		list.add(new RelationshipsWriter(this.session));
		list.add(new FormatPartWriter(ExportFormat.DOCX, this.session));
		list.add(new StylesWriter2(this.session));
		list.add(new SettingsWriter(this.session));

		return list;
	}

	@Override
	List<PartWriter> createRelations() {
		// Returns an immutable empty list, so callers cannot add to it.
		return Collections.emptyList();
	}

	@Override
	DocumentType getType() {
		return DocumentType.WORD_DOCUMENT;
	}

}
