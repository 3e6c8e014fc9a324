package com.priredex.export.birt.odt.obfuscated;

/**
 * True from the element where start matches until end matches; the end element itself tests false.
 */
final class ElementPair implements ElementRef {
  private final ElementRef start;
  private final ElementRef end;
  private Phase phase;
  
  ElementPair(final ElementRef start, final ElementRef end) {
    this.phase = Phase.BEFORE;
    this.start = start;
    this.end = end;
  }
  
  @Override
  public final boolean test() {
    if (this.phase == Phase.ON_IT) {
      if (this.end.test()) {
        this.phase = Phase.AFTER;
        return false;
      }
      return true;
    }
    else {
      // Also runs in AFTER, so a later start match reopens the range.
      if (this.start.test()) {
        this.phase = Phase.ON_IT;
        return true;
      }
      return false;
    }
  }
}
