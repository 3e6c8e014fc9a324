/*
 * Combines element conditions with logical AND: test evaluates them in insertion order and stops
 * at the first false one, so later conditions, including stateful range trackers, are not
 * evaluated on that call. With no conditions it returns true.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AllCondition implements ElementRef {
  private List<ElementRef> conditions;
  
  public AllCondition(final ElementRef... conditions) {
    this.conditions = new ArrayList<ElementRef>();
    Collections.addAll(this.conditions, conditions);
  }
  
  public AllCondition() {
    this.conditions = new ArrayList<ElementRef>();
  }
  
  public final void add(final ElementRef condition) {
    this.conditions.add(condition);
  }
  
  @Override
  public final boolean test() {
    for (final ElementRef condition : this.conditions) {
      if (!condition.test()) {
        return false;
      }
    }
    return true;
  }
}
