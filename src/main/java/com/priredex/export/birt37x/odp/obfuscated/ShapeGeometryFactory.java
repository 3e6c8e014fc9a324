/*
 * Maps a shape-type constant name to a new preset-geometry object; each call builds a fresh
 * instance, so callers never share one. The switch compares strings with equals, so the name must
 * match the constant exactly, case included. Several classes are not named after their constant,
 * such as FOLDER_CORNER building PaperShape and BEVEL building QuadBevelShape, so look up a
 * mapping by its case label rather than by class name.
 */
package com.priredex.export.birt37x.odp.obfuscated;

/**
 * The preset geometry of a shape type, for both shape models: the type is given by the name of
 * its ShapeType constant, which the two models share.
 */
public final class ShapeGeometryFactory {

	private ShapeGeometryFactory() {
	}

	/**
	 * @param shapeType name of the shape type constant, such as "ARROW_DOWN"
	 * @throws IllegalArgumentException for a type without a preset geometry
	 */
	public static PresetShape create(String shapeType) {
		// A null shapeType throws NullPointerException before any case is tried, because a String
		// switch calls hashCode on it.
		switch (shapeType) {
		case "ARROW_RIGHT":
			return new RightArrowShape();
		case "ARROW_LEFT":
			return new LeftArrowShape();
		case "ARROW_UP":
			return new UpArrowShape();
		case "ARROW_DOWN":
			return new DownArrowShape();
		case "ARROW_LEFT_RIGHT":
			return new LeftRightArrowShape();
		case "ARROW_UP_DOWN":
			return new UpDownArrowShape();
		case "ARROW_QUAD":
			return new QuadArrowShape();
		case "TRIANGLE_ISOSCELES":
			return new IsoscelesTriangleShape();
		case "TRIANGLE_RIGHT":
			return new RightTriangleShape();
		case "PARALLELOGRAM":
			return new ParallelogramShape();
		case "DIAMOND":
			return new DiamondShape();
		case "PENTAGON":
			return new PentagonShape();
		case "HEXAGON":
			return new HexagonShape();
		case "OCTAGON":
			return new OctagonShape();
		case "CAN":
			return new CanShape();
		case "CUBE":
			return new CubeShape();
		case "FOLDER_CORNER":
			return new PaperShape();
		case "BEVEL":
			return new QuadBevelShape();
		case "SMILEY_FACE":
			return new SmileyShape();
		case "MOON":
			return new MoonShape();
		case "HEART":
			return new HeartShape();
		case "BRACKET_LEFT":
			return new LeftBracketShape();
		case "BRACKET_RIGHT":
			return new RightBracketShape();
		case "BRACKET_PAIR":
			return new BracketPairShape();
		case "BRACE_LEFT":
			return new LeftBraceShape();
		case "BRACE_RIGHT":
			return new RightBraceShape();
		case "BRACE_PAIR":
			return new BracePairShape();
		case "FLOWCHART_PROCESS":
			// FLOWCHART_PROCESS builds ProcessShape, not a class with the Flowchart prefix.
			return new ProcessShape();
		case "FLOWCHART_PROCESS_ALTERNATE":
			return new FlowchartAlternateProcessShape();
		case "FLOWCHART_PROCESS_PREDEFINED":
			return new PredefinedProcessShape();
		case "FLOWCHART_DECISION":
			return new FlowchartDecisionShape();
		case "FLOWCHART_DATA":
			return new FlowchartDataShape();
		case "FLOWCHART_STORAGE_INTERNAL":
			return new InternalStorageShape();
		case "FLOWCHART_DOCUMENT":
			return new FlowchartDocumentShape();
		case "FLOWCHART_MULTIDOCUMENT":
			return new MultiDocumentShape();
		case "FLOWCHART_TERMINATOR":
			return new TerminatorShape();
		case "FLOWCHART_PREPARATION":
			return new PreparationShape();
		case "FLOWCHART_MANUAL_INPUT":
			return new ManualInputShape();
		case "FLOWCHART_MANUAL_OPERATION":
			return new FlowchartManualOperationShape();
		case "FLOWCHART_CONNECTOR":
			return new FlowchartConnectorShape();
		case "FLOWCHART_CONNECTOR_OFFPAGE":
			return new FlowchartOffPageConnectorShape();
		case "FLOWCHART_PUNCHED_CARD":
			return new FlowchartCardShape();
		case "FLOWCHART_PUNCHED_TAPE":
			return new PunchedTapeShape();
		case "FLOWCHART_SUMMING_JUNCTION":
			return new SummingJunctionShape();
		case "FLOWCHART_OR":
			return new OrShape();
		case "FLOWCHART_COLLATE":
			return new FlowchartCollateShape();
		case "FLOWCHART_SORT":
			return new SortShape();
		case "FLOWCHART_EXTRACT":
			return new FlowchartExtractShape();
		case "FLOWCHART_MERGE":
			return new MergeShape();
		case "FLOWCHART_STORAGE_ONLINE":
			// Online storage builds StoredDataShape.
			return new StoredDataShape();
		case "FLOWCHART_DELAY":
			return new FlowchartDelayShape();
		case "FLOWCHART_MAGNETIC_TAPE":
			// Magnetic tape builds SequentialAccessShape.
			return new SequentialAccessShape();
		case "FLOWCHART_MAGNETIC_DISK":
			return new FlowchartMagneticDiskShape();
		case "FLOWCHART_MAGNETIC_DRUM":
			// Magnetic drum builds FlowchartDirectAccessStorageShape.
			return new FlowchartDirectAccessStorageShape();
		case "FLOWCHART_DISPLAY":
			return new FlowchartDisplayShape();
		default:
			// Any name without a case ends here, such as "PICTURE", "CUSTOM" or a lower-case
			// "arrow_down".
			throw new IllegalArgumentException("No preset geometry for " + shapeType);
		}
	}
}
