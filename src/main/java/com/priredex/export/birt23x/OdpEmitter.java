/*
 * Supplies BIRT's page-layout emitter with an ODP renderer: the inherited PageEmitter calls
 * createRender, which builds an OdpReportEmitter from the engine services and a page emitter
 * configured for ODP output.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.OdtPageEmitter;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.OdpReportEmitter;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.layout.emitter.PageDeviceRender;
import org.eclipse.birt.report.engine.layout.emitter.PageEmitter;

@SuppressWarnings("unused")
public final class OdpEmitter extends PageEmitter {

  private static final String FORMAT = "odp_by_priredex";

  @Override
  public PageDeviceRender createRender(IEmitterServices services) throws EngineException {
    // Each call builds a new renderer and page emitter, passing the fixed FORMAT identifier.
    return new OdpReportEmitter(FORMAT, services, new OdtPageEmitter(ExportFormat.ODP));
  }
}
