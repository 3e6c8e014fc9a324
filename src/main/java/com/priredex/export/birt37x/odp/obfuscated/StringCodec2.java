/*
 * Turns every decode request into an UnsupportedOperationException, whether a string or bytes are
 * asked for, so callers only ever see the exception and never a value.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * The hidden-string helper of the licence checks. No decoder is provided: every call refuses, so
 * a licence can never be verified and the evaluation watermark is drawn.
 */
public final class StringCodec2 {

    /**
     * The private constructor keeps the class from being instantiated; only the static methods are
     * used.
     */
    private StringCodec2() {
    }

    public static String decode(String value) {
        throw new UnsupportedOperationException("Hidden strings are not decoded.");
    }

    public static String decodeString(String value) {
        throw new UnsupportedOperationException("Hidden strings are not decoded.");
    }

    public static byte[] decodeBytes(String value) {
        throw new UnsupportedOperationException("Hidden strings are not decoded.");
    }
}
