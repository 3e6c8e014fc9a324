package com.priredex.export.birt23x;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * An XML part of the package: loaded from the package before it is written and saved back after.
 */
interface XmlPart {

	void load() throws SAXException, IOException, ParserConfigurationException;

	void save() throws TransformerException;
}
