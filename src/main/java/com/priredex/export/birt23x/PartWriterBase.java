/*
 * Holds one XML part of a package: load parses the entry named partName from the package's
 * resource store into xmlDocument, and save writes xmlDocument back under that name.
 */
package com.priredex.export.birt23x;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 *
 * Document part writer.
 *
 */
abstract class PartWriterBase implements XmlPart
{

    String partName;
    private final ResourceStore packageSource;
    Document xmlDocument;

    PartWriterBase( ZipPackageSession session )
    {
        this.packageSource = session.getPackage( );
    }

    public void load( ) throws SAXException, IOException, ParserConfigurationException
    {
        // partName must be assigned before load or save, since both find the entry by it.
        xmlDocument = XmlUtil.loadDocument( packageSource, partName );
    }

    public void save( ) throws TransformerFactoryConfigurationError, TransformerException
    {
        XmlUtil.saveDocument( packageSource, partName, xmlDocument );
    }

}
