package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Visibility;
import com.priredex.export.birt37x.odp.obfuscated.IdGenerator;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

final class WorkbookPart extends AbstractXmlWriter {

	private static final String WORKBOOK_PATH = "xl/workbook.xml";

	@Override
	public final void writeBody(ExportDocument context) throws XMLStreamException, IOException {
		XmlDocument doc = XmlDocument.forWriter(writer);
		XmlNode sheets = doc.createNode(new QName("sheets"));
		XmlNode sheet = doc.createNode(new QName("sheet"));
		NodePair nodePair = new NodePair(sheets, sheet);
		ChildWriter sheetsWriter = createSheetsWriter(context);
		writeElement(new ElementWriter(sheetsWriter, nodePair.getFirst(), nodePair.getSecond()));
		finishPart();
	}

	private ChildWriter createSheetsWriter(final ExportDocument document) {
		final ExportDocument context = document;
		return new ChildWriter() {

			@Override
			public void write() throws XMLStreamException {
				// Each page becomes one sheet, with sheetId taken from pageNumber and the
				// relationship id from pageNumber - 1.
				for( Page page : context.getPages() ) {
					writer.startElement( "sheet" );
					writer.writeAttribute("name", page.getPageName());
					final Visibility visibility = page.visibility;
					if( visibility != Visibility.VISIBLE )
						writer.writeAttribute("state", visibility.toXml(ExportFormat.XLSX));
					writer.writeAttribute("sheetId", String.valueOf( page.pageNumber ) );
					IdGenerator ids = IdGenerator.getInstance();
					// The relationship id has to match the Id written for the same page in
					// workbook.xml.rels.
					writer.writeNamespacedAttribute("r", "id",ids.idFor(page.pageNumber - 1));
					writer.endElement();
				}
			}

		};
	}

	public final String getPartName() {
		return WORKBOOK_PATH;
	}

	public final String getContentType() {
		return WORKBOOK_PATH;
	}
}
