/*
 * Builds ODS automatic styles for spreadsheet tables in two phases. First, addColumns walks each
 * page's table and gives a generated name to each distinct column width, row height,
 * format-plus-borders pair and text style, kept in insertion-ordered maps. Then writeStyles
 * registers a copier rule that emits a style:style for every collected entry, in the order the
 * names were handed out. All addColumns calls must come before the copier reaches the end of
 * automatic-styles; names handed out after that are never written.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.ColumnModel;
import com.priredex.export.birt.odt.obfuscated.ElementLookup;
import com.priredex.export.birt.odt.obfuscated.ElementRef;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.UnitConverter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * The automatic styles of the spreadsheet tables: one per column width ("co"), row height ("ro"),
 * cell format with its borders ("ce") and text style of the cell runs ("ct"). addColumns collects
 * them from each sheet while the sheet styles are written; writeStyles has them written after
 * those, at the end of office:automatic-styles.
 */
public final class ColumnStyleWriter {

	private final XmlStreamHandler writer;
	private final ExportDocument document;
	/**
	 * Keyed by width in points, so every column of the same width shares one style.
	 */
	private final Map<Float, String> columnStyles = new LinkedHashMap<Float, String>();
	private final Map<Float, String> rowStyles = new LinkedHashMap<Float, String>();
	private final Map<List<Object>, String> cellStyles = new LinkedHashMap<List<Object>, String>();
	private final Map<TextStyle, String> textStyles = new LinkedHashMap<TextStyle, String>();

	ColumnStyleWriter(XmlStreamHandler writer, ExportDocument document) {
		this.writer = writer;
		this.document = document;
	}

	/**
	 * Collects the styles the table of the page uses; a page without a table has none.
	 */
	final void addColumns(Page page) {
		if (!page.hasTable()) {
			return;
		}
		Worksheet sheet = page.getTable();
		// The placeholder column, row and empty cell are named before the sheet's own entries, so
		// on the first table page they take co1, ro1 and ce1.
		columnStyleName(ColumnModel.NONE);
		for (int i = 0; i < sheet.getColumnCount(); i++) {
			// Null column and cell slots are skipped rather than named.
			if (sheet.getColumn(i) != null) {
				columnStyleName(sheet.getColumn(i));
			}
		}
		rowStyleName(Row.NO_ROW);
		cellStyleName(CellFormat.EMPTY);
		for (Row row : sheet.getRows()) {
			rowStyleName(row);
			for (CellFormat cell : row.getCells()) {
				if (cell != null) {
					cellStyleName(cell);
					for (TextRun run : cell.getConditions()) {
						textStyleName(run.style);
					}
				}
			}
		}
	}

	public final String columnStyleName(ColumnModel column) {
		return nameFor(columnStyles, column.getWidth(), "co");
	}

	public final String rowStyleName(Row row) {
		return nameFor(rowStyles, row.getHeight(), "ro");
	}

	/** Cells of one format and one set of borders share a style. */
	public final String cellStyleName(CellFormat cell) {
		// Arrays.asList gives a list whose equality is element-wise, so two cells share a name
		// when their style ids and border sets are equal, even if the cells differ.
		return nameFor(cellStyles, Arrays.<Object>asList(cell.getStyleId(), cell.getBorders()), "ce");
	}

	public final String textStyleName(TextStyle style) {
		return nameFor(textStyles, style, "ct");
	}

	private static <K> String nameFor(Map<K, String> names, K key, String prefix) {
		String name = names.get(key);
		if (name == null) {
			// Names count up per map from 1. The first width seen becomes co1 and a second
			// distinct width co2, while a repeated width gets its existing name back.
			name = prefix + (names.size() + 1);
			names.put(key, name);
		}
		return name;
	}

	/**
	 * Has the collected styles written before the end tag of office:automatic-styles.
	 */
	final void writeStyles() {
		ElementRef styles = ElementLookup.forWriter(writer).elementNamed(new QualifiedName("office", "automatic-styles"));
		// The rule's start condition never fires and its end is the automatic-styles element, so
		// the step runs once, when that element closes.
		writer.handler.addRule(new ElementWriter(new StreamStep() {
			@Override
			public void run() throws XMLStreamException {
				writeCollected();
			}
		}, ElementRef.ALWAYS_FALSE, styles));
	}

	private void writeCollected() throws XMLStreamException {
		for (Map.Entry<Float, String> column : columnStyles.entrySet()) {
			startStyle(column.getValue(), "table-column");
			writer.startElement("style", "table-column-properties");
			writer.writeAttribute("fo", "break-before", "auto");
			writer.writeAttribute("style", "column-width", length(column.getKey()));
			writer.endElement();
			writer.endElement();
		}
		for (Map.Entry<Float, String> row : rowStyles.entrySet()) {
			startStyle(row.getValue(), "table-row");
			writer.startElement("style", "table-row-properties");
			writer.writeAttribute("style", "row-height", length(row.getKey()));
			writer.writeAttribute("fo", "break-before", "auto");
			writer.writeAttribute("style", "use-optimal-row-height", "false");
			writer.endElement();
			writer.endElement();
		}
		for (Map.Entry<List<Object>, String> cell : cellStyles.entrySet()) {
			// The key list holds the style id at index 0 and the border set at index 1, matching
			// how cellStyleName built it.
			writeCellStyle(cell.getValue(), (CellStyleId) cell.getKey().get(0), (BorderSet) cell.getKey().get(1));
		}
		// Text styles are written through a StyleWriter in ODS mode, each under its collected ct
		// name.
		StyleWriter textWriter = new StyleWriter(writer, ExportFormat.ODS);
		for (Map.Entry<TextStyle, String> text : textStyles.entrySet()) {
			textWriter.writeNamedTextStyle(text.getKey(), text.getValue());
		}
	}

	/**
	 * table-cell-properties with the fill, the vertical alignment, the wrapping and the borders of
	 * the cell, then paragraph-properties with its horizontal alignment.
	 */
	private void writeCellStyle(String name, CellStyleId id, BorderSet borders) throws XMLStreamException {
		// The default id resolves to CellFormat2.DEFAULT directly instead of being looked up in
		// the document's registry.
		CellFormat2 format = id == CellStyleId.DEFAULT ? CellFormat2.DEFAULT : document.getFontRegistry().getFormat(id);
		startStyle(name, "table-cell");
		writer.writeAttribute("style", "parent-style-name", "Default");
		writer.startElement("style", "table-cell-properties");
		Fill fill = format.getFill();
		// Only a solid fill becomes a background colour; other fill types leave the cell without
		// one.
		if (fill != null && fill.getType() == FillType.SOLID) {
			writer.writeAttribute("fo", "background-color", ColorFormatter.toHashColor(fill.getColor()));
		}
		if (format.getVerticalAlignment() != null) {
			writer.writeAttribute("style", "vertical-align", format.getVerticalAlignment().valueFor(ExportFormat.ODS));
		}
		if (format.isWrapText()) {
			writer.writeAttribute("fo", "wrap-option", "wrap");
		}
		if (borders != null) {
			writeBorder("fo", "border-left", borders.getLeft());
			writeBorder("fo", "border-right", borders.getRight());
			writeBorder("fo", "border-top", borders.getTop());
			writeBorder("fo", "border-bottom", borders.getBottom());
		}
		// This closes table-cell-properties; the final endElement below closes the style:style
		// opened by startStyle.
		writer.endElement();
		if (format.getHorizontalAlignment() != null) {
			writer.startElement("style", "paragraph-properties");
			writer.writeAttribute("fo", "text-align", format.getHorizontalAlignment().valueFor(ExportFormat.ODS));
			writer.endElement();
		}
		writer.endElement();
	}

	/** A side is written as "width style colour", a dashed line as dashed. */
	private void writeBorder(String prefix, String side, BorderStyleId id) throws XMLStreamException {
		if (id == null) {
			return;
		}
		Border line = document.getImageRegistry().getBorder(id).getLines();
		DashStyle style = line.getStyle();
		// No style or NO_LINE maps to none, SOLID maps to solid, and every other dash style maps
		// to dashed.
		String kind = style == null || style == DashStyle.NO_LINE ? "none" : style == DashStyle.SOLID ? "solid" : "dashed";
		writer.writeAttribute(prefix, side, length(line.getWidth()) + " " + kind + " " + ColorFormatter.toHashColor(line.getColor()));
	}

	private void startStyle(String name, String family) throws XMLStreamException {
		// Leaves style:style open; each caller adds its property elements and closes it with its
		// own endElement.
		writer.startElement("style", "style");
		writer.writeAttribute("style", "name", name);
		writer.writeAttribute("style", "family", family);
	}

	private static String length(float points) {
		// Point values go through UnitConverter.convert and are then formatted by
		// ColorFormatter.toCentimeters for the length attributes.
		return ColorFormatter.toCentimeters(UnitConverter.convert(points));
	}
}
