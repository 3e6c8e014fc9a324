package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.BitmapFill;
import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.CustomShape;
import com.priredex.export.birt.odt.obfuscated.PathPoint;
import com.priredex.export.birt.odt.obfuscated.UnitConverter;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Base of the DrawingML shape writers of PPTX, XLSX and DOCX: writes a shape's properties (spPr)
 * with its position, preset geometry, fill and outline. The element prefix of the shape parts is
 * "p" in a slide, "xdr" in a spreadsheet drawing and "pic" in a document picture.
 */
abstract class DrawingShapeWriter {

	final XmlStreamHandler writer;
	final ExportFormat exportType;
	final String prefix;

	DrawingShapeWriter(XmlStreamHandler writer, ExportFormat exportType) {
		this.writer = writer;
		this.exportType = exportType;
		this.prefix = exportType == ExportFormat.PPTX ? "p" : exportType == ExportFormat.XLSX ? "xdr" : "pic";
	}

	final void writeShape(Shape shape) throws XMLStreamException {
		writePresetGeometry(shape);
	}

	/**
	 * Writes the shape; a writer without a shape element of its own writes its properties alone.
	 */
	void writePresetGeometry(Shape shape) throws XMLStreamException {
		writeShapeProperties(shape);
	}

	/**
	 * spPr: the transform in EMU (rotation in 60000ths of a degree, a flipped line mirrored
	 * vertically), the preset geometry with the shape's adjustment values, the fill and the line.
	 */
	final void writeShapeProperties(Shape shape) throws XMLStreamException {
		writer.startElement(prefix, "spPr");
		Rectangle2D bounds = shape.bounds;
		writer.startElement("a", "xfrm");
		if (shape.angle != 0) {
			writer.writeAttribute("rot", String.valueOf(shape.angle * 60000L));
		}
		if (shape.flipped) {
			writer.writeAttribute("flipV", "1");
		}
		writer.startElement("a", "off");
		writer.writeAttribute("x", String.valueOf(UnitConverter.toEmu(bounds.getX())));
		writer.writeAttribute("y", String.valueOf(UnitConverter.toEmu(bounds.getY())));
		writer.endElement();
		writer.startElement("a", "ext");
		writer.writeAttribute("cx", String.valueOf(UnitConverter.toEmu(bounds.getWidth())));
		writer.writeAttribute("cy", String.valueOf(UnitConverter.toEmu(bounds.getHeight())));
		writer.endElement();
		writer.endElement(); // a:xfrm

		if (shape instanceof CustomShape) {
			writeCustomGeometry((CustomShape) shape);
		} else {
			writeGeometry(shape);
		}

		if (shape.type != ShapeType.PICTURE) {
			writeFill(shape.lineSettings);
		}
		writeLine(shape.fillSettings);
		writer.endElement(); // spPr
	}

	private void writeGeometry(Shape shape) throws XMLStreamException {
		writer.startElement("a", "prstGeom");
		writer.writeAttribute("prst", shape.type.forFormat(exportType).localName);
		writer.startElement("a", "avLst");
		List<GradientFunction> functions = GradientFunction.buildFunctions(shape);
		for (int i = 0; i < functions.size(); i++) {
			writer.startElement("a", "gd");
			writer.writeAttribute("name", functions.size() == 1 ? "adj" : "adj" + (i + 1));
			writer.writeAttribute("fmla", "val " + Math.round(functions.get(i).apply(shape.layout.get(i)) * 100000f));
			writer.endElement();
		}
		writer.endElement(); // a:avLst
		writer.endElement(); // a:prstGeom
	}

	/**
	 * custGeom: the path of a free-form shape in its own points, a point that is not down starting
	 * a new subpath, as in the ODF path.
	 */
	private void writeCustomGeometry(CustomShape shape) throws XMLStreamException {
		writer.startElement("a", "custGeom");
		writer.writeEmptyElement("a", "avLst");
		writer.writeEmptyElement("a", "gdLst");
		writer.writeEmptyElement("a", "ahLst");
		writer.writeEmptyElement("a", "cxnLst");
		writer.startElement("a", "rect");
		writer.writeAttribute("l", "0");
		writer.writeAttribute("t", "0");
		writer.writeAttribute("r", "r");
		writer.writeAttribute("b", "b");
		writer.endElement();
		writer.startElement("a", "pathLst");
		writer.startElement("a", "path");
		writer.writeAttribute("w", String.valueOf(UnitConverter.toEmu(shape.bounds.getWidth())));
		writer.writeAttribute("h", String.valueOf(UnitConverter.toEmu(shape.bounds.getHeight())));
		List<PathPoint> points = shape.getPoints();
		for (int k = 0; k < points.size(); k++) {
			PathPoint point = points.get(k);
			writer.startElement("a", k > 0 && point.isDown() ? "lnTo" : "moveTo");
			writer.startElement("a", "pt");
			writer.writeAttribute("x", String.valueOf(UnitConverter.toEmu(point.getX2())));
			writer.writeAttribute("y", String.valueOf(UnitConverter.toEmu(point.getY2())));
			writer.endElement();
			writer.endElement();
		}
		if (shape.isClosed()) {
			writer.writeEmptyElement("a", "close");
		}
		writer.endElement(); // a:path
		writer.endElement(); // a:pathLst
		writer.endElement(); // a:custGeom
	}

	private void writeFill(Fill fill) throws XMLStreamException {
		switch (fill.getType()) {
		case SOLID:
			writer.startElement("a", "solidFill");
			writeColor(fill.getColor(), fill.getTransparency());
			writer.endElement();
			break;
		case GRADIENT: {
			GradientBase gradient = fill.getGradient();
			writer.startElement("a", "gradFill");
			writer.writeAttribute("rotWithShape", "1");
			writer.startElement("a", "gsLst");
			writeStop(gradient.getStartOffset(), gradient.getStartColor(), fill.getTransparency());
			writeStop(gradient.getEndOffset(), gradient.getEndColor(), fill.getTransparency());
			writer.endElement(); // a:gsLst
			if (gradient instanceof LinearGradient) {
				writer.startElement("a", "lin");
				writer.writeAttribute("ang", String.valueOf(Math.round(((LinearGradient) gradient).getAngle() * 60000f)));
				writer.writeAttribute("scaled", "0");
				writer.endElement();
			} else {
				writer.startElement("a", "path");
				writer.writeAttribute("path", "circle");
				writer.endElement();
			}
			writer.endElement(); // a:gradFill
			break;
		}
		case TEXTURE: {
			BitmapFill texture = fill.getTexture();
			writer.startElement("a", "blipFill");
			writer.startElement("a", "blip");
			writer.writeAttribute("r", "embed", "rId" + texture.getImageId());
			writer.endElement();
			if (texture.isTiled()) {
				writer.writeEmptyElement("a", "tile");
			} else {
				writer.startElement("a", "stretch");
				writer.writeEmptyElement("a", "fillRect");
				writer.endElement();
			}
			writer.endElement(); // a:blipFill
			break;
		}
		default:
			writer.writeEmptyElement("a", "noFill");
			break;
		}
	}

	private void writeStop(float offset, Color color, float transparency) throws XMLStreamException {
		writer.startElement("a", "gs");
		writer.writeAttribute("pos", String.valueOf(Math.round(offset * 100000f)));
		writeColor(color, transparency);
		writer.endElement();
	}

	/**
	 * The line: its width in EMU, its colour and its dash; NO_LINE and a missing style draw none.
	 */
	private void writeLine(Border line) throws XMLStreamException {
		writer.startElement("a", "ln");
		DashStyle style = line.getStyle();
		if (style == null || style == DashStyle.NO_LINE) {
			writer.writeEmptyElement("a", "noFill");
		} else {
			writer.writeAttribute("w", String.valueOf(UnitConverter.toEmu(line.getWidth())));
			writer.startElement("a", "solidFill");
			writeColor(line.getColor(), 0f);
			writer.endElement();
			String dash = style.forFormat(exportType);
			if (dash != null) {
				writer.startElement("a", "prstDash");
				writer.writeAttribute("val", dash);
				writer.endElement();
			}
		}
		writer.endElement(); // a:ln
	}

	private void writeColor(Color color, float transparency) throws XMLStreamException {
		writer.startElement("a", "srgbClr");
		writer.writeAttribute("val", ColorFormatter.toUpperHexColor(color));
		if (transparency > 0f) {
			writer.startElement("a", "alpha");
			writer.writeAttribute("val", String.valueOf(Math.round((1f - transparency) * 100000f)));
			writer.endElement();
		}
		writer.endElement();
	}
}
