/*
 * Fills in the presentation part held in the inherited xmlDocument. prepare sets the part name.
 * write sets the slide size from the page setup and appends slide-id entries for each sheet after
 * the first.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.UnitConverter;

import java.awt.Dimension;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class PresentationXmlWriter extends PartWriterBase implements
        DocumentPart {
    private static final int SLIDE_ID_OFFSET = 255;
    static final int RID_BASE = 10;

    PresentationXmlWriter(ZipPackageSession session) {
        super(session);
    }

    @Override
    public void write(DocumentExporter exporter) {
        writeSlideSize(exporter.getPageSetup());
        writeSlideIds(exporter.getSheets());
    }

    /**
     * Appends entries only for the second and later sheets. Example: 3 sheets give ids 257 and 258
     * with r:ids rId12 and rId13. One sheet returns early, and zero sheets make the loop run no
     * times.
     */
    private void writeSlideIds(List<Sheet> sheets) {
        if (sheets.size() == 1) {
            return;
        }

        Node node = XmlUtil.findDescendant(xmlDocument, "p:sldIdLst");
        for (int i = 2; i < sheets.size() + 1; i++) {
            Element element = xmlDocument.createElement("p:sldId");
            element.setAttribute("id", String.valueOf(SLIDE_ID_OFFSET + i));
            element.setAttribute("r:id", "rId" + String.valueOf(i + RID_BASE));
            node.appendChild(element);
        }
    }

    /**
     * Does nothing if p:sldSz is absent. Otherwise it drops the type attribute and overwrites cx
     * and cy, which must already exist on the node.
     */
    private void writeSlideSize(PageSetup pageSetup) {
        Node node = XmlUtil.findDescendant(xmlDocument, "p:sldSz");
        if (node != null) {
            NamedNodeMap attributes = node.getAttributes();
            if (null != attributes.getNamedItem("type")) {
                attributes.removeNamedItem("type");
            }

            Dimension dimension = pageSetup.getPageSize();
            // The page size is read in points and written as EMU truncated to int.
            double width = UnitConverter.pointsToEmu(dimension.getWidth());
            attributes.getNamedItem("cx").setNodeValue(
                String.valueOf((int)width));

            double height = UnitConverter.pointsToEmu(dimension.getHeight());
            attributes.getNamedItem("cy").setNodeValue(
                String.valueOf((int)height));
        }
    }

    @Override
    public void prepare(DocumentExporter exporter) {
        // Sets the zip part name that this writer's document is written to.
        this.partName = "/ppt/presentation.xml";
    }
}
