/*
 * Renders the sample design as slides with pptx_by_priredex and checks the presentation part, its
 * relationships and the content types for a second slide. It then checks the first slide's run
 * styles, fills and dashed line, and follows the picture's embed id through the slide
 * relationships to a media part that must exist. Each slide must carry exactly one watermark.
 */
package com.priredex.export.birt23x;

import static com.priredex.export.BirtReports.SAMPLE;
import static com.priredex.export.BirtReports.parts;
import static com.priredex.export.BirtReports.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PptxExportTest {

	@Test
	void rendersSampleReportAsSlides() throws Exception {
		Map<String, String> parts = parts(render(SAMPLE, "pptx_by_priredex"));
		String presentation = parts.get("ppt/presentation.xml");
		// two report pages of A4: two slides, 595.28 x 841.89 points rounded up, in EMU
		assertTrue(presentation.contains("<p:sldId id=\"257\" r:id=\"rId12\"/>"), presentation);
		// At 12700 EMU per point, 7569200 EMU is 596 points and 10693400 EMU is 842 points.
		assertTrue(presentation.contains("<p:sldSz cx=\"7569200\" cy=\"10693400\"/>"), presentation);
		assertTrue(parts.get("ppt/_rels/presentation.xml.rels").contains("Target=\"slides/slide2.xml\""));
		assertTrue(parts.get("[Content_Types].xml").contains("/ppt/slides/slide2.xml"));

		String slide = parts.get("ppt/slides/slide1.xml");
		// sz is in hundredths of a point, so 2000 is a 20-point title.
		assertTrue(slide.matches("(?s).*<a:rPr b=\"1\" i=\"0\" sz=\"2000\"><a:solidFill><a:srgbClr val=\"1F3A93\"/>.*<a:t>Sample report</a:t>.*"), "bold blue title");
		assertTrue(slide.matches("(?s).*<a:rPr b=\"0\" i=\"1\" sz=\"1200\"[^>]*><a:solidFill><a:srgbClr val=\"008000\"/>.*"), "italic green text");
		assertTrue(slide.contains("<a:srgbClr val=\"FFE08A\"/>"), "cell background");
		assertTrue(slide.contains("prst=\"line\"") && slide.contains("<a:prstDash val=\"dash\"/>"), "dashed border line");
		// The captured embed id selects the relationship whose target, relative to the slides
		// folder, names the media part.
		String embed = slide.replaceAll("(?s).*<a:blip r:embed=\"(rId\\d+)\".*", "$1");
		String media = parts.get("ppt/slides/_rels/slide1.xml.rels").replaceAll("(?s).*Id=\"" + embed + "\" Target=\"\\.\\./(media/[^\"]+)\".*", "$1");
		assertNotNull(parts.get("ppt/" + media), media);
		assertTrue(parts.get("ppt/slides/slide2.xml").contains("<a:t>Second page</a:t>"));
		for (String name : new String[] { "ppt/slides/slide1.xml", "ppt/slides/slide2.xml" }) {
			// A split length of 2 means exactly one occurrence on each slide.
			assertEquals(2, parts.get(name).split("evaluation version", -1).length, "one watermark on " + name);
		}
	}
}
