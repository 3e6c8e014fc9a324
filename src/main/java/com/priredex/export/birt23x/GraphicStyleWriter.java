/*
 * Adds OpenDocument automatic styles for one layout element at a time. Each element gets a "gr"
 * graphic style whose graphic-properties carry opacity, stroke and fill. Text it holds adds "P"
 * paragraph and "T" text styles, and a picture adds image settings. Every style is appended under
 * the document's office:automatic-styles node, which each writing method looks up again. The
 * document and export format given at construction are shared by all methods, and the format picks
 * the attribute values of enums such as fill type, dash style and alignment.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.UnitConverter;
import com.priredex.export.birt37x.odp.obfuscated.DashStyle;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.FillType;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Creates graphic styles for OpenDocument exports */
final class GraphicStyleWriter {

	private final Document document;
	private final ExportFormat exportType;

	GraphicStyleWriter(Document document, ExportFormat exportType) {
		this.document = document;
		this.exportType = exportType;
	}

	/**
	 * The style is created first because every later step writes onto the graphic-properties
	 * element it returns. The gradient name in the fill uses the same sequence id as the style
	 * name.
	 */
	void writeGraphicStyles(LayoutElement le) {
		Element graphicPropertiesNode = createGraphicStyle(le);
		applyStroke(graphicPropertiesNode, le.getBorder());
		applyFill(graphicPropertiesNode, le.getFill(), le.getSequenceId());

		TextBoxModel textFrame = le.getCellStyle();

		// Text-frame attributes, paragraph styles and run styles are written only when the cell
		// style reports text; otherwise the graphic style carries stroke and fill alone.
		if (textFrame.hasText()) {
			applyTextFrameProperties(graphicPropertiesNode, textFrame);
			Node automaticStyles = XmlUtil.findDescendant(document, "office:automatic-styles");
			for (ParagraphStyle paragraph : textFrame.getParagraphs()) {
				// generate style for paragraph
				writeParagraphStyle(automaticStyles, paragraph);
				for (TextRun run : paragraph.getRuns()) {
					// generate style for run
					writeTextStyle(automaticStyles, run);
				}
			}
		}
		// The cast is only valid because the shape type is checked first; any other type with
		// PICTURE would fail here.
		if (le.getType() == ShapeType.PICTURE) {
			PictureShape picture = (PictureShape) le;
			applyImageProperties(graphicPropertiesNode, picture);
		}
	}

	/**
	 * Brightness and contrast are written as percentages, and gamma and the colour channels get
	 * fixed neutral values. Crop insets arrive in points and are converted to centimetres.
	 */
	private static void applyImageProperties(Element graphicPropertiesNode, PictureShape picture) {
		graphicPropertiesNode.setAttribute("graphicProps", "standard");
		graphicPropertiesNode.setAttribute("draw:luminance", Formats.formatPercent(picture.getBrightness()));
		graphicPropertiesNode.setAttribute("draw:contrast", Formats.formatPercent(picture.getContrast()));
		graphicPropertiesNode.setAttribute("draw:gamma", "100%");
		graphicPropertiesNode.setAttribute("draw:red", "0%");
		graphicPropertiesNode.setAttribute("draw:green", "0%");
		graphicPropertiesNode.setAttribute("draw:blue", "0%");

		CropInsets cropBounds = picture.getCrop();

		String cropTop = Formats.formatCm(UnitConverter.pointsToCm(cropBounds.getTop()));
		String cropRight = Formats.formatCm(UnitConverter.pointsToCm(cropBounds.getRight()));
		String cropBottom = Formats.formatCm(UnitConverter.pointsToCm(cropBounds.getBottom()));
		String cropLeft = Formats.formatCm(UnitConverter.pointsToCm(cropBounds.getLeft()));

		// The clip rectangle lists the insets in top, right, bottom, left order.
		String insets = cropTop + ", " + cropRight + ", " + cropBottom + ", " + cropLeft;
		graphicPropertiesNode.setAttribute("fo:clip", "rect(" + insets + ")");

		// Image opacity is the complement of the fill transparency: a transparency of 0.25 passes
		// 0.75 to formatPercent.
		float transparency = picture.getFill().getTransparency();
		graphicPropertiesNode.setAttribute("draw:image-opacity", Formats.formatPercent(1 - transparency));
		// Positioning
		graphicPropertiesNode.setAttribute("style:horizontal-pos", "from-left");
		graphicPropertiesNode.setAttribute("style:vertical-pos", "from-top");
		graphicPropertiesNode.setAttribute("style:vertical-rel", "paragraph");
		graphicPropertiesNode.setAttribute("style:horizontal-rel", "paragraph");
	}

	/**
	 * The horizontal alignment ends up as the first paragraph's alignment, because the second
	 * setAttribute call on the same name replaces the "center" written before it. The frame
	 * therefore needs at least one paragraph. Insets are held in points and written in
	 * centimetres.
	 */
	private void applyTextFrameProperties(Element graphicPropertiesNode, TextBoxModel textFrame) {

		graphicPropertiesNode.setAttribute("draw:textarea-horizontal-align", "center");
		graphicPropertiesNode.setAttribute("draw:textarea-vertical-align", textFrame.getVerticalAlignment().valueFor(exportType));

		graphicPropertiesNode.setAttribute("draw:textarea-horizontal-align", textFrame.getParagraphs().get(0).getAlignment().valueFor(exportType));

		graphicPropertiesNode.setAttribute("draw:fit-to-size", "false");
		graphicPropertiesNode.setAttribute("draw:fit-to-contour", String.valueOf(textFrame.isFitToContour()));
		graphicPropertiesNode.setAttribute("fo:padding-top", Formats.formatCm(UnitConverter.pointsToCm(textFrame.getTopInset())));
		graphicPropertiesNode.setAttribute("fo:padding-bottom", Formats.formatCm(UnitConverter.pointsToCm(textFrame.getBottomInset())));
		graphicPropertiesNode.setAttribute("fo:padding-left", Formats.formatCm(UnitConverter.pointsToCm(textFrame.getLeftInset())));
		graphicPropertiesNode.setAttribute("fo:padding-right", Formats.formatCm(UnitConverter.pointsToCm(textFrame.getRightInset())));
	}

	/**
	 * The style is named "P" plus the paragraph's id, so id 7 yields "P7". Only the text alignment
	 * is set.
	 */
	private void writeParagraphStyle(Node automaticStyles, ParagraphStyle paragraphStyle) {
		Element style = document.createElement("style:style");
		style.setAttribute("style:name", "P" + paragraphStyle.getId());
		style.setAttribute("style:family", "paragraph");

		Element properties = document.createElement("style:paragraph-properties");
		properties.setAttribute("fo:text-align", paragraphStyle.getAlignment().valueFor(exportType));
		style.appendChild(properties);
		automaticStyles.appendChild(style);
	}

	/**
	 * The style is named "T" plus the run's id, so run id 12 gives "T12". writeTextStyleNode takes
	 * the name as a parameter, so other callers can pass names of their own.
	 */
	void writeTextStyle(Node automaticStyles, TextRun run) {
		TextStyle font = run.getTextStyle();
		String name = "T" + run.getId();
		writeTextStyleNode(automaticStyles, font, name);
	}

	void writeTextStyleNode(Node automaticStyles, TextStyle font, String name) {
		Element style = document.createElement("style:style");
		style.setAttribute("style:name", name);
		style.setAttribute("style:family", "text");

		Element properties = document.createElement("style:text-properties");
		properties.setAttribute("fo:color", Formats.colorToHex(font.getColor()));
		properties.setAttribute("fo:font-family", font.getFamily());
		properties.setAttribute("style:font-pitch", "variable");
		// FontSize
		float size = font.getSize();
		properties.setAttribute("fo:font-size", size + "pt");

		// position
		TextPosition position = font.getPosition();

		// NORMAL adds no position. Other positions write their offset and a 58% relative font
		// height, so SUPERSCRIPT (offset 30) gives "30% 58%" and SUBSCRIPT gives "-25% 58%".
		switch (position) {
		case NORMAL:
			break;
		default:
			int offset = position.getOffset();
			properties.setAttribute("style:text-position", offset + "% 58%");
			break;
		}

		// Bold, italic and underline are added only when set. When they are false, the attribute
		// is left out rather than written as normal.
		if (font.isBold()) {
			properties.setAttribute("fo:font-weight", "bold");
		}
		if (font.isItalic()) {
			properties.setAttribute("fo:font-style", "italic");
		}

		if (font.isUnderline()) {
			properties.setAttribute("style:text-underline-style", "solid");
			properties.setAttribute("style:text-underline-width", "auto");
			properties.setAttribute("style:text-underline-color", "font-color");
		}
		style.appendChild(properties);
		automaticStyles.appendChild(style);
	}

	/**
	 * Solid fills add a hex colour. Gradients reference "Gradient_" plus the given number, so 4
	 * gives "Gradient_4". Textures go to applyFillImage, and any other type gets draw:fill alone.
	 */
	private void applyFill(Element graphicPropertiesNode, Fill fill, int gradientNumber) {
		FillType fillType = fill.getFillType();

		graphicPropertiesNode.setAttribute("draw:fill", fillType.getValue(exportType));

		if (fillType == FillType.SOLID) {
			graphicPropertiesNode.setAttribute("draw:fill-color", Formats.colorToHex(fill.getFillColor()));
		} else if (fillType == FillType.GRADIENT) {
			graphicPropertiesNode.setAttribute("draw:fill-gradient-name", "Gradient_" + gradientNumber);
		} else if (fillType == FillType.TEXTURE) {
			BackgroundImage bgImage = fill.getTexture();
			applyFillImage(graphicPropertiesNode, bgImage);
		}
	}

	private void applyFillImage(Element graphicPropertiesNode, BackgroundImage bgImage) {
		String name = Formats.imageFileNameOf(bgImage);
		graphicPropertiesNode.setAttribute("draw:fill-image-name", name);
		float offsetX = bgImage.getOffsetX();
		graphicPropertiesNode.setAttribute("draw:fill-image-ref-point-x", Formats.formatPercent(offsetX));
		float offsetY = bgImage.getOffsetY();
		graphicPropertiesNode.setAttribute("draw:fill-image-ref-point-y", Formats.formatPercent(offsetY));
		String alignment = bgImage.getAlignment().getName(exportType);
		graphicPropertiesNode.setAttribute("draw:fill-image-ref-point", alignment);
	}

	/**
	 * Returns the inner graphic-properties element rather than the style. It is already attached,
	 * so attributes the caller adds later land in the document. Sequence id 3 gives the style name
	 * "gr3".
	 */
	private Element createGraphicStyle(LayoutElement le) {
		Node automaticStyles = XmlUtil.findDescendant(document, "office:automatic-styles");
		Element docStyle = document.createElement("style:style");
		docStyle.setAttribute("style:name", "gr" + le.getSequenceId());
		docStyle.setAttribute("style:family", "graphic");
		docStyle.setAttribute("style:parent-style-name", "standart");
		Element graphicProperties = document.createElement("style:graphic-properties");
		graphicProperties.setAttribute("style:wrap", "run-through");
		graphicProperties.setAttribute("style:run-through", "foreground");

		float transparent = le.getFill().getTransparency();

		// value in XML must be opacity: 1 - transparency
		graphicProperties.setAttribute("draw:opacity", Formats.formatPercent(1 - transparent));
		graphicProperties.setAttribute("draw:auto-grow-height", "false");
		docStyle.appendChild(graphicProperties);
		automaticStyles.appendChild(docStyle);
		return graphicProperties;
	}

	/**
	 * draw:stroke first gets the dash style's value for the format. For the five dashed styles it
	 * is overwritten with "dash", and that same value goes to draw:stroke-dash. Width is converted
	 * from points to centimetres.
	 */
	private void applyStroke(Element graphicPropertiesNode, BorderLine strokeDescription) {
		DashStyle borderStyle = strokeDescription.getStyle();

		graphicPropertiesNode.setAttribute("draw:stroke", borderStyle.forFormat(exportType));

		float width = strokeDescription.getWidth();
		graphicPropertiesNode.setAttribute("svg:stroke-width", Formats.formatCm(UnitConverter.pointsToCm(width)));

		graphicPropertiesNode.setAttribute("svg:stroke-color", Formats.colorToHex(strokeDescription.getColor()));

		switch (borderStyle) {
		case DASH:
		case DASH_DOT:
		case DOT:
		case LONG_DASH:
		case LONG_DASH_DOT:
			// generate stroke-dash in case of dash styles
			graphicPropertiesNode.setAttribute("draw:stroke", "dash");
			graphicPropertiesNode.setAttribute("draw:stroke-dash", borderStyle.forFormat(exportType));
			break;
		default:
		}
	}
}
