/*
 * Fills one slide part of a presentation export. visitFrame picks the part name from the sheet
 * index, and visitGroup turns each cell of the sheet into XML under the slide's p:spTree node.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import org.w3c.dom.Node;

final class SlideWriter extends PartWriterBase implements PartWriter {

	SlideWriter(final ZipPackageSession wrapper) {
		super(wrapper);
	}

	@Override
	public void visitNode(final DocumentType type) {
		// nothing to do here.
	}

	@Override
	public void visitGroup(final Sheet table) {
		// Both writers are built for PPTX output on each call and write into this part's XML
		// document.
		final ShapeWriter shapes = new ShapeWriter(this.xmlDocument, ExportFormat.PPTX);
		final PictureWriter pictures = new PictureWriter(this.xmlDocument, ExportFormat.PPTX);
		final Node p = XmlUtil.findDescendant(this.xmlDocument, "p:spTree");

		Node o = null;
		// Cells are appended in list order, so later cells come later in the shape tree.
		for (final LayoutElement element : table.getCells()) {
			// Only PICTURE cells are cast to PictureShape; every other type goes through the
			// general shape writer.
			if (element.getType() == ShapeType.PICTURE) {
				o = pictures.createPicture((PictureShape) element);
			}
			else {
				o = shapes.createShape(element);
			}
			p.appendChild(o);
		}
	}

	public void visitFrame(final Sheet table) {
		// For example, sheet index 3 gives ppt/slides/slide3.xml.
		this.partName = "ppt/slides/slide" + table.getIndex() + ".xml";
	}

	@Override
	public void visitTextBox(final DocumentExporter exporter) {
	}

}
