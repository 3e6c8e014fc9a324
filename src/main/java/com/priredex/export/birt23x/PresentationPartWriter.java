package com.priredex.export.birt23x;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Adds to the presentation's relationships one slide relationship per sheet after the first, with
 * the ids the slide list of the presentation refers to.
 */
final class PresentationPartWriter extends PartWriterBase implements DocumentPart {

	private static final String SLIDE_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide";

	PresentationPartWriter(ZipPackageSession session) {
		super(session);
	}

	@Override
	public void prepare(DocumentExporter exporter) {
		partName = "ppt/_rels/presentation.xml.rels";
	}

	/**
	 * The first slide is already part of the template; slide 2 gets rId12.
	 */
	@Override
	public void write(DocumentExporter exporter) {
		List<Sheet> sheets = exporter.getSheets();
		Node relationships = XmlUtil.findDescendant(xmlDocument, "Relationships");
		for (int i = 2; i < sheets.size() + 1; i++) {
			Element relationship = xmlDocument.createElement("Relationship");
			relationship.setAttribute("Id", "rId" + (i + PresentationXmlWriter.RID_BASE));
			relationship.setAttribute("Type", SLIDE_TYPE);
			relationship.setAttribute("Target", "slides/slide" + i + ".xml");
			relationships.appendChild(relationship);
		}
	}
}
