/*
 * Lets a part be produced once per page from one template part: each call reads the template
 * stream and writes that page's version into the output zip.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.XmlPart;

/**
 * A part written once per page from the same template part.
 */
public interface ContentEntry extends XmlPart {

	void processTemplate(InputStream input, ZipOutputStream output, Page page) throws XMLStreamException, IOException;
}
