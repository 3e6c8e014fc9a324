package com.priredex.export.birt23x;

/**
 * A piece of text with one font, optionally linked.
 */
final class TextRun {

	/**
	 * Each run takes the next id from the shared generator; it names the run's text style.
	 */
	private final int id = RelationshipIdGenerator.getInstance().nextId();
	private final String text;
	private TextStyle textStyle = new TextStyle("Arial");
	private Hyperlink hyperlink = Hyperlink.NONE;

	TextRun(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public TextStyle getTextStyle() {
		return textStyle;
	}

	public void setTextStyle(TextStyle textStyle) {
		this.textStyle = textStyle;
	}

	int getId() {
		return id;
	}

	public boolean isHyperlink() {
		return hyperlink != Hyperlink.NONE;
	}

	public Hyperlink getHyperlink() {
		return hyperlink;
	}

	public void setHyperlink(Hyperlink hyperlink) {
		this.hyperlink = hyperlink;
	}
}
