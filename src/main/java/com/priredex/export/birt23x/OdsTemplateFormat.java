/*
 * Configures a DocumentTemplate for ODS output based on the template.ods resource. The body is
 * produced by an OdsPackageBuilder, three part writers are listed (content, ODS styles and meta),
 * and no relation writers are supplied.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parts written for an ODS document based on the ODS template.
 */

final class OdsTemplateFormat extends DocumentTemplate{

	OdsTemplateFormat() {
		super("template.ods");
	}

	@Override
	ElementVisitor createBody() {
		return new OdsPackageBuilder(session);
	}

	@Override
	List<DocumentPart> createParts() {
		// A fresh mutable list on each call; every part writer receives the same session as the
		// body builder.
		List<DocumentPart> elements = new ArrayList<DocumentPart>();

		elements.add(new ContentXmlPart(session));
		elements.add(new StylesPartWriter(session, ExportFormat.ODS));
		elements.add(new MetaPartWriter(session));

		return elements;
	}

	@Override
	List<PartWriter> createRelations() {
		// Collections.emptyList is immutable, so a caller that tries to add a relation writer here
		// gets an UnsupportedOperationException.
		return Collections.emptyList();
	}

	@Override
	DocumentType getType() {
		return DocumentType.ODS;
	}

}
