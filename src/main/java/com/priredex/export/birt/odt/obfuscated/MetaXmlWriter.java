/*
 * Produces the meta.xml part by registering one rule per document property and then finishing
 * through the base writer. writeBody formats the dates in GMT and calls writeValue for each
 * property. writeValue builds an ElementWriter that pairs a value step with the start and end
 * triggers of a VmlWriter made from the office:meta element and the property's element, then
 * registers it with addRule. The DefaultValueWriter and KeyValueWriter steps read this object's
 * writer field when they run.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.AbstractOdpShapeWriter;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

/**
 * Represents a meta.xml file.
 *
 */
public final class MetaXmlWriter extends AbstractOdpShapeWriter {

	private static final String FILE_NAME = "meta.xml";

	@Override
	public final void writeBody(ExportDocument document) throws XMLStreamException, IOException {

		// Times are rendered in GMT with no zone designator, so the output does not depend on the
		// server's time zone.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		final DocumentModel model = document.getModel();

		writeValue(new QualifiedName("dc", "title"), model.title, ValueMode.DEFAULT);
		writeValue(new QualifiedName("dc", "description"), model.description, ValueMode.DEFAULT);
		// Keywords use KEY mode, so a comma-separated string becomes one meta:keyword element per
		// entry.
		writeValue(new QualifiedName("meta", "keyword"), model.keywords, ValueMode.KEY);
		writeValue(new QualifiedName("meta", "initial-creator"), model.initialCreator, ValueMode.DEFAULT);
		writeValue(new QualifiedName("meta", "creator"), model.creator, ValueMode.DEFAULT);
		writeValue(new QualifiedName("meta", "creation-date"), dateFormat.format(model.creationDate), ValueMode.DEFAULT);
		writeValue(new QualifiedName("dc", "date"), dateFormat.format(model.date), ValueMode.DEFAULT);
		writeValue(new QualifiedName("meta", "print-date"), dateFormat.format(model.printDate), ValueMode.DEFAULT);

		// finish runs only after all eight rules have been registered.
		super.finish();
	}

	enum ValueMode {
		DEFAULT, KEY,
	}

	private void writeValue(QualifiedName tagName, String value, ValueMode valueMode) {

		final ElementLookup lookup = ElementLookup.forWriter(writer);

		final ElementRef metaRef = lookup.elementNamed(new QualifiedName("office", "meta"));
		final ElementRef nameRef = lookup.elementNamed(tagName);

		final VmlWriter vmlWriter = new VmlWriter(metaRef, nameRef);

		StreamStep propWriter = null;

		// The enum has only DEFAULT and KEY and both are handled, so for a non-null mode
		// propWriter is always set.
		switch (valueMode) {
		case DEFAULT:
			propWriter = createDefaultWriter(value, tagName);
			break;
		case KEY:
			propWriter = createKeyWriter(value, tagName);
			break;
		}

		// This local shadows the inherited writer field read above, so the element lookup uses the
		// stream writer while this name refers to the rule.
		final ElementWriter writer = new ElementWriter(propWriter, vmlWriter.startTrigger(), vmlWriter.endTrigger());
		addRule(writer);
	}


	private StreamStep createDefaultWriter(String value, QualifiedName tagName) {
		return new DefaultValueWriter(this, tagName, value);
	}

	private StreamStep createKeyWriter(String value, QualifiedName tagName) {
		return new KeyValueWriter(this, value, tagName);
	}

	/**
	 * The same name serves as both the file name and the part name.
	 */
	public final String getFileName() {
		return FILE_NAME;
	}

	public final String getPartName() {
		return FILE_NAME;
	}
}
