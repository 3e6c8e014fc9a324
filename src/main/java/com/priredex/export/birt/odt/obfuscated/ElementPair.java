/*
 * True from the event where start matches up to, but not including, the event where end matches.
 * After closing, start is tested again on each call and can reopen the range.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Placement;

public final class ElementPair implements ElementRef {
  private final ElementRef start;
  private final ElementRef end;
  private Placement phase;
  
  public ElementPair(final ElementRef start, final ElementRef end) {
    this.phase = Placement.BEFORE;
    this.start = start;
    this.end = end;
  }
  
  @Override
  public final boolean test() {
    if (this.phase == Placement.ON_IT) {
      if (this.end.test()) {
        this.phase = Placement.AFTER;
        return false;
      }
      return true;
    }
    else {
      if (this.start.test()) {
        this.phase = Placement.ON_IT;
        return true;
      }
      return false;
    }
  }
}
