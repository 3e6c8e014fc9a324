/*
 * Adapts a format emitter to BIRT's content emitter interface by putting a PDFLayoutEmitterProxy
 * in front of it. BIRT calls this object's event methods, and every one except getOutputFormat is
 * forwarded unchanged to the proxy. The proxy was built around the wrapped emitter and passes its
 * laid-out pages on to it. initialize must run before any event, because it creates the proxy.
 * Subclasses only choose the ExportFormat.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.util.Locale;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.content.IAutoTextContent;
import org.eclipse.birt.report.engine.content.ICellContent;
import org.eclipse.birt.report.engine.content.IContainerContent;
import org.eclipse.birt.report.engine.content.IContent;
import org.eclipse.birt.report.engine.content.IDataContent;
import org.eclipse.birt.report.engine.content.IForeignContent;
import org.eclipse.birt.report.engine.content.IGroupContent;
import org.eclipse.birt.report.engine.content.IImageContent;
import org.eclipse.birt.report.engine.content.ILabelContent;
import org.eclipse.birt.report.engine.content.IListBandContent;
import org.eclipse.birt.report.engine.content.IListContent;
import org.eclipse.birt.report.engine.content.IListGroupContent;
import org.eclipse.birt.report.engine.content.IPageContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.content.IRowContent;
import org.eclipse.birt.report.engine.content.ITableBandContent;
import org.eclipse.birt.report.engine.content.ITableContent;
import org.eclipse.birt.report.engine.content.ITableGroupContent;
import org.eclipse.birt.report.engine.content.ITextContent;
import org.eclipse.birt.report.engine.emitter.IContentEmitter;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.layout.pdf.emitter.PDFLayoutEmitterProxy;

/**
 * Runs a {@link FormatEmitter} on BIRT's old page layout. BIRT lays reports out with nLayout, whose
 * pages carry no old layout areas; this emitter hands every content event to BIRT's own old layout
 * engine, which passes each laid-out page, with its old area tree, on to the format emitter.
 */
abstract class OldLayoutEmitter implements IContentEmitter {

    /**
     * Format-specific emitter; content events reach it only through the layout proxy, never
     * directly from this class.
     */
    private final IContentEmitter emitter;
    /**
     * Null until initialize runs; every event method dereferences it.
     */
    private IContentEmitter layout;

    OldLayoutEmitter(ExportFormat format) {
        // An anonymous subclass of FormatEmitter that carries the chosen format. It is built in
        // the constructor, so getOutputFormat can answer before initialize.
        this.emitter = new FormatEmitter(format) {
        };
    }

    @Override
    public void initialize(IEmitterServices services) throws BirtException {
        // The layout engine only stores the executor, so none is given.
        IReportContext context = services.getReportContext();
        // When there is no report context, the JVM's default locale is used, and the proxy lays
        // out with that locale.
        Locale locale = context != null ? context.getLocale() : Locale.getDefault();
        // The proxy wraps the format emitter and receives the same render options and locale that
        // this emitter was given.
        this.layout = new PDFLayoutEmitterProxy(null, this.emitter, services.getRenderOption(), locale, 0L);
        // The proxy is initialized with the same services; any BirtException it throws passes
        // straight out of this method.
        this.layout.initialize(services);
    }

    @Override
    public String getOutputFormat() {
        // Answered by the format emitter rather than the proxy, so it does not depend on
        // initialize having run.
        return this.emitter.getOutputFormat();
    }

    @Override
    public void start(IReportContent content) throws BirtException {
        // From here on, each event goes to the proxy unchanged and in the order BIRT sends it, so
        // the proxy sees the whole content stream.
        this.layout.start(content);
    }

    @Override
    public void end(IReportContent content) throws BirtException {
        this.layout.end(content);
    }

    @Override
    public void startPage(IPageContent content) throws BirtException {
        // nLayout's page events reach the proxy like any other event; this class never starts or
        // ends pages on the format emitter itself.
        this.layout.startPage(content);
    }

    @Override
    public void endPage(IPageContent content) throws BirtException {
        this.layout.endPage(content);
    }

    @Override
    public void startTable(ITableContent content) throws BirtException {
        // Start and end calls are forwarded one for one, so the proxy sees the same nesting of
        // tables, bands, rows and cells that BIRT produced.
        this.layout.startTable(content);
    }

    @Override
    public void endTable(ITableContent content) throws BirtException {
        this.layout.endTable(content);
    }

    @Override
    public void startTableBand(ITableBandContent content) throws BirtException {
        this.layout.startTableBand(content);
    }

    @Override
    public void endTableBand(ITableBandContent content) throws BirtException {
        this.layout.endTableBand(content);
    }

    @Override
    public void startRow(IRowContent content) throws BirtException {
        this.layout.startRow(content);
    }

    @Override
    public void endRow(IRowContent content) throws BirtException {
        this.layout.endRow(content);
    }

    @Override
    public void startCell(ICellContent content) throws BirtException {
        this.layout.startCell(content);
    }

    @Override
    public void endCell(ICellContent content) throws BirtException {
        this.layout.endCell(content);
    }

    @Override
    public void startList(IListContent content) throws BirtException {
        // Lists and their bands are forwarded in the same start and end pairs as tables.
        this.layout.startList(content);
    }

    @Override
    public void endList(IListContent content) throws BirtException {
        this.layout.endList(content);
    }

    @Override
    public void startListBand(IListBandContent content) throws BirtException {
        this.layout.startListBand(content);
    }

    @Override
    public void endListBand(IListBandContent content) throws BirtException {
        this.layout.endListBand(content);
    }

    @Override
    public void startContainer(IContainerContent content) throws BirtException {
        // Containers are passed on like tables; no content is filtered or changed in this class.
        this.layout.startContainer(content);
    }

    @Override
    public void endContainer(IContainerContent content) throws BirtException {
        this.layout.endContainer(content);
    }

    @Override
    public void startText(ITextContent content) throws BirtException {
        // Text, data, label, auto text, foreign and image contents have only a start event in
        // IContentEmitter, so each is forwarded as a single call.
        this.layout.startText(content);
    }

    @Override
    public void startData(IDataContent content) throws BirtException {
        this.layout.startData(content);
    }

    @Override
    public void startLabel(ILabelContent content) throws BirtException {
        this.layout.startLabel(content);
    }

    @Override
    public void startAutoText(IAutoTextContent content) throws BirtException {
        this.layout.startAutoText(content);
    }

    @Override
    public void startForeign(IForeignContent content) throws BirtException {
        this.layout.startForeign(content);
    }

    @Override
    public void startImage(IImageContent content) throws BirtException {
        this.layout.startImage(content);
    }

    @Override
    public void startContent(IContent content) throws BirtException {
        // Generic start and end content events are passed on as well, so no event BIRT sends stops
        // here.
        this.layout.startContent(content);
    }

    @Override
    public void endContent(IContent content) throws BirtException {
        this.layout.endContent(content);
    }

    @Override
    public void startGroup(IGroupContent content) throws BirtException {
        // Group events, including table and list groups, go to the proxy unchanged and in pairs.
        this.layout.startGroup(content);
    }

    @Override
    public void endGroup(IGroupContent content) throws BirtException {
        this.layout.endGroup(content);
    }

    @Override
    public void startTableGroup(ITableGroupContent content) throws BirtException {
        this.layout.startTableGroup(content);
    }

    @Override
    public void endTableGroup(ITableGroupContent content) throws BirtException {
        this.layout.endTableGroup(content);
    }

    @Override
    public void startListGroup(IListGroupContent content) throws BirtException {
        this.layout.startListGroup(content);
    }

    @Override
    public void endListGroup(IListGroupContent content) throws BirtException {
        this.layout.endListGroup(content);
    }
}
