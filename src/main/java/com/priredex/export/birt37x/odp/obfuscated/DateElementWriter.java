/*
 * Deferred step that writes one date element, optionally typed with xsi:type, whose text is the
 * date as a UTC timestamp.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;

final class DateElementWriter implements StreamStep
{
	private CorePropertiesWriter owner;
	private String name;
	private String value;
	private boolean withXsiType;
	private Date date;

	DateElementWriter(CorePropertiesWriter owner, String nsprefix, String name, boolean withXsiType, Date date) throws XMLStreamException
    {
		this.owner = owner;
		// name receives the namespace prefix and value the local name; run passes them to
		// startElement in that order.
		this.name = nsprefix;
		this.value = name;
		this.withXsiType = withXsiType;
		this.date = date;
    }

	@Override
	public final void run() throws XMLStreamException
	{
		this.owner.writer.startElement(name, value);
		if (withXsiType)
			this.owner.writer.writeAttribute("xsi", "type", "dcterms:W3CDTF");
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// The pattern appends a literal Z, so the formatter must use GMT for the digits to match
		// that suffix.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		XmlStreamHandler writer = this.owner.writer;
		writer.writeCharacters(dateFormat.format(date));
		writer.endElement();
	}
}
