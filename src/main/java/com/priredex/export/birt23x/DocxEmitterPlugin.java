/*
 * OSGi activator for the plug-in; its start only runs BIRTPlugin's own startup.
 */
package com.priredex.export.birt23x;

import org.eclipse.birt.core.plugin.BIRTPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator.
 *
 */
public class DocxEmitterPlugin extends BIRTPlugin {
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
    }
}
