/*
 * Builds the OOXML pic element for a picture from three children in fixed order. The first holds
 * the non-visual properties, and the second is the blip fill with the image reference, brightness,
 * contrast and crop. The third holds shape properties from the inherited createShapeProperties.
 * Prefixes come from the inherited namespacePrefix, and the export format adds format-specific
 * pieces.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.awt.geom.Rectangle2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Writer class of an Image exported in OOXML formats. */
final class PictureWriter extends ShapeXmlWriter {

	/**
	 * Bound to the r prefix on the blip, for XLSX output only.
	 */
	private static final String RELATIONSHIP_NAMESPACE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	PictureWriter(Document document, ExportFormat exportType) {
		super(document, exportType);
	}

	Node createPicture(PictureShape picture) {
		Element pictureNode = document.createElement(namespacePrefix + ":pic");

		Node nonvisualPictureProperties = createNonVisualProps(picture);
		pictureNode.appendChild(nonvisualPictureProperties);

		Node blipFill = createBlipFill(picture);
		pictureNode.appendChild(blipFill);

		Node shapeProperties = createShapeProperties(picture);
		pictureNode.appendChild(shapeProperties);
		return pictureNode;
	}

	private Node createNonVisualProps(PictureShape picture) {
		Element nvPicPr = document.createElement(namespacePrefix + ":nvPicPr");

		Element cNvPr = document.createElement(namespacePrefix + ":cNvPr");
		cNvPr.setAttribute("id", String.valueOf(picture.getSequenceId()));
		cNvPr.setAttribute("name", picture.getName());
		cNvPr.setAttribute("descr", picture.getName());

		nvPicPr.appendChild(cNvPr);
		nvPicPr.appendChild(document.createElement(namespacePrefix + ":cNvPicPr"));
		// Only PPTX output gets the empty nvPr element after cNvPicPr.
		if (exportType == ExportFormat.PPTX) {
			nvPicPr.appendChild(document.createElement(namespacePrefix + ":nvPr"));
		}
		return nvPicPr;
	}

	private Node createBlipFill(PictureShape picture) {
		Element blipFill = document.createElement(namespacePrefix + ":blipFill");

		Element blip = document.createElement("a:blip");
		// The relationship id is "rId" plus the sequence id, so sequence id 5 embeds "rId5".
		blip.setAttribute("r:embed", "rId" + picture.getSequenceId());
		// declare the relationships namespace for XLSX
		if (exportType == ExportFormat.XLSX) {
			blip.setAttribute("xmlns:r", RELATIONSHIP_NAMESPACE);
		}
		Element lum = document.createElement("a:lum");
		lum.setAttribute("bright", Formats.formatPercentThousandths(picture.getBrightness()));
		lum.setAttribute("contrast", Formats.formatPercentThousandths(picture.getContrast()));
		blip.appendChild(lum);
		blipFill.appendChild(blip);

		Element srcRect = document.createElement("a:srcRect");
		CropInsets cropInsets = picture.getCrop();
		Rectangle2D bounds = picture.getBounds();
		// Crop insets become fractions of the picture bounds: a left inset of 10 on a width of 200
		// passes 0.05. The division is done in double, so a zero width or height yields a
		// non-finite value instead of an exception.
		srcRect.setAttribute("l", Formats.formatPercentThousandths(cropInsets.getLeft() / bounds.getWidth()));
		srcRect.setAttribute("r", Formats.formatPercentThousandths(cropInsets.getRight() / bounds.getWidth()));
		srcRect.setAttribute("t", Formats.formatPercentThousandths(cropInsets.getTop() / bounds.getHeight()));
		srcRect.setAttribute("b", Formats.formatPercentThousandths(cropInsets.getBottom() / bounds.getHeight()));
		blipFill.appendChild(srcRect);

		// stretch the image to fill the frame
		Element stretch = document.createElement("a:stretch");
		Element fillRect = document.createElement("a:fillRect");
		stretch.appendChild(fillRect);
		blipFill.appendChild(stretch);
		return blipFill;
	}
}
