/*
 * Returns a fixed freeform polygon with no guides or handles, taking those empty lists from
 * PresetShape2.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class NonPrimitiveShape extends PresetShape2 {
    public String getTypeName() {
        return "non-primitive";
    }

    public String getPath() {
        return "M 0 233 L 419 293 134 12 273 0 611 406 209 347 495 645 541 520 640 861 314 765 431 711 0 233 0 233 Z N";
    }

    @Override
    public String getViewBox() {
        // This is overridden because the getPath coordinates run to 640 by 861, while the VML path
        // and text rectangle stay in 21600 units.
        return "0 0 640 861";
    }

    public String getVmlPath() {
        return "m8472,l,3890,7602,8382,5022,9705r7200,4192l10012,14915r11588,6685l14767,12877r1810,-870l11050,6797r1810,-717xe";
    }

    public String getTextRect() {
        return "8757,7437,13917,14277";
    }
}
