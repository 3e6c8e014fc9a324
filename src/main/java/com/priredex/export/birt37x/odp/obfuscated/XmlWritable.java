/*
 * A single-method interface for objects that emit XML to a stream writer, as XmlStartElementWriter
 * does.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import javax.xml.stream.XMLStreamException;

interface XmlWritable {

	void write() throws XMLStreamException;
}
