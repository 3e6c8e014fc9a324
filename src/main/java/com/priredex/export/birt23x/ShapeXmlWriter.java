/*
 * Holds the DOM document, target format and element prefix that subclasses such as ShapeWriter
 * share, and builds a shape's spPr: a transform from the element's bounds, rotation and flip, then
 * a preset or custom path geometry, then fill and outline, in the order DrawingML fixes for spPr.
 * Lengths go through emu and colours through createColor, which subclasses also use for text.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.DashStyle;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the DrawingML shape writers: the shape properties (position, geometry, fill and
 * outline) of a layout element, under the prefix of the format's drawing elements ("xdr" in an
 * XLSX drawing, "p" on a PPTX slide).
 */
class ShapeXmlWriter {

	/** EMU per point. */
	static final int EMU_PER_POINT = 12700;

	final Document document;
	final ExportFormat exportType;
	final String namespacePrefix;

	ShapeXmlWriter(Document document, ExportFormat exportType) {
		this.document = document;
		this.exportType = exportType;
		// Every format other than XLSX gets the slide prefix p.
		this.namespacePrefix = exportType == ExportFormat.XLSX ? "xdr" : "p";
	}

	/**
	 * Rounds to the nearest whole EMU: 10.5pt gives 10.5 × 12700 = 133350.
	 */
	static String emu(double points) {
		return String.valueOf(Math.round(points * EMU_PER_POINT));
	}

	Element createShapeProperties(LayoutElement element) {
		Element spPr = document.createElement(namespacePrefix + ":spPr");

		Rectangle2D bounds = element.getBounds();
		Element xfrm = document.createElement("a:xfrm");
		if (element.getRotation() != 0) {
			// DrawingML turns clockwise in 60000ths of a degree
			xfrm.setAttribute("rot", String.valueOf(element.getRotation() * 60000));
		}
		if (element.isFlipped()) {
			// a rising line runs from the bottom left to the top right of its bounds
			xfrm.setAttribute("flipV", "1");
		}
		// Offset and extent come straight from the bounds in points, converted to EMU.
		Element off = document.createElement("a:off");
		off.setAttribute("x", emu(bounds.getX()));
		off.setAttribute("y", emu(bounds.getY()));
		xfrm.appendChild(off);
		Element ext = document.createElement("a:ext");
		ext.setAttribute("cx", emu(bounds.getWidth()));
		ext.setAttribute("cy", emu(bounds.getHeight()));
		xfrm.appendChild(ext);
		spPr.appendChild(xfrm);

		// A CUSTOM element must be a CustomShape2, or the cast throws a ClassCastException.
		if (element.getType() == ShapeType.CUSTOM) {
			spPr.appendChild(createCustomGeometry((CustomShape2) element));
		} else {
			Element geometry = document.createElement("a:prstGeom");
			geometry.setAttribute("prst", element.getType().forFormat(exportType).localName);
			// An empty avLst keeps the preset's default adjustments.
			geometry.appendChild(document.createElement("a:avLst"));
			spPr.appendChild(geometry);
		}

		appendFill(spPr, element.getFill());
		spPr.appendChild(createOutline(element.getBorder()));
		return spPr;
	}

	/**
	 * The element's path, in points from the top left of its bounds.
	 */
	private Element createCustomGeometry(CustomShape2 shape) {
		Rectangle2D bounds = shape.getBounds();
		Element geometry = document.createElement("a:custGeom");
		Element rect = document.createElement("a:rect");
		rect.setAttribute("l", "0");
		rect.setAttribute("t", "0");
		// r and b are the built-in guides for the path's right and bottom edges, so the text
		// rectangle spans the whole shape.
		rect.setAttribute("r", "r");
		rect.setAttribute("b", "b");
		geometry.appendChild(rect);
		Element pathList = document.createElement("a:pathLst");
		Element path = document.createElement("a:path");
		// The path's coordinate space is the bounds rounded to whole points, e.g. 100.4 × 50.6
		// gives w 100, h 51; the points below are rounded into the same space.
		path.setAttribute("w", String.valueOf(Math.round(bounds.getWidth())));
		path.setAttribute("h", String.valueOf(Math.round(bounds.getHeight())));
		List<DirectedPoint> points = shape.getPoints();
		for (int i = 0; i < points.size(); i++) {
			DirectedPoint point = points.get(i);
			// The first point always starts with moveTo; after it, a point whose isDown is true
			// draws a line to it and any other moves there without drawing.
			Element step = document.createElement(i > 0 && point.isDown() ? "a:lnTo" : "a:moveTo");
			Element pt = document.createElement("a:pt");
			pt.setAttribute("x", String.valueOf(Math.round(point.getX2())));
			pt.setAttribute("y", String.valueOf(Math.round(point.getY2())));
			step.appendChild(pt);
			path.appendChild(step);
		}
		// close joins the last point back to the start of the path.
		if (shape.isClosed()) {
			path.appendChild(document.createElement("a:close"));
		}
		pathList.appendChild(path);
		geometry.appendChild(pathList);
		return geometry;
	}

	/**
	 * Solid fills and two-colour gradients are written; other fills leave the shape unfilled.
	 */
	private void appendFill(Element parent, Fill fill) {
		switch (fill.getFillType()) {
		case SOLID:
			Element solid = document.createElement("a:solidFill");
			// The fill's transparency becomes the solid colour's alpha.
			solid.appendChild(createColor(fill.getFillColor(), fill.getTransparency()));
			parent.appendChild(solid);
			break;
		case GRADIENT:
			Gradient gradient = fill.getGradient();
			Element gradFill = document.createElement("a:gradFill");
			Element stops = document.createElement("a:gsLst");
			// Stop positions are thousandths of a percent, 0 the start and 100000 the end; both
			// stops share the fill's transparency.
			stops.appendChild(createStop(0, gradient.getStartColor(), fill.getTransparency()));
			stops.appendChild(createStop(100000, gradient.getEndColor(), fill.getTransparency()));
			gradFill.appendChild(stops);
			if (gradient instanceof LinearGradient) {
				Element lin = document.createElement("a:lin");
				// The angle in degrees is scaled to 60000ths and rounded, e.g. 45 gives 2700000.
				lin.setAttribute("ang", String.valueOf(Math.round(((LinearGradient) gradient).getAngle() * 60000)));
				gradFill.appendChild(lin);
			} else {
				// Any gradient other than LinearGradient is written as a path gradient named by
				// its type for the format.
				Element shade = document.createElement("a:path");
				shade.setAttribute("path", gradient.getType().getName(exportType));
				gradFill.appendChild(shade);
			}
			parent.appendChild(gradFill);
			break;
		default:
			parent.appendChild(document.createElement("a:noFill"));
			break;
		}
	}

	private Element createStop(int position, Color color, float transparency) {
		Element stop = document.createElement("a:gs");
		stop.setAttribute("pos", String.valueOf(position));
		stop.appendChild(createColor(color, transparency));
		return stop;
	}

	Element createColor(Color color, float transparency) {
		Element rgb = document.createElement("a:srgbClr");
		rgb.setAttribute("val", Formats.hexRgb(color));
		// Transparency 0 writes no alpha, leaving the colour opaque; otherwise alpha holds the
		// opacity, e.g. transparency 0.25 gives 0.75, handed to Formats.formatPercentThousandths.
		if (transparency > 0) {
			Element alpha = document.createElement("a:alpha");
			alpha.setAttribute("val", Formats.formatPercentThousandths(1 - transparency));
			rgb.appendChild(alpha);
		}
		return rgb;
	}

	private Element createOutline(BorderLine line) {
		Element ln = document.createElement("a:ln");
		// NO_LINE gets only noFill, with no width, colour or dash.
		if (line.getStyle() == DashStyle.NO_LINE) {
			ln.appendChild(document.createElement("a:noFill"));
			return ln;
		}
		// E.g. a 1.5pt line gives 19050 EMU.
		ln.setAttribute("w", emu(line.getWidth()));
		Element solid = document.createElement("a:solidFill");
		solid.appendChild(createColor(line.getColor(), 0));
		ln.appendChild(solid);
		String dash = line.getStyle().forFormat(exportType);
		// A style the format has no preset for gives null and no prstDash, which DrawingML draws
		// solid.
		if (dash != null) {
			Element prstDash = document.createElement("a:prstDash");
			prstDash.setAttribute("val", dash);
			ln.appendChild(prstDash);
		}
		return ln;
	}
}
