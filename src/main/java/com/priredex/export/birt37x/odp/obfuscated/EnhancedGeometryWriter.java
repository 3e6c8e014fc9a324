/*
 * Writes a draw:enhanced-geometry element for a shape. The preset looked up for the shape supplies
 * the view box, path, type name, equations and handles, while the shape's own layout values become
 * the modifiers attribute. writeGeometry does the work inline, calling writeOptionalAttribute for
 * handle attributes and writeEquations for the equation list. writeHandle, buildModifiers and
 * appendModifiers reproduce parts of that inline logic. Each element opened here is closed through
 * the handler's endElement in the same method, which keeps the element nesting balanced.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt.odt.obfuscated.ElementLookup;

final class EnhancedGeometryWriter
{
    private static final String DRAW = "draw";
    private static final String SEPARATOR = " ";
    private final XmlStreamHandler writer;

    EnhancedGeometryWriter(XmlStreamHandler writer)
    {
        this.writer = writer;
    }

    /**
     * All attributes of enhanced-geometry, from viewBox through type, are written before the first
     * equation or handle child is started.
     */
    final void writeGeometry(Shape shape) throws XMLStreamException
    {
        PresetShape preset = ElementLookup.shapeFor(shape);
        writer.startElement("draw", "enhanced-geometry");
        writer.writeAttribute("svg", "viewBox", preset.getViewBox());
        writer.writeAttribute("draw", "enhanced-path", preset.getPath());
        PathFormula layout = shape.layout;
        StringBuilder builder = new StringBuilder();
        // Each layout value is scaled by 21600. A single value is appended as a float, so 0.5
        // gives "10800.0".
        if (layout.getCount() == 1)
        {
            builder.append(layout.get(0).getValue() * 21600.0F);
        }
        else if (layout.getCount() == 2)
        {
            // With two values the path type decides the order, and each product is truncated to an
            // int. Values 0.25 and 0.75 give "5400 16200" for HORIZONTAL and "16200 5400" for
            // VERTICAL or MS_HORIZONTAL. Any other path type leaves the string empty.
            PathFormula.PathType pathType = layout.getPathType();
            switch (pathType)
            {
            case HORIZONTAL:
                builder.append((int) (layout.get(0).getValue() * 21600.0F));
                builder.append(SEPARATOR);
                builder.append((int) (layout.get(1).getValue() * 21600.0F));
                break;
            case VERTICAL:
            case MS_HORIZONTAL:
                builder.append((int) (layout.get(1).getValue() * 21600.0F));
                builder.append(SEPARATOR);
                builder.append((int) (layout.get(0).getValue() * 21600.0F));
                break;
            }
        }
        else if (layout.getCount() == 3)
        {
            // With three values only the third is written, as a float after a leading space. Any
            // other count leaves the string empty, and the modifiers attribute is still written.
            builder.append(SEPARATOR);
            builder.append(layout.get(2).getValue() * 21600.0F);
        }

        writer.writeAttribute("draw", "modifiers", builder.toString());
        writer.writeAttribute("draw", "type", preset.getTypeName());
        writeEquations(preset.getGuideValues());
        VmlShapeStyle[] handles = preset.getOutputHandles();
        int length = handles.length;
        for (int i = 0; i < length; i++)
        {
            VmlShapeStyle handle = handles[i];
            writer.startElement("draw", "handle");
            this.writeOptionalAttribute("handle-position", handle.coordinates);
            this.writeOptionalAttribute("handle-range-x-minimum", handle.xMinimum);
            this.writeOptionalAttribute("handle-range-x-maximum", handle.xMaximum);
            this.writeOptionalAttribute("handle-range-y-minimum", handle.yMinimum);
            this.writeOptionalAttribute("handle-range-y-maximum", handle.yMaximum);
            // Each handle attribute appears only when its field is non-null. The handle element is
            // closed before the next one is started.
            this.writeOptionalAttribute("handle-switched", handle.guide);
            WriterContext context;
            (context = this.writer.handler).endElement();
        }
        // Closes the enhanced-geometry element opened at the start of the method.
        WriterContext context;
        (context = writer.handler).endElement();
    }

    /**
     * Writes one handle element with the same attributes and order as the loop in writeGeometry.
     */
    private void writeHandle(VmlShapeStyle handle) throws XMLStreamException
    {
        writer.startElement("draw", "handle");
        writeOptionalAttribute("handle-position", handle.coordinates);
        writeOptionalAttribute("handle-range-x-minimum", handle.xMinimum);
        writeOptionalAttribute("handle-range-x-maximum", handle.xMaximum);
        writeOptionalAttribute("handle-range-y-minimum", handle.yMinimum);
        writeOptionalAttribute("handle-range-y-maximum", handle.yMaximum);
        writeOptionalAttribute("handle-switched", handle.guide);
        WriterContext context;
        (context = this.writer.handler).endElement();
    }

    private void writeOptionalAttribute(String name, String value) throws XMLStreamException
    {
        if (value != null)
        {
            writer.writeAttribute("draw", name, value);
        }
    }

    /**
     * Builds the same modifiers string that writeGeometry writes inline, and returns it instead of
     * writing it.
     */
    private String buildModifiers(Shape shape)
    {
        PathFormula layout = shape.layout;
        StringBuilder builder = new StringBuilder();
        if (layout.getCount() == 1)
        {
            builder.append(layout.get(0).getValue() * 21600.0F);
        }
        else if (layout.getCount() == 2)
        {
            PathFormula.PathType pathType = layout.getPathType();
            switch (pathType)
            {
            case HORIZONTAL:
                builder.append((int) (layout.get(0).getValue() * 21600.0F));
                builder.append(SEPARATOR);
                builder.append((int) (layout.get(1).getValue() * 21600.0F));
                break;
            case VERTICAL:
            case MS_HORIZONTAL:
                builder.append((int) (layout.get(1).getValue() * 21600.0F));
                builder.append(SEPARATOR);
                builder.append((int) (layout.get(0).getValue() * 21600.0F));
                break;
            }
        }
        else if (layout.getCount() == 3)
        {
            builder.append(SEPARATOR);
            builder.append(layout.get(2).getValue() * 21600.0F);
        }

        return builder.toString();
    }

    /**
     * Covers only the two-value ordering. It reads indexes 0 and 1 without checking the count, so
     * the layout needs at least two values.
     */
    private static void appendModifiers(PathFormula layout, StringBuilder builder)
    {
        PathFormula.PathType pathType = layout.getPathType();
        switch (pathType)
        {
        case HORIZONTAL:
            builder.append((int) (layout.get(0).getValue() * 21600.0F));
            builder.append(SEPARATOR);
            builder.append((int) (layout.get(1).getValue() * 21600.0F));
            return;
        case VERTICAL:
        case MS_HORIZONTAL:
            builder.append((int) (layout.get(1).getValue() * 21600.0F));
            builder.append(SEPARATOR);
            builder.append((int) (layout.get(0).getValue() * 21600.0F));
            break;
        }
    }

    private void writeEquations(String[] equations) throws XMLStreamException
    {
        for (int i = 0; i < equations.length; i++)
        {
            writer.startElement("draw", "equation");
            // Equations are named by array index, so the first is f0 and the third is f2.
            writer.writeAttribute("draw", "name", new StringBuilder("f").append(i).toString());
            writer.writeAttribute("draw", "formula", equations[i]);
            WriterContext context;
            (context = writer.handler).endElement();
        }

    }
}
