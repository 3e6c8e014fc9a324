/*
 * Builds the VML and WordprocessingML DOM for a text box from a TextBoxModel, creating every node
 * on the Document passed in. createTextbox sets the inset and style attributes and then emits one
 * w:p per paragraph style inside w:txbxContent. Each paragraph gets a w:jc alignment and one w:r
 * per text run. Each run holds w:rPr followed by its w:t, and runs that are hyperlinks are wrapped
 * in w:hyperlink. The returned element is not attached anywhere; the caller inserts it.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class DocxTextboxWriter {
    private final Document document;

    DocxTextboxWriter(Document document) {
        this.document = document;
    }

    /**
     * Attributes are set before content is appended, and paragraphs keep the model's order.
     */
    Node createTextbox(TextBoxModel model) {
        Element textbox = document.createElement("v:textbox");
        applyInset(model, textbox);
        applyStyleAttribute(model.getShapeStyle(), textbox);

        Element docContent = document.createElement("w:txbxContent");
        for (ParagraphStyle style : model.getParagraphs()) {
            docContent.appendChild(createParagraph(style));
        }
        textbox.appendChild(docContent);
        return textbox;
    }

    private Node createParagraph(ParagraphStyle style) {
        Element paragraph = document.createElement("w:p");
        Element paragraphProperties = document.createElement("w:pPr");

        // w:pPr is always written with a w:jc child, whatever the alignment.
        Element paragraphAlignment = document.createElement("w:jc");
        String alignment = style.getAlignment()
                                .valueFor(ExportFormat.DOCX);
        paragraphAlignment.setAttribute("w:val", alignment);
        paragraphProperties.appendChild(paragraphAlignment);
        paragraph.appendChild(paragraphProperties);

        for (TextRun run : style.getRuns()) {
            paragraph.appendChild(createRun(run));
        }
        return paragraph;
    }

    private Node createRun(TextRun textRun) {
        Element run = document.createElement("w:r");
        run.appendChild(createRunProperties(textRun.getTextStyle()));

        Element text = document.createElement("w:t");
        // xml:space="preserve" keeps leading and trailing spaces in the run text.
        text.setAttribute("xml:space", "preserve");
        text.setTextContent(textRun.getText());
        run.appendChild(text);

        // The run is completed first and then wrapped, so the paragraph receives the hyperlink
        // element in place of the bare run.
        if (textRun.isHyperlink()) {
            return wrapInHyperlink(textRun, run);
        }
        return run;
    }

    private Element wrapInHyperlink(TextRun textRun, Element run) {
        Element hyperlink = document.createElement("w:hyperlink");
        hyperlink.setAttribute("w:history", "1");
        Hyperlink linkObject = textRun.getHyperlink();
        // External targets refer to a relationship id, so link id 3 gives "rId3". Every other
        // target becomes an in-document anchor taken from valueFor(DOCX).
        if (linkObject.getTarget() == LinkTarget.EXTERNAL) {
            hyperlink.setAttribute("r:id", "rId" + linkObject.getId());
        } else {
            hyperlink.setAttribute("w:anchor", linkObject.valueFor(ExportFormat.DOCX));
        }
        hyperlink.appendChild(run);
        return hyperlink;
    }

    private Element createRunProperties(TextStyle textStyle) {
        Element runProperties = document.createElement("w:rPr");
        // Vertical alignment is appended before the font elements, so it comes first inside w:rPr.
        applyVerticalAlign(runProperties, textStyle.getPosition());
        applyFont(runProperties, textStyle);
        return runProperties;
    }

    private void applyFont(Element runProperties, TextStyle textStyle) {
        Element fontName = document.createElement("w:rFonts");
        fontName.setAttribute("w:ascii", textStyle.getFamily());
        fontName.setAttribute("w:hAnsi", textStyle.getFamily());
        runProperties.appendChild(fontName);

        if (textStyle.isBold()) {
            runProperties.appendChild(document.createElement("w:b"));
        }
        if (textStyle.isItalic()) {
            runProperties.appendChild(document.createElement("w:i"));
        }
        if (textStyle.isUnderline()) {
            runProperties.appendChild(createValueElement("w:u", "single"));
        }

        // The result of Formats.scaleByTwo is cast to int, dropping any fraction, and the same
        // string goes into both w:sz and w:szCs.
        String fontSize = String.valueOf((int) Formats.scaleByTwo(textStyle.getSize()));
        runProperties.appendChild(createValueElement("w:sz", fontSize));
        runProperties.appendChild(createValueElement("w:szCs", fontSize));

        String textColor = Formats.hexRgb(textStyle.getColor());
        runProperties.appendChild(createValueElement("w:color", textColor));
    }

    private Node createValueElement(String elementName, String value) {
        Element element = document.createElement(elementName);
        element.setAttribute("w:val", value);
        return element;
    }

    /**
     * NORMAL writes nothing; any other position writes w:vertAlign with its DOCX value.
     */
    private void applyVerticalAlign(Element runProperties, TextPosition weight) {
        if (weight != TextPosition.NORMAL) {
            Element vAlign = document.createElement("w:vertAlign");
            String vAlignValue = weight.valueFor(ExportFormat.DOCX);
            vAlign.setAttribute("w:val", vAlignValue);
            runProperties.appendChild(vAlign);
        }
    }

    private final static void applyStyleAttribute(ShapeStyle shapeStyle, Element textbox) {
        // The check compares references, so only a style other than the DEFAULT instance adds a
        // style attribute.
        if (shapeStyle != ShapeStyle.DEFAULT) {
            textbox.setAttribute("style", shapeStyle.valueFor(ExportFormat.DOCX));
        }
    }

    private final static void applyInset(TextBoxModel model, Element textbox) {
        // Joins the insets in left, top, right, bottom order with pt units, so values L, T, R, B
        // produce "Lpt,Tpt,Rpt,Bpt".
        String left = model.getLeftInset() + "pt,";
        String top = model.getTopInset() + "pt,";
        String right = model.getRightInset() + "pt,";
        String bottom = model.getBottomInset() + "pt";
        textbox.setAttribute("inset", left + top + right + bottom);
    }
}
