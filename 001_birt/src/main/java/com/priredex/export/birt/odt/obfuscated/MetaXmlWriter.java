package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;

/**
 * Represents a meta.xml file.
 *
 */
final class MetaXmlWriter extends AbstractXmlWriter {

	private static final String FILE_NAME = "meta.xml";

	@Override
	public final void writeBody(ExportDocument document) throws XMLStreamException, IOException {

		// SimpleDateFormat keeps state and is not thread-safe, so each call builds its own
		// instance.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The pattern writes no zone offset, so the zone is fixed to GMT here. Without it the
		// times would follow the JVM's default zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		final DocumentModel model = document.getModel();

		writeValue(new QName("dc", "title"), model.title, ValueMode.DEFAULT);
		writeValue(new QName("dc", "description"), model.description, ValueMode.DEFAULT);
		// Keywords use KEY mode, which writes one meta:keyword element per comma-separated entry.
		writeValue(new QName("meta", "keyword"), model.keywords, ValueMode.KEY);
		writeValue(new QName("meta", "initial-creator"), model.initialCreator, ValueMode.DEFAULT);
		writeValue(new QName("meta", "creator"), model.creator, ValueMode.DEFAULT);
		writeValue(new QName("meta", "creation-date"), dateFormat.format(model.creationDate), ValueMode.DEFAULT);
		writeValue(new QName("dc", "date"), dateFormat.format(model.date), ValueMode.DEFAULT);
		writeValue(new QName("meta", "print-date"), dateFormat.format(model.printDate), ValueMode.DEFAULT);

		// Runs once, after the eight writeValue calls have each added their writer in the order
		// shown.
		super.flushPart();
	}

	/**
	 * DEFAULT writes the whole value as one element. KEY splits it on commas into several
	 * elements.
	 */
	enum ValueMode {
		DEFAULT, KEY,
	}

	/**
	 * Each call looks up office:meta and the tag, then adds one ElementWriter whose child writer
	 * runs between the start and end triggers.
	 */
	private void writeValue(QName tagName, String value, ValueMode valueMode) {

		final ElementLookup lookup = ElementLookup.of(writer);

		final ElementRef metaRef = lookup.find(new QName("office", "meta"));
		final ElementRef nameRef = lookup.find(tagName);

		final VmlWriter vmlWriter = new VmlWriter(metaRef, nameRef);

		ChildWriter propWriter = null;

		switch (valueMode) {
		case DEFAULT:
			propWriter = createDefaultWriter(value, tagName);
			break;
		case KEY:
			propWriter = createKeyWriter(value, tagName);
			break;
		}

		final ElementWriter writer = new ElementWriter(propWriter, vmlWriter.startTrigger(), vmlWriter.endTrigger());
		addWriter(writer);
	}


	private ChildWriter createDefaultWriter(String value, QName tagName) {
		return new DefaultValueWriter(this, tagName, value);
	}

	private ChildWriter createKeyWriter(String value, QName tagName) {
		return new KeyValueWriter(this, value, tagName);
	}

	public final String getFileName() {
		return FILE_NAME;
	}

	/**
	 * The part name is the same string as the file name.
	 */
	public final String getPartName() {
		return FILE_NAME;
	}
}
