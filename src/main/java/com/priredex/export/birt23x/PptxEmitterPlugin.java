/*
 * Bundle activator for the BIRT plugin; start does nothing beyond BIRTPlugin's own startup.
 */
package com.priredex.export.birt23x;

import org.eclipse.birt.core.plugin.BIRTPlugin;
import org.osgi.framework.BundleContext;

public final class PptxEmitterPlugin extends BIRTPlugin {

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
    }
}
