/*
 * Renders the sample design, and a design holding a control character, to XLSX and ODS through the
 * shared engine, unzips each result with parts and checks the written XML by text search and
 * regular expressions. Each test renders afresh, so no test depends on another's output. Only the
 * ODS mimetype check depends on entry order, which parts keeps in an insertion-ordered map. One
 * test writes into a stream that fails on every byte to check that the write error ends the run.
 * The last test drives the column-repeat tracker directly on DOM nodes, without rendering.
 */
package com.priredex.export.birt23x;

import static com.priredex.export.BirtReports.CONTROL_CHARACTER;
import static com.priredex.export.BirtReports.SAMPLE;
import static com.priredex.export.BirtReports.parts;
import static com.priredex.export.BirtReports.render;
import static com.priredex.export.BirtReports.renderTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.birt.report.engine.api.EngineException;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Runs BIRT on the example design with the XLSX and ODS emitters and reads the written parts.
 */
class SpreadsheetExportTest {

	@Test
	void xlsxHasASheetPerPageWithCellsStylesAndPicture() throws Exception {
		// No render options are given, so the whole design is rendered and every page of it is
		// expected in the workbook.
		Map<String, String> parts = parts(render(SAMPLE, "xlsx_by_priredex"));
		assertTrue(parts.get("xl/workbook.xml").contains("name=\"Sheet2\""));
		String sheet = parts.get("xl/worksheets/sheet1.xml");
		// (?s) lets . span line breaks, so the title run may sit anywhere in the sheet; the run
		// must carry the serif font, bold, colour and size 20 in exactly this order.
		assertTrue(sheet.matches("(?s).*<c r=\"[A-Z]+\\d+\" s=\"\\d+\" t=\"inlineStr\"><is><r><rPr><rFont val=\"serif\"/><b/>"
				+ "<color rgb=\"FF1F3A93\"/><sz val=\"20\"/></rPr><t xml:space=\"preserve\">Sample report</t>.*"), sheet);
		assertTrue(sheet.contains("<mergeCell ref="), sheet);
		// columns come from the layout's x edges: none is wider than the page (595pt)
		Matcher widths = Pattern.compile("width=\"([0-9.]+)\"").matcher(sheet);
		while (widths.find()) {
			// Each column width times 5.56 must stay under the 595pt page width, so no single
			// column can be wider than the page.
			assertTrue(Double.parseDouble(widths.group(1)) * 5.56 < 595, sheet);
		}
		assertTrue(parts.get("xl/styles.xml").contains("<fgColor rgb=\"FFFFE08A\"/>"));
		assertTrue(parts.get("xl/worksheets/sheet2.xml").contains("Second page"));
		String drawing = parts.get("xl/drawings/drawing1.xml");
		assertTrue(drawing.contains("<xdr:pic>") && drawing.contains("evaluation version"), drawing);
		assertTrue(parts.get("xl/drawings/_rels/drawing1.xml.rels").contains("Target=\"../media/image"));
	}

	@Test
	void odsHasATablePerPageWithCellsStylesAndPicture() throws Exception {
		Map<String, String> parts = parts(render(SAMPLE, "ods_by_priredex"));
		String content = parts.get("content.xml");
		// The trailing space in the search text keeps table:table-cell, table:table-row and
		// similar elements out of the count, so 2 means one table per page.
		assertEquals(2, content.split("<table:table ", -1).length - 1);
		assertTrue(content.matches("(?s).*table:number-columns-spanned=\"\\d+\" table:number-rows-spanned=\"1\" "
				+ "table:style-name=\"cell\\d+\"><text:p><text:span text:style-name=\"por\\d+\">Spanned cell over two columns.*"),
				content);
		assertTrue(content.contains("fo:background-color=\"#ffe08a\"") && content.contains("fo:font-size=\"20.0pt\""));
		assertTrue(content.contains("<draw:image xlink:actuate=\"onLoad\" xlink:href=\"Pictures/image"), content);
		assertTrue(parts.get("META-INF/manifest.xml").contains("manifest:full-path=\"Pictures/image"));
		// ODF packaging requires mimetype to be the first zip entry, and parts keeps the zip's
		// order, so the first key is that entry.
		assertTrue(parts.keySet().iterator().next().equals("mimetype"));
	}

	@Test
	void pageRangeAndBodyOnlyAndLegacyOptionsApply() throws Exception {
		// With page_range=2 only the second page is rendered, so the first sheet must hold the
		// second page's text and not the title.
		String second = parts(render(SAMPLE, "xlsx_by_priredex", "page_range=2")).get("xl/worksheets/sheet1.xml");
		assertTrue(second.contains("Second page") && !second.contains("Sample report"), second);
		Map<String, String> body = parts(render(SAMPLE, "ods_by_priredex", "export_body_only=true", "export_single_page=true"));
		assertFalse(body.get("content.xml").contains(">Page<"), body.get("content.xml"));
		assertNotNull(parts(render(SAMPLE, "ods_by_priredex", "legacy=true")).get("content.xml"));
	}

	@Test
	void aWorkbookThatCannotBeWrittenFailsTheRun() {
		OutputStream full = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("No space left on device");
			}
		};
		// Only write(int) is overridden, but OutputStream's array writes fall back to it, so every
		// byte fails. If the error were only collected in the task's errors, renderTo's assertTrue
		// would throw an assertion failure instead of an EngineException, and this test would
		// fail.
		assertThrows(EngineException.class, () -> renderTo(full, SAMPLE, "xlsx_by_priredex"));
	}

	@Test
	void controlCharacterIsWrittenAsASpace() throws Exception {
		String sheet = parts(render(CONTROL_CHARACTER, "xlsx_by_priredex")).get("xl/worksheets/sheet1.xml");
		// The escape character must be replaced by a space in both formats and must not appear as
		// a numeric character reference either.
		assertTrue(sheet.contains(">A B<") && !sheet.contains("&#27;"), sheet);
		String content = parts(render(CONTROL_CHARACTER, "ods_by_priredex")).get("content.xml");
		assertTrue(content.contains(">A B<") && !content.contains("&#27;"), content);
	}

	@Test
	void emptyCellsWithOtherBordersAreNotRepeated() throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		List<Node> nodes = new ArrayList<Node>();
		RepeatedColumnTracker tracker = new RepeatedColumnTracker(nodes);
		Cell edge = new Cell(0, 0);
		edge.getOrCreateBorders().putPattern(BorderSide.LEFT, new SequenceNumber(1));
		Cell inner = new Cell(1, 0);
		inner.setBorders(new PatternFillMap());
		nodes.add(document.createElement("table:table-cell"));
		// The node list holds one table-cell element. A cell with a left border pattern and a cell
		// with an empty border map must each return false, so cells whose borders differ are never
		// folded into a repeat.
		assertFalse(tracker.repeatIfSame(edge, 0));
		assertFalse(tracker.repeatIfSame(inner, 1));
	}
}
