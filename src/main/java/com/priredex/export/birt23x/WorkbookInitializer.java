/*
 * Gives the exporter's app properties a default CellAppearance, built from a Fill explicitly set
 * to NO_FILL and with wrapping off.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.FillType;

/**
 * Prepares a new document for spreadsheet output.
 */
final class WorkbookInitializer {

    private WorkbookInitializer() {
    }

    /**
     * Sets the appearance of cells that are given no style: text at the top left, no background,
     * no wrapping.
     */
    static void initialize(DocumentExporter workbook) {
        Fill none = new Fill();
        none.setFillType(FillType.NO_FILL);
        workbook.getAppProps().setDefaultStyle(
                new CellAppearance(HorizontalAlignment.LEFT, VerticalAlignment.TOP, none, false, false));
    }
}
