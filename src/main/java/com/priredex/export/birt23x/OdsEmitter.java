/*
 * Ties the ODS format to the old layout pipeline; all event handling comes from OldLayoutEmitter
 * and the format emitter it wraps.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * Emitter of the format "ods_by_priredex": the report as an ODS spreadsheet, one sheet per page.
 */
public final class OdsEmitter extends OldLayoutEmitter {

    public OdsEmitter() {
        super(ExportFormat.ODS);
    }
}
