/*
 * Builds the VML style string for a layout element: absolute position, a z-index from its sequence
 * id, an optional rotation, and then either a vertical flip for lines or page-relative margins and
 * size for other shapes. A vertical text anchor is added when the cell style has one.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.awt.geom.Rectangle2D;

final class ShapeStyleWriter {
    private static final long Z_INDEX_BASE = 300000000L;

    private ShapeStyleWriter() {
    }

    static final String buildStyle(LayoutElement element) {
        Rectangle2D bounds = element.getBounds();
        // The long base makes the sum long; for example, sequence id 5 gives a z-index of
        // 300000005.
        long zIndex = Z_INDEX_BASE + element.getSequenceId();
        int rotation = element.getRotation();

        StringBuilder builder =
            new StringBuilder("position:absolute;z-index:" + zIndex + ";");

        // A rotation of 0 writes no rotation entry.
        if (rotation != 0) {
            builder.append("rotation:" + rotation + ";");
        }

        ShapeType shape = element.getType();
        switch (shape) {
        // Lines get no margins or size here, only flip:y when the element is flipped.
        case LINE:
            if (element.isFlipped()) {
                builder.append("flip:y;");
            }
            break;
        default:
            builder.append("mso-position-vertical-relative:page;");
            // Bounds are in points, written as they are so that a frame never ends narrower than its text.
            builder.append("margin-left:" + (float) bounds.getX() + "pt;");
            builder.append("margin-top:" + (float) bounds.getY() + "pt;");
            builder.append("width:" + (float) bounds.getWidth() + "pt;");
            builder.append("height:" + (float) bounds.getHeight() + "pt;");
            break;
        }

        TextBoxModel textFrame = element.getCellStyle();
        // The anchor value is always looked up for the DOCX format, whatever format the element is
        // headed for.
        if (textFrame.hasVerticalAnchor()) {
            String anchor = textFrame.getVerticalAlignment().
                                valueFor(ExportFormat.DOCX);
            builder.append("v-text-anchor:" + anchor + ";");
        }

        return builder.toString();
    }
}
