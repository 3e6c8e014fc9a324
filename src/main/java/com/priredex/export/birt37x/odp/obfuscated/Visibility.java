/*
 * Maps each page visibility to the state string written for a sheet; toXml returns the same value
 * whatever format it is given.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * Whether a page (slide or sheet) is shown; toXml gives the spreadsheet sheet state.
 */
public enum Visibility {
    VISIBLE("visible"), HIDDEN("hidden");

    private final String value;

    Visibility(String value) {
        this.value = value;
    }

    public final String toXml(ExportFormat format) {
        return value;
    }
}
