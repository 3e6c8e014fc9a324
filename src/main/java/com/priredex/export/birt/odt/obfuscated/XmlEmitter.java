/*
 * Thin adapter over one BasePainter, which PageRenderer also draws on directly through the painter
 * field. The expected order is open, then startPage for each page, then close.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.BasePainter;

import java.io.IOException;

/**
 * Hands the page device's document events to the painter: open starts a new document, each page
 * starts a new page of its size in points, close writes the document to the painter's output.
 */
final class XmlEmitter {
    final BasePainter painter;

    XmlEmitter(BasePainter painter) {
        this.painter = painter;
    }

    void open() throws IOException {
        painter.flush();
    }

    void startPage(float width, float height) {
        // Width and height go to moveTo in that order.
        painter.moveTo(width, height);
    }

    void close() throws IOException, ExportException {
        painter.end();
    }
}
