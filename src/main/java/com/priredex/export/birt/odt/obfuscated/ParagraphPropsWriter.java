/*
 * Turns a ParagraphStyle into a w:pPr element through one public entry point, which calls six
 * private writers in a fixed order: justification, bidi, indents, mirror indents, spacing and word
 * wrap. Each private writer checks the style's has-flags, or a null alignment, and emits nothing
 * when its property is unset, so a style with nothing set still yields an empty pPr. Lengths are
 * converted from points to twips by multiplying by 20 and truncating to int. A static helper
 * formats date arrays as a bracketed list.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.ParagraphStyle;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.XmlStreamHandler;

/**
 * Writes the w:pPr block of a paragraph from a ParagraphStyle value. Only properties marked
 * as set produce output.
 */
public class ParagraphPropsWriter {

	private XmlStreamHandler writer;

	public ParagraphPropsWriter(XmlStreamHandler writer1) {
		this.writer = writer1;
	}

	public final void writeParagraphProperties(ParagraphStyle properties) throws XMLStreamException {
		// A null style writes no pPr at all, not even an empty one.
		if (properties == null) {
			return;
		}
		// The children come out in this call order, so reordering these calls reorders the
		// elements in the output.
		writer.startElement("w", "pPr");

		writeJustification(properties);
		writeBidi(properties);
		writeIndent(properties);
		writeMirrorIndents(properties);
		writeSpacing(properties);
		writeWordWrap(properties);

		writer.endElement();
	}

	/**
	 * Write word wrap property.
	 */
	private void writeWordWrap(ParagraphStyle properties) throws XMLStreamException {
		if (properties.hasWordWrap()) {
			boolean wordWrap = properties.wordWrap;
			writer.startElement("w", "wordWrap");
			// A set flag with a false value still writes the element, with the value off.
			writer.writeAttribute("w", "val", wordWrap ? "on" : "off");
			writer.endElement();
		}
	}

	/**
	 * Write space before, after, line properties.
	 */
	private void writeSpacing(ParagraphStyle properties) throws XMLStreamException {
		boolean writeSpacing = false;
		boolean writeBefore = false;
		boolean writeAfter = false;
		boolean writeSBeforeAutoSpacing = false;
		boolean writeSAfterAutoSpacing = false;
		boolean writeLine = false;

		writeAfter = properties.hasSpaceAfter();
		writeSAfterAutoSpacing = properties.hasAfterAutospacing();
		writeBefore = properties.hasSpaceBefore();
		writeSBeforeAutoSpacing = properties.hasBeforeAutospacing();
		writeLine = properties.hasLineSpacing();

		// One w:spacing element carries every set attribute; if none of the five flags is on, the
		// element is skipped entirely.
		writeSpacing = writeAfter || writeSAfterAutoSpacing || writeBefore || writeSBeforeAutoSpacing || writeLine;
		if (writeSpacing) {
			writer.startElement("w", "spacing");
			if (writeAfter) {
				float after = properties.getSpaceAfter();
				// Points to twips, truncated toward zero: 6.0 gives 120, and 0.07 gives 1 because
				// 1.4 is cut down by the int cast.
				writer.writeAttribute("w", "after", String.valueOf((int) (after * 20d)));
			}
			if (writeSAfterAutoSpacing) {
				boolean value = properties.afterAutospacing;
				// Autospacing values are written as on or off rather than true or false.
				writer.writeAttribute("w", "afterAutospacing", value ? "on" : "off");
			}
			if (writeBefore) {
				float value = properties.getSpaceBefore();
				writer.writeAttribute("w", "before", String.valueOf((int) (value * 20d)));
			}
			if (writeSBeforeAutoSpacing) {
				boolean value = properties.beforeAutospacing;
				writer.writeAttribute("w", "beforeAutospacing", value ? "on" : "off");
			}
			if (writeLine) {
				float line = properties.getLineSpacing();
				writer.writeAttribute("w", "line", String.valueOf((int) (line * 20d)));
			}

			writer.endElement();
		}
	}

	/**
	 * Write mirror indents element.
	 */
	private void writeMirrorIndents(ParagraphStyle properties) throws XMLStreamException {
		if (properties.hasMirrorIndents()) {
			// The element has no value attribute, so a set but false mirrorIndents writes nothing
			// at all.
			if (properties.mirrorIndents) {
				writer.writeEmptyElement("w", "mirrorIndents");
			}
		}
	}

	/**
	 * Write indent elements.
	 */
	private void writeIndent(ParagraphStyle properties) throws XMLStreamException {
		boolean writeFirstLine = properties.hasIndent();
		boolean writeStart = properties.hasMarginLeft();
		boolean writeEnd = properties.hasMarginRight();
		boolean writeHanging = properties.hasHanging();
		// w:ind is written if any of the four lengths is set, and it carries only the attributes
		// whose flags are on.
		boolean writeIndent = writeFirstLine || writeStart || writeEnd || writeHanging;

		if (writeIndent) {
			writer.startElement("w", "ind");
			if (writeStart) {
				writeLength(properties.getMarginLeft(), "start");
			}
			if (writeEnd) {
				writeLength(properties.getMarginRight(), "end");
			}
			if (writeFirstLine) {
				writeLength(properties.getIndent(), "firstLine");
			}
			if (writeHanging) {
				writeLength(properties.getHanging(), "hanging");
			}

			writer.endElement();
		}
	}

	/**
	 * Write length with convert to twips.
	 */
	private void writeLength(float len, String value) throws XMLStreamException {
		// For example, 12.5 points becomes 250 twips and -0.5 becomes -10; fractions of a twip are
		// dropped by the int cast.
		double twips = len * 20d;
		writer.writeAttribute("w", value, String.valueOf((int) twips));
	}

	/**
	 * Write bidi element.
	 */
	private void writeBidi(ParagraphStyle properties) throws XMLStreamException {
		if (properties.hasRtl()) {
			// Like mirrorIndents, bidi is written only when its flag is set and its value is true.
			if (properties.isRtl()) {
				writer.writeEmptyElement("w", "bidi");
			}
		}
	}

	/**
	 * Write justification property.
	 */
	private void writeJustification(ParagraphStyle properties) throws XMLStreamException {
		// Justification has no set flag: a non-null alignment alone triggers it, and the attribute
		// text is the alignment's DOCX value.
		if (properties.alignment != null) {
			writer.startElement("w", "jc");
			String just = properties.alignment.valueFor(ExportFormat.DOCX);
			writer.writeAttribute("w", "val", just);
			writer.endElement();
		}
	}

	/**
	 * writer stays null, so an instance built here cannot write properties.
	 */
	private ParagraphPropsWriter() {
	}
	/**
	 * Format dates array to string like: [date1,date2,date3]
	 */
	private static String formatDates(SimpleDateFormat format, Date[] dates) {
		// An empty array gives [], and a null array throws NullPointerException on this length
		// check.
		if (dates.length == 0) {
			return "[]";
		} else {
			StringBuilder stringbuilder = new StringBuilder("[");
			for(int i = 0; i < dates.length; i++){
			    stringbuilder.append(format.format(dates[i]));
			    // A comma goes between items but not after the last one, so two dates give [d1,d2]
			    // in the given format.
			    if (i != dates.length - 1){
			    	stringbuilder.append(",");
			    }
			}
			stringbuilder.append("]");
			return stringbuilder.toString();
			
		}
}
}
