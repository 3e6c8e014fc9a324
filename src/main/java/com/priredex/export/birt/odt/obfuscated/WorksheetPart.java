/*
 * Fills one worksheet part per page by streaming into the template's sheet through two rules. The
 * rule on sheetData has a header that writes the column widths and opens sheetData, and a body
 * that writes the rows and closes it. The rule on worksheet adds the merged ranges and the drawing
 * reference. Each written cell is registered in the shared StyleRegistry to get its s index, so
 * the styles part can only be completed after all sheets are written. A static factory makes the
 * matching relationships part that points rId1 at the page's drawing.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.CellFormat;
import com.priredex.export.birt37x.odp.obfuscated.CellReference;
import com.priredex.export.birt37x.odp.obfuscated.CellValueType;
import com.priredex.export.birt37x.odp.obfuscated.ContentEntry;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.MergedCell;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.Row;
import com.priredex.export.birt37x.odp.obfuscated.SectionProperties;
import com.priredex.export.birt37x.odp.obfuscated.TemplateWriter;
import com.priredex.export.birt37x.odp.obfuscated.TextRun;
import com.priredex.export.birt37x.odp.obfuscated.TextStyle;
import com.priredex.export.birt37x.odp.obfuscated.Worksheet;

import javax.xml.stream.XMLStreamException;

/**
 * Writes the worksheet of each page, xl/worksheets/sheetN.xml, from the template's first sheet:
 * the widths of its table's columns, its rows and cells, each cell with the format StyleRegistry
 * gives it in the workbook styles, its merged ranges and the reference to the page's drawing.
 */
final class WorksheetPart extends TemplateWriter {

	/** The sheet's one relationship, the one to its drawing. */
	private static final String DRAWING_ID = "rId1";

	private static final String DRAWING_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";

	/** Column widths count digits of the default font, 7 pixels wide at 96 dpi. */
	private static final double DIGIT_PIXELS = 7.0;

	private final StyleRegistry styles;

	WorksheetPart(StyleRegistry styles) {
		this.styles = styles;
	}

	@Override
	public final void writeContent(final Page page) throws XMLStreamException {
		ElementLookup doc = ElementLookup.forWriter(writer);
		// A page without a table gets an empty sheet; asking for its table would make one.
		final Worksheet sheet = page.hasTable() ? page.getTable() : Worksheet.create();
		SectionProperties sheetData = new SectionProperties(writer, doc.elementNamed(new QualifiedName("sheetData")));
		sheetData.header = () -> {
			writeColumns(sheet);
			// cols is written before sheetData opens, the order the worksheet schema requires.
			writer.startElement("sheetData");
		};
		sheetData.body = () -> {
			writeRows(sheet);
			writer.endElement();
		};
		addRule(sheetData);
		addRule(new ElementWriter(() -> {
			writeMergedCells(sheet);
			// mergeCells is written before drawing, the order the worksheet schema requires for
			// these two elements.
			writer.startElement("drawing");
			// The drawing reference uses rId1, the same id that relationships() gives to the
			// page's drawing relationship.
			writer.writeAttribute("r", "id", DRAWING_ID);
			writer.endElement();
		}, ElementRef.ALWAYS_FALSE, doc.elementNamed(new QualifiedName("worksheet"))));
	}

	private void writeColumns(Worksheet sheet) throws XMLStreamException {
		if (sheet.getColumns().isEmpty()) {
			return;
		}
		writer.startElement("cols");
		// The loop runs to getColumnCount. A null column is left out and keeps the default width,
		// while later columns still get numbers from their own index.
		for (int i = 0; i < sheet.getColumnCount(); i++) {
			final ColumnModel column = sheet.getColumn(i);
			if (column != null) {
				writer.startElement("col");
				writer.writeAttribute("min", String.valueOf(i + 1));
				writer.writeAttribute("max", String.valueOf(i + 1));
				// Points go to pixels at 96 dpi and then to digit widths: a 72-point column is 96
				// pixels, written as a width of about 13.71.
				writer.writeAttribute("width", String.valueOf(UnitConverter.pointsToPixels(column.getWidth(), 96) / DIGIT_PIXELS));
				writer.writeAttribute("customWidth", "1");
				writer.endElement();
			}
		}
		writer.endElement();
	}

	private void writeRows(Worksheet sheet) throws XMLStreamException {
		for (int r = 0; r < sheet.getRowCount(); r++) {
			final Row row = sheet.getRow(r);
			// A null row is skipped, but r stays the list index plus one, so row numbers keep
			// their gaps: the third row is r 3 even when the second is missing.
			if (row == null) {
				continue;
			}
			writer.startElement("row");
			writer.writeAttribute("r", String.valueOf(r + 1));
			writer.writeAttribute("ht", String.valueOf(row.getHeight()));
			writer.writeAttribute("customHeight", "1");
			for (CellFormat cell : row.getCells()) {
				if (cell != null) {
					writeCell(cell);
				}
			}
			writer.endElement();
		}
	}

	/**
	 * A number cell holds its value; a cell with text holds it as an inline string, one run per
	 * text run with the font the run sets.
	 */
	private void writeCell(CellFormat cell) throws XMLStreamException {
		writer.startElement("c");
		writer.writeAttribute("r", cellName(cell));
		// Registering the cell here is what fills the registry, and the index it returns in the
		// workbook styles becomes the s attribute.
		writer.writeAttribute("s", String.valueOf(styles.registerCell(cell)));
		// A number cell needs both the NUMBER type and a value; a number cell without a value
		// falls through to the text branch.
		if (cell.getValueType() == CellValueType.NUMBER && cell.hasNumericValue()) {
			writer.startElement("v");
			writer.writeCharacters(String.valueOf(cell.getNumericValue()));
			writer.endElement();
		} else if (cell.hasConditions()) {
			// The t attribute is added after s and before any child element, because a stream
			// writer takes attributes only before content.
			writer.writeAttribute("t", "inlineStr");
			writer.startElement("is");
			for (TextRun run : cell.getConditions()) {
				writer.startElement("r");
				if (run.style != null) {
					writeFont(run.style);
				}
				writer.startElement("t");
				// xml:space preserve keeps the leading and trailing spaces of the run.
				writer.writeAttribute("xml", "space", "preserve");
				writer.writeCharacters(run.text);
				writer.endElement();
				writer.endElement();
			}
			writer.endElement();
		}
		// A cell with neither a value nor runs is written as an empty c carrying only its
		// reference and style.
		writer.endElement();
	}

	private void writeFont(TextStyle style) throws XMLStreamException {
		writer.startElement("rPr");
		// Only the properties the style sets are written; unlike the default font, a missing size
		// gets no fallback.
		if (style.brush != null && style.brush.latin != null) {
			writeValue("rFont", style.brush.latin);
		}
		if (style.hasBold() && style.isBold()) {
			writer.writeEmptyElement("b");
		}
		if (style.hasItalic() && style.isItalic()) {
			writer.writeEmptyElement("i");
		}
		if (style.hasColor()) {
			writer.startElement("color");
			writer.writeAttribute("rgb", "FF" + ColorFormatter.toUpperHexColor(style.getColor()));
			writer.endElement();
		}
		if (style.hasFontSize()) {
			writeValue("sz", String.valueOf(style.getFontSize()));
		}
		writer.endElement();
	}

	private void writeValue(String name, String value) throws XMLStreamException {
		writer.startElement(name);
		writer.writeAttribute("val", value);
		writer.endElement();
	}

	private void writeMergedCells(Worksheet sheet) throws XMLStreamException {
		if (!sheet.hasCellRecords()) {
			return;
		}
		writer.startElement("mergeCells");
		// count is the number of merged ranges: two ranges A1:C2 and D4:D6 give 2.
		writer.writeAttribute("count", String.valueOf(sheet.getCellRecords().size()));
		for (MergedCell merged : sheet.getCellRecords()) {
			writer.startElement("mergeCell");
			writer.writeAttribute("ref", cellName(merged.getFirst()) + ":" + cellName(merged.getSecond()));
			writer.endElement();
		}
		writer.endElement();
	}

	/** Example: the cell of column 1, row 0 is B1. */
	private static String cellName(CellFormat cell) {
		return CellReference.toLetters(cell.getColumn()) + (cell.getRow() + 1);
	}

	@Override
	public final String getPartName() {
		// Every page starts from the same template entry, sheet1.xml, while getEntryName gives the
		// output name: page 3 writes xl/worksheets/sheet3.xml.
		return "xl/worksheets/sheet1.xml";
	}

	@Override
	public final String getEntryName() {
		return "xl/worksheets/sheet" + this.context.pageNumber + ".xml";
	}

	/**
	 * The relationships of each sheet: the one to its drawing.
	 */
	static ContentEntry relationships() {
		return new TemplateWriter() {

			@Override
			public final void writeContent(final Page page) {
				ElementRef relationships = ElementLookup.forWriter(writer).elementNamed(new QualifiedName("Relationships"));
				addRule(new ElementWriter(() -> {
					writer.startElement("Relationship");
					writer.writeAttribute("Id", DRAWING_ID);
					writer.writeAttribute("Type", DRAWING_REL_TYPE);
					// The target uses page.pageNumber, so sheet N points at drawingN.xml of the
					// same page.
					writer.writeAttribute("Target", "../drawings/drawing" + page.pageNumber + ".xml");
					writer.endElement();
				}, ElementRef.ALWAYS_FALSE, relationships));
			}

			@Override
			public final String getPartName() {
				return "xl/worksheets/_rels/sheet1.xml.rels";
			}

			@Override
			public final String getEntryName() {
				return "xl/worksheets/_rels/sheet" + this.context.pageNumber + ".xml.rels";
			}
		};
	}
}
