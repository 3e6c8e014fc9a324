/*
 * Acts as the page device for layout output. The constructor opens an XmlEmitter over the given
 * painter, each newPage replaces the current PageRenderer with a new one sharing that emitter, and
 * close closes the emitter.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.BasePainter;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.birt.report.engine.layout.emitter.IPage;
import org.eclipse.birt.report.engine.layout.emitter.IPageDevice;

public final class OdtPageDevice implements IPageDevice {
    private XmlEmitter emitter;
    private PageRenderer currentPage;

    public OdtPageDevice(BasePainter cache, OutputStream out, String title, String comments, String subject, String keywords)
            throws IOException {
        this.emitter = new XmlEmitter(cache);
        this.emitter.open();
    }

    @Override
    public void close() throws Exception {
        emitter.close();
    }

    @Override
    public IPage newPage(int width, int height, Color backgroundColor) {
        // The previous page is disposed before its replacement is created. On the first call
        // currentPage is null, so nothing is disposed.
        if (currentPage != null) {
            currentPage.dispose();
        }

        currentPage = new PageRenderer(width, height,
                backgroundColor, emitter);

        return currentPage;
    }
}
