package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Visibility;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Content writer for spreadsheets, where every page becomes a table.
 */
final class SpreadsheetContentWriter
    extends AbstractContentXmlWriter
{
    private ColumnStyleCollector columnStyles;
    private SheetRowWriter rowWriter;

    SpreadsheetContentWriter()
    {
        super( ExportFormat.ODS );
    }

    @Override
    public final void write( ExportDocument document )
        throws XMLStreamException, IOException
    {
        // The helpers are made per document before super.write, since writeBody and writePageStyle
        // use them while it runs.
        columnStyles = new ColumnStyleCollector( writer, document );
        rowWriter = new SheetRowWriter( writer, columnStyles );
        super.write( document );
    }

    @Override
    final void writeBody( ExportDocument document )
        throws XMLStreamException
    {
        XmlDocument doc;
        final Selector shapes = ( doc = XmlDocument.create( this.writer ) ).createElement( new ElementName( "table", "shapes" ) );
        final Selector column = doc.createElement( new ElementName( "table", "table-column" ) );
        final SelectorPair pair = new SelectorPair( shapes, column );
        final ElementBuffer buffer = new ElementBuffer( this.writer.stream, pair, pair );
        addElement( buffer );
        final Selector spreadsheet = doc.createElement( new ElementName( "office", "spreadsheet" ) );
        final SpreadsheetBodyWriter bodyWriter = new SpreadsheetBodyWriter( this.writer, document, buffer, rowWriter );
        addElement( new HandlerRule( bodyWriter, Selector.ANY, spreadsheet ) );
        // A rule on office:spreadsheet alone, handled by NOOP.
        final SelectorPair spreadsheetPair = new SelectorPair( spreadsheet, spreadsheet );
        addElement( new HandlerRule( ElementHandler.NOOP, spreadsheetPair, spreadsheetPair ) );
    }

    @Override
    final void writePageStyle( ExportDocument document, Page page )
        throws XMLStreamException, IOException
    {
        this.writer.startElement( "style", "style" );
        this.writer.attribute( "style", "name", getStyleName( page ) );
        this.writer.attribute( "style", "family", "table" );
        this.writer.attribute( "style", "master-page-name", "Default" );
        this.writer.startElement( "style", "table-properties" );
        boolean visible = page.visibility == Visibility.VISIBLE;
        // Display is written as "true" or "false"; any state other than VISIBLE gives "false".
        this.writer.attribute( "table", "display", String.valueOf( visible ) );
        this.writer.attribute( "style", "writing-mode", "lr-tb" );
        this.writer.state.elements.endElement();
        this.writer.state.elements.endElement();
        // Column styles are gathered per page and written only in close.
        columnStyles.collect( page );
    }

    @Override
    public final void close()
        throws XMLStreamException, IOException
    {
        // Collected column styles must be written before super.close finishes the document.
        columnStyles.writeStyles();
        super.close();
    }
}
