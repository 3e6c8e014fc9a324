/*
 * Renders the sample and control-character designs with docx_by_priredex and checks
 * word/document.xml by splitting on substrings and extracting with regexes. To check the image and
 * the link, it follows the relationship ids captured from the document into
 * word/_rels/document.xml.rels: to an image part that must exist, and to the external link target.
 */
package com.priredex.export.birt23x;

import static com.priredex.export.BirtReports.CONTROL_CHARACTER;
import static com.priredex.export.BirtReports.SAMPLE;
import static com.priredex.export.BirtReports.parts;
import static com.priredex.export.BirtReports.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Renders the example design through BIRT with docx_by_priredex and reads the package back.
 */
class DocxExportTest {

	@Test
	void rendersEachPageWithItsShapesAndTheWatermark() throws Exception {
		Map<String, String> parts = parts(render(SAMPLE, "docx_by_priredex"));
		String document = parts.get("word/document.xml");
		// A split with limit -1 gives one more piece than there are occurrences, so 2 means
		// exactly one page break.
		assertEquals(2, document.split("w:pageBreakBefore", -1).length, "the second page starts a page");
		assertEquals(3, document.split("evaluation version", -1).length, "one watermark per page");
		// Sizes are in twentieths of a point: 11920 / 20 = 596 and 16840 / 20 = 842 points.
		assertTrue(document.contains("<w:pgSz w:h=\"16840\" w:w=\"11920\"/>"), "the A4 page of the design, in whole points");
		assertTrue(document.contains("Sample report") && document.contains("<w:b/>") && document.contains("<w:i/>"));
		assertTrue(document.contains("fillcolor=") && document.contains("<v:line") && document.contains("dashstyle"));
		// The regex replaces the whole document with the captured id; without a match the text
		// stays whole, and the lookup below then fails.
		String image = document.replaceAll("(?s).*<v:imagedata[^>]* r:id=\"(rId\\d+)\".*", "$1");
		String target = parts.get("word/_rels/document.xml.rels").replaceAll("(?s).*Id=\"" + image + "\" Target=\"([^\"]+)\".*", "$1");
		assertNotNull(parts.get("word/" + target), target);
		// Two pieces means exactly one hyperlink element.
		assertEquals(2, document.split("<w:hyperlink ", -1).length, "only the hyperlinked label is a link");
		String link = document.replaceAll("(?s).*<w:hyperlink r:id=\"(rId\\d+)\".*", "$1");
		assertTrue(parts.get("word/_rels/document.xml.rels").contains("Id=\"" + link + "\" Target=\"https://example.org/report\" TargetMode=\"External\""));
	}

	@Test
	void controlCharacterIsWrittenAsASpace() throws Exception {
		String document = parts(render(CONTROL_CHARACTER, "docx_by_priredex")).get("word/document.xml");
		// &#27; is how a writer would escape the raw character, so neither form may appear.
		assertTrue(document.contains(">A B<") && !document.contains("&#27;"), document);
	}
}
