package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.Visibility;
import com.priredex.export.birt37x.odp.obfuscated.Worksheet;

import java.util.ArrayList;
import java.util.List;

/**
 * Page instance.
 * <p>
 * Contains content items and optionally a table.
 * Page can be registered with a name in its document.
 */
public final class Page {

    /**
     * A list of {@code Shape} within the page.
     */
    private List<Shape> items = null;
    /**
     * The table of the page (optional).
     */
    public Worksheet table = null;
    /**
     * Page visibility (hidden or visible).
     */
    public Visibility visibility = Visibility.VISIBLE;

    // The parent document.
    private final ExportDocument document;

    // The page number.
    public final int pageNumber;

    // Default name prefix for pages without explicit names.
    private static final String DEFAULT_NAME_PREFIX = "Page";

    /**
     * Constructs this page for the specified page number.
     *
     * @param doc the parent document
     * @param pageNumber the page number
     * @param name the page name for mapping
     */
    Page(ExportDocument doc, int pageNumber, String name) {
        this.document = doc;
        this.pageNumber = pageNumber;
        registerPageName(name);
    }

    /**
     * Constructs this page for the specified page number.
     * <p>
     * The page name is generated as "Page" plus the page number.
     * </p>
     *
     * @param doc the parent document
     * @param pageNumber the page number
     */
    Page(ExportDocument doc, int pageNumber) {
        // Example: page 3 is registered as "Page3".
        this(doc, pageNumber, DEFAULT_NAME_PREFIX + pageNumber);
    }

    /**
     * Returns the page number.
     *
     * @return The page number
     */
    public final int getPageNumber() {
        return pageNumber;
    }

    /**
     * Page index.
     *
     * @return Returns the index.
     */
    public final int getPageIndex() {
        // The index is zero-based while the page number starts at 1. Example: page 1 has index 0.
        return pageNumber - 1;
    }

    /**
     * Adds a content item.
     *
     * @param item the content item
     */
    public final void addItem(Shape item) {
        getItems().add(item);
    }

    /**
     * Returns content items.
     *
     * @return a list of {@code Shape}(s)
     */
    public final List<Shape> getItems() {
        // The list is created lazily, so this never returns null.
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    /**
     * Inserts a content item after a specified item.
     *
     * @param ref the reference item
     * @param item the new item to be added
     */
    private void insertItemAfter(Shape ref, Shape item) {
        int refIndex = getItems().indexOf(ref);
        // If ref is absent, indexOf returns -1 and the item is inserted at position 0.
        getItems().add(refIndex + 1, item);
    }

    /**
     * Returns the table of the page, creating it if it is not defined yet.
     *
     * @return the {@code Worksheet} of the page
     */
    public final Worksheet getTable() {
        // Calling this creates an empty table, after which hasTable() returns true.
        if (table == null) {
            table = new Worksheet();
        }
        return table;
    }

    /**
     * Checks if a table is defined in this page.
     *
     * @return {@code true} if a table is defined, otherwise returns {@code false}
     */
    public final boolean hasTable() {
        return table != null;
    }

    /**
     * Returns the name of this page.
     *
     * @return name of this page
     */
    public final String getPageName() {
        // Names are looked up by zero-based index, the same key registerPageName uses.
        return this.document.getPageName(pageNumber - 1);
    }

    /**
     * Adds a page name-number mapping to the document.
     *
     * @param name page name
     */
    private void registerPageName(String name) throws IllegalArgumentException {
        // A null name registers nothing, and the page can still be built.
        if (name != null) {
            this.document.registerPageName(name, Integer.valueOf(pageNumber - 1));
        }
    }

    /**
     * Returns current page visibility.
     *
     * @return the page visibility
     */
    public final Visibility getVisibility() {
        return this.visibility;
    }

    /**
     * Sets the page visibility.
     *
     * @param v page visibility type
     */
    private void setVisibility(Visibility v) {
        this.visibility = v;
    }
}
