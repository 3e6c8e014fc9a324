/*
 * Implements BIRT's IAreaVisitor to turn laid-out report areas into sheets of a DocumentExporter
 * workbook written in the format given at construction. initialize reads options and opens the
 * output; startContent creates the workbook, style factory and area stack. Visiting builds a
 * LayoutNode tree mirroring the areas, with areaStack holding open containers. When a PageArea
 * closes, emitPage grids it with BorderBuilder and writes a sheet through emitTable and emitCell,
 * or, with export_single_page, stacks the pages into one accumulator that endContent writes.
 * endContent then exports the workbook and drops per-report state.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.ExportException;
import com.priredex.export.birt.odt.obfuscated.OdtPageEmitter;
import com.priredex.export.birt.odt.obfuscated.RowSelector;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.imageio.ImageIO;

import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.content.IImageContent;
import org.eclipse.birt.report.engine.content.IReportContent;
import org.eclipse.birt.report.engine.content.IStyle;
import org.eclipse.birt.report.engine.emitter.IEmitterServices;
import org.eclipse.birt.report.engine.layout.area.IArea;
import org.eclipse.birt.report.engine.layout.area.IAreaVisitor;
import org.eclipse.birt.report.engine.layout.area.IContainerArea;
import org.eclipse.birt.report.engine.layout.area.IImageArea;
import org.eclipse.birt.report.engine.layout.area.ITemplateArea;
import org.eclipse.birt.report.engine.layout.area.ITextArea;
import org.eclipse.birt.report.engine.layout.area.impl.PageArea;
import org.eclipse.birt.report.engine.layout.pdf.util.PropertyUtil;

/**
 * Walks the BIRT layout areas and writes each page (or the page bodies) as a sheet
 * of a spreadsheet document in the given format.
 *
 * @see #exportSinglePage
 */
class SpreadsheetEmitter implements IAreaVisitor {

    // Options
    protected boolean removeEmptyRow = false;
    protected boolean exportBodyOnly = false;
    protected boolean suppressUnknownImage = false;
    protected boolean exportSinglePage = false;
    /**
     * Stays -1 unless fixed_column_width is given; emitPage and endContent pass it multiplied by
     * 1000 to BorderBuilder.build, so -1 becomes -1000.
     */
    protected int fixedColumnWidth = -1;

    // Fields
    private int dpi;
    /**
     * Root collecting pages or page bodies when export_single_page is on; null until the first
     * matching page, and its bottom grows by the height of each page added.
     */
    private StyledTreeNode pageAccumulator;
    /**
     * Matched against pageIndex; initialize creates it from null, and a page_range option replaces
     * it.
     */
    private RowSelector pageRange;
    /**
     * Counts every closed page from 1, matched or not, so page_range numbers refer to report
     * pages, not to sheets written.
     */
    private int pageIndex;
    /**
     * Counts tables written from 1; while it is 1, emitTable reuses the workbook's first sheet
     * instead of adding one.
     */
    private int sheetIndex;

    /**
     * Holds the nodes of the containers currently open; the top is the parent of each new node in
     * pushArea.
     */
    protected Stack<SpanNode> areaStack;

    protected IEmitterServices emitterServices;

    private OutputStream outputStream = null;
    /**
     * True only for streams this class opened itself, so a stream supplied through the render
     * options is never closed here.
     */
    private boolean closeOutputStream = false;
    private DocumentExporter workbook;
    private StyleFactory styleFactory;
    /**
     * Selects the config key, the fallback file extension, the gap divisors in columnGap and
     * rowGap, and the export format.
     */
    private final ExportFormat format;

    SpreadsheetEmitter(ExportFormat format) {
        this.format = format;
    }

    /**
     * Every option is reset before reading, so an emitter used again starts from defaults rather
     * than the previous report's values.
     */
    public void initialize(IEmitterServices services) {
        pageRange = new RowSelector(null);
        removeEmptyRow = false; // default
        fixedColumnWidth = -1; // default
        exportBodyOnly = false; // default
        exportSinglePage = false; // default
        dpi = 96; // default
        suppressUnknownImage = false; // default

        this.emitterServices = services;
        // The format-specific entry is keyed by the lowercased format name, "ods" for ODS. Its
        // options are read first and the render option's output settings afterwards, so a key
        // present in both takes the output-setting value.
        Object tmpObject = services.getEmitterConfig().get(format.toString().toLowerCase());
        if (tmpObject instanceof Map) {
            @SuppressWarnings({"rawtypes","unchecked"}) Map configs = (Map) tmpObject;
            readOptions((Map<?,?>) configs);
        } else {
            // Any other kind of config entry, or none, is ignored and the defaults stay.
            if (tmpObject instanceof IRenderOption) {
                IRenderOption renderOptions = (IRenderOption) tmpObject;
                readOptions(renderOptions.getOptions());
            }
        }
        // read local options
        readOptions(services.getRenderOption().getOutputSetting());

        Object tmpwriter = services.getOption(IRenderOption.OUTPUT_FILE_NAME);
        Object tmpstream = null;

        // write data to file target if available, else write to report.<format> in working directory
        try {
            // An output file name takes precedence over an output stream; the file is opened here
            // and closed in endContent.
            if (tmpwriter != null) {
                File outputFile = new File(tmpwriter.toString());
                outputStream = new FileOutputStream(outputFile);
                closeOutputStream = true;
            }
        } catch (FileNotFoundException fe) {
            // If the file cannot be opened, outputStream stays null and the output stream option
            // below is tried instead.
            fe.printStackTrace();
        }

        // if no file available, go for the stream
        if (outputStream == null) {
            tmpstream = services.getOption(IRenderOption.OUTPUT_STREAM);
            // A stream option of any other type is treated as absent.
            if (tmpstream != null && tmpstream instanceof OutputStream) {
                outputStream = (OutputStream) tmpstream;
            } else {
                // if nothing in stream now, go for the fallback
                try {
                    // Relative path, so the fallback file is report.ods for ODS in the working
                    // directory; if this also fails, outputStream stays null into endContent.
                    File outputFile = new File("report." + this.format.toString().toLowerCase());
                    outputStream = new FileOutputStream(outputFile);
                    closeOutputStream = true;
                } catch (FileNotFoundException fe) {
                    fe.printStackTrace();
                }
            }
        }

    }

    /**
     * Each option is applied only when its key is present, so absent keys keep earlier values.
     * Only dpi treats -1 from ParamUtil.getInt as not given; fixed_column_width takes -1 as it
     * comes.
     */
    protected void readOptions(Map<?,?> rOptions) {
        if (rOptions == null) return;

        Object temp;

        temp = rOptions.get("dpi");
        if (temp != null) {
            int dpiOption = ParamUtil.getInt(temp);
            if (dpiOption != -1) {
                dpi = dpiOption;
            }
        }

        temp = rOptions.get("page_range");
        if (temp != null) {
            pageRange = new RowSelector(ParamUtil.getString(temp));
        }

        temp = rOptions.get("remove_empty_row");
        if (temp != null) {
            removeEmptyRow = ParamUtil.getBoolean(temp);
        }

        temp = rOptions.get("fixed_column_width");
        if (temp != null) {
            fixedColumnWidth = ParamUtil.getInt(temp);
        }

        temp = rOptions.get("export_body_only");
        if (temp != null) {
            exportBodyOnly = ParamUtil.getBoolean(temp);
        }

        temp = rOptions.get("export_single_page");
        if (temp != null) {
            exportSinglePage = ParamUtil.getBoolean(temp);
        }

        temp = rOptions.get("suppress_unknown_image");
        if (temp != null) {
            suppressUnknownImage = ParamUtil.getBoolean(temp);
        }
    }

    /**
     * Fresh state for each report. pageIndex is 1-based for page_range, sheetIndex (also 1-based)
     * for the first-sheet check.
     */
    public void startContent(IReportContent content) {
        // The stack must exist before any visit call, because pushArea peeks it to find the
        // parent.
        areaStack = new Stack<SpanNode>();

        workbook = new DocumentExporter();
        // The workbook is prepared here so that emitTable's first call finds a first sheet to
        // reuse.
        WorkbookInitializer.initialize(workbook);

        pageIndex = 1; // 1-Based index
        sheetIndex = 1;

        styleFactory = new StyleFactory();
    }

    public void endContent(IReportContent report) {
        // The accumulator exists only when export_single_page was on and at least one page matched
        // page_range; all stacked pages are then written as one sheet.
        if (exportSinglePage && pageAccumulator != null) {
            // handling of "export_single_page" detection see endContainer();
            // Lengths are in thousandths, and the fixed width is scaled to match:
            // fixed_column_width 20 gives 20000.
            StyleSheet sheet = BorderBuilder.build(pageAccumulator, 1000, fixedColumnWidth * 1000);
            emitTable(sheet, pageAccumulator);
        }

        try {
            // Both failure types are rethrown unchecked, and the finally block still closes a
            // stream this class opened.
            workbook.export(format, outputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ExportException e) {
            throw new RuntimeException(e);
        } finally {
            if (closeOutputStream && outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reset so a repeated endContent does not close the stream again.
                closeOutputStream = false;
            }
        }

        // All per-report state is dropped, so startContent must run again before another report is
        // visited.
        areaStack.clear();
        styleFactory = null;
        workbook = null;
        areaStack = null;
        pageAccumulator = null;
    }

    public void startContainer(IContainerArea containerArea) {
        // Containers are pushed, so their children attach to them until endContainer pops them.
        pushArea(containerArea, true);
    }

    public void endContainer(IContainerArea containerArea) {
        // Pops the node pushed by the matching startContainer; visitContainer calls the two in
        // pairs, which keeps the stack balanced.
        SpanNode node = areaStack.pop();
        // Only page nodes trigger output; other containers simply close once their subtree is
        // complete.
        if (node.getArea() instanceof PageArea) {
            emitPage(node);
        }
    }

    protected void emitPage(SpanNode pageNode) {
        // Pages outside page_range are skipped but still counted, because pageIndex is incremented
        // below in either case.
        if (pageRange.matches(pageIndex)) {
            if (exportBodyOnly) {
                // Finds the node of the page's body area by identity among the page node's
                // descendants.
                SpanNode body = findAreaByContent(pageNode, ((PageArea) resolveArea(pageNode.getArea())).getBody());

                // shift the body so it starts at the origin
                if (body instanceof LayoutNode) {
                    LayoutNode fbody = ((LayoutNode) body);
                    // Negating the absolute position moves the body to the origin: a body at (500,
                    // 800) gets offsets (-500, -800).
                    fbody.setOffsetX(-body.getAbsoluteX());
                    fbody.setOffsetY(-body.getAbsoluteY());
                }

                if (exportSinglePage) {
                    if (pageAccumulator == null) {
                        pageAccumulator = new StyledTreeNode();
                        // The first body fixes the accumulator's width and starting height from
                        // the body's own extent, right minus its absolute x and bottom minus its
                        // absolute y.
                        pageAccumulator.setRight(body.getRight() - body.getAbsoluteX());
                        pageAccumulator.setBottom(body.getBottom() - body.getAbsoluteY());
                    } else {
                        int offset = pageAccumulator.getBottom();
                        // Each further body is stacked below the previous ones: if the
                        // accumulator's bottom is 20000 and this body is 15000 high, its y offset
                        // grows by 20000 on top of the shift to the origin and the bottom becomes
                        // 35000.
                        pageAccumulator.setBottom(offset + body.getBottom() - body.getAbsoluteY());
                        // move the body below the pages accumulated so far
                        if (body instanceof LayoutNode) {
                            ((LayoutNode) body).setOffsetY(offset + ((LayoutNode) body).getOffsetY());
                        }
                    }
                    // The body is reparented to the accumulator, so it is written later from there
                    // and not as a sheet of its own.
                    pageAccumulator.addChild(body);

                    if (body instanceof LayoutNode) {
                        ((LayoutNode) body).setParent(pageAccumulator);
                    }

                } else {
                    // build StyleSheet for body
                    StyleSheet sheet = BorderBuilder.build(body, 1000, fixedColumnWidth * 1000);
                    // Without export_single_page each matching body becomes its own sheet right
                    // away.
                    emitTable(sheet, body);
                }
            } else {
                if (exportSinglePage) {
                    if (pageAccumulator == null) {
                        pageAccumulator = new StyledTreeNode();
                        pageAccumulator.setRight(pageNode.getRight() - pageNode.getAbsoluteX());
                        pageAccumulator.setBottom(pageNode.getBottom() - pageNode.getAbsoluteY());
                    } else {
                        int offset = pageAccumulator.getBottom();
                        // Same stacking as for bodies, except the y offset is set to the running
                        // bottom instead of added, since pages were not shifted before: with pages
                        // 30000 high, the second page gets offset 30000 and the bottom becomes
                        // 60000.
                        pageAccumulator.setBottom(offset + pageNode.getBottom() - pageNode.getAbsoluteY());
                        // move the page below the pages accumulated so far
                        if (pageNode instanceof LayoutNode) {
                            ((LayoutNode) pageNode).setOffsetY(offset);
                        }
                    }
                    pageAccumulator.addChild(pageNode);

                    if (pageNode instanceof LayoutNode) {
                        ((LayoutNode) pageNode).setParent(pageAccumulator);
                    }
                } else {
                    // build StyleSheet for page
                    StyleSheet sheet = BorderBuilder.build(pageNode, 1000, fixedColumnWidth * 1000);
                    emitTable(sheet, pageNode);
                }
            }
        }
        pageIndex++;
    }

    /**
     * Depth-first search comparing areas by reference; returns the first match in visiting order,
     * or null when no descendant holds the area.
     */
    protected SpanNode findAreaByContent(SpanNode rootNode, Object content) {
        Iterator<SpanNode> children = rootNode.childIterator();
        while (children.hasNext()) {
            SpanNode child = children.next();
            if (child.getArea() == content)
                return child;

            // recursive call
            SpanNode body = findAreaByContent(child, content);
            if (body != null)
                return body;
        }
        return null;
    }

    /**
     * A cell counts as visible whenever its style is not empty; only the remove_empty_row marking
     * uses this.
     */
    protected boolean isVisible(StyledValue value) {
    	if ( value.isStyleEmpty() ) {
    		return false;
    	}
    	
    	return true;
    }
    
    protected void emitTable(StyleSheet sheet, SpanNode node) {    	
        // the first page uses the existing sheet, later pages get a new one
        Sheet column;
        // The first table reuses the template's first sheet; every later table adds a new sheet.
        if (sheetIndex > 1) {
            column = workbook.addSheet();
        } else {
            column = workbook.getFirstSheet();
        }

        // page size of the sheet
        PageSetup page = new PageSetup(PaperSize.CUSTOM);
        // Node extents are in thousandths, so a right edge of 210000 gives a page width of 210.
        page.setSize((float) node.getRight() / 1000, (float) node.getBottom() / 1000);
        page.setResolution((short) dpi);
        workbook.setPageSetup(page);

        Worksheet sheetStyle = column.getStyle();

        // Column indices are capped at 254, so at most 255 columns get widths and cells; anything
        // to the right is dropped.
        short colCount = (short) (Math.min(sheet.maxColumn(), 254) + 1); // at most 255 columns
        int rowCount = sheet.maxRow() + 1;

        // mark the rows holding at least one visible cell
        boolean[] rowHeader = new boolean[rowCount];
        if (removeEmptyRow) {
            for (int row = 0; row < rowCount; row++) {
                for (short col = 0; col < colCount; col++) {
                    StyledValue value = sheet.cellAt(row, col, false);
                    if (value != null && isVisible(value)) {
                        rowHeader[row] = true;
                        break;
                    }
                }
            }
        }

        // column widths: each gap is added to its column, half of it is taken from the first column
        for (short col = 0; col < colCount; col++) {
            // Worked example for ODS: a stored width of 20000 becomes 20.0, the gap is 4.0, the
            // column gets 24.0 and the first column shrinks by 2.0, never below 1. Other formats
            // use a tenth, giving 22.0 and a shrink of 1.0.
            double size = ((double) sheet.getColumnWidth(col)) / 1000;

            if (col != 0) {
                double gap = columnGap(size);
                size = size + gap;

                // The first column is already set, because the loop reaches index 0 before any
                // other column.
                TableColumn pred = (TableColumn) sheetStyle.getColumns().get(0);
                float width = (float) (pred.getWidth() - gap / 2);
                pred.setWidth(width > 1 ? width : 1);
            }

            TableColumn sCol = sheetStyle.getColumn(col);
            sCol.setWidth((float) size);
        }
        // row heights: each gap is added to its row, half of it is taken from the first row
        for (int row = 0; row < rowCount; row++) {
            // Rows without visible cells get no height; row 0 is still created below if later rows
            // take their half gap from it.
            if (removeEmptyRow && !rowHeader[row]) {
                continue;
            }

            double size = ((double) sheet.getRowHeight(row)) / 1000;

            if (row != 0) {
                double gap = rowGap(size);
                size = size + gap;

                Row pred = sheetStyle.getOrCreateRow(0);
                float height = (float) (pred.getHeight() - gap / 2);
                pred.setHeight(height > 1 ? height : 1);
            }

            Row sRow = sheetStyle.getOrCreateRow(row);
            sRow.setHeight((float) size);
        }

        // add cells
        for (short row = 0; row < rowCount; row++) {
            if (removeEmptyRow && !rowHeader[row]) {
                continue;
            }

            for (short col = 0; col < colCount; col++) {
                StyledValue value = sheet.cellAt(row, col, false);
                // Grid positions without a value are skipped; emitCell also skips values whose
                // style is empty.
                if (value == null) {
                    continue;
                }

                emitCell(column, value, col, row, sheetStyle, sheet);
            }
        }

        // Incremented once per table, so the next call adds a new sheet.
        sheetIndex++;
    }
    
    private double columnGap(double size) {
        // ODS adds one fifth of the size, other formats one tenth: a size of 10.0 gives 2.0 or
        // 1.0.
        if (format == ExportFormat.ODS) {
        	return size / 5d;
        }
        return size / 10d;
    }
    private double rowGap(double size) {
        // Same ratios as columnGap, applied to row heights.
        if (format == ExportFormat.ODS) {
        	return size / 5d;
        }
        return size / 10d;
    }

    protected void emitCell(Sheet column, StyledValue sCell, short col, short row, Worksheet sheetStyle, StyleSheet sheet) {
        // Empty-style values create no cell at all, so their positions stay unset in the sheet.
        if ( sCell.isStyleEmpty() ) {
            return;
        }

        Cell cell;

        BorderSpec span = null;
        short columns = col;
        short rows = row;
        // Note the column-first argument order; the same cell becomes the content target unless a
        // merged range replaces it below.
        cell = sheetStyle.getOrCreateCell(col, row);

        // extract style
        IStyle beStyle = sCell.getStyle();
        // The style is converted into a key and resolved through the workbook's registry, so equal
        // BIRT styles share one cell style.
        CellAppearance cellStyleId = styleFactory.createKey(beStyle, false);

        final CellStyleRegistry application = workbook.getAppProps();
        CellStyle2 tempStyle = application.lookupCellStyle(cellStyleId);

        cell.setStyle(tempStyle);

        ElementIdRegistry cache = workbook.getCoreProps();
        PatternFillMap fxListFix = styleFactory.createPatternFillMap(cache, beStyle);
        cell.setBorders(fxListFix);
        
        // Only bordered cells look for a merge region, and a range is built only at the region's
        // start cell. A region starting at column 2, row 3 with column span 1 and row span 2
        // merges up to column 3, row 5. Covered cells other than the start keep their own plain
        // cell.
        if (sCell.hasBorder()) {
            breaks:
            for (Iterator<BorderSpec> it = sheet.regionIterator(); it.hasNext(); ) {
                span = it.next();
                if ( !span.covers(row, col) ) {
                    continue;
                }

                //only if start point matches
                if (col == span.getStartColumn() && row == span.getStartRow()) {
                    columns = (short) (col + span.getColumnSpan());
                    rows = (short) (row + span.getRowSpan());

                    Cell begin = sheetStyle.getOrCreateCell(col, row);
                    Cell bEnd = sheetStyle.getOrCreateCell(columns, rows);

                    CellWrite range = null;
                    try {
                        range = new CellWrite(begin, bEnd);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (ExportMessageException e) {}

                    // If the range could not be built, the search stops and the content goes into
                    // the plain cell.
                    if (range == null) {
                        break breaks;
                    }

                    range.setStyle(tempStyle);
                    range.setBorders(fxListFix);

                    sheetStyle.addCellWrite(range);

                    // the merged range replaces the cell as target of the content
                    cell = range;

                    break breaks;
                }
            }
        }

        // resolve sub element
        Object sObj = resolveArea( sCell.getValue() );
        if ( sObj instanceof ITextArea ) {
        }

        // The end column and row equal col and row unless a merged range was found, so an image in
        // a merged cell covers the whole range.
        emitCellContent(column, sCell, col, row, columns, rows, cell, sheet);
    }

    /**
     * Returns its argument unchanged; every area lookup goes through it, so a subclass can
     * substitute a different object.
     */
    protected Object resolveArea(Object obj) {
        return obj;
    }

    protected void emitCellContent(Sheet column, StyledValue sCell, short col, short row, short endCol, short endRow, Cell cell, StyleSheet ss) {
	    Object sObj = resolveArea( sCell.getValue() );
        // Only images and text produce content; any other area type leaves the cell empty.
        if ( sObj instanceof IImageArea ) {
            // image position: sum of the preceding column widths and row heights
            Worksheet sheetStyle = column.getStyle();
            // The image origin is the sum of the widths of the columns before col and the heights
            // of the rows before row, read after emitTable has set them with gaps included;
            // columns 0 and 1 at 22 and 24 put an image in column 2 at x 46. Unset columns and
            // rows fall back to NONE and DEFAULT_ROW.
            double sx = 0, sy = 0;
            for (int y = 0; y < col; y++ ) {
                TableColumn tcol = sheetStyle.findColumn(y);
                if (tcol == null) {
                    tcol = TableColumn.NONE;
                }
                sx += tcol.getWidth();
            }
            for (int y = 0; y < row; y++ ) {
                Row trow = sheetStyle.findRow(y);
                if (trow == null) {
                    trow = Row.DEFAULT_ROW;
                }
                sy += trow.getHeight();
            }

            emitImage(col, row, endCol, endRow, ss, column, (IImageArea) sObj, cell, sx, sy);
        } else {
            if (sObj instanceof ITextArea) {
                emitText(sCell.getStyle(), (ITextArea) sObj, cell);
            }
        }
    }

    protected void emitImage(short col, short row, short endCol, short endRow, StyleSheet ss, Sheet column, IImageArea sObj, Cell cell, double sx, double sy) {
        // image
        byte[] data = readImageData(sObj);

        // Empty or null data, as returned by readImageData, gives the placeholder text below
        // unless suppress_unknown_image is on.
        if (data != null && data.length != 0) {
            PictureShape pic = LayoutElement.newPicture();
            try {
                // A load failure is only printed, and the picture is still sized and added.
                pic.load(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
            } catch (IOException e) {
                e.printStackTrace();
            }

            double width = 0;
            // The span includes endCol and adds half a gap for every column after the first sheet
            // column: two ODS columns of 20000 at indices 1 and 2 give (20 + 2) + (20 + 2) = 44.
            for (int i = col; i <= endCol; i++) {
                double val = ((double) ss.getColumnWidth(i)) / 1000;
                width += val + (i > 0 ? columnGap(val)/2 : 0);
            }
            double height = 0;
            // Same as the width, for rows, with each step rounded to float.
            for (int i = row; i <= endRow; i++) {
                float val = (float) (((double) ss.getRowHeight(i)) / 1000);
                height += (float) (val + (i > 0 ? rowGap(val)/2 : 0));
            }
            pic.setBounds(new Rectangle2D.Double(sx, sy, width, height));

            // The picture is added to the sheet's shapes, not to the cell, so the cell itself
            // keeps no content for it.
            column.addCell(pic);
        } else {
            if (!suppressUnknownImage) {
                cell.getRuns().add(new TextRun("Unsupported Image"));
            }
        }
    }

    protected void emitText(IStyle style, ITextArea sObj, Cell cell) {
        Double numValue = null;
        String sValue = OdtPageEmitter.sanitize(sObj.getText());
        try {
            // Numeric text is rewritten through String.valueOf, so "5" becomes "5.0"; "NaN" parses
            // but is caught below and kept as its original text.
            numValue = Double.parseDouble(sValue);
        } catch (NumberFormatException e) {
            // not a number
        }

        if (numValue != null && !numValue.isNaN()) {
            TextRun text = new TextRun(String.valueOf(numValue));

            TextStyle font = createFont(style);
            text.setTextStyle(font);

            cell.getRuns().add(text);
        } else {
            TextRun text = new TextRun(sValue);

            TextStyle font = createFont(style);
            text.setTextStyle(font);

            cell.getRuns().add(text);
        }
    }

    private TextStyle createFont(IStyle bStyle) {
        // A missing font family falls back to "Serif".
        String family = bStyle.getFontFamily() == null ? "Serif" : bStyle.getFontFamily();
        TextStyle font = new TextStyle(family);

        // The font size dimension is divided by 1000 and truncated to a short: 10000 gives 10,
        // 10500 gives 10.
        short size = (short) (PropertyUtil.getDimensionValue(bStyle.getProperty(IStyle.STYLE_FONT_SIZE)) / 1000);
        boolean bold = PropertyUtil.isBoldFont(PropertyUtil.parseFontWeight(bStyle.getProperty(IStyle.STYLE_FONT_WEIGHT)));
        // Both oblique and italic styles map to italic.
        boolean italic = "oblique".equals(bStyle.getFontStyle()) || "italic".equals(bStyle.getFontStyle());

        font.setSize(size);
        font.setBold(bold);

        Color fgColor = PropertyUtil.getColor(bStyle.getProperty(IStyle.STYLE_COLOR));
        // A missing or unparsable color falls back to black.
        Color color = fgColor != null ? fgColor : Color.BLACK;
        font.setColor(color);
        font.setItalic(italic);

        return font;
    }

    /**
     * Reads the data of the image.
     *
     * @param src the image
     * @return the image as byte data, empty if there is none, null if loading from the URI failed
     */
    protected byte[] readImageData(IImageArea src) {

        // Starts empty, so source kinds not matched below and a null URI both return an empty
        // array rather than null.
        byte[] data = new byte[0];
        switch (((IImageContent) src.getContent()).getImageSource()) {
            case 0:
            case 3:
                // image location is a URL or a file
                String imgUrl = ((IImageContent) src.getContent()).getURI();

                if (imgUrl != null) {
                    BufferedInputStream sourceStream = null;
                    try {
                        // Any failure while opening or reading the URL makes the result null;
                        // emitImage treats null the same as empty.
                        URL iconURL = new URL(imgUrl);
                        sourceStream = new BufferedInputStream(iconURL.openStream());
                        ByteArrayOutputStream targetStream = new ByteArrayOutputStream();
                        // Reads in 1024-byte chunks until read returns -1, collecting everything
                        // into a byte array.
                        byte[] chunk = new byte[1024];
                        int len = sourceStream.read(chunk);
                        while (len != -1) {
                            targetStream.write(chunk, 0, len);
                            len = sourceStream.read(chunk);
                        }
                        data = targetStream.toByteArray();
                    } catch (Exception e) {
                        data = null;
                    } finally {
                        // The source stream is closed on both the success and the failure path; a
                        // close error is ignored.
                        if (sourceStream != null) {
                            try {
                                sourceStream.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                }
                break;
            case 1:
            case 2:
                // image data held by the content
                data = ((IImageContent) src.getContent()).getData();
                break;
            default:
                break;
        }
        return data;
    }

    @Override
    public void visitText(ITextArea text) {
        // Leaf areas join the current container's node as children but are not pushed, since they
        // have no children of their own.
        pushArea(text, false);
    }

    @Override
    public void visitImage(IImageArea image) {
        pushArea(image, false);
    }

    @Override
    public void visitAutoText(ITemplateArea auto) {
        pushArea(auto, false);
    }

    @Override
    public void visitContainer(IContainerArea container) {
        // Start, children, end: each child's accept calls back into the visit methods, so nested
        // containers push and pop within this pair and the stack stays balanced.
        startContainer(container);

        @SuppressWarnings("unchecked") Iterator<IArea> children = container.getChildren();
        while (children.hasNext()) {
            IArea child = children.next();
            child.accept(this);
        }

        endContainer(container);
    }

    /**
     * Skipped text adds no node to the tree.
     */
    public void skipText(ITextArea text) {
    	// nothing to do
    }

    protected void pushArea(IArea area, boolean push) {
        // Every area, leaf or container, gets a node; the first one, with an empty stack, has no
        // parent and becomes the root.
        LayoutNode node = new LayoutNode(area);

        // The cast assumes every stacked node is a LayoutNode, which holds because only this
        // method pushes onto the stack.
        LayoutNode parent = areaStack.isEmpty() ? null : ((LayoutNode) areaStack.peek());
        node.setParent(parent);
        if (parent != null) {
            parent.addChild(node);
        }

        if (push) {
            areaStack.push(node);
        }
    }
}
