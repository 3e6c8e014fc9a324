package com.priredex.export.birt23x;

/**
 * Reads option values that arrive either typed or as text.
 */
final class ParamUtil {

    private ParamUtil() {
    }

    static int getInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(value.toString().trim());
    }

    static String getString(Object value) {
        return value.toString();
    }

    static boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return Boolean.parseBoolean(value.toString().trim());
    }
}
