/*
 * Emits an ODF drawing element for one shape: the common draw attributes, then position and size,
 * then type-specific content, then an optional click action and any frame paragraphs, and finally
 * the closing tag. writeShape is the only entry point; the private helpers write into the element
 * it has opened on the shared XmlStreamHandler, so attribute writes must come before any child
 * element starts. Lengths pass through UnitConverter and are formatted by
 * ColorFormatter.toCentimeters. Paragraph and run style names are chosen by comparing against the
 * defaults held in DocumentContext.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.PictureShape;
import com.priredex.export.birt37x.odp.obfuscated.FrameProperties;
import com.priredex.export.birt37x.odp.obfuscated.Paragraph;
import com.priredex.export.birt37x.odp.obfuscated.TextRun;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.XmlStreamHandler;

/**
 * Writes Shapes to layout elements.
 */
final class ListWriter {

	private final XmlStreamHandler writer;
	private final ExportFormat format;
	private final DocumentContext context;

	/**
	 * Receives shape types that have no dedicated case in writeShape; it shares the same stream
	 * writer.
	 */
	private FallbackShapeWriter fallback;

	ListWriter(XmlStreamHandler writer, ExportFormat format, DocumentContext context) {
		this.writer = writer;
		this.format = format;
		this.context = context;

		this.fallback = new FallbackShapeWriter(writer);
	}

	final void writeShape(Shape shape) throws XMLStreamException {

		final ShapeType shapeType = shape.shapeType;
		// The element name depends on both the shape type and the export format, so the same shape
		// may open a different tag in each format.
		final QualifiedName element = shapeType.toQName(format);

		// start element
		writer.startElement(element.prefix, element.localName);

		// common properties
		writer.writeAttribute(DRAW, "style-name", "gr" + shape.styleId);
		// The style id serves both as the graphic style suffix (id 7 gives "gr7") and as the
		// z-index, so drawing order follows style id order.
		writer.writeAttribute(DRAW, "layer", "layout");
		writer.writeAttribute(TEXT, "anchor-type", "paragraph");
		writer.writeAttribute(DRAW, "z-index", String.valueOf(shape.styleId));

		// geometry
		writeBounds(shape);

		// The casts below assume the runtime class matches the shape type; a mismatch throws
		// ClassCastException.
		switch (shapeType) {
		case RECTANGLE:
		case ELLIPSE:
			break; // bounds written above cover it

		case PICTURE:
			PictureShape pictureShape = (PictureShape) shape;
			writePicture(pictureShape);
			break;

		case LINE:
			writeLine(shape);
			break;

		case CUSTOM:
			CustomShape pathShape = (CustomShape) shape;
			writePath(pathShape);
			break;

		default:
			// other shapes go to the fallback writer
			fallback.writeShape(shape);	
			break;
		}

		// hyperlink
		if (format != ExportFormat.ODT) {
			// Event listeners are skipped for ODT output; for other formats writeHyperlink adds
			// them only when a link is set.
			HyperlinkTarget link = shape.hyperlink;
			writeHyperlink(link);
		}

		// frame
		if (shape.hasExtras()) {
			FrameProperties frame = shape.getExtras();
			// FrameProperties paragraphs are the last children, after any event listeners.
			for (Paragraph par : frame.paragraphs) {
				writeParagraph(par);
			}
		}

		// end element
		writer.endElement();
	}

	/**
	 * Coordinates are truncated to int, not rounded. With fewer than two points no moves are
	 * written, so d is empty, or just " Z" when the path is closed.
	 */
	private void writePath(CustomShape path) throws XMLStreamException {

		final StringBuilder pathData = new StringBuilder();

		final List<PathPoint> points = path.points;

		if (points.size() >= 2) {
			// start at first node
			final PathPoint head = points.get(0);
			pathData.append("M ");
			pathData.append((int)head.getX2() + " " + (int)head.getY2());

			for (int i = 1; i < points.size(); i++) {
				PathPoint point = points.get(i);
				// A point with its pen down draws a line to it; otherwise the pen moves there
				// without drawing. The head's own flag is ignored. Points (0,0), down (10,5), up
				// (20,20) give "M 0 0 L 10 5 M 20 20".
				pathData.append(point.isDown() ? " L " : " M ");
				pathData.append((int)point.getX2() + " " + (int)point.getY2());
			}
		}

		// close path
		if (path.closed) {
			pathData.append(" Z");
		}


		writer.writeAttribute(SVG, "d", pathData.toString());
		final Rectangle2D bounds = path.bounds;
		// The viewBox starts at the origin and uses the truncated bounds size, so 120.7 by 40.2
		// gives "0 0 120 40".
		writer.writeAttribute(SVG, "viewBox", "0 0 "+(int)bounds.getWidth()+" "+(int)bounds.getHeight());
	}

	/**
	 * A paragraph whose properties are null or equal to context.styles uses the shared "paragraph"
	 * style; any other gets "P" plus its id, such as "P12".
	 */
	private void writeParagraph(Paragraph par) throws XMLStreamException {
		writer.startElement(TEXT,"p");

		String paraStyle = "paragraph";
		// if not the default style
		if (par.properties != null && !context.styles.equals(par.properties)) {
			// create a custom style for this paragraph
			paraStyle = "P" + par.id;
		}
		writer.writeAttribute(TEXT, "style-name", paraStyle);

		for (TextRun run : par.runs) {
			writeRun(run);
		}

		writer.endElement();
	}

	/**
	 * Runs follow the same rule against context.textStyle, giving "text" or "T" plus the run id.
	 */
	private void writeRun(TextRun run) throws XMLStreamException {
		writer.startElement(TEXT,"span");

		String runStyle = "text";
		// if not the default style
		if (run.style != null && !context.textStyle.equals(run.style)) {
			// create a custom style for this run
			runStyle = "T" + run.id;
		}
		writer.writeAttribute(TEXT, "style-name", runStyle);

		HyperlinkTarget hyperlink = run.hyperlink;
		// HyperlinkTarget.INSTANCE is the no-link marker, compared by identity; any other target
		// nests an anchor inside the span around the text.
		if (hyperlink != HyperlinkTarget.INSTANCE) {
			writer.startElement(TEXT,"a");
			writer.writeAttribute(XLINK, "href", hyperlink.formatTarget(format));

			writer.writeCharacters(run.text);

			writer.endElement(); //A
		} else {
			writer.writeCharacters(run.text);
		}

		writer.endElement(); //SPAN
	}

	/**
	 * Adds a click listener whose action shows the formatted target, wrapped in an event-listeners
	 * container; the container is emitted only when a link is present.
	 */
	private void writeHyperlink(HyperlinkTarget target) throws XMLStreamException {
		// only write the link if it has been set
		if (target != HyperlinkTarget.INSTANCE) {
			writer.startElement("office","event-listeners");
			writer.startElement("presentation","event-listener");
			writer.writeAttribute("script", "event-name", "dom:click");
			writer.writeAttribute("presentation", "action", "show");
			writer.writeAttribute(XLINK, "href", target.formatTarget(format));
			writer.writeAttribute(XLINK, "type", "simple");
			writer.writeAttribute(XLINK, "show", "embed");
			writer.writeAttribute(XLINK, "actuate", "onRequest");
			writer.endElement(); //EVENT-LISTENER
			writer.endElement(); //EVENT-LISTENERS
		}
	}

	/**
	 * Nests an image element pointing at a file under Pictures/ named by
	 * ColorFormatter.imageFileName, with an empty text paragraph inside it.
	 */
	private void writePicture(PictureShape shape) throws XMLStreamException {

		writer.startElement(DRAW, "image");
		writer.writeAttribute(XLINK, "href", "Pictures/"+ColorFormatter.imageFileName(shape));
		writer.writeAttribute(XLINK, "type", "simple");
		writer.writeAttribute(XLINK, "show", "embed");
		writer.writeAttribute(XLINK, "actuate", "onLoad");
		writer.writeEmptyElement(TEXT, "p");
		writer.endElement();
	}

	/**
	 * Endpoints come from opposite corners of the bounds; for x=1, y=2, width 3, height 4,
	 * unflipped gives (1,2) to (4,6) and flipped gives (1,6) to (4,2). These are written in
	 * addition to the attributes from writeBounds.
	 */
	private void writeLine(Shape shape) throws XMLStreamException {

		Point2D p1;
		Point2D p2;

		if (shape.flipped) {
			// flipped lines go from lower left to upper right
			p1 = new Point2D.Double(shape.bounds.getX(), shape.bounds.getY() + shape.bounds.getHeight());
			p2 = new Point2D.Double(shape.bounds.getX() + shape.bounds.getWidth(), shape.bounds.getY());
		} else {
			  // unflipped lines go from upper left to lower right
			p1 = new Point2D.Double(shape.bounds.getX(), shape.bounds.getY());
			p2 = new Point2D.Double(shape.bounds.getX() + shape.bounds.getWidth(), shape.bounds.getY()+ shape.bounds.getHeight());
		}

		double xcm = UnitConverter.convert(p1.getX());
		writer.writeAttribute(SVG,"x1",ColorFormatter.toCentimeters(xcm));
		double ycm = UnitConverter.convert(p1.getY());
		writer.writeAttribute(SVG,"y1",ColorFormatter.toCentimeters(ycm));

		xcm = UnitConverter.convert(p2.getX());
		writer.writeAttribute(SVG,"x2",ColorFormatter.toCentimeters(xcm));
		ycm = UnitConverter.convert(p2.getY());
		writer.writeAttribute(SVG,"y2",ColorFormatter.toCentimeters(ycm));
	}

	/**
	 * A rotated shape gets a draw:transform in place of svg:x and svg:y; width and height are
	 * written in both cases and do not change with rotation.
	 */
	private void writeBounds(Shape shape) throws XMLStreamException {

		int rotation = shape.rotation;
		double x = shape.bounds.getX();
		double y = shape.bounds.getY();

		if (rotation != 0) {
			final String angle = ColorFormatter.toRadianString(rotation);
			Rectangle2D box = new Rectangle2D.Double(x, y,
					shape.bounds.getWidth(),
					shape.bounds.getHeight());
			// rotate box by angle, starting at (x,y)
			Point2D p = new Point2D.Double(x,y);
			// The start corner is rotated within the box, and the translate uses that rotated
			// point rather than the raw x and y.
			p = ColorFormatter.rotatePoint(box, rotation, p);

			double xcm = UnitConverter.convert(p.getX());
			double ycm = UnitConverter.convert(p.getY());

			// rotate first, then translate to the rotated upper-left corner
			String transform = new StringBuilder()
			.append("rotate (").append(angle).append(") ")
			.append("translate (")
			.append(ColorFormatter.toCentimeters(xcm))
			.append(" ")
			.append(ColorFormatter.toCentimeters(ycm))
			.append(")").toString();

			writer.writeAttribute(DRAW, "transform", transform);
		} else {
			// not rotated: write the position directly
			double xcm = UnitConverter.convert(x);
			writer.writeAttribute(SVG, "x", ColorFormatter.toCentimeters(xcm));

			double ycm = UnitConverter.convert(y);
			writer.writeAttribute(SVG, "y", ColorFormatter.toCentimeters(ycm));
		}

		// simply always write height and width
		double width = UnitConverter.convert(shape.bounds.getWidth());
		writer.writeAttribute(SVG, "width", ColorFormatter.toCentimeters(width));

		double height = UnitConverter.convert(shape.bounds.getHeight());
		writer.writeAttribute(SVG, "height", ColorFormatter.toCentimeters(height));
	}

	/**
	 * Namespace prefixes passed as the first argument of element and attribute writes;
	 * writeHyperlink also uses "office", "presentation" and "script" as literals.
	 */
	private static final String XLINK = "xlink";
	private static final String SVG = "svg";
	private static final String TEXT = "text";
	private static final String DRAW = "draw";
}
