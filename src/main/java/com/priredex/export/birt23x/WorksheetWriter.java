/*
 * Runs as a visitor in a fixed order: visitNode once keeps the template's bytes of sheet 1's
 * worksheet, its rels, its drawing and the drawing's rels; visitFrame per sheet names the
 * worksheet part and stores those bytes under the numbers of every later sheet; visitGroup fills
 * the part's document; visitTextBox saves the shared StylesWriter3 part. Cell style indexes come
 * from that part, so it is saved after all sheets.
 */
package com.priredex.export.birt23x;

import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes each sheet of a workbook as xl/worksheets/sheetN.xml: column widths, rows with their
 * heights and cells, merged ranges and the reference to the sheet's drawing. The cells' formats
 * are added to xl/styles.xml as they are met.
 */
final class WorksheetWriter extends PartWriterBase implements PartWriter {

	/** Template parts that every sheet after the first one gets a copy of, by name pattern. */
	private static final String[] SHEET_PARTS = { "xl/worksheets/sheet%d.xml", "xl/worksheets/_rels/sheet%d.xml.rels",
			"xl/drawings/drawing%d.xml", "xl/drawings/_rels/drawing%d.xml.rels" };

	/** Column widths count digits of the template's default font, Arial 10pt: 5.56pt each. */
	private static final double DIGIT_POINTS = 5.56;

	private final ZipPackageSession session;
	private final StylesWriter3 styles;
	/** The template's own parts of the first sheet, before anything is written into them. */
	private byte[][] templateParts;

	/**
	 * @param styles the styles part, already loaded as a document part
	 */
	WorksheetWriter(ZipPackageSession session, StylesWriter3 styles) {
		super(session);
		this.session = session;
		this.styles = styles;
	}

	/**
	 * Keeps the template's sheet parts.
	 */
	@Override
	public void visitNode(DocumentType node) {
		templateParts = new byte[SHEET_PARTS.length][];
		for (int i = 0; i < SHEET_PARTS.length; i++) {
			// visitFrame reads templateParts for every sheet after the first, so this must run
			// before it.
			templateParts[i] = session.getPackage().get(String.format(SHEET_PARTS[i], 1));
		}
	}

	/**
	 * Names the sheet's part; a sheet after the first gets its parts as copies of the template's.
	 */
	@Override
	public void visitFrame(Sheet sheet) {
		partName = String.format(SHEET_PARTS[0], sheet.getIndex());
		// Sheet 1 uses the template's parts in place; sheet 3, for example, gets
		// xl/worksheets/sheet3.xml, xl/drawings/drawing3.xml and both rels parts, all with the
		// template's bytes.
		if (sheet.getIndex() > 1) {
			for (int i = 0; i < SHEET_PARTS.length; i++) {
				session.getPackage().put(String.format(SHEET_PARTS[i], sheet.getIndex()), templateParts[i]);
			}
		}
	}

	@Override
	public void visitGroup(Sheet sheet) {
		Worksheet worksheet = sheet.getStyle();
		Node root = XmlUtil.findDescendant(xmlDocument, "worksheet");
		Node sheetData = XmlUtil.findNode(root, "sheetData");

		// cols is written only when there are columns, and before sheetData as the worksheet
		// schema requires.
		if (!worksheet.getColumns().isEmpty()) {
			Element cols = xmlDocument.createElement("cols");
			for (int column = 0; column < worksheet.getColumnCount(); column++) {
				TableColumn tableColumn = worksheet.findColumn(column);
				// Columns with no TableColumn are skipped and keep the default width.
				if (tableColumn != null) {
					Element col = xmlDocument.createElement("col");
					col.setAttribute("min", String.valueOf(column + 1));
					col.setAttribute("max", String.valueOf(column + 1));
					// Width counts digits: a 55.6pt column gives 10.0.
					col.setAttribute("width", String.valueOf(tableColumn.getWidth() / DIGIT_POINTS));
					col.setAttribute("customWidth", "1");
					cols.appendChild(col);
				}
			}
			root.insertBefore(cols, sheetData);
		}

		for (Row row : worksheet.getRows()) {
			Element rowElement = xmlDocument.createElement("row");
			// Row numbers are 1-based in the part; customHeight marks the height as set rather
			// than default.
			rowElement.setAttribute("r", String.valueOf(row.getIndex() + 1));
			rowElement.setAttribute("ht", String.valueOf(row.getHeight()));
			rowElement.setAttribute("customHeight", "1");
			for (Cell cell : row.getCells()) {
				// Gaps in a row's cells are null and write nothing.
				if (cell != null) {
					rowElement.appendChild(createCell(cell));
				}
			}
			sheetData.appendChild(rowElement);
		}

		List<CellWrite> merges = worksheet.getCellWrites();
		if (!merges.isEmpty()) {
			Element mergeCells = xmlDocument.createElement("mergeCells");
			mergeCells.setAttribute("count", String.valueOf(merges.size()));
			for (CellWrite merge : merges) {
				Element mergeCell = xmlDocument.createElement("mergeCell");
				Cell last = merge.getLastCell();
				// Each range runs from the merge's own cell to its last cell.
				mergeCell.setAttribute("ref", CellReferences.toName(merge.getColumn(), merge.getRow()) + ":"
						+ CellReferences.toName(last.getColumn(), last.getRow()));
				mergeCells.appendChild(mergeCell);
			}
			root.appendChild(mergeCells);
		}

		// the relationship that DrawingRelationshipWriter gives the sheet's drawing
		Element drawing = xmlDocument.createElement("drawing");
		drawing.setAttribute("r:id", RelationshipIdGenerator.getInstance().getRelationshipId(sheet.getIndex()));
		root.appendChild(drawing);
	}

	/**
	 * A single run holding a number makes a number cell; other text an inline rich string, one
	 * run per text run with its font.
	 */
	private Element createCell(Cell cell) {
		Element c = xmlDocument.createElement("c");
		c.setAttribute("r", CellReferences.toName(cell.getColumn(), cell.getRow()));
		// Every cell, even one without text, gets the index of its format from the styles part.
		c.setAttribute("s", String.valueOf(styles.getCellXfIndex(cell)));
		List<TextRun> runs = cell.getRuns();
		if (runs.isEmpty()) {
			return c;
		}
		// Only a lone run can become a number; 12 split over two runs is written as text.
		if (runs.size() == 1 && isNumber(runs.get(0).getText())) {
			Element v = xmlDocument.createElement("v");
			// The text goes in unchanged and without a t attribute, so the cell takes the default
			// numeric type.
			v.setTextContent(runs.get(0).getText());
			c.appendChild(v);
			return c;
		}
		c.setAttribute("t", "inlineStr");
		Element is = xmlDocument.createElement("is");
		for (TextRun run : runs) {
			Element r = xmlDocument.createElement("r");
			r.appendChild(createFont(run.getTextStyle()));
			Element t = xmlDocument.createElement("t");
			// preserve keeps a run's leading and trailing spaces.
			t.setAttribute("xml:space", "preserve");
			t.setTextContent(run.getText());
			r.appendChild(t);
			is.appendChild(r);
		}
		c.appendChild(is);
		return c;
	}

	private Element createFont(TextStyle style) {
		Element rPr = xmlDocument.createElement("rPr");
		Element font = xmlDocument.createElement("rFont");
		font.setAttribute("val", style.getFamily());
		rPr.appendChild(font);
		if (style.isBold()) {
			rPr.appendChild(xmlDocument.createElement("b"));
		}
		if (style.isItalic()) {
			rPr.appendChild(xmlDocument.createElement("i"));
		}
		Element color = xmlDocument.createElement("color");
		// The rgb attribute is ARGB; the FF prefix makes the colour opaque.
		color.setAttribute("rgb", "FF" + Formats.hexRgb(style.getColor()));
		rPr.appendChild(color);
		Element size = xmlDocument.createElement("sz");
		// Unlike DrawingML, the size is in whole points, not hundredths.
		size.setAttribute("val", String.valueOf(style.getSize()));
		rPr.appendChild(size);
		if (style.isUnderline()) {
			rPr.appendChild(xmlDocument.createElement("u"));
		}
		return rPr;
	}

	/**
	 * A decimal number is written as a numeric cell value; MergedCellWriter writes ODS cells by the
	 * same rule.
	 */
	static boolean isNumber(String text) {
		// Accepts 12, -3.5, .5, 7. and 1e3; rejects 1,000 and 0x1F, and NaN and Infinity, which
		// parseDouble alone would accept.
		if (!text.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?")) {
			return false;
		}
		try {
			// Text the pattern accepts can still overflow: 1e999 parses to infinity and stays
			// text.
			return Double.isFinite(Double.parseDouble(text));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Writes the formats of all sheets' cells into the styles part, again after the document parts.
	 */
	@Override
	public void visitTextBox(DocumentExporter exporter) {
		try {
			styles.save();
		} catch (TransformerException e) {
			// The checked exception is rethrown unchecked, keeping the cause.
			throw new IllegalStateException(e);
		}
	}
}
