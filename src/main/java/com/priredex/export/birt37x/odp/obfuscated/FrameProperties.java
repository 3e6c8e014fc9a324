package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.VerticalAlignment;
import com.priredex.export.birt.odt.obfuscated.TextDirection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Text frame settings: paragraphs, direction, vertical alignment, insets, wrapping and clipping.
 * The insets start at zero, wrap at true and clip at false.
 */
public final class FrameProperties {

	public final VerticalAlignment getVerticalAlign()
	{return verticalAlign;}

	public final void setVerticalAlign(final VerticalAlignment vertical)
	{this.verticalAlign = vertical;}

	public final void addParagraph(final Paragraph parag)
	{paragraphs.add(parag);}

	/**
	 * Allows to return the list of paragraphs.
	 *
	 * @return the list - it can never be null
	 */
	public final List<Paragraph> getParagraphs()
	{return paragraphs;}

	public final boolean isWrap()
	{return wrap;}

	public final void setWrap(boolean wrap)
	{this.wrap = wrap;}

	/**
	 * True once at least one paragraph was added; the list itself is never null.
	 */
	public final boolean hasParagraphs()
	{if ( this.paragraphs.size() > 0 ) return true; else return false;}

	public final TextDirection getDirection()
	{return direction;}

	private void setDirection(final TextDirection direction)
	{this.direction = direction;}

	public final int getLeftInset()
	{return leftInset;}

	private void setLeftInset(final int leftInset)
	{this.leftInset = leftInset;}

	public final int getTopInset()
	{return topInset;}

	private void setTopInset(final int topInset)
	{this.topInset = topInset;}

	public final int getRightInset()
	{return rightInset;}

	private void setRightInset(final int rightInset)
	{this.rightInset = rightInset;}

	public final int getBottomInset()
	{return bottomInset;}

	private void setBottomInset(final int bottomInset)
	{this.bottomInset = bottomInset;}

	private void clearParagraphs()
	{this.paragraphs.clear();}

	private void addAllParagraphs(final Collection<? extends Paragraph> paragraphs)
	{this.paragraphs.addAll(paragraphs);}

	public final boolean isClip()
	{return clip;}

	private void setClip(final boolean clip)
	{this.clip = clip;}

	/**
	 * Retrieves the list of all the hyperlinks in the entire element.
	 *
	 * @return the list - can never be null
	 */
	final List<HyperlinkTarget> getHyperlinks() {
		final List<HyperlinkTarget> targets = new ArrayList<HyperlinkTarget>();
		// Only spans that report a hyperlink contribute, in paragraph and span order; an empty
		// frame gives an empty list.
		if ( this.hasParagraphs() ) for ( final Paragraph paragraph : this.paragraphs ) {
			for ( final TextRun span : paragraph.runs ) {
				if ( span.hasHyperlink() ) {
					targets.add(span.hyperlink);
				}
			}
		}
		return targets;
	}

	// ** fields ** //

	/** List of the paragrahs in this frame element. */
	public List<Paragraph> paragraphs = new ArrayList<Paragraph>();
	/** Direction for the text that flows in the frame. */
	TextDirection direction = TextDirection.DEFAULT;

	/** Vertical alignment */
	public VerticalAlignment verticalAlign = VerticalAlignment.TOP;
	/** Left frame text inset */

	int leftInset = 0;
	/** Top frame text inset */

	int topInset = 0;
	/** Right frame text inset */

	int rightInset = 0;
	/** Bottom frame text inset */
	int bottomInset = 0;

	/**
	 * Wrap the content into multiple rows?
	 */
	public boolean wrap = true;

	/**
	 * Whether to clip the content or to make the frame taller.
	 */
	boolean clip = false;

	/** The shape grows to fit its text. */
	public boolean autoFit = false;

	/** The text follows the shape's contour. */
	boolean fitToContour = false;

	/** Same as hasParagraphs: a frame holds content when it has a paragraph. */
	public final boolean hasContent()
	{return hasParagraphs();}

}
