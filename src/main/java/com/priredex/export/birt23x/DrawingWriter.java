package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the shapes of each sheet into its drawing, xl/drawings/drawingN.xml, each anchored to the
 * cells under its corners, so it stays on them however the columns' width unit is drawn.
 */
final class DrawingWriter extends PartWriterBase implements PartWriter {

	DrawingWriter(ZipPackageSession session) {
		super(session);
	}

	@Override
	public void visitNode(DocumentType node) {
	}

	@Override
	public void visitFrame(Sheet sheet) {
		partName = "/xl/drawings/drawing" + sheet.getIndex() + ".xml";
	}

	@Override
	public void visitGroup(Sheet sheet) {
		Node drawing = XmlUtil.findDescendant(xmlDocument, "xdr:wsDr");
		PictureWriter pictures = new PictureWriter(xmlDocument, ExportFormat.XLSX);
		ShapeWriter shapes = new ShapeWriter(xmlDocument, ExportFormat.XLSX);
		for (LayoutElement element : sheet.getCells()) {
			Rectangle2D bounds = element.getBounds();
			Element anchor = xmlDocument.createElement("xdr:twoCellAnchor");
			anchor.appendChild(createMarker("xdr:from", sheet.getStyle(), bounds.getMinX(), bounds.getMinY()));
			anchor.appendChild(createMarker("xdr:to", sheet.getStyle(), bounds.getMaxX(), bounds.getMaxY()));
			if (element.getType() == ShapeType.PICTURE) {
				anchor.appendChild(pictures.createPicture((PictureShape) element));
			} else {
				anchor.appendChild(shapes.createShape(element));
			}
			anchor.appendChild(xmlDocument.createElement("xdr:clientData"));
			drawing.appendChild(anchor);
		}
	}

	/**
	 * The cell under a point of the sheet (in points), and the point's offset in it.
	 */
	private Element createMarker(String name, Worksheet worksheet, double x, double y) {
		int column = 0;
		TableColumn width = columnAt(worksheet, column);
		while (x >= width.getWidth()) {
			x -= width.getWidth();
			width = columnAt(worksheet, ++column);
		}
		int row = 0;
		Row height = rowAt(worksheet, row);
		while (y >= height.getHeight()) {
			y -= height.getHeight();
			height = rowAt(worksheet, ++row);
		}
		Element marker = xmlDocument.createElement(name);
		appendValue(marker, "xdr:col", String.valueOf(column));
		appendValue(marker, "xdr:colOff", ShapeXmlWriter.emu(x));
		appendValue(marker, "xdr:row", String.valueOf(row));
		appendValue(marker, "xdr:rowOff", ShapeXmlWriter.emu(y));
		return marker;
	}

	private void appendValue(Element parent, String name, String value) {
		Element element = xmlDocument.createElement(name);
		element.setTextContent(value);
		parent.appendChild(element);
	}

	/** Columns and rows never set have the default size, as SpreadsheetEmitter counts them. */
	private static TableColumn columnAt(Worksheet worksheet, int column) {
		TableColumn found = worksheet.findColumn(column);
		return found != null ? found : TableColumn.NONE;
	}

	private static Row rowAt(Worksheet worksheet, int row) {
		Row found = worksheet.findRow(row);
		return found != null ? found : Row.DEFAULT_ROW;
	}

	@Override
	public void visitTextBox(DocumentExporter exporter) {
	}
}
