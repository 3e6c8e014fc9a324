package com.priredex.export.birt;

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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs BIRT on examples/sample.rptdesign with each ODT and ODP format and reads the written parts.
 */
class OdfEmittersTest {

	private static IReportEngine engine;

	@BeforeAll
	static void startEngine() throws Exception {
		EngineConfig config = new EngineConfig();
		Platform.startup(config);
		IReportEngineFactory factory = (IReportEngineFactory) Platform
				.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
		engine = factory.createReportEngine(config);
	}

	@AfterAll
	static void stopEngine() {
		engine.destroy();
	}

	private static Map<String, String> render(String format, String pagesRange) throws Exception {
		IRunAndRenderTask task = engine.createRunAndRenderTask(engine.openReportDesign("examples/sample.rptdesign"));
		RenderOption options = new RenderOption();
		options.setOutputFormat(format);
		if (pagesRange != null) {
			options.setOption("pages_range", pagesRange);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		options.setOutputStream(out);
		task.setRenderOption(options);
		task.run();
		assertTrue(task.getErrors().isEmpty(), task.getErrors().toString());
		task.close();
		Map<String, String> parts = new HashMap<String, String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				parts.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	private static void assertOdt(Map<String, String> parts) {
		String content = parts.get("content.xml");
		assertEquals("application/vnd.oasis.opendocument.text", parts.get("mimetype"));
		assertTrue(content.contains(">Sample report<") && content.contains(">Second page<"), content);
		// one paragraph per report page, the second breaking to a new page of the report's size
		assertEquals(2, count(content, "<text:p text:style-name=\"BR"), content);
		assertTrue(content.contains("fo:break-before=\"page\""), content);
		assertTrue(content.contains("fo:font-weight=\"bold\"") && content.contains("fo:font-style=\"italic\""), content);
		assertTrue(content.contains("<draw:line") && content.contains("<draw:image xlink:href=\"Pictures/"), content);
		assertEquals(2, count(content, ">Quillmark Paperworks evaluation version<"), "one watermark per page");
		assertTrue(parts.get("styles.xml").contains("fo:page-width=\"21.000cm\""), parts.get("styles.xml"));
		assertTrue(parts.get("META-INF/manifest.xml").contains("Pictures/image"));
	}

	@Test
	void birtOdtEmitterWritesEachPageAsAParagraphOfFrames() throws Exception {
		assertOdt(render("odt_by_priredex_birt", null));
	}

	@Test
	void odtEmitterWritesEachPageAsAParagraphOfFrames() throws Exception {
		assertOdt(render("odt_by_priredex", null));
	}

	@Test
	void odpEmitterWritesOneSlidePerPageInThePagesRange() throws Exception {
		Map<String, String> parts = render("odp_by_priredex", null);
		String content = parts.get("content.xml");
		assertEquals(2, count(content, "<draw:page "), content);
		assertTrue(content.contains(">Sample report<"), content);
		assertTrue(content.contains("draw:fill-color=") && content.contains("<draw:image xlink:href=\"Pictures/"), content);
		assertEquals(2, count(content, ">Quillmark Paperworks evaluation version<"), "one watermark per slide");
		assertNotNull(parts.get("meta.xml"));

		content = render("odp_by_priredex", "2").get("content.xml");
		assertEquals(1, count(content, "<draw:page "), content);
		assertTrue(content.contains(">Second page<") && !content.contains(">Sample report<"), content);
	}
}
