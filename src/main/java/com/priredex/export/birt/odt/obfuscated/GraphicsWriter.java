package com.priredex.export.birt.odt.obfuscated;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.eclipse.birt.report.engine.layout.pdf.font.FontInfo;

/**
 * Base for renderers that write drawing operations to an OutputStream. setOutput must be called
 * before any drawing method uses out.
 */
abstract public class GraphicsWriter {
    protected OutputStream out;

    GraphicsWriter() {
    }

    /**
     * Set new output steam for writing data
     */
    final void setOutput(OutputStream outs) {
        this.out = outs;
    }

    /**
     * Finish writing.
     *
     * @throws RuntimeException
     */
    abstract void finish() throws IOException, ExportException, RuntimeException;

    /**
     * Draw filled rectangle
     *
     * @param color background color
     */
    abstract void fillRect(Color color, double x, double y, double width, double height);

    /**
     * Draw border
     *
     * @param color border color
     */
    abstract void drawBorder(double x, double y, double width, double height, float wishWidth, Color color, int style);

    /**
     * Move to point (x,y)
     */
    abstract void moveTo(float x, float y);

    /**
     * Draw text in a block 'maxWidth' by 'maxHeight'
     *
     * @param text text to draw
     * @param fontFamily name of font family
     * @param textColor color of the text
     */
    abstract void drawText(String text, float x, float y, float maxWidth, float maxHeight,
                           FontInfo fontf, String fontFamily, boolean bold, boolean italic, Color textColor, boolean underlined) throws IOException;

    /**
     * Draw image
     */
    abstract void drawImage(ImageData imageData, double x, double y, double width, double height) throws IOException, ExportException;

    /**
     * Save and flush graphic context
     */
    abstract void flush() throws IOException;

    /**
     * Set locale
     */
    abstract void setLocale(Locale locale);
}
