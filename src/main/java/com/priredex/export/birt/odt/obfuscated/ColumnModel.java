/*
 * Describes a column by an integer kind and a width that starts at 48; the shared NONE instance
 * has kind -1. equals and hashCode both use kind and the bit pattern of width, while hasSameWidth
 * compares width alone.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.CellReference;

public final class ColumnModel
{
  public static final ColumnModel NONE;
  private static final float DEFAULT_WIDTH = 48.0f;
  private float width;
  private int kind;
  
  public ColumnModel(final int kind) {
    this.width = 48.0f;
    this.kind = kind;
  }
  
  public final float getWidth() {
    return this.width;
  }
  
  private void setWidth(final float width) {
    // NaN passes this check, since NaN <= 0 is false.
    if (width <= 0.0f) {
      throw new IllegalArgumentException("Width of a column must be positive.");
    }
    this.width = width;
  }
  
  public final int getKind() {
    return this.kind;
  }
  
  private String getKindName() {
    return CellReference.toLetters(this.kind);
  }
  
  @Override
  public final int hashCode() {
    int result = 1;
    result = 31 * result + this.kind;
    result = 31 * result + Float.floatToIntBits(this.width);
    return result;
  }
  
  @Override
  public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (this.getClass() != obj.getClass()) {
      return false;
    }
    final ColumnModel other = (ColumnModel)obj;
    if (this.kind != other.kind) {
      return false;
    }
    // Comparing bit patterns keeps equals consistent with hashCode: two NaN widths are equal and
    // 0.0 differs from -0.0.
    if (Float.floatToIntBits(this.width) != Float.floatToIntBits(other.width)) {
      return false;
    }
    return true;
  }
  
  public final boolean hasSameWidth(final ColumnModel other) {
    // Plain == here, so NaN never matches and 0.0 matches -0.0; kind is ignored.
    return this.width == other.width;
  }
  
  static {
    NONE = new ColumnModel(-1);
  }
}
