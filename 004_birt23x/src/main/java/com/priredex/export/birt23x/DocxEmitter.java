package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.layout.emitter.PageDeviceRender;
import org.eclipse.birt.report.engine.layout.emitter.PageEmitter;

/**
 * DOCX emitter for BIRT.
 *
 */
public class DocxEmitter extends PageEmitter {
    /**
     * Each render gets its own shape emitter set to DOCX.
     */
    @Override
    public PageDeviceRender createRender(IEmitterServices services) {
        // The string passed first names this output to the renderer.
        return new DocxRender("docx_by_priredex", new ShapeEmitter(
                ExportFormat.DOCX), services);
    }
}
