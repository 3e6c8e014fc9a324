/*
 * Draws the same five-part outline for an OoxmlShape, taking its fills from BorderStyleUtil and
 * its adjustments in 1/100000 units. paint builds the center band, both ends and both folds
 * through buildTabPath. It fills them from the start border unless that border is hidden, then
 * from the end border unless it reports isNone, and finishes with paintRest. buildTabPath rewrites
 * offsetY and offsetX at the start of every call, so no state carries over between the five paths.
 */
package com.priredex.export.birt.xlsx.obfuscated;

class OoxmlRibbonPainter extends OoxmlShapePainter
{
    private float offsetY;
    private float offsetX;
    
    {
        this.offsetY = 0.0f;
        this.offsetX = 0.0f;
    }
    
    OoxmlRibbonPainter(final DrawingCanvas graphics, final float offsetX, final float offsetY, final OoxmlShape shape) {
        super(graphics, offsetX, offsetY, shape);
    }
    
    @Override
    void paint() {
        final float x = this.shape.getX();
        final float y = this.shape.getY();
        final float width = this.shape.getWidth();
        final float height = this.shape.getHeight();
        final ClipState clipState = new ClipState(x, y, width, height);
        final GradientFill gradientFill = BorderStyleUtil.createFill(this.shape.getStartBorder(), clipState);
        final SolidFill solidFill = BorderStyleUtil.createFill(this.shape.getEndBorder());
        final LinePath centerPath = this.buildTabPath(x, y, width, height, 0);
        final LinePath leftEndPath = this.buildTabPath(x, y, width, height, 1);
        final LinePath rightEndPath = this.buildTabPath(x, y, width, height, 2);
        final LinePath leftFoldPath = this.buildTabPath(x, y, width, height, 3);
        final LinePath rightFoldPath = this.buildTabPath(x, y, width, height, 4);
        if (!this.shape.getStartBorder().isHidden()) {
            this.graphics.draw(gradientFill, centerPath);
            this.graphics.draw(gradientFill, leftEndPath);
            this.graphics.draw(gradientFill, rightEndPath);
            // Each fold gets its own fill made with the extra arguments 0.8f and 0.0f, unlike the
            // center and ends, which share gradientFill.
            this.graphics.draw(BorderStyleUtil.createFill(this.shape.getStartBorder(), clipState, 0.8f, 0.0f), leftFoldPath);
            this.graphics.draw(BorderStyleUtil.createFill(this.shape.getStartBorder(), clipState, 0.8f, 0.0f), rightFoldPath);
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
    // Adjustment values are given in 1/100000 units.
    LinePath buildTabPath(final float x, final float y, final float width, final float height, final int part) {
        final LinePath linePath = new LinePath();
        // A non-null adjustments object is read at index 0 for offsetY and index 1 for offsetX, so
        // it needs at least two values. offsetX scales against half the width, so a converted
        // value of 50000 places it at a quarter of the width.
        if (this.shape.adjustments != null) {
            this.offsetY = this.shape.getHeight() * NumberUtil.adjustmentValue(this.shape.adjustments.values.get(0)) / 100000.0f;
            this.offsetX = this.shape.getWidth() / 2.0f * NumberUtil.adjustmentValue(this.shape.adjustments.values.get(1)) / 100000.0f;
        }
        else {
            // Defaults for width 200 and height 120 give offsetY = 120 * 16667 / 100000 ≈ 20 and
            // offsetX = 100 * 50000 / 100000 = 50.
            this.offsetY = this.shape.getHeight() * 16667.0f / 100000.0f;
            this.offsetX = this.shape.getWidth() / 2.0f * 50000.0f / 100000.0f;
        }
        // Continuing the example: inset = 100 - 50 = 50, bandTop = 120 - 20 = 100 and bandHeight =
        // 20. The offsets use the shape's size but these lines use the arguments, so the two agree
        // only when the caller passes the shape's bounds, as paint does.
        final float inset = width / 2.0f - this.offsetX;
        final float bandTop = height - this.offsetY;
        final float bandHeight = height - bandTop;
        if (part == 0) {
            linePath.addArc(x + inset, y + bandTop, 0.0555f * width, bandHeight / 2.0f, 180.0f, 90.0f);
            // Straight edges begin 0.0277f * width in from the inset, about half the 0.0555f *
            // width arc box, so they meet the corner arcs.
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
            linePath.addArc(x + inset + 0.0722f * width, y + bandTop + bandHeight / 2.0f, 0.0555f * width, bandHeight / 2.0f, 270.0f, 180.0f);
            // This is the outer notch. The line runs from the bottom-left corner to 0.125 of the
            // width at y + bandHeight + bandTop / 2 and back, and for the example that point is (x
            // + 25, y + 70).
            linePath.addLine(x, y + height, x + 0.125f * width, y + bandHeight + bandTop / 2.0f);
            linePath.addLine(x + 0.125f * width, y + bandHeight + bandTop / 2.0f, x, y + bandHeight);
            linePath.closePath();
        }
        else if (part == 2) {
            linePath.addLine(x + width, y + bandHeight, x + width - inset, y + bandHeight);
            linePath.addLine(x + width - inset, y + bandHeight, x + width - inset, y + height - 3.0f * bandHeight / 4.0f);
            linePath.addArc(x + width - 0.0555f * width - inset, y + bandTop, 0.0555f * width, bandHeight / 2.0f, 0.0f, 90.0f);
            // 0.1277f is 0.0722f plus the 0.0555f arc width, so this arc mirrors the left end's
            // inner arc. The notch point sits at 0.875 of the width.
            linePath.addArc(x + width - inset - 0.1277f * width, y + bandTop + bandHeight / 2.0f, 0.0555f * width, bandHeight / 2.0f, 270.0f, -180.0f);
            linePath.addLine(x + width, y + height, x + 0.875f * width, y + bandHeight + bandTop / 2.0f);
            linePath.addLine(x + 0.875f * width, y + bandHeight + bandTop / 2.0f, x + width, y + bandHeight);
            linePath.closePath();
        }
        else if (part == 3) {
            // Folds are open paths with no closePath. The subpath after the arcs draws the
            // vertical fold edge at inset + 0.1277f * width and a step back to inset + 0.0277f *
            // width.
            linePath.addArc(x + inset, y + bandTop, 0.0555f * width, bandHeight / 2.0f, 270.0f, -180.0f);
            linePath.addArc(x + inset + 0.0722f * width, y + bandTop + bandHeight / 2.0f, 0.0555f * width, bandHeight / 2.0f, 270.0f, 90.0f);
            linePath.beginSubpath();
            linePath.addLine(x + inset + 0.1277f * width, y + height - bandHeight / 4.0f, x + inset + 0.1277f * width, y + bandTop);
            linePath.addLine(x + inset + 0.1277f * width, y + bandTop, x + inset + 0.0277f * width, y + bandTop);
        }
        else {
            // Any part value other than 0 to 3 reaches this branch and gives the right fold,
            // mirrored from x + width - inset.
            linePath.addArc(x + width - 0.0555f * width - inset, y + bandTop, 0.0555f * width, bandHeight / 2.0f, 270.0f, 180.0f);
            linePath.addArc(x + width - inset - 0.1277f * width, y + bandTop + bandHeight / 2.0f, 0.0555f * width, bandHeight / 2.0f, 270.0f, -90.0f);
            linePath.beginSubpath();
            linePath.addLine(x + width - inset - 0.1277f * width, y + height - bandHeight / 4.0f, x + width - inset - 0.1277f * width, y + bandTop);
            linePath.addLine(x + width - inset - 0.1277f * width, y + bandTop, x + width - inset - 0.0277f * width, y + bandTop);
        }
        return linePath;
    }
}
