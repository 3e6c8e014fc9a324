package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.OdtPageEmitter;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.OdpReportEmitter;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.layout.emitter.PageDeviceRender;
import org.eclipse.birt.report.engine.layout.emitter.PageEmitter;

/**
 * Emitter Plug-in for ODT emitter
 */
public final class OdtEmitter extends PageEmitter {

    /**
     * Creates the render that writes the report pages as ODT.
     *
     * @param emitterServices services of the emitter
     * @return the page device render for ODT output
     */
    @Override
    public PageDeviceRender createRender(final IEmitterServices emitterServices) throws EngineException {
        // Each call builds a fresh option and render, so no render state is shared between emitter
        // instances; the format passed here decides the output format.
        final var option = new OdtPageEmitter(ExportFormat.ODT);
        // The string is the render's identifier and is passed through unchanged, so other code
        // matching on it depends on this exact value.
        return new OdpReportEmitter("odt_by_priredex", emitterServices, option);
    }

}
