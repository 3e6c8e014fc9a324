package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writer of a shape (sp element) exported in OOXML drawing formats: its name and id, its locks,
 * its properties and the text it holds.
 */
final class ShapeWriter extends ShapeXmlWriter {

	ShapeWriter(Document document, ExportFormat exportType) {
		super(document, exportType);
	}

	Node createShape(LayoutElement element) {
		Element shape = document.createElement(namespacePrefix + ":sp");
		shape.appendChild(createNonVisualProps(element));
		shape.appendChild(createShapeProperties(element));
		if (element.getCellStyle().hasText()) {
			shape.appendChild(createTextBody(element.getCellStyle()));
		}
		return shape;
	}

	private Node createNonVisualProps(LayoutElement element) {
		Element nvSpPr = document.createElement(namespacePrefix + ":nvSpPr");
		Element cNvPr = document.createElement(namespacePrefix + ":cNvPr");
		cNvPr.setAttribute("id", String.valueOf(element.getSequenceId()));
		cNvPr.setAttribute("name", element.getName());
		if (isExternal(element.getAlignment())) {
			cNvPr.appendChild(createHyperlink(element.getAlignment()));
		}
		nvSpPr.appendChild(cNvPr);

		Element cNvSpPr = document.createElement(namespacePrefix + ":cNvSpPr");
		// A locked shape (the watermark) can be neither selected, moved nor changed.
		if (element.isLocked()) {
			Element locks = document.createElement("a:spLocks");
			for (String lock : new String[] { "noGrp", "noRot", "noMove", "noSelect", "noChangeShapeType", "noTextEdit" }) {
				locks.setAttribute(lock, "1");
			}
			cNvSpPr.appendChild(locks);
		}
		nvSpPr.appendChild(cNvSpPr);
		if (exportType == ExportFormat.PPTX) {
			nvSpPr.appendChild(document.createElement(namespacePrefix + ":nvPr"));
		}
		return nvSpPr;
	}

	/**
	 * Insets in EMU; the text anchor is written for every frame, top being the format's default.
	 */
	private Node createTextBody(TextBoxModel frame) {
		Element body = document.createElement(namespacePrefix + ":txBody");
		Element bodyPr = document.createElement("a:bodyPr");
		bodyPr.setAttribute("wrap", frame.getWordWrap() ? "square" : "none");
		bodyPr.setAttribute("lIns", emu(frame.getLeftInset()));
		bodyPr.setAttribute("tIns", emu(frame.getTopInset()));
		bodyPr.setAttribute("rIns", emu(frame.getRightInset()));
		bodyPr.setAttribute("bIns", emu(frame.getBottomInset()));
		bodyPr.setAttribute("anchor", frame.getVerticalAlignment().valueFor(exportType));
		bodyPr.appendChild(document.createElement(frame.getAutoFit() ? "a:spAutoFit" : "a:noAutofit"));
		body.appendChild(bodyPr);
		body.appendChild(document.createElement("a:lstStyle"));

		for (ParagraphStyle paragraph : frame.getParagraphs()) {
			Element p = document.createElement("a:p");
			Element pPr = document.createElement("a:pPr");
			pPr.setAttribute("algn", paragraph.getAlignment().valueFor(exportType));
			p.appendChild(pPr);
			for (TextRun run : paragraph.getRuns()) {
				Element r = document.createElement("a:r");
				r.appendChild(createRunProperties(run));
				Element t = document.createElement("a:t");
				t.setTextContent(run.getText());
				r.appendChild(t);
				p.appendChild(r);
			}
			body.appendChild(p);
		}
		return body;
	}

	/**
	 * Size in hundredths of a point; the children keep the schema's order: fill, font, link.
	 */
	private Node createRunProperties(TextRun run) {
		TextStyle style = run.getTextStyle();
		Element rPr = document.createElement("a:rPr");
		rPr.setAttribute("sz", String.valueOf(style.getSize() * 100));
		rPr.setAttribute("b", style.isBold() ? "1" : "0");
		rPr.setAttribute("i", style.isItalic() ? "1" : "0");
		if (style.isUnderline()) {
			rPr.setAttribute("u", "sng");
		}
		if (style.getPosition() != TextPosition.NORMAL) {
			rPr.setAttribute("baseline", String.valueOf(style.getPosition().getOffset() * 1000));
		}
		rPr.appendChild(createSolidFill(style.getColor(), 0f));
		for (String font : new String[] { "a:latin", "a:cs" }) {
			Element typeface = document.createElement(font);
			typeface.setAttribute("typeface", style.getFamily());
			rPr.appendChild(typeface);
		}
		if (isExternal(run.getHyperlink())) {
			rPr.appendChild(createHyperlink(run.getHyperlink()));
		}
		return rPr;
	}

	/**
	 * Links outside the document are relationships of the part, numbered by the link's id.
	 */
	static boolean isExternal(Hyperlink link) {
		return link != Hyperlink.NONE && link.getTarget() == LinkTarget.EXTERNAL;
	}

	private Node createHyperlink(Hyperlink link) {
		Element click = document.createElement("a:hlinkClick");
		click.setAttribute("r:id", "rId" + link.getId());
		return click;
	}
}
