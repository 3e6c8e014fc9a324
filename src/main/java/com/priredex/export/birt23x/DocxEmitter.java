/*
 * BIRT page emitter whose render is an OdpReportEmitter paired with a ShapeEmitter set to the DOCX
 * format.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.OdpReportEmitter;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.layout.emitter.PageDeviceRender;
import org.eclipse.birt.report.engine.layout.emitter.PageEmitter;

/**
 * DOCX emitter for BIRT.
 *
 */
public class DocxEmitter extends PageEmitter {
    /**
     * Builds a new render on every call, with a fixed emitter id string and the services it was
     * given.
     */
    @Override
    public PageDeviceRender createRender(IEmitterServices services) throws EngineException {
        return new OdpReportEmitter("docx_by_priredex", services, new ShapeEmitter(
                ExportFormat.DOCX));
    }
}
