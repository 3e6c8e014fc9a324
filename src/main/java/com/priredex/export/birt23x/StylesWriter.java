/*
 * Appends one draw:gradient element under office:styles for each cell that has a gradient, going
 * through all sheets in order. Each element is named after the cell's sequence id, and its
 * attributes come from the Gradient. The border comes from the start stop, the style from the type
 * name for the writer's format, and the type selects whether an angle or a centre is added.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;
import com.priredex.export.birt37x.odp.obfuscated.GradientType;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class StylesWriter {
    private final Document document;
    private final ExportFormat format;

    public StylesWriter(Document document, ExportFormat format) {
        this.document = document;
        this.format = format;
    }

    void writeStyles(DocumentExporter exporter) {
        // The node is used without a null check, so the document must already contain
        // office:styles.
        Node parent = XmlUtil.findDescendant(document, "office:styles");

        Iterator<Sheet> sheets = exporter.getSheets().iterator();
        while (sheets.hasNext()) {
            Sheet sheet = sheets.next();
            for (LayoutElement element : sheet.getCells()) {
                Gradient gradient = element.getFill().getGradient();
                // Only cells with a gradient produce a draw:gradient; the name is built from the
                // cell id, as the graphic style names it.
                if (gradient != Gradient.NONE) {
                    parent.appendChild(createGradientElement(gradient,
                        element.getSequenceId()));
                }
            }
        }
    }

    private Element createGradientElement(Gradient gradient, int index) {
        Element element = document.createElement("draw:gradient");
        element.setAttribute("draw:name", "Gradient_" + index);
        element.setAttribute("draw:display-name", "Gradient_" + index);

        // Rounds to the nearest percent; for example, a stop of 0.456 gives 45.6 + 0.5 = 46.1,
        // which is written as "46%".
        int border = (int)(gradient.getStartColorStop() * 100 + 0.5);
        element.setAttribute("draw:border", border + "%");

        GradientType type = gradient.getType();
        String name = type.getName(format);
        element.setAttribute("draw:style", name);

        // start and end colors are swapped in the output
        String endColor = Formats.colorToHex(gradient.getEndColor());
        element.setAttribute("draw:start-color", endColor);

        String startColor = Formats.colorToHex(gradient.getStartColor());
        element.setAttribute("draw:end-color", startColor);

        element.setAttribute("draw:start-intensity", "100%");
        element.setAttribute("draw:end-intensity", "100%");

        // Types other than LINEAR, RADIAL and RECTANGULAR add neither an angle nor a centre.
        switch (type) {
        case LINEAR:
            // A LINEAR gradient must be a LinearGradient instance, or this cast throws.
            double degrees = ((LinearGradient) gradient).getAngle();
            // Rounds half up for non-negative angles, and a rounded 360 becomes 0; for example,
            // 359.6 gives 0.
            int angle = (int)(degrees + 0.5);
            if (angle == 360) {
                angle = 0;
            }

            // Angles 0 to 270 map to 270 down to 0, and 271 to 359 map to 359 down to 271, written
            // in tenths of a degree. Examples: 0 gives "2700", 90 gives "1800" and 300 gives
            // "3300".
            int odfAngle = angle <= 270 ? 270 - angle : 630 - angle;
            String value = String.valueOf(10 * odfAngle);
            element.setAttribute("draw:angle", value);
            break;
        case RADIAL:
        case RECTANGULAR:
            CenteredGradient cGradient = (CenteredGradient) gradient;
            float cx = cGradient.getCenterX();
            float cy = cGradient.getCenterY();
            // Truncates instead of rounding; for example, a centre of 0.505 gives "50%".
            element.setAttribute("draw:cx", (int)(cx * 100) + "%");
            element.setAttribute("draw:cy", (int)(cy * 100) + "%");
            break;
        }

        return element;
    }
}
