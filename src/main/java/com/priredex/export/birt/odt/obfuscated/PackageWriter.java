/*
 * Base class for format writers. write opens the subclass's named template through TemplateLoader
 * and hands it to writeTransformed. writeTransformed calls prepare, builds a PackageWriter2 from
 * the subclass's entry writers and manifest entries, copies the template into a new zip stream,
 * calls writeSettings, writes the media through MediaWriter, and closes the zip. prepare and
 * writeSettings do nothing unless a subclass overrides them. Any exception in either path is
 * wrapped in ExportException.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.TemplateLoader;

import com.priredex.export.birt37x.odp.obfuscated.ContentEntry;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.MediaWriter;
import com.priredex.export.birt37x.odp.obfuscated.PackageEntryWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamException;

public abstract class PackageWriter 
{

	final String templateName;
	final ExportFormat format;

	protected PackageWriter(ExportFormat format, String templateName) {
		this.format = format;
		this.templateName = templateName;
	}

	public void write(ExportDocument document, OutputStream outputStream) throws ExportException, RuntimeException 
	{
		InputStream input;
		try {
			TemplateLoader loader = TemplateLoader.getInstance();
			// The template is looked up under the "templates/" resource folder, which openTemplate adds.
			input = loader.openTemplate(templateName);
			writeTransformed(document, input, outputStream);
		} catch (Exception e) {
			throw new ExportException(e);
		}
	}

	protected abstract List<ContentEntry> getManifestEntries(ExportDocument d);
	protected abstract List<PackageEntryWriter> getEntryWriters();

	public void writeTransformed(ExportDocument document, InputStream template, OutputStream outputStream) throws ExportException, RuntimeException, IOException 
	{
		try {
			prepare(document);

			List<PackageEntryWriter> contentTypes = getEntryWriters();
			List<ContentEntry> packageParts = getManifestEntries(document);
			PackageWriter2 pw = new PackageWriter2(document, contentTypes, packageParts);

			// copyPackage and MediaWriter both write to this one zip stream, so it must be set
			// before copyPackage is called.
			pw.zipOut = new ZipOutputStream(outputStream);
			pw.copyPackage(template);

			writeSettings(document);

			MediaWriter cw = new MediaWriter(pw.zipOut, format);// пишем в zip
			cw.writeMedia(document);
			// Closing the ZipOutputStream also closes the caller's outputStream, so the stream
			// cannot be written to after this call.
			pw.zipOut.close();
		} catch (Exception e) {
			throw new ExportException(e);
		}
	}

	void prepare(ExportDocument document) throws XMLStreamException {
	}

	void writeSettings(ExportDocument document) throws XMLStreamException, IOException 
	{
	}

}
