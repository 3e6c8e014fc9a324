/*
 * Rewrites xl/workbook.xml from the template, writing one sheet element per document page inside
 * sheets. sheetId is the page number, and r:id comes from IdGenerator for pageNumber minus 1, the
 * same call WorkbookRelsPart makes, so each sheet points to the relationship for its worksheet. A
 * state attribute is added only for pages that are not visible.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Visibility;
import com.priredex.export.birt37x.odp.obfuscated.IdGenerator;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.AbstractOdpShapeWriter;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

final class WorkbookPart extends AbstractOdpShapeWriter {

	private static final String WORKBOOK_PATH = "xl/workbook.xml";

	@Override
	public final void writeBody(ExportDocument context) throws XMLStreamException, IOException {
		ElementLookup doc = ElementLookup.forWriter(writer);
		ElementRef sheets = doc.elementNamed(new QualifiedName("sheets"));
		ElementRef sheet = doc.elementNamed(new QualifiedName("sheet"));
		VmlWriter nodePair = new VmlWriter(sheets, sheet);
		StreamStep sheetsWriter = createSheetsWriter(context);
		// The trigger pair built from sheets and sheet decides where in the template stream the
		// generated sheet list is written.
		addRule(new ElementWriter(sheetsWriter, nodePair.startTrigger(), nodePair.endTrigger()));
		finish();
	}

	private StreamStep createSheetsWriter(final ExportDocument document) {
		final ExportDocument context = document;
		return new StreamStep() {

			@Override
			public void run() throws XMLStreamException {
				for( Page page : context.getPages() ) {
					writer.startElement( "sheet" );
					writer.writeAttribute("name", page.getPageName());
					final Visibility visibility = page.visibility;
					// Visible is the SpreadsheetML default, so state is omitted for visible pages.
					if( visibility != Visibility.VISIBLE )
						writer.writeAttribute("state", visibility.toXml(ExportFormat.XLSX));
					writer.writeAttribute("sheetId", String.valueOf( page.pageNumber ) );
					IdGenerator ids = IdGenerator.getInstance();
					// Relationship ids are based on zero, so page 1 uses relationshipId(0), the Id
					// that WorkbookRelsPart gives the worksheet relationship of the same page.
					writer.writeAttribute("r", "id",ids.relationshipId(page.pageNumber - 1));
					writer.endElement();
				}
			}

		};
	}

	public final String getPartName() {
		return WORKBOOK_PATH;
	}

	public final String getContentType() {
		return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";
	}
}
