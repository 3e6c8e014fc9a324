/*
 * Keeps the CSS properties of a BIRT style in a plain array, indexed like the engine's property
 * constants, and builds merged styles for the grid export. copyOf and fromStyles both start from
 * an empty instance and fill each slot from the first given style that has a usable value, so
 * earlier styles override later ones. equals and hashCode compare slot by slot, so styles with the
 * same properties match.
 */
package com.priredex.export.birt23x;

import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.css.dom.AbstractStyle;
import org.eclipse.birt.report.engine.css.engine.BIRTCSSEngine;
import org.eclipse.birt.report.engine.css.engine.value.StringValue;
import org.w3c.dom.css.CSSValue;

/**
 * An IStyle that holds its property slots in a plain array; an empty style is one that setProperty
 * has never touched.
 */
class PropertyStyle extends AbstractStyle {

  public static IStyle create() {
    return new PropertyStyle();
  }

  public static IStyle copyOf(final IStyle style) {
    PropertyStyle target = new PropertyStyle();
    mergeInto(target, new IStyle[] { style });
    return target;
  }

  public static IStyle fromStyles(final IStyle[] styles) {
    PropertyStyle target = new PropertyStyle();
    mergeInto(target, styles);
    return target;
  }

  /**
   * For each slot still unset in target, takes the value from the first non-null style whose slot
   * is set. For example, styles {child, parent} with the child's border unset and the parent's
   * border solid give solid. A null array leaves the target empty.
   */
  private static void mergeInto(final PropertyStyle target, final IStyle[] styles) {
    if (styles == null) {
      return;
    }
    CSSValue lowLevelValue = null;
    for (int i = 0; i < NUMBER_OF_STYLE; i++) {
      if (isUnset(target.getProperty(i))) {
        for (int j = 0; j < styles.length; j++) {
          if (styles[j] != null) {
            lowLevelValue = styles[j].getProperty(i);
            if (!isUnset(lowLevelValue)) {
              target.setProperty(i, lowLevelValue);
              break;
            }
          }
        }
      }
    }
  }

  /**
   * A "transparent" string value counts as unset, so a style later in the array can still supply a
   * real value.
   */
  private static boolean isUnset(final CSSValue value) {
    return value == null || (value instanceof StringValue && "transparent".equals(value.toString()));
  }

  private Object[] values;
  private boolean empty;

  private PropertyStyle() {
    super(new BIRTCSSEngine());
    values = new Object[NUMBER_OF_STYLE];
    empty = true;
  }

  public boolean isEmpty() {
    return empty;
  }

  /**
   * An empty style hashes to 0; otherwise each set slot adds its index XORed with the value's
   * hash, which fits equals comparing every slot.
   */
  @Override
  public int hashCode() {
    int code = 0;

    if (!isEmpty()) {
      CSSValue value = null;
      for (int i = 0; i < NUMBER_OF_STYLE; i++) {
        value = getProperty(i);
        if (value != null) {
          code += i ^ value.hashCode();
        }
      }
    }

    return code;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof IStyle)) {
      return false;
    }

    // The other style's emptiness comes from IStyle.isEmpty, so two empty styles are equal without
    // comparing any slots.
    final boolean eEmpty = ((IStyle) obj).isEmpty();
    if (empty && eEmpty) {
      return true;
    } else if (empty != eEmpty) {
      return false;
    }

    CSSValue myValue = null;
    CSSValue eValue = null;
    for (int i = 0; i < NUMBER_OF_STYLE; i++) {
      myValue = getProperty(i);
      eValue = ((IStyle) obj).getProperty(i);
      if ( (myValue == null && eValue != null) || eValue == null && myValue != null) {
        return false;
      }
      if (myValue != null && eValue != null && !myValue.equals(eValue)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public CSSValue getProperty(final int index) {
    return index < 0 || index >= NUMBER_OF_STYLE ? null : (CSSValue) values[index];
  }

  /**
   * Indexes out of range are ignored; any call with an index in range, even with a null value,
   * marks the style as not empty.
   */
  @Override
  public void setProperty(final int index, final CSSValue value) {
    if (index < 0 || index >= NUMBER_OF_STYLE) {
      return;
    }
    if (empty) {
      empty = false;
    }
    values[index] = value;
  }

}
