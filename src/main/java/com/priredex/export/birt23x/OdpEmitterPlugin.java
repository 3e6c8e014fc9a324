/*
 * Plugin class for this bundle, whose start override only runs BIRTPlugin's own startup with the
 * given context.
 */
package com.priredex.export.birt23x;

import org.eclipse.birt.core.plugin.BIRTPlugin;
import org.osgi.framework.BundleContext;

@SuppressWarnings("unused")
public final class OdpEmitterPlugin extends BIRTPlugin {

  @Override
  public final void start(final BundleContext context) throws Exception {
    super.start(context);
  }
}
