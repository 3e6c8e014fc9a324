/*
 * Drives the page painter directly, without a BIRT run, to produce PPTX, XLSX and ODS packages of
 * two pages each. The tests check that the parts reference one another: presentation or workbook
 * to slide or sheet, sheet to drawing, slide or drawing to its picture in the media folder, and
 * the ODS manifest to its pictures. paint sets the output, locale and flush before any page, opens
 * each page with moveTo at the A4 size in points and calls end last, after which the stream holds
 * the whole zip. Two further tests write an ODS from an ExportDocument built in code, and one
 * writes a single paragraph's properties through the XML writer to check element order.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import static com.priredex.export.BirtReports.count;
import static com.priredex.export.BirtReports.parts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.eclipse.birt.report.engine.layout.pdf.font.FontInfo;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.BaseFont;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.OdtPageEmitter;

/**
 * Paints two A4 pages through OdtPageEmitter, as the render does, with the PPTX, ODS and XLSX
 * formats, and reads the XML of the package ExportDocument writes through PptxTemplate,
 * SpreadsheetPackageWriter and XlsxWriter.
 */
class StaxPackageWritersTest {

	/**
	 * Both pages get the same rectangle, text, dashed border and picture; only the text differs,
	 * so the tests can tell the pages apart by it.
	 */
	private static Map<String, String> paint(ExportFormat format) throws Exception {
		OdtPageEmitter painter = new OdtPageEmitter(format);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((BasePainter) painter).setOutput(out);
		painter.setLocale(Locale.US);
		painter.flush();
		FontInfo font = new FontInfo(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false), 12f, 0, 400, false);
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An all-black 8x8 PNG: the tests check only that the picture is linked and stored, not
		// its pixels.
		ImageIO.write(image, "png", png);
		String[] texts = { "Sample report", "Second page" };
		for (String text : texts) {
			// Each moveTo call starts a new page of 595 by 842 points.
			painter.moveTo(595f, 842f);
			painter.fillRect(Color.YELLOW, 50, 50, 200, 40);
			painter.drawText(text, 60, 60, 180, 20, font, "Arial", true, false, Color.BLUE, false);
			painter.drawBorder(50, 120, 400, 120, 1f, Color.RED, 22);
			painter.drawImage(new StringCodec("image", "image/png", null, png.toByteArray()), 300, 300, 64, 64);
		}
		// The package exists in out only after end; parts before this call would find no complete
		// zip.
		painter.end();
		return parts(out.toByteArray());
	}

	@Test
	void pptxHasOneSlideWithItsShapesAndPicturePerPage() throws Exception {
		Map<String, String> parts = paint(ExportFormat.PPTX);
		String presentation = parts.get("ppt/presentation.xml");
		// the template's slide is rId11, each further slide the next id
		assertTrue(presentation.contains("<p:sldId id=\"257\" r:id=\"rId12\">"), presentation);
		// The slide size is the page size in EMU at 12700 per point: 595 x 12700 = 7556500 and 842
		// x 12700 = 10693400.
		assertTrue(presentation.contains("<p:sldSz cx=\"7556500\" cy=\"10693400\">"), presentation);
		assertTrue(parts.get("ppt/_rels/presentation.xml.rels").contains("Id=\"rId12\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide\" Target=\"slides/slide2.xml\""));
		String types = parts.get("[Content_Types].xml");
		assertTrue(types.contains("PartName=\"/ppt/slides/slide2.xml\"") && types.contains("Extension=\"png\""), types);
		assertNotNull(parts.get("docProps/app.xml"));
		assertNotNull(parts.get("docProps/core.xml"));
		for (int slide = 1; slide <= 2; slide++) {
			String xml = parts.get("ppt/slides/slide" + slide + ".xml");
			assertTrue(xml.contains("<p:cSld name=\"Page" + slide + "\">"), xml);
			assertTrue(xml.contains(slide == 1 ? "<a:t>Sample report</a:t>" : "<a:t>Second page</a:t>"), xml);
			assertTrue(xml.contains("<a:solidFill><a:srgbClr val=\"FFFF00\">"), "the filled rectangle");
			assertTrue(xml.contains("<a:prstGeom prst=\"line\">") && xml.contains("<a:prstDash val=\"dash\">"), "the dashed line");
			assertTrue(xml.contains("<a:rPr lang=\"en-US\" sz=\"1200\" b=\"1\">"), xml);
			// count splits on the quoted text with limit -1, so an occurrence at the very end
			// still counts; exactly one watermark must be on each slide.
			assertEquals(1, count(xml, ">Quillmark Paperworks evaluation version<"), "one watermark per slide");
			// the picture's blip names a relationship of its slide, whose target is in the package
			Matcher blip = Pattern.compile("<a:blip r:embed=\"(rId\\d+)\"").matcher(xml);
			assertTrue(blip.find(), xml);
			String rels = parts.get("ppt/slides/_rels/slide" + slide + ".xml.rels");
			Matcher target = Pattern.compile("Id=\"" + blip.group(1) + "\" Type=\"[^\"]*/image\" Target=\"\\.\\./(media/[^\"]+)\"").matcher(rels);
			assertTrue(target.find(), rels);
			// The target ../media/x is relative to ppt/slides, so the picture must be stored at
			// ppt/media/x.
			assertNotNull(parts.get("ppt/" + target.group(1)), target.group(1));
		}
	}

	@Test
	void xlsxHasOneSheetWithItsDrawingPerPage() throws Exception {
		Map<String, String> parts = paint(ExportFormat.XLSX);
		String workbook = parts.get("xl/workbook.xml");
		String workbookRels = parts.get("xl/_rels/workbook.xml.rels");
		String types = parts.get("[Content_Types].xml");
		assertTrue(types.contains("Extension=\"png\""), types);
		for (int sheet = 1; sheet <= 2; sheet++) {
			// the sheet's relationship is in the workbook's relationships once, under its own id
			String id = "rId" + (13299 + sheet);
			assertTrue(workbook.contains("<sheet name=\"Page" + sheet + "\" sheetId=\"" + sheet + "\" r:id=\"" + id + "\">"), workbook);
			assertEquals(1, count(workbookRels, "Id=\"" + id + "\""), workbookRels);
			// Each sheet's target must appear exactly once, so no sheet is registered twice in the
			// workbook's relationships.
			assertEquals(1, count(workbookRels, "Target=\"worksheets/sheet" + sheet + ".xml\""), workbookRels);
			assertTrue(types.contains("PartName=\"/xl/worksheets/sheet" + sheet + ".xml\"") && types.contains("PartName=\"/xl/drawings/drawing" + sheet + ".xml\""), types);
			// the sheet names its drawing through its relationships
			assertTrue(parts.get("xl/worksheets/sheet" + sheet + ".xml").contains("<drawing r:id=\"rId1\">"));
			assertTrue(parts.get("xl/worksheets/_rels/sheet" + sheet + ".xml.rels").contains("Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing\" Target=\"../drawings/drawing" + sheet + ".xml\""));
			String xml = parts.get("xl/drawings/drawing" + sheet + ".xml");
			assertTrue(xml.contains(sheet == 1 ? "<a:t>Sample report</a:t>" : "<a:t>Second page</a:t>"), xml);
			// The rectangle filled at (50, 50) with size 200 by 40 points becomes 50 x 12700 =
			// 635000, 200 x 12700 = 2540000 and 40 x 12700 = 508000 EMU.
			assertTrue(xml.contains("<xdr:absoluteAnchor><xdr:pos x=\"635000\" y=\"635000\"></xdr:pos><xdr:ext cx=\"2540000\" cy=\"508000\"></xdr:ext><xdr:sp macro=\"\" textlink=\"\">"), "the filled rectangle");
			assertTrue(xml.contains("<a:prstGeom prst=\"line\">"), "the line");
			assertEquals(1, count(xml, ">Quillmark Paperworks evaluation version<"), "one watermark per drawing");
			// Every absolute anchor must end with clientData immediately before it closes, so the
			// two counts must be equal.
			assertEquals(count(xml, "<xdr:absoluteAnchor>"), count(xml, "<xdr:clientData/></xdr:absoluteAnchor>"), xml);
			// the picture's blip names a relationship of its drawing, whose target is in xl/media
			Matcher blip = Pattern.compile("<a:blip r:embed=\"(rId\\d+)\"").matcher(xml);
			assertTrue(blip.find(), xml);
			String rels = parts.get("xl/drawings/_rels/drawing" + sheet + ".xml.rels");
			Matcher target = Pattern.compile("Id=\"" + blip.group(1) + "\" Type=\"[^\"]*/image\" Target=\"\\.\\./(media/[^\"]+)\"").matcher(rels);
			assertTrue(target.find(), rels);
			assertNotNull(parts.get("xl/" + target.group(1)), target.group(1));
		}
	}

	@Test
	void odsHasOneTableWithItsShapesPerPage() throws Exception {
		Map<String, String> parts = paint(ExportFormat.ODS);
		assertEquals("application/vnd.oasis.opendocument.spreadsheet", parts.get("mimetype"));
		String content = parts.get("content.xml");
		assertEquals(1, count(content, "<office:spreadsheet>"), content);
		for (int page = 1; page <= 2; page++) {
			assertTrue(content.contains("<table:table table:name=\"Page" + page + "\" table:style-name=\"page" + page + "\"><table:shapes>"), content);
			assertTrue(content.contains("<style:style style:name=\"page" + page + "\" style:family=\"table\""), content);
		}
		// Both pages share one content.xml, so page order is checked by where each page's text
		// first occurs.
		assertTrue(content.indexOf(">Sample report<") < content.indexOf(">Second page<"), content);
		assertEquals(2, count(content, "<draw:line "), content);
		assertEquals(2, count(content, "<draw:image xlink:href=\"Pictures/"), content);
		assertEquals(2, count(content, ">Quillmark Paperworks evaluation version<"), "one watermark per table");
		assertEquals(2, count(parts.get("META-INF/manifest.xml"), "manifest:full-path=\"Pictures/image"));
	}

	@Test
	void odsTableHasTheStylesItsColumnsRowsAndCellsName() throws Exception {
		ExportDocument document = new ExportDocument();
		// A single cell at (1, 0) with one text run is enough for the table to need column, row,
		// cell and text styles.
		document.getFirstPage().getTable().getOrCreateCell(1, 0).addCondition(new TextRun("cell text"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.write(ExportFormat.ODS, out);
		String content = parts(out.toByteArray()).get("content.xml");
		// The expected markup has one column element repeated twice, both columns sharing the
		// style co1.
		assertTrue(content.contains("<table:table-column table:style-name=\"co1\" table:number-columns-repeated=\"2\">"), content);
		assertTrue(content.contains("<table:table-row table:style-name=\"ro1\">"), content);
		assertTrue(content.contains("<text:span text:style-name=\"ct1\">cell text</text:span>"), content);
		for (String style : new String[] { "co1\" style:family=\"table-column\"", "ro1\" style:family=\"table-row\"",
				"ce1\" style:family=\"table-cell\"", "ct1\" style:family=\"text\"" }) {
			assertTrue(content.contains("<style:style style:name=\"" + style), style + " in " + content);
		}
	}

	@Test
	void paragraphSpacingIsWrittenInTheOrderOfTheDrawingSchema() throws Exception {
		ParagraphStyle spaced = new ParagraphStyle();
		// present is a bit mask, so all three spacing flags are set at once by ORing them.
		spaced.present = ParagraphStyle.LINE_SPACING | ParagraphStyle.SPACE_BEFORE | ParagraphStyle.SPACE_AFTER;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlStreamHandler writer = new XmlStreamHandler();
		// The writer's handler is set by hand so the output goes straight into out, encoded as
		// UTF-8.
		writer.handler = new WriterContext(null, out, "UTF-8");
		// The new default ParagraphStyle is the base and spaced is the style written, so every
		// flag set on spaced should produce an element.
		new ParagraphWriter(writer, ExportFormat.PPTX, new ParagraphStyle()).writeParagraphProperties(spaced);
		// Without this flush the written elements may still be held in the writer and missing from
		// out.
		writer.getWriter().flush();
		String xml = out.toString("UTF-8");
		// The DrawingML schema fixes the order of a:pPr's children as line spacing, space before,
		// space after; the match fails if they are written in any other order.
		assertTrue(xml.matches("<a:pPr><a:lnSpc>.*</a:lnSpc><a:spcBef>.*</a:spcBef><a:spcAft>.*</a:spcAft></a:pPr>"), xml);
	}
}
