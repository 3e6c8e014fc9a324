/*
 * Holds a paragraph's runs in the order they were added, with optional properties; a null
 * properties field means the paragraph has no style of its own.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.util.ArrayList;
import java.util.List;

/**
 * A paragraph of a text frame: its runs in order and its optional paragraph properties. The name
 * is the id as text; writers name the paragraph's style "P" plus the name.
 */
public final class Paragraph {

    /**
     * Each new paragraph takes the next id from the shared generator when it is built, and name is
     * that same number as text.
     */
    public final int id = IdGenerator.getInstance().nextId();
    public final String name = String.valueOf(id);
    public ParagraphStyle properties;
    public final List<TextRun> runs = new ArrayList<TextRun>();

    public final void addRun(TextRun run) {
        runs.add(run);
    }
}
