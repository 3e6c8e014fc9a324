package com.priredex.export.birt23x;

import java.util.HashMap;

import org.eclipse.birt.report.engine.content.IStyle;

/**
 * <p>
 * StyleCache interns CellStyle instances, so that equal styles share one instance.
 * </p>
 *
 * <p>
 * CellStyle instances are used as search keys and creation templates.
 * {@link CellStyle#hashCode} is used as hash code provider.
 * </p>
 */

class StyleCache {

    /**
     * Maps each style to its canonical instance; keys rely on CellStyle equals and hashCode.
     */
    private HashMap<CellStyle, CellStyle> cache = new HashMap<CellStyle, CellStyle>();

    public StyleCache() {
    }

    /**
     * The first equal style passed in becomes the canonical one and is returned for every later
     * equal style.
     */
    public CellStyle intern(CellStyle cs) {
        Object styled = cache.get(cs);

        if (styled == null) {
            cache.put(cs, cs);
        } else {
            cs = (CellStyle) styled;
        }

        return cs;
    }

    /**
     * Works on a copy, so the argument is never changed even when its interned twin is shared.
     */
    public CellStyle internWithStyle(CellStyle cs, IStyle style) {
        CellStyle copy = CellStyle.copyOf(cs);
        copy.setStyle(style);
        return intern(copy);
    }

    public CellStyle internWithWidth(CellStyle cs, double dwidth) {
        // set default if width does not make sense
        dwidth = dwidth < 0 ? -1 : dwidth;
        CellStyle copy = CellStyle.copyOf(cs);
        copy.setWidth(dwidth);
        return intern(copy);
    }
}
