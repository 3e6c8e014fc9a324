/*
 * Builds the meta.xml part from the document model: title, description, keywords, creator and
 * three timestamps. writeBody registers one rule per entry and then calls finish. Each rule pairs
 * a run step with start and end triggers taken from the office:meta element and the entry's own
 * element. The run step writes the entry's element and its text. Keyword entries use a step that
 * splits on commas; every other entry writes its value unchanged. getEntryName and getPartName
 * both report the same file name.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.DocumentModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;

import lombok.SneakyThrows;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.VmlWriter;

final class MetaXmlWriter extends AbstractOdpShapeWriter {
	private static final String META_FILE_NAME = "meta.xml";

	@Override
	public void writeBody(final ExportDocument document) throws XMLStreamException, IOException {
		// Dates are formatted in GMT with no zone suffix, so the written text does not depend on
		// the default time zone of the machine.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		final DocumentModel metadata = document.getModel();
		writeMetaElement(new QualifiedName("dc", "title"), metadata.title,
				MetaEntryKind.DEFAULT);
		writeMetaElement(new QualifiedName("dc", "description"), metadata.description,
				MetaEntryKind.DEFAULT);
		writeMetaElement(new QualifiedName("meta", "keyword"), metadata.keywords,
				MetaEntryKind.KEY);

		// The same creator value fills both initial-creator and creator.
		writeMetaElement(new QualifiedName("meta", "initial-creator"), metadata.creator,
				MetaEntryKind.DEFAULT);
		writeMetaElement(new QualifiedName("meta", "creator"), metadata.creator,
				MetaEntryKind.DEFAULT);

		writeMetaElement(new QualifiedName("meta", "creation-date"),
				sdf.format(metadata.creationDate), MetaEntryKind.DEFAULT);
		writeMetaElement(new QualifiedName("dc", "date"), sdf.format(metadata.modificationDate),
				MetaEntryKind.DEFAULT);
		writeMetaElement(new QualifiedName("meta", "print-date"),
				sdf.format(metadata.printDate), MetaEntryKind.DEFAULT);
		// finish comes only after all eight entries have been registered.
		finish();
	}
	enum MetaEntryKind {
		DEFAULT, KEY;
	}
	@SneakyThrows
	private void writeMetaElement(final QualifiedName qname, final String value,
			final MetaEntryKind kind) {
		// A new lookup is built for each entry from the current writer; @SneakyThrows lets its
		// checked exceptions propagate without a throws clause.
		final ElementLookup factory = ElementLookup.forWriter(writer);
		final VmlWriter pair = new VmlWriter(factory.elementNamed(new QualifiedName("office", "meta")),
				factory.elementNamed(qname));
		StreamStep streamStep = null;
		switch (kind) {
			case DEFAULT :
				streamStep = createValueWriter(value, qname);
				break;
			case KEY :
				streamStep = createKeywordWriter(value, qname);
				break;
			default :
				break;
		}
		addRule(new ElementWriter(streamStep, pair.startTrigger(), pair.endTrigger()));
	}

	@SneakyThrows
	private StreamStep createValueWriter(final String value, final QualifiedName name) {
		return new MetaXmlWriter$1(this, name, value);
	}

	// Writes one element per comma-separated keyword
	@SneakyThrows
	private StreamStep createKeywordWriter(final String value, final QualifiedName qname) {
		return new MetaXmlWriter$2(this, value, qname);
	}

	@Override
	public String getEntryName() {
		return META_FILE_NAME;
	}


	@Override
	public String getPartName() {
		return META_FILE_NAME;
	}
}
