/*
 * Keeps an indexed list of cell formats in which a format's position in formats is its style id,
 * and indexes maps each format back to that position so equal formats can be reused. The default
 * format takes the first slot at construction, and getFormat looks formats up by id.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.VerticalAlignment;
import com.priredex.export.birt.odt.obfuscated.TextDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CellStyleRegistry {
    private List<CellFormat2> formats = new ArrayList<CellFormat2>();
    private Map<CellFormat2, Integer> indexes = new HashMap<CellFormat2, Integer>();

    public static final CellStyleRegistry create() {
        return new CellStyleRegistry();
    }

    public CellStyleRegistry() {
        // Seeding the default first means the next registered format gets id 1, because register
        // takes the current list size.
        formats.add(getDefaultFormat());
        indexes.put(getDefaultFormat(), getDefaultFormat().getStyleId()
                .getId());
    }

    public final CellFormat2 getFormat(CellStyleId id) {
        // The default format is shared and fixed, so asking for it by id is refused with
        // IllegalArgumentException instead of handing it out.
        if (id == CellStyleId.DEFAULT) {
            throw new IllegalArgumentException(
                    "Can't change default cell style.");
        }
        return formats.get(id.getId());
    }

    @SuppressWarnings("unused")
    private CellFormat2 addAlignedFormat(Fill fill, TextAlign horizontal,
            VerticalAlignment vertical) {
        CellFormat2 format = new CellFormat2();
        format.setFill(fill);
        format.setHorizontalAlignment(horizontal);
        format.setVerticalAlignment(vertical);
        return register(format);
    }

    @SuppressWarnings("unused")
    private CellFormat2 addFillFormat(Fill fill) {
        CellFormat2 format = new CellFormat2();
        format.setFill(fill);
        return register(format);
    }

    @SuppressWarnings("unused")
    private CellFormat2 addFormat(Fill fill, TextAlign horizontal,
            VerticalAlignment vertical, boolean wrapText, boolean shrinkToFit,
            TextDirection order) {
        final CellFormat2 format = new CellFormat2(fill, horizontal, vertical,
                wrapText, shrinkToFit, order);
        return register(format);
    }

    private CellFormat2 addFormatWithDefaultOrder(Fill fill,
            TextAlign horizontal, VerticalAlignment vertical,
            boolean wrapText, boolean shrinkToFit) {
        return findOrRegister(new CellFormat2(fill, horizontal, vertical,
                wrapText, shrinkToFit, TextDirection.DEFAULT));
    }

    private CellFormat2 getOrAddFormat(Fill fill, TextAlign horizontal,
            VerticalAlignment vertical, boolean wrapText, boolean shrinkToFit,
            TextDirection order) {
        return findOrRegister(new CellFormat2(fill, horizontal, vertical,
                wrapText, shrinkToFit, order));
    }

    private CellFormat2 register(CellFormat2 format) {
        // The new id is the list size before adding, which keeps position and id equal. With only
        // the default in the list, the first registered format gets id 1 and lands at index 1.
        int id = formats.size();
        format.setStyleId(new CellStyleId(id));
        formats.add(format);
        indexes.put(format, id);
        return format;
    }

    private CellFormat2 findOrRegister(CellFormat2 format) {
        // The lookup relies on CellFormat2's equals and hashCode. An equal format already present
        // is returned, and the argument is discarded without getting an id.
        Integer id = indexes.get(format);
        if (id == null) {
            return register(format);
        }
        return formats.get(id);
    }

    public static CellFormat2 getDefaultFormat() {
        return CellFormat2.DEFAULT;
    }

    private List<CellFormat2> getFormats() {
        return Collections.unmodifiableList(formats);
    }
}
