/*
 * One writing step that can fail only with an XML stream error, unlike StreamStep, which can also
 * throw IOException.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import javax.xml.stream.XMLStreamException;

interface XmlStep {
	
	void run() throws XMLStreamException;
	
}
