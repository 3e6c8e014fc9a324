package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.layout.emitter.PageDeviceRender;
import org.eclipse.birt.report.engine.layout.emitter.PageEmitter;

public final class PptxEmitter extends PageEmitter {

    @Override
    public PageDeviceRender createRender(IEmitterServices emitterservices) {
        // Builds a new render per call; the first argument is the emitter id string that this
        // render is registered under.
        return new cn("pptx_by_priredex", new ct(ExportFormat.PPTX), emitterservices);
    }
}
