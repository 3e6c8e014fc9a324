/*
 * Replaces the paragraph defaults of a WordprocessingML styles part, creating docDefaults when the
 * template has none.
 */
package com.priredex.export.birt23x;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sets the document defaults in word/styles.xml: paragraphs without spacing and with single line
 * height, so text sits in its text box where the report put it.
 */
final class StylesWriter2 extends PartWriterBase implements DocumentPart {

	StylesWriter2(ZipPackageSession session) {
		super(session);
	}

	@Override
	public void prepare(DocumentExporter exporter) {
		partName = "word/styles.xml";
	}

	@Override
	public void write(DocumentExporter exporter) {
		Node styles = XmlUtil.findDescendant(xmlDocument, "w:styles");
		Node defaults = XmlUtil.findNode(styles, "w:docDefaults");
		if (defaults == null) {
			// docDefaults must be the first child of w:styles; when there are no children,
			// insertBefore with a null reference appends.
			defaults = styles.insertBefore(xmlDocument.createElement("w:docDefaults"), styles.getFirstChild());
		}
		Node paragraphDefault = XmlUtil.findNode(defaults, "w:pPrDefault");
		if (paragraphDefault != null) {
			defaults.removeChild(paragraphDefault);
		}
		Element spacing = xmlDocument.createElement("w:spacing");
		spacing.setAttribute("w:before", "0");
		spacing.setAttribute("w:after", "0");
		spacing.setAttribute("w:line", "240");
		spacing.setAttribute("w:lineRule", "auto");
		Element properties = xmlDocument.createElement("w:pPr");
		properties.appendChild(spacing);
		Element newDefault = xmlDocument.createElement("w:pPrDefault");
		newDefault.appendChild(properties);
		// Appended last, so it follows any rPrDefault as the schema order requires.
		defaults.appendChild(newDefault);
	}
}
