/*
 * Writes the shape markup of word-processing output through one shared XmlStreamHandler. It writes
 * page-relative anchor offsets, and a VML shapetype built from a preset's path, formulas, text box
 * and handles, with the shape's adjustments scaled into the 21600 grid. The constructor binds a
 * DrawingWriter and a DocxTextWriter to the same writer, so their output interleaves in one stream
 * inside whatever element the caller has open. pathToString is static, needs no writer, and turns
 * a free-form shape's points into a VML path string.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.CustomShape;
import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.PathPoint;

import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * The shape writers of a Word page: the VML shape type of a preset shape, the DrawingML picture,
 * the text box of a shape and the anchor offsets of a picture.
 */
final class ShapeWriter {

	final XmlStreamHandler writer;
	final DrawingWriter drawingWriter;
	final DocxTextWriter textBoxWriter;

	ShapeWriter(XmlStreamHandler writer) {
		this.writer = writer;
		this.drawingWriter = new DrawingWriter(writer, ExportFormat.DOCX);
		this.textBoxWriter = new DocxTextWriter(writer);
	}

	/**
	 * wp:positionH or wp:positionV: the offset in EMU from the page.
	 */
	final void writePosOffset(String name, String offset) throws XMLStreamException {
		// Both elements are opened and closed here, so the call leaves the stream at the depth it
		// found it, and the offset is written exactly as given with no unit conversion.
		writer.startElement("wp", name);
		writer.writeAttribute("relativeFrom", "page");
		writer.startElement("wp", "posOffset");
		writer.writeCharacters(offset);
		writer.endElement();
		writer.endElement();
	}

	/**
	 * v:shapetype "_x" plus the z-order, which the shape names as its type: the preset's VML path
	 * in a 21600 square, the shape's adjustments in the same units, the preset's formulas, text box
	 * and handles.
	 */
	final void writeShapeType(Shape shape) throws XMLStreamException {
		PresetShape preset = ElementLookup.shapeFor(shape);
		writer.startElement("v", "shapetype");
		// The id is the z-order with an _x prefix, so a shape at z-order 7 writes _x7, and a shape
		// that refers to its type must use that same id.
		writer.writeAttribute("id", "_x" + shape.zOrder);
		writer.writeAttribute("coordsize", "21600,21600");
		// The adj attribute is left out when there are no adjustments; each value is a fraction of
		// the box, so 0.25 becomes 5400 and 0.5 becomes 10800, joined by commas in layout order.
		if (shape.layout.getCount() > 0) {
			StringBuilder adj = new StringBuilder();
			for (int i = 0; i < shape.layout.getCount(); i++) {
				adj.append(i > 0 ? "," : "").append(Math.round(shape.layout.get(i).getValue() * 21600f));
			}
			writer.writeAttribute("adj", adj.toString());
		}
		writer.writeAttribute("path", preset.getVmlPath());
		if (preset.getGuideFormulas().length > 0) {
			writer.startElement("v", "formulas");
			for (String formula : preset.getGuideFormulas()) {
				writer.startElement("v", "f");
				writer.writeAttribute("eqn", formula);
				writer.endElement();
			}
			writer.endElement();
		}
		writer.startElement("v", "path");
		writer.writeAttribute("gradientshapeok", "t");
		writer.writeAttribute("o", "connecttype", "rect");
		writer.writeAttribute("textboxrect", preset.getTextRect());
		writer.endElement();
		if (preset.getInputHandles().length > 0) {
			writer.startElement("v", "handles");
			for (VmlShapeStyle handle : preset.getInputHandles()) {
				writer.startElement("v", "h");
				writer.writeAttribute("position", handle.getCoordinates());
				// A range is written only when its maximum is non-null, and the minimum is then
				// joined to it as min,max, so a handle may carry an xrange, a yrange, both or
				// neither.
				if (handle.getXMaximum() != null) {
					writer.writeAttribute("xrange", handle.getXMinimum() + "," + handle.getXMaximum());
				}
				if (handle.getYMaximum() != null) {
					writer.writeAttribute("yrange", handle.getYMinimum() + "," + handle.getYMaximum());
				}
				writer.endElement();
			}
			writer.endElement();
		}
		writer.endElement(); // v:shapetype
	}

	/**
	 * The VML path of a free-form shape in its own points: "m" moves to the first point and to
	 * each point that is not down, "l" draws to the others, "x" closes it and "e" ends it.
	 */
	static String pathToString(CustomShape shape) {
		StringBuilder path = new StringBuilder();
		List<PathPoint> points = shape.getPoints();
		for (int i = 0; i < points.size(); i++) {
			PathPoint point = points.get(i);
			// The first point always opens with m whatever its flag, so three down points (0,0),
			// (100,0), (100,50) on a closed shape give m0,0l100,0l100,50xe; coordinates are cut to
			// int, not rounded.
			path.append(i == 0 || !point.isDown() ? "m" : "l");
			path.append((int) point.getX2()).append(',').append((int) point.getY2());
		}
		if (shape.isClosed()) {
			path.append('x');
		}
		return path.append('e').toString();
	}
}
