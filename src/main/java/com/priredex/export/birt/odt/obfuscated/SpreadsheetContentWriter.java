/*
 * Supplies the ODS-specific parts of content writing. writeBody creates a ColumnStyleCollector and
 * a SheetRowWriter before delegating to the base class, and writeBody2 registers the streaming
 * rules that insert the sheet bodies. writePageStyle writes one table style per page and feeds
 * that page to the column collector, and close writes the collected column styles before the base
 * close runs. The two fields carry this state across those calls.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Visibility;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.BodyWriter;
import com.priredex.export.birt37x.odp.obfuscated.ElementWriter;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.StreamStep;

final class SpreadsheetContentWriter
    extends AbstractContentXmlWriter
{
    /**
     * Both fields stay null until writeBody runs. writePageStyle and close dereference
     * columnStyles, and writeBody2 passes rowWriter on, so writeBody has to come first.
     */
    private ColumnStyleCollector columnStyles;
    private SheetRowWriter rowWriter;

    SpreadsheetContentWriter()
    {
        super( ExportFormat.ODS );
    }

    @Override
    public final void writeBody( ExportDocument document )
        throws XMLStreamException, IOException
    {
        columnStyles = new ColumnStyleCollector( writer, document );
        rowWriter = new SheetRowWriter( writer, columnStyles );
        super.writeBody( document );
    }

    @Override
    final void writeBody2( ExportDocument document )
        throws XMLStreamException
    {
        ElementLookup doc;
        final ElementRef shapes = ( doc = ElementLookup.forWriter( this.writer ) ).elementNamed( new QualifiedName( "table", "shapes" ) );
        final ElementRef column = doc.elementNamed( new QualifiedName( "table", "table-column" ) );
        final ElementPair pair = new ElementPair( shapes, column );
        // A BodyWriter over the table:shapes / table:table-column pair is registered as a rule and
        // shared with the SpreadsheetBodyWriter.
        final BodyWriter buffer = new BodyWriter( this.writer.reader, pair, pair );
        addRule( buffer );
        final ElementRef spreadsheet = doc.elementNamed( new QualifiedName( "office", "spreadsheet" ) );
        final SpreadsheetBodyWriter bodyWriter = new SpreadsheetBodyWriter( this.writer, document, buffer, rowWriter );
        // The sheet body writer takes ElementRef.ALWAYS_FALSE in the first trigger position and
        // office:spreadsheet in the second, the same arrangement StylesXmlWriter uses for its
        // default-style step on office:styles.
        addRule( new ElementWriter( bodyWriter, ElementRef.ALWAYS_FALSE, spreadsheet ) );
        final ElementPair spreadsheetPair = new ElementPair( spreadsheet, spreadsheet );
        addRule( new ElementWriter( StreamStep.NOOP, spreadsheetPair, spreadsheetPair ) );
    }

    @Override
    final void writePageStyle( ExportDocument document, Page page )
        throws XMLStreamException, IOException
    {
        this.writer.startElement( "style", "style" );
        this.writer.writeAttribute( "style", "name", getStyleName( page ) );
        this.writer.writeAttribute( "style", "family", "table" );
        this.writer.writeAttribute( "style", "master-page-name", "Default" );
        this.writer.startElement( "style", "table-properties" );
        boolean visible = page.visibility == Visibility.VISIBLE;
        // table:display is the literal "true" or "false", and any visibility other than VISIBLE
        // gives "false".
        this.writer.writeAttribute( "table", "display", String.valueOf( visible ) );
        this.writer.writeAttribute( "style", "writing-mode", "lr-tb" );
        this.writer.endElement();
        this.writer.endElement();
        // The page is collected only after its style has been written; close later writes what was
        // gathered.
        columnStyles.collect( page );
    }

    @Override
    public final void close()
        throws XMLStreamException, IOException
    {
        columnStyles.writeStyles();
        super.close();
    }
}
