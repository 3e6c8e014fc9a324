package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.ExportException;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes the binary entries of a package: each picture and each distinct fill texture of every
 * sheet, one call per sheet, then the package's fixed parts.
 */
abstract class PackageWriter implements ElementVisitor {

	private final ZipPackageSession session;

	PackageWriter(ZipPackageSession session) {
		this.session = session;
	}

	@Override
	public void visit(DocumentExporter exporter) throws IOException, ExportException {
		for (Sheet sheet : exporter.getSheets()) {
			for (LayoutElement element : sheet.getCells()) {
				if (element.getType() == ShapeType.PICTURE) {
					writeImage((PictureShape) element);
				}
			}
			writeContainer(sheet);
		}
		TextureCollector textures = new TextureCollector();
		textures.collectTextures(exporter);
		for (BackgroundImage texture : textures.getEntries()) {
			writeBlip(texture);
		}
		writeParts();
	}

	abstract void writeImage(PictureShape element) throws IOException;

	abstract void writeContainer(Sheet sheet) throws IOException;

	abstract void writeBlip(BackgroundImage image) throws IOException;

	abstract void writeParts() throws IOException;

	boolean hasEntry(String name) {
		return session.getPackage().contains(name);
	}

	/**
	 * Adds an entry that the package does not hold yet.
	 */
	void addEntry(ByteArrayOutputStream data, String name) {
		session.getPackage().write(name, data);
	}

	/**
	 * Writes an entry, replacing one of the same name.
	 */
	void writeEntry(ByteArrayOutputStream data, String name) {
		session.getPackage().write(name, data);
	}
}
