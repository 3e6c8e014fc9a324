package com.priredex.export.birt23x;

interface PartWriter extends XmlPart {
    void visitTextBox(DocumentExporter child);

    void visitGroup(TableColumn2 child);

    void visitFrame(TableColumn2 child);

    void visitNode(DocumentType node);
}
