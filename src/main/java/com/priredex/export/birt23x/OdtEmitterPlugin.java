package com.priredex.export.birt23x;

import org.eclipse.birt.core.plugin.BIRTPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin for ODT emitter.
 */
public final class OdtEmitterPlugin extends BIRTPlugin {

    /**
     * Called when the bundle is activated by the OSGi framework.
     */
    @Override
    public void start(final BundleContext context) throws Exception {
        // The superclass start must run before any later start logic, since BIRTPlugin sets up its
        // own bundle state there.
        super.start(context);
    }

}
