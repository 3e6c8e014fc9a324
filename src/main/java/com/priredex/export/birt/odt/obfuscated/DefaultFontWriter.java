/*
 * Emits a single font element from the default text style, falling back to size 11 and a fixed
 * typeface where the style leaves them unset. It runs as one stream step and ends by closing both
 * its own font and the enclosing fonts element, so it has to be the last writer inside fonts.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.StreamStep;
import com.priredex.export.birt37x.odp.obfuscated.TextStyle;
import com.priredex.export.birt37x.odp.obfuscated.XmlStreamHandler;

import javax.xml.stream.XMLStreamException;

/**
 * Writes the one font of the workbook styles from the document's default run format (weight,
 * slant, size, colour and typeface, where set) and closes the fonts element the header opened.
 */
final class DefaultFontWriter implements StreamStep {

	private final XmlStreamHandler writer;
	private final TextStyle style;

	DefaultFontWriter(XmlStreamHandler writer, TextStyle style) {
		this.writer = writer;
		this.style = style;
	}

	@Override
	public final void run() throws XMLStreamException {
		writer.startElement("font");
		if (style.hasBold() && style.isBold()) {
			writer.writeEmptyElement("b");
		}
		if (style.hasItalic() && style.isItalic()) {
			writer.writeEmptyElement("i");
		}
		// An unset size writes the fallback as String.valueOf(11f), that is "11.0".
		writeValue("sz", String.valueOf(style.hasFontSize() ? style.getFontSize() : 11f));
		if (style.hasColor()) {
			writer.startElement("color");
			// The leading FF is the alpha byte of the ARGB value.
			writer.writeAttribute("rgb", "FF" + ColorFormatter.toUpperHexColor(style.getColor()));
			writer.endElement();
		}
		writeValue("name", style.brush != null && style.brush.latin != null ? style.brush.latin : "Calibri");
		writer.endElement(); // </font>
		writer.endElement(); // </fonts>
	}

	private void writeValue(String name, String value) throws XMLStreamException {
		writer.startElement(name);
		writer.writeAttribute("val", value);
		writer.endElement();
	}
}
