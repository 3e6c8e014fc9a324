package com.priredex.export.birt23x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.junit.jupiter.api.Test;

class PptxExportTest {

	@Test
	void rendersSampleReportAsSlides() throws Exception {
		EngineConfig config = new EngineConfig();
		Platform.startup(config);
		IReportEngine engine = ((IReportEngineFactory) Platform
				.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY)).createReportEngine(config);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			IRunAndRenderTask task = engine.createRunAndRenderTask(engine.openReportDesign("examples/sample.rptdesign"));
			RenderOption option = new RenderOption();
			option.setOutputFormat("pptx_by_priredex");
			option.setOutputStream(out);
			task.setRenderOption(option);
			task.run();
			assertTrue(task.getErrors().isEmpty(), String.valueOf(task.getErrors()));
			task.close();
		} finally {
			engine.destroy();
		}

		Map<String, String> parts = new HashMap<String, String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				parts.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		String presentation = parts.get("ppt/presentation.xml");
		// two report pages of A4: two slides, 595.28 x 841.89 points rounded up, in EMU
		assertTrue(presentation.contains("<p:sldId id=\"257\" r:id=\"rId12\"/>"), presentation);
		assertTrue(presentation.contains("<p:sldSz cx=\"7569200\" cy=\"10693400\"/>"), presentation);
		assertTrue(parts.get("ppt/_rels/presentation.xml.rels").contains("Target=\"slides/slide2.xml\""));
		assertTrue(parts.get("[Content_Types].xml").contains("/ppt/slides/slide2.xml"));

		String slide = parts.get("ppt/slides/slide1.xml");
		assertTrue(slide.matches("(?s).*<a:rPr b=\"1\" i=\"0\" sz=\"2000\"><a:solidFill><a:srgbClr val=\"1F3A93\"/>.*<a:t>Sample report</a:t>.*"), "bold blue title");
		assertTrue(slide.matches("(?s).*<a:rPr b=\"0\" i=\"1\" sz=\"1200\"[^>]*><a:solidFill><a:srgbClr val=\"008000\"/>.*"), "italic green text");
		assertTrue(slide.contains("<a:srgbClr val=\"FFE08A\"/>"), "cell background");
		assertTrue(slide.contains("prst=\"line\"") && slide.contains("<a:prstDash val=\"dash\"/>"), "dashed border line");
		String embed = slide.replaceAll("(?s).*<a:blip r:embed=\"(rId\\d+)\".*", "$1");
		String media = parts.get("ppt/slides/_rels/slide1.xml.rels").replaceAll("(?s).*Id=\"" + embed + "\" Target=\"\\.\\./(media/[^\"]+)\".*", "$1");
		assertNotNull(parts.get("ppt/" + media), media);
		assertTrue(parts.get("ppt/slides/slide2.xml").contains("<a:t>Second page</a:t>"));
		for (String name : new String[] { "ppt/slides/slide1.xml", "ppt/slides/slide2.xml" }) {
			assertEquals(2, parts.get(name).split("evaluation version", -1).length, "one watermark on " + name);
		}
	}
}
