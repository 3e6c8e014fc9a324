/*
 * Renders the sample design through both ODT formats and the ODP format, then checks content.xml,
 * styles.xml and the manifest by matching and counting substrings. assertOdt holds the checks that
 * both ODT formats share, so those two tests differ only in the format name. The ODP test renders
 * a second time with pages_range=2 to check that only the second page becomes a slide. The last
 * test checks that the escape character in the control-character design comes out as a space.
 */
package com.priredex.export.birt;

import static com.priredex.export.BirtReports.CONTROL_CHARACTER;
import static com.priredex.export.BirtReports.SAMPLE;
import static com.priredex.export.BirtReports.count;
import static com.priredex.export.BirtReports.parts;
import static com.priredex.export.BirtReports.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Runs BIRT on examples/sample.rptdesign with each ODT and ODP format and reads the written parts.
 */
class OdfEmittersTest {

	private static void assertOdt(Map<String, String> parts) {
		String content = parts.get("content.xml");
		assertEquals("application/vnd.oasis.opendocument.text", parts.get("mimetype"));
		// Text from both report pages must be present: the first page's title and the second
		// page's label.
		assertTrue(content.contains(">Sample report<") && content.contains(">Second page<"), content);
		assertEquals(1, count(content, "<text:a "), "only the hyperlinked label is a link");
		// The label's text must sit directly inside the link, with the href written unchanged.
		assertTrue(content.contains("<text:a xlink:href=\"https://example.org/report\">End of the first page.</text:a>"), content);
		// one paragraph per report page, the second breaking to a new page of the report's size
		assertEquals(2, count(content, "<text:p text:style-name=\"BR"), content);
		assertTrue(content.contains("fo:break-before=\"page\""), content);
		assertTrue(content.contains("fo:font-weight=\"bold\"") && content.contains("fo:font-style=\"italic\""), content);
		assertTrue(content.contains("<draw:line") && content.contains("<draw:image xlink:href=\"Pictures/"), content);
		// Two pages, so the evaluation text must occur exactly twice.
		assertEquals(2, count(content, ">Quillmark Paperworks evaluation version<"), "one watermark per page");
		// The design's page width, written in centimetres with three decimals.
		assertTrue(parts.get("styles.xml").contains("fo:page-width=\"21.000cm\""), parts.get("styles.xml"));
		// The manifest must list the picture stored under Pictures.
		assertTrue(parts.get("META-INF/manifest.xml").contains("Pictures/image"));
	}

	@Test
	void birtOdtEmitterWritesEachPageAsAParagraphOfFrames() throws Exception {
		assertOdt(parts(render(SAMPLE, "odt_by_priredex_birt")));
	}

	@Test
	void odtEmitterWritesEachPageAsAParagraphOfFrames() throws Exception {
		assertOdt(parts(render(SAMPLE, "odt_by_priredex")));
	}

	@Test
	void odpEmitterWritesOneSlidePerPageInThePagesRange() throws Exception {
		Map<String, String> parts = parts(render(SAMPLE, "odp_by_priredex"));
		String content = parts.get("content.xml");
		// Each slide opens with one draw:page element, so two report pages give two.
		assertEquals(2, count(content, "<draw:page "), content);
		assertTrue(content.contains(">Sample report<"), content);
		assertEquals(1, count(content, "<text:a "), "only the hyperlinked label is a link");
		assertTrue(content.contains("<text:a xlink:href=\"https://example.org/report\">End of the first page.</text:a>"), content);
		// Besides the text link, the frame holding that label carries a show action pointing at
		// the same address.
		assertEquals(1, count(content, "presentation:action=\"show\" xlink:href=\"https://example.org/report\""), "its frame follows the link on a click");
		assertTrue(content.contains("draw:fill-color=") && content.contains("<draw:image xlink:href=\"Pictures/"), content);
		assertEquals(2, count(content, ">Quillmark Paperworks evaluation version<"), "one watermark per slide");
		assertNotNull(parts.get("meta.xml"));

		// pages_range=2 keeps only the second page, so the title on the first page must be absent.
		content = parts(render(SAMPLE, "odp_by_priredex", "pages_range=2")).get("content.xml");
		assertEquals(1, count(content, "<draw:page "), content);
		assertTrue(content.contains(">Second page<") && !content.contains(">Sample report<"), content);
	}

	@Test
	void controlCharacterIsWrittenAsASpace() throws Exception {
		String content = parts(render(CONTROL_CHARACTER, "odt_by_priredex_birt")).get("content.xml");
		// The parts are read as ISO-8859-1, so a raw escape character would show up unchanged in
		// content.
		assertTrue(content.contains(">A B<") && !content.contains("\u001b"), content);
	}
}
