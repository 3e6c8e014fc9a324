/*
 * Adapts BIRT content-emitter callbacks to a SpreadsheetEmitter delegate that is chosen in
 * initialize for one export format. initialize must run first, because start, end, startPage and
 * startAutoText all forward to that delegate. Pages reach the delegate as layout areas that it
 * visits, while auto-text areas go to skipText instead.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.util.Map;

import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.content.IAutoTextContent;
import org.eclipse.birt.report.engine.content.IPageContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.emitter.ContentEmitterAdapter;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.layout.area.IArea;
import org.eclipse.birt.report.engine.layout.area.ITextArea;

abstract class FormatEmitter extends ContentEmitterAdapter {

    /**
     * Set in initialize and null until then.
     */
    private SpreadsheetEmitter emitter;
    private final ExportFormat format;

    FormatEmitter(ExportFormat format) {
        this.format = format;
    }

    @Override
    public void initialize(IEmitterServices service) {
        // The legacy flag is read from two places: first the emitter configuration entry keyed by
        // the lower-cased format name, then the render option, which overrides the configuration
        // whenever it is present. For example, a configuration value of false with a render option
        // of true selects the legacy emitter.
        Object legacyOpt = null;

        Map emitterConfig = service.getEmitterConfig();
        Object formatConfig = emitterConfig.get(format.toString().toLowerCase());
        if (formatConfig instanceof Map) {
            legacyOpt = ((Map) formatConfig).get("legacy");
        }

        IRenderOption option = service.getRenderOption();
        if (option != null) {
            Object value = option.getOption("legacy");
            if (value != null) {
                legacyOpt = value;
            }
        }

        // A missing flag, or one that ParamUtil.getBoolean reads as false, selects
        // ClipAwareAreaVisitor.
        if (legacyOpt != null && ParamUtil.getBoolean(legacyOpt)) {
            this.emitter = new SpreadsheetEmitter(this.format);
        } else {
            this.emitter = new ClipAwareAreaVisitor(this.format);
        }

        this.emitter.initialize(service);
    }

    @Override
    public String getOutputFormat() {
        return this.format.toString().toLowerCase();
    }

    @Override
    public void start(IReportContent report) {
        this.emitter.startContent(report);
    }

    @Override
    public void end(IReportContent report) {
        this.emitter.endContent(report);
    }

    @Override
    public void startPage(IPageContent page) {
        // Extension slot 1 holds the page's layout area, and a page without one emits nothing.
        IArea area = (IArea) page.getExtension(1);
        if (area != null) {
            area.accept(this.emitter);
        }
    }

    @Override
    public void startAutoText(IAutoTextContent content) {
        ITextArea area = (ITextArea) content.getExtension(1);

        this.emitter.skipText(area);
    }

}
