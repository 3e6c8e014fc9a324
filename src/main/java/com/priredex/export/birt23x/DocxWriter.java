/*
 * Fills the DOCX main document from the exporter's sheets. Each sheet becomes one paragraph,
 * page-broken from the one before, and each of its runs holds one shape as a VML picture with
 * style, fill, stroke, lock, image and text box. The template's section properties stay the last
 * child of the body and receive the page size and orientation. prepare sets the fixed part name
 * before the template loads the part.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.UnitConverter;
import com.priredex.export.birt37x.odp.obfuscated.DashStyle;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes word/document.xml: one paragraph per sheet, each on a new page and holding the sheet's
 * shapes as absolutely positioned VML drawings, and the page size in the section properties.
 */
final class DocxWriter extends PartWriterBase implements DocumentPart {

	DocxWriter(ZipPackageSession session) {
		super(session);
	}

	@Override
	public void prepare(DocumentExporter exporter) {
		partName = "word/document.xml";
	}

	/**
	 * The paragraphs go before the template's w:sectPr, which must stay last in w:body.
	 */
	@Override
	public void write(DocumentExporter exporter) {
		Node body = XmlUtil.findDescendant(xmlDocument, "w:body");
		Node sectPr = XmlUtil.findNode(body, "w:sectPr");
		boolean first = true;
		for (Sheet sheet : exporter.getSheets()) {
			Element paragraph = xmlDocument.createElement("w:p");
			// The first sheet's paragraph starts the document; every later one has
			// pageBreakBefore, so each sheet begins on a new page.
			if (!first) {
				Element properties = xmlDocument.createElement("w:pPr");
				properties.appendChild(xmlDocument.createElement("w:pageBreakBefore"));
				paragraph.appendChild(properties);
			}
			first = false;
			// One run per element, in the sheet's order.
			for (LayoutElement element : sheet.getCells()) {
				Element run = xmlDocument.createElement("w:r");
				run.appendChild(createPicture(element));
				paragraph.appendChild(run);
			}
			body.insertBefore(paragraph, sectPr);
		}
		// The page size is written once for the whole document, from the shared page setup.
		writePageSize((Element) XmlUtil.findNode(sectPr, "w:pgSz"), exporter.getPageSetup());
	}

	/**
	 * Page size in twentieths of a point.
	 */
	private void writePageSize(Element pageSize, PageSetup setup) {
		Dimension size = setup.getPageSize();
		// A page 595 points wide becomes 11900 twips.
		pageSize.setAttribute("w:w", String.valueOf(UnitConverter.pointsToTwips(size.getWidth())));
		pageSize.setAttribute("w:h", String.valueOf(UnitConverter.pointsToTwips(size.getHeight())));
		// Wider than tall is landscape; a square or tall page drops any orient attribute the
		// template had.
		if (size.getWidth() > size.getHeight()) {
			pageSize.setAttribute("w:orient", "landscape");
		} else {
			pageSize.removeAttribute("w:orient");
		}
	}

	private Element createPicture(LayoutElement element) {
		Element pict = xmlDocument.createElement("w:pict");
		QualifiedName name = element.getType().forFormat(ExportFormat.DOCX);
		// A picture is a v:shape of the picture-frame shape type that VmlImageWriter adds to it.
		Element shape = xmlDocument.createElement(element.getType() == ShapeType.PICTURE ? "v:shape" : name.prefix + ":" + name.localName);
		// Text that must not wrap stays on its line even where the frame is a little narrow.
		String wrap = element.getCellStyle().getWordWrap() ? "" : "mso-wrap-style:none;";
		// The no-wrap rule is appended after the shared position and size style, so it adds to
		// that style and does not replace it.
		shape.setAttribute("style", ShapeStyleWriter.buildStyle(element) + wrap);
		if (element.getType() == ShapeType.LINE) {
			// The line runs across its frame; the style flips it when it rises.
			Rectangle2D bounds = element.getBounds();
			// The endpoints are the frame's top-left and bottom-right corners in points, written
			// as float values.
			shape.setAttribute("from", (float) bounds.getX() + "pt," + (float) bounds.getY() + "pt");
			shape.setAttribute("to", (float) bounds.getMaxX() + "pt," + (float) bounds.getMaxY() + "pt");
		}
		// Fill and stroke are set on every element, so each shape states filled and stroked
		// explicitly.
		writeFill(shape, element.getFill());
		writeStroke(shape, element.getBorder());
		// A locked element gets an o:lock that locks both its position and its selection.
		if (element.isLocked()) {
			Element lock = xmlDocument.createElement("o:lock");
			lock.setAttribute("v:ext", "edit");
			lock.setAttribute("position", "t");
			lock.setAttribute("selection", "t");
			shape.appendChild(lock);
		}
		if (element.getType() == ShapeType.PICTURE) {
			// The type reference uses the element's sequence id, and writeImage receives the outer
			// pict as well as the shape.
			shape.setAttribute("type", "#_x" + element.getSequenceId());
			new VmlImageWriter(xmlDocument).writeImage(pict, shape, (PictureShape) element);
		}
		// Only shapes that have text get a text box child.
		if (element.getCellStyle().hasText()) {
			shape.appendChild(new DocxTextboxWriter(xmlDocument).createTextbox(element.getCellStyle()));
		}
		pict.appendChild(shape);
		return pict;
	}

	private void writeFill(Element shape, Fill fill) {
		// Every branch sets filled. A gradient keeps its start colour as fillcolor and adds a
		// v:fill with the type name and the end colour as color2; a texture adds a frame fill that
		// points at a relationship id. Any type not listed turns filling off.
		switch (fill.getFillType()) {
			case SOLID:
				shape.setAttribute("filled", "t");
				shape.setAttribute("fillcolor", Formats.colorToHex(fill.getFillColor()));
				break;
			case GRADIENT:
				Gradient gradient = fill.getGradient();
				shape.setAttribute("filled", "t");
				shape.setAttribute("fillcolor", Formats.colorToHex(gradient.getStartColor()));
				Element gradientFill = xmlDocument.createElement("v:fill");
				gradientFill.setAttribute("type", gradient.getType().getName(ExportFormat.DOCX));
				gradientFill.setAttribute("color2", Formats.colorToHex(gradient.getEndColor()));
				shape.appendChild(gradientFill);
				break;
			case TEXTURE:
				shape.setAttribute("filled", "t");
				Element texture = xmlDocument.createElement("v:fill");
				texture.setAttribute("type", "frame");
				texture.setAttribute("r:id", "rId" + fill.getTexture().getResolution());
				shape.appendChild(texture);
				break;
			default:
				shape.setAttribute("filled", "f");
				break;
		}
	}

	private void writeStroke(Element shape, BorderLine line) {
		// A no-line border only sets stroked to false and writes nothing else.
		if (line.getStyle() == DashStyle.NO_LINE) {
			shape.setAttribute("stroked", "f");
			return;
		}
		shape.setAttribute("stroked", "t");
		shape.setAttribute("strokecolor", Formats.colorToHex(line.getColor()));
		// The width gets a pt suffix, so 1.5 becomes "1.5pt".
		shape.setAttribute("strokeweight", line.getWidth() + "pt");
		String dash = line.getStyle().forFormat(ExportFormat.DOCX);
		// A style with no DOCX dash name gets no v:stroke child, which leaves the stroke at VML's
		// default.
		if (dash != null) {
			Element stroke = xmlDocument.createElement("v:stroke");
			stroke.setAttribute("dashstyle", dash);
			shape.appendChild(stroke);
		}
	}
}
