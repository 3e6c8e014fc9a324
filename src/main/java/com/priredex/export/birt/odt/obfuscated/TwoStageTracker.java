/*
 * Tracks a start range and, inside it, the first match of an end condition, using two phases moved
 * by Placement.next. Both triggers test startCondition and advance startPhase on their own, so
 * evaluating both on one event advances it twice.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Placement;

class TwoStageTracker {
  ElementRef startCondition;
  ElementRef endCondition;
  Placement startPhase;
  Placement endPhase;
  
  TwoStageTracker(final ElementRef startCondition, final ElementRef endCondition) {
    this.startPhase = Placement.BEFORE;
    this.endPhase = Placement.BEFORE;
    this.startCondition = startCondition;
    this.endCondition = endCondition;
  }
  
  final ElementRef startTrigger() {
    return new ElementRef() {
      @Override
      public final boolean test() {
        return TwoStageTracker.this.advanceToEnd();
      }
    };
  }
  
  final ElementRef endTrigger() {
    return new ElementRef() {
      @Override
      public final boolean test() {
        return TwoStageTracker.this.isOutsideRange();
      }
    };
  }
  
  private boolean advanceToEnd() {
    if (this.startCondition.test()) {
      this.startPhase = Placement.next(this.startPhase);
    }
    // Outside the start range, or once endPhase has left BEFORE, end is not tested; true comes
    // only from the call where end matches and endPhase moves to ON_IT.
    if (this.startPhase != Placement.ON_IT || this.endPhase != Placement.BEFORE) {
      return false;
    }
    if (this.endCondition.test()) {
      this.endPhase = Placement.next(this.endPhase);
    }
    return this.endPhase == Placement.ON_IT;
  }
  
  private boolean isOutsideRange() {
    if (this.startCondition.test()) {
      this.startPhase = Placement.next(this.startPhase);
    }
    return this.startPhase != Placement.ON_IT;
  }
  
  TwoStageTracker() {
  }
}
