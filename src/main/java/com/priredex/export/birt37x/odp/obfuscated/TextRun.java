/*
 * Holds one run of text with an optional hyperlink target and style, plus an id taken from
 * IdGenerator when the run is created. hasHyperlink treats the NONE target as no link, and equals
 * and hashCode combine the id with the text, hyperlink and style.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class TextRun {

	public int id;

	public String text;

	public HyperlinkTarget hyperlink = null;

	public TextStyle style = null;

	public TextRun(final String text) {
		// equals and hashCode include id, so two runs with the same text, hyperlink and style are
		// equal only if their ids match.
		this.id = IdGenerator.getInstance().nextId();
		// Starts as NONE rather than null, so hasHyperlink reports false for a new run.
		this.hyperlink = HyperlinkTarget.NONE;
		this.style = null;
		this.text = text;
	}

	public final String getText() {
		return this.text;
	}

	private void setText(final String text) {
		this.text = text;
	}

	public final boolean hasHyperlink() {
		// Compares by reference against the NONE constant, so only that exact instance counts as
		// no link.
		if( this.hyperlink != HyperlinkTarget.NONE )
			return true;
		return false;
	}

	public final HyperlinkTarget getHyperlink() {
		return this.hyperlink;
	}

	public final void setHyperlink(HyperlinkTarget hyperlink) {
		// Null becomes NONE, so hasHyperlink treats a missing hyperlink as not customized.
		if (hyperlink == null) {
			hyperlink = HyperlinkTarget.NONE;
		}
		this.hyperlink = hyperlink;
	}

	public final TextStyle getStyle() {
		return style;
	}

	public final void setStyle(TextStyle style) {
		this.style = style;
	}

	final int getId() {
		return id;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((hyperlink == null) ? 0 : hyperlink.hashCode());
		// The id enters the hash just as it enters equals, so runs that are equal also hash alike.
		result = prime * result + id;
		result = prime * result + ((style == null) ? 0 : style.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		return result;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TextRun other = (TextRun) obj;
		// The fields are public and can be set to null directly, bypassing setHyperlink, so each
		// comparison handles null on either side.
		if (hyperlink == null) {
			if (other.hyperlink != null) {
				return false;
			}
		} else if (!hyperlink.equals(other.hyperlink)) {
			return false;
		}
		if (id != other.id) {
			return false;
		}
		if (style == null) {
			if (other.style != null) {
				return false;
			}
		} else if (!style.equals(other.style)) {
			return false;
		}
		if (text == null) {
			if (other.text != null) {
				return false;
			}
		} else if (!text.equals(other.text)) {
			return false;
		}
		return true;
	}
}
