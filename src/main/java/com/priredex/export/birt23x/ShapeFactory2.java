/*
 * Builds a locked rectangle with no border and no fill, centred on the page, holding one centred
 * red italic paragraph per given string.
 */
package com.priredex.export.birt23x;

import com.priredex.export.birt37x.odp.obfuscated.DashStyle;
import com.priredex.export.birt37x.odp.obfuscated.FillType;

import java.awt.Color;
import java.awt.Dimension;

/**
 * Creates centered text shapes.
 */
final class ShapeFactory2
{
    private ShapeFactory2( )
    {
    }

    /**
     * Creates text shape (1/4, 1/4, 1/2, 1/2) box for paragraphs.
     *
     * @param page page setup.
     * @param paragraphs paragraph contents.
     *
     * @return text shape.
     */
    static final LayoutElement createTextShape( PageSetup page, String... paragraphs )
    {
        LayoutElement shape = LayoutElement.newRectangle( );
        Dimension pageSize = page.getPageSize( );
        // The box sits a quarter of the page in from left and top and spans half the page each
        // way: an 800 by 600 page gives x 200, y 150, width 400, height 300.
        double layoutX = pageSize.getWidth( ) / 4;
        double layoutY = pageSize.getHeight( ) / 4;
        shape.getBounds( ).setRect( layoutX, layoutY, layoutX * 2, layoutY * 2 );
        shape.getBorder( ).setStyle( DashStyle.NO_LINE );
        shape.getFill( ).setFillType( FillType.NO_FILL );
        shape.setLocked( true );
        TextBoxModel cellStyle = shape.getCellStyle( );
        // Word wrap is off and the text is centred vertically; passing no strings leaves an empty
        // text box.
        cellStyle.setWordWrap( false );
        cellStyle.setVerticalAlignment( VerticalAlignment.CENTER );
        for ( String paragraph : paragraphs )
        {
            cellStyle.addParagraph( createTitleParagraph( paragraph ) );
        }
        return shape;
    }

    /**
     * Create single run paragraph data with text.
     *
     * @param text text data.
     *
     * @return paragraph data.
     */
    private static final ParagraphStyle createTitleParagraph( String text )
    {
        ParagraphStyle paragraph = new ParagraphStyle( );
        paragraph.setAlignment( HorizontalAlignment.CENTER );
        TextRun run = new TextRun( text );
        TextStyle textStyle = run.getTextStyle( );
        // Each paragraph holds a single run sized 26, italic and red, and is aligned to the
        // centre.
        textStyle.setSize( (short) 26 );
        textStyle.setItalic( true );
        textStyle.setColor( Color.RED );
        paragraph.addRun( run );
        return paragraph;
    }
}
