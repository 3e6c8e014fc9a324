/*
 * Translates a merged BIRT IStyle into export types: createKey maps text-align, vertical-align and
 * background colour to a CellAppearance, and createPatternFillMap turns each drawn border side
 * into a BorderLine registered in the ElementIdRegistry, keeping the registered number per side.
 * Unknown or missing CSS values fall back to left, top, no fill, a solid line and black.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.DashStyle;
import com.priredex.export.birt37x.odp.obfuscated.FillType;

import java.awt.Color;

import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.layout.pdf.util.PropertyUtil;
import org.w3c.dom.css.CSSValue;

/**
 * Turns the BIRT style of a grid cell into the document's cell appearance and border lines.
 */
final class StyleFactory {

    /** Width of a 1px line in points. */
    private static final float THINNEST = 0.75f;

    /**
     * @param style merged style of the cell
     * @param wrapText whether text wraps in the cell rather than running over its neighbours
     * @return the appearance: text alignments, background colour and wrapping
     */
    CellAppearance createKey(IStyle style, boolean wrapText) {
        // Anything but right, center or justify, including left, start and a missing value, stays
        // left.
        HorizontalAlignment horizontal = HorizontalAlignment.LEFT;
        String textAlign = style.getTextAlign();
        if ("right".equals(textAlign)) {
            horizontal = HorizontalAlignment.RIGHT;
        } else if ("center".equals(textAlign)) {
            horizontal = HorizontalAlignment.CENTER;
        } else if ("justify".equals(textAlign)) {
            horizontal = HorizontalAlignment.JUSTIFIED;
        }

        // Only middle and bottom move the text; top, baseline, other values and null stay at the
        // top.
        VerticalAlignment vertical = VerticalAlignment.TOP;
        String verticalAlign = style.getVerticalAlign();
        if ("middle".equals(verticalAlign)) {
            vertical = VerticalAlignment.CENTER;
        } else if ("bottom".equals(verticalAlign)) {
            vertical = VerticalAlignment.BOTTOM;
        }

        Fill background = new Fill();
        // No background colour, or one PropertyUtil cannot turn into a Color, leaves the cell
        // unfilled.
        Color color = PropertyUtil.getColor(style.getProperty(IStyle.STYLE_BACKGROUND_COLOR));
        if (color != null) {
            background.setFillType(FillType.SOLID);
            background.setFillColor(color);
        } else {
            background.setFillType(FillType.NO_FILL);
        }

        return new CellAppearance(horizontal, vertical, background, wrapText, false);
    }

    /**
     * Registers the line of each visible border side in the registry.
     *
     * @return border side to the number of its line
     */
    PatternFillMap createPatternFillMap(ElementIdRegistry registry, IStyle style) {
        PatternFillMap borders = new PatternFillMap();
        // Sides reach the registry in the order left, right, top, bottom.
        putBorder(borders, registry, BorderSide.LEFT, style.getProperty(IStyle.STYLE_BORDER_LEFT_STYLE),
                style.getProperty(IStyle.STYLE_BORDER_LEFT_WIDTH), style.getProperty(IStyle.STYLE_BORDER_LEFT_COLOR));
        putBorder(borders, registry, BorderSide.RIGHT, style.getProperty(IStyle.STYLE_BORDER_RIGHT_STYLE),
                style.getProperty(IStyle.STYLE_BORDER_RIGHT_WIDTH), style.getProperty(IStyle.STYLE_BORDER_RIGHT_COLOR));
        putBorder(borders, registry, BorderSide.TOP, style.getProperty(IStyle.STYLE_BORDER_TOP_STYLE),
                style.getProperty(IStyle.STYLE_BORDER_TOP_WIDTH), style.getProperty(IStyle.STYLE_BORDER_TOP_COLOR));
        putBorder(borders, registry, BorderSide.BOTTOM, style.getProperty(IStyle.STYLE_BORDER_BOTTOM_STYLE),
                style.getProperty(IStyle.STYLE_BORDER_BOTTOM_WIDTH), style.getProperty(IStyle.STYLE_BORDER_BOTTOM_COLOR));
        return borders;
    }

    /**
     * Sides styled "none" or "hidden", or not styled at all, get no entry.
     */
    private void putBorder(PatternFillMap borders, ElementIdRegistry registry, BorderSide side,
            CSSValue style, CSSValue width, CSSValue color) {
        String css = style != null ? style.getCssText() : "none";
        if ("none".equals(css) || "hidden".equals(css)) {
            return;
        }
        BorderLine line = new BorderLine();
        // Only dotted and dashed get a dash; solid, double, groove, ridge and any other value are
        // drawn solid.
        if ("dotted".equals(css)) {
            line.setStyle(DashStyle.DOT);
        } else if ("dashed".equals(css)) {
            line.setStyle(DashStyle.DASH);
        } else {
            line.setStyle(DashStyle.SOLID);
        }
        Color rgb = PropertyUtil.getColor(color);
        // An unset or unreadable colour falls back to black.
        line.setColor(rgb != null ? rgb : Color.BLACK);
        // Layout lengths are thousandths of a point. The old layout gives 0 for a side it leaves to
        // the neighbouring cell and for a width in px it cannot resolve; a spreadsheet draws one line
        // between two cells either way, so such a side gets the thinnest line, 1px.
        int thousandths = PropertyUtil.getDimensionValue(width);
        // E.g. 1500 thousandths give a 1.5pt line, and 0 gives 0.75pt, which is 1px at 96 pixels
        // per inch.
        line.setWidth(thousandths > 0 ? thousandths / 1000f : THINNEST);
        // The line is wrapped in an ElementRef and registered; the number the registry returns is
        // what the side maps to.
        borders.putPattern(side, registry.register(new ElementRef(line)));
    }
}
