/*
 * Writes one zip package entry in a fixed order: the inherited code opens the entry, a subclass
 * fills it from the export document, and the entry is then finished.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamException;

public abstract class AbstractOdpShapeWriter extends AbstractZipWriter
  implements PackageEntryWriter
{
  // Opens the entry, lets the subclass write its content, then finishes the entry.
  public void writeEntry(InputStream in, ZipOutputStream out, ExportDocument doc)
    throws XMLStreamException, IOException
  {
    super.beginEntry(in, out);
    writeBody(doc);
    super.finish();
  }

  /**
   * Invoked between beginEntry and finish, so all output lands inside the open entry.
   */
  public abstract void writeBody(ExportDocument doc)
    throws XMLStreamException, IOException;
}
