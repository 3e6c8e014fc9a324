/*
 * Rewrites the default paragraph properties in ppt/presentation.xml. prepare names the part. write
 * finds or creates p:defaultTextStyle, removes its a:defPPr if present and puts a fresh one first,
 * with 100% line spacing and zero space before and after.
 */
package com.priredex.export.birt23x;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sets the default text style of ppt/presentation.xml: paragraphs without spacing and with single
 * line height, so text sits in its shape where the report put it.
 */
final class PptxStylesWriter extends PartWriterBase implements DocumentPart {

	PptxStylesWriter(ZipPackageSession session) {
		super(session);
	}

	@Override
	public void prepare(DocumentExporter exporter) {
		partName = "ppt/presentation.xml";
	}

	@Override
	public void write(DocumentExporter exporter) {
		Node presentation = XmlUtil.findDescendant(xmlDocument, "p:presentation");
		Node styles = XmlUtil.findNode(presentation, "p:defaultTextStyle");
		if (styles == null) {
			styles = presentation.appendChild(xmlDocument.createElement("p:defaultTextStyle"));
		}
		// The template's a:defPPr is replaced rather than merged, so any other settings it held
		// are dropped.
		Node defaults = XmlUtil.findNode(styles, "a:defPPr");
		if (defaults != null) {
			styles.removeChild(defaults);
		}
		Element paragraph = xmlDocument.createElement("a:defPPr");
		// a:spcPct counts thousandths of a percent, so 100000 means single spacing; a:spcPts
		// counts hundredths of a point, so 0 means no gap.
		paragraph.appendChild(createSpacing("a:lnSpc", "a:spcPct", "100000"));
		paragraph.appendChild(createSpacing("a:spcBef", "a:spcPts", "0"));
		paragraph.appendChild(createSpacing("a:spcAft", "a:spcPts", "0"));
		// Put first because DrawingML text list styles place a:defPPr before the per-level
		// paragraph properties.
		styles.insertBefore(paragraph, styles.getFirstChild());
	}

	private Element createSpacing(String name, String unit, String value) {
		Element spacing = xmlDocument.createElement(name);
		Element amount = xmlDocument.createElement(unit);
		amount.setAttribute("val", value);
		spacing.appendChild(amount);
		return spacing;
	}
}
