/*
 * Combines element conditions with logical OR: test evaluates them in insertion order and returns
 * at the first true one, so stateful conditions after it are not advanced on that call. An empty
 * list yields false.
 */
package com.priredex.export.birt.odt.obfuscated;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AnyCondition implements ElementRef {
  private List<ElementRef> conditions;
  
  AnyCondition(final ElementRef... conditions) {
    this.conditions = new ArrayList<ElementRef>();
    Collections.addAll(this.conditions, conditions);
  }
  
  AnyCondition() {
    this.conditions = new ArrayList<ElementRef>();
  }
  
  private void add(final ElementRef condition) {
    this.conditions.add(condition);
  }
  
  @Override
  public final boolean test() {
    for (final ElementRef condition : this.conditions) {
      if (condition.test()) {
        return true;
      }
    }
    return false;
  }
}
