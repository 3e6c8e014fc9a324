package com.priredex.export.birt23x;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Gives the worksheet and drawing of each sheet after the first their content types in
 * [Content_Types].xml; the template lists those of the first sheet.
 */
final class SheetPartTypesWriter extends PartWriterBase implements DocumentPart {

	private static final String WORKSHEET_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml";
	private static final String DRAWING_TYPE = "application/vnd.openxmlformats-officedocument.drawing+xml";

	SheetPartTypesWriter(ZipPackageSession session) {
		super(session);
	}

	@Override
	public void prepare(DocumentExporter exporter) {
		partName = "[Content_Types].xml";
	}

	@Override
	public void write(DocumentExporter exporter) {
		Node types = XmlUtil.findDescendant(xmlDocument, "Types");
		for (int i = 2; i <= exporter.getSheets().size(); i++) {
			types.appendChild(createOverride("/xl/worksheets/sheet" + i + ".xml", WORKSHEET_TYPE));
			types.appendChild(createOverride("/xl/drawings/drawing" + i + ".xml", DRAWING_TYPE));
		}
	}

	private Element createOverride(String partName, String contentType) {
		Element override = xmlDocument.createElement("Override");
		override.setAttribute("PartName", partName);
		override.setAttribute("ContentType", contentType);
		return override;
	}
}
