package com.priredex.export;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.RenderOption;

/**
 * What the tests share: one BIRT engine for the whole JVM (its platform started once, shut down at exit),
 * a render of a design into bytes, and the parts of a written zip package.
 */
public final class BirtReports {

	public static final String SAMPLE = "examples/sample.rptdesign";

	/** A design whose only text holds an escape character, which XML 1.0 cannot hold. */
	public static final String CONTROL_CHARACTER = "src/test/resources/control-character.rptdesign";

	private static IReportEngine engine;

	private BirtReports() {
	}

	private static synchronized IReportEngine engine() throws Exception {
		if (engine == null) {
			EngineConfig config = new EngineConfig();
			Platform.startup(config);
			IReportEngine started = ((IReportEngineFactory) Platform
					.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY)).createReportEngine(config);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				started.destroy();
				Platform.shutdown();
			}));
			engine = started;
		}
		return engine;
	}

	/** Runs and renders the design with the format and the render options, each "name=value"; no task error may occur. */
	public static byte[] render(String design, String format, String... options) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		renderTo(out, design, format, options);
		return out.toByteArray();
	}

	/** As render, into the given stream. */
	public static void renderTo(OutputStream out, String design, String format, String... options) throws Exception {
		IRunAndRenderTask task = engine().createRunAndRenderTask(engine().openReportDesign(design));
		RenderOption render = new RenderOption();
		render.setOutputFormat(format);
		render.setOutputStream(out);
		for (String option : options) {
			render.setOption(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
		}
		task.setRenderOption(render);
		task.run();
		assertTrue(task.getErrors().isEmpty(), task.getErrors().toString());
		task.close();
	}

	/** The zip's entries in their order, by name, each read as ISO-8859-1 text. */
	public static Map<String, String> parts(byte[] zip) throws Exception {
		Map<String, String> parts = new LinkedHashMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				parts.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	/** How often the plain text part occurs in text. */
	public static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}
}
