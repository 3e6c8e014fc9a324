package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the DrawingML writers: builds shape elements in the part's document, under the prefix
 * the format uses for them (p: in slides, xdr: in spreadsheet drawings, pic: in Word pictures).
 */
abstract class ShapeXmlWriter {

	final Document document;
	final ExportFormat exportType;
	final String namespacePrefix;

	ShapeXmlWriter(Document document, ExportFormat exportType) {
		this.document = document;
		this.exportType = exportType;
		switch (exportType) {
			case PPTX:
				namespacePrefix = "p";
				break;
			case XLSX:
				namespacePrefix = "xdr";
				break;
			case DOCX:
				namespacePrefix = "pic";
				break;
			default:
				throw new IllegalStateException("Type " + exportType + " is not supported here.");
		}
	}

	/**
	 * The spPr element: position and size in EMU, the preset geometry, the fill and the outline.
	 */
	Element createShapeProperties(LayoutElement element) {
		Element properties = document.createElement(namespacePrefix + ":spPr");
		properties.appendChild(createTransform(element));
		Element geometry = document.createElement("a:prstGeom");
		geometry.setAttribute("prst", element.getType().nameFor(exportType));
		geometry.appendChild(document.createElement("a:avLst"));
		properties.appendChild(geometry);
		properties.appendChild(createFill(element.getFill()));
		properties.appendChild(createOutline(element.getBorder()));
		return properties;
	}

	/**
	 * Rotation in 60000ths of a degree; a flipped shape (a rising line) is mirrored vertically.
	 */
	private Element createTransform(LayoutElement element) {
		Element transform = document.createElement("a:xfrm");
		if (element.getRotation() != 0) {
			transform.setAttribute("rot", String.valueOf(element.getRotation() * 60000));
		}
		if (element.isFlipped()) {
			transform.setAttribute("flipV", "1");
		}
		Rectangle2D bounds = element.getBounds();
		Element offset = document.createElement("a:off");
		offset.setAttribute("x", emu(bounds.getX()));
		offset.setAttribute("y", emu(bounds.getY()));
		transform.appendChild(offset);
		Element extent = document.createElement("a:ext");
		extent.setAttribute("cx", emu(bounds.getWidth()));
		extent.setAttribute("cy", emu(bounds.getHeight()));
		transform.appendChild(extent);
		return transform;
	}

	private Element createFill(Fill fill) {
		switch (fill.getFillType()) {
			case SOLID:
				return createSolidFill(fill.getFillColor(), fill.getTransparency());
			case GRADIENT:
				Gradient gradient = fill.getGradient();
				Element gradientFill = document.createElement("a:gradFill");
				gradientFill.setAttribute("rotWithShape", gradient.isRotate() ? "1" : "0");
				Element stops = document.createElement("a:gsLst");
				stops.appendChild(createStop(0, gradient.getStartColor()));
				stops.appendChild(createStop(100000, gradient.getEndColor()));
				gradientFill.appendChild(stops);
				if (gradient.getType() == GradientType.LINEAR) {
					Element linear = document.createElement("a:lin");
					linear.setAttribute("ang", "0");
					gradientFill.appendChild(linear);
				} else {
					Element path = document.createElement("a:path");
					path.setAttribute("path", gradient.getType().nameFor(exportType));
					gradientFill.appendChild(path);
				}
				return gradientFill;
			case TEXTURE:
				Element blipFill = document.createElement("a:blipFill");
				Element blip = document.createElement("a:blip");
				blip.setAttribute("r:embed", "rId" + fill.getTexture().getResolution());
				blipFill.appendChild(blip);
				Element stretch = document.createElement("a:stretch");
				stretch.appendChild(document.createElement("a:fillRect"));
				blipFill.appendChild(stretch);
				return blipFill;
			default:
				return document.createElement("a:noFill");
		}
	}

	private Element createStop(int position, Color color) {
		Element stop = document.createElement("a:gs");
		stop.setAttribute("pos", String.valueOf(position));
		stop.appendChild(createColor(color, 0f));
		return stop;
	}

	/**
	 * Transparency 0..1 becomes the colour's alpha in 1000ths of a percent.
	 */
	Element createSolidFill(Color color, float transparency) {
		Element fill = document.createElement("a:solidFill");
		fill.appendChild(createColor(color, transparency));
		return fill;
	}

	private Element createColor(Color color, float transparency) {
		Element rgb = document.createElement("a:srgbClr");
		rgb.setAttribute("val", Formats.hexRgb(color));
		if (transparency > 0f) {
			Element alpha = document.createElement("a:alpha");
			alpha.setAttribute("val", Formats.formatPercentThousandths(1 - transparency));
			rgb.appendChild(alpha);
		}
		return rgb;
	}

	private Element createOutline(BorderLine line) {
		Element outline = document.createElement("a:ln");
		if (line.getStyle() == BorderStyle.NO_LINE) {
			outline.appendChild(document.createElement("a:noFill"));
			return outline;
		}
		outline.setAttribute("w", emu(line.getWidth()));
		outline.appendChild(createSolidFill(line.getColor(), 0f));
		String dash = line.getStyle().valueFor(exportType);
		if (dash != null) {
			Element presetDash = document.createElement("a:prstDash");
			presetDash.setAttribute("val", dash);
			outline.appendChild(presetDash);
		}
		return outline;
	}

	/**
	 * Points as whole EMU.
	 */
	static String emu(double points) {
		return String.valueOf(Math.round(UnitConverter.pointsToEmu(points)));
	}
}
