/*
 * Writes the column elements and then the row elements of one table. The column and row writers
 * share the OdsStyleWriter built in the constructor. writeTable points every writer at the given
 * worksheet before producing output, and finish resets the shared style writer.
 */
package com.priredex.export.birt23x;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

class TableXmlWriter {
    private final Document document;
    private RepeatedCellWriter columnWriter;
    private OdsStyleWriter contentWriter;
    private OdsRowWriter rowWriter;

    public TableXmlWriter(Document document) {
        this.document = document;
        this.contentWriter = new OdsStyleWriter(document);
        this.columnWriter = new RepeatedCellWriter(document, contentWriter);
        this.rowWriter = new OdsRowWriter(document, contentWriter);
    }

    /**
     * The document parameter here is the exporter and hides the DOM document field; it becomes the
     * style source before any writer runs.
     */
    void writeTable(DocumentExporter document, Sheet sheet,
            Worksheet worksheet, Node parent, Node after) {
        contentWriter.setStyleSource(document);
        contentWriter.setSheet(worksheet);
        rowWriter.setSheet(worksheet);
        columnWriter.setSheet(worksheet);

        writeColumns(sheet, worksheet, parent);
        // Columns are written before rows, under the same parent node.
        writeRows(sheet, worksheet, parent);
    }

    private void writeRows(Sheet sheet, Worksheet worksheet, Node table) {
        String name = "table:table-row";
        String repeatedAttribute = "table:number-rows-repeated";

        int rowCount = worksheet.getRowCount();
        // Unlike the column call, the last argument here is null.
        rowWriter.writeRepeated(rowCount, table, name, repeatedAttribute, null);
    }

    private void writeColumns(Sheet sheet, Worksheet worksheet,
            Node parent) {
        String name = "table:table-column";
        String repeatedAttribute = "table:number-columns-repeated";

        int colCount = worksheet.getColumnCount();
        // The column writer is passed "table:table-row" as its last argument.
        columnWriter.writeRepeated(colCount, parent, name, repeatedAttribute,
            "table:table-row");
    }

    /**
     * Resets the shared style writer, which the column and row writers both use.
     */
    void finish() {
        contentWriter.reset();
    }
}
