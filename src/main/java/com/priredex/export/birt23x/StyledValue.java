/*
 * Holds a model value, an optional display label and border attributes on top of the style kept by
 * StyledItem. Instances are made through of, ofLabeled and copyOf. equals and hashCode fold all
 * three fields into the parent's comparison, so two instances are equal only when style, value,
 * label and borders all match.
 */
package com.priredex.export.birt23x;

import org.eclipse.birt.report.engine.content.IStyle;

/**
 * <p>
 * Basic styled value class, representing some model value with some associated formatting attributes.
 * </p>
 */

class StyledValue extends StyledItem {

    private Object value;
    private String label;
    /**
     * Starts as a fresh empty BorderSpec, and setBorder replaces null with a new one, so the field
     * is never null and the methods below use it without checks.
     */
    private BorderSpec attributes = BorderSpec.create();

    public static StyledValue of(Object value, IStyle style) {
        StyledValue styleCell = new StyledValue(style);
        styleCell.value = value;
        return styleCell;
    }

    public static StyledValue ofLabeled(Object value, String label, IStyle style) {
        StyledValue styleCell = new StyledValue(style);
        styleCell.value = value;
        styleCell.label = label;
        return styleCell;
    }

    /**
     * The copy holds the same BorderSpec, value and label objects as the source rather than
     * duplicates, so a change made to the border object through one instance is seen through the
     * other.
     */
    public static StyledValue copyOf(StyledValue src) {
        StyledValue cell = new StyledValue(src.getStyle());
        BorderSpec template = src.getBorder();
        cell.setBorder(template);
        cell.value = src.getValue();
        cell.label = src.getLabel();
        return cell;
    }

    protected StyledValue(IStyle style) {
        super(style);
    }

    @Override
    public int hashCode() {
        // Each non-null value or label, and a non-empty border, is XORed into the parent's hash.
        int hash = super.hashCode();
        if (value != null) {
            hash ^= value.hashCode();
        }
        if (label != null) {
            hash ^= label.hashCode();
        }
        if (!attributes.isEmpty()) {
            hash ^= attributes.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || !(obj instanceof StyledValue)) {
            return false;
        }

        final StyledValue cell = (StyledValue) obj;

        if (!super.equals(obj)) {
            return false;
        }

        // A null value or label matches only null; otherwise equals on the stored object decides.
        if (value == null) {
            if (cell.getValue() != null) {
                return false;
            }
        } else {
            if (!value.equals(cell.getValue())) {
                return false;
            }
        }

        if (label == null) {
            if (cell.getLabel() != null) {
                return false;
            }
        } else {
            if (!label.equals(cell.getLabel())) {
                return false;
            }
        }

        if (!attributes.equals(cell.getBorder())) {
            return false;
        }
        return true;
    }

    /**
     * @return model value
     */
    public Object getValue() {
        return value;
    }

    /**
     * <p>
     * set model value
     * </p>
     * 
     * @param value
     *            model value
     */
    public void setValue(Object value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * <p>
     * get cell's string value
     * </p>
     * 
     * @return cell's string value
     */
    public String getText() {
        // A null value yields an empty string instead of the text "null".
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    public boolean hasBorder() {
        return !attributes.isEmpty();
    }

    /**
     * @return border attributes
     */
    public BorderSpec getBorder() {
        return attributes;
    }

    /**
     * set border attributes
     * 
     * @param attributes to set
     */
    public void setBorder(BorderSpec attributes) {
        this.attributes = attributes == null ? BorderSpec.create() : attributes;
    }

    @Override
    public boolean isStyleEmpty() {
        // True only when value, label and borders are all absent and the inherited style is empty
        // as well.
        return value == null && label == null && attributes.isEmpty() && super.isStyleEmpty();
    }

    @Override
    public String toString() {
        return super.toString() + "[" + value + "]";
    }

}
