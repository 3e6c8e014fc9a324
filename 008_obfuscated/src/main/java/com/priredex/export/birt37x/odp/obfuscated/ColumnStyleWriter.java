package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ColorFormatter;
import com.priredex.export.birt.odt.obfuscated.ColumnModel;
import com.priredex.export.birt.odt.obfuscated.ExportDocument;
import com.priredex.export.birt.odt.obfuscated.Page;
import com.priredex.export.birt.odt.obfuscated.UnitConverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Names one table-column style per column width, "co1", "co2"... in the order the widths are met,
 * and writes the styles not written yet.
 */
final class ColumnStyleWriter {

	private final XmlStreamHandler writer;
	/** style name per column width in points */
	private final Map<Float, String> styles = new LinkedHashMap<Float, String>();
	private final List<Float> pending = new ArrayList<Float>();

	ColumnStyleWriter(final XmlStreamHandler writer, final ExportDocument document) {
		this.writer = writer;
	}

	/**
	 * Registers the widths of the columns of the page's table.
	 */
	final void addColumns(final Page page) {
		if ( page.hasTable() ) {
			for ( final ColumnModel column : page.getTable().getColumns() ) {
				getStyleName(column);
			}
		}
	}

	/**
	 * The name of the style for the column's width, registered on first use.
	 */
	final String getStyleName(final ColumnModel column) {
		final Float width = Float.valueOf(column.getWidth());
		String name = this.styles.get(width);
		if ( name == null ) {
			name = "co" + (this.styles.size() + 1);
			this.styles.put(width, name);
			this.pending.add(width);
		}
		return name;
	}

	/**
	 * Writes a style:style of family table-column for each width registered since the last call.
	 */
	final void writeStyles() throws XMLStreamException {
		for ( final Float width : this.pending ) {
			this.writer.startElement("style", "style");
			this.writer.writeAttribute("style", "name", this.styles.get(width));
			this.writer.writeAttribute("style", "family", "table-column");
			this.writer.startElement("style", "table-column-properties");
			this.writer.writeAttribute("fo", "break-before", "auto");
			this.writer.writeAttribute("style", "column-width", ColorFormatter.toCentimeters(UnitConverter.convert(width.floatValue())));
			this.writer.endElement();
			this.writer.endElement();
		}
		this.pending.clear();
	}
}
