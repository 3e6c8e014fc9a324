package com.priredex.export.birt37x.odp.obfuscated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
 * Renders the example design through BIRT and the render with a page range in the render options.
 */
class OdpReportEmitterTest {

    @Test
    void drawsOnlyThePagesOfTheRangeCountedOverTheWholeReport(@TempDir Path dir) throws Exception {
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
            option.setOption("pages_range", "2");
            task.setRenderOption(option);
            task.run();
            assertTrue(task.getErrors().isEmpty(), task.getErrors().toString());
            task.close();
        } finally {
            engine.destroy();
        }

        String document = null;
        try (InputStream in = Files.newInputStream(file); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                if (e.getName().equals("word/document.xml")) {
                    document = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        assertTrue(document.contains("Second page"));
        assertFalse(document.contains("Sample report"), "page 1 is left out");
        assertEquals(1, document.split("w:pageBreakBefore", -1).length, "one page");
    }
}
