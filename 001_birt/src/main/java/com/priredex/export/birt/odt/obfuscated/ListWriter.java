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

/**
 * Writes Shapes to layout elements.
 */
final class ListWriter {

	private final XmlWriter writer;
	private final ExportFormat format;
	private final DocumentContext context;

	private FallbackShapeWriter fallback;

	ListWriter(XmlWriter writer, ExportFormat format, DocumentContext context) {
		this.writer = writer;
		this.format = format;
		this.context = context;

		this.fallback = new FallbackShapeWriter(writer);
	}

	final void writeShape(Shape shape) throws XMLStreamException {

		final ShapeType shapeType = shape.shapeType;
		final QName element = shapeType.toQName(format);

		// start element
		writer.startElement(element.prefix, element.localName);

		// common properties
		writer.addAttribute(DRAW, "style-name", "gr" + shape.styleId);
		writer.addAttribute(DRAW, "layer", "layout");
		writer.addAttribute(TEXT, "anchor-type", "paragraph");
		// The z-index reuses styleId, the same number as the style name, so styleId 7 gives "gr7"
		// and z-index 7.
		writer.addAttribute(DRAW, "z-index", String.valueOf(shape.styleId));

		// geometry
		writeBounds(shape);

		// Every attribute must be added before the first child element. That covers writeBounds,
		// path d/viewBox and line x1..y2. So bounds come first and draw:image, event listeners and
		// paragraphs follow.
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
			// Links become event listeners only for non-ODT output. writeHyperlink skips the
			// INSTANCE value.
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

	private void writePath(CustomShape path) throws XMLStreamException {

		final StringBuilder pathData = new StringBuilder();

		final List<PathPoint> points = path.points;

		// With fewer than two points, d stays empty, or is just " Z" when closed. Coordinates are
		// truncated, so (10.7,20.2) then a down point (30,40) gives "M 10 20 L 30 40".
		if (points.size() >= 2) {
			// start at first node
			final PathPoint head = points.get(0);
			pathData.append("M ");
			pathData.append((int)head.getX2() + " " + (int)head.getY2());

			for (int i = 1; i < points.size(); i++) {
				PathPoint point = points.get(i);
				// A point that is not down starts a new subpath with M instead of drawing to it.
				pathData.append(point.isDown() ? " L " : " M ");
				pathData.append((int)point.getX2() + " " + (int)point.getY2());
			}
		}

		// close path
		if (path.closed) {
			pathData.append(" Z");
		}


		writer.addAttribute(SVG, "d", pathData.toString());
		final Rectangle2D bounds = path.bounds;
		// The viewBox always starts at 0 0 and uses the truncated bounds size.
		writer.addAttribute(SVG, "viewBox", "0 0 "+(int)bounds.getWidth()+" "+(int)bounds.getHeight());
	}

	private void writeParagraph(Paragraph par) throws XMLStreamException {
		writer.startElement(TEXT,"p");

		// The default name applies when properties are null or equal context.styles. Otherwise id
		// 3 gives "P3".
		String paraStyle = "paragraph";
		// if not the default style
		if (par.properties != null && !context.styles.equals(par.properties)) {
			// create a custom style for this paragraph
			paraStyle = "P" + par.id;
		}
		writer.addAttribute(TEXT, "style-name", paraStyle);

		for (TextRun run : par.runs) {
			writeRun(run);
		}

		writer.endElement();
	}

	private void writeRun(TextRun run) throws XMLStreamException {
		writer.startElement(TEXT,"span");

		// As with paragraphs, the run gets "text" by default or "T" plus its id otherwise.
		String runStyle = "text";
		// if not the default style
		if (run.style != null && !context.textStyle.equals(run.style)) {
			// create a custom style for this run
			runStyle = "T" + run.id;
		}
		writer.addAttribute(TEXT, "style-name", runStyle);

		HyperlinkTarget hyperlink = run.hyperlink;
		// INSTANCE, compared by identity, means the run has no link. Then the text is written
		// without a text:a wrapper.
		if (hyperlink != HyperlinkTarget.INSTANCE) {
			writer.startElement(TEXT,"a");
			writer.addAttribute(XLINK, "href", hyperlink.formatTarget(format));

			writer.writeText(run.text);

			writer.endElement(); //A
		} else {
			writer.writeText(run.text);
		}

		writer.endElement(); //SPAN
	}

	private void writeHyperlink(HyperlinkTarget target) throws XMLStreamException {
		// only write the link if it has been set
		if (target != HyperlinkTarget.INSTANCE) {
			writer.startElement("office","event-listeners");
			writer.startElement("presentation","event-listener");
			writer.addAttribute("script", "event-name", "dom:click");
			writer.addAttribute("presentation", "action", "show");
			writer.addAttribute(XLINK, "href", target.formatTarget(format));
			writer.addAttribute(XLINK, "type", "simple");
			writer.addAttribute(XLINK, "show", "embed");
			writer.addAttribute(XLINK, "actuate", "onRequest");
			writer.endElement(); //EVENT-LISTENER
			writer.endElement(); //EVENT-LISTENERS
		}
	}

	private void writePicture(PictureShape shape) throws XMLStreamException {

		writer.startElement(DRAW, "image");
		// The href is relative to the package, under Pictures/. The image also gets an empty
		// text:p child.
		writer.addAttribute(XLINK, "href", "Pictures/"+ColorFormatter.imageFileName(shape));
		writer.addAttribute(XLINK, "type", "simple");
		writer.addAttribute(XLINK, "show", "embed");
		writer.addAttribute(XLINK, "actuate", "onLoad");
		writer.writeEmptyElement(TEXT, "p");
		writer.endElement();
	}

	private void writeLine(Shape shape) throws XMLStreamException {

		Point2D p1;
		Point2D p2;

		// Both endpoints are opposite corners of the bounds. The flag only picks which diagonal is
		// used.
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
		writer.addAttribute(SVG,"x1",ColorFormatter.toCentimeters(xcm));
		double ycm = UnitConverter.convert(p1.getY());
		writer.addAttribute(SVG,"y1",ColorFormatter.toCentimeters(ycm));

		xcm = UnitConverter.convert(p2.getX());
		writer.addAttribute(SVG,"x2",ColorFormatter.toCentimeters(xcm));
		ycm = UnitConverter.convert(p2.getY());
		writer.addAttribute(SVG,"y2",ColorFormatter.toCentimeters(ycm));
	}

	private void writeBounds(Shape shape) throws XMLStreamException {

		int rotation = shape.rotation;
		double x = shape.bounds.getX();
		double y = shape.bounds.getY();

		// A rotated shape gets its position only from draw:transform, with no svg:x or svg:y. The
		// translate uses the corner as moved by rotatePoint.
		if (rotation != 0) {
			final String angle = ColorFormatter.toRadianString(rotation);
			Rectangle2D box = new Rectangle2D.Double(x, y,
					shape.bounds.getWidth(),
					shape.bounds.getHeight());
			// rotate box by angle, starting at (x,y)
			Point2D p = new Point2D.Double(x,y);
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

			writer.addAttribute(DRAW, "transform", transform);
		} else {
			// not rotated: write the position directly
			double xcm = UnitConverter.convert(x);
			writer.addAttribute(SVG, "x", ColorFormatter.toCentimeters(xcm));

			double ycm = UnitConverter.convert(y);
			writer.addAttribute(SVG, "y", ColorFormatter.toCentimeters(ycm));
		}

		// simply always write height and width
		double width = UnitConverter.convert(shape.bounds.getWidth());
		writer.addAttribute(SVG, "width", ColorFormatter.toCentimeters(width));

		double height = UnitConverter.convert(shape.bounds.getHeight());
		writer.addAttribute(SVG, "height", ColorFormatter.toCentimeters(height));
	}

	private static final String XLINK = "xlink";
	private static final String SVG = "svg";
	private static final String TEXT = "text";
	private static final String DRAW = "draw";
}
