/*
 * Registers the XLSX export format with the old-layout emitter by passing ExportFormat.XLSX to its
 * constructor.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

/**
 * Emitter of the format "xlsx_by_priredex": the report as an XLSX workbook, one sheet per page.
 */
public final class XlsxEmitter extends OldLayoutEmitter {

    public XlsxEmitter() {
        super(ExportFormat.XLSX);
    }
}
