/*
 * Maps each adjustment index of a layout element's shape to a formula that turns a GuideValue into
 * a float. getAdjustments asks the element's owner how many adjustments there are, then calls
 * forShape once per index with the element's shape type. Shape and index pairs that no case
 * matches fall back to IDENTITY. All formulas are shared static instances except the smiley one,
 * which is built anew on every lookup.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.GuideValue;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.util.ArrayList;
import java.util.List;

abstract class AdjustmentFormula {
    static final AdjustmentFormula IDENTITY = new AdjustmentFormula() {
        @Override
        public float evaluate(GuideValue adj) {
            return adj.getValue();
        }
    };

    static final AdjustmentFormula ONE_MINUS = new AdjustmentFormula() {
        @Override
        public float evaluate(GuideValue adj) {
            return 1 - adj.getValue();
        }
    };

    /**
     * Example: an adjustment of 0.3 gives 1 - 0.6 = 0.4, and 0.5 gives 0.
     */
    static final AdjustmentFormula ONE_MINUS_TWICE = new AdjustmentFormula() {
        @Override
        public float evaluate(GuideValue adj) {
            return 1 - 2 * adj.getValue();
        }
    };

    static final AdjustmentFormula HALF_ONE_MINUS = new AdjustmentFormula() {
        @Override
        public float evaluate(GuideValue adj) {
            return (1 - adj.getValue()) / 2;
        }
    };

    static final AdjustmentFormula HALF = new AdjustmentFormula() {
        @Override
        public float evaluate(GuideValue adj) {
            return adj.getValue() / 2;
        }
    };

    static final AdjustmentFormula DOUBLE = new AdjustmentFormula() {
        @Override
        public float evaluate(GuideValue adj) {
            return 2 * adj.getValue();
        }
    };

    /**
     * Used only by both ARROW_QUAD indices; for example, 0.2 gives 0.5 - 0.2 = 0.3.
     */
    private static final AdjustmentFormula HALF_MINUS = new AdjustmentFormula() {
        @Override
        float evaluate(GuideValue adj) {
            return (0.5f - adj.getValue());
        }
    };

    abstract float evaluate(GuideValue adj);

    /**
     * Returns one formula per adjustment index, in index order, so entry i of the list belongs to
     * adjustment i of the owner.
     */
    static List<AdjustmentFormula> getAdjustments(LayoutElement element) {
        AdjustmentIterator it = element.getOwner();
        int size = it.size();
        List<AdjustmentFormula> adjustments =
            new ArrayList<AdjustmentFormula>(size);

        for (int i = 0; i < it.size(); i++) {
            adjustments.add(forShape(element.getType(), i));
        }

        return adjustments;
    }

    /**
     * A matched case either returns or breaks out to IDENTITY. For example, ARROW_DOWN gives
     * DOUBLE for index 0, ONE_MINUS for index 1 and IDENTITY for index 2. FOLDER_CORNER and
     * SMILEY_FACE ignore the index, so every adjustment of those shapes gets the same kind of
     * formula.
     */
    private static AdjustmentFormula forShape(ShapeType shape, int idx) {
        switch (shape) {
        case ARROW_LEFT:
            if (idx == 1) {
                return ONE_MINUS_TWICE;
            }
            break;
        case ARROW_UP:
            if (idx == 0) {
                return ONE_MINUS_TWICE;
            }
            break;
        case ARROW_DOWN:
            if (idx == 0) {
                return DOUBLE;
            }
            if (idx == 1) {
                return ONE_MINUS;
            }
            break;
        case ARROW_RIGHT:
            if (idx == 0) {
                return ONE_MINUS;
            }
            if (idx == 1) {
                return ONE_MINUS_TWICE;
            }
            break;
        case ARROW_LEFT_RIGHT:
            if (idx == 1) {
                return ONE_MINUS_TWICE;
            }
            break;
        case ARROW_UP_DOWN:
            if (idx == 0) {
                return ONE_MINUS_TWICE;
            }
            break;
        case ARROW_QUAD:
            if (idx == 0) {
                return HALF_MINUS;
            }
            if (idx == 1) {
                return HALF_MINUS;
            }
            break;
        case FOLDER_CORNER:
            return ONE_MINUS;
        case SMILEY_FACE:
            return createSmileyFormula();
        }

        return IDENTITY;
    }

    /**
     * Traced: a value of 0.75 gives 0, and a value of 1.0 gives 46530 * 0.25 / 100000 = 0.116325.
     */
    private static AdjustmentFormula createSmileyFormula() {
        return new AdjustmentFormula() {
            @Override
            float evaluate(GuideValue adj) {
                float delta = adj.getValue() - 0.75f;
                return 46530 * delta / 100000.0f;
            }
        };
    }
}
