package com.priredex.export.birt.odt.obfuscated;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

final class WorkbookRelsPart extends AbstractXmlWriter {

	private static final String RELS_PATH = "xl/_rels/workbook.xml.rels";

	private static final String WORKSHEET_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";

	@Override
	public final void writeBody(ExportDocument context) throws XMLStreamException, IOException {
		XmlDocument doc = XmlDocument.forWriter(writer);
		XmlNode relationships = doc.createNode(new QName("Relationships"));
		ChildWriter relsWriter = createRelsWriter(context);
		writeElement(new ElementWriter(relsWriter, XmlNode.EMPTY, relationships));
		finishPart();
	}

	private ChildWriter createRelsWriter(final ExportDocument document) {
		final ExportDocument context = document;
		return new ChildWriter() {

			@Override
			public void write() throws XMLStreamException {
				// One relationship per page; Id and Target come from the same pageNumber as in
				// workbook.xml.
				for( Page page : context.getPages() ) {
					writer.startElement( "Relationship" );

					IdGenerator ids = IdGenerator.getInstance();
					writer.writeAttribute("Id", ids.idFor(page.pageNumber - 1));
					writer.writeAttribute("Type", WORKSHEET_REL_TYPE);

					StringBuilder target = new StringBuilder();
					target.append("worksheets/sheet");
					// For page 3 this makes "worksheets/sheet3.xml".
					target.append(page.pageNumber);
					target.append(".xml");

					writer.writeAttribute("Target", target.toString());

					writer.endElement();
				}
			}
		};
	}

	public final String getPartName() {
		return RELS_PATH;
	}

	public final String getContentType() {
		return RELS_PATH;
	}
}
