package com.priredex.export.birt23x;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
import org.junit.jupiter.api.io.TempDir;

/**
 * Renders the example design through BIRT with docx_by_priredex and reads the package back.
 */
class DocxExportTest {

	@Test
	void rendersEachPageWithItsShapesAndTheWatermark(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("sample.docx");
		EngineConfig config = new EngineConfig();
		Platform.startup(config);
		IReportEngine engine = ((IReportEngineFactory) Platform
				.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY)).createReportEngine(config);
		try {
			IRunAndRenderTask task = engine.createRunAndRenderTask(engine.openReportDesign("examples/sample.rptdesign"));
			RenderOption option = new RenderOption();
			option.setOutputFormat("docx_by_priredex");
			option.setOutputFileName(file.toString());
			task.setRenderOption(option);
			task.run();
			assertTrue(task.getErrors().isEmpty(), task.getErrors().toString());
			task.close();
		} finally {
			engine.destroy();
		}

		Map<String, String> parts = new HashMap<String, String>();
		try (InputStream in = Files.newInputStream(file); ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				parts.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		String document = parts.get("word/document.xml");
		assertEquals(2, document.split("w:pageBreakBefore", -1).length, "the second page starts a page");
		assertEquals(3, document.split("evaluation version", -1).length, "one watermark per page");
		assertTrue(document.contains("<w:pgSz w:h=\"16840\" w:w=\"11920\"/>"), "the A4 page of the design, in whole points");
		assertTrue(document.contains("Sample report") && document.contains("<w:b/>") && document.contains("<w:i/>"));
		assertTrue(document.contains("fillcolor=") && document.contains("<v:line") && document.contains("dashstyle"));
		String image = document.replaceAll("(?s).*<v:imagedata[^>]* r:id=\"(rId\\d+)\".*", "$1");
		String target = parts.get("word/_rels/document.xml.rels").replaceAll("(?s).*Id=\"" + image + "\" Target=\"([^\"]+)\".*", "$1");
		assertNotNull(parts.get("word/" + target), target);
	}
}
