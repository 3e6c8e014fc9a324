/*
 * Builds VML elements for a picture. writeImage adds an imagedata element with relationship id,
 * gain, black level and crop attributes to the given shape, then adds a matching shapetype element
 * to the pict element. All elements come from the document passed to the constructor.
 */
package com.priredex.export.birt23x;

import java.awt.geom.Rectangle2D;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Generates XML elements describing images in VML.
 */
final class VmlImageWriter {

	private final Document document;

	VmlImageWriter(final Document document) {
		this.document = document;
	}

	void writeImage(final Element pict, final Element shape, final PictureShape picture) {
		final Element imagedata = this.document.createElement("v:imagedata");
		shape.appendChild(imagedata);
		// The relationship id is "rId" plus the picture's sequence id, the same number used in the
		// shapetype id below.
		imagedata.setAttribute("r:id", "rId" + picture.getSequenceId());
		imagedata.setAttribute("o:title", "");
		imagedata.setAttribute("gain", Formats.formatOffsetY(picture));
		imagedata.setAttribute("blacklevel", Formats.formatOffsetX(picture));

		// Cropping runs after the other attributes and only adds attributes, so their order in the
		// element stays the same.
		this.applyCrop(imagedata, picture);
		pict.appendChild(this.createShapeType(picture));
	}

	private void applyCrop(final Element img, final PictureShape picture) {
		final CropInsets ci = picture.getCrop();
		final Rectangle2D bounds = picture.getBounds();
		final double sx = bounds.getWidth();
		final double sy = bounds.getHeight();
		// Each inset is divided by the matching side of the picture bounds; left and right use the
		// width, top and bottom use the height.
		this.setCropAttribute(img, ci.getLeft() / sx, "cropleft");
		this.setCropAttribute(img, ci.getRight() / sx, "cropright");
		this.setCropAttribute(img, ci.getTop() / sy, "croptop");
		this.setCropAttribute(img, ci.getBottom() / sy, "cropbottom");
	}

	private void setCropAttribute(final Element e, final double percent, final String attr) {
		// A zero fraction writes no attribute. Otherwise the fraction becomes a percent string;
		// for example, inset 50 on width 200 gives "25.0%".
		if (percent != 0) {
			final String s = (percent * 100.0) + "%";
			e.setAttribute(attr, s);
		}
	}

	private Element createShapeType(final LayoutElement element) {
		final Element shapetype = this.document.createElement("v:shapetype");
		// The "_x" prefix plus the sequence id ties this type to the picture it is written for.
		shapetype.setAttribute("id", "_x" + element.getSequenceId());
		shapetype.setAttribute("filled", "f");
		shapetype.setAttribute("stroked", "f");
		shapetype.setAttribute("o:preferrelative", "t");
		shapetype.setAttribute("o:spt", "75");
		shapetype.setAttribute("coordsize", "21600,21600");
		// The path refers to formula results @4, @5, @9 and @11 by position, so it depends on the
		// order set in createFormulas.
		shapetype.setAttribute("path", "m@4@5l@4@11@9@11@9@5xe");
		final Element formulas = this.createFormulas();
		shapetype.appendChild(formulas);

		return shapetype;
	}

	private Element createFormulas() {
		// Twelve formulas, numbered @0 to @11 in the order they are appended; each may use only
		// earlier results, so reordering changes what the path draws.
		final Element formulas = this.document.createElement("v:formulas");
		formulas.appendChild(this.createFormula("if lineDrawn pixelLineWidth 0"));
		formulas.appendChild(this.createFormula("sum @0 1 0"));
		formulas.appendChild(this.createFormula("sum 0 0 @1"));
		formulas.appendChild(this.createFormula("prod @2 1 2"));
		formulas.appendChild(this.createFormula("prod @3 21600 pixelWidth"));
		formulas.appendChild(this.createFormula("prod @3 21600 pixelHeight"));
		formulas.appendChild(this.createFormula("sum @0 0 1"));
		formulas.appendChild(this.createFormula("prod @6 1 2"));
		formulas.appendChild(this.createFormula("prod @7 21600 pixelWidth"));
		formulas.appendChild(this.createFormula("sum @8 21600 0"));
		formulas.appendChild(this.createFormula("prod @7 21600 pixelHeight"));
		formulas.appendChild(this.createFormula("sum @10 21600 0"));
		return formulas;
	}

	private Node createFormula(final String f) {
		// Each formula becomes one v:f element, with the expression text stored in its eqn
		// attribute.
		final Element e = this.document.createElement("v:f");
		e.setAttribute("eqn", f);
		return e;
	}

}
