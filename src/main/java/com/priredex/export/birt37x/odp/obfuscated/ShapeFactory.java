/*
 * Turns a ShapeType into a new shape with its default path adjustments. CUSTOM and PICTURE get
 * their own classes. The other listed kinds get a Shape with a PathFormula whose path type and one
 * to three float values depend on the kind, and any other kind gets a Shape with
 * PathFormula.DEFAULT. The private constructor means the class is used only through its static
 * methods.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.CustomShape;

final class ShapeFactory {

    private ShapeFactory() {
    }

    // Creates a shape of the given kind with its default adjustment values
    private static Shape createShape(ShapeType kind) {
        // Kinds that share a case get identical adjustments. ARROW_LEFT and ARROW_RIGHT both get
        // HORIZONTAL 0.5 and 0.25, while ARROW_LEFT_RIGHT uses 0.25 for both values.
        switch (kind) {
            case CUSTOM:
                return createGroupShape();
            case PICTURE:
                return createTextShape();
            case ARROW_LEFT:
                return new Shape(kind, new PathFormula(PathFormula.PathType.HORIZONTAL, 0.5f, 0.25f));
            case ARROW_RIGHT:
                return new Shape(kind, new PathFormula(PathFormula.PathType.HORIZONTAL, 0.5f, 0.25f));
            case ARROW_LEFT_RIGHT:
                return new Shape(kind, new PathFormula(PathFormula.PathType.HORIZONTAL, 0.25f, 0.25f));
            case ARROW_DOWN:
                return new Shape(kind, new PathFormula(PathFormula.PathType.VERTICAL, 0.25f, 0.5f));
            case ARROW_UP:
                return new Shape(kind, new PathFormula(PathFormula.PathType.VERTICAL, 0.25f, 0.5f));
            case ARROW_UP_DOWN:
                return new Shape(kind, new PathFormula(PathFormula.PathType.VERTICAL, 0.25f, 0.25f));
            case BRACE_LEFT:
            case BRACE_RIGHT:
                // The two single braces are the only kinds here given the MS_HORIZONTAL path type.
                return new Shape(kind, new PathFormula(PathFormula.PathType.MS_HORIZONTAL, 0.5f, 0.15f));
            case ARROW_QUAD:
                // ARROW_QUAD is the only kind given three values.
                return new Shape(kind, new PathFormula(PathFormula.PathType.VERTICAL, 0.45f, 0.35f, 0.2f));
            case TRIANGLE_ISOSCELES:
            case MOON:
                return new Shape(kind, new PathFormula(PathFormula.PathType.VERTICAL, 0.5f));
            case FOLDER_CORNER:
                return new Shape(kind, new PathFormula(PathFormula.PathType.VERTICAL, 0.75f));
            case SMILEY_FACE:
                return new Shape(kind, new PathFormula(PathFormula.PathType.VERTICAL, 0.85f));
            case PARALLELOGRAM:
            case HEXAGON:
            case OCTAGON:
            case CAN:
            case CUBE:
            case SUN:
            case BRACKET_LEFT:
            case BRACKET_RIGHT:
            case BRACKET_PAIR:
                return new Shape(kind, new PathFormula(PathFormula.PathType.VERTICAL, 0.25f));
            case BRACE_PAIR:
                return new Shape(kind, new PathFormula(PathFormula.PathType.VERTICAL, 0.15f));
            case BEVEL:
                return new Shape(kind, new PathFormula(PathFormula.PathType.VERTICAL, 0.05f));
            default:
                // Kinds not listed, such as RECTANGLE, ELLIPSE and LINE, take the single-argument
                // constructor and so PathFormula.DEFAULT.
                return new Shape(kind);
        }
    }

    private static PictureShape createTextShape() {
        return new PictureShape();
    }

    private static CustomShape createGroupShape() {
        return new CustomShape();
    }
}
