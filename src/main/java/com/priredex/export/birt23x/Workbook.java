package com.priredex.export.birt23x;

import java.util.LinkedList;

/**
 * This is a Java representation of a workbook: a named, ordered collection of sheets.
 */
class Workbook extends StyledItem {

	// Title of the document; not necessarily to be displayed
	private String name;

	// All sheets of this workbook
	private LinkedList<StyleSheet> sheets;

	public static Workbook create(String name) {
		return new Workbook(name);
	}

	protected Workbook(String name) {
		super(PropertyStyle.create());
		this.name = name;
		sheets = new LinkedList<>();
	}

	/** Returns the name of this workbook. The name of a workbook is usually not visible on the rendered document. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// === Methods for the access to sheets ==========================================

	/**
	 * Inserts the specified sheet at the specified index into this workbook.
	 *
	 * @param index  Index where the specified sheet is to be inserted
	 * @param sheet  Sheet to be inserted
	 * @return The given sheet
	 * @throws IllegalArgumentException If the given sheet is <tt>null</tt>
	 */
	public StyleSheet insertSheet(Object index, StyleSheet sheet) {
		if (sheet == null) {
			throw new IllegalArgumentException("Sheet can't be null.");
		}
		int idx = insertionIndex(index);
		// An unresolved or out-of-range index appends the sheet at the end instead of failing.
		if (idx < 0 || idx > sheets.size()) {
			idx = sheets.size();
		}

		sheets.add(idx, sheet);

		return sheet;
	}

	/*
	 * Inserts a new <tt>StyleSheet</tt> with specified name at specified index.
	 *
	 * @param index  The index at which to insert the new sheet. For a sheet
	 *               or sheet name, the new sheet is inserted after it.
	 * @param name   Name of the sheet
	 * @return       Inserted <tt>StyleSheet</tt>
	 */
	public StyleSheet addSheet(Object index, String name) {
		// Same placement rule as insertSheet; the new sheet gets a fresh property style.
		int idx = insertionIndex(index);
		if (idx < 0 || idx > sheets.size()) {
			idx = sheets.size();
		}
		StyleSheet sheet = StyleSheet.create(name, PropertyStyle.create());
		sheets.add(idx, sheet);
		return sheet;
	}

	/*
	 * Returns the specified <tt>StyleSheet</tt> of this workbook.
	 *
	 * @param index Index of the sheet
	 * @return      The sheet, or <tt>null</tt> if the index is out of bounds
	 */
	public StyleSheet getSheet(Object index) {
		int idx = indexOf(index);
		StyleSheet sheet = null;
		// Out-of-range indexes return null instead of throwing.
		if (idx >= 0 && idx < sheets.size()) {
			sheet = sheets.get(idx);
		}
		return sheet;
	}

	/** Returns the number of <tt>StyleSheet</tt>s in this workbook */
	public int getSheetCount() {
		return sheets.size();
	}

	/** Removes all <tt>StyleSheet</tt>s from this workbook */
	public void clearSheets() {
		sheets.clear();
	}

	// === Internal helper methods ===================================================

	/*
	 * Returns the index to use for inserting a sheet. Inserts for index Objects other than Numbers are placed after the
	 * indexed sheet.
	 */
	private int insertionIndex(Object index) {
		int idx = indexOf(index);
		// A sheet or name reference puts the new sheet after the match; a number is used directly
		// as the position.
		if (!(index instanceof Number) && idx >= 0) {
			idx++;
		}
		return idx;
	}

	/*
	 * Returns the index of the given sheet reference:
	 *   - StyleSheet: the index of the given sheet
	 *   - String: the index of the first sheet with that name
	 *   - Number: the number itself
	 * Returns -1 if no matching sheet is found.
	 */
	private int indexOf(Object index) {
		int idx = -1;
		if (index instanceof StyleSheet) {
			idx = sheets.indexOf(index);
		} else if (index instanceof String) {
			String sheetName = (String) index;

			for (int i = 0; i < sheets.size(); i++) {
				StyleSheet sh = sheets.get(i);

				// A null name only matches a sheet whose name is also null; the first match wins.
				if ((sheetName == null && sh.getName() == null)
						|| (sheetName != null && sheetName.equals(sh.getName()))) {
					idx = i;
					break;
				}
			}
		} else if (index instanceof Number) {
			// Fractional numbers are truncated by intValue.
			idx = ((Number) index).intValue();
		} else {
			// Any other reference type, null included, is rejected.
			throw new IllegalArgumentException("Invalid sheet index.");
		}

		return idx;
	}

	/** Remove and returns the <tt>StyleSheet</tt> with the specified index */
	public StyleSheet removeSheet(Object index) {
		int idx = indexOf(index);

		StyleSheet sheet = null;
		if (idx >= 0 && idx < sheets.size()) {
			sheet = sheets.remove(idx);
		}

		return sheet;
	}

	/**
	 * Changes the name of the sheet with the given index. This method fails when the index is out of bounds. No <tt>IndexOutOfBoundsException</tt> will be thrown.
	 * @return Returns whether the rename was successful.
	 */
	public boolean renameSheet(Object index, String name) {
		boolean ret;

		// this method fails quietly
		int idx = indexOf(index);
		if (idx >= 0 && idx < sheets.size()) {
			StyleSheet sh = sheets.get(idx);
			sh.setName(name);
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}
}
