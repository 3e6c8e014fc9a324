/*
 * Writes the automatic styles for drawing shapes into content.xml as ODF XML. writeBody builds a
 * StyleWriterContext over the shared writer and finds the office:automatic-styles element. It
 * registers a rule that hands that element to a CMClosure bound to this writer and the document,
 * then runs the subclass's writeBody2, records the document's context in styleNames and calls
 * finish. Per shape, writeGraphicStyle emits a graphic style named "gr" plus the shape id, then
 * paragraph and text styles that differ from the document defaults, then the named gradient or
 * fill-image definition that the style refers to.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.PictureShape;
import com.priredex.export.birt37x.odp.obfuscated.Fill;
import com.priredex.export.birt37x.odp.obfuscated.FillType;
import com.priredex.export.birt37x.odp.obfuscated.Border;
import com.priredex.export.birt37x.odp.obfuscated.DashStyle;
import com.priredex.export.birt37x.odp.obfuscated.FrameProperties;
import com.priredex.export.birt37x.odp.obfuscated.Paragraph;
import com.priredex.export.birt37x.odp.obfuscated.ParagraphStyle;
import com.priredex.export.birt37x.odp.obfuscated.TextRun;
import com.priredex.export.birt37x.odp.obfuscated.GradientBase;
import com.priredex.export.birt37x.odp.obfuscated.GradientType;
import com.priredex.export.birt37x.odp.obfuscated.LinearGradient;
import com.priredex.export.birt37x.odp.obfuscated.RadialGradient;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;
import com.priredex.export.birt37x.odp.obfuscated.TextAlign;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.AbstractOdpShapeWriter;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

abstract class AbstractDrawingStyleWriter extends AbstractOdpShapeWriter
{

	/**
	 * Returned by both getPartName and getContentXmlName, so the styles and the drawing share one
	 * part.
	 */
	private static final String contentFileName = "content.xml";
	private static final String xlinkPrefix = "xlink";

	private static final String drawPrefix = "draw";


	private static final String stylePrefix = "style";

	/**
	 * Handed to each StyleWriterContext built in writeBody.
	 */
	private ExportFormat version;

	/**
	 * Recreated on every writeBody call; writeGraphicStyle writes its style elements through this
	 * context's elementWriter.
	 */
	StyleWriterContext context;

	/**
	 * Document-level default paragraph and run properties, used to skip styles that would only
	 * repeat them. It is assigned only after writeBody2 returns, so anything that reaches
	 * writeGraphicStyle's paragraph loop needs it set by then.
	 */
	DocumentContext styleNames;


	AbstractDrawingStyleWriter(ExportFormat version) {
		this.version = version;
	}


	@Override
	public void writeBody(ExportDocument document) throws XMLStreamException, IOException {

		// The context must exist before the rule and writeBody2 run, since writeGraphicStyle reads
		// it through the field.
		context = new StyleWriterContext(writer, version);

		ElementLookup xmlDocument = ElementLookup.forWriter(writer);
		StreamStep childWriter = createHandler(document);
		// Locates the office:automatic-styles element in the writer's output; the rule built next
		// ties the closure to that element.
		ElementRef node = xmlDocument.elementNamed(new QualifiedName("office", "automatic-styles"));

		ElementWriter elementWriter = new ElementWriter(childWriter, ElementRef.ALWAYS_FALSE, node);
		addRule(elementWriter);


		// Subclass hook that writes the body; it runs after the automatic-styles rule is
		// registered.
		writeBody2(document);

		// The styleNames field, not the context, is what later style writing compares paragraph
		// and run properties against.
		styleNames = document.getContext();

		super.finish();
	}


	abstract void writeBody2(ExportDocument document) throws XMLStreamException;


	private StreamStep createHandler(ExportDocument document) throws XMLStreamException {
		return new CMClosure(this, document);
	}


	abstract void writePage(ExportDocument document, Page page) throws XMLStreamException, IOException;


	/**
	 * Opens style:style and graphic-properties, writes opacity, stroke, fill, text-frame and
	 * picture attributes, then closes both elements. After that it emits per-paragraph and per-run
	 * styles and, only for texture or gradient fills, the matching named definition.
	 */
	private void writeGraphicStyle(Shape shape) throws XMLStreamException {
		StyleWriterContext styleContext = context;
		styleContext.elementWriter.startElement(stylePrefix, "style");
		styleContext.elementWriter.writeAttribute(stylePrefix, "name", "gr" + shape.id);
		styleContext.elementWriter.writeAttribute(stylePrefix, "family", "graphic");
		styleContext.elementWriter.writeAttribute(stylePrefix, "parent-style-name", "standart");
		styleContext.elementWriter.startElement(stylePrefix, "graphic-properties");
		styleContext.elementWriter.writeAttribute(stylePrefix, "wrap", "run-through");
		styleContext.elementWriter.writeAttribute(stylePrefix, "run-through", "foreground");
		// Opacity is the complement of the fill transparency; a transparency of 0.25 yields
		// toPercent(0.75).
		styleContext.elementWriter.writeAttribute(drawPrefix, "opacity", ColorFormatter.toPercent(1.0f - shape.fillSettings.getTransparency()));
		styleContext.elementWriter.writeAttribute(drawPrefix, "auto-grow-height", "false");
		Border ls = shape.lineSettings;
		DashStyle ds = ls.getStyle();
		// The line width goes through UnitConverter before being formatted as centimetres.
		String value = ColorFormatter.toCentimeters(UnitConverter.convert(ls.getWidth()));
		styleContext.elementWriter.writeAttribute("svg", "stroke-width", value);
		value = ColorFormatter.toHashColor(ls.getColor());
		styleContext.elementWriter.writeAttribute("svg", "stroke-color", value);
		// The five dashed styles are written as stroke="dash" plus a stroke-dash name from
		// forFormat. Every other style writes its forFormat value directly as the stroke.
		switch (ds) {
			default:
				styleContext.elementWriter.writeAttribute(drawPrefix, "stroke", ds.forFormat(styleContext.format));
				break;
			case DASH:
			case DASH_DOT:
			case DOT:
			case LONG_DASH:
			case LONG_DASH_DOT:
				styleContext.elementWriter.writeAttribute(drawPrefix, "stroke", "dash");
				styleContext.elementWriter.writeAttribute(drawPrefix, "stroke-dash", ds.forFormat(styleContext.format));
				break;
		}
		Fill fill = shape.fillSettings;
		int suffix = shape.id;
		FillType fillType = fill.getType();
		// The fill kind is always written. Only solid, gradient and texture fills add detail, and
		// the gradient and image names must match the definitions written after the style closes.
		styleContext.elementWriter.writeAttribute(drawPrefix, "fill", fillType.getValue(styleContext.format));
		if (fillType == FillType.SOLID) {
			styleContext.elementWriter.writeAttribute(drawPrefix, "fill-color", ColorFormatter.toHashColor(fill.getColor()));
		}
		else if (fillType == FillType.GRADIENT) {
			// "Gradient_" plus the shape id matches the draw:name given to the gradient written at
			// the end of this method.
			styleContext.elementWriter.writeAttribute(drawPrefix, "fill-gradient-name", "Gradient_" + suffix);
		}
		else if (fillType == FillType.TEXTURE) {
			BitmapFill blipFill = fill.getTexture();
			styleContext.elementWriter.writeAttribute(drawPrefix, "fill-image-name", ColorFormatter.imageFileName(blipFill));
			styleContext.elementWriter.writeAttribute(drawPrefix, "fill-image-ref-point-x", ColorFormatter.toPercent(blipFill.getOffsetX()));
			styleContext.elementWriter.writeAttribute(drawPrefix, "fill-image-ref-point-y", ColorFormatter.toPercent(blipFill.getOffsetY()));
			styleContext.elementWriter.writeAttribute(drawPrefix, "fill-image-ref-point", blipFill.getAlignment().valueFor(styleContext.format));
		}
		if (shape.hasExtras()) {
			FrameProperties frame = shape.getExtras();
			// Needs at least one paragraph; only the first paragraph's alignment sets the
			// horizontal text-area alignment.
			Paragraph p = frame.paragraphs.get(0);
			TextAlign alignment = null;
			ParagraphStyle f = p.properties;
			if (f != null) {
				alignment = p.properties.alignment;
			}
			styleContext.elementWriter.writeAttribute(drawPrefix, "textarea-vertical-align", frame.verticalAlign.valueFor(styleContext.format));
			// Horizontal alignment is omitted when the first paragraph has no properties or no
			// alignment.
			if (alignment != null) {
				styleContext.elementWriter.writeAttribute(drawPrefix, "textarea-horizontal-align", alignment.valueFor(styleContext.format));
			}
			styleContext.elementWriter.writeAttribute(drawPrefix, "fit-to-size", "false");
			styleContext.elementWriter.writeAttribute(drawPrefix, "fit-to-contour", String.valueOf(frame.fitToContour));
			// Each frame inset is converted and written as the matching fo padding side.
			value = ColorFormatter.toCentimeters(UnitConverter.convert(frame.topInset));
			styleContext.elementWriter.writeAttribute("fo", "padding-top", value);
			value = ColorFormatter.toCentimeters(UnitConverter.convert(frame.bottomInset));
			styleContext.elementWriter.writeAttribute("fo", "padding-bottom", value);
			value = ColorFormatter.toCentimeters(UnitConverter.convert(frame.leftInset));
			styleContext.elementWriter.writeAttribute("fo", "padding-left", value);
			value = ColorFormatter.toCentimeters(UnitConverter.convert(frame.rightInset));
			styleContext.elementWriter.writeAttribute("fo", "padding-right", value);
		}
		// Picture shapes also get image adjustments, with gamma fixed at 100% and the colour
		// shifts at 0%.
		if (shape.type == ShapeType.PICTURE) {
			PictureShape picture = (PictureShape) shape;
			styleContext.elementWriter.writePredefined("graphicProps", "standard");
			styleContext.elementWriter.writeAttribute(drawPrefix, "luminance", ColorFormatter.toPercent(picture.getLuminance()));
			styleContext.elementWriter.writeAttribute(drawPrefix, "contrast", ColorFormatter.toPercent(picture.getContrast()));
			styleContext.elementWriter.writeAttribute(drawPrefix, "gamma", "100%");
			styleContext.elementWriter.writeAttribute(drawPrefix, "red", "0%");
			styleContext.elementWriter.writeAttribute(drawPrefix, "green", "0%");
			styleContext.elementWriter.writeAttribute(drawPrefix, "blue", "0%");
			// The clip rectangle lists top, right, bottom and left, in that order, inside
			// rect(...).
			if (picture.isCropped()) {
				CropRectangle crop = picture.getCrop();
				String tVal = ColorFormatter.toCentimeters(UnitConverter.convert(crop.top));
				String rVal = ColorFormatter.toCentimeters(UnitConverter.convert(crop.right));
				String bVal = ColorFormatter.toCentimeters(UnitConverter.convert(crop.bottom));
				String lVal = ColorFormatter.toCentimeters(UnitConverter.convert(crop.left));
				String clip = tVal + ", " + rVal + ", " + bVal + ", " + lVal;
				styleContext.elementWriter.writeAttribute("fo", "clip", "rect(" + clip + ")");
			}
			styleContext.elementWriter.writeAttribute(drawPrefix, "image-opacity", ColorFormatter.toPercent(1.0f - picture.fillSettings.getTransparency()));
			styleContext.elementWriter.writeAttribute(stylePrefix, "horizontal-pos", "from-left");
			styleContext.elementWriter.writeAttribute(stylePrefix, "vertical-pos", "from-top");
			styleContext.elementWriter.writeAttribute(stylePrefix, "vertical-rel", "paragraph");
			styleContext.elementWriter.writeAttribute(stylePrefix, "horizontal-rel", "paragraph");
		}
		// Closes graphic-properties; the second endElement below closes style:style.
		styleContext.elementWriter.endElement();
		styleContext = context;
		styleContext.elementWriter.endElement();
		if (shape.hasExtras()) {
			FrameProperties frame = shape.getExtras();
			for (Paragraph p: frame.paragraphs) {
				ParagraphStyle f = p.properties;
				if (f != null) {
					// A paragraph style named "P" plus the paragraph id is written only when its
					// properties differ from the document default.
					if (!styleNames.paragraphProps.equals(f)) {
						StyleWriterContext paragraphContext = context;
						String styleName = "P" + p.id;
						paragraphContext.elementWriter.startElement(stylePrefix, "style");
						if (styleName != null) {
							paragraphContext.elementWriter.writeAttribute(stylePrefix, "name", styleName);
						}
						paragraphContext.elementWriter.writeAttribute(stylePrefix, "family", "paragraph");
						paragraphContext.writeParagraphProperties(p.properties);
						paragraphContext.elementWriter.endElement();
					}
				}
				for (TextRun r: p.runs) {
					if (r.style != null) {
						// Each run whose style differs from the default run properties gets a text
						// style named "T" plus the run id.
						if (!styleNames.runProps.equals(r.style)) {
							context.writeTextStyle(r.style, "T" + r.id);
						}
					}
				}
			}
		}
		// The fill definitions are written through the raw writer as siblings after the graphic
		// style has closed.
		fill = shape.fillSettings;
		if (fill.getType() == FillType.TEXTURE) {
			BitmapFill blipFill = fill.getTexture();
			writer.startElement(drawPrefix, "fill-image");
			writer.writeAttribute(drawPrefix, "name", ColorFormatter.imageFileName(blipFill));
			writer.writeAttribute(xlinkPrefix, "href", "Pictures/" + ColorFormatter.imageFileName(blipFill));
			writer.writeAttribute(xlinkPrefix, "type", "simple");
			writer.writeAttribute(xlinkPrefix, "show", "embed");
			writer.writeAttribute(xlinkPrefix, "actuate", "onLoad");
		}
		else {
			// Fills other than texture and gradient return here without opening an element, so the
			// closing endElement at the end is skipped too.
			if (fill.getType() != FillType.GRADIENT) {
				return;
			}
			GradientBase gradient = fill.getGradient();
			suffix = shape.id;
			writer.startElement(drawPrefix, "gradient");
			writer.writeAttribute(drawPrefix, "name", "Gradient_" + suffix);
			writer.writeAttribute(drawPrefix, "display-name", "Gradient_" + suffix);
			// The border fraction is rounded to a whole percent, so 0.255 gives 25.5 + 0.5 = 26
			// and writes "26%".
			int border = (int) (100.0f * gradient.getBorder() + 0.5);
			writer.writeAttribute(drawPrefix, "border", border + "%");
			GradientType gradientStyle = gradient.getStyle();
			// The gradient style is always encoded for ODP, whatever ExportFormat this writer was
			// created with.
			writer.writeAttribute(drawPrefix, "style", gradientStyle.getName(ExportFormat.ODP));
			writer.writeAttribute(drawPrefix, "start-color", ColorFormatter.toHashColor(gradient.getStartColor()));
			writer.writeAttribute(drawPrefix, "end-color", ColorFormatter.toHashColor(gradient.getEndColor()));
			writer.writeAttribute(drawPrefix, "start-intensity", "100%");
			writer.writeAttribute(drawPrefix, "end-intensity", "100%");
			switch (gradientStyle) {
				case LINEAR:
					LinearGradient lg = (LinearGradient) gradient;
					// The angle is rounded, 360 is folded to 0, and the result is mapped by 270 −
					// a, or 630 − a above 270. So 90.4 becomes 90, then 180, written as 1800. 300
					// becomes 330, written as 3300, and 359.6 rounds to 360, becomes 0, then 270.
					int angle = (int) (lg.getAngle() + 0.5);
					angle = angle == 360 ? 0 : angle;
					angle = angle <= 270 ? 270 - angle : 630 - angle;
					// the angle is written in tenths of a degree
					writer.writeAttribute(drawPrefix, "angle", String.valueOf(angle * 10));
					break;
				case RECTANGULAR:
				case RADIAL:
					RadialGradient rg = (RadialGradient) gradient;
					float centerX = rg.getCenterX();
					float centerY = rg.getCenterY();
					// The centre is truncated rather than rounded, so 0.5 gives 50% but 0.499
					// gives 49%.
					writer.writeAttribute(drawPrefix, "cx", (int) (100.0f * centerX) + "%");
					writer.writeAttribute(drawPrefix, "cy", (int) (100.0f * centerY) + "%");
					break;
			}
		}
		// Closes whichever of fill-image or gradient was opened above.
		writer.endElement();
	}


	/**
	 * Writes the same named gradient element as the inline block in writeGraphicStyle, with the
	 * same border rounding, angle mapping and centre truncation.
	 */
	private void writeGradient(GradientBase gradient, int suffix) throws XMLStreamException {
		writer.startElement(drawPrefix, "gradient");
		writer.writeAttribute(drawPrefix, "name", "Gradient_" + suffix);
		writer.writeAttribute(drawPrefix, "display-name", "Gradient_" + suffix);
		int value = (int) (100.0f * gradient.getBorder() + 0.5);
		writer.writeAttribute(drawPrefix, "border", value + "%");
		GradientType gradientStyle = gradient.getStyle();
		writer.writeAttribute(drawPrefix, "style", gradientStyle.getName(ExportFormat.ODP));
		writer.writeAttribute(drawPrefix, "start-color", ColorFormatter.toHashColor(gradient.getStartColor()));
		writer.writeAttribute(drawPrefix, "end-color", ColorFormatter.toHashColor(gradient.getEndColor()));
		writer.writeAttribute(drawPrefix, "start-intensity", "100%");
		writer.writeAttribute(drawPrefix, "end-intensity", "100%");
		switch (gradientStyle) {
			case LINEAR:
				LinearGradient lg = (LinearGradient) gradient;
				int angle = (int) (lg.getAngle() + 0.5);
				angle = angle == 360 ? 0 : angle;
				angle = angle <= 270 ? 270 - angle : 630 - angle;
				// the angle is written in tenths of a degree
				writer.writeAttribute(drawPrefix, "angle", String.valueOf(angle * 10));
				break;
			case RECTANGULAR:
			case RADIAL:
				RadialGradient rg = (RadialGradient) gradient;
				float centerX = rg.getCenterX();
				float centerY = rg.getCenterY();
				writer.writeAttribute(drawPrefix, "cx", (int) (100.0f * centerX) + "%");
				writer.writeAttribute(drawPrefix, "cy", (int) (100.0f * centerY) + "%");
				break;
		}
		writer.endElement();
	}


	/**
	 * Writes a fill-image definition whose name and Pictures/ link both come from imageFileName.
	 */
	private void writeBitmapFill(BitmapFill blipFill) throws XMLStreamException {
		writer.startElement(drawPrefix, "fill-image");
		writer.writeAttribute(drawPrefix, "name", ColorFormatter.imageFileName(blipFill));
		writer.writeAttribute(xlinkPrefix, "href", "Pictures/" + ColorFormatter.imageFileName(blipFill));
		writer.writeAttribute(xlinkPrefix, "type", "simple");
		writer.writeAttribute(xlinkPrefix, "show", "embed");
		writer.writeAttribute(xlinkPrefix, "actuate", "onLoad");
		writer.endElement();
	}


	public final String getPartName() {
		return contentFileName;
	}


	public final String getContentXmlName() {
		return contentFileName;
	}


	/**
	 * Page 3 gives "page3".
	 */
	static String pageStyleName(Page page) {
		return "page" + page.number;
	}


	// accessor for the private graphic style writer
	static void access$000(AbstractDrawingStyleWriter styleWriter, Shape shape) throws XMLStreamException {
		// Delegates directly, so callers outside this class can emit a shape's graphic style.
		styleWriter.writeGraphicStyle(shape);
	}
}
