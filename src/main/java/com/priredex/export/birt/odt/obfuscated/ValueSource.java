/*
 * Provides a primary and a fallback value, each with its own exception.
 */
package com.priredex.export.birt.odt.obfuscated;

interface ValueSource {
  Object getPrimary() throws LookupException;
  
  Object getFallback() throws FallbackException;
}
