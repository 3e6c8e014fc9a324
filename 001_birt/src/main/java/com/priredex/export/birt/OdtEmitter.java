package com.priredex.export.birt;

import com.priredex.export.birt.odt.obfuscated.FormatRender;
import com.priredex.export.birt.odt.obfuscated.OdtPageEmitter;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.layout.emitter.PageDeviceRender;
import org.eclipse.birt.report.engine.layout.emitter.PageEmitter;

public class OdtEmitter extends PageEmitter {
	/**
	 * Builds the page render for ODT output, passing the "odt" format name and an ODT page emitter
	 * to FormatRender.
	 */
	public PageDeviceRender createRender(IEmitterServices pIEmitterServices) throws EngineException {
		return new FormatRender("odt",pIEmitterServices,new OdtPageEmitter(ExportFormat.ODT));
	}	
}
