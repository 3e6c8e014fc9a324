package com.priredex.export.birt23x;

import java.util.ArrayList;
import java.util.List;

/** definition of a paragraph style */
final class ParagraphStyle {

	/**
	 * Each new paragraph takes the next id from the shared generator; that id forms its "P" style
	 * name.
	 */
	private int id = RelationshipIdGenerator.getInstance().nextId();
	private List<TextRun> runs = new ArrayList<>();
	/**
	 * Paragraphs are left-aligned unless set otherwise.
	 */
	private HorizontalAlignment alignment = HorizontalAlignment.LEFT;

	/** add one run to this paragraph */
	public void addRun(TextRun run) {
		runs.add(run);
	}

	/** get all runs of this paragraph */
	public List<TextRun> getRuns() {
		return runs;
	}

	/** get the horizontal alignment of this paragraph */
	public HorizontalAlignment getAlignment() {
		return alignment;
	}

	/** set the horizontal alignment of this paragraph */
	public void setAlignment(HorizontalAlignment alignment) {
		this.alignment = alignment;
	}

	int getId() {
		return id;
	}
}
