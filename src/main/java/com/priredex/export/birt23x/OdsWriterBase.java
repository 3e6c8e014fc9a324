/*
 * Base of the ODS column and cell writers. writeRepeated walks indices 0 to count-1, creates a
 * fresh element for each and lets the subclass's writeRow fill it, replace it or drop it. A
 * subclass that folds the following indices into one element returns null for them and calls
 * setRepeat on the first. setSheet must be called before writing, because subclasses read
 * worksheet in writeRow.
 */
package com.priredex.export.birt23x;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a run of ODS table elements (columns, rows or cells) of a worksheet, each of which may
 * stand for the ones after it through a repeat count.
 */
abstract class OdsWriterBase
{
	protected final Document document;
	protected Worksheet worksheet;
	/** Name of the attribute that holds the repeat count of the elements being written. */
	protected String repeatAttribute;

	OdsWriterBase(Document document)
	{
		this.document = document;
	}

	void setSheet(Worksheet worksheet)
	{
		this.worksheet = worksheet;
	}

	/**
	 * Creates one element per index and has it filled in by {@link #writeRow}; the elements kept
	 * are inserted before the first child named before, or appended when there is none.
	 *
	 * @param count number of indices
	 * @param parent element receiving the elements
	 * @param name element name
	 * @param repeatAttribute name of the repeat count attribute
	 * @param before name of the child the elements go in front of, or null
	 */
	void writeRepeated(int count, Node parent, String name, String repeatAttribute, String before)
	{
		this.repeatAttribute = repeatAttribute;
		// The anchor is looked up once, so every element lands before the same child in index
		// order. With a null anchor, insertBefore appends.
		Node next = before != null ? XmlUtil.findNode(parent, before) : null;
		for (int index = 0; index < count; index++)
		{
			Node node = writeRow(document.createElement(name), index);
			if (node != null)
				parent.insertBefore(node, next);
		}
	}

	/**
	 * Fills in the element of one index.
	 *
	 * @param element new element
	 * @param index index of the column, row or cell
	 * @return the node to insert (the element or one in its place), or null when an earlier
	 *         element's repeat count already covers this index
	 */
	abstract Node writeRow(Node element, int index);

	/** Sets the repeat count when more than one element is covered. */
	protected void setRepeat(Element element, int count)
	{
		// A count of 1 leaves the attribute out, which ODF reads as a single element.
		if (count > 1)
			element.setAttribute(repeatAttribute, String.valueOf(count));
	}
}
