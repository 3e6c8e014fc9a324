/*
 * Builds LayoutElement instances for a ShapeType, attaching the starting adjustment values and
 * orientation for the types listed in the switch. CUSTOM and PICTURE map to their own subclasses.
 * Each other listed type gets a LayoutElement with an AdjustmentIterator of fixed values, and any
 * type not listed gets a LayoutElement built from the type alone. All members are static and the
 * class cannot be instantiated.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt23x.AdjustmentIterator.Orientation;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

/**
 * <p>
 * ShapeFactory provides helper static methods to generate
 * newly created and fully configured {@link LayoutElement} instances,
 * based on provided type.
 * </p>
 */
final class ShapeFactory {

    /**
     * Private, so the factory is used only through its static methods.
     */
    private ShapeFactory() {
        super();
    }

    /**
     * <p>Create {@link LayoutElement} depending on given type and relative
     * adjustments defaults.
     * </p>
     *
     * @param type layout element type, defined in {@link ShapeType}
     *
     * @return new layout element
     */
    public static final LayoutElement create(ShapeType type) {
        LayoutElement shape = null;

        // Switching on a null type throws NullPointerException, so callers must pass a value. Each
        // array goes to AdjustmentIterator, which wraps its values, in order, as GuideValue
        // entries of an unmodifiable list.
        switch (type) {
        case CUSTOM:
            shape = new CustomShape2();
            break;
            
        case PICTURE:
            shape = new PictureShape();
            break;

        case ARROW_LEFT:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.HORIZONTAL, new float[] {
                    0.500f, 0.250f
                }));
            break;
        case ARROW_RIGHT:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.HORIZONTAL, new float[] {
                    0.500f, 0.250f
                }));
            break;
        case ARROW_LEFT_RIGHT:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.HORIZONTAL, new float[] {
                    0.250f, 0.250f
                }));
            break;
        case ARROW_DOWN:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.VERTICAL, new float[] {
                    0.250f, 0.500f
                }));
            break;
        case ARROW_UP:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.VERTICAL, new float[] {
                    0.250f, 0.500f
                }));
            break;
        case ARROW_UP_DOWN:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.VERTICAL, new float[] {
                    0.250f, 0.250f
                }));
            break;

        // The only case here with three adjustment values.
        case ARROW_QUAD:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.VERTICAL, new float[] {
                    0.450f, 0.350f, 0.200f
                }));
            break;

        // Stacked case labels share one branch, so both types start with the same single value.
        case TRIANGLE_ISOSCELES:
        case MOON:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.VERTICAL, new float[] {
                    0.500f
                }));
            break;
        case FOLDER_CORNER:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.VERTICAL, new float[] {
                    0.750f
                }));
            break;
        case SMILEY_FACE:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.VERTICAL, new float[] {
                    0.850f
                }));
            break;

        // Nine types share this single starting value through stacked labels.
        case PARALLELOGRAM:
        case HEXAGON:
        case OCTAGON:
        case CAN:
        case CUBE:
        case SUN:
        case BRACKET_LEFT:
        case BRACKET_RIGHT:
        case BRACKET_PAIR:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.VERTICAL, new float[] {
                    0.250f
                }));
            break;

        case BRACE_PAIR:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.VERTICAL, new float[] {
                    0.150f
                }));
            break;

        // The left and right braces are the only types given Orientation.MS_HORIZONTAL.
        case BRACE_LEFT:
        case BRACE_RIGHT:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.MS_HORIZONTAL, new float[] {
                    0.500f, 0.150f
                }));
            break;

        case BEVEL:
            shape = new LayoutElement(type,
                new AdjustmentIterator(Orientation.VERTICAL, new float[] {
                    0.050f
                }));
            break;

        // Types not listed fall back to the one-argument constructor, so no adjustment array is
        // supplied.
        default:
            shape = new LayoutElement(type);
        }

        return shape;
    }

    /**
     * <p>Creates a new image shape.
     * </p>
     *
     * @return image layout element
     */
    public static final PictureShape createImageShape() {
        // Returns the same kind of object as create(ShapeType.PICTURE), without going through the
        // switch.
        return new PictureShape();
    }

    /**
     * <p>Creates a new custom shape.
     * </p>
     *
     * @return custom layout element
     */
    public static CustomShape2 createCustomShape() {
        // Equivalent to create(ShapeType.CUSTOM) but typed as CustomShape2, so callers need no
        // cast.
        return new CustomShape2();
    }

}
