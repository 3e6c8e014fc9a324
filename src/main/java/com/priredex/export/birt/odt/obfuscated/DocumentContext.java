/*
 * Holds the paragraph and text styles shared by a document and derives keys and image-name sets
 * from the owning ExportDocument. buildKey reads the document's one shared page size, so its
 * result follows any resize of that canvas. collectImageNames walks every page and shape and needs
 * no DocumentContext instance.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.PictureShape;
import com.priredex.export.birt37x.odp.obfuscated.Fill;
import com.priredex.export.birt37x.odp.obfuscated.FillType;
import com.priredex.export.birt37x.odp.obfuscated.ParagraphStyle;
import com.priredex.export.birt37x.odp.obfuscated.TextStyle;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Set;

public class DocumentContext {
    
    public ParagraphStyle paragraphProps = new ParagraphStyle();
    public TextStyle runProps = new TextStyle();

    private ExportDocument document;
    
    public DocumentContext(ExportDocument doc) {
        document = doc;
    }
    
    public final ParagraphStyle getStyles() {
        return paragraphProps;
    }
    
    public final TextStyle getTextStyle() {
        return runProps;
    }
    
    /**
     * Converts the canvas size from millimetres to centimetres and appends both formatted values
     * to the lower-cased orientation name. For example, 210 x 297 mm becomes 21.0 and 29.7 before
     * ColorFormatter formats them, so two canvases with equal orientation and size give the same
     * key.
     */
    public final String buildKey() 
    {
        PageSize sz = document.getCanvas();
        PageOrientation orientation = sz.orientation;
        Point2D.Double s = sz.getSizeInMillimeters();
        double xx = s.getX();
        double yy = s.getY();
        xx /= 10.0D;
        yy /= 10.0D;
        return "" + orientation.toString().toLowerCase() + ColorFormatter.toCentimeters(xx) + ColorFormatter.toCentimeters(yy);
    }
    
    private DocumentContext() {
    }
    
    /**
     * A picture shape adds its image name, and any other shape adds a texture name only when its
     * fill type is TEXTURE. The HashSet keeps a name used on several pages only once, and a
     * document with no such shapes gives an empty set.
     */
    static Set<String> collectImageNames(ExportDocument d) {
        Set<String> names = new HashSet<String>();
        for (Page p : d.getPages()) {
            for (Shape sd : p.getItems()) {
                if (sd.type == ShapeType.PICTURE) {
                    PictureShape ps = (PictureShape) sd;
                    names.add(ps.getImageName());
                } else {
                    Fill f = sd.fillSettings;
                    if (f.getType() == FillType.TEXTURE) {
                        names.add(f.getTexture().getName());
                    }
                }
            }
        }
        return names;
    }
    
}
