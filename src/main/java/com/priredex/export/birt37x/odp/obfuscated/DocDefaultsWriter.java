/*
 * Runs as a stream step that writes the default formatting from a DocumentContext. It hands run
 * properties to RunPropertiesWriter and paragraph properties to ParagraphPropsWriter.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.DocumentContext;
import com.priredex.export.birt.odt.obfuscated.ParagraphPropsWriter;

import javax.xml.stream.XMLStreamException;

/**
 * Writes w:docDefaults: the document's default run format as w:rPrDefault and its default
 * paragraph format as w:pPrDefault.
 */
final class DocDefaultsWriter implements StreamStep {

	private final XmlStreamHandler writer;
	private final DocumentContext defaults;

	DocDefaultsWriter(XmlStreamHandler writer, DocumentContext defaults) {
		this.writer = writer;
		this.defaults = defaults;
	}

	@Override
	public final void run() throws XMLStreamException {
		writer.startElement("w", "docDefaults");
		writer.startElement("w", "rPrDefault");
		new RunPropertiesWriter(writer).writeRunProperties(defaults.runProps);
		// Each endElement closes the element opened just before its writer call, so the run and
		// paragraph defaults stay siblings inside docDefaults.
		writer.endElement();
		writer.startElement("w", "pPrDefault");
		new ParagraphPropsWriter(writer).writeParagraphProperties(defaults.paragraphProps);
		writer.endElement();
		writer.endElement(); // w:docDefaults
	}
}
