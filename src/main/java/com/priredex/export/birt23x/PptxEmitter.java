/*
 * Gives BIRT's page layout engine a renderer: PageEmitter calls createRender, which returns the
 * device render that draws each laid-out page.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.OdpReportEmitter;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.layout.emitter.PageDeviceRender;
import org.eclipse.birt.report.engine.layout.emitter.PageEmitter;

public final class PptxEmitter extends PageEmitter {

    @Override
    public PageDeviceRender createRender(IEmitterServices emitterservices) throws EngineException {
        // Pairs the emitter services with a ShapeEmitter fixed to the PPTX format, under a
        // constant identifier string.
        return new OdpReportEmitter("pptx_by_priredex", emitterservices, new ShapeEmitter(ExportFormat.PPTX));
    }
}
