package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Adds to [Content_Types].xml a default content type for each image format the document uses,
 * and for a presentation an override for each slide the template does not hold.
 */
final class FormatPartWriter extends PartWriterBase implements DocumentPart {

	/**
	 * The package's format; the image types are the same for all of them.
	 */
	private final ExportFormat format;

	FormatPartWriter(ExportFormat format, ZipPackageSession session) {
		super(session);
		this.format = format;
	}

	@Override
	public void prepare(DocumentExporter exporter) {
		partName = "[Content_Types].xml";
	}

	/**
	 * An extension the template already lists is left as it is.
	 */
	@Override
	public void write(DocumentExporter exporter) {
		Node types = XmlUtil.findDescendant(xmlDocument, "Types");
		for (String extension : ImageNameCollector.collectImageNames(exporter)) {
			if (XmlUtil.findChildNode(types, "Default", "Extension", extension) == null) {
				Element type = xmlDocument.createElement("Default");
				type.setAttribute("Extension", extension);
				type.setAttribute("ContentType", "image/" + (extension.equals("jpg") ? "jpeg" : extension));
				types.appendChild(type);
			}
		}
		// A presentation's slides after the first, which the template holds, are parts of their own.
		if (format == ExportFormat.PPTX) {
			for (int i = 2; i <= exporter.getSheets().size(); i++) {
				Element type = xmlDocument.createElement("Override");
				type.setAttribute("PartName", "/ppt/slides/slide" + i + ".xml");
				type.setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.presentationml.slide+xml");
				types.appendChild(type);
			}
		}
	}
}
