/*
 * Builds styles.xml for ODT, ODS or ODP output by registering rules on the base writer. writeBody
 * adds a page-layout-properties rule, which ODS skips, sized from the document canvas. It then
 * adds one rule per DashStyle that writes a draw:stroke-dash element when its office:styles
 * trigger pair fires, and default-style rules chosen by format. Last, it calls the inherited
 * finish. writePageLayout, writeDashStyles and writeDashStyle repeat pieces of writeBody as
 * separate methods.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.DocumentContext;
import com.priredex.export.birt.odt.obfuscated.PageSize;
import com.priredex.export.birt.odt.obfuscated.PageOrientation;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.AllCondition;
import com.priredex.export.birt.odt.obfuscated.AttributePresentCondition;
import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;
import com.priredex.export.birt.odt.obfuscated.VmlWriter;

final class StylesXmlWriter extends AbstractOdpShapeWriter {
	/**
	 * Both getPartName and getEntryName return this one name.
	 */
	private static final String STYLES_FILE = "styles.xml";

	private static final String STYLE_PREFIX = "style";
	private static final String FO_PREFIX = "fo";
	private static final String DRAW_PREFIX = "draw";

	/**
	 * The format decides whether a page layout is registered, which dash names nameFor returns,
	 * and which default styles are added.
	 */
	final ExportFormat format;

	StylesXmlWriter(final ExportFormat format) {
		this.format = format;
	}

	@Override
	public final void writeBody(final ExportDocument document)
			throws XMLStreamException, IOException {

		// ODS output gets no page-layout-properties rule; every other format gets one.
		if (format != ExportFormat.ODS) {
			final PageSize pageInfo = document.getCanvas();
			// Canvas sizes are divided by 10.0 before formatting, so a width of 2794 is written
			// from 279.4.
			final double width = pageInfo.getSize().getWidth() / 10.0;
			final double height = pageInfo.getSize().getHeight() / 10.0;

			{
				final AttributeSet propertiesAS = new AttributeSet(
						writer.reader, writer.handler.writer);

				final PageOrientation pageLayout = pageInfo.layout;

				// The orientation is written as the lowercase text of getOrientation().toString().
				propertiesAS.put(STYLE_PREFIX, "print-orientation", pageLayout
						.getOrientation().toString().toLowerCase());

				// All four margins are fixed at the formatted value of 0.0, whatever the document
				// holds.
				propertiesAS.put(FO_PREFIX, "margin-top",
						FormatUtil.format(0.0));
				propertiesAS.put(FO_PREFIX, "margin-bottom",
						FormatUtil.format(0.0));
				propertiesAS.put(FO_PREFIX, "margin-left",
						FormatUtil.format(0.0));
				propertiesAS.put(FO_PREFIX, "margin-right",
						FormatUtil.format(0.0));

				propertiesAS.put(FO_PREFIX, "page-width",
						FormatUtil.format(width));
				propertiesAS.put(FO_PREFIX, "page-height",
						FormatUtil.format(height));

				final ElementLookup factory = ElementLookup.forWriter(writer);

				final ElementRef propertiesEl = factory
						.elementNamed(new QualifiedName(STYLE_PREFIX,
								"page-layout-properties"));
				// The attribute set is attached to the SectionProperties before addRule, so the
				// registered rule carries the orientation, margins and size.
				final SectionProperties properties = new SectionProperties(writer,
						propertiesEl);
				properties.attributes = propertiesAS;

				addRule(properties);
			}
		}

		// This office:styles reference is the parent both for every dash rule and for the
		// default-style rules below.
		final ElementRef style = ElementLookup.forWriter(writer).elementNamed(
				new QualifiedName("office", "styles"));

		final ElementLookup factory = ElementLookup.forWriter(writer);
		// Rules are added in DashStyle declaration order, one per constant, and each gets its own
		// trigger objects.
		for (final DashStyle dash : DashStyle.values()) {
			final ElementRef dashEl = factory.elementNamed(new QualifiedName(
					DRAW_PREFIX, "stroke-dash"));
			final QualifiedName nameAttr = new QualifiedName(DRAW_PREFIX, "name");
			final AttributePresentCondition nameValue = new AttributePresentCondition(
					factory.context, nameAttr);
			// The match requires a draw:stroke-dash element that carries a draw:name attribute.
			// VmlWriter pairs this match with office:styles to give the start and end triggers
			// used below.
			final AllCondition action = new AllCondition(dashEl, nameValue);
			final VmlWriter pair = new VmlWriter(style, action);
			final ElementWriter node = new ElementWriter(
					new StreamStep() {

						@Override
						public void run() throws XMLStreamException {
							// Each run writes one complete element in order: start, name, style,
							// the attributes for its case, then end.
							writer.startElement(DRAW_PREFIX, "stroke-dash");

							// nameFor(format) lets one DashStyle take a different name for each
							// output format.
							final String dashName = dash.nameFor(format);
							writer.writeAttribute(DRAW_PREFIX, "name", dashName);

							writer.writeAttribute(DRAW_PREFIX, "style", "rect");

							// DASH and LONG_DASH write identical attributes; a constant with no
							// case here gets only name and style.
							switch (dash) {
							case DASH:
							case LONG_DASH:
								writer.writeAttribute(DRAW_PREFIX, "display-name", "Fine Dashed");
								writer.writeAttribute(DRAW_PREFIX, "dots1", "1");
								writer.writeAttribute(DRAW_PREFIX, "dots1-length", "0.508cm");
								writer.writeAttribute(DRAW_PREFIX, "dots2", "1");
								writer.writeAttribute(DRAW_PREFIX, "dots2-length", "0.508cm");
								writer.writeAttribute(DRAW_PREFIX, "distance", "0.508cm");
								break;
							case DOT:
								writer.writeAttribute(DRAW_PREFIX, "display-name", "Fine Dotted");
								writer.writeAttribute(DRAW_PREFIX, "dots1", "1");
								writer.writeAttribute(DRAW_PREFIX, "distance", "0.457cm");
								break;
							case LONG_DASH_DOT:
								writer.writeAttribute(DRAW_PREFIX, "display-name", "2 Dots 1 Dash");
								writer.writeAttribute(DRAW_PREFIX, "dots1", "2");
								writer.writeAttribute(DRAW_PREFIX, "dots2", "1");
								writer.writeAttribute(DRAW_PREFIX, "dots2-length", "0.203cm");
								writer.writeAttribute(DRAW_PREFIX, "distance", "0.203cm");
								break;
							case DASH_DOT:
								writer.writeAttribute(DRAW_PREFIX, "display-name", "Ultrafine 2 Dots 3 Dashes");
								writer.writeAttribute(DRAW_PREFIX, "dots1", "2");
								writer.writeAttribute(DRAW_PREFIX, "dots1-length", "0.051cm");
								writer.writeAttribute(DRAW_PREFIX, "dots2", "3");
								writer.writeAttribute(DRAW_PREFIX, "dots2-length", "0.254cm");
								writer.writeAttribute(DRAW_PREFIX, "distance", "0.127cm");
								break;
							default:
								break;
							}

							// Closes the stroke-dash element opened at the top of run.
							writer.handler.endElement();
						}
					}, pair.startTrigger(), pair.endTrigger());

			addRule(node);
		}

		// The document context supplies the defaults that every NamedStyleWriter rule below uses.
		final DocumentContext defaults = document.getContext();
		// ODT gets one unnamed paragraph default-style. ODS gets an unnamed graphic default-style
		// plus a table-cell style named Default. ODP gets one graphic style named standard. Any
		// other format gets none.
		if (format == ExportFormat.ODT) {
			writeDefaultStyle(style, defaults, "default-style", "paragraph",
					null);
		} else if (format == ExportFormat.ODS) {
			writeDefaultStyle(style, defaults, "default-style", "graphic", null);
			writeDefaultStyle(style, defaults, "style", "table-cell", "Default");
		} else if (format == ExportFormat.ODP) {
			writeDefaultStyle(style, defaults, "style", "graphic", "standard");
		}

		// finish is called only after every rule above has been registered.
		super.finish();
	}

	/**
	 * Registers two rules for one style. The first is a NOOP rule whose triggers match the given
	 * element with the given family and optional name. The second is a NamedStyleWriter rule that
	 * writes the style from the document defaults.
	 */
	private void writeDefaultStyle(final ElementRef parent,
			final DocumentContext defaults, final String elementName,
			final String family, final String name) {

		final ElementLookup factory = ElementLookup.forWriter(writer);

		// The style element
		final ElementRef style = factory.elementNamed(new QualifiedName(STYLE_PREFIX,
				elementName));

		// The family attribute
		final ElementRef styleFamily = factory.attributeValue(new Attribute(
				new QualifiedName(STYLE_PREFIX, "family"), family));
		// Both the element name and the style:family value must match.
		final AllCondition binding = new AllCondition(style, styleFamily);

		// An optional name attribute
		if (name != null) {
			// With a null name, matching uses the element and family alone, as for the ODT and ODS
			// default-style elements.
			binding.add(
					factory.attributeValue(new Attribute(
							new QualifiedName(STYLE_PREFIX, "name"), name)));
		}

		// Geometry pairs the binding with the style element, and its start and end triggers drive
		// the NOOP rule that follows.
		final Geometry pair = new Geometry(binding, style);

		// This node does nothing
		addRule(new ElementWriter(StreamStep.NOOP, pair.startTrigger(),
				pair.endTrigger()));

		// Write the style
		final NamedStyleWriter styleWriter = new NamedStyleWriter(writer, format,
				defaults, family, elementName, name);
		// The writer rule takes ElementRef.ALWAYS_FALSE and the parent office:styles reference as
		// its two triggers, unlike the NOOP rule, which uses the pair's triggers.
		addRule(new ElementWriter(styleWriter, ElementRef.ALWAYS_FALSE, parent));
	}

	/**
	 * Builds the same page-layout-properties rule as the first block of writeBody, with the same
	 * ODS exclusion and the same division by 10.0.
	 */
	private void writePageLayout(final ExportDocument document) {
		if (format != ExportFormat.ODS) {
			final PageSize pageInfo = document.getCanvas();
			final double width = pageInfo.getSize().getWidth() / 10.0;
			final double height = pageInfo.getSize().getHeight() / 10.0;

			{
				final AttributeSet propertiesAS = new AttributeSet(
						writer.reader, writer.handler.writer);

				final PageOrientation pageLayout = pageInfo.layout;

				propertiesAS.put(STYLE_PREFIX, "print-orientation", pageLayout
						.getOrientation().toString().toLowerCase());

				propertiesAS.put(FO_PREFIX, "margin-top",
						FormatUtil.format(0.0));
				propertiesAS.put(FO_PREFIX, "margin-bottom",
						FormatUtil.format(0.0));
				propertiesAS.put(FO_PREFIX, "margin-left",
						FormatUtil.format(0.0));
				propertiesAS.put(FO_PREFIX, "margin-right",
						FormatUtil.format(0.0));

				propertiesAS.put(FO_PREFIX, "page-width",
						FormatUtil.format(width));
				propertiesAS.put(FO_PREFIX, "page-height",
						FormatUtil.format(height));

				final ElementLookup factory = ElementLookup.forWriter(writer);

				final ElementRef propertiesEl = factory
						.elementNamed(new QualifiedName(STYLE_PREFIX,
								"page-layout-properties"));
				final SectionProperties properties = new SectionProperties(writer,
						propertiesEl);
				properties.attributes = propertiesAS;

				addRule(properties);
			}
		}
	}

	/**
	 * Adds the same per-DashStyle rules as the loop in writeBody, but uses the caller's parent
	 * reference in place of office:styles.
	 */
	private void writeDashStyles(final ElementRef parent) {
		final ElementLookup factory = ElementLookup.forWriter(writer);
		for (final DashStyle dash : DashStyle.values()) {
			final ElementRef dashEl = factory.elementNamed(new QualifiedName(
					DRAW_PREFIX, "stroke-dash"));
			final QualifiedName nameAttr = new QualifiedName(DRAW_PREFIX, "name");
			final AttributePresentCondition nameValue = new AttributePresentCondition(
					factory.context, nameAttr);
			final AllCondition action = new AllCondition(dashEl, nameValue);
			final VmlWriter pair = new VmlWriter(parent, action);
			final ElementWriter node = new ElementWriter(
					new StreamStep() {

						@Override
						public void run() throws XMLStreamException {
							writer.startElement(DRAW_PREFIX, "stroke-dash");

							final String dashName = dash.nameFor(format);
							writer.writeAttribute(DRAW_PREFIX, "name", dashName);

							writer.writeAttribute(DRAW_PREFIX, "style", "rect");

							switch (dash) {
							case DASH:
							case LONG_DASH:
								writer.writeAttribute(DRAW_PREFIX, "display-name", "Fine Dashed");
								writer.writeAttribute(DRAW_PREFIX, "dots1", "1");
								writer.writeAttribute(DRAW_PREFIX, "dots1-length", "0.508cm");
								writer.writeAttribute(DRAW_PREFIX, "dots2", "1");
								writer.writeAttribute(DRAW_PREFIX, "dots2-length", "0.508cm");
								writer.writeAttribute(DRAW_PREFIX, "distance", "0.508cm");
								break;
							case DOT:
								writer.writeAttribute(DRAW_PREFIX, "display-name", "Fine Dotted");
								writer.writeAttribute(DRAW_PREFIX, "dots1", "1");
								writer.writeAttribute(DRAW_PREFIX, "distance", "0.457cm");
								break;
							case LONG_DASH_DOT:
								writer.writeAttribute(DRAW_PREFIX, "display-name", "2 Dots 1 Dash");
								writer.writeAttribute(DRAW_PREFIX, "dots1", "2");
								writer.writeAttribute(DRAW_PREFIX, "dots2", "1");
								writer.writeAttribute(DRAW_PREFIX, "dots2-length", "0.203cm");
								writer.writeAttribute(DRAW_PREFIX, "distance", "0.203cm");
								break;
							case DASH_DOT:
								writer.writeAttribute(DRAW_PREFIX, "display-name", "Ultrafine 2 Dots 3 Dashes");
								writer.writeAttribute(DRAW_PREFIX, "dots1", "2");
								writer.writeAttribute(DRAW_PREFIX, "dots1-length", "0.051cm");
								writer.writeAttribute(DRAW_PREFIX, "dots2", "3");
								writer.writeAttribute(DRAW_PREFIX, "dots2-length", "0.254cm");
								writer.writeAttribute(DRAW_PREFIX, "distance", "0.127cm");
								break;
							default:
								break;
							}

							writer.handler.endElement();
						}
					}, pair.startTrigger(), pair.endTrigger());

			addRule(node);
		}
	}

	/**
	 * Writes only attributes, so the caller must have just started a draw:stroke-dash element and
	 * must end it afterwards. The values written match those in the run bodies above.
	 */
	private void writeDashStyle(final DashStyle dash) throws XMLStreamException {
		final String dashName = dash.nameFor(format);
		writer.writeAttribute(DRAW_PREFIX, "name", dashName);

		writer.writeAttribute(DRAW_PREFIX, "style", "rect");

		switch (dash) {
		case DASH:
		case LONG_DASH:
			writer.writeAttribute(DRAW_PREFIX, "display-name", "Fine Dashed");
			writer.writeAttribute(DRAW_PREFIX, "dots1", "1");
			writer.writeAttribute(DRAW_PREFIX, "dots1-length", "0.508cm");
			writer.writeAttribute(DRAW_PREFIX, "dots2", "1");
			writer.writeAttribute(DRAW_PREFIX, "dots2-length", "0.508cm");
			writer.writeAttribute(DRAW_PREFIX, "distance", "0.508cm");
			break;
		case DOT:
			writer.writeAttribute(DRAW_PREFIX, "display-name", "Fine Dotted");
			writer.writeAttribute(DRAW_PREFIX, "dots1", "1");
			writer.writeAttribute(DRAW_PREFIX, "distance", "0.457cm");
			break;
		case LONG_DASH_DOT:
			writer.writeAttribute(DRAW_PREFIX, "display-name", "2 Dots 1 Dash");
			writer.writeAttribute(DRAW_PREFIX, "dots1", "2");
			writer.writeAttribute(DRAW_PREFIX, "dots2", "1");
			writer.writeAttribute(DRAW_PREFIX, "dots2-length", "0.203cm");
			writer.writeAttribute(DRAW_PREFIX, "distance", "0.203cm");
			break;
		case DASH_DOT:
			writer.writeAttribute(DRAW_PREFIX, "display-name", "Ultrafine 2 Dots 3 Dashes");
			writer.writeAttribute(DRAW_PREFIX, "dots1", "2");
			writer.writeAttribute(DRAW_PREFIX, "dots1-length", "0.051cm");
			writer.writeAttribute(DRAW_PREFIX, "dots2", "3");
			writer.writeAttribute(DRAW_PREFIX, "dots2-length", "0.254cm");
			writer.writeAttribute(DRAW_PREFIX, "distance", "0.127cm");
			break;
		default:
			break;
		}
	}

	public final String getPartName() {
		return STYLES_FILE;
	}

	public final String getEntryName() {
		return STYLES_FILE;
	}
}
