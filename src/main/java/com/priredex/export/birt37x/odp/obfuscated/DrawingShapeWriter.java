/*
 * Turns a drawing shape into a DrawingML sp element on a shared XML stream handler, for slides,
 * spreadsheet drawings or document pictures. writeShape leads to writePresetGeometry, which writes
 * the non-visual properties and then calls writeShapeProperties. That method writes the transform,
 * then either a custom path or a preset geometry with its adjustments, then the fill and the
 * outline, each nested inside the spPr start tag. Fills, gradient stops and outlines all get their
 * colours from writeColor. Every method here closes each element it opens before it returns, so
 * the handler has the same elements open before and after each call.
 */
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
 * Base of the DrawingML shape writers: the element prefix of the format ("p" on slides, "xdr" in
 * spreadsheet drawings, "pic" in document pictures) and the shape properties every shape element
 * carries: position and size in EMU, the preset or custom geometry, the fill and the outline.
 */
abstract class DrawingShapeWriter {

	/**
	 * All elements go to this handler; each method below closes what it opens, so callers can
	 * write their own elements around these calls.
	 */
	final XmlStreamHandler writer;
	final ExportFormat exportType;
	final String prefix;

	DrawingShapeWriter(XmlStreamHandler writer, ExportFormat exportType) {
		this.writer = writer;
		this.exportType = exportType;
		// PPTX gives "p", XLSX gives "xdr", and every other value gives "pic", null included,
		// since the comparisons use == and never dereference the field.
		this.prefix = exportType == ExportFormat.PPTX ? "p" : exportType == ExportFormat.XLSX ? "xdr" : "pic";
	}

	/**
	 * Writes one shape element of the drawing.
	 */
	final void writeShape(Shape shape) throws XMLStreamException {
		// Every shape goes through the same sp writer; because this method is final, a subclass
		// changes the output by overriding writePresetGeometry.
		writePresetGeometry(shape);
	}

	/**
	 * Writes the sp element: its non-visual properties and its shape properties. Writers of shapes
	 * that carry text or links add them.
	 */
	void writePresetGeometry(Shape shape) throws XMLStreamException {
		writer.startElement(prefix, "sp");
		writer.startElement(prefix, "nvSpPr");
		writer.startElement(prefix, "cNvPr");
		// The z-order doubles as the drawing-object id, so two shapes with the same z-order get
		// the same id.
		writer.writeAttribute("id", String.valueOf(shape.zOrder));
		writer.writeAttribute("name", shape.label);
		writer.endElement();
		writer.writeEmptyElement(prefix, "cNvSpPr");
		writer.endElement();
		// Shape properties follow nvSpPr inside sp, which is the child order DrawingML expects.
		writeShapeProperties(shape);
		writer.endElement();
	}

	/**
	 * Writes the spPr element: the transform, the geometry, the fill and the outline. A picture
	 * is a rectangle filled by its own blip, so it gets no fill here.
	 */
	final void writeShapeProperties(Shape shape) throws XMLStreamException {
		writer.startElement(prefix, "spPr");
		writeTransform(shape);
		// The cast needs every shape of type CUSTOM to be a CustomShape instance, or it throws
		// ClassCastException.
		if (shape.type == ShapeType.CUSTOM) {
			writeCustomGeometry((CustomShape) shape);
		}
		else {
			writePresetGeometryName(shape);
		}
		if (shape.type != ShapeType.PICTURE) {
			writeFill(shape.fillSettings);
		}
		// The outline is written for every shape type, pictures included; writeOutline writes
		// noFill itself when the style is NO_LINE.
		writeOutline(shape.lineSettings);
		writer.endElement();
	}

	/**
	 * The angle is in degrees, DrawingML rotates in 60000ths of a degree; a flipped shape, a line
	 * from the bottom left to the top right, is mirrored vertically.
	 */
	private void writeTransform(Shape shape) throws XMLStreamException {
		final Rectangle2D bounds = shape.bounds;
		writer.startElement("a", "xfrm");
		if (shape.angle != 0) {
			// Zero leaves rot out; an angle of 45 gives rot="2700000".
			writer.writeAttribute("rot", String.valueOf(shape.angle * 60000));
		}
		if (shape.flipped) {
			writer.writeAttribute("flipV", "1");
		}
		writer.startElement("a", "off");
		// off is the top-left corner and ext the size, both taken from the unrotated bounds and
		// converted by UnitConverter.toEmu.
		writer.writeAttribute("x", String.valueOf(UnitConverter.toEmu(bounds.getX())));
		writer.writeAttribute("y", String.valueOf(UnitConverter.toEmu(bounds.getY())));
		writer.endElement();
		writer.startElement("a", "ext");
		writer.writeAttribute("cx", String.valueOf(UnitConverter.toEmu(bounds.getWidth())));
		writer.writeAttribute("cy", String.valueOf(UnitConverter.toEmu(bounds.getHeight())));
		writer.endElement();
		writer.endElement();
	}

	/**
	 * The preset is named by the shape type; its adjustments are the shape's guide values mapped
	 * to hundred-thousandths, named "adj" when there is one and "adj1", "adj2"... otherwise.
	 */
	private void writePresetGeometryName(Shape shape) throws XMLStreamException {
		writer.startElement("a", "prstGeom");
		// The preset name always comes from the PPTX mapping, whatever exportType is, because the
		// a: geometry elements are shared by all three prefixes.
		writer.writeAttribute("prst", shape.type.forFormat(ExportFormat.PPTX).localName);
		writer.startElement("a", "avLst");
		final PathFormula layout = shape.layout;
		// Functions are matched to adjustments by index, so the list must be at least as long as
		// the layout, or functions.get(i) throws IndexOutOfBoundsException.
		final List<GradientFunction> functions = GradientFunction.buildFunctions(shape);
		for (int i = 0; i < layout.getCount(); i++) {
			writer.startElement("a", "gd");
			// One value gives "adj"; three values give "adj1", "adj2" and "adj3".
			writer.writeAttribute("name", layout.getCount() == 1 ? "adj" : "adj" + (i + 1));
			// For example, a HalvedFunction on 0.5 gives 0.25, which becomes 25000 and is written
			// as fmla="val 25000"; with PathFormula.DEFAULT the loop runs zero times and avLst
			// stays empty.
			int value = Math.round(functions.get(i).apply(layout.get(i)) * 100000.0f);
			writer.writeAttribute("fmla", "val " + value);
			writer.endElement();
		}
		writer.endElement();
		writer.endElement();
	}

	/**
	 * A free-form path in the shape's own coordinates, the size of its bounds; a point that is not
	 * down starts a new sub-path.
	 */
	private void writeCustomGeometry(CustomShape shape) throws XMLStreamException {
		writer.startElement("a", "custGeom");
		// Empty adjustment, guide, handle and connection lists: the path uses only fixed
		// coordinates.
		writer.writeEmptyElement("a", "avLst");
		writer.writeEmptyElement("a", "gdLst");
		writer.writeEmptyElement("a", "ahLst");
		writer.writeEmptyElement("a", "cxnLst");
		// The text rectangle spans the whole shape, with l and t at 0 and r and b set to the
		// shape's own right and bottom guides.
		writer.startElement("a", "rect");
		writer.writeAttribute("l", "0");
		writer.writeAttribute("t", "0");
		writer.writeAttribute("r", "r");
		writer.writeAttribute("b", "b");
		writer.endElement();
		writer.startElement("a", "pathLst");
		writer.startElement("a", "path");
		// Width and height are the bounds truncated to int, not converted to EMU, so a width of
		// 120.7 gives w="120"; DrawingML scales this path space onto the xfrm extent.
		writer.writeAttribute("w", String.valueOf((int) shape.bounds.getWidth()));
		writer.writeAttribute("h", String.valueOf((int) shape.bounds.getHeight()));
		final List<PathPoint> points = shape.getPoints();
		for (int i = 0; i < points.size(); i++) {
			final PathPoint point = points.get(i);
			// The first point always starts with moveTo, even when it is down; after that a point
			// draws a line only when it is down, so a pen-up point at index 3 starts a new
			// sub-path there.
			writer.startElement("a", i == 0 || !point.isDown() ? "moveTo" : "lnTo");
			writer.startElement("a", "pt");
			writer.writeAttribute("x", String.valueOf((int) point.getX2()));
			writer.writeAttribute("y", String.valueOf((int) point.getY2()));
			writer.endElement();
			writer.endElement();
		}
		// close follows all the points, so it closes only the last sub-path.
		if (shape.isClosed()) {
			writer.writeEmptyElement("a", "close");
		}
		writer.endElement();
		writer.endElement();
		writer.endElement();
	}

	private void writeFill(Fill fill) throws XMLStreamException {
		// Fill types other than SOLID, GRADIENT and TEXTURE fall to the default branch and write
		// noFill.
		switch (fill.getType()) {
		case SOLID:
			writer.startElement("a", "solidFill");
			writeColor(fill.getColor(), fill.getTransparency());
			writer.endElement();
			break;
		case GRADIENT:
			writeGradient(fill.getGradient(), fill.getTransparency());
			break;
		case TEXTURE:
			final BitmapFill texture = fill.getTexture();
			writer.startElement("a", "blipFill");
			writer.startElement("a", "blip");
			// The relationship id is "rId" plus the image id, so image 3 gives r:embed="rId3"; the
			// part's relationships must hold that id.
			writer.writeAttribute("r", "embed", "rId" + texture.getImageId());
			writer.endElement();
			// An empty tile element makes the blip repeat across the shape instead of stretching
			// to fit it.
			writer.writeEmptyElement("a", "tile");
			writer.endElement();
			break;
		default:
			writer.writeEmptyElement("a", "noFill");
			break;
		}
	}

	/**
	 * Two stops from the start to the end colour; a linear gradient turns by its angle, the others
	 * spread from their centre.
	 */
	private void writeGradient(GradientBase gradient, float transparency) throws XMLStreamException {
		writer.startElement("a", "gradFill");
		writer.startElement("a", "gsLst");
		writer.startElement("a", "gs");
		// Positions are in hundred-thousandths: 0 is the start of the gradient and 100000 is the
		// end.
		writer.writeAttribute("pos", "0");
		writeColor(gradient.getStartColor(), transparency);
		writer.endElement();
		writer.startElement("a", "gs");
		writer.writeAttribute("pos", "100000");
		writeColor(gradient.getEndColor(), transparency);
		writer.endElement();
		writer.endElement();
		// Every type other than LINEAR takes the else branch and is cast to RadialGradient, so
		// each non-linear gradient must be a RadialGradient instance.
		if (gradient.getGradientType() == GradientType.LINEAR) {
			writer.startElement("a", "lin");
			// An angle of 90 gives ang="5400000"; scaled="0" keeps the angle from following the
			// shape's aspect ratio.
			writer.writeAttribute("ang", String.valueOf(Math.round(((LinearGradient) gradient).getAngle() * 60000.0f)));
			writer.writeAttribute("scaled", "0");
			writer.endElement();
		}
		else {
			final RadialGradient radial = (RadialGradient) gradient;
			writer.startElement("a", "path");
			writer.writeAttribute("path", gradient.getGradientType().getName(ExportFormat.PPTX));
			writer.startElement("a", "fillToRect");
			// fillToRect gives the focus as insets from each edge, so a centre of (0.3, 0.4) gives
			// l=30000, t=40000, r=70000 and b=60000, which shrinks the focus to that point.
			writer.writeAttribute("l", String.valueOf(Math.round(radial.getCenterX() * 100000.0f)));
			writer.writeAttribute("t", String.valueOf(Math.round(radial.getCenterY() * 100000.0f)));
			writer.writeAttribute("r", String.valueOf(Math.round((1.0f - radial.getCenterX()) * 100000.0f)));
			writer.writeAttribute("b", String.valueOf(Math.round((1.0f - radial.getCenterY()) * 100000.0f)));
			writer.endElement();
			writer.endElement();
		}
		writer.endElement();
	}

	/**
	 * The width is in EMU; a dashed outline names its preset dash.
	 */
	private void writeOutline(Border line) throws XMLStreamException {
		// ln is always written, so the outline is stated explicitly even when there is none.
		writer.startElement("a", "ln");
		if (line.getStyle() == DashStyle.NO_LINE) {
			writer.writeEmptyElement("a", "noFill");
		}
		else {
			writer.writeAttribute("w", String.valueOf(UnitConverter.toEmu(line.getWidth())));
			writer.startElement("a", "solidFill");
			// The outline colour is always opaque, because a transparency of 0 makes writeColor
			// skip alpha.
			writeColor(line.getColor(), 0.0f);
			writer.endElement();
			// SOLID needs no prstDash because a solid line is the default; every other style
			// except NO_LINE names its dash.
			if (line.getStyle() != DashStyle.SOLID) {
				writer.startElement("a", "prstDash");
				writer.writeAttribute("val", line.getStyle().forFormat(ExportFormat.PPTX));
				writer.endElement();
			}
		}
		writer.endElement();
	}

	/**
	 * An RGB colour, with its opacity in hundred-thousandths when the fill is transparent.
	 */
	private void writeColor(Color color, float transparency) throws XMLStreamException {
		writer.startElement("a", "srgbClr");
		writer.writeAttribute("val", ColorFormatter.toUpperHexColor(color));
		// Only a positive transparency writes alpha; 0 or a negative value writes the colour
		// alone.
		if (transparency > 0.0f) {
			writer.startElement("a", "alpha");
			// A transparency of 0.25 gives (1 - 0.25) * 100000 = 75000.
			writer.writeAttribute("val", String.valueOf(Math.round((1.0f - transparency) * 100000.0f)));
			writer.endElement();
		}
		writer.endElement();
	}
}
