/*
 * Produces xl/styles.xml by streaming the template's styles part through the rule-based writer of
 * its base class. writeEntry only stores the template bytes and the output zip. writeContent
 * registers rules that bind the fonts, fills, borders and cellXfs collections to steps built from
 * the StyleRegistry lists, and binds the template's own numFmts, numFmt, font, fill, border and xf
 * elements to no-op steps. generate replays the stored bytes into the zip, so writeEntry must run
 * before it. The steps read the registry lists when they run, so every cell must be registered
 * before the part is written.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Border;
import com.priredex.export.birt37x.odp.obfuscated.Border3;
import com.priredex.export.birt37x.odp.obfuscated.BorderRegistry;
import com.priredex.export.birt37x.odp.obfuscated.BorderSet;
import com.priredex.export.birt37x.odp.obfuscated.BorderStyleId;
import com.priredex.export.birt37x.odp.obfuscated.CellFormat2;
import com.priredex.export.birt37x.odp.obfuscated.CellStyleId;
import com.priredex.export.birt37x.odp.obfuscated.CellStyleRegistry;
import com.priredex.export.birt37x.odp.obfuscated.Fill;
import com.priredex.export.birt37x.odp.obfuscated.FillType;
import com.priredex.export.birt37x.odp.obfuscated.DashStyle;
import com.priredex.export.birt37x.odp.obfuscated.TextStyle;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.AbstractOdpShapeWriter;
import com.priredex.export.birt37x.odp.obfuscated.Attribute;
import com.priredex.export.birt37x.odp.obfuscated.AttributeSet;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.SectionProperties;
import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

import com.priredex.export.birt37x.odp.obfuscated.BorderConverter;

final class StylesPart extends AbstractOdpShapeWriter {
	/**
	 * PackageWriter2 compares this name with the template entry names to decide when writeEntry is
	 * called.
	 */
	private static final String STYLES_PATH = "xl/styles.xml";

	/* The "No Fill" and "Gray 125" fills */
	private static final int DEFAULT_FILL_COUNT = 2;

	private static final String XF_TAG = "xf";
	private static final String COUNT_ATTR = "count";

	private static String FILLS_TAG = "fills";
	private static String BORDERS_TAG = "borders";
	private static String CELL_XFS_TAG = "cellXfs";
	private static final String FONTS_TAG = "fonts";
	private static final String NUM_FMTS_TAG = "numFmts";

	StyleRegistry styles;

	private ZipOutputStream zipOut;
	/**
	 * Holds the template bytes from writeEntry until they are replayed; writeContent sets it back
	 * to null at the end.
	 */
	private byte[] content;

	StylesPart(StyleRegistry styles) {
		this.styles = styles;
	}

	@Override
	public final void writeBody(ExportDocument context)
			throws XMLStreamException, IOException {
		// do nothing
		// Everything is handled in writeContent()
	}

	/**
	 * Returning true makes PackageWriter2.writeGeneratedParts skip this part, so it is written
	 * only when the template contains an entry with this name.
	 */
	@Override
	public final boolean isPassthrough() {
		return true;
	}

	/**
	 * Writes one xf per CellXf in registry order, so the index returned by registerCell is the
	 * position of its xf. fontId is always 0 because the fonts collection holds only the one
	 * default font.
	 */
	private StreamStep createCellXfsWriter( final ExportDocument document ) {

		return new StreamStep() {

			public void run() throws XMLStreamException {
				for (CellXf xf : styles.cellXfs) {
					final CellStyleId style = xf.style;
					final CellStyleRegistry fontRegistry = document.getFontRegistry();
					// As in registerCell, the default style is not looked up and falls back to
					// CellFormat2.DEFAULT.
					final CellFormat2 format = style != CellStyleId.DEFAULT ? fontRegistry.getFormat(style) : CellFormat2.DEFAULT;

					writer.startElement(XF_TAG);

					writer.writeAttribute("numFmtId",
							String.valueOf(xf.numFmtId));
					writer.writeAttribute("fontId", "0"); // Default font
					writer.writeAttribute("fillId", String.valueOf(xf.fillId));
					writer.writeAttribute("borderId",
							String.valueOf(xf.borderId));
					// All four apply flags are set to 1 on every xf, so each entry's fill, number
					// format, border and alignment are used.
					writer.writeAttribute("applyFill", "1");
					writer.writeAttribute("applyNumberFormat", "1");
					writer.writeAttribute("applyBorder", "1");
					writer.writeAttribute("applyAlignment", "1");

					writer.startElement("alignment");

					writer.writeAttribute("horizontal", format.getHorizontalAlignment()
							.fallbackValue());
					writer.writeAttribute("vertical", format.getVerticalAlignment()
							.getHtmlValue());
					writer.writeAttribute("shrinkToFit",
							format.isShrinkToFit() ? "1" : "0");
					writer.writeAttribute("wrapText",
							format.isWrapText() ? "1" : "0");

					// Called before the alignment element is closed so that textRotation becomes
					// an attribute of alignment; it is written only when the reading order is not
					// DEFAULT.
					writeTextRotation(format);

					writer.endElement();

					writer.endElement(); // </xf>
				}

				writer.endElement(); // </cellXfs>
			}

			private void writeTextRotation(CellFormat2 format)
					throws XMLStreamException {
				TextDirection textRotation = format.getReadingOrder();
				if (textRotation != TextDirection.DEFAULT) {
					String rotation = "0";
					if (textRotation == TextDirection.VERTICAL)
						rotation = "90";
					else if (textRotation == TextDirection.VERTICAL_270)
						rotation = "180";

					writer.writeAttribute("textRotation", rotation);
				}
			}
		};
	}

	/**
	 * Writes one border element per registry entry, in list order, so each border's position
	 * matches the borderId stored in CellXf.
	 */
	private StreamStep createBordersWriter( final ExportDocument document ) {

		return new StreamStep() {

			public void run() throws XMLStreamException {
				for (BorderSet border : styles.borders) {
					writer.startElement("border");

					// Diagonal flags are attributes of border, so they must be written before the
					// first side child is started.
					writeBorderDiagonals(border);

					BorderRegistry registry = document.getImageRegistry();

					writeBorderSide(registry, border.getLeft(), "LEFT");
					writeBorderSide(registry, border.getRight(), "RIGHT");
					writeBorderSide(registry, border.getTop(), "TOP");
					writeBorderSide(registry, border.getBottom(), "BOTTOM");

					// A diagonal child is added only when a direction is set, and it is named from
					// that direction through BorderConverter.
					final DiagonalStyle ds = border.getDiagonalDirection();
					if (ds != null)
						writeBorderSide(registry, border.getDiagonal(),
								ds.toString());

					writer.endElement(); // </border>
				}

				writer.endElement(); // </borders>

			}

			// A null id falls back to Border3.defaultBorder. The side element is always written,
			// and with NO_LINE it stays empty with no style or color, so every border has all four
			// sides.
			private void writeBorderSide( final BorderRegistry registry,
					BorderStyleId e, String sideName ) throws XMLStreamException {
				final Border3 side = e != null ? registry.getBorder(e)
						: Border3.defaultBorder;
				final QualifiedName tag = BorderConverter.convert(sideName,
						ExportFormat.XLSX);
				writer.startElement(tag.localName);

				final Border ls = side.getLines();
				final DashStyle type = ls.getStyle();
				if (type != DashStyle.NO_LINE) {
					writer.writeAttribute("style", type.forCellBorder(ExportFormat.XLSX));

					writer.startElement("color");
					// The rgb value is ARGB, so the "FF" prefix makes the color fully opaque.
					final String rgb = "FF" + ColorFormatter.toUpperHexColor(ls.getColor());
					writer.writeAttribute("rgb", rgb);
					writer.endElement();
				}
				writer.endElement();
			}
		};
	}

	/**
	 * The two reserved fills are written literally and the loop starts at DEFAULT_FILL_COUNT, so
	 * the fill at list index i is the i-th fill written, which keeps fillId values in line with
	 * the XML.
	 */
	private StreamStep createFillsWriter() {


		return new StreamStep() {

			public void run() throws XMLStreamException {
				// The two default fills come first:
				writer.startElement("fill");
				// The attribute attaches to the empty patternFill just written, and the following
				// endElement closes fill.
				writer.writeEmptyElement("patternFill"); writer.writeAttribute("patternType",
						FillType.NO_FILL.getValue(ExportFormat.XLSX));
				writer.endElement();

				writer.startElement("fill");
				writer.writeEmptyElement("patternFill"); writer.writeAttribute("patternType",
						"gray125");
				writer.endElement();

				final List<Fill> fills = styles.fills;

				for (int i = DEFAULT_FILL_COUNT; i < fills.size(); ++i) {
					final Fill fill = fills.get(i);
					final FillType type = fill.getType();
					final String typeVal = type.getValue(ExportFormat.XLSX);

					writer.startElement("fill");
					writer.startElement("patternFill");
					writer.writeAttribute("patternType", typeVal);

					// Only a SOLID fill gets an fgColor; any other pattern type is written with
					// patternType alone.
					if (type == FillType.SOLID) {
						writer.startElement("fgColor");
						final String rgb = "FF" + ColorFormatter.toUpperHexColor(fill.getColor());
						writer.writeAttribute("rgb", rgb);
						writer.endElement();
					}

					writer.endElement();
					writer.endElement();
				}

				writer.endElement(); // </fills>
			}
		};
	}

	/** Writes the No Fill and Gray 125 fills */
	protected final void writeDefaultFills() throws XMLStreamException {
		writer.startElement("fill");
		writer.writeEmptyElement("patternFill"); writer.writeAttribute("patternType",
				FillType.NO_FILL.getValue(ExportFormat.XLSX));
		writer.endElement();

		writer.startElement("fill");
		writer.writeEmptyElement("patternFill"); writer.writeAttribute("patternType",
				"gray125");
		writer.endElement();
	}

	/**
	 * Binds header and body steps to the template element named tag, with a count attribute set to
	 * the number of entries; with two reserved fills and one custom fill, count is "3". A null
	 * step leaves that slot of the SectionProperties unset.
	 */
	private void writeCollection( String tag, int count,
			StreamStep header, StreamStep body ) {
		AttributeSet collectionTag = new AttributeSet(writer.reader,
				writer.handler.writer);
		collectionTag.put(new Attribute(new QualifiedName(COUNT_ATTR),
				String.valueOf(count)));
		ElementLookup doc = ElementLookup.forWriter(writer);
		ElementRef collectionNode = doc.elementNamed(new QualifiedName(tag));
		SectionProperties element = new SectionProperties(writer, collectionNode);
		element.attributes = collectionTag;
		if (header != null)
			element.header = header;
		if (body != null)
			element.body = body;
		addRule(element);
	}

	/**
	 * DIAGONAL_CROSS sets both flags, and a null direction writes neither.
	 */
	private void writeBorderDiagonals( BorderSet border )
			throws XMLStreamException {
		final DiagonalStyle ds = border.getDiagonalDirection();
		if (ds != null) {
			switch (ds) {
			case DIAGONAL_DOWN:
				writer.writeAttribute("diagonalDown", "1");
				break;
			case DIAGONAL_UP:
				writer.writeAttribute("diagonalUp", "1");
				break;
			case DIAGONAL_CROSS:
				writer.writeAttribute("diagonalDown", "1");
				writer.writeAttribute("diagonalUp", "1");
				break;
			default:
				break;
			}
		}
	}

	public final String getPartName() {
		return STYLES_PATH;
	}

	public final String getContentType() {
		return "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml";
	}
	@Override
	public final void writeEntry(InputStream in, ZipOutputStream out,
			ExportDocument doc) throws XMLStreamException, IOException {
		// Nothing is written here: the output stream and the template bytes are kept for generate.
		zipOut = out;

		try {
			content = StreamUtils.readAllBytes(in);
		}catch ( IOException e ){
			// A failed read comes back to the caller as an XMLStreamException that wraps the
			// IOException.
			throw new XMLStreamException(e);
		}
	}

	final void writeContent( ExportDocument context )
			throws XMLStreamException, IOException {

		DocumentContext documentContext  = context.getContext();
		TextStyle textStyle = documentContext.runProps;

		// The font count is fixed at 1 because DefaultFontWriter writes one font from the
		// document's run properties, and the header step writes numFmts before the fonts element
		// opens.
		writeCollection(FONTS_TAG, 1, getHeaderWriter(), new DefaultFontWriter(writer,textStyle) );
		writeCollection(FILLS_TAG, styles.fills.size(), null, createFillsWriter());
		writeCollection(BORDERS_TAG, styles.borders.size(), null, createBordersWriter(context));
		writeCollection(CELL_XFS_TAG, styles.cellXfs.size(), null, createCellXfsWriter(context));

		ElementLookup doc = ElementLookup.forWriter(writer);
		ElementRef numFmts = doc.elementNamed(new QualifiedName(NUM_FMTS_TAG));
		// The collection writers above emit these children themselves, so the template's own
		// numFmts, numFmt, font, fill and border elements are bound to a step that writes nothing.
		ElementWriter numFmtsWriter = new ElementWriter(StreamStep.NOOP, new ElementPair(numFmts, numFmts));
		addRule(numFmtsWriter);

		ElementRef numFmt = doc.elementNamed(new QualifiedName("numFmt"));
		ElementWriter numFmtWriter = new ElementWriter(StreamStep.NOOP, new ElementPair(numFmt, numFmt));
		addRule(numFmtWriter);

		ElementRef font = doc.elementNamed(new QualifiedName("font"));
		ElementWriter fontWriter = new ElementWriter(StreamStep.NOOP, new ElementPair(font, font));
		addRule(fontWriter);

		ElementRef fill = doc.elementNamed(new QualifiedName("fill"));
		ElementWriter fillWriter = new ElementWriter(StreamStep.NOOP, new ElementPair(fill, fill));
		addRule(fillWriter);

		ElementRef border = doc.elementNamed(new QualifiedName("border"));
		ElementWriter borderWriter = new ElementWriter(StreamStep.NOOP, new ElementPair(border, border));
		addRule(borderWriter);

		ElementRef xf = doc.elementNamed(new QualifiedName("xf"));
		ElementRef cellXfs = doc.elementNamed(new QualifiedName("cellXfs"));
		// Triggers on xf elements inside cellXfs and binds them to a no-op step, because
		// createCellXfsWriter writes the xf entries itself.
		RangeTracker xfWriterFactory = new RangeTracker(cellXfs, xf);
		ElementWriter cellXfsWriter = new ElementWriter(StreamStep.NOOP, xfWriterFactory.startTrigger(), xfWriterFactory.endTrigger());
		addRule(cellXfsWriter);

		finish();

		content = null;
	}

	/** Writes the numFmts section and opens the fonts element. */
	private StreamStep getHeaderWriter() {
		return new StreamStep() {

			// numFmtId is computed with StyleRegistry.toNumFmtId, so index i is written as i +
			// 165, the same id registerNumberFormat gave the cells; when there are no formats, an
			// empty numFmts with count 0 is still written.
			public void run() throws XMLStreamException {
				final List<String> formats = styles.numberFormats;

				writer.startElement(NUM_FMTS_TAG);
				writer.writeAttribute("count", String.valueOf(formats.size()));

				for (int i = 0; i < formats.size(); ++i) {
					final String fmt = formats.get(i);
					writer.startElement("numFmt");
					writer.writeAttribute("numFmtId",
							StyleRegistry.toNumFmtId(i));
					writer.writeAttribute("formatCode", fmt);
					writer.endElement();
				}

				writer.endElement(); // </numFmts>

				// The fonts element is left open so the body step can write the default font into
				// it.
				writer.startElement(FONTS_TAG);
			}
		};
	}

	/**
	 * Replays the stored template bytes into zipOut.
	 */
	final void generate() throws XMLStreamException, FactoryConfigurationError, IOException {
		beginEntry(new ByteArrayInputStream(content), zipOut);
	}

	public final void finish() throws XMLStreamException, IOException {
		super.finish();
	}
}
