/*
 * Implements the page callbacks by converting every coordinate from millipoints to points and
 * forwarding the drawing to the emitter's shared painter. A stack of clip rectangles, pushed by
 * startClip and popped by endClip, decides what is skipped or trimmed. Each new clip is first cut
 * to the one below it, so the top of the stack is always the effective area. The link is set from
 * outside and read only by drawText. Images given by URL are read into bytes and then drawn
 * through the same path as images given as bytes.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.StringCodec;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.engine.layout.emitter.IPage;
import org.eclipse.birt.report.engine.layout.pdf.font.FontInfo;
import org.eclipse.birt.report.engine.nLayout.area.style.AreaConstants;
import org.eclipse.birt.report.engine.nLayout.area.style.TextStyle;

import com.lowagie.text.Font;

/**
 * One page of the report. BIRT draws in millipoints from the top left corner of the page; the
 * painter gets every text, box, line and image in points. Clips nest: what lies wholly outside the
 * current clip is left out, boxes and straight lines are cut to it. A text drawn while the area's
 * link has a URL hands that URL to the painter as the text's link.
 */
public final class PageRenderer implements IPage {
    private static final Logger LOG = Logger.getLogger(PageRenderer.class.getName());

    private final XmlEmitter emitter;
    private final Deque<Rectangle2D> clips = new ArrayDeque<Rectangle2D>();
    private HyperlinkResolver.ResolvedLink areaContext;

    PageRenderer(int width, int height, Color backgroundColor, XmlEmitter emitter) {
        this.emitter = emitter;
        // The page starts before the background fill, and the fill is drawn before any clip
        // exists, so it always covers the whole page.
        emitter.startPage(toPoints(width), toPoints(height));
        if (backgroundColor != null) {
            emitter.painter.fillRect(backgroundColor, 0, 0, toPoints(width), toPoints(height));
        }
    }

    /**
     * The link of the area being drawn, null between areas.
     */
    public void setAreaContext(HyperlinkResolver.ResolvedLink areaContext) {
        this.areaContext = areaContext;
    }

    private static float toPoints(int millipoints) {
        // Example: 72000 millipoints give 72 points, and 500 give 0.5.
        return millipoints / 1000f;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void startClip(int x, int y, int width, int height) {
        Rectangle2D clip = new Rectangle2D.Float(toPoints(x), toPoints(y), toPoints(width), toPoints(height));
        if (!clips.isEmpty()) {
            // Intersect writes the overlap back into clip: an outer clip of 0,0,100,100 and a new
            // one of 50,50,100,100 push 50,50,50,50.
            Rectangle2D.intersect(clips.peek(), clip, clip);
        }
        clips.push(clip);
    }

    @Override
    public void endClip() {
        // Each call must pair with an earlier startClip, because pop on an empty ArrayDeque throws
        // NoSuchElementException.
        clips.pop();
    }

    /**
     * True when the box touches the current clip; its width or height may be 0 (a line).
     */
    private boolean visible(double x, double y, double width, double height) {
        if (clips.isEmpty()) {
            return true;
        }
        Rectangle2D clip = clips.peek();
        // Edges count as touching: with a clip from x 0 to 100, a box at x 100 of width 0 is
        // visible, but one at x 100.5 is not.
        return x <= clip.getMaxX() && x + width >= clip.getMinX()
                && y <= clip.getMaxY() && y + height >= clip.getMinY();
    }

    @Override
    public void drawText(String text, int x, int y, int width, int height, TextStyle style) {
        if (!visible(toPoints(x), toPoints(y), toPoints(width), toPoints(height))) {
            return;
        }
        FontInfo font = style.getFontInfo();
        // Bold and italic are read as bits of the font style using the Font constants imported
        // here; any other bits are ignored.
        int fontStyle = font.getFontStyle();
        try {
            // The link is only read here, so boxes, lines and images drawn inside a linked area
            // carry no link.
            emitter.painter.drawText(text, toPoints(x), toPoints(y), toPoints(width), toPoints(height), font,
                    areaContext == null ? null : areaContext.getUrl(), (fontStyle & Font.BOLD) != 0, (fontStyle & Font.ITALIC) != 0,
                    style.getColor(), style.isUnderline());
        } catch (IOException e) {
            // A failing text is logged and skipped, so the rest of the page still draws.
            LOG.log(Level.WARNING, e.getMessage(), e);
        }
    }

    @Override
    public void drawImage(String imageId, byte[] imageData, String extension, int imageX, int imageY, int height,
            int width, String helpText, Map params) throws Exception {
        // Without bytes, the id is treated as a URL and loaded. That path calls back here only
        // with non-empty data, so the two overloads cannot loop.
        if (imageData == null || imageData.length == 0) {
            drawImage(imageId, extension, imageX, imageY, height, width, helpText, params);
            return;
        }
        if (visible(toPoints(imageX), toPoints(imageY), toPoints(width), toPoints(height))) {
            // Height and width arrive in that order but go to the painter as width then height.
            emitter.painter.drawImage(new StringCodec(imageId, extension, helpText, imageData), toPoints(imageX),
                    toPoints(imageY), toPoints(width), toPoints(height));
        }
    }

    @Override
    public void drawImage(String uri, String extension, int imageX, int imageY, int height, int width,
            String helpText, Map params) throws Exception {
        if (uri != null) {
            byte[] data = read(uri);
            if (data.length > 0) {
                drawImage(uri, data, extension, imageX, imageY, height, width, helpText, params);
            }
        }
    }

    private static byte[] read(String uri) throws IOException {
        InputStream in = new URL(uri).openStream();
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    @Override
    public void drawLine(int startX, int startY, int endX, int endY, int width, Color color, int lineStyle) {
        // As in BIRT's own pages, a line without colour, width or style is not drawn.
        if (color == null || width == 0 || lineStyle == AreaConstants.BORDER_STYLE_NONE) {
            return;
        }
        double x1 = toPoints(startX), y1 = toPoints(startY), x2 = toPoints(endX), y2 = toPoints(endY);
        // The line is tested as its bounding box: a line from 10,50 to 0,50 becomes a box at 0,50
        // with width 10 and height 0.
        if (!visible(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1))) {
            return;
        }
        if (!clips.isEmpty()) {
            Rectangle2D clip = clips.peek();
            // Only horizontal and vertical lines are trimmed. With a clip from x 20 to 80, a
            // horizontal line from 0 to 100 is drawn from 20 to 80. A slanted line is drawn whole
            // once its box touches the clip.
            if (y1 == y2) {
                x1 = Math.max(clip.getMinX(), Math.min(clip.getMaxX(), x1));
                x2 = Math.max(clip.getMinX(), Math.min(clip.getMaxX(), x2));
            } else if (x1 == x2) {
                y1 = Math.max(clip.getMinY(), Math.min(clip.getMaxY(), y1));
                y2 = Math.max(clip.getMinY(), Math.min(clip.getMaxY(), y2));
            }
        }
        emitter.painter.drawBorder(x1, y1, x2, y2, toPoints(width), color, lineStyle);
    }

    @Override
    public void drawBackgroundColor(Color color, int x, int y, int width, int height) {
        if (color == null) {
            return;
        }
        Rectangle2D box = new Rectangle2D.Float(toPoints(x), toPoints(y), toPoints(width), toPoints(height));
        if (!clips.isEmpty()) {
            Rectangle2D.intersect(clips.peek(), box, box);
        }
        // Disjoint rectangles leave a zero or negative size after intersect, so nothing is filled.
        if (box.getWidth() > 0 && box.getHeight() > 0) {
            emitter.painter.fillRect(color, box.getX(), box.getY(), box.getWidth(), box.getHeight());
        }
    }

    /**
     * Draws the image at the offset in the box, repeated along the axes that repeat names until the
     * box is covered.
     */
    @Override
    public void drawBackgroundImage(int x, int y, int width, int height, int imageWidth, int imageHeight,
            int repeat, String imageUrl, byte[] imageData, int offsetX, int offsetY) throws Exception {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        if (imageData == null || imageData.length == 0) {
            if (imageUrl == null) {
                return;
            }
            imageData = read(imageUrl);
        }
        // Example: x 0, offset 250 and tile width 100 with X repeat walk the start back to -50, so
        // tiles go at -50, 50, 150 and on while below x plus width, and the first tile covers the
        // left edge.
        boolean repeatX = (repeat & AreaConstants.REPEAT_X) != 0;
        boolean repeatY = (repeat & AreaConstants.REPEAT_Y) != 0;
        int startX = x + offsetX;
        int startY = y + offsetY;
        while (repeatX && startX > x) {
            startX -= imageWidth;
        }
        while (repeatY && startY > y) {
            startY -= imageHeight;
        }
        for (int tileY = startY; tileY < y + height; tileY += imageHeight) {
            // Without repeat on an axis, the break leaves one tile at the offset position; if that
            // position lies past the box, the loop never runs and nothing is drawn.
            for (int tileX = startX; tileX < x + width; tileX += imageWidth) {
                // Each tile goes through drawImage, so tiles that miss the clip are skipped;
                // imageUrl serves as the image id.
                drawImage(imageUrl, imageData, null, tileX, tileY, imageHeight, imageWidth, null, null);
                if (!repeatX) {
                    break;
                }
            }
            if (!repeatY) {
                break;
            }
        }
    }

    @Override
    public void showHelpText(String text, int x, int y, int width, int height) {
    }
}
