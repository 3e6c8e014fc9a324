/*
 * Writes the a:pPr paragraph properties element for a paragraph style. Each property is resolved
 * through a ParagraphPropertyResolver built from the defaults given at construction. As a result,
 * the style passed to writeParagraphProperties overrides those defaults one property at a time.
 * Attributes come first, then the lnSpc, spcBef and spcAft children, each holding an spcPts value
 * in hundredths of a point. Static helpers map a vertical text direction to a rotation angle and
 * rotate the matching corner of a shape's bounds.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.UnitConverter;
import com.priredex.export.birt.odt.obfuscated.TextDirection;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.xml.stream.XMLStreamException;

class ParagraphWriter
{
    XmlStreamHandler writer;
    /**
     * Export format passed to TextAlign.valueFor so the algn value suits the target format.
     */
    private ExportFormat context;
    private ParagraphPropertyResolver resolver;

    ParagraphWriter(XmlStreamHandler writer, ExportFormat context, ParagraphStyle defaults)
    {
        this.writer = writer;
        this.context = context;
        this.resolver = new ParagraphPropertyResolver(defaults);
    }

    /**
     * Despite its name, the parameter is the paragraph's own style; the constructor's defaults are
     * the fallback, and null takes every value from them.
     */
    final void writeParagraphProperties(ParagraphStyle defaults) throws XMLStreamException
    {
        writer.startElement("a", "pPr");
        writeParagraphAttributes(defaults);
        writer.endElement();
    }

    /**
     * Every attribute must be written before the first child element, lnSpc. Keep new attributes
     * above the spacing calls, because attributes cannot be added once a child has been started.
     */
    final void writeParagraphAttributes(ParagraphStyle defaults) throws XMLStreamException
    {
        TextAlign alignment = resolver.getAlignment(defaults);
        // Null only when neither style sets an alignment; algn is then omitted.
        if (alignment != null)
        {
            String valueFor = alignment.valueFor(context);
            writer.writeAttribute("algn", valueFor);
        }
        if (resolver.hasIndent(defaults))
        {
            float indent = resolver.getIndent(defaults);
            // Each length is rounded by UnitConverter.roundToInt and written as a decimal integer
            // string.
            int roundToInt = UnitConverter.roundToInt(indent);
            
            writer.writeAttribute("indent", String.valueOf(roundToInt));
        }
        if (resolver.hasHangingPunct(defaults))
        {
            float hangingPunct = resolver.getHangingPunct(defaults);
            int roundToInt = UnitConverter.roundToInt(hangingPunct);
            
            writer.writeAttribute("hangingPunct", String.valueOf(roundToInt));
        }
        if (resolver.hasMarginLeft(defaults))
        {
            float marginLeft = resolver.getMarginLeft(defaults);
            int roundToInt = UnitConverter.roundToInt(marginLeft);
            
            writer.writeAttribute("marL", String.valueOf(roundToInt));
        }
        if (resolver.hasMarginRight(defaults))
        {
            float marginRight = resolver.getMarginRight(defaults);
            int roundToInt = UnitConverter.roundToInt(marginRight);
            
            writer.writeAttribute("marR", String.valueOf(roundToInt));
        }
        if (resolver.hasRtl(defaults))
        {
            boolean rtl = resolver.isRtl(defaults);
            // Written as 1 or 0, not true or false.
            String valueStr = rtl ? "1" : "0";
            
            writer.writeAttribute("rtl", valueStr);
        }
        // The children follow the schema sequence lnSpc, spcBef, spcAft; reordering these three
        // blocks would produce an invalid pPr.
        if (resolver.hasLineSpacing(defaults))
        {
            float lineSpacing = resolver.getLineSpacing(defaults);
            writeLineSpacing(lineSpacing);
        }
        if (resolver.hasSpaceBefore(defaults))
        {
            float spaceBefore = resolver.getSpaceBefore(defaults);
            writeSpaceBefore(spaceBefore);
        }
        if (resolver.hasSpaceAfter(defaults))
        {
            float spaceAfter = resolver.getSpaceAfter(defaults);
            writeSpaceAfter(spaceAfter);
        }
    }

    private void writeSpaceBefore(float spaceBefore) throws XMLStreamException
    {
        writer.startElement("a", "spcBef");
        writeSpacePoints(spaceBefore);
        writer.endElement();
    }

    private void writeSpaceAfter(float spaceAfter) throws XMLStreamException
    {
        writer.startElement("a", "spcAft");
        writeSpacePoints(spaceAfter);
        writer.endElement();
    }

    private void writeLineSpacing(float lineSpacing) throws XMLStreamException
    {
        writer.startElement("a", "lnSpc");
        writeSpacePoints(lineSpacing);
        writer.endElement();
    }

    private void writeSpacePoints(float points) throws XMLStreamException
    {
        writer.startElement("a", "spcPts");
        // Points are stored in hundredths and the cast truncates toward zero: 12.5 becomes 1250
        // and 0.019 becomes 1.
        writer.writeAttribute("val", String.valueOf((int)(points * 100.0f)));
        writer.endElement();
    }

    private ParagraphWriter()
    {
    }

    /**
     * VERTICAL maps to 90 degrees and VERTICAL_270 to 270. Every other direction maps
     * to 0. A null direction throws NullPointerException at the switch.
     */
    static int rotationAngle(TextDirection direction)
    {
        switch (direction)
        {
            case VERTICAL:
                return 90;
            case VERTICAL_270:
                return 270;
            default:
                return 0;
        }
    }

    private static Point2D rotatedOrigin(Shape shape, TextDirection textDirection)
    {
        Rectangle2D bounds = shape.bounds;
        // rotatePoint gets a Rectangle2D.Double copy of shape.bounds rather than the shape's own
        // rectangle.
        Rectangle2D.Double clientRect = new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
        Point2D.Double cornerPoint = cornerPoint(clientRect, textDirection);
        // Negated, so VERTICAL passes -90 and VERTICAL_270 passes -270; any other direction passes
        // 0 with the point (0,0).
        int angle = -rotationAngle(textDirection);
        return ColorFormatter.rotatePoint(clientRect, angle, cornerPoint);
    }

    /**
     * For x=10, y=20, w=100, h=50, VERTICAL gives the top-right corner (110,20) and
     * VERTICAL_270 gives the bottom-left corner (10,70). Any other direction gives (0,0), not a
     * corner of the rectangle.
     */
    static Point2D.Double cornerPoint(Rectangle2D.Double clientRect, TextDirection textDirection)
    {
        switch (textDirection)
        {
            case VERTICAL:
                return new Point2D.Double(clientRect.getX() + clientRect.getWidth(), clientRect.getY());
            case VERTICAL_270:
                return new Point2D.Double(clientRect.getX(), clientRect.getY() + clientRect.getHeight());
            default:
                return new Point2D.Double();
        }
    }
}
