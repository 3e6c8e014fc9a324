/*
 * Builds the DrawingML sp element of a layout element that is not a picture, for an XLSX drawing
 * or a PPTX slide. createShape writes the non-visual properties, takes position, geometry, fill
 * and outline from the inherited createShapeProperties, and ends with createTextBody, which turns
 * the element's TextBoxModel into paragraphs and runs. Children are appended in the order the
 * schema fixes for sp: nvSpPr, spPr, txBody.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a layout element other than a picture as a DrawingML shape with its text.
 */
final class ShapeWriter extends ShapeXmlWriter {

	ShapeWriter(Document document, ExportFormat exportType) {
		super(document, exportType);
	}

	Node createShape(LayoutElement element) {
		Element shape = document.createElement(namespacePrefix + ":sp");
		Element nvSpPr = document.createElement(namespacePrefix + ":nvSpPr");
		Element cNvPr = document.createElement(namespacePrefix + ":cNvPr");
		cNvPr.setAttribute("id", String.valueOf(element.getSequenceId()));
		cNvPr.setAttribute("name", element.getName());
		nvSpPr.appendChild(cNvPr);
		Element cNvSpPr = document.createElement(namespacePrefix + ":cNvSpPr");
		// a locked shape (the watermark) can be neither selected, moved nor changed
		if (element.isLocked()) {
			Element locks = document.createElement("a:spLocks");
			for (String lock : new String[] { "noGrp", "noRot", "noMove", "noSelect", "noChangeShapeType", "noTextEdit" }) {
				locks.setAttribute(lock, "1");
			}
			cNvSpPr.appendChild(locks);
		}
		nvSpPr.appendChild(cNvSpPr);
		// A slide's nvSpPr needs an nvPr after cNvSpPr; the spreadsheet drawing's nvSpPr has no
		// such child, so XLSX leaves it out.
		if (exportType == ExportFormat.PPTX) {
			nvSpPr.appendChild(document.createElement(namespacePrefix + ":nvPr"));
		}
		shape.appendChild(nvSpPr);
		shape.appendChild(createShapeProperties(element));
		shape.appendChild(createTextBody(element.getCellStyle()));
		return shape;
	}

	private Element createTextBody(TextBoxModel frame) {
		Element body = document.createElement(namespacePrefix + ":txBody");
		Element bodyPr = document.createElement("a:bodyPr");
		// A TextBoxModel wraps by default, giving square; with wrapping off, none lets lines run
		// past the shape's width.
		bodyPr.setAttribute("wrap", frame.getWordWrap() ? "square" : "none");
		// Insets are points converted by emu, e.g. 3.6pt gives 45720; the model's insets start at
		// 0.
		bodyPr.setAttribute("lIns", emu(frame.getLeftInset()));
		bodyPr.setAttribute("tIns", emu(frame.getTopInset()));
		bodyPr.setAttribute("rIns", emu(frame.getRightInset()));
		bodyPr.setAttribute("bIns", emu(frame.getBottomInset()));
		bodyPr.setAttribute("anchor", frame.getVerticalAlignment().valueFor(exportType));
		body.appendChild(bodyPr);
		// lstStyle must sit between bodyPr and the first paragraph; it is written empty.
		body.appendChild(document.createElement("a:lstStyle"));
		for (ParagraphStyle paragraph : frame.getParagraphs()) {
			Element p = document.createElement("a:p");
			Element pPr = document.createElement("a:pPr");
			pPr.setAttribute("algn", paragraph.getAlignment().valueFor(exportType));
			p.appendChild(pPr);
			// Each run keeps its own font, size and colour; a paragraph without runs is written as
			// an a:p holding only its alignment.
			for (TextRun run : paragraph.getRuns()) {
				p.appendChild(createRun(run));
			}
			body.appendChild(p);
		}
		// a text body holds at least one paragraph
		if (!frame.hasText()) {
			// hasText is false only when there are no paragraphs, so this happens only when the
			// loop above wrote nothing.
			body.appendChild(document.createElement("a:p"));
		}
		return body;
	}

	private Element createRun(TextRun run) {
		TextStyle style = run.getTextStyle();
		Element r = document.createElement("a:r");
		Element rPr = document.createElement("a:rPr");
		// DrawingML counts run sizes in hundredths of a point, hence the factor 100.
		rPr.setAttribute("sz", String.valueOf(style.getSize() * 100));
		rPr.setAttribute("b", style.isBold() ? "1" : "0");
		rPr.setAttribute("i", style.isItalic() ? "1" : "0");
		if (style.isUnderline()) {
			rPr.setAttribute("u", "sng");
		}
		// Text colour is always opaque: transparency 0 writes no alpha.
		Element solid = document.createElement("a:solidFill");
		solid.appendChild(createColor(style.getColor(), 0));
		rPr.appendChild(solid);
		Element latin = document.createElement("a:latin");
		latin.setAttribute("typeface", style.getFamily());
		rPr.appendChild(latin);
		r.appendChild(rPr);
		Element t = document.createElement("a:t");
		t.setTextContent(run.getText());
		r.appendChild(t);
		return r;
	}
}
