/*
 * Paints a shape made of a center band with rounded corners, two notched end pieces and two fold
 * pieces onto a DrawingCanvas. paint builds the five outlines through buildTabPath. It draws them
 * all with a gradient fill from the start border and then with a solid fill from the end border,
 * skipping a pass whose border reports isNone, and ends with paintRest. buildTabPath first turns
 * the shape's adjustment list into the offsetY and offsetX fields and then lays out every
 * coordinate from them, so those fields are rewritten on each call and carry nothing between
 * parts.
 */
package com.priredex.export.birt.xlsx.obfuscated;

class EscherRibbonPainter extends EscherShapePainter
{
    private float offsetY;
    private float offsetX;
    
    {
        this.offsetY = 0.0f;
        this.offsetX = 0.0f;
    }
    
    EscherRibbonPainter(final DrawingCanvas graphics, final float offsetX, final float offsetY, final EscherShape shape) {
        super(graphics, offsetX, offsetY, shape);
    }
    
    @Override
    void paint() {
        final float x = this.shape.getX();
        final float y = this.shape.getY();
        final float width = this.shape.getWidth();
        final float height = this.shape.getHeight();
        final ClipState clipState = new ClipState(x, y, width, height);
        final GradientFill gradientFill = FillUtil.createFill(this.shape.getStartBorder(), clipState);
        final SolidFill solidFill = FillUtil.createFill(this.shape.getEndBorder());
        final LinePath centerPath = this.buildTabPath(x, y, width, height, 0);
        final LinePath leftEndPath = this.buildTabPath(x, y, width, height, 1);
        final LinePath rightEndPath = this.buildTabPath(x, y, width, height, 2);
        final LinePath leftFoldPath = this.buildTabPath(x, y, width, height, 3);
        final LinePath rightFoldPath = this.buildTabPath(x, y, width, height, 4);
        if (!this.shape.getStartBorder().isNone()) {
            this.graphics.draw(gradientFill, centerPath);
            this.graphics.draw(gradientFill, leftEndPath);
            this.graphics.draw(gradientFill, rightEndPath);
            // Each fold gets a fresh fill made from the same border and clip with the extra
            // arguments 0.8f and 0.0f, while the center and ends share gradientFill.
            this.graphics.draw(FillUtil.createFill(this.shape.getStartBorder(), clipState, 0.8f, 0.0f), leftFoldPath);
            this.graphics.draw(FillUtil.createFill(this.shape.getStartBorder(), clipState, 0.8f, 0.0f), rightFoldPath);
        }
        if (!this.shape.getEndBorder().isNone()) {
            this.graphics.draw(solidFill, centerPath);
            this.graphics.draw(solidFill, leftEndPath);
            this.graphics.draw(solidFill, rightEndPath);
            this.graphics.draw(solidFill, leftFoldPath);
            this.graphics.draw(solidFill, rightFoldPath);
        }
        super.paintRest();
    }
    
    // Builds one part of the outline: 0 = center band, 1 = left end, 2 = right end, 3 = left fold, 4 = right fold.
    // Adjustment values are given in 1/21600 units.
    LinePath buildTabPath(final float x, final float y, final float width, final float height, final int part) {
        final LinePath linePath = new LinePath();
        // With two adjustments, the first scales offsetY against the full height and the second
        // scales offsetX against a third of the width, both divided by 21600. For example, a
        // converted value of 10800 with height 200 gives offsetY = 200 * 10800 / 21600 = 100.
        if (this.shape.adjustments.values.size() == 2) {
            this.offsetY = this.shape.getHeight() * NumberUtil.adjustmentValue(((Adjustment)this.shape.adjustments.values.get(0)).getValue()) / 21600.0f;
            this.offsetX = this.shape.getWidth() / 3.0f * NumberUtil.adjustmentValue(((Adjustment)this.shape.adjustments.values.get(1)).getValue()) / 21600.0f;
        }
        else if (this.shape.adjustments.values.size() == 1) {
            // A single adjustment feeds only the offset its id selects, and the other offset takes
            // its default. An id matching neither check leaves both offsets at their defaults.
            if (((Adjustment)this.shape.adjustments.values.get(0)).getId() == 327) {
                this.offsetY = this.shape.getHeight() * NumberUtil.adjustmentValue(((Adjustment)this.shape.adjustments.values.get(0)).getValue()) / 21600.0f;
            }
            else {
                this.offsetY = this.shape.getHeight() * 5452.0f / 21600.0f;
            }
            if (((Adjustment)this.shape.adjustments.values.get(0)).getId() == 328) {
                this.offsetX = this.shape.getWidth() / 3.0f * NumberUtil.adjustmentValue(((Adjustment)this.shape.adjustments.values.get(0)).getValue()) / 21600.0f;
            }
            else {
                this.offsetX = this.shape.getWidth() / 3.0f * 18753.0f / 21600.0f;
            }
        }
        else {
            // Zero adjustments, or more than two, use both defaults. For width 300 and height 216,
            // offsetY = 216 * 5452 / 21600 = 54.52 and offsetX = 100 * 18753 / 21600 ≈ 86.82.
            this.offsetY = this.shape.getHeight() * 5452.0f / 21600.0f;
            this.offsetX = this.shape.getWidth() / 3.0f * 18753.0f / 21600.0f;
        }
        // Continuing width 300 and height 216: inset = 150 - 86.82 = 63.18, bandTop = 216 - 54.52
        // = 161.48 and bandHeight = 54.52. bandHeight equals offsetY only while the height
        // argument matches the shape's own height, as it does when called from paint.
        final float inset = width / 2.0f - this.offsetX;
        final float bandTop = height - this.offsetY;
        final float bandHeight = height - bandTop;
        if (part == 0) {
            linePath.addArc(x + inset, y + bandTop, 0.0555f * width, bandHeight / 2.0f, 180.0f, 90.0f);
            // The offset 0.0277f * width is about half the 0.0555f * width arc box, so this edge
            // starts and stops where the corner arcs reach.
            linePath.addLine(x + inset + 0.0277f * width, y + bandTop, x + width - 0.0277f * width - inset, y + bandTop);
            linePath.addArc(x + width - 0.0555f * width - inset, y + bandTop, 0.0555f * width, bandHeight / 2.0f, -90.0f, 90.0f);
            linePath.beginSubpath();
            linePath.addLine(x + width - inset, y + height - 3.0f * bandHeight / 4.0f, x + width - inset, y + bandHeight / 4.0f);
            linePath.addArc(x + width - 0.0555f * width - inset, y, 0.0555f * width, bandHeight / 2.0f, 0.0f, -90.0f);
            linePath.addLine(x + width - inset - 0.0277f * width, y, x + inset + 0.0277f * width, y);
            linePath.addArc(x + inset, y, 0.0555f * width, bandHeight / 2.0f, 270.0f, -90.0f);
            linePath.addLine(x + inset, y + bandHeight / 4.0f, x + inset, y + height - 3.0f * bandHeight / 4.0f);
        }
        else if (part == 1) {
            linePath.addLine(x, y + bandHeight, x + inset, y + bandHeight);
            linePath.addLine(x + inset, y + bandHeight, x + inset, y + height - 3.0f * bandHeight / 4.0f);
            linePath.addArc(x + inset, y + bandTop, 0.0555f * width, bandHeight / 2.0f, 180.0f, -90.0f);
            linePath.addLine(x + inset + 0.0277f * width, y + height - bandHeight / 2.0f, x + inset + 0.1f * width, y + height - bandHeight / 2.0f);
            // 0.0722f plus the 0.0555f arc width gives 0.1277f, the x offset at which the fold
            // edges stand. The line before this arc ends at 0.1f, about 0.0722 + 0.0277.
            linePath.addArc(x + inset + 0.0722f * width, y + bandTop + bandHeight / 2.0f, 0.0555f * width, bandHeight / 2.0f, 270.0f, 180.0f);
            // This forms the outer notch: a line from the bottom-left corner in to 0.125 of the
            // width and back to x, y + bandHeight. closePath then seals the piece.
            linePath.addLine(x, y + height, x + 0.125f * width, y + bandHeight + bandTop / 2.0f);
            linePath.addLine(x + 0.125f * width, y + bandHeight + bandTop / 2.0f, x, y + bandHeight);
            linePath.closePath();
        }
        else if (part == 2) {
            // This mirrors the left end, with offsets measured back from x + width and the notch
            // at 0.875 of the width, which is 1 - 0.125.
            linePath.addLine(x + width, y + bandHeight, x + width - inset, y + bandHeight);
            linePath.addLine(x + width - inset, y + bandHeight, x + width - inset, y + height - 3.0f * bandHeight / 4.0f);
            linePath.addArc(x + width - 0.0555f * width - inset, y + bandTop, 0.0555f * width, bandHeight / 2.0f, 0.0f, 90.0f);
            linePath.addArc(x + width - inset - 0.1277f * width, y + bandTop + bandHeight / 2.0f, 0.0555f * width, bandHeight / 2.0f, 270.0f, -180.0f);
            linePath.addLine(x + width, y + height, x + 0.875f * width, y + bandHeight + bandTop / 2.0f);
            linePath.addLine(x + 0.875f * width, y + bandHeight + bandTop / 2.0f, x + width, y + bandHeight);
            linePath.closePath();
        }
        else if (part == 3) {
            // Folds stay open, with no closePath. After the two arcs, a separate subpath draws the
            // vertical fold edge at inset + 0.1277f * width and a short step back along y +
            // bandTop.
            linePath.addArc(x + inset, y + bandTop, 0.0555f * width, bandHeight / 2.0f, 270.0f, -180.0f);
            linePath.addArc(x + inset + 0.0722f * width, y + bandTop + bandHeight / 2.0f, 0.0555f * width, bandHeight / 2.0f, 270.0f, 90.0f);
            linePath.beginSubpath();
            linePath.addLine(x + inset + 0.1277f * width, y + height - bandHeight / 4.0f, x + inset + 0.1277f * width, y + bandTop);
            linePath.addLine(x + inset + 0.1277f * width, y + bandTop, x + inset + 0.0277f * width, y + bandTop);
        }
        else {
            // Any part value other than 0 to 3, negatives included, lands here and yields the
            // right fold, mirrored from x + width - inset.
            linePath.addArc(x + width - 0.0555f * width - inset, y + bandTop, 0.0555f * width, bandHeight / 2.0f, 270.0f, 180.0f);
            linePath.addArc(x + width - inset - 0.1277f * width, y + bandTop + bandHeight / 2.0f, 0.0555f * width, bandHeight / 2.0f, 270.0f, -90.0f);
            linePath.beginSubpath();
            linePath.addLine(x + width - inset - 0.1277f * width, y + height - bandHeight / 4.0f, x + width - inset - 0.1277f * width, y + bandTop);
            linePath.addLine(x + width - inset - 0.1277f * width, y + bandTop, x + width - inset - 0.0277f * width, y + bandTop);
        }
        return linePath;
    }
}
