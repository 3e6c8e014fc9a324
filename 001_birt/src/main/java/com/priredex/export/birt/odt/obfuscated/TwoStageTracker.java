package com.priredex.export.birt.odt.obfuscated;

/**
 * Start and end triggers sharing two phase fields.
 */
class TwoStageTracker {
  ElementRef startCondition;
  ElementRef endCondition;
  Phase startPhase;
  Phase endPhase;
  
  TwoStageTracker(final ElementRef startCondition, final ElementRef endCondition) {
    this.startPhase = Phase.BEFORE;
    this.endPhase = Phase.BEFORE;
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
  
  /**
   * False unless startPhase is ON_IT and endPhase is still BEFORE; only then is the end condition
   * tested.
   */
  private boolean advanceToEnd() {
    if (this.startCondition.test()) {
      this.startPhase = Phase.advance(this.startPhase);
    }
    if (this.startPhase != Phase.ON_IT || this.endPhase != Phase.BEFORE) {
      return false;
    }
    if (this.endCondition.test()) {
      this.endPhase = Phase.advance(this.endPhase);
    }
    return this.endPhase == Phase.ON_IT;
  }
  
  /**
   * Both triggers advance startPhase on a start match, so testing both on one element advances it
   * twice.
   */
  private boolean isOutsideRange() {
    if (this.startCondition.test()) {
      this.startPhase = Phase.advance(this.startPhase);
    }
    return this.startPhase != Phase.ON_IT;
  }
  
  TwoStageTracker() {
  }
}
