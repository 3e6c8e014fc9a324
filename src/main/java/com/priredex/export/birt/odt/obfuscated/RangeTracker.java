/*
 * Tracks a range opened by one condition and closed by another, exposing each side as an
 * ElementRef trigger over one shared phase. The start trigger tests start on every call and
 * reports being inside once it has matched, so a later start match reopens a closed range; the end
 * trigger tests end only while inside. geometryOf is a separate static helper choosing path
 * geometry by shape type.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.PathFormula;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import com.priredex.export.birt37x.odp.obfuscated.Placement;

public class RangeTracker {
  ElementRef startCondition;
  ElementRef endCondition;
  Placement phase;
  
  public RangeTracker(final ElementRef startCondition, final ElementRef endCondition) {
    this.phase = Placement.BEFORE;
    this.startCondition = startCondition;
    this.endCondition = endCondition;
  }
  
  public final ElementRef startTrigger() {
    return new ElementRef() {
      @Override
      public final boolean test() {
        return RangeTracker.this.updateStart();
      }
    };
  }
  
  protected final boolean updateStart() {
    if (this.startCondition.test()) {
      this.phase = Placement.ON_IT;
    }
    if (this.phase == Placement.ON_IT) {
      return true;
    }
    return false;
  }
  
  public final ElementRef endTrigger() {
    return new ElementRef() {
      @Override
      public final boolean test() {
        return RangeTracker.this.updateEnd();
      }
    };
  }
  
  protected final boolean updateEnd() {
    if (this.phase == Placement.ON_IT) {
      if (this.endCondition.test()) {
        this.phase = Placement.AFTER;
        // Returns false on the closing call, so the event matching end counts as outside.
        return false;
      }
      return true;
    }
    return false;
  }
  
  RangeTracker() {
  }
  
  static PathFormula geometryOf(final Shape shape) {
    if (shape.type == ShapeType.FLOWCHART_PROCESS_ALTERNATE) {
      return new PathFormula(PathFormula.PathType.VERTICAL, 0.1f);
    }
    return PathFormula.DEFAULT;
  }
}
