/*
 * Streams one drawing frame per shape as OpenDocument XML, choosing the frame element from the
 * shape type and the export format. writeShape writes the common frame attributes: style, layer,
 * anchor, z-order, position or rotation transform, and size. It then adds type-specific content:
 * line endpoints, an embedded image, an SVG path or fallback geometry. Finally it may add a click
 * listener and the shape's text paragraphs. Paragraph and run style names are resolved against the
 * defaults held in the DocumentContext.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.UnitConverter;
import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.DocumentContext;
import com.priredex.export.birt.odt.obfuscated.CustomShape;
import com.priredex.export.birt.odt.obfuscated.PathPoint;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public final class ShapeWriter2 {
	private static final String XLINK = "xlink";
	private static final String SVG = "svg";
	private static final String TEXT = "text";
	private static final String DRAW = "draw";

	private final XmlStreamHandler writer;
	private final ExportFormat docFormat;
	private final DocumentContext styleNames;

	/**
	 * Built over the same writer in the constructor; covers shape types that have no case of their
	 * own in writeShape.
	 */
	private EnhancedGeometryWriter fallbackWriter;

	public ShapeWriter2(final XmlStreamHandler writer, ExportFormat docFormat, DocumentContext styleNames) {
		this.writer = writer;
		this.docFormat = docFormat;
		this.styleNames = styleNames;
		fallbackWriter = new EnhancedGeometryWriter(writer);
	}

	public final void writeShape(final Shape shape) throws XMLStreamException {
		// The tag depends on both the shape type and docFormat, so one shape can open a different
		// element in each export format.
		QualifiedName frameTag = shape.type.forFormat(docFormat);
		writer.startElement(frameTag.prefix, frameTag.localName);
		// draw:style-name="gr1" draw:layer="layout" svg:width="25.281cm"
		// svg:height="2.522cm" svg:x="3.77cm" svg:y="2.428cm"
		writer.writeAttribute(DRAW, "style-name", "gr" + shape.zOrder);
		writer.writeAttribute(DRAW, "layer", "layout");
		writer.writeAttribute(TEXT, "anchor-type", "paragraph");
		writer.writeAttribute(DRAW, "z-index", String.valueOf(shape.zOrder));
		final int angle = shape.angle;
		final Rectangle2D bounds = shape.bounds;
		double x = bounds.getX();
		double y = bounds.getY();
		// A rotated shape gets no svg:x or svg:y. Its top-left corner is rotated by rotatePoint
		// using the bounds and angle, converted, and written as the translate after the rotate.
		if (angle != 0) {
			final String angleName = ColorFormatter.toRadianString(angle);
			Rectangle2D.Double rect = new Rectangle2D.Double(x, y, bounds.getWidth(),
					bounds.getHeight());
			Point2D p = ColorFormatter.rotatePoint(rect, angle, new Point2D.Double(x, y));
			x = UnitConverter.convert(p.getX());
			y = UnitConverter.convert(p.getY());
			writer.writeAttribute(DRAW, "transform",
					"rotate (" + angleName + ") translate (" + ColorFormatter.toCentimeters(x) + " "
							+ ColorFormatter.toCentimeters(y) + ")");
		} else {
			x = UnitConverter.convert(x);
			y = UnitConverter.convert(y);
			writer.writeAttribute(SVG, "x", ColorFormatter.toCentimeters(x));
			writer.writeAttribute(SVG, "y", ColorFormatter.toCentimeters(y));
		}
		double width = UnitConverter.convert(bounds.getWidth());
		double height = UnitConverter.convert(bounds.getHeight());
		writer.writeAttribute(SVG, "width", ColorFormatter.toCentimeters(width));
		writer.writeAttribute(SVG, "height", ColorFormatter.toCentimeters(height));

		// LINE and CUSTOM add attributes to the frame itself, so this switch has to come before
		// any child element, such as listeners or paragraphs, is started.
		switch (shape.type) {
			case LINE :
				Rectangle2D rect = shape.bounds;
				// Unflipped, the line runs from top-left to bottom-right; flipped, it runs from
				// bottom-left to top-right. For x=10, y=20, width 30, height 40: unflipped gives
				// (10,20) to (40,60), flipped gives (10,60) to (40,20).
				Point2D p0 = shape.flipped ? new Point2D.Double(rect.getX(), rect.getY() + rect.getHeight())
						: new Point2D.Double(rect.getX(), rect.getY());
				Point2D p1 = shape.flipped ? new Point2D.Double(rect.getX() + rect.getWidth(), rect.getY())
						: new Point2D.Double(rect.getX() + rect.getWidth(), rect.getY()
								+ rect.getHeight());
				x = UnitConverter.convert(p0.getX());
				writer.writeAttribute(SVG, "x1", ColorFormatter.toCentimeters(x));
				y = UnitConverter.convert(p0.getY());
				writer.writeAttribute(SVG, "y1", ColorFormatter.toCentimeters(y));
				x = UnitConverter.convert(p1.getX());
				writer.writeAttribute(SVG, "x2", ColorFormatter.toCentimeters(x));
				y = UnitConverter.convert(p1.getY());
				writer.writeAttribute(SVG, "y2", ColorFormatter.toCentimeters(y));
				break;
			case ELLIPSE :
			// Ellipses and rectangles need nothing beyond the common frame attributes.
			case RECTANGLE :
				break;
			case PICTURE :
				PictureShape picture = (PictureShape) shape;
				// The image is a child element holding an empty text:p; its href is the file name
				// ColorFormatter derives, placed under Pictures/.
				writer.startElement(DRAW, "image");// IMAGE
				// xlink:href="Pictures/10000001000003EA0000031C05F3A51018E1BB17.jpg"
				// xlink:type="simple" xlink:show="embed" xlink:actuate="onLoad"/>
				writer.writeAttribute(XLINK, "href", "Pictures/"
						+ ColorFormatter.imageFileName(picture));
				writer.writeAttribute(XLINK, "type", "simple");
				writer.writeAttribute(XLINK, "show", "embed");
				writer.writeAttribute(XLINK, "actuate", "onLoad");
				writer.writeEmptyElement("text", "p");
				writer.endElement();// IMAGE
				break;
			case CUSTOM :
				writePath((CustomShape) shape);
				break;
			default :
				fallbackWriter.writeGeometry(shape);
				break;
		}
		// Listeners are written only for formats other than ODT and only when the shape has a
		// hyperlink target; the href is formatted for the current format.
		if (docFormat != ExportFormat.ODT
				&& shape.anchor != HyperlinkTarget.NONE) {
			final HyperlinkTarget state = shape.anchor;
			writer.startElement("office", "event-listeners");
			writer.startElement("presentation", "event-listener");
			writer.writeAttribute("script", "event-name", "dom:click");
			writer.writeAttribute("presentation", "action", "show");
			writer.writeAttribute(XLINK, "href", state.formatAddress(docFormat));
			writer.writeAttribute(XLINK, "type", "simple");
			writer.writeAttribute(XLINK, "show", "embed");
			writer.writeAttribute(XLINK, "actuate", "onRequest");
			writer.endElement();// event-listener
			writer.endElement();// event-listeners
		}
		// Paragraphs are written in list order as frame children, after any listener.
		if (shape.hasExtras()) {
			final FrameProperties frame = shape.getExtras();
			for (final Paragraph paragraph : frame.paragraphs)
				writeParagraph(paragraph);
		}

		// Closes the frame, so every branch above must leave its own child elements closed.
		writer.endElement();
	}


	/**
	 * Builds svg:d from each point's getX2/getY2, truncated to int. The first point is a move, and
	 * each later point is a line if isDown, otherwise a move. Points (10.7,20.2) then down
	 * (30,40), closed, give "M 10 20 L 30 40 Z".
	 */
	private void writePath(final CustomShape shape) throws XMLStreamException {
		StringBuilder sb = new StringBuilder();
		List<PathPoint> segments = shape.getPoints();
		// With fewer than two points no coordinates are written, so d is empty, or just " Z" for a
		// closed shape.
		if (segments.size() >= 2) {
			PathPoint startPoint = segments.get(0);
			sb.append("M ");
			sb.append((int) startPoint.getX2() + " " + (int) startPoint.getY2());
			for (int k = 1; k < segments.size(); k++) {
				PathPoint segment = segments.get(k);
				sb.append(segment.isDown() ? " L " : " M ");
				sb.append((int) segment.getX2() + " " + (int) segment.getY2());
			}
		}
		if (shape.isClosed())
			sb.append(" Z");
		// svg:d="M 1300 1135 L 1709 1114 1678 868 1834 671 1503 721Z"

		writer.writeAttribute(SVG, "d", sb.toString());
		// svg:viewBox="0 0 21167 31445"
		final Rectangle2D rect = shape.bounds;
		// Uses the raw bounds truncated to int, without the unit conversion applied to the frame
		// size.
		writer.writeAttribute(SVG, "viewBox", "0 0 "
				+ ((int) rect.getWidth()) + " " + ((int) rect.getHeight()));
	}

	/**
	 * Writes one text:p with one text:span per run. A paragraph whose properties are set and
	 * differ from the default gets P plus its id, e.g. P4 for id 4; otherwise it gets the shared
	 * style "paragraph".
	 */
	private void writeParagraph(final Paragraph paragraph) throws XMLStreamException {
		writer.startElement(TEXT, "p");
		final String paragraphRef = paragraph.properties != null
				&& !styleNames.paragraphProps.equals(paragraph.properties) ? "P"
						+ paragraph.id : "paragraph";
		writer.writeAttribute(TEXT, "style-name", paragraphRef);
		for (final TextRun span : paragraph.runs) {
			writer.startElement(TEXT, "span");
			// Runs follow the same rule: a non-default style gives T plus the run id, otherwise
			// "text".
			final String spanRef = span.style != null
					&& !styleNames.runProps.equals(span.style) ? "T" + span.id : "text";
			writer.writeAttribute(TEXT, "style-name", spanRef);
			// Runs with a hyperlink wrap their text in text:a, with the href formatted for
			// docFormat.
			if (span.hyperlink != HyperlinkTarget.NONE) {
				writer.startElement(TEXT, "a");
				writer.writeAttribute(XLINK, "href", span.hyperlink.formatAddress(docFormat));
				writer.writeCharacters(span.text);
				writer.endElement();// TEXT A
			} else
				writer.writeCharacters(span.text);

			writer.endElement();// TEXT SPAN
		}
		writer.endElement();// TEXT P
	}


	/**
	 * Writes one run exactly as the loop in writeParagraph does.
	 */
	private void writeSpan(final TextRun span) throws XMLStreamException {
		writer.startElement(TEXT, "span");
		final String spanRef = span.style != null
				&& !styleNames.runProps.equals(span.style) ? "T" + span.id : "text";
		writer.writeAttribute(TEXT, "style-name", spanRef);
		if (span.hyperlink != HyperlinkTarget.NONE) {
			writer.startElement(TEXT, "a");
			writer.writeAttribute(XLINK, "href", span.hyperlink.formatAddress(docFormat));
			writer.writeCharacters(span.text);
			writer.endElement();// TEXT A
		} else
			writer.writeCharacters(span.text);

		writer.endElement();// TEXT SPAN
	}
	/**
	 * Writes the same listener block as writeShape, skipping only NONE targets; here docFormat
	 * affects only the formatted address.
	 */
	private void writeHyperlink(final HyperlinkTarget target) throws XMLStreamException {
		final HyperlinkTarget state = target;
		if (state != HyperlinkTarget.NONE) {
			writer.startElement("office", "event-listeners");
			writer.startElement("presentation", "event-listener");
			writer.writeAttribute("script", "event-name", "dom:click");
			writer.writeAttribute("presentation", "action", "show");
			writer.writeAttribute(XLINK, "href", state.formatAddress(docFormat));
			writer.writeAttribute(XLINK, "type", "simple");
			writer.writeAttribute(XLINK, "show", "embed");
			writer.writeAttribute(XLINK, "actuate", "onRequest");
			writer.endElement();// event-listener
			writer.endElement();// event-listeners
		}
	}
	/**
	 * Same image child as the PICTURE case in writeShape.
	 */
	private void writeImage(final PictureShape picture) throws XMLStreamException {
		writer.startElement(DRAW, "image");
		writer.writeAttribute(XLINK, "href", "Pictures/"
				+ ColorFormatter.imageFileName(picture));
		writer.writeAttribute(XLINK, "type", "simple");
		writer.writeAttribute(XLINK, "show", "embed");
		writer.writeAttribute(XLINK, "actuate", "onLoad");
		writer.writeEmptyElement("text", "p");
		writer.endElement();// IMAGE
	}
	/**
	 * Same endpoint rule as the LINE case in writeShape.
	 */
	private void writeLine(final Shape shape) throws XMLStreamException {
		Rectangle2D rect = shape.bounds;
		Point2D p0 = shape.flipped ? new Point2D.Double(rect.getX(), rect.getY() + rect.getHeight())
				: new Point2D.Double(rect.getX(), rect.getY());
		Point2D p1 = shape.flipped ? new Point2D.Double(rect.getX() + rect.getWidth(), rect.getY())
				: new Point2D.Double(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
		double x = UnitConverter.convert(p0.getX());
		writer.writeAttribute(SVG, "x1", ColorFormatter.toCentimeters(x));
		double y = UnitConverter.convert(p0.getY());
		writer.writeAttribute(SVG, "y1", ColorFormatter.toCentimeters(y));
		x = UnitConverter.convert(p1.getX());
		writer.writeAttribute(SVG, "x2", ColorFormatter.toCentimeters(x));
		y = UnitConverter.convert(p1.getY());
		writer.writeAttribute(SVG, "y2", ColorFormatter.toCentimeters(y));
	}

	/**
	 * Writes the frame's position or rotation transform and its size with the same steps as
	 * writeShape; this is separate from fallbackWriter.writeGeometry.
	 */
	private void writeGeometry(final Shape shape) throws XMLStreamException {
		final int angle = shape.angle;
		final Rectangle2D bounds = shape.bounds;
		double x = bounds.getX();
		double y = bounds.getY();
		if (angle != 0) {
			final String angleName = ColorFormatter.toRadianString(angle);
			Rectangle2D.Double rect = new Rectangle2D.Double(x, y, bounds.getWidth(),
					bounds.getHeight());
			Point2D p = ColorFormatter.rotatePoint(rect, angle, new Point2D.Double(x, y));
			x = UnitConverter.convert(p.getX());
			y = UnitConverter.convert(p.getY());
			writer.writeAttribute(DRAW, "transform",
					"rotate (" + angleName + ") translate (" + ColorFormatter.toCentimeters(x) + " "
							+ ColorFormatter.toCentimeters(y) + ")");
		} else {
			x = UnitConverter.convert(x);
			y = UnitConverter.convert(y);
			writer.writeAttribute(SVG, "x", ColorFormatter.toCentimeters(x));
			writer.writeAttribute(SVG, "y", ColorFormatter.toCentimeters(y));
		}
		double width = UnitConverter.convert(bounds.getWidth());
		double height = UnitConverter.convert(bounds.getHeight());
		writer.writeAttribute(SVG, "width", ColorFormatter.toCentimeters(width));
		writer.writeAttribute(SVG, "height", ColorFormatter.toCentimeters(height));
	}
}
