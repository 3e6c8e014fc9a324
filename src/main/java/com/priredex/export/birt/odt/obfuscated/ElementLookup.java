/*
 * Builds element conditions bound to one XmlStreamHandler and maps preset shape types to their
 * shape classes. forWriter keeps a single static instance and replaces it when asked for a
 * different handler; the elementNamed, attributePresent and attributeValue factories then wrap
 * that handler in new condition objects whose test methods read the handler's reader when they are
 * evaluated. shapeFor is static and independent of the handler: it turns a Shape's type into a
 * fresh PresetShape subclass or throws for unmapped types.
 */
package com.priredex.export.birt.odt.obfuscated;

import com.priredex.export.birt37x.odp.obfuscated.Shape;
import com.priredex.export.birt37x.odp.obfuscated.PresetShape;
import com.priredex.export.birt37x.odp.obfuscated.*;

import com.priredex.export.birt37x.odp.obfuscated.Attribute;
import com.priredex.export.birt37x.odp.obfuscated.QualifiedName;
import com.priredex.export.birt37x.odp.obfuscated.XmlStreamHandler;

public class ElementLookup {
  /**
   * Single cached instance shared by every caller of forWriter; being a static field, it is
   * process-wide rather than per thread.
   */
  private static ElementLookup instance;
  /**
   * Handler whose reader every condition made here inspects; forWriter compares it by reference.
   */
  public XmlStreamHandler context;
  
  private ElementLookup(final XmlStreamHandler context) {
    this.context = context;
  }
  
  private ElementLookup() {
  }
  
  // reuses the cached instance as long as it belongs to the same writer
  public static final ElementLookup forWriter(final XmlStreamHandler context) {
    // Handlers are compared with !=, so an equal but distinct handler still gets a new instance,
    // and alternating between two handlers rebuilds the instance on each switch.
    if (ElementLookup.instance == null || ElementLookup.instance.context != context) {
      ElementLookup.instance = new ElementLookup(context);
    }
    return ElementLookup.instance;
  }
  
  /**
   * Conditions are created fresh on every call and hold the handler rather than its reader, so
   * they see the reader's position at test time, not at creation.
   */
  public final ElementRef elementNamed(final QualifiedName name) {
    return new ElementNameCondition(this.context, name);
  }
  
  /**
   * Tests only that the attribute exists, whatever its value.
   */
  public final ElementRef attributePresent(final QualifiedName name) {
    return new AttributePresentCondition(this.context, name);
  }
  
  /**
   * The attribute supplies both the name and the exact value to compare against.
   */
  public final ElementRef attributeValue(final Attribute attribute) {
    return new AttributeValueCondition(this.context, attribute);
  }
  
  /**
   * Each call returns a new object, so callers get independent shape instances. Several classes
   * are named differently from the constant that selects them, for example FOLDER_CORNER gives
   * PaperShape and FLOWCHART_MAGNETIC_TAPE gives SequentialAccessShape, so search by constant when
   * changing a mapping.
   */
  public static PresetShape shapeFor(final Shape shape) {
    switch (shape.type) {
      case FLOWCHART_SORT: {
        return new SortShape();
      }
      case BEVEL: {
        return new QuadBevelShape();
      }
      case BRACE_PAIR: {
        return new BracePairShape();
      }
      case BRACE_LEFT: {
        return new LeftBraceShape();
      }
      case BRACE_RIGHT: {
        return new RightBraceShape();
      }
      case BRACKET_PAIR: {
        return new BracketPairShape();
      }
      case BRACKET_LEFT: {
        return new LeftBracketShape();
      }
      case BRACKET_RIGHT: {
        return new RightBracketShape();
      }
      case CAN: {
        return new CanShape();
      }
      case CUBE: {
        return new CubeShape();
      }
      case MOON: {
        return new MoonShape();
      }
      case HEXAGON: {
        return new HexagonShape();
      }
      case HEART: {
        return new HeartShape();
      }
      case FLOWCHART_TERMINATOR: {
        return new TerminatorShape();
      }
      case FLOWCHART_DATA: {
        return new FlowchartDataShape();
      }
      case PARALLELOGRAM: {
        return new ParallelogramShape();
      }
      case FLOWCHART_MAGNETIC_TAPE: {
        return new SequentialAccessShape();
      }
      case FLOWCHART_MAGNETIC_DRUM: {
        return new FlowchartDirectAccessStorageShape();
      }
      case FLOWCHART_MAGNETIC_DISK: {
        return new FlowchartMagneticDiskShape();
      }
      case FLOWCHART_MANUAL_OPERATION: {
        return new FlowchartManualOperationShape();
      }
      case FLOWCHART_MANUAL_INPUT: {
        return new ManualInputShape();
      }
      case FLOWCHART_STORAGE_ONLINE: {
        return new StoredDataShape();
      }
      case FLOWCHART_STORAGE_INTERNAL: {
        return new InternalStorageShape();
      }
      case FLOWCHART_PREPARATION: {
        return new PreparationShape();
      }
      case FLOWCHART_PROCESS: {
        return new ProcessShape();
      }
      case FLOWCHART_CONNECTOR: {
        return new FlowchartConnectorShape();
      }
      case FLOWCHART_DOCUMENT: {
        return new FlowchartDocumentShape();
      }
      case FLOWCHART_MULTIDOCUMENT: {
        return new MultiDocumentShape();
      }
      case FLOWCHART_DECISION: {
        return new FlowchartDecisionShape();
      }
      case FLOWCHART_PUNCHED_TAPE: {
        return new PunchedTapeShape();
      }
      case FLOWCHART_PUNCHED_CARD: {
        return new FlowchartCardShape();
      }
      case FLOWCHART_DISPLAY: {
        return new FlowchartDisplayShape();
      }
      case FLOWCHART_EXTRACT: {
        return new FlowchartExtractShape();
      }
      case FLOWCHART_MERGE: {
        return new MergeShape();
      }
      case FLOWCHART_OR: {
        return new OrShape();
      }
      case FLOWCHART_COLLATE: {
        return new FlowchartCollateShape();
      }
      case FLOWCHART_DELAY: {
        return new FlowchartDelayShape();
      }
      case FLOWCHART_CONNECTOR_OFFPAGE: {
        return new FlowchartOffPageConnectorShape();
      }
      case FLOWCHART_SUMMING_JUNCTION: {
        return new SummingJunctionShape();
      }
      case FLOWCHART_PROCESS_ALTERNATE: {
        return new FlowchartAlternateProcessShape();
      }
      case FLOWCHART_PROCESS_PREDEFINED: {
        return new PredefinedProcessShape();
      }
      case ARROW_RIGHT: {
        return new RightArrowShape();
      }
      case ARROW_LEFT: {
        return new LeftArrowShape();
      }
      case ARROW_UP: {
        return new UpArrowShape();
      }
      case ARROW_DOWN: {
        return new DownArrowShape();
      }
      case ARROW_LEFT_RIGHT: {
        return new LeftRightArrowShape();
      }
      case ARROW_UP_DOWN: {
        return new UpDownArrowShape();
      }
      case ARROW_QUAD: {
        return new QuadArrowShape();
      }
      case FOLDER_CORNER: {
        return new PaperShape();
      }
      case SUN: {
        return new SunShape();
      }
      case SMILEY_FACE: {
        return new SmileyShape();
      }
      case DIAMOND: {
        return new DiamondShape();
      }
      case PENTAGON: {
        return new PentagonShape();
      }
      case TRIANGLE_ISOSCELES: {
        return new IsoscelesTriangleShape();
      }
      case OCTAGON: {
        return new OctagonShape();
      }
      case TRIANGLE_RIGHT: {
        return new RightTriangleShape();
      }
      case LIGHTNING_BOLT: {
        return new NonPrimitiveShape();
      }
      default: {
        // LINE, RECTANGLE, ELLIPSE, PICTURE and CUSTOM have no case and end here, the same five
        // types VmlWriter.isExtendedShape reports as not extended; any other ShapeType constant
        // without a case lands here too.
        throw new IllegalStateException("Type " + shape.type + " is not predefined.");
      }
    }
  }
}
