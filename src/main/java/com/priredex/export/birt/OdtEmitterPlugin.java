/*
 * Plugin class for this emitter bundle; start does nothing beyond passing the bundle context on to
 * BIRTPlugin.
 */
package com.priredex.export.birt;

import org.eclipse.birt.core.plugin.BIRTPlugin;
import org.osgi.framework.BundleContext;

public class OdtEmitterPlugin extends BIRTPlugin {
	@Override
	public void start( BundleContext pBundleContext ) throws Exception {
		super.start( pBundleContext );
	}
	
}
