/*
 * Serves as a value key for run fonts: equals and hashCode compare all seven name fields, theme
 * slots included, with null equal only to null.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * The fonts of a text run: a family name and the faces for Latin, East Asian and complex-script
 * text. The theme slots name theme fonts in word-processing output.
 */
public final class BrushStyle {

    public String name;
    public String latin;
    public String eastAsian;
    public String complexScript;
    String latinTheme;
    String eastAsianTheme;
    String complexScriptTheme;

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public final int hashCode() {
        int h = 1;
        for (String s : new String[] {name, latin, eastAsian, complexScript, latinTheme, eastAsianTheme, complexScriptTheme}) {
            // A 31-based polynomial hash that counts null as 0. With all seven fields null it
            // folds to 31^7, which wraps in int to 1742810335.
            h = 31 * h + (s == null ? 0 : s.hashCode());
        }
        return h;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so comparing classes behaves like instanceof while also rejecting
        // null.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BrushStyle b = (BrushStyle) o;
        return same(name, b.name) && same(latin, b.latin) && same(eastAsian, b.eastAsian)
                && same(complexScript, b.complexScript) && same(latinTheme, b.latinTheme)
                && same(eastAsianTheme, b.eastAsianTheme) && same(complexScriptTheme, b.complexScriptTheme);
    }
}
