/*
 * Pairs a two-phase range tracker with static helpers that write VML stroke and fill attributes
 * through an XmlStreamHandler. The tracker works like TwoStageTracker, but its end trigger resets
 * both phases once the start range has closed. The helpers write onto the element currently open,
 * except writeDash and writeFillDetails, which first open v:stroke or v:fill children; style and
 * gradient names use their DOCX forms and colours go through ColorFormatter.toHashColor.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Fill;
import com.priredex.export.birt37x.odp.obfuscated.Border;
import com.priredex.export.birt37x.odp.obfuscated.GradientBase;
import com.priredex.export.birt37x.odp.obfuscated.GradientType;
import com.priredex.export.birt37x.odp.obfuscated.LinearGradient;
import com.priredex.export.birt37x.odp.obfuscated.RadialGradient;
import com.priredex.export.birt37x.odp.obfuscated.ShapeType;

import com.priredex.export.birt37x.odp.obfuscated.ExportFormat;

import java.text.NumberFormat;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

import com.priredex.export.birt37x.odp.obfuscated.XmlStreamHandler;

import com.priredex.export.birt37x.odp.obfuscated.Placement;

public class VmlWriter {
  ElementRef startCondition;
  ElementRef endCondition;
  Placement startPhase;
  Placement endPhase;
  
  public VmlWriter(final ElementRef startCondition, final ElementRef endCondition) {
    this.startPhase = Placement.BEFORE;
    this.endPhase = Placement.BEFORE;
    this.startCondition = startCondition;
    this.endCondition = endCondition;
  }
  
  public final ElementRef startTrigger() {
    return new ElementRef() {
      @Override
      public final boolean test() {
        return VmlWriter.this.advanceToEnd();
      }
    };
  }
  
  public final ElementRef endTrigger() {
    return new ElementRef() {
      @Override
      public final boolean test() {
        return VmlWriter.this.resetIfEnded();
      }
    };
  }
  
  /**
   * True only on the call where end first matches while startPhase is ON_IT and endPhase is still
   * BEFORE; afterwards the guard returns false.
   */
  private boolean advanceToEnd() {
    if (this.startCondition.test()) {
      this.startPhase = Placement.next(this.startPhase);
    }
    if (this.startPhase != Placement.ON_IT || this.endPhase != Placement.BEFORE) {
      return false;
    }
    if (this.endCondition.test()) {
      this.endPhase = Placement.next(this.endPhase);
    }
    return this.endPhase == Placement.ON_IT;
  }
  
  /**
   * Once startPhase reaches AFTER, reports whether end never matched inside that range and resets
   * both phases to BEFORE so the next start match opens a fresh cycle; in every other state it
   * returns false.
   */
  private boolean resetIfEnded() {
    if (this.startCondition.test()) {
      this.startPhase = Placement.next(this.startPhase);
    }
    if (this.startPhase == Placement.AFTER) {
      // Read before the reset below, which would otherwise make it always true.
      final boolean ended = this.endPhase == Placement.BEFORE;
      this.endPhase = (this.startPhase = Placement.BEFORE);
      return ended;
    }
    return false;
  }
  
  private VmlWriter() {
  }
  
  /**
   * A preset kind is drawn as a v:shape of its own v:shapetype; lines, rectangles, ellipses,
   * pictures and free-form paths have their own VML elements.
   */
  public static boolean isExtendedShape(final ShapeType type) {
    // ElementLookup.shapeFor has no case for these five types and throws for them.
    switch (type) {
      case LINE:
      case RECTANGLE:
      case ELLIPSE:
      case PICTURE:
      case CUSTOM: {
        return false;
      }
      default: {
        return true;
      }
    }
  }
  
  /**
   * Styles other than NO_LINE and SOLID get no stroked attribute here; writeDash covers them.
   */
  static void writeLine(final XmlStreamHandler writer, final Border line) throws XMLStreamException {
    writer.writeAttribute("strokeweight", line.getWidth() + "pt");
    writer.writeAttribute("strokecolor", ColorFormatter.toHashColor(line.getColor()));
    switch (line.getStyle()) {
      case NO_LINE: {
        writer.writeAttribute("stroked", "f");
        break;
      }
      case SOLID: {
        writer.writeAttribute("stroked", "t");
        break;
      }
    }
  }
  
  /**
   * Only non-plain styles open a v:stroke child carrying stroked t and the style's DOCX dash name,
   * so attributes meant for the parent element must be written before this call.
   */
  static void writeDash(final XmlStreamHandler writer, final Border line) throws XMLStreamException {
    switch (line.getStyle()) {
      case NO_LINE:
      case SOLID: {
        return;
      }
      default: {
        writer.startElement("v", "stroke");
        writer.writeAttribute("stroked", "t");
        writer.writeAttribute("dashstyle", line.getStyle().forFormat(ExportFormat.DOCX));
        writer.handler.writer.flush();
        break;
      }
    }
  }
  
  /**
   * A gradient gets only its start colour and no filled attribute here; its end colour and
   * geometry go into v:fill. Other fill types, such as TEXTURE, write nothing.
   */
  static void writeFill(final XmlStreamHandler writer, final Fill fill) throws XMLStreamException {
    switch (fill.getType()) {
      case NO_FILL: {
        writer.writeAttribute("filled", "f");
        break;
      }
      case SOLID: {
        writer.writeAttribute("filled", "t");
        writer.writeAttribute("fillcolor", ColorFormatter.toHashColor(fill.getColor()));
        break;
      }
      case GRADIENT: {
        writer.writeAttribute("fillcolor", ColorFormatter.toHashColor(fill.getGradient().getStartColor()));
        break;
      }
    }
  }
  
  /**
   * Writes the gradient or texture details onto a new v:fill child, then opacity for any fill type
   * with transparency above zero, then flushes.
   */
  static void writeFillDetails(final XmlStreamHandler writer, final Fill fill) throws XMLStreamException {
    writer.startElement("v", "fill");
    switch (fill.getType()) {
      case GRADIENT: {
        final GradientBase gradient = fill.getGradient();
        final GradientType style = gradient.getGradientType();
        writer.writeAttribute("type", style.getName(ExportFormat.DOCX));
        writer.writeAttribute("rotate", gradient.isEnabled() ? "t" : "f");
        writer.writeAttribute("color2", ColorFormatter.toHashColor(gradient.getEndColor()));
        switch (style) {
          case LINEAR: {
            final LinearGradient linear = (LinearGradient)gradient;
            int angle = (int)(linear.getAngle() + 0.5);
            // Rounding adds 0.5 before truncating, so 44.5 becomes 45, and 360 folds to 0. Then 90
            // is written as 180, 300 as 630 - 300 = 330, and 0 as 270.
            if (angle == 360) {
              angle = 0;
            }
            // the written angle runs the other way round, offset by 270 degrees
            writer.writeAttribute("angle", String.valueOf((angle <= 270) ? (270 - angle) : (630 - angle)));
            break;
          }
          // The empty RADIAL block falls through, so radial and rectangular gradients both must be
          // RadialGradient instances.
          case RADIAL: {}
          case RECTANGULAR: {
            final RadialGradient radial = (RadialGradient)gradient;
            final float fx = radial.getCenterX();
            final float fy = radial.getCenterY();
            final NumberFormat formatter = NumberFormat.getInstance(Locale.US);
            formatter.setMaximumFractionDigits(3);
            // Locale.US with at most three decimals: centres 0.5 and 0.25 give 0.5,0.25.
            writer.writeAttribute("focusposition", formatter.format(fx) + "," + formatter.format(fy));
            writer.writeAttribute("focussize", "");
            writer.writeAttribute("focus", "100%");
            break;
          }
        }
        break;
      }
      case TEXTURE: {
        final BitmapFill texture = fill.getTexture();
        writer.writeAttribute("type", "tile");
        // The relationship id is rId plus the image id, so image 7 gives rId7.
        writer.writeAttribute("r", "id", "rId" + texture.getImageId());
        writer.writeAttribute("rotate", texture.isTiled() ? "t" : "f");
        break;
      }
    }
    final float transparency;
    // Written as a dot and two digits of 1 - transparency: 0.25 gives .75 and 0.5 gives .50; zero
    // transparency writes no opacity.
    if ((transparency = fill.getTransparency()) > 0.0f) {
      writer.writeAttribute("opacity", "." + String.format(Locale.US, "%02d", (int)((1.0f - transparency) * 100.0f)));
    }
    writer.handler.writer.flush();
  }
  
  /**
   * Same attributes as the TEXTURE branch of writeFillDetails, written onto the current element
   * without opening v:fill.
   */
  static void writeTexture(final XmlStreamHandler writer, final BitmapFill texture) throws XMLStreamException {
    writer.writeAttribute("type", "tile");
    writer.writeAttribute("r", "id", "rId" + texture.getImageId());
    writer.writeAttribute("rotate", texture.isTiled() ? "t" : "f");
  }
  
  /**
   * Same attributes as the GRADIENT branch of writeFillDetails, on the current element and without
   * opacity; keep the two angle and focus computations in step.
   */
  static void writeGradient(final XmlStreamHandler writer, final GradientBase gradient) throws XMLStreamException {
    final GradientType style = gradient.getGradientType();
    writer.writeAttribute("type", style.getName(ExportFormat.DOCX));
    writer.writeAttribute("rotate", gradient.isEnabled() ? "t" : "f");
    writer.writeAttribute("color2", ColorFormatter.toHashColor(gradient.getEndColor()));
    switch (style) {
      case LINEAR: {
        final LinearGradient linear = (LinearGradient)gradient;
        int angle = (int)(linear.getAngle() + 0.5);
        if (angle == 360) {
          angle = 0;
        }
        // the written angle runs the other way round, offset by 270 degrees
        writer.writeAttribute("angle", String.valueOf((angle <= 270) ? (270 - angle) : (630 - angle)));
        break;
      }
      case RADIAL: {}
      case RECTANGULAR: {
        final RadialGradient radial = (RadialGradient)gradient;
        final float fx = radial.getCenterX();
        final float fy = radial.getCenterY();
        final NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(3);
        writer.writeAttribute("focusposition", formatter.format(fx) + "," + formatter.format(fy));
        writer.writeAttribute("focussize", "");
        writer.writeAttribute("focus", "100%");
        break;
      }
    }
  }
}
