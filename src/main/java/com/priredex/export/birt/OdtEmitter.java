package com.priredex.export.birt;

import com.priredex.export.birt.odt.obfuscated.OdtPageEmitter;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.OdpReportEmitter;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.layout.emitter.PageDeviceRender;
import org.eclipse.birt.report.engine.layout.emitter.PageEmitter;

public class OdtEmitter extends PageEmitter {
	/**
	 * Builds the page render for ODT output, passing the "odt_by_priredex_birt" format name and an
	 * ODT page emitter to the render.
	 */
	public PageDeviceRender createRender(IEmitterServices pIEmitterServices) throws EngineException {
		return new OdpReportEmitter("odt_by_priredex_birt",pIEmitterServices,new OdtPageEmitter(ExportFormat.ODT));
	}	
}
