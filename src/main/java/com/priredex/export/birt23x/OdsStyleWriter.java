/*
 * Creates ODS automatic styles on demand and returns their names, writing each distinct row
 * height, column width, page layout and cell style once. Each kind keeps a list of what has been
 * written, and an entry's position in that list becomes the suffix of its style name, so equal
 * inputs reuse the first name. setSheet must be called before row or column lookups, and
 * setStyleSource before cell lookups.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt.odt.obfuscated.UnitConverter;
import com.priredex.export.birt37x.odp.obfuscated.DashStyle;
import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * OdsStyleWriter is a document exporter helper, responsible for ODS document styles creation.
 * </p>
 */

class OdsStyleWriter {

    private static final String SPACE = " ";

    private final Document document;
    private GraphicStyleWriter helper;
    /**
     * The position of an entry in each of these lists is the number in its style name, so the
     * first distinct row height becomes "row0". cellKeys instead holds the packed keys already
     * written.
     */
    private List<Float> rowHeights = new ArrayList<Float>();
    private List<Float> columnWidths = new ArrayList<Float>();
    private List<Long> cellKeys = new ArrayList<Long>();
    private List<TextStyle> pageLayouts = new ArrayList<TextStyle>();
    private List<PatternFillMap> borderSets = new ArrayList<PatternFillMap>();
    private Worksheet sheet;
    private DocumentExporter styleSource;
    private Node automaticStyles;

    /**
     * Every style element is appended under the office:automatic-styles node found here, so the
     * document must already contain that node.
     */
    public OdsStyleWriter(Document document) {
        this.document = document;
        helper = new GraphicStyleWriter(this.document, ExportFormat.ODS);
        automaticStyles = XmlUtil.findDescendant(this.document, "office:automatic-styles");
    }

    void setSheet(Worksheet sheet) {
        this.sheet = sheet;
    }

    void setStyleSource(DocumentExporter source) {
        this.styleSource = source;
    }

    /**
     * Returns the position of an equal border set, adding the set at the end when none matches, so
     * the first distinct set gets 0 and the next gets 1.
     */
    private int borderSetIndex(PatternFillMap patterns) {
        int idx = this.borderSets.indexOf(patterns);
        if (idx < 0) {
            idx = this.borderSets.size();
            this.borderSets.add(patterns);
        }
        return idx;
    }

    private void writeRowStyle(Row row, String styleName) {
        // Row height arrives in points and is converted to centimetres for style:row-height.
        double rowHeight = UnitConverter.pointsToCm(row.getHeight());
        Element rowStyle = document.createElement("style:style");
        rowStyle.setAttribute("style:name", styleName);
        rowStyle.setAttribute("style:family", "table-row");
        Element tableRowProps = document.createElement("style:table-row-properties");
        tableRowProps.setAttribute("style:row-height", Formats.formatCm(rowHeight));
        rowStyle.appendChild(tableRowProps);
        automaticStyles.appendChild(rowStyle);
    }

    private void writeColumnStyle(TableColumn col, String styleName) {
        double colWidth = UnitConverter.pointsToCm(col.getWidth());
        Element colStyle = document.createElement("style:style");
        colStyle.setAttribute("style:name", styleName);
        colStyle.setAttribute("style:family", "table-column");
        Element tableColProps = document.createElement("style:table-column-properties");
        tableColProps.setAttribute("style:column-width", Formats.formatCm(colWidth));
        colStyle.appendChild(tableColProps);
        automaticStyles.appendChild(colStyle);
    }

    String rowStyleName(int rowNumber) {
        Row row = sheet.findRow(rowNumber);
        // A row missing from the sheet uses Row.DEFAULT_ROW's height.
        if (row == null) {
            row = Row.DEFAULT_ROW;
        }

        // Rows share a style only when their heights are equal as Float values. A height first
        // seen as the third distinct value yields "row2" and writes its element; later rows of
        // that height get "row2" with no new element.
        int idx = this.rowHeights.indexOf(Float.valueOf(row.getHeight()));
        if (idx < 0) {
            this.rowHeights.add(row.getHeight());
            idx = this.rowHeights.size() - 1;
            writeRowStyle(row, "row" + idx);
        }

        return "row" + idx;
    }

    String columnStyleName(int columnNumber) {
        TableColumn column = sheet.findColumn(columnNumber);
        // A missing column falls back to TableColumn.NONE's width and is deduplicated the same way
        // as rows.
        if (column == null) {
            column = TableColumn.NONE;
        }

        int idx = this.columnWidths.indexOf(Float.valueOf(column.getWidth()));
        if (idx < 0) {
            this.columnWidths.add(column.getWidth());
            idx = this.columnWidths.size() - 1;
            writeColumnStyle(column, "col" + idx);
        }

        return "col" + idx;
    }

    String pageLayoutName(TextStyle textStyle) {
        // Matching relies on TextStyle equality. A new layout is written through
        // GraphicStyleWriter under the name "por" plus its index.
        int idx = this.pageLayouts.indexOf(textStyle);
        if (idx < 0) {
            this.pageLayouts.add(textStyle);
            idx = this.pageLayouts.size() - 1;
            helper.writeTextStyleNode(automaticStyles, textStyle, "por" + idx);
        }

        return "por" + idx;
    }

    String cellStyleName(Cell cell) {

        CellStyle2 cellFormat = cell.getStyle();
        // Cells with the default format take the registry's default appearance; all others look up
        // the appearance for their own format.
        CellStyleRegistry styles = styleSource.getAppProps();
        CellAppearance cellStyle = cellFormat != CellStyle2.DEFAULT ? styles.getStyle(cellFormat)
                : styles.getDefaultStyle();

        PatternFillMap patterns = cell.getBorders();
        if (patterns == null) {
            patterns = PatternFillMap.INSTANCE;
        }

        // Example: format index 0 and border set 2 give (1 << 32) + 2 = 4294967298, which becomes
        // "cell4294967298". The +1 means index 0 still sets the high part. bdIndex is a
        // non-negative int, so it always fits in the low 32 bits.
        int bdIndex = borderSetIndex(patterns);
        // format index in the high 32 bits, border set index in the low ones
        long key = (((long) (cellFormat.getIndex() + 1)) << 32) + bdIndex;

        String styleName = "cell" + key;
        // A key that is already written returns its name without touching the document.
        if (cellKeys.contains(key)) {
            return styleName;
        }

        writeCellStyle(cell, cellStyle, styleName);

        cellKeys.add(key);

        return styleName;
    }

    private void writeCellStyle(Cell cell, CellAppearance cellStyle, String styleName) {
        Element cellStyleElement = document.createElement("style:style");
        cellStyleElement.setAttribute("style:name", styleName);
        cellStyleElement.setAttribute("style:family", "table-cell");
        // The element is attached before its children are built. DOM nodes are live, so the
        // children added afterwards still appear under it.
        automaticStyles.appendChild(cellStyleElement);
        Element cellPs = document.createElement("style:paragraph-properties");
        cellPs.setAttribute("fo:text-align", cellStyle.getHorizontalAlignment().valueFor(ExportFormat.ODS));
        cellStyleElement.appendChild(cellPs);
        Element cellPs2 = document.createElement("style:table-cell-properties");
        cellPs2.setAttribute("style:vertical-align", cellStyle.getVerticalAlignment().valueFor(ExportFormat.ODS));
        // Padding is zeroed on all four sides.
        cellPs2.setAttribute("fo:padding-top", Formats.formatCm(0.0));
        cellPs2.setAttribute("fo:padding-bottom", Formats.formatCm(0.0));
        cellPs2.setAttribute("fo:padding-left", Formats.formatCm(0.0));
        cellPs2.setAttribute("fo:padding-right", Formats.formatCm(0.0));
        cellPs2.setAttribute("style:shrink-to-fit", String.valueOf(cellStyle.isShrinkToFit()));
        // fo:wrap-option is set only when wrapping is on.
        if (cellStyle.isWrapText()) {
            cellPs2.setAttribute("fo:wrap-option", "wrap");
        }

        PatternFillMap patterns = cell.getBorders();
        if (patterns == null) {
            patterns = PatternFillMap.INSTANCE;
        }

        // Each border side with its sequence number produces one border attribute on the
        // table-cell properties.
        Map map = patterns.getPatterns();
        for (BorderSide side : (Set<BorderSide>) map.keySet()) {
            writeBorder(side, (SequenceNumber) map.get(side), cellPs2);
        }

        cellPs2.setAttribute("fo:background-color", Formats.colorToHex(cellStyle.getBackground().getFillColor()));
        cellStyleElement.appendChild(cellPs2);
    }

    private void writeBorder(BorderSide side, SequenceNumber sn, Element propNode) {
        // A cross is written as both diagonals with the same line.
        if (side == BorderSide.DIAGONAL_CROSS) {
            writeBorder(BorderSide.DIAGONAL_DOWN, sn, propNode);
            writeBorder(BorderSide.DIAGONAL_UP, sn, propNode);
            return;
        }

        // The line is found through the style source's core properties by its sequence number.
        ElementRef pen = styleSource.getCoreProps().findItem(sn);
        BorderLine line = pen.getLine();
        String borderAttr = side.nameFor(ExportFormat.ODS);
        propNode.setAttribute(borderAttr, borderValue(line));
    }

    private String borderValue(BorderLine line) {
        StringBuilder css = new StringBuilder();
        // The value is the width in centimetres, a line keyword and the hex colour, separated by
        // spaces. Any DashStyle other than none, solid or dot is written as dashed.
        css.append(Formats.formatCm(UnitConverter.pointsToCm(line.getWidth())));
        css.append(SPACE);
        DashStyle synth = line.getStyle();
        if (synth == DashStyle.NO_LINE) {
            css.append("none");
        } else if (synth == DashStyle.SOLID) {
            css.append("solid");
        } else if (synth == DashStyle.DOT) {
            css.append("dotted");
        } else {
            css.append("dashed");
        }

        css.append(SPACE);
        css.append(Formats.colorToHex(line.getColor()));
        return css.toString();
    }

    void reset() {
        // Only the tracking lists are cleared; elements already written stay in the document.
        rowHeights.clear();
        columnWidths.clear();
        borderSets.clear();
        cellKeys.clear();
        pageLayouts.clear();
    }

}
