/*
 * Whole-document part that updates the package's content types. It collects the image extensions
 * the document uses and adds a Default for each one the template lacks. For PPTX and XLSX it also
 * adds Overrides for the per-sheet parts beyond the first; other formats get only the image
 * defaults.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Adds to [Content_Types].xml a default content type for each image format the document uses,
 * and an override for each part the template does not hold: a presentation's slides, a
 * workbook's worksheets and drawings after the first.
 */
final class FormatPartWriter extends PartWriterBase implements DocumentPart {

	private static final String SLIDE_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.slide+xml";
	private static final String WORKSHEET_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml";
	private static final String DRAWING_TYPE = "application/vnd.openxmlformats-officedocument.drawing+xml";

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
				// jpg maps to image/jpeg; any other extension is used as the subtype unchanged, so
				// png gives image/png.
				type.setAttribute("ContentType", "image/" + (extension.equals("jpg") ? "jpeg" : extension));
				types.appendChild(type);
			}
		}
		// The slides, or worksheets and drawings, after the first, which the template holds, are
		// parts of their own.
		for (int i = 2; i <= exporter.getSheets().size(); i++) {
			// With three sheets, PPTX gets overrides for slide2 and slide3, and XLSX gets sheet2,
			// drawing2, sheet3 and drawing3; a single sheet adds nothing.
			if (format == ExportFormat.PPTX) {
				types.appendChild(createOverride("/ppt/slides/slide" + i + ".xml", SLIDE_TYPE));
			} else if (format == ExportFormat.XLSX) {
				types.appendChild(createOverride("/xl/worksheets/sheet" + i + ".xml", WORKSHEET_TYPE));
				types.appendChild(createOverride("/xl/drawings/drawing" + i + ".xml", DRAWING_TYPE));
			}
		}
	}

	/**
	 * The caller appends the result, so overrides are added in sheet order.
	 */
	private Element createOverride(String partName, String contentType) {
		Element override = xmlDocument.createElement("Override");
		override.setAttribute("PartName", partName);
		override.setAttribute("ContentType", contentType);
		return override;
	}
}
