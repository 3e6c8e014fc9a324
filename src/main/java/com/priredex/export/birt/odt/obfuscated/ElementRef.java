/*
 * A no-argument boolean test; ALWAYS_TRUE and ALWAYS_FALSE are stateless constants returning a
 * fixed answer.
 */
package com.priredex.export.birt.odt.obfuscated;

public interface ElementRef {
  final static ElementRef ALWAYS_TRUE = new ElementRef() {
    public final boolean test() {
      return true;
    }
  };
  final static ElementRef ALWAYS_FALSE = new ElementRef() {
    public final boolean test() {
      return false;
    }
  };
  
  boolean test();
}
