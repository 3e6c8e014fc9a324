package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Value in the merged-cell map: the top-left cell holds the merge, covered cells hold null.
 */
public final class CellHolder {

	/**
	 * Create cell holder.
	 *
	 * @param mc merged cell to hold, may be null
	 */
	public CellHolder(final MergedCell mc) {
		this.cell = mc;
	}

	/**
	 * Allow to return the held cell value.
	 *
	 * @return the merged cell - it can be <code>null</code>
	 */
	final MergedCell getCell() {
		return cell;
	}

	// ** fields ** //

	/** The merged cell that we hold. */
	public final MergedCell cell;

}
