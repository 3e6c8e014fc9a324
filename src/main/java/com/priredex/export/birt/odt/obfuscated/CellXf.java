/*
 * Value key for one cell format, made of a style plus fill, border and number-format ids. Equality
 * and hash cover all four final fields, so a hashed collection treats equal combinations as one
 * entry. The style must not be null, because both hashCode and equals call it.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.CellStyleId;

/**
 * One cellXfs entry of the workbook styles: a cell style with the ids of its fill, border and
 * number format. Equal entries are written once.
 */
final class CellXf {

	final CellStyleId style;
	final int fillId;
	final int borderId;
	final int numFmtId;

	CellXf(CellStyleId style, int fillId, int borderId) {
		this(style, fillId, borderId, 0);
	}

	CellXf(CellStyleId style, int fillId, int borderId, int numFmtId) {
		this.style = style;
		this.fillId = fillId;
		this.borderId = borderId;
		this.numFmtId = numFmtId;
	}

	@Override
	public final int hashCode() {
		// Example: a style hash of 1, fill 2, border 3 and format 0 give ((1*31+2)*31+3)*31+0 =
		// 31806.
		return ((style.hashCode() * 31 + fillId) * 31 + borderId) * 31 + numFmtId;
	}

	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof CellXf)) {
			return false;
		}
		CellXf other = (CellXf) obj;
		return style.equals(other.style) && fillId == other.fillId && borderId == other.borderId
				&& numFmtId == other.numFmtId;
	}
}
