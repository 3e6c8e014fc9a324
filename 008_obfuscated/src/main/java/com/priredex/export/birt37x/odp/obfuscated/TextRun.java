package com.priredex.export.birt37x.odp.obfuscated;

final class TextRun {

	int id;

	String name;

	HyperlinkTarget state = null;

	TextModifier modifier = null;

	public TextRun(final String text) {
		// equals and hashCode include id, so two runs with the same text, state and modifier are
		// equal only if their ids match.
		this.id = IdGenerator.getInstance().nextId();
		this.state = HyperlinkTarget.NONE;
		this.modifier = null;
		this.name = text;
	}

	public final String getName() {
		return this.name;
	}

	private void setName(final String name) {
		this.name = name;
	}

	public final boolean isCustomized() {
		if( this.state != HyperlinkTarget.NONE )
			return true;
		return false;
	}

	public final HyperlinkTarget getState() {
		return this.state;
	}

	private void setState(HyperlinkTarget state) {
		// Null becomes NONE, so isCustomized treats a missing state as not customized.
		if (state == null) {
			state = HyperlinkTarget.NONE;
		}
		this.state = state;
	}

	public final TextModifier getModifier() {
		return modifier;
	}

	public final void setModifier(TextModifier modifier) {
		this.modifier = modifier;
	}

	final int getId() {
		return id;
	}

	/**
	 * Covers the same fields as equals. The fields are mutable, so changing one while the run sits
	 * in a hash set or map makes it unreachable there.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		result = prime * result + id;
		result = prime * result + ((modifier == null) ? 0 : modifier.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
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
		if (state == null) {
			if (other.state != null) {
				return false;
			}
		} else if (!state.equals(other.state)) {
			return false;
		}
		if (id != other.id) {
			return false;
		}
		if (modifier == null) {
			if (other.modifier != null) {
				return false;
			}
		} else if (!modifier.equals(other.modifier)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}
}
