/*
 * Builds lists of fills, border sets, number format strings and cell style combinations (CellXf)
 * with no duplicates, where a value's position in its list becomes its id in styles.xml.
 * registerCell resolves a cell's format, registers each component by equality and returns the
 * position of the matching or newly added combination. StylesPart later walks the same lists in
 * order to write them, so the ids match what the worksheets reference.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.BorderSet;
import com.priredex.export.birt37x.odp.obfuscated.CellFormat;
import com.priredex.export.birt37x.odp.obfuscated.CellFormat2;
import com.priredex.export.birt37x.odp.obfuscated.CellStyleId;
import com.priredex.export.birt37x.odp.obfuscated.CellStyleRegistry;
import com.priredex.export.birt37x.odp.obfuscated.CellValueType;
import com.priredex.export.birt37x.odp.obfuscated.Fill;

import java.util.ArrayList;
import java.util.List;

/** Tracks fills, borders, number formats, and cell XF combinations for styles.xml. */
final class StyleRegistry {

	/**
	 * Custom number format ids begin here: the first registered format gets 165, the second 166.
	 */
	private static final int STYLE_INDEX_OFFSET = 165;

	List<Fill> fills = new ArrayList<Fill>();
	List<BorderSet> borders = new ArrayList<BorderSet>();
	List<String> numberFormats = new ArrayList<String>();
	List<CellXf> cellXfs = new ArrayList<CellXf>();

	ExportDocument context;

	StyleRegistry(final ExportDocument context) {
		this.context = context;

		// Reserved fills:
		fills.add(new Fill()); // none
		// The two placeholder fills hold indexes 0 and 1, so registered fills begin at index 2;
		// StylesPart writes those two reserved fills itself and skips the first two list entries.
		fills.add(new Fill()); // gray125

		// Default border:
		borders.add(BorderSet.DEFAULT);

		// Default cell style:
		cellXfs.add(new CellXf(CellStyleId.DEFAULT, 0, 0));
	}

	/** @return the styleId usable in the worksheet XML */
	final int registerCell(final CellFormat cell) {
		final CellStyleRegistry fontRegistry = this.context.getFontRegistry();

		CellFormat2 format = CellFormat2.DEFAULT;
		final CellStyleId style = cell.getStyleId();
		// The default style is not looked up in the registry; CellFormat2.DEFAULT stands in for
		// it.
		if (style != CellStyleId.DEFAULT) {
			format = fontRegistry.getFormat(style);
		}

		// Register fill:

		int fillId = 0;
		final Fill fill = format.getFill();
		// Reuses the index of an equal fill if there is one; otherwise the fill is appended and
		// gets the next index.
		if (((fillId = fills.indexOf(fill)) < 0)) {
			fillId = registerFill(fill);
		}

		// Register border:

		BorderSet border = BorderSet.DEFAULT;
		// A cell without borders falls back to BorderSet.DEFAULT, which the constructor placed at
		// index 0.
		if (cell.hasBorders())
			border = cell.getBorders();

		int borderId = 0;
		if (((borderId = borders.indexOf(border)) < 0)) {
			borderId = registerBorder(border);
		}

		// Register number format:

		final int numFmtId = registerNumberFormat(cell);

		// Register combination:

		final CellXf xf = new CellXf(style, fillId, borderId, numFmtId);
		// Combinations are compared with equals, so two cells with the same style, fill, border
		// and format share one id; a new combination is appended and gets size minus one, e.g. 1
		// for the first one after the default.
		int styleId = cellXfs.indexOf(xf);
		if (styleId < 0) {
			cellXfs.add(xf);
			styleId = cellXfs.size() - 1;
		}
		return styleId;
	}

	/** @return the numFmtId usable in the XF definition */
	private int registerNumberFormat(final CellFormat cell) {
		int numFmtId = 0;
		final String numberFormat = cell.getNumberFormat();
		// Only NUMBER cells with a format get a custom id; every other cell keeps 0. For example,
		// "0.00" registered first sits at index 0 and returns 165 each time it is seen.
		if (cell.getValueType() == CellValueType.NUMBER && numberFormat != null) {
			numFmtId = numberFormats.indexOf(numberFormat);
			if (numFmtId < 0) {
				numberFormats.add(numberFormat);
				numFmtId = numberFormats.size() - 1 + STYLE_INDEX_OFFSET;
			} else {
				numFmtId += STYLE_INDEX_OFFSET;
			}
		}
		return numFmtId;
	}

	private int registerBorder(BorderSet border) {
		int borderId = borders.indexOf(border);
		if (borderId < 0) {
			borders.add(border);
			borderId = borders.size() - 1;
		}
		return borderId;
	}

	private int registerFill(Fill fill) {
		int fillId = fills.indexOf(fill);
		if (fillId < 0) {
			fills.add(fill);
			fillId = fills.size() - 1;
		}
		return fillId;
	}

	final List<Fill> getFills() {
		return fills;
	}

	final List<BorderSet> getBorders() {
		return borders;
	}

	final List<String> getNumberFormats() {
		return numberFormats;
	}

	final List<CellXf> getCellXfs() {
		return cellXfs;
	}

	/**
	 * This also removes the reserved fills, the default border and the default combination, so ids
	 * handed out afterwards start at 0 with no placeholders.
	 */
	final void clearAll() {
		cellXfs.clear();
		fills.clear();
		borders.clear();
		numberFormats.clear();
	}

	/**
	 * Turns a list index into the id written to XML, matching registerNumberFormat: index 2
	 * becomes "167".
	 */
	static String toNumFmtId(final int id) {
		return String.valueOf(id + STYLE_INDEX_OFFSET);
	}
}
