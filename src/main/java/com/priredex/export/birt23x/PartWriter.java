/*
 * Declares one visit callback for each of four kinds of child, on top of the XmlPart contract.
 */
package com.priredex.export.birt23x;

interface PartWriter extends XmlPart {
    void visitTextBox(DocumentExporter child);

    void visitGroup(Sheet child);

    void visitFrame(Sheet child);

    void visitNode(DocumentType node);
}
