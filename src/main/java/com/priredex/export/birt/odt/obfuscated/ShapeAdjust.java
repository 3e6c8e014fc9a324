/*
 * Maps the ratio held in a GuideValue to a float for each geometry entry of a shape. adjustsFor
 * walks the shape's entries in index order and picks one adjust per entry from the shape type and
 * index, using shared stateless instances. Arrow types transform only their first one or two
 * entries and keep the rest unchanged. Smiley shapes get a new instance for every entry.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.PathFormula;
import com.priredex.export.birt37x.odp.obfuscated.GuideValue;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an "adjust" command applied to a shape
 */
abstract class ShapeAdjust
{
    /**
     * Returns the ratio unchanged; this is the fallback for any type and index not listed.
     */
    private static ShapeAdjust identity = new ShapeAdjust()
    {
        @Override
        public float evaluate(GuideValue ratio)
        {
            return ratio.getValue();
        }
    };

    /**
     * Returns 1 - v; for example, 0.3 gives 0.7.
     */
    private static ShapeAdjust complement = new ShapeAdjust()
    {
        @Override
        public float evaluate(GuideValue ratio)
        {
            return 1f - ratio.getValue();
        }
    };

    /**
     * Returns 1 - 2v; 0.3 gives 0.4 and 0.6 gives -0.2, so results can be negative.
     */
    private static ShapeAdjust doubledComplement = new ShapeAdjust()
    {
        @Override
        public float evaluate(GuideValue ratio)
        {
            return 1f - ratio.getValue() * 2f;
        }
    };

    private static ShapeAdjust halvedComplement;
    private static ShapeAdjust halved;

    /**
     * Returns 2v; 0.3 gives 0.6.
     */
    private static ShapeAdjust doubled = new ShapeAdjust()
    {
        @Override
        public float evaluate(GuideValue ratio)
        {
            return ratio.getValue() * 2f;
        }
    };


    /**
     * Builds one adjust for each geometry entry, in index order, so the list size always equals
     * geom.getCount().
     */
    static List<ShapeAdjust> adjustsFor(Shape shape)
    {
        // A count of zero gives an empty list. For every type and index, the switch chooses the
        // same adjust that pickAdjust would return, so a change to one of the two must be copied
        // to the other.
        final PathFormula geom = shape.layout;
        List<ShapeAdjust> adjusts = new ArrayList<ShapeAdjust>(geom.getCount());
        for (int i = 0; i < geom.getCount(); i++)
        {
            switch (shape.type)
            {
                case ARROW_DOWN:
                    if (i == 0)
                        adjusts.add(doubled);
                    else if (i == 1)
                        adjusts.add(complement);
                    else
                        adjusts.add(pickAdjust(shape.type, i));
                    break;

                case ARROW_UP:
                    if (i == 0)
                        adjusts.add(doubledComplement);
                    else
                        adjusts.add(pickAdjust(shape.type, i));
                    break;

                case ARROW_LEFT:
                    if (i == 1)
                        adjusts.add(doubledComplement);
                    else
                        adjusts.add(pickAdjust(shape.type, i));
                    break;

                case ARROW_RIGHT:
                    if (i == 0)
                        adjusts.add(complement);
                    else if (i == 1)
                        adjusts.add(doubledComplement);
                    else
                        adjusts.add(pickAdjust(shape.type, i));
                    break;

                case ARROW_LEFT_RIGHT:
                    if (i == 1)
                        adjusts.add(doubledComplement);
                    else
                        adjusts.add(pickAdjust(shape.type, i));
                    break;

                case ARROW_UP_DOWN:
                    if (i == 0)
                        adjusts.add(doubledComplement);
                    else
                        adjusts.add(pickAdjust(shape.type, i));
                    break;

                case ARROW_QUAD:
                    if (i == 0)
                        adjusts.add(halfMinus);
                    else if (i == 1)
                        adjusts.add(halfMinus);
                    else
                        adjusts.add(pickAdjust(shape.type, i));
                    break;

                // Every entry of a folder corner, whatever its index, uses the complement.
                case FOLDER_CORNER:
                    adjusts.add(complement);
                    break;

                case SMILEY_FACE:
                    // Each index gets its own smiley instance; they all compute the same formula.
                    adjusts.add(createSmiley());
                    break;

                default:
                    adjusts.add(pickAdjust(shape.type, i));
            }
        }

        return adjusts;
    }

    /**
     * Returns 0.5 - v; 0.2 gives 0.3. It is declared after adjustsFor but is initialised with the
     * class, before any call can read it.
     */
    private static final ShapeAdjust halfMinus = new ShapeAdjust()
    {
        @Override
        float evaluate(GuideValue ratio)
        {
            return 0.5f - ratio.getValue();
        }
    };

    /**
     * Chooses the adjust for one entry from the shape type and the entry index; any type or index
     * without a special case gets identity.
     */
    private static ShapeAdjust pickAdjust(ShapeType type, int index)
    {
        switch (type)
        {
            case ARROW_DOWN:
                if (index == 0)
                    return doubled;
                else if (index == 1)
                    return complement;
                else
                    return identity;
            case ARROW_UP:
                if (index == 0)
                    return doubledComplement;
                else
                    return identity;
            case ARROW_LEFT:
                if (index == 1)
                    return doubledComplement;
                else
                    return identity;
            case ARROW_RIGHT:
                if (index == 0)
                    return complement;
                else if (index == 1)
                    return doubledComplement;
                else
                    return identity;
            case ARROW_LEFT_RIGHT:
                if (index == 1)
                    return doubledComplement;
                else
                    return identity;
            case ARROW_UP_DOWN:
                if (index == 0)
                    return doubledComplement;
                else
                    return identity;

            case ARROW_QUAD:
                if (index == 0)
                    return halfMinus;
                else if (index == 1)
                    return halfMinus;
                else
                    return identity;
            case FOLDER_CORNER:
                return complement;

            case SMILEY_FACE:
                return createSmiley();

            default:
                return identity;
        }
    }

    private static ShapeAdjust createSmiley()
    {
        return new ShapeAdjust()
        {
            @Override
            float evaluate(GuideValue ratio)
            {
                // Shifts the ratio by 0.75 and then scales it by 46530 / 100000. For example, 0.8
                // gives 0.05 × 0.4653 = 0.023265, and 0.75 gives 0.
                return (ratio.getValue() - 0.75f) * 46530f / 100000;
            }
        };
    }

    /**
     * Each subclass computes its result from ratio.getValue() alone.
     */
    abstract float evaluate(GuideValue ratio);
}
