/*
 * Maps each guide value of a shape to a float, with one function per guide chosen by the shape's
 * type. Shared instances cover the common cases: pass-through, 1 - v, 1 - 2v, 2v and 0.5 - v.
 * buildFunctions walks the indices of the shape's layout formula and picks a function for each
 * index from the shape type. Any index or type not listed falls back to the pass-through function.
 * selectFunction and newRampFunction repeat that choice and the smiley formula as standalone
 * helpers.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import java.util.ArrayList;
import java.util.List;

abstract class GradientFunction {
    private static GradientFunction IDENTITY = new GradientFunction() {
        @Override
        public final float apply(GuideValue value) {
            return value.getValue();
        }
    };
    private static GradientFunction INVERT = new GradientFunction() {
        @Override
        public final float apply(GuideValue value) {
            return 1.0f - value.getValue();
        }
    };
    private static GradientFunction INVERT_DOUBLED = new GradientFunction() {
        @Override
        public final float apply(GuideValue value) {
            // For v = 0.3 this gives 1 - 0.6 = 0.4, and any v above 0.5 yields a negative result.
            return 1.0f - value.getValue() * 2.0f;
        }
    };
    private static GradientFunction HALF_INVERTED;
    private static GradientFunction HALVED;
    private static GradientFunction DOUBLE = new GradientFunction() {
        @Override
        public final float apply(GuideValue value) {
            return 2.0f * value.getValue();
        }
    };
    /**
     * Mirrors about 0.5, so v = 0.2 gives 0.3 and v = 0.7 gives -0.2.
     */
    private static final GradientFunction CENTER_MIRROR = new GradientFunction() {
        @Override
        final float apply(GuideValue value) {
            return 0.5f - value.getValue();
        }
    };

    /**
     * Receives one guide value and returns the adjusted float; each implementation here reads only
     * value.getValue().
     */
    abstract float apply(GuideValue value);

    /**
     * Returns a list with exactly pathFormula.getCount() entries in guide order, so entry i
     * belongs to guide i, and a count of zero gives an empty list. A null shape fails when
     * shape.layout is read.
     */
    static List<GradientFunction> buildFunctions(Shape shape) {
        PathFormula pathFormula = shape.layout;
        ArrayList<GradientFunction> result = new ArrayList<GradientFunction>(pathFormula.getCount());
        for (int i = 0; i < pathFormula.getCount(); ++i) {
            ShapeType type = shape.type;
            int index = i;
            GradientFunction function;
            switch (type) {
                case ARROW_LEFT: {
                    // For a left arrow only guide 1 is transformed, so a value of 0.25 becomes 1 -
                    // 0.5 = 0.5 while the other guides pass through.
                    function = index == 1 ? INVERT_DOUBLED : IDENTITY;
                    break;
                }
                case ARROW_UP: {
                    function = index == 0 ? INVERT_DOUBLED : IDENTITY;
                    break;
                }
                case ARROW_DOWN: {
                    // For a down arrow, guide 0 is doubled (0.2 becomes 0.4), guide 1 becomes 1 -
                    // v, and later guides pass through.
                    function = index == 0 ? DOUBLE : index == 1 ? INVERT : IDENTITY;
                    break;
                }
                case ARROW_RIGHT: {
                    function = index == 0 ? INVERT : (index == 1 ? INVERT_DOUBLED : IDENTITY);
                    break;
                }
                case ARROW_LEFT_RIGHT: {
                	function = index == 1 ? INVERT_DOUBLED : IDENTITY;
                	break;
                }
                case ARROW_UP_DOWN: {
                	function = index == 0 ? INVERT_DOUBLED : IDENTITY;
                	break;
                }
                case ARROW_QUAD: {
                    function = index == 0 ? CENTER_MIRROR : (index == 1 ? CENTER_MIRROR : IDENTITY);
                    break;
                }
                // Every guide of a folder corner is inverted, whatever its index.
                case FOLDER_CORNER: {
                    function = INVERT;
                    break;
                }
                case SMILEY_FACE: {
                    // A fresh instance is created for each guide index. The result is 0.4653 times
                    // (v - 0.75), so v = 1 gives 0.116325 and v = 0.75 gives 0.
                    function = new GradientFunction() {
                        @Override
                        final float apply(GuideValue value) {
                            float posRatio = value.getValue();
                            return 46530.0f * (posRatio - 0.75f) / 100000.0f;
                        }
                    };
                    break;
                }
                default: {
                    function = IDENTITY;
                }
            }
            result.add(function);
        }
        return result;
    }

    /**
     * Returns the same choice as the switch in buildFunctions for one shape type and guide index;
     * a type without a case falls through to the pass-through function.
     */
    private static GradientFunction selectFunction(ShapeType kind, int index) {
        switch (kind) {
            case ARROW_LEFT: {
                return index == 1 ? INVERT_DOUBLED : IDENTITY;
            }
            case ARROW_UP: {
                return index == 0 ? INVERT_DOUBLED : IDENTITY;
            }
            case ARROW_DOWN: {
                return index == 0 ? DOUBLE : (index == 1 ? INVERT : IDENTITY);
            }
            case ARROW_RIGHT: {
                return index == 0 ? INVERT : (index == 1 ? INVERT_DOUBLED : IDENTITY);
            }
            case ARROW_LEFT_RIGHT: {
                return index == 1 ? INVERT_DOUBLED : IDENTITY;
            }
            case ARROW_UP_DOWN: {
                return index == 0 ? INVERT_DOUBLED : IDENTITY;
            }
            case ARROW_QUAD: {
                return index == 0 ? CENTER_MIRROR : (index == 1 ? CENTER_MIRROR : IDENTITY);
            }
            case FOLDER_CORNER: {
                return INVERT;
            }
            case SMILEY_FACE: {
                return new GradientFunction() {
                    @Override
                    final float apply(GuideValue value) {
                        float positionRatio = value.getValue();
                        return 46530.0f * (positionRatio - 0.75f) / 100000.0f;
                    }
                };
            }
        }
        return IDENTITY;
    }

    /**
     * Builds a separate instance of the smiley formula, 0.4653 times (v - 0.75).
     */
    private static GradientFunction newRampFunction() {
        return new GradientFunction() {
            @Override
            final float apply(GuideValue value) {
                float positionRatio = value.getValue();
                return 46530.0f * (positionRatio - 0.75f) / 100000.0f;
            }
        };
    }
}
