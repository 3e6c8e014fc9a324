/*
 * Rewrites a template zip package into zipOut, entry by entry. Each entry read from the input is
 * matched by name against the document-level writers in parts and the per-page writers in
 * sheetParts; matches are handed to those writers, and unmatched entries are copied byte for byte.
 * Per-page writers run once per page of the document, each on its own copy of the template bytes.
 * When the input runs out, every writer that is not passthrough is run again from its own source.
 * open must be called before copyPackage so that zipOut exists, and close finishes the archive.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.TemplateLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.ContentEntry;
import com.priredex.export.birt37x.odp.obfuscated.PackageEntryWriter;

public final class PackageWriter2 {

	private static final int BUFFER_SIZE = 2056;
	private final ExportDocument context;
	private final List<PackageEntryWriter> parts;
	private final List<ContentEntry> sheetParts;

	ZipOutputStream zipOut;
	/**
	 * Kept in a field so that writePart and copyEntry read the entry that zipIn is currently
	 * positioned on.
	 */
	private ZipInputStream zipIn;

	PackageWriter2( ExportDocument context, List<PackageEntryWriter> parts, List<ContentEntry> sheetParts ) {
		this.context = context;
		this.parts = parts;
		this.sheetParts = sheetParts;
	}

	/*package*/ final void copyPackage(InputStream inputStream) throws IOException, XMLStreamException, FactoryConfigurationError {
		zipIn = new NonClosingZipInputStream( inputStream );
		byte[] buffer = new byte[ BUFFER_SIZE ];

		ZipEntry e;
		// getNextEntry moves zipIn to the data of the next entry, so each writer below must finish
		// reading the current entry before the loop goes on.
		while( (e = zipIn.getNextEntry()) != null ) {
			boolean recognizedEntry = false;
			// There is no break, so every writer whose name matches gets the entry; a second match
			// would read from wherever the first one left the stream.
			for( PackageEntryWriter part : parts ) {
				if( part.getPartName().equals(e.getName())) {
					recognizedEntry = true;
					writePart( context, part, zipIn );
				}
			}

			for( ContentEntry sheetPart : sheetParts ) {
				if (sheetPart.getPartName().equals(e.getName())){
					// The entry can be read from zipIn only once, so its bytes are buffered and
					// rewrapped for each page; with 3 pages, writeSheetPart runs 3 times on the
					// same bytes.
					byte[] templatePartData = StreamUtils.readAllBytes(zipIn);
					recognizedEntry = true;
					for (Page page:context.getPages()) {
						this.writeSheetPart(page, sheetPart, new ByteArrayInputStream(templatePartData));
					}
				}
			}
			if( !recognizedEntry ) {
				// Copy the entry unchanged, a stored one (the ODF mimetype) stored again
				ZipEntry copy = new ZipEntry( e.getName() );
				// ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry,
				// while a deflated entry gets them computed as it is written.
				if( e.getMethod() == ZipEntry.STORED ) {
					copy.setMethod( ZipEntry.STORED );
					copy.setSize( e.getSize() );
					copy.setCrc( e.getCrc() );
				}
				zipOut.putNextEntry( copy );

				int len;
				// read returns -1 at the end of the current entry, not at the end of the archive.
				while( (len = zipIn.read( buffer, 0, BUFFER_SIZE )) != -1 ) {
					zipOut.write( buffer, 0, len );
				}
			}
		}

		// Runs only after the last input entry, so generated parts come after all copied entries
		// in the output.
		writeGeneratedParts();
	}


	private void writeGeneratedParts() throws IOException, XMLStreamException {
		for( final PackageEntryWriter part : this.parts ) {
			if( !part.isPassthrough() ) {
				InputStream in = openSource( part );
				writePart( context, part, in );
			}
		}
		for( final ContentEntry sheetPart : this.sheetParts ) {
			if (!sheetPart .isPassthrough()) {
				InputStream inputStream = openSource(sheetPart);
				byte[] templatePartData = StreamUtils.readAllBytes(inputStream);
				for (Page page:context.getPages()) {
					this.writeSheetPart(page, sheetPart, new ByteArrayInputStream(templatePartData));
				}
			}
		}
	}
	/**
	 * Takes the resource at the part's source path when there is one, and falls back to the part's
	 * own stream when the path is null.
	 */
	private static InputStream openSource(XmlPart part) throws IOException, XMLStreamException {
		String path = part.getSourcePath();
		if( path != null ) {
			return TemplateLoader.openResource( path );
		}
		return part.openStream();
	}

	/**
	 * Applies the same name matching as the loop in copyPackage to one entry and returns whether
	 * any writer took it.
	 */
	private boolean copyEntry(ZipEntry entry)
			throws XMLStreamException, FactoryConfigurationError, IOException {
		boolean recognizedEntry = false;
		for (PackageEntryWriter part : parts) {
			if (part.getPartName().equals(entry.getName())) {
				recognizedEntry = true;
				writePart(context, part, zipIn);
			}
		}
		for (ContentEntry sheetPart : sheetParts) {
			if (sheetPart.getPartName().equals(entry.getName())) {
				byte[] templatePartData = StreamUtils.readAllBytes(zipIn);
				recognizedEntry = true;
				for (Page page:context.getPages()) {
					this.writeSheetPart(page, sheetPart, new ByteArrayInputStream(templatePartData));
				}
			}
		}
		return recognizedEntry;
	}

	/**
	 * The Page is handed to the template processor, which writes that page's version of the part
	 * into zipOut.
	 */
	private void writeSheetPart(Page sheetPart, ContentEntry part,
								InputStream partData) throws XMLStreamException, FactoryConfigurationError, IOException {
		part.processTemplate(partData, zipOut, sheetPart);
	}

	private void writePart(ExportDocument context, PackageEntryWriter part,
						   InputStream partData) throws XMLStreamException,
			FactoryConfigurationError, IOException {
		part.writeEntry(partData, zipOut, context);
	}

	/**
	 * Must run before copyPackage or writeEntry, because every write goes through zipOut.
	 */
	final void open( OutputStream out ) {
		zipOut = new ZipOutputStream( out );
	}

	/**
	 * Closing the ZipOutputStream writes the zip's central directory and also closes the stream
	 * passed to open.
	 */
	final void close() throws IOException {
		zipOut.close();
	}

	final ZipOutputStream getZipOutput() {
		return zipOut;
	}

	/**
	 * Writes data as one new entry with the stream's default method; the entry is left open until
	 * the next putNextEntry or close, and empty data gives an empty entry.
	 */
	public static void writeEntry( ZipOutputStream out, String path, byte[] data ) throws IOException {
		out.putNextEntry( new ZipEntry( path ) );
		byte[] buffer = new byte[ 65536 ];
		InputStream in = new ByteArrayInputStream( data );
		int len;
		while( (len = in.read( buffer, 0, buffer.length )) > 0 ) {
			out.write( buffer, 0, len );
		}
	}
}
