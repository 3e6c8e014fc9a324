/*
 * Gathers the distinct texture images used as fills across all sheets of an export.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.FillType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class TextureCollector {

	private List<BackgroundImage> entries = new ArrayList<BackgroundImage>();

	void collectTextures(final DocumentExporter document) {
		final List<Sheet> slides = document.getSheets();
		final int len = slides.size();
		Sheet c;
		List<LayoutElement> cells;
		Fill f;
		// Sheets are walked from last to first, so for a shared image the entry kept comes from
		// the highest-indexed sheet that uses it.
		for (int i = len - 1; i >= 0; i--) {
			c = slides.get(i);
			cells = c.getCells();
			for (final Iterator<LayoutElement> it = cells.iterator(); it.hasNext();) {
				final LayoutElement element = it.next();
				f = element.getFill();
				// Each cell must have a fill, because getFillType is called on it without a check.
				if (f.getFillType() == FillType.TEXTURE) {
					this.addEntry(f.getTexture());
				}
			}
		}
	}

	void addEntry(final BackgroundImage bg) {
		for (final BackgroundImage bkg : this.entries) {
			// A repeat image is not stored again; it takes the stored entry's resolution instead.
			// For example, if sheets 1 and 2 share image A, sheet 1's texture gets sheet 2's
			// resolution.
			if (bkg.sameImageAs(bg)) {
				bg.setResolution(bkg.getResolution());
				return;
			}
		}
		this.entries.add(bg);
	}

	List<BackgroundImage> getEntries() {
		// Returns the live list, so changes made by callers show up here.
		return this.entries;
	}

	void clear() {
		this.entries.clear();
	}

}
