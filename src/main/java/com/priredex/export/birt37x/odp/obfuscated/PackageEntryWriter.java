/*
 * Declares the writer for one package part: it reads its template part from the input stream and
 * writes the result into the open zip output, using the document's content.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.XmlPart;

/**
 * A part written once per package from its template part.
 */
public interface PackageEntryWriter extends XmlPart {

	void writeEntry(InputStream input, ZipOutputStream output, ExportDocument document) throws XMLStreamException, IOException;
}
