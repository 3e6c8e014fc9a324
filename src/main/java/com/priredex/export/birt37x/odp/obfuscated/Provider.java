/*
 * Supplies one object on demand and reports failure with ProviderException.
 */
package com.priredex.export.birt37x.odp.obfuscated;

interface Provider {
	
	Object get() throws ProviderException;
	
}
