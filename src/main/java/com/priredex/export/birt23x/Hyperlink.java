/*
 * Holds a link address, its target kind and a relationship number that each instance draws once
 * from a shared generator. getTarget(format) puts "#" before internal addresses for OpenDocument
 * output and returns the address unchanged otherwise; valueFor returns the same string.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * Link of a shape or text run: a URL outside the document or a bookmark inside it. NONE marks
 * "no link" and is compared by reference.
 */
final class Hyperlink {

	/**
	 * NONE is built like any other link, so it also draws a number from the generator when the
	 * class is loaded.
	 */
	static final Hyperlink NONE = new Hyperlink(null, LinkTarget.INTERNAL);

	private final String address;
	private final LinkTarget target;
	/**
	 * External links are written as relationships; the id numbers them.
	 */
	private final int id = RelationshipIdGenerator.getInstance().nextId();

	Hyperlink(String address, LinkTarget target) {
		this.address = address;
		this.target = target;
	}

	LinkTarget getTarget() {
		return target;
	}

	/**
	 * The href: the URL itself, or "#" and the bookmark for an internal link in ODF.
	 */
	String getTarget(ExportFormat format) {
		if (target == LinkTarget.INTERNAL && ExportFormat.isOpenDocument(format)) {
			return "#" + address;
		}
		return address;
	}

	int getId() {
		return id;
	}

	/**
	 * The bookmark or URL as the format writes it in the link attribute itself.
	 */
	String valueFor(ExportFormat format) {
		return getTarget(format);
	}
}
