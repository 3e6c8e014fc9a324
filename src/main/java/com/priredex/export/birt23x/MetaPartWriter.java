/*
 * Updates meta.xml through the part base: prepare names the part, and write stamps the creation
 * date and the modification date with the same instant.
 */
package com.priredex.export.birt23x;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The meta part of an ODF package: the document is dated when it is written.
 */
final class MetaPartWriter extends PartWriterBase implements DocumentPart {

	MetaPartWriter(ZipPackageSession session) {
		super(session);
	}

	@Override
	public void prepare(DocumentExporter exporter) {
		partName = "meta.xml";
	}

	/**
	 * Sets meta:creation-date and dc:date to now, in UTC, adding them when the template lacks them.
	 */
	@Override
	public void write(DocumentExporter exporter) {
		// The pattern gives seconds precision with no zone suffix. The formatter is set to GMT, so
		// the text is UTC whatever the JVM's default zone is.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String now = format.format(new Date());
		Node meta = XmlUtil.findDescendant(xmlDocument, "office:meta");
		setElement(meta, "meta:creation-date", now);
		setElement(meta, "dc:date", now);
	}

	private void setElement(Node meta, String name, String value) {
		// When the element is missing, a new one is appended at the end of office:meta; when it
		// exists, only its text is replaced.
		Node element = XmlUtil.findNode(meta, name);
		if (element == null) {
			Element created = xmlDocument.createElement(name);
			meta.appendChild(created);
			element = created;
		}
		element.setTextContent(value);
	}
}
