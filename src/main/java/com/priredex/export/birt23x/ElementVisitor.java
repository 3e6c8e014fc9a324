package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.ExportException;

import java.io.IOException;

/**
 * <p>
 * Element Visitor implements the Visitor pattern
 * (GOF) with some close to it modifications (interface visitors).
 * </p>
 */
interface ElementVisitor {

    /**
     * <p>
     * Visit accepting {@link DocumentExporter exporter}
     * </p>
     *
     * @param exporter exporter to visit
     *
     * @throws IOException an I/O error occurs
     * @throws ExportException an exceptional export condition occurs
     */

    public void visit(DocumentExporter exporter) throws IOException, ExportException;

    /**
     * Shared visitor that ignores the exporter; usable wherever a visitor is required but nothing
     * should be written.
     */
    ElementVisitor NOOP = new ElementVisitor() {

        @Override
        public void visit(DocumentExporter exporter) throws IOException {
            // do nothing
        }

    };

}
