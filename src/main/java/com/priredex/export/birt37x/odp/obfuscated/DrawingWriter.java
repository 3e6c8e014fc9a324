/*
 * Writes a DrawingML picture element for a PictureShape and adapts it to the export format held by
 * the superclass. writePicture emits pic with nvPicPr, blipFill and the inherited shape
 * properties, in that order. DOCX declares the picture namespace on pic, PPTX adds an empty nvPr,
 * and XLSX declares the relationships namespace on the blip. The shape's zOrder supplies both the
 * cNvPr id and the rId that points at the embedded image.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.UnitConverter;
import com.priredex.export.birt.odt.obfuscated.CropRectangle;

import javax.xml.stream.XMLStreamException;

final class DrawingWriter extends DrawingShapeWriter
{
    private static final String RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    DrawingWriter(XmlStreamHandler out, ExportFormat docType)
    {
        super(out, docType);
    }

    final void writePicture(PictureShape shape) throws XMLStreamException
    {
        writer.startElement(prefix, "pic");
        
        writeDrawingNamespace();
        writeNonVisualPicPr(shape);
        writeBlipFill(shape);
        writeShapeProperties(shape);
        writer.endElement();
    }

    private void writeDrawingNamespace() throws XMLStreamException
    {
        if (exportType == ExportFormat.DOCX)
        {
            // Goes straight to the underlying stream writer, and must run right after pic is
            // started and before any child, so that the namespace lands on pic.
            writer.handler.writer.writeNamespace(prefix, "http://schemas.openxmlformats.org/drawingml/2006/picture");
        }
    }

    private void writeNonVisualPicPr(PictureShape shape) throws XMLStreamException
    {
        writer.startElement(prefix, "nvPicPr");
        writeCNvPr(shape);
        writer.writeEmptyElement(prefix, "cNvPicPr");
        if (exportType == ExportFormat.PPTX)
        {
            writer.writeEmptyElement(prefix, "nvPr");
        }
        writer.endElement();
    }

    private void writeCNvPr(PictureShape shape) throws XMLStreamException
    {
        writer.startElement(prefix, "cNvPr");
        writer.writeAttribute("id", String.valueOf(shape.zOrder));
        writer.writeAttribute("name", shape.label);
        writer.writeAttribute("descr", shape.label);
        writer.endElement();
    }

    private void writeBlipFill(PictureShape shape) throws XMLStreamException
    {
        writer.startElement(prefix, "blipFill");
        writeBlip(shape);
        // Schema order inside blipFill is blip, then the optional srcRect, then stretch, so the
        // crop is written only when the shape has a clip and always between the other two.
        if (shape.hasClip())
        {
            writeSrcRect(shape);
        }
        writeStretch();
        writer.endElement();
    }

    private void writeBlip(PictureShape shape) throws XMLStreamException
    {
        writer.startElement("a", "blip");
        // A zOrder of 3 gives r:embed="rId3", so the image relationship must be registered under
        // that same id.
        writer.writeAttribute("r", "embed", new StringBuilder("rId").append(shape.zOrder).toString());
        if (exportType == ExportFormat.XLSX)
        {
            writer.writeAttribute("xmlns", "r", RELATIONSHIPS_NS);
        }
        writeLuminance(shape);
        writer.endElement();
    }

    private void writeLuminance(PictureShape shape) throws XMLStreamException
    {
        writer.startElement("a", "lum");
        writer.writeAttribute("bright", ColorFormatter.toScaledString(shape.getLuminance()));
        writer.writeAttribute("contrast", ColorFormatter.toScaledString(shape.getContrast()));
        writer.endElement();
    }

    private void writeStretch() throws XMLStreamException
    {
        writer.startElement("a", "stretch");
        writer.writeEmptyElement("a", "fillRect");
        writer.endElement();
    }

    private void writeSrcRect(PictureShape shape) throws XMLStreamException
    {
        writer.startElement("a", "srcRect");
        CropRectangle clipRect = shape.getClip();
        ImageSize candidateSize = shape.getImageSize();
        // The pixel size is converted at 96 per inch so that each crop edge divided by it becomes
        // a fraction of the image: if the width yields 2.0, a left clip of 0.5 becomes 0.25 before
        // scaling.
        double partialDoubleWidth = UnitConverter.pixelsToInches(candidateSize.getWidth(), (short) 96);
        double partialDoubleHeight = UnitConverter.pixelsToInches(candidateSize.getHeight(), (short) 96);
        
        writer.writeAttribute("l", ColorFormatter.toScaledString(clipRect.left / partialDoubleWidth));
        writer.writeAttribute("r", ColorFormatter.toScaledString(clipRect.right / partialDoubleWidth));
        writer.writeAttribute("t", ColorFormatter.toScaledString(clipRect.top / partialDoubleHeight));
        writer.writeAttribute("b", ColorFormatter.toScaledString(clipRect.bottom / partialDoubleHeight));
        writer.endElement();
    }
}
