package com.priredex.export.birt37x.odp.obfuscated;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.eclipse.birt.report.engine.layout.pdf.font.FontInfo;

/**
 * Draws page content to an output stream. output stays null until setOutput is called.
 */
public abstract class BasePainter {
    protected OutputStream output;

    BasePainter() {
    }

    final void setOutput(OutputStream output) {
        this.output = output;
    }

    abstract void fillRect(Color color, double x, double y, double width, double height);

    abstract void drawImage(StringCodec image, double x, double y, double width, double height) throws IOException, ExportException;

    /**
     * The border style int is passed through to subclasses unchanged.
     */
    abstract void drawBorder(double x1, double y1, double x2, double y2, float width, Color color, int style);

    abstract void drawText(String text, float x, float y, float width, float height, FontInfo fontInfo, String link, boolean bold, boolean italic, Color color, boolean underline) throws IOException;

    abstract void moveTo(float x, float y);

    abstract void flush() throws IOException;

    abstract void end() throws IOException, ExportException, RuntimeException;

    abstract void setLocale(Locale locale);
}
