/*
 * Declares the drawing operations a concrete painter must provide (rectangles, images, borders,
 * text, a move to a position, flush and end) and holds the stream they write to in a protected
 * field that subclasses use directly.
 */
package com.priredex.export.birt37x.odp.obfuscated;

import com.priredex.export.birt.odt.obfuscated.ExportException;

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

    protected BasePainter() {
    }

    /**
     * Package-private, so only classes in this package can attach a stream; a later call replaces
     * the earlier stream without closing it.
     */
    final void setOutput(OutputStream output) {
        this.output = output;
    }

    public abstract void fillRect(Color color, double x, double y, double width, double height);

    public abstract void drawImage(StringCodec image, double x, double y, double width, double height) throws IOException, ExportException;

    /**
     * The border style int is passed through to subclasses unchanged.
     */
    public abstract void drawBorder(double x1, double y1, double x2, double y2, float width, Color color, int style);

    /**
     * Text position and size are floats, while rectangle, image and border coordinates are
     * doubles.
     */
    public abstract void drawText(String text, float x, float y, float width, float height, FontInfo fontInfo, String link, boolean bold, boolean italic, Color color, boolean underline) throws IOException;

    public abstract void moveTo(float x, float y);

    public abstract void flush() throws IOException;

    public abstract void end() throws IOException, ExportException, RuntimeException;

    public abstract void setLocale(Locale locale);
}
